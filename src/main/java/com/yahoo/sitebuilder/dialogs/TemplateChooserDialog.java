package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.EmptyIcon;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.templates.WizardTemplate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This dialog allows the user to choose a Template to
 * create a new page from. If they choose not to, it also has
 * options for creating a blank page, or for running a
 * wizard.
 */
public class TemplateChooserDialog extends ModalDialog {
	// There can only be one instance of this dialog
	private static Object instanceLock = new String("instanceLock");
	private static com.yahoo.sitebuilder.dialogs.TemplateChooserDialog instance;

	/**
	 * Show the singleton dialog and return the chosen Template,
	 * or null if nothing was chosen.
	 */
	public static Template show (Frame parent) {
		// this purposely uses a local reference to the dialog
		// instead of operating directly on the static instance
		// because the dialog might get cleared/flushed while
		// this method is executing and we want to avoid a null
		// reference scenario.
		TemplateChooserDialog localInstance = null;
		// Creation and publication of the single instance happen under instanceLock, so show() and
		// flush() never see a half-built dialog or create two.
		synchronized (instanceLock) {
			TemplateChooserDialog instance = com.yahoo.sitebuilder.dialogs.TemplateChooserDialog.instance;
			if (instance == null) {
				instance = new TemplateChooserDialog(parent);
				com.yahoo.sitebuilder.dialogs.TemplateChooserDialog.instance = instance;
			}
			localInstance = instance;
		}
		// The dialog is reused, so the result must be reset here. Otherwise an OK from an earlier
		// showing would make a later cancel return a template.
		localInstance.result = false;
		localInstance.setVisible(true);
		// With the blank radio button selected, this returns the "blank" template, not null.
		if (localInstance.getResult()) {
			return localInstance.getSelectedTemplate();
		} else {
			return null;
		}
	}

	// UI Components
	private RelativePathTree chooser;
	private JRadioButton blankPageRB;
	private JRadioButton templatePageRB;
	private AdvancedLabel previewLabel;
	private JButton runWizardButton;
	private boolean result;
	private LinkLabel armed;
	private TreePath armedPath;
	private boolean loaded;

	/**
	 * Initialize UI, including loading all Templates.
	 */
	private TemplateChooserDialog (Frame parent) {
		super(parent, Util.msg("template.chooser.dialog.title"));

		// setup the content pane
		JComponent pane = (JComponent)getContentPane();
		pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(6, 6, 0, 3);

		// setup the message label
		JLabel chooseMessage = new JLabel(Util.msg("template.chooser.dialog.choose.message"));
		pane.add(chooseMessage, c);

		// setup the radio buttons
		JPanel radioButtons = new JPanel(new GridLayout(2, 1));
		c.insets = new Insets(6, 3, 0, 3);
		c.gridwidth = 1;
		blankPageRB = new JRadioButton("", true);
		LabelInfo.configureButton(blankPageRB, Util.msg("template.chooser.dialog.choose.create.new"));
		blankPageRB.addChangeListener(new ChangeListener() {
			public void stateChanged (ChangeEvent e) {
				// Clearing the tree selection fires the selection listener. That disables the
				// wizard button and updates the preview. The blank button stays selected because
				// the selection count is then 0.
				if (blankPageRB.isSelected()) {
					chooser.clearSelection();
				}
			}
		});
		radioButtons.add(blankPageRB);
		c.gridheight = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 3, 0, 3);
		templatePageRB = new JRadioButton("");
		LabelInfo.configureButton(templatePageRB, Util.msg("template.chooser.dialog.choose.create.template"));
		radioButtons.add(templatePageRB);
		ButtonGroup newPageGroup = new ButtonGroup();
		newPageGroup.add(blankPageRB);
		newPageGroup.add(templatePageRB);
		c.gridwidth = GridBagConstraints.REMAINDER;
		pane.add(radioButtons, c);

