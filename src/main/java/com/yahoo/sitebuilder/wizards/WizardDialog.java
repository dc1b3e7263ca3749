/*
 * Builds a multi-step wizard dialog from wizard XML: the inherited property-set dialog hands
 * elements to process, which turns "wizard" into a step list beside a card panel, each "step" into
 * a titled page of tables, and adds text, image, title and mailto elements. The step list's
 * selection is the current step. setCurrentStep keeps the card, the list, the Back/Next labels and
 * the help topic in line with it, and the list listener and the Back and Next buttons all go
 * through it. On the last step Next calls finish, which gathers the properties of every registered
 * container and publishes them on a background thread while a wait dialog shows.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for all wizard dialogs.
 * Implements basic layout, button actions 
 *
 */
public class WizardDialog extends PropertySetDialog {
	/**
	 * Client-property key under which each wrapped step panel stores its help topic, read by
	 * setCurrentStep to point the Help button.
	 */
	static final String HELP_TOPIC = "help_topic";

	protected JButton backButton;
	protected JButton nextButton;
	protected JButton helpButton;
	/**
	 * Icon taken off Next on the last step and put back on the other steps.
	 */
	private Icon nextIcon;

	/**
	 * Cards in stepPanel are named "0", "1", ... in the order the steps appear, so a step's list
	 * index is also its card name.
	 */
	protected CardLayout cardLayout;
	/**
	 * Stored under "template" in the published properties and used to build the "wizards.message."
	 * property keys.
	 */
	private String templateKey;
	private JList stepList;
	private JPanel stepPanel;
	private URL wizardPropertyURL;
	private URL templateURL;
	/**
	 * Set from a "processingEngine" element's class name; while null, finish uses the publish
	 * overload without an engine.
	 */
	private Class processingEngine;

