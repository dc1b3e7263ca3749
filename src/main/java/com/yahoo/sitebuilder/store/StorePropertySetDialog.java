/*
 * Builds a store-specific property dialog on top of PropertySetDialog by handling six extra
 * dialog-XML tags: productID, productFields, importCatalog, lastCatalogUpdate, previewPane and
 * templatePicker. Each handler builds a Swing component, registers it in the shared components map
 * under id-derived keys, and in most cases adds a PropertyContainer that turns the current
 * selection into properties. The constructor runs after the base class has built those components.
 * It looks them up under fixed keys and wires listeners between them, so picking a product or a
 * field rebuilds the PreviewPane. Catalog loading runs on background threads, and tree and label
 * updates are handed back to the event thread. Two static fields carry the last chosen product and
 * layout template over to later dialogs.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

public class StorePropertySetDialog extends PropertySetDialog {
	public static final String PATH_SUFFIX = "_path";
	private static final String PATH_SEPARATOR = "/";
	/**
	 * The disabled icons are grayed copies of the enabled images. The cast requires Util.getIcon
	 * to return an ImageIcon, otherwise construction fails with a ClassCastException.
	 */
	private Icon productTreeEnabled = Util.getIcon("StoreProduct.gif");
	private Icon productTreeDisabled = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) productTreeEnabled).getImage()));
	private Icon storeTreeEnabled = Util.getIcon("StoreCatalog.gif");
	private Icon storeTreeDisabled = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) storeTreeEnabled).getImage()));

	/**
	 * Replaced by a fresh map in init before the base class builds the dialog, so no groups carry
	 * over from an earlier build.
	 */
	protected Map<String, ButtonGroup> buttonGroups = new HashMap<>();
	/**
	 * Static, so shared by every dialog in the JVM. It is written when a productID container
	 * reports its properties and read when the next product tree is built, to preselect the same
	 * product.
	 */
	private static String lastSelectedProduct = null;
	/**
	 * Static like lastSelectedProduct. It holds the token of the last template picked, not its
	 * link, and is used to preselect that template in the next picker.
	 */
	private static String lastLayoutTemplateName = null;

	/**
	 * A non-empty fixedProductId locks the product tree. The same id is used to look up the
	 * product whose fields are listed and previewed.
	 */
	protected StorePropertySetDialog(SiteBuilderPageWindow window, String title, PropertySet propertySet, String dialogXML, final String fixedProductId) {
		super(window, title, propertySet, dialogXML);

		final JTree productTree = (JTree) components.get("productId");
		final AdvancedLabel notReadyLabel = (AdvancedLabel) components.get("productField_label");
		final JTree list = (JTree) components.get("productField_list");
		final JPanel listPanel = (JPanel) components.get("productField");
		final JTextField orderText = (JTextField) components.get("orderText");
		final PreviewPane previewPane = (PreviewPane) components.get("productField_preview");

		// Every insert, remove or attribute change pushes the whole current text to
		// updateOrderButton, so the preview button mirrors the order text as it is typed.
		if(orderText != null && previewPane != null) {
			Document doc = orderText.getDocument();
			doc.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					previewPane.updateOrderButton(orderText.getText());
				}
				public void insertUpdate(DocumentEvent e) {
					previewPane.updateOrderButton(orderText.getText());
				}
				public void removeUpdate(DocumentEvent e) {
					previewPane.updateOrderButton(orderText.getText());
				}
			});

			// The initial preview is drawn when the product exists, or when there is no
			// productField at all. In that second case displayPreview only builds the order button
			// and never reads the product. A missing product with a set productField is skipped,
			// because that path calls product.getField.
			StoreProduct product = StoreManager.getInstance().getProducts().getProductByID(fixedProductId);
			String productField = propertySet.getProperty("productField");
			if(product != null || productField == null) {
				previewPane.displayPreview(product, productField);
			}
		}
		if(productTree != null) {
			// The tree is disabled only for a non-null, non-empty id. The renderer below still
			// shows the selected row so the fixed product stays visible.
			if(fixedProductId != null && !fixedProductId.equals("")) {
				productTree.setEnabled(false);
			}
			productTree.setCellRenderer(new DefaultTreeCellRenderer() {
 				// Categories are always drawn as folders, even when empty. A row is also drawn as
 				// selected whenever its path equals the tree's selection path, whatever sel flag
 				// Swing passes in.
 				public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
					boolean isLeaf = leaf;
					if(value instanceof StoreCategory) {
						isLeaf = false;
					}
					TreePath currentPath = new TreePath(((DefaultMutableTreeNode) value).getPath());
					TreePath selectedPath = tree.getSelectionPath();
					if(!tree.isSelectionEmpty() && currentPath.equals(selectedPath)) {
						sel = true;
					}
					JLabel renderer = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, isLeaf, row, hasFocus);
					if(value instanceof StoreProduct) {
						renderer.setIcon(productTreeEnabled);
						renderer.setDisabledIcon(productTreeDisabled);
					} else if(row == 0) {
						renderer.setIcon(storeTreeEnabled);
						renderer.setDisabledIcon(storeTreeDisabled);
					}
					// In a disabled tree the selected row is drawn enabled, so its text stays
					// readable, but it keeps the gray icon as a sign that it can't be changed.
					if(sel && !tree.isEnabled()) {
						renderer.setEnabled(true);
						renderer.setIcon(renderer.getDisabledIcon());
					}
					return renderer;
				}
			 });
		}
		if(previewPane != null && productTree != null) {
			// The preview is cleared here, and again on each selection change, because
			// displayPreview only adds components and never removes old ones.
			previewPane.removeAll();
			productTree.addTreeSelectionListener(new TreeSelectionListener() {

				public void valueChanged(TreeSelectionEvent ex) {
					TreePath selectionPath = productTree.getSelectionPath();
					previewPane.removeAll();
					// Only product leaves get a preview. Selecting a category or clearing the
					// selection leaves the pane empty but still revalidated and repainted.
					if(selectionPath != null && selectionPath.getLastPathComponent() instanceof StoreProduct) {
						StoreProduct product = (StoreProduct) selectionPath.getLastPathComponent();
						String productField = propertySet.getProperty("productField");
						previewPane.displayPreview(product, productField);

					}
					previewPane.validate();
					previewPane.repaint();
				}
			});
			MouseListener ml = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					int selRow = productTree.getRowForLocation(e.getX(), e.getY());
					TreePath selPath = productTree.getPathForLocation(e.getX(), e.getY());
					// -1 means the press was outside every row and is ignored. A double-click on a
					// row calls the dialog's action listener with a null event, confirming the
					// dialog as OK would.
					if(selRow != -1) {
						if(e.getClickCount() == 2) {
							getActionListener().actionPerformed(null);
						}
					}
				}
			};
			productTree.addMouseListener(ml);
		}
		if(list != null && previewPane != null) {
			// Builds the field tree for the fixed product and touches Swing throughout, so it must
			// run on the event thread. It runs directly when the catalog is already loaded,
			// otherwise from the worker thread below through invokeAndWait.
			final Runnable runnable = new Runnable() {
				public void run() {
					// If the catalog is still not loaded after the worker's fetch, the dialog
					// closes instead of showing an empty list.
					if(!StoreManager.getInstance().isCatalogLoaded()) {
						dispose();
						return;
					}

					StoreProduct product = StoreManager.getInstance().getProducts().getProductByID(fixedProductId);
					CardLayout layout = (CardLayout) listPanel.getLayout();
					// For an unknown product the wait label is turned into a "not found" message.
					// The CardLayout stays on its "label" card, so the list is never shown.
					if(product == null) {
						AdvancedLabel waitLabel = (AdvancedLabel) components.get("productField_label");
						waitLabel.setText(Util.msg("store.product.not.found"));
						waitLabel.setAntialiased(true);
						waitLabel.setHorizontalAlignment(JLabel.CENTER);
						waitLabel.setBackground(UIManager.getColor("window"));
						waitLabel.setOpaque(true);
						waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
						waitLabel.setBorder(BorderFactory.createEtchedBorder());
						validate();
						return;
					}

					// The tree has one child per product field. A list-valued field gets one
					// grandchild per option name and is inserted before all plain fields. Example:
					// fields name, options, price in that order give children options, name,
					// price, with lastFolderIndex = 1.
					DefaultMutableTreeNode root = new DefaultMutableTreeNode(product.toString());
					// The field currently chosen in the dialog wins. The stored property set is
					// only the fallback when the dialog has no value or an empty one.
					Map prop = getCurrentProperties();
					String currentField = (String) prop.get("productField");
					if(currentField == null || currentField.equals("")) {
						currentField = propertySet.getProperty("productField");
					}
					Object[] currentPath = null;
					int lastFolderIndex = 0;
					for(Iterator i = product.fieldNames(); i.hasNext(); ) {
						String fieldName = (String) i.next();
						DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(fieldName);
						Object value = product.getField(fieldName);
						if(value instanceof ArrayList) {
							StoreProduct.Option[] options = product.getListOfOptions(fieldName);
							for(int j = 0; j < options.length; j++) {
								DefaultMutableTreeNode optionNode = new DefaultMutableTreeNode(options[j].getOptionName());
								newNode.add(optionNode);
							}
						}
						if(!newNode.isLeaf()) {
							root.insert(newNode, lastFolderIndex);
							lastFolderIndex++;
						} else {
							root.add(newNode);
						}
						// For the chosen field, a non-empty stored key selects the matching option
						// node. If no option name matches, currentPath keeps any earlier value, so
						// nothing may be selected. Plain fields, or an empty key, select the field
						// node itself.
						if(fieldName.equals(currentField)) {
							String key = propertySet.getProperty("key");
							if(key != null && !key.equals("") && value instanceof ArrayList) {
								for(int j = 0; j < newNode.getChildCount(); j++) {
									if(newNode.getChildAt(j).toString().equals(key)) {
										currentPath = ((DefaultMutableTreeNode) newNode.getChildAt(j)).getPath();
									}
								}
							} else {
								currentPath = newNode.getPath();
							}
						}
					}
					list.setModel(new DefaultTreeModel(root));
					// Folder nodes occupy child indices 0 to lastFolderIndex-1, so only they are
					// expanded, showing their options at once.
					for(int j = 0; j < lastFolderIndex; j++) {
						list.expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(j)).getPath()));
					}
					if(currentPath != null) {
						list.addSelectionPath(new TreePath(currentPath));
						list.scrollPathToVisible(list.getSelectionPath());
					}
					// Switches the CardLayout from the wait label to the scrollable tree
					// registered under "list" by processProductFields.
					layout.show(listPanel, "list");
					listPanel.validate();
					// The listener is added after the initial selection, so the preselect above
					// does not trigger a preview rebuild. Each later change rebuilds the preview
					// from the current productField property.
					list.addTreeSelectionListener(new TreeSelectionListener() {
						public void valueChanged(TreeSelectionEvent ex) {
							previewPane.removeAll();
							previewPane.setLayout(new GridBagLayout());
							StoreProduct product = StoreManager.getInstance().getProducts().getProductByID(fixedProductId);
							Map prop = getCurrentProperties();
							String productField = (String) prop.get("productField");
							previewPane.displayPreview(product, productField);
							previewPane.validate();
							previewPane.repaint();
						}

					});
				}
			};
			if(StoreManager.getInstance().isCatalogLoaded()) {
				runnable.run();
			} else {
				Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "GetProducts") {
					public void run() {
						// Blocks this worker thread while getProducts runs, then hands the tree
						// building to the event thread and waits for it to finish.
						StoreCategory category = StoreManager.getInstance().getProducts();
						Util.invokeAndWait(runnable);
					}
				};
				t.start();
			}
		}
	}

	protected void init(PropertySet propertySet, String dialogXML, String helpTopic) {
		// Runs before super.init, so the base class's build sees an empty group map.
		buttonGroups = new HashMap<>();
		super.init(propertySet, dialogXML, helpTopic);
	}

	/**
	 * A required tree counts as filled only when its single selected node is a StoreProduct. A
	 * category selection fails validation, and every other component uses the base rule.
	 */
	protected boolean validateRequiredComponent(Component c) {
		if(c instanceof JTree) {
			return ((JTree) c).getSelectionCount() > 0 && ((JTree) c).getSelectionPath().getLastPathComponent() instanceof StoreProduct;
		}
		else {
			return super.validateRequiredComponent(c);
		}
	}

	public static boolean show(String title, PropertySet propertySet, String dialogXML) {
		// Always throws, so a caller must choose the overload that takes a product id.
		throw new UnsupportedOperationException("use show(String, PropertySet, String, String) instead");
	}

	/**
	 * Returns the dialog's result field once setVisible returns. A null or empty productId leaves
	 * the product tree enabled.
	 */
	public static boolean show(String title, PropertySet propertySet, String dialogXML, String productId) {
		StorePropertySetDialog dialog = new StorePropertySetDialog(ApplicationFrame.getInstance(), title, propertySet, dialogXML, productId);
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 * Dispatches on the element's tag name. Any tag not named here goes to the base class, so the
	 * store tags can be mixed with ordinary ones.
	 */
	protected JComponent process(Element element) {
		String tagName = element.getTagName();
		if(tagName.equals("productID")) {
			return processProductID(element);
		}
		else if(tagName.equals("productFields")) {
			return processProductFields(element);
		}
		else if(tagName.equals("importCatalog")) {
			return processImportCatalog(element);
		}
		else if(tagName.equals("lastCatalogUpdate")) {
			return processLastCatalogUpdateMsg(element);
		}
		else if(tagName.equals("previewPane")) {
			return processPreviewPane(element);
		}
		else if(tagName.equals("templatePicker")) {
			return processTemplatePicker(element);
		}
		else {
			return super.process(element);
		}
	}

	/**
	 * Builds a CardLayout panel with a wait label card "label", shown first because it is added
	 * first, and a tree card "list". With id "productField" these land under exactly the keys the
	 * constructor looks up.
	 */
	protected JComponent processProductFields(Element element) {
		final String id = element.getAttribute("id");

		String currentValue = "";
		String currentPath = "";
		if(id != null && propertySet.getProperty(id) != null) {
			currentValue = propertySet.getProperty(id);
		}

		final JTree list = new JTree() {
			// Neither the root row nor any single-node path can be collapsed, so the field list is
			// always expanded under its product.
			public void collapseRow(int row) {
				if(row == 0) {
					return;
				}
				super.collapseRow(row);
			}
			public void collapsePath(TreePath path) {
				if(path != null && path.getPathCount() == 1) {
					return;
				}
				super.collapsePath(path);
			}
		};
		// Multiple selection is the default. Only the exact attribute value "single" restricts it,
		// and the property container below writes different keys for each mode.
		int selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
		if("single".equals(element.getAttribute("selectionMode"))) {
			selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION;
		}
		list.getSelectionModel().setSelectionMode(selectionMode);

		AdvancedLabel waitLabel = new AdvancedLabel();
		CardLayout layout = new CardLayout();
		JPanel result = new JPanel(layout);
		result.add(waitLabel, "label");
		result.add(new JScrollPane(list), "list");

		if(id != null) {
			components.put(id, result);
			components.put(id + "_list", list);
			components.put(id + "_label", waitLabel);
			final JTree finalList = list;
			propertyContainers.add(new PropertyContainer() {
				public Properties getProperties() throws PropertySetException {
					Properties props = new Properties();
					TreePath[] selectedValues;
					// A two-node path is a field: id = field name. A three-node path is an option
					// under a field: id = field name and key = option name. Example:
					// root/options/Color gives productField=options, key=Color. Selecting the root
					// writes nothing.
					if(finalList.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION) {
						TreePath selectedValue = finalList.getSelectionPath();
						if(selectedValue == null) {
							return props;
						}
						if(selectedValue.getPathCount() == 2) {
							props.put(id, selectedValue.getLastPathComponent().toString());
						} else if(selectedValue.getPathCount() == 3) {
							props.put(id, selectedValue.getPathComponent(1).toString());
							props.put("key", selectedValue.getLastPathComponent().toString());
						}
					} else {
						// Multi-select writes indexed keys. Example: selecting name and
						// options/Size gives productField.count=2, productField.0=name,
						// productField.1=options and key.1=Size. key.i appears only for option
						// selections.
						selectedValues = finalList.getSelectionPaths();
						if(selectedValues == null || selectedValues.length == 0) {
							return props;
						}
						props.put(id + ".count", String.valueOf(selectedValues.length));
						for(int i = 0; i < selectedValues.length; i++) {
							TreePath selectedValue = selectedValues[i];
							if(selectedValue.getPathCount() == 2) {
								props.put(id + "." + i, selectedValue.getLastPathComponent().toString());
							} else if(selectedValue.getPathCount() == 3) {
								props.put(id + "." + i, selectedValue.getPathComponent(1).toString());
								props.put("key." + i, selectedValue.getLastPathComponent().toString());
							}
						}
					}
					return props;
				}
			});
		}
		return result;
	}
	/**
	 * Preview of one product field, the order button, or an option input. The product field
	 * records the product last asked for, so a thumbnail that finishes late for a different
	 * product is dropped.
	 */
	class PreviewPane extends JPanel {

		JButton orderButton = null;
		String emptyMsg = null;
		StoreProduct product = null;

		public PreviewPane(LayoutManager layout, String emptyMsg) {
			super(layout);
			this.emptyMsg = emptyMsg;
		}
		/**
		 * The emptyMsg key is formatted with the field name as its argument, in italics one point
		 * smaller than the pane font. It appends to the pane and clears nothing.
		 */
		public void setEmptyLook(String productField) {
			AdvancedLabel emptyLabel = new AdvancedLabel(Util.msg(emptyMsg, new String[]{productField}));
			emptyLabel.setAntialiased(true);
			emptyLabel.setForeground(Color.DARK_GRAY);
			emptyLabel.setOpaque(true);
			Font font = this.getFont();
			emptyLabel.setFont(new FontUIResource(font.getFamily(), Font.ITALIC, font.getSize() - 1));
			add(emptyLabel);
		}
		/**
		 * Branches first on a null productField, which gives the order button, then on the field
		 * value's type: String, ArrayList of options, or ImageAsset. Any other value adds nothing.
		 * Callers must clear the pane first, since nothing is removed here.
		 */
		public void displayPreview(StoreProduct product, String productField) {
			Map prop = getCurrentProperties();
			this.product = product;

			// The order button is built only when the dialog has an orderText value. It is kept in
			// orderButton so later typing can retitle it.
			if(productField == null) {
				if(prop.get("orderText") == null) {
					return;
				}
				JButton button = new JButton((String) prop.get("orderText"));
				button.setFont(SubmitButtonElement.FONT);
				orderButton = button;
				JPanel panel = new JPanel(new GridBagLayout());
				GridBagConstraints c1 = new GridBagConstraints();
				panel.add(button, c1);
				JScrollPane pane = new JScrollPane(panel);
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				c.weighty = 1.0;
				panel.setBackground(Color.WHITE);
				add(pane, c);
				return;
			}

			final Object value = product.getField(productField);
			if(value == null) {
				setEmptyLook(productField);
				return;
			}
			else if(value instanceof String) {
				if(((String) value).length() == 0) {
					setEmptyLook(productField);
				}
				else{
					// The transparent glass pane is added first and so lies above the text, where
					// its empty mouse listener takes every click. The custom doLayout gives all
					// children the full inner area, while the sizes come from the text area.
					JTextArea text =  new JTextArea((String) value);
					JComponent glassPane = new JPanel();
					glassPane.addMouseListener(new MouseAdapter() {});
					glassPane.setOpaque(false);
					final JTextArea text1 = text;
					JPanel panel = new JPanel() {
						public void doLayout() {
							Insets insets = getInsets();
							for(int i = this.getComponentCount() - 1; i >=0 ; i--) {
								this.getComponent(i).setBounds(insets.left, insets.top, this.getWidth() - insets.left - insets.right, this.getHeight() - insets.top - insets.bottom);
							}
						}
						public Dimension getMinimumSize() {
							return text1.getMinimumSize();
						}
						public Dimension getPreferredSize() {
							return text1.getPreferredSize();
						}
					};
					text.setLineWrap(true);
					text.setWrapStyleWord(true);
					panel.add(glassPane); // added first, so it lies on top and catches the mouse
					panel.add(text); // the content below it
					JScrollPane pane = new JScrollPane(panel);
					// preferred size layout
					Insets insets = pane.getInsets();
					text.setSize(new Dimension(this.getSize().width - insets.right - insets.left, 1));
					text.validate();
					int width = text.getPreferredSize().width;
					text.setSize(width, 1);
					text.validate();
					text.setSize(width, text.getPreferredSize().height);
					text.invalidate();
					text.validate();
					text.setFocusable(false);
					text.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 1.0;
					add(pane, c);
				}
			}
			else if(value instanceof ArrayList) {
				// The option key comes from the dialog's live properties first and from the stored
				// property set second. A null or unknown key leads to the empty look.
				String optionKey = (String) prop.get("key");
				if(optionKey == null) {
					optionKey = propertySet.getProperty("key");
				}
				StoreProduct.Option option = product.getOption(productField, optionKey);
				if(option == null) {
					setEmptyLook(productField);
					return;
				}
				// A monogram is shown as three two-column text fields under a glass pane, so the
				// fields can be seen but not typed into.
				if(option instanceof StoreProduct.Monogram) {
					JPanel panel = new JPanel(new GridBagLayout());
					panel.setBackground(Color.WHITE);
					GridBagConstraints c1 = new GridBagConstraints();
					c1.insets = new Insets(3, 3, 3, 3);
					panel.add(new JLabel(optionKey + ":"), c1);
					JTextField field = new JTextField(2);
					panel.add(field, c1);
					field = new JTextField(2);
					panel.add(field, c1);
					field = new JTextField(2);
					panel.add(field, c1);
					JComponent glassPane = new JPanel();
					glassPane.addMouseListener(new MouseAdapter() {});
					glassPane.setOpaque(false);
					final JPanel panel1 = panel;
					JPanel mainPanel = new JPanel() {
						public void doLayout() {
							Insets insets = getInsets();
							for(int i = this.getComponentCount() - 1; i >=0 ; i--) {
								this.getComponent(i).setBounds(insets.left, insets.top, this.getWidth() - insets.left - insets.right, this.getHeight() - insets.top - insets.bottom);
							}
						}
						public Dimension getMinimumSize() {
							return panel1.getMinimumSize();
						}
						public Dimension getPreferredSize() {
							return panel1.getPreferredSize();
						}
					};
					mainPanel.add(glassPane); // added first, so it lies on top and catches the mouse
					mainPanel.add(panel); // the content below it
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 1.0;
					add(new JScrollPane(mainPanel), c);
				}
				else if(option instanceof StoreProduct.Inscription) {
					// An inscription is one text field whose column count is the inscription's
					// length, covered by the same mouse-catching glass pane.
					StoreProduct.Inscription inscription = (StoreProduct.Inscription) option;
					JPanel panel = new JPanel(new GridBagLayout());
					panel.setBackground(Color.WHITE);
					GridBagConstraints c1 = new GridBagConstraints();
					c1.insets = new Insets(3, 3, 3, 3);
					panel.add(new JLabel(optionKey + ":"), c1);
					JTextField field = new JTextField(inscription.getLength());
					panel.add(field, c1);
					JComponent glassPane = new JPanel();
					glassPane.addMouseListener(new MouseAdapter() {});
					glassPane.setOpaque(false);
					final JPanel panel1 = panel;
					JPanel mainPanel = new JPanel() {
						public void doLayout() {
							Insets insets = getInsets();
							for(int i = this.getComponentCount() - 1; i >=0 ; i--) {
								this.getComponent(i).setBounds(insets.left, insets.top, this.getWidth() - insets.left - insets.right, this.getHeight() - insets.top - insets.bottom);
							}
						}
						public Dimension getMinimumSize() {
							return panel1.getMinimumSize();
						}
						public Dimension getPreferredSize() {
							return panel1.getPreferredSize();
						}
					};
					mainPanel.add(glassPane); // added first, so it lies on top and catches the mouse
					mainPanel.add(panel); // the content below it
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 1.0;
					add(new JScrollPane(mainPanel), c);
				}
				else{
					// Any other option becomes a label and a combo box of its values. There is no
					// glass pane, so the combo box still receives mouse events.
					JPanel panel = new JPanel(new GridBagLayout());
					panel.setBackground(Color.WHITE);
					GridBagConstraints c1 = new GridBagConstraints();
					c1.insets = new Insets(3, 3, 3, 3);
					panel.add(new JLabel(optionKey), c1);
					JComboBox box = new JComboBox(option.getValues());
					panel.add(box, c1);
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 1.0;
					add(new JScrollPane(panel), c);
				}

			}
			else if(value instanceof ImageAsset) {
				// The loading label shows at once while a worker thread builds the thumbnail. The
				// same constraints object c is reused for whatever replaces the label.
				final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("loading"), SwingConstants.CENTER);
				waitLabel.setAntialiased(true);
				waitLabel.setBackground(UIManager.getColor("window"));
				waitLabel.setOpaque(true);
				waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
				waitLabel.setBorder(BorderFactory.createEtchedBorder());
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				c.weighty = 1.0;
				add(waitLabel, c);
				final StoreProduct finalStoreProduct = product;
				Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "Thumbnailer") {
					public void run() {
						try {
							final Image image = Util.createThumbnail(((ImageAsset) value).getImage());
							Util.invokeAndWait(new Runnable() {
								public void run() {
									// only show the thumbnail if the pane still shows the same product
									if(finalStoreProduct == PreviewPane.this.product) {
										add(new JLabel(new ImageIcon(image)), c);
										remove(waitLabel);
										validate();
									}
								}
							});
						} catch(IOException e) {
							// A failed image read replaces the loading label with an error message
							// naming the asset's display path, under the same stale-product check.
							Util.invokeAndWait(new Runnable() {
								public void run() {
									if(finalStoreProduct == PreviewPane.this.product) {
										add(new JLabel(Util.msg("picture.error.dialog", new Object[]{((ImageAsset) value).getDisplayPath()})), c);
										remove(waitLabel);
										validate();
									}
								}
							});
						}
					}
				};
				t.start();
			}
		}
		/**
		 * Does nothing until displayPreview has built an order button. The side margins grow by
		 * one pixel per character: "Buy now" (7 characters) gives 17 pixels left and right.
		 */
		public void updateOrderButton(String buttonText) {
			if(orderButton != null) {
				orderButton.setText(buttonText);
				orderButton.setMargin(new Insets(3, 10 + buttonText.length(), 3, 10 + buttonText.length()));
				validate();
			}
		}
	}

	protected JComponent processPreviewPane(Element element) {
		String fieldName = element.getAttribute("fieldName");
		if(fieldName == null) {
			fieldName = "productField";
		}
		// The pane is always registered under "productField_preview", the key the constructor
		// looks up. The emptyMsg attribute is a message key, later formatted with the field name.
		PreviewPane label = new PreviewPane(new GridBagLayout(), element.getAttribute("emptyMsg"));
		components.put("productField_preview", label);
		return label;
	}
	protected JComponent processProductID(Element element) {
		// The static form takes the dialog's collections and the dialog itself explicitly, so it
		// can be called with any ModalDialog.
		return processProductID(element, propertyContainers, propertySet, components, required, this);
	}

	/**
	 * Shows a wait label in a BorderLayout panel. When the catalog arrives the label is swapped
	 * for the product tree, with the remembered product selected. The tree is marked required and
	 * single-select. The Runnable given to getProducts disposes the dialog.
	 */
	public static JComponent processProductID(Element element, Set<PropertyContainer> subPropertyContainers, PropertySet propertySet, Map<String, Component> components, Set<Component> required, final ModalDialog dialog) {
		final String id = element.getAttribute("id");

		String currentValue = "";
		String currentPath = "";
		if(id != null && propertySet.getProperty(id) != null) {
			currentValue = propertySet.getProperty(id);
		}

		final JTree tree = new JTree() {
			public void collapseRow(int row) {
				if(row == 0) {
					return;
				}
				super.collapseRow(row);
			}
			public void collapsePath(TreePath path) {
				if(path != null && path.getPathCount() == 1) {
					return;
				}
				super.collapsePath(path);
			}
		};
		tree.putClientProperty("requiredMessage", Util.msg("productid.required"));
		required.add(tree);
		tree.setExpandsSelectedPaths(true);
		tree.setEditable(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		final JPanel result = new JPanel(new BorderLayout());

		final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("store.loading.catalog"), SwingConstants.CENTER);
		waitLabel.setAntialiased(true);
		waitLabel.setBackground(UIManager.getColor("window"));
		waitLabel.setOpaque(true);
		waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
		waitLabel.setBorder(BorderFactory.createEtchedBorder());
		result.add(waitLabel, BorderLayout.CENTER);

		// Registers the tree, the wait label and the panel under id, id_waitLabel and id_panel.
		// processImportCatalog reads the fixed "productId" keys, so a catalog refresh reaches this
		// tree only when id is "productId".
		if(id != null) {
			components.put(id, tree);
			components.put(id + "_waitLabel", waitLabel);
			components.put(id + "_panel", result);

			final String finalCurrentValue = currentValue;
			final String finalCurrentPath = currentPath;
			Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "ProcessProductID") {
				public void run() {
					final StoreCategory root = StoreManager.getInstance().getProducts(
						new Runnable() {
							public void run() {
								dialog.dispose();
							}
						}, true);
					StoreProduct product = null;
					if(root == null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								waitLabel.setText(Util.msg("store.catalog.not.available"));
							}
						});
						return;
					}

					// Product lookup order: stored path, then stored id, then the product last
					// picked in any dialog. currentPath starts as "", so the path branch is
					// skipped and the stored id is tried first.
					if(finalCurrentPath != null && !finalCurrentPath.equals("")) {
						product = root.getProductByPath(finalCurrentPath);
					} else if(finalCurrentValue != null && !finalCurrentValue.equals("")) {
						product = root.getProductByID(finalCurrentValue);
					}
					if(product == null && lastSelectedProduct != null) {
						product = root.getProductByID(lastSelectedProduct);
					}

					final StoreProduct finalProduct = product;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							// An empty catalog shows the no-category warning and closes the dialog
							// instead of showing an empty tree.
							if(root.getChildCount() == 0) {
								StoreManager.showNoCategoryWarning();
								dialog.dispose();
								return;
							}
							tree.setModel(new DefaultTreeModel(root));
							if(finalProduct != null) {
								tree.addSelectionPath(new TreePath(finalProduct.getPath()));
							}
							result.remove(waitLabel);
							result.add(new JScrollPane(tree), BorderLayout.CENTER);
							result.validate();
							tree.scrollPathToVisible(tree.getSelectionPath());
						}
					});
				}
			};
			t.start();

			// Writes the selected product's ID under id and remembers it statically. With no
			// product selected, or with a category selected, the property is set to "" so an old
			// value is overwritten.
			subPropertyContainers.add(new PropertyContainer() {
				public Properties getProperties() throws PropertySetException {
					Properties props = new Properties();
					if(tree.getSelectionPath() != null && tree.getSelectionPath().getLastPathComponent() instanceof StoreProduct) {
						StoreProduct product = (StoreProduct) tree.getSelectionPath().getLastPathComponent();
						props.put(id, product.getID());
						lastSelectedProduct = product.getID(); // save for later
						// build the path of the selection
						TreePath selectionPath = tree.getSelectionPath();
						String path = "";
						Object[] treePath = selectionPath.getPath();
						// Starts at index 1 to skip the root. Each product adds "/" plus its ID
						// and each category adds "/" plus its text, so a product Shirt in category
						// Apparel would give "/Apparel/" followed by the ID.
						for(int i = 1; i < selectionPath.getPathCount(); i++) {
							if(treePath[i] instanceof StoreProduct) {
								path += PATH_SEPARATOR + ((StoreProduct) treePath[i]).getID();
							}
							else {
								path += PATH_SEPARATOR + treePath[i];
							}
						}
					}
					else {
						props.put(id, "");
					}
					return props;
				}
			});
		}
		return result;
	}

	protected JComponent processImportCatalog(Element element) {
	    // LabelInfo splits the message into the button text, its mnemonic and the mnemonic's
	    // index.
	    LabelInfo labelInfo = LabelInfo.parse(Util.msg("store.importCatalog.text"));
		JButton result = new JButton(labelInfo.getText());
		result.setMnemonic(labelInfo.getMnemonic());
		result.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		result.setIcon(Util.getIcon("DownloadStoreCatalog.gif"));
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The action takes a success Runnable and a failure Runnable. Each one moves its
				// Swing work onto the event thread through invokeAndWait.
				ImportStoreAction action = (ImportStoreAction) Util.getAction(ApplicationFrame.getInstance(), "importCatalog");
				action.importStore(new Runnable() {
					public void run() {
						// Reloads the catalog with getProducts(true) before the tree is rebuilt.
						final StoreCategory root = StoreManager.getInstance().getProducts(true);
						Util.invokeAndWait(new Runnable() {
							public void run() {
								AdvancedLabel waitLabel = (AdvancedLabel) components.get("productId_waitLabel");
								JPanel panel = (JPanel) components.get("productId_panel");
								JTree tree = (JTree) components.get("productId");
								// A dialog without a productId tree has nothing to refresh after
								// the import.
								if(tree == null){
									return;
								}

								TreePath selectionPath = tree.getSelectionPath();
								String lastObjectSelected = null;
								if(selectionPath != null && selectionPath.getLastPathComponent() instanceof StoreProduct) {
									lastObjectSelected = ((StoreProduct) selectionPath.getLastPathComponent()).getID();
								}

								// The selection is restored by product ID, not by the old
								// TreePath, because the new path must be made of nodes from the
								// reloaded root. A product missing from the new catalog leaves
								// nothing selected.
								tree.setModel(new DefaultTreeModel(root));
								panel.removeAll();
								panel.add(new JScrollPane(tree), BorderLayout.CENTER);
								panel.validate();
								panel.repaint();
								panel.revalidate();
								if(lastObjectSelected != null) {
									StoreProduct product = root.getProductByID(lastObjectSelected);
									if(product != null) {
										TreePath path = new TreePath(product.getPath());
										tree.addSelectionPath(path);
										tree.expandPath(path);
										tree.scrollPathToVisible(path);
									}
								}
							}
						});
					}
				},
				new Runnable() {
					public void run() {
						Util.invokeAndWait(new Runnable() {
							public void run() {
								// On failure the panel drops whatever it showed and displays the
								// not-available message on the registered wait label.
								JPanel panel = (JPanel) components.get("productId_panel");
								panel.removeAll();
								AdvancedLabel waitLabel = (AdvancedLabel) components.get("productId_waitLabel");
								waitLabel.setText(Util.msg("store.catalog.not.available"));
								panel.add(waitLabel, BorderLayout.CENTER);
								panel.validate();
								panel.repaint();
								panel.revalidate();
							}
						});
					}
				});
			}
		});

		return result;
	}

	protected JComponent processLastCatalogUpdateMsg(Element element) {
		AdvancedLabel result;
		// Shows the last update time only when a raw catalog exists, otherwise a no-store message.
		// The text is italic and one point smaller than Label.font.
		if(StoreManager.getInstance().isRawStoreCatalogExists()) {
		result = new AdvancedLabel(Util.msg("store.lastUpdate") + " " + StoreManager.getInstance().getLastCatalogUpdateTime().trim());
		} else {
			result = new AdvancedLabel(Util.msg("store.lastUpdate.no.store"));
		}

		result.setAntialiased(true);
		Font font = UIManager.getFont("Label.font");
		result.setFont(new FontUIResource(font.getFamily(), Font.ITALIC, font.getSize() - 1));
		return result;
	}

	protected JComponent processTemplatePicker(Element element) {
		return processTemplatePicker(element, propertyContainers, propertySet, components, required);
	}

	/**
	 * Tokens come from the names attribute, split on spaces and commas. Each token's icon is read
	 * from the URL under the message key token.icon, and its display name from token.name. A token
	 * whose icon load throws IOException is skipped.
	 */
	public static JComponent processTemplatePicker(Element element, Set<PropertyContainer> subPropertyContainers, PropertySet propertySet, Map<String, Component> components, Set<Component> required) {
		String keys = element.getAttribute("names");
		StringTokenizer items = new StringTokenizer(keys, " ,");
		Vector v = new Vector();
		// toString gives the display name the renderer shows. value keeps the raw token, used both
		// for reselection and for building the .link message key.
		class NameValue {
			public String name;
			public String value;
			public ImageIcon icon;
			public NameValue(String name, String value, ImageIcon icon) {
				this.name = name;
				this.value = value;
				this.icon = icon;
			}
			public String toString() {
				return name;
			}
			public String getValue() {
				return value;
			}

		}
		while(items.hasMoreTokens()) {
			String token = items.nextToken();
			try {
				InputStream iconIn = Util.loadURL(Util.msg(token + ".icon"));
				try {
					v.add(new NameValue(
						Util.msg(token.trim() + ".name"),
						token.trim(),
						new ImageIcon(ImageIO.read(iconIn))));
				} finally {
					iconIn.close();
				}
			} catch(IOException ex) {
				continue;
			}
		}
		final JList list = new JList(v);
		required.add(list);
		String layoutOrientation = element.getAttribute("layoutOrientation");
		// The horizontal layout wraps the cells into a single visible row.
		if(layoutOrientation.equals("horizontal")) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setVisibleRowCount(1);
		}

		// select the most recently picked template
		if(lastLayoutTemplateName != null) {
			for(int i = 0; i < list.getModel().getSize(); i++) {
				NameValue value = (NameValue) list.getModel().getElementAt(i);
				if(value.getValue().equals(lastLayoutTemplateName)) {
					list.setSelectedIndex(i);
				}
			}
		}
		if(list.getSelectedIndex() == -1) {
			list.setSelectedIndex(0);
		}

		// One JLabel is reused for every cell, with the icon above centered text and colors that
		// follow the list's selection state. Values that are not NameValue reuse whatever the
		// label last showed.
		class LayoutTemplateCellRenderer extends JLabel implements ListCellRenderer {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if(value instanceof NameValue) {
					NameValue nameValue = (NameValue) value;
					setIcon(nameValue.icon);
					setText(nameValue.toString());
					if(isSelected) {
						setBackground(list.getSelectionBackground());
						setForeground(list.getSelectionForeground());
					}
					else {
						setBackground(list.getBackground());
						setForeground(list.getForeground());
					}
					setEnabled(list.isEnabled());
					setFont(list.getFont());
					setOpaque(true);
				}
				return this;
			}
		}
		LayoutTemplateCellRenderer renderer = new LayoutTemplateCellRenderer();

		renderer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		renderer.setHorizontalAlignment(JLabel.CENTER);
		renderer.setHorizontalTextPosition(JLabel.CENTER);
		renderer.setVerticalTextPosition(JLabel.BOTTOM);
		list.setCellRenderer(renderer);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final String id = element.getAttribute("id");
		if(id != null) {
			components.put(id, list);
			// Writes the message for the token's .link key, not the token itself, and records the
			// token statically. With no selection, no property is written.
			subPropertyContainers.add(new PropertyContainer() {
				public Properties getProperties() throws PropertySetException {
					Properties props = new Properties();
					NameValue selected = (NameValue) list.getSelectedValue();
					if(selected != null) {
						props.put(id, Util.msg(selected.getValue() + ".link"));
						lastLayoutTemplateName = selected.getValue();
					}
					return props;
				}
			});
		}
		return new JScrollPane(list);
	}
}