		// setup the split pane
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true) {
			public void updateUI () {
				super.updateUI();
				setBorder(null);
				setDividerSize(4);
			}
		};

		// setup the template chooser
		chooser = createChooser();

		// update the icon when the selection changes
		chooser.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged (TreeSelectionEvent e) {
				// The UI update runs after the current event has finished, so it reads
				// radio-button and selection state once that event's own changes are complete.
				SwingUtilities.invokeLater(new Runnable() {
					public void run () {
						Template selected = getSelectedTemplate();
						if (selected != null && (selected instanceof WizardTemplate)) {
							runWizardButton.setEnabled(true);
						} else {
							runWizardButton.setEnabled(false);
						}
						// getSelectedTemplate() is non-null whenever blank is selected, so the
						// selection count check keeps an empty tree selection from switching to
						// template mode.
						if (selected != null && chooser.getSelectionCount() > 0) {
							templatePageRB.setSelected(true);
						}
						updateIcon();
					}
				});
			}
		});

		// Expand folders on a single click and handle clicks on link labels
		chooser.addMouseListener(new MouseAdapter() {
			public void mousePressed (MouseEvent e) {
				TreePath selectedPath = chooser.getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 1 && selectedPath != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
					Object userObject = node.getUserObject();
					// Only non-template nodes expand on a single click. Template leaves are left
					// alone.
					if (!(userObject instanceof Template) && !chooser.isExpanded(selectedPath)) {
						chooser.expandPath(selectedPath);
					}

					// Arm the link label until the mouse is released
					if (userObject instanceof LinkLabel) {
						armed = (LinkLabel)userObject;
						armed.getModel().setArmed(true);
						armedPath = selectedPath;
						// The renderer returns the LinkLabel itself, so the armed look shows only
						// after the row is repainted.
						chooser.paintImmediately(chooser.getPathBounds(armedPath));
					}
				}
			}

			public void mouseReleased (MouseEvent e) {
				if (armed != null) {
					armed.getModel().setArmed(false);
					chooser.paintImmediately(chooser.getPathBounds(armedPath));
					TreePath releasePath = chooser.getPathForLocation(e.getX(), e.getY());
					if (releasePath != null) {
						Object releaseObject = ((DefaultMutableTreeNode)releasePath.getLastPathComponent()).getUserObject();
						// The link fires only if the mouse is released over the same label it was
						// pressed on. Dragging off the label cancels it.
						if (releaseObject == armed) {
							armed.doClick();
						}
					}
					// Disarming here stops a later release elsewhere from firing the same link.
					armed = null;
					armedPath = null;
				}
			}

			public void mouseClicked (MouseEvent e) {
				// A double-click accepts only when it resolves to a template. Folders and link
				// labels return null and are ignored.
				if (e.getClickCount() > 1 && getSelectedTemplate() != null) {
					result = true;
					hide();
				}
			}
		});

		// Auto-advance to create from template mode if the template chooser gets focus.
		chooser.addFocusListener(new FocusAdapter() {
			public void focusGained (FocusEvent e) {
				templatePageRB.setSelected(true);
			}
		});

		JPanel leftPane = new JPanel(new GridBagLayout());
		JScrollPane sp = new JScrollPane(chooser);
		sp.setMinimumSize(new Dimension(250, 150));
		// The preferred size equals the minimum, 250x150, so the tree starts at its smallest size.
		sp.setPreferredSize(sp.getMinimumSize());
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		leftPane.add(sp, c);

		// setup the download new content button
		JButton download = new JButton();
		if (Util.useButtonMargins()) {
			download.setMargin(new Insets(2, 2, 2, 2));
		}
		// One point smaller than the button's default font.
		download.setFont(download.getFont().deriveFont(download.getFont().getSize()-1.0f));
		LabelInfo.configureButton(download, Util.msg("download.content.button.label"));
		download.setIcon(Util.getIcon("DownloadNewContent.gif"));
		download.addActionListener(ApplicationFrame.getInstance().getAction("downloadNewContent"));
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(6, 0, 0, 0);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		leftPane.add(download, c);

		splitPane.add(leftPane);

		// setup right split pane
		JPanel rightPane = new JPanel(new GridBagLayout());
		rightPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, UIManager.getColor("controlDkShadow")));

		// setup the preview label
		previewLabel = new AdvancedLabel("", JLabel.CENTER) {
			public void updateUI () {
				super.updateUI();
				setBackground(UIManager.getColor("window"));
				setOpaque(true);
				setForeground(new Color(128, 128, 128));
				Font font = getFont();
				setFont(new FontUIResource(font.getFamily(), Font.ITALIC, font.getSize()-2));
			}
			public Dimension getMinimumSize () {
				return new Dimension(150, 175);
			}
			public Dimension getPreferredSize () {
				return getMinimumSize();
			}
		};
		previewLabel.setAntialiased(true);
		previewLabel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlDkShadow")));
		updateIcon();
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(5, 5, 5, 5);
		rightPane.add(previewLabel, c);

		// setup the run wizard button
		runWizardButton = new JButton (Util.msg("template.chooser.dialog.run.wizard.button.label")) {
			public void updateUI () {
				super.updateUI();
				setIcon(Util.getIcon("WizardGears.gif"));
			}
		};
		runWizardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// result stays false here, so show() returns null after a wizard runs. The cast is
				// valid because the button is enabled only while a WizardTemplate is selected.
				hide();
				((WizardTemplate)getSelectedTemplate()).create();
			}
		});
		// The button stays disabled until the selection listener sees a WizardTemplate.
		runWizardButton.setEnabled(false);
		c.anchor = GridBagConstraints.SOUTH;
		c.insets = new Insets(0, 5, 5, 5);
		rightPane.add(runWizardButton, c);

		splitPane.add(rightPane);
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 25, 3, 10);
		pane.add(splitPane, c);

		// setup the buttons
		c.insets = new Insets(6, 3, 6, 3);
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = Util.getButtonAlignment();
		com.yahoo.sitebuilder.OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK closes only when a template resolves. Otherwise the lead path, typically a
				// folder, is expanded and a warning is shown, and the dialog stays open.
				if (getSelectedTemplate() != null) {
					result = true;
					dispose();
				} else {
					TreePath path = chooser.getLeadSelectionPath();
					if (path != null) {
						chooser.expandPath(path);
					}
					JOptionPane.showMessageDialog(TemplateChooserDialog.this, Util.msg(
							"template.chooser.dialog.please.choose.warning"),
							Util.msg("template.chooser.dialog.title"), JOptionPane.WARNING_MESSAGE);
				}
			}
		}, "context.template.chooser.dialog");
		buttonPanel.setCancelAction(1);
		pane.add(buttonPanel, c);
	}

	/**
	 * A lock which prevent simultaneous template loading
	 */
	private Object lock = new String("lock");
	/**
	 * Loads the tree nicely by invokingAndWaiting
	 * inside the call to loadTemplates.
	 * 
	 * Must be Thread-safe
	 */
	protected void loadTemplates (final RelativePathTree chooser) {
		synchronized (lock) {
			// Cleared first, so the root renders "Loading List..." while templates are fetched.
			loaded = false;
			// Tree changes happen on the event thread. The template fetch below does not, so a
			// slow fetch leaves the tree responsive when called from the loader thread.
			Util.invokeAndWait(new Runnable() {
				public void run () {
					chooser.clear();
				}
			});
			final Template[] templates = TemplateFactory.getAllTemplates();
			// A null array leaves the tree empty and loaded false, so the root keeps its loading
			// text.
			if (templates != null) {
				Util.invokeAndWait(new Runnable() {
					public void run () {
						// loaded is set in the same event-thread step that adds the nodes, so the
						// root label and the children change together.
						loaded = true;
						for (int i = 0; i < templates.length; i++) {
							// skip the ones marked hidden
							if (templates[i].isVisible()) {
								chooser.addNode(templates[i], templates[i].getLogicalPath());
							}
						}
						// Row 0 is the root. It is expanded so the first level of folders is
						// visible.
						chooser.expandRow(0);
					}
				});
			}
		}
	}
	
	/**
	 * Create and populate the template chooser.
	 */
	protected RelativePathTree createChooser () {
		// The root's text is computed on every render from loaded, so it changes without the root
		// node being replaced.
		Object root = new Object() {
			public String toString () {
				return loaded ? "Templates" : "Loading List...";
			}
		};
		// setExpandedState refuses to collapse the root, whose path count is 1. Expanding and all
		// deeper paths pass through.
		final RelativePathTree chooser = new RelativePathTree(root) {
			// This is a terrible hack to force the root node
			// to stay open
			public void setExpandedState (TreePath path, boolean state) {
				// Don't collapse the root node
				if (path.getPathCount() > 1 || state)
					super.setExpandedState(path, state);
			}
			// Force our custom cell renderer
			public void updateUI () {
				super.updateUI();
				// The renderer is installed in updateUI so it is reinstalled after a look-and-feel
				// change replaces it.
				setCellRenderer(new DefaultTreeCellRenderer() {
					private Icon wizardIcon = Util.getIcon("WizardDocument.gif");
					public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
						Object node = ((DefaultMutableTreeNode)value).getUserObject();
						// if there is an AWT component stored in the node, use that for rendering instead of the default renderer
						if(node instanceof Component) {
							// Component user objects such as LinkLabel paint as themselves. The
							// arming code above relies on this.
							return (Component)node;
						}
						super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
						// reset the label font after rendering the labels above
						setFont(UIManager.getFont("Label.font"));
						if (node instanceof Template) {
							// The tree uses the small icon, and the preview uses the large one.
							setIcon(((Template)node).getIcon(Template.SMALL_ICON));
						} else if (node == root && !loaded) {
							setIcon(new com.yahoo.sitebuilder.EmptyIcon(4, 10));
							setFont(getFont().deriveFont(Font.BOLD | Font.ITALIC));
						}
						return this;
					}
				});
			}
			// Sort templates in ascending alpha order
			protected Comparator<DefaultMutableTreeNode> getNodeComparator () {
				return new Comparator<DefaultMutableTreeNode>() {
					public int compare(DefaultMutableTreeNode aNode,
							DefaultMutableTreeNode bNode) {
						// Compare like Comparables directly, anything else
						// by its string value
						Object a = aNode.getUserObject();
						Object b = bNode.getUserObject();
						// Nodes of the same Comparable class compare directly. Mixed types compare
						// by their string form, so folders and templates interleave by text.
						if (a.getClass() == b.getClass() && a instanceof Comparable) {
							return ((Comparable)a).compareTo(b);
						} else {
							return String.valueOf(a).compareTo(String.valueOf(b));
						}
					}
				};
			}
		};

		// single selection only
		chooser.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// loading all templates takes time, so do it in a seperate thread
		new Thread(ApplicationFrame.THREAD_GROUP, "LoadTemplates") {
			// Loading runs on its own thread, so the dialog can show while the root still reads
			// "Loading List...".
			public void run () {
				loadTemplates(chooser);
			}
		}.start();

		chooser.updateUI();
		return chooser;
	}

	/**
	 * Set the icon on the preview jlabel.
	 */
	private void updateIcon () {
		TreePath path = chooser.getLeadSelectionPath();
		if (path != null) {
			Object selected = path.getLastPathComponent();
			if (selected instanceof DefaultMutableTreeNode) {
				Object userObject = ((DefaultMutableTreeNode)selected).getUserObject();
				if (userObject instanceof Template) {
					previewLabel.setText(null);
					previewLabel.setIcon(((Template)userObject).getIcon(Template.LARGE_ICON));
					return;
				}
			}
			// Any non-template node, such as a folder or link, shows the prompt text instead of a
			// preview.
			previewLabel.setText(Util.msg("template.chooser.dialog.please.choose.message"));
			previewLabel.setIcon(null);
		} else {	// no tree selection: preview the selected template, if any
			Template template = getSelectedTemplate();
			if (template != null) {
				previewLabel.setText(null);
				previewLabel.setIcon(template.getIcon(Template.LARGE_ICON));
			}
		}
	}

	/**
	 * Returns true if the Ok button was pressed
	 */
	public boolean getResult () {
		return result;
	}

	/**
	 * Get the Template that the user selected.
	 */
	public Template getSelectedTemplate () {
		// The blank radio button takes priority over any tree selection.
		if (blankPageRB.isSelected()) {
			return TemplateFactory.getTemplate("blank");
		} else {
			TreePath path = chooser.getLeadSelectionPath();
			if (path == null) {
				return null;
			}
			Object selected = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
			// Folders and link labels yield null.
			return selected instanceof Template ? ((Template)selected) : null;
		}
	}

	/**
	 * Some specialized code to get keyboard focus when shown.
	 */
	public void setVisible (boolean visible) {
		if (visible) {
			// Focus is requested before super.setVisible because for a modal dialog that call does
			// not return until the dialog closes.
			requestFocus();
		}
		super.setVisible(visible);
	}

	/**
	 * Make sure the dialog forgets all of its templates the
	 * next time it is shown.
	 */
	public static void flush () {
		// Use just the instance lock if it's present, because creating a dialog is
		// a lot of UI work. If it's NULL, then we don't need to flush it, since it
		// will be created on demand.
		synchronized (instanceLock) {
			// A null instance needs no reload, since a new dialog loads its templates when
			// created.
			if (instance != null) {
				new Thread(ApplicationFrame.THREAD_GROUP, "LoadTemplates") {
					public void run() {
						instance.loadTemplates(instance.chooser);
					}
				}.start();
			}
		}
	}
}