	/**
	 * templateKey and the URLs are assigned only after super returns, so any code reached from the
	 * super constructor still sees them as null.
	 */
	protected WizardDialog(String wizardXML, String templateKey, URL wizardPropertyURL, URL templateURL,
			PropertySet propertySet) {
		super(ApplicationFrame.getInstance(), "", propertySet, wizardXML);
		this.templateKey = templateKey;
		this.wizardPropertyURL = wizardPropertyURL;
		this.templateURL = templateURL;
		// NOTE: iterate through each component in the components map
		// NOTE: and update its default value, if necessary.
		Iterator i = components.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			JComponent component = (JComponent) e.getValue();
			// Passing true makes updateComponentValue replace the image whenever a matching asset
			// exists, whatever the chooser currently holds.
			updateComponentValue(component, key, true);
		}
		// This dereferences stepPanel, stepList and the buttons, so they must already have been
		// built by this point.
		setCurrentStep(0);
	}

	// NOTE: override PropertySetDialog to handle wizard and page elements.
	protected JComponent process(Element element) {
		// Dispatches by tag name; any tag not listed falls through to PropertySetDialog's own
		// handling.
		String tagName = element.getTagName();
		if (tagName.equals("step"))
		{
			return processPage(element);
		}
		else if (tagName.equals("wizard")) {
			return processWizard(element);
		} else if (tagName.equals("text")) {
			return processText(element);
        } else if (tagName.equals("imageIcon")) {
            return processImageIcon(element);
		} else if (tagName.equals("linkChooser")) {
			return processLinkChooser(element);
		} else if (tagName.equals("title")) {
            // A title only sets the dialog title and yields no component, so the caller gets null
            // for it.
            processTitle(element);
        	return null;
        }else if (tagName.equals("mailtoChooser")) {
            return processMailtoChooser(element);
        }else {
			return super.process(element);
		}

	}

    protected void processTitle(Element element) {
        setTitle(getText(element).trim());
    }
    
    /**
     * Builds a mailto chooser seeded from the property set under the element's id, or from its
     * "default" attribute when the set has no value.
     */
    protected JComponent processMailtoChooser(Element element) {
        String id = element.getAttribute("id");
        
        // NOTE: Try getting the current value of the component.
        String currentValue = null;
        if (id != null) {
            currentValue = propertySet.getProperty(id);
        }
        if (currentValue == null) {
            currentValue = element.getAttribute("default");
        }
        
        final LinkChooser.MailtoChooser chooser = new LinkChooser.MailtoChooser(null);
        chooser.setSelectedHREF(Importer.createHREF(null, currentValue));
        final String required = element.getAttribute("required");
        if (id != null) {
            components.put(id, chooser);
            // The container is read when finish collects properties, so it reports the chooser's
            // selection at that moment, not at build time.
            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                    public Properties getProperties() throws PropertySetException {
                        Properties properties = new Properties();
                        // No selection is stored as an empty string; otherwise the link text is
                        // rendered for a local publish context.
                        if (chooser.getSelectedHREF() == null) {
                            properties.put(id, "");
                        } else {
                            properties.put(id, chooser.getSelectedHREF().getLinkString(PublishContext.createLocalContext()));
                        }
                        // A missing "required" attribute reads as an empty string from the DOM, so
                        // only the exact value "delete" adds the extra id + ".delete" = "true"
                        // entry.
                        if (required.equals("delete"))
                        {
                            properties.put(id+".delete",
                                    "true");
                        }
                        return properties;
                    }
                });
        }

        // set preferred width
        try {
            // Measures a text area with the requested column count and takes only its width,
            // keeping the chooser's own height; a missing or non-numeric "columns" value makes
            // parseInt throw and lands in the catch.
            JTextArea dummy = new JTextArea();
            dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
            chooser.setPreferredSize(new Dimension(dummy.getPreferredSize().width, chooser.getPreferredSize().height));
            chooser.setMinimumSize(chooser.getPreferredSize());
        } catch (NumberFormatException ex) {
            // NOTE: no column count given, so let the chooser fill the available space.
            chooser.putClientProperty("GridBagConstraints.weightx",
                    new Integer(1));
            chooser.putClientProperty("GridBagConstraints.fill",
                    new Integer(GridBagConstraints.BOTH));
        }
        return chooser;
    }
    protected JComponent processImageIcon(Element element) {
        // The "value" attribute names the image passed to Util.getImage.
        String id = element.getAttribute("value");
        JLabel label = new JLabel(new ImageIcon(Util.getImage(id)));
        label.putClientProperty("GridBagConstraints.fill",
                new Integer(GridBagConstraints.HORIZONTAL));
        return label;
    }
	/**
	 * An HTML label is used so line breaks in the source text show on screen; it also stores
	 * horizontal fill and a weightx of 1 as GridBag hints.
	 */
	protected JComponent processText(Element element) {
	    // NOTE: Replace "\n" with "<br>".
        JLabel label = new JLabel("<html>"+ getText(element).trim().replaceAll("\n", "<br>") + "</html>");
        label.putClientProperty("GridBagConstraints.fill",
                new Integer(GridBagConstraints.HORIZONTAL));
        label.putClientProperty("GridBagConstraints.weightx", new Integer(1));
        return label;
	}

	/**
	 * Lays out the wizard: a "Steps" label over the scrolling step list in column 0, and the card
	 * panel of step pages to their right. Besides steps it reads "title" and "processingEngine"
	 * children; other children are ignored here.
	 */
	protected JComponent processWizard(Element element) {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// cardLayout is assigned here, so setCurrentStep and the step getters only work after this
		// method has run.
		stepPanel = new JPanel(cardLayout = new CardLayout());

		NodeList children = element.getChildNodes();
		Vector steps = new Vector();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				if (e.getTagName().equals("step")) {
					JComponent jc = process(e);

					// NOTE: align all of the steps by wrapping them
					// NOTE: in an aligning component.
					StepPanel panel = new StepPanel();
					panel.add(jc);

					String name = e.getAttribute("name");
					panel.putClientProperty(HELP_TOPIC, e
							.getAttribute("help_topic"));
					// List text numbers steps from 1 while card names start at 0: the third step
					// shows "3. Name" and is card "2".
					steps.add(new StringBuffer().append(steps.size() + 1)
							.append(". ").append(name).toString());

					// The card name is the component count before adding, giving consecutive names
					// that match list indices.
					stepPanel
							.add(panel, String.valueOf(stepPanel
									.getComponentCount()));
				}
				
				if(e.getTagName().equals("title"))
				{
					process(e);
				}
				
				if (e.getTagName().equals("processingEngine")) {
					try {
						// A class that cannot be loaded is reported and processingEngine keeps its
						// earlier value, null if none was set, so publishing falls back to the
						// plain overload.
						processingEngine = Class.forName(e
								.getAttribute("name"));
					} catch (ClassNotFoundException ex) {
						Util.reportException(ex);
					}

				}

			}
		}

		cardLayout.first(stepPanel);

		stepList = new JList(steps);
		// The prototype value fixes the cell size, so the list's width does not depend on the step
		// names.
		stepList.setPrototypeCellValue("MMMMMMMMMMMMMMMMM");
        // NOTE: set the initial selection to the first step.
        stepList.setSelectedIndex(0);
        stepList.setFont(MetalLookAndFeel.getUserTextFont());

		LabelInfo.parse(Util.msg("steps"));
		JLabel label = new AdvancedLabel(Util.msg("steps"));
		label.setLabelFor(stepList);
		c.insets = new Insets(3, 6, 3, 6);
		c.anchor = GridBagConstraints.NORTHWEST;
		mainPanel.add(label, c);

		c.weightx = 1.0;
		c.weighty = 1.0;

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 2;
		// Relative gridx places the card panel to the right of the label; gridheight 2 lets it
		// span the label row and the list row.
		mainPanel.add(stepPanel, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		JScrollPane pane = new JScrollPane(stepList);
		// Pinning the minimum to the preferred size keeps the list from collapsing when the dialog
		// is small.
		pane.setMinimumSize(pane.getPreferredSize());
		mainPanel.add(pane, c);

		return mainPanel;
	}

	/**
	 * Builds one step page: a bold title 3 points larger than the default, underlined by a rule,
	 * from the "name" attribute, then each "table" child stacked below it. Other child tags are
	 * skipped.
	 */
	protected JComponent processPage(Element element) {
		JComponent result = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;

		AdvancedLabel title = new AdvancedLabel(element.getAttribute("name"));
        title.setAntialiased(true);
		title.setFont(title.getFont().deriveFont(Font.BOLD,
												 title.getFont().getSize() + 3));
		title.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(0, 6, 6, 0),
			BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK)));
		result.add(title, c);

		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				if (e.getTagName().equals("table")) {
					result.add(process(e), c);
				}
			}
		}

		return result;
	}

	private void finish() {
		result = true;
		final PropertySet propertySet = this.propertySet;
		final Properties newProperties = new Properties();
		Iterator i = propertyContainers.iterator();
		while (i.hasNext()) {
			PropertySetDialog.PropertyContainer container = (PropertySetDialog.PropertyContainer) i
					.next();
			// Containers are merged in registration order, so a later container's key overwrites
			// an earlier one with the same name.
			newProperties.putAll(container.getProperties());
		}
		// Put after the merge, so the template key wins over any container value named "template".
		newProperties.put("template", templateKey);

		dispose();

		final PleaseWaitDialog dialog = new PleaseWaitDialog(ApplicationFrame
				.getInstance(), Util.msg("opening.page.title"), Util.msg(
				"opening.page.message", new String[] { getTitle() }));
		// Both the success and the failure path dispose the wait dialog; a failure is reported
		// through Util.reportException instead of escaping the thread.
		final Thread wizardFinish = new Thread(ApplicationFrame.THREAD_GROUP,
				"WizardFinish") {
			public void run() {
				try {
					if (processingEngine != null) {
						Wizards.publish(templateKey, wizardPropertyURL,
								templateURL, newProperties, processingEngine);
					} else {
						Wizards.publish(templateKey, wizardPropertyURL,
								templateURL, newProperties);
					}
					dialog.dispose();
				} catch (Exception ex) {
					dialog.dispose();
					Util.reportException(ex);
				}
			}
		};
		wizardFinish.start();
		dialog.setVisible(true);
	}

	/**
	 * One card per "step" element, so this is the step count.
	 */
	public int getStepCount() {
		return stepPanel.getComponentCount();
	}

	/**
	 * The list selection is the single record of the current step; it is -1 when nothing is
	 * selected.
	 */
	public int getCurrentStep() {
		return stepList.getSelectedIndex();
	}

	public JComponent getCurrentStepComponent() {
		return(JComponent) stepPanel.getComponent(getCurrentStep());
	}

	/**
	 * Shows card index, selects the same list row and refreshes the buttons and help topic. The
	 * list listener calls back into this method, but selecting an unchanged index fires no new
	 * selection event, so the recursion stops after one level.
	 */
	public void setCurrentStep(int index) {
		cardLayout.show(stepPanel, String.valueOf(index));
		stepList.setSelectedIndex(index);
		// Back is disabled only on the first step; this also runs when Back was never added to the
		// panel.
		backButton.setEnabled(index != 0);

		// With a single step, index 0 is also the last, so the button reads Finish from the start.
		if (index == getStepCount() - 1) {//Set the next button to be "Finish" when the display on the last step
			LabelInfo labelInfo = LabelInfo.parse(Util.msg("finish"));
			nextButton.setText(labelInfo.getText());
			nextButton.setMnemonic(labelInfo.getMnemonic());
			nextButton.setDisplayedMnemonicIndex(labelInfo
					.getMnemonicIndex());
			nextButton.setIcon(null);
		} else {
			LabelInfo labelInfo = LabelInfo.parse(Util.msg("next"));
			nextButton.setText(labelInfo.getText());
			nextButton.setMnemonic(labelInfo.getMnemonic());
			nextButton.setDisplayedMnemonicIndex(labelInfo
					.getMnemonicIndex());
			nextButton.setIcon(nextIcon);
		}

		// The topic comes from the step's "help_topic" attribute, which is an empty string when
		// the attribute is absent.
		JComponent c = getCurrentStepComponent();

		// NOTE: point the help button at the help topic
		// NOTE: of the current step.
		ApplicationFrame.getHelpBroker()
				.enableHelp(
						helpButton,
						(String) c
								.getClientProperty(WizardDialog.HELP_TOPIC),
						ApplicationFrame.getHelpSet());
	}

	/**
	 * Creates Next, Back, Cancel and Help, sizes all four to the largest preferred size among the
	 * buttons actually added, and binds Escape to cancel. It registers a listener on stepList, so
	 * processWizard must already have run.
	 */
	protected JPanel getButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);

		Dimension size = new Dimension(0, 0);

		// Next button
		LabelInfo labelInfo = LabelInfo.parse(Util.msg("next"));
		nextButton = new JButton(labelInfo.getText());
		nextButton.setMnemonic(labelInfo.getMnemonic());
		nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		nextIcon = Util.getIcon("Next.gif");
		nextButton.setIcon(nextIcon);
		nextButton.setHorizontalTextPosition(SwingConstants.LEFT);

		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On the last step Next finishes instead of advancing; with 3 steps it finishes
				// when the current step is 2.
				if (getCurrentStep() == getStepCount() - 1) {
					finish();
				} else {
					setCurrentStep(getCurrentStep() + 1);
				}
			}
		});

		// Back button
		labelInfo = LabelInfo.parse(Util.msg("back"));
		backButton = new JButton(labelInfo.getText());
		backButton.setMnemonic(labelInfo.getMnemonic());
		backButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		backButton.setIcon(Util.getIcon("Back.gif"));
		ListSelectionListener selectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Re-applies the list's new selection, so a click in the list also moves the card
				// and updates the buttons.
				setCurrentStep(getCurrentStep());
			}
		};
		stepList.addListSelectionListener(selectionListener);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clamped at 0, so Back on the first step stays on step 0.
				setCurrentStep(Math.max(0, getCurrentStep() - 1));
			}
		});

		// With a single step, Back is never added; Next is always there, as it finishes the last
		// step.
		size = Util.max(size, nextButton.getPreferredSize());
		if (getStepCount() > 1) {
			size = Util.max(size, backButton.getPreferredSize());
			panel.add(backButton, c);
			// NOTE: disable the previous button because only the first
			// NOTE: step is active at the start.
			backButton.setEnabled(false);
		}
		panel.add(nextButton, c);

		// Cancel button
		CancelAction cancelAction = new CancelAction(this);
		JButton cancelButton = new JButton(cancelAction);
		labelInfo = LabelInfo.parse(Util.msg("cancel.mnemonic"));
		cancelButton.setText(labelInfo.getText());
		cancelButton.setMnemonic(labelInfo.getMnemonic());
		cancelButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		size = Util.max(size, cancelButton.getPreferredSize());
		c.insets = new Insets(3, 12, 3, 3);
		panel.add(cancelButton, c);

		// Help button
		labelInfo = LabelInfo.parse(Util.msg("help.mnemonic"));
		helpButton = new JButton(labelInfo.getText());
		helpButton.setMnemonic(labelInfo.getMnemonic());
		helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		// Starts with an empty topic; setCurrentStep later points it at the current step's topic.
		ApplicationFrame.getHelpBroker().enableHelp(helpButton, "",
				ApplicationFrame.getHelpSet());
		helpButton
				.addActionListener(new CSH.DisplayHelpFromSource(
						ApplicationFrame.getHelpBroker()));
		size = Util.max(size, helpButton.getPreferredSize());
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(helpButton, c);
		//set preferred size
		backButton.setPreferredSize(size);
		nextButton.setPreferredSize(size);
		cancelButton.setPreferredSize(size);
		helpButton.setPreferredSize(size);

		// install keybindings
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("ESCAPE"), "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);

		return panel;
	}

	/**
	 * Only ImageChoosers change: the name stored under "wizards.message.<templateKey>.<id>" is
	 * looked up as an asset of the active site and, if found, selected. This happens when
	 * updateDefault is true or when the chooser's path under the image folder equals the stored
	 * value; otherwise the chooser keeps its selection.
	 */
	private void updateComponentValue(JComponent component, String id,
			boolean updateDefault) {
		// NOTE: only update ImageChoosers
		if (component instanceof ImageChooser) {
			String value = propertySet.getProperty("wizards.message."
					+ templateKey + "." + id);
			String oldValue = "";
			if (templateKey != null) {
				oldValue = propertySet.getProperty("wizards.message."
						+ templateKey + "." + id);
			}

			// NOTE: get the current default component value to see if the
			// NOTE: user has changed the value or not.  Unlike other
			// NOTE: components the selected object for image
			// NOTE: components is an object, not a string.
			String currentValue = getPathFromFileChooser(
					(ImageChooser) component, Site.IMAGE_PATH + "/");
			// A chooser with no selection compares as an empty path.
			if (currentValue == null) {
				currentValue = "";
			}
			if (currentValue.equals(oldValue) || updateDefault) {
				Asset asset = ApplicationFrame.getInstance()
						.getActiveSite().getAsset(value);
				// An unknown asset name leaves the chooser unchanged.
				if (asset != null) {
					((ImageChooser) component).setSelectedHREF(asset
							.getHREF());
				}
			}

		}
	}

	/**
	 * Returns the property-set value under id first, else the element's "default" attribute, which
	 * is an empty string when the attribute is absent.
	 */
	private String getCurrentValue(Element e, String id) {
		// NOTE: Try getting the current value of the component.
		String currentValue = null;
		if (id != null) {
			currentValue = propertySet.getProperty(id);
		}
		if (currentValue == null) {
			currentValue = e.getAttribute("default");
		}
		return currentValue;
	}

	/**
	 * Builds and shows the wizard, and returns true in every case.
	 */
	public static boolean show(String wizardXML, String templateKey, URL wizardPropertyURL, URL templateURL,
			PropertySet propertySet) {
		WizardDialog dialog = new WizardDialog(wizardXML, templateKey, wizardPropertyURL, templateURL, propertySet);
		dialog.setVisible(true);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////

	class StepPanel extends JPanel {
		/**
		 * Wraps a single step page so it sits at the top-left at its preferred size instead of
		 * being stretched, which keeps steps of different sizes aligned.
		 */
		public StepPanel() {

		}

		/**
		 * Expects exactly one child; with none, getComponent(0) throws.
		 */
		public void doLayout() {
			Component c = getComponent(0);
			Dimension preferredSize = c.getPreferredSize();
			c.setBounds(0, 0, preferredSize.width, preferredSize.height);
		}

		/**
		 * Minimum and preferred size both equal the wrapped page's preferred size, so the card
		 * panel grows to fit the largest step.
		 */
		public Dimension getMinimumSize() {
			return getComponent(0).getPreferredSize();
		}

		public Dimension getPreferredSize() {
			return getMinimumSize();
		}
	}
}
