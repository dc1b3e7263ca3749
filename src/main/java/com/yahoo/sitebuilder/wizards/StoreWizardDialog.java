/*
 * Wizard dialog for inserting store products, adding three XML tags to the base wizard.
 * storeTagTable builds a grid in which each cell picks a product from a combo box filled from
 * StoreManager's catalog. productID and templatePicker are delegated to StorePropertySetDialog.
 * The grid is resized to the wizard's rows and columns whenever its step panel is shown, and a
 * PropertyContainer turns the chosen products into numbered property keys. The static show method
 * checks for a local raw catalog, warns the user, and may import the catalog before opening the
 * dialog.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.store.StoreCategory;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.store.StorePropertySetDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;

public class StoreWizardDialog extends WizardDialog {
	protected Map<String, ButtonGroup> buttonGroups = new HashMap<>();

	protected StoreWizardDialog(String wizardXML, String templateKey, URL wizardPropertyURL, URL templateURL,
			PropertySet propertySet) {
		super(wizardXML, templateKey, wizardPropertyURL, templateURL, propertySet);
		// After the base dialog has built its components, the productTemplate list, if present, is
		// scrolled so its selected entry is visible.
		JList layoutTemplate = (JList) components.get("productTemplate");
		if (layoutTemplate != null) {
			layoutTemplate.ensureIndexIsVisible(layoutTemplate.getSelectedIndex());
		}
	}

	protected void init(PropertySet propertySet, String dialogXML, String helpTopic) {
		// A fresh button-group map is installed before the base init processes the dialog XML.
		buttonGroups = new HashMap<>();
		super.init(propertySet, dialogXML, helpTopic);
	}

	protected JComponent process(org.w3c.dom.Element element) {
		// The three store-specific tags are handled here; every other tag goes to the base
		// dialog's processing.
		String tagName = element.getTagName();
		if (tagName.equals("storeTagTable")) {
			return processStoreTagTable(element);
		}
		if (tagName.equals("productID")) {
			return StorePropertySetDialog.processProductID(element, propertyContainers, propertySet, components,
					required, this);
		}
		if (tagName.equals("templatePicker")) {
			return StorePropertySetDialog.processTemplatePicker(element, propertyContainers, propertySet, components,
					required);
		}
		return super.process(element);
	}

	protected JComponent processStoreTagTable(org.w3c.dom.Element element) {
		String id = element.getAttribute("id");
		// The model starts with one row and one column, and the listener below resizes it from the
		// wizard's rows and columns properties. Column 0 holds no stored data, because getValueAt
		// synthesizes the 1-based row number for it.
		final DefaultTableModel model = new DefaultTableModel(1, 1) {
			// Column zero shows the row number
			public Object getValueAt(int row, int col) {
				if (col == 0)
					return String.valueOf(row + 1);
				return super.getValueAt(row, col);
			}

			// Overridden to determine how the cells in the table should be edited.
			public boolean isCellEditable(int row, int col) {
				// Disallow editting of the JButton column
				if (col == 0)
					return false;

				// The default case is just to return true
				// i.e. The JTables default behaviour is to allow editting
				return true;
			}

			// Overridden to return the correct column header
			// If the column is zero then return an empty string -
			// otherwise return a number
			public String getColumnName(int column) {

				if (column == 0)
					return " ";
				else
					return String.valueOf(column);
			}

			// This is overriden to return a class based on the column number
			// If col == 0 i.e. The first column - then return the class of jButton
			// Otherwise return the class of a string i.e. "java.lang.String"
			public Class getColumnClass(int col) {
				// Column 0 reports JButton, so the button renderer draws the row numbers. Every
				// other column reports String, so the combo editor and combo renderer registered
				// for String apply, even when the cell holds a StoreProduct.
				if (col == 0) {
					return jButtonClass == null ? (jButtonClass = loadClass("javax.swing.JButton")) : jButtonClass;

				} else {
					return stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass;
				}
			}

			// Ensure only Strings & StoreProducts can be added to the table
			// Ensure the value to be added is not null
			public void setValueAt(Object value, int row, int column) {
				// Rejects null and any other type, including a StoreCategory picked from the
				// combo, so choosing a category leaves the cell's previous value in place. The
				// blank first combo entry is a String and is stored.
				if (!(value instanceof String || value instanceof StoreProduct))
					return;

				super.setValueAt(value, row, column);
			}
		};
		class StoreTagTable extends JTable {
			private ComponentListener listener;

			public StoreTagTable(TableModel model) {
				super(model);
			}

			public void addNotify() {
				super.addNotify();
				// Hooks the resize listener onto the enclosing wizard step panel, so
				// componentShown runs each time that step is displayed. The table must sit inside
				// a StepPanel, which is looked up by its nested-class binary name; otherwise the
				// ancestor is null and this throws NullPointerException.
				StepPanel stepPanel = (StepPanel) SwingUtilities.getAncestorOfClass(stepPanelClass == null ? (stepPanelClass = loadClass("com.yahoo.sitebuilder.wizards.WizardDialog$StepPanel")) : stepPanelClass, this);
				stepPanel.addComponentListener(listener);
			}

			public void removeNofity() {
				super.removeNotify();
				StepPanel stepPanel = (StepPanel) SwingUtilities.getAncestorOfClass(stepPanelClass == null ? (stepPanelClass = loadClass("com.yahoo.sitebuilder.wizards.WizardDialog$StepPanel")) : stepPanelClass, this);
				stepPanel.removeComponentListener(listener);
			}

			public void setComponentListener(ComponentListener listener) {
				// This must be called before the table joins a component hierarchy, because
				// addNotify registers whatever listener is set at that moment.
				this.listener = listener;
			}
		}
		final StoreTagTable table = new StoreTagTable(model);

		// To render the JButton components on the table
		class ButtonTableCellRenderer extends JButton implements TableCellRenderer {
			/**
			 * One button instance is reused for every row-number cell; a null value keeps the
			 * previous text.
			 */
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				if (value != null) {
					setText(value.toString());
				}

				return this;
			}
		}
		// Set the JButtons in to table column zero
		table.setDefaultRenderer(jButtonClass == null ? (jButtonClass = loadClass("javax.swing.JButton")) : jButtonClass,
				new ButtonTableCellRenderer());

		DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
		final JComboBox combo = new JComboBox(comboModel);
		combo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value == null) {
					setText(""); //$NON-NLS-1$
				} else {
					// Indent Products
					if (value instanceof StoreProduct && index != -1) {
						setText(new StringBuffer().append("    ").append(value
								.toString()).toString());
					}
					// Categories are neither String nor StoreProduct, so their colours are reset
					// and they are not highlighted when selected.
					if (!(value instanceof String || value instanceof StoreProduct)) {
						// Reset colours to default.
						setBackground(null);
						setForeground(UIManager.getColor("ComboBox.foreground"));
					}
				}
				return this;
			}
		});
		// The blank first entry lets the user clear a cell. It is stored as a String, which
		// getProperties below skips.
		comboModel.addElement("           ");
		class StoreTagTableCellRenderer extends JComboBox implements TableCellRenderer {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// Draws a cell as a combo holding only the cell value's text. The combo is emptied
				// on each call, so an empty cell shows an empty box.
				removeAllItems();
				if (value != null) {
					addItem(value.toString());
				}
				return this;
			}
		}
		;

		final StoreTagTableCellRenderer renderer = new StoreTagTableCellRenderer();

		table.setDefaultEditor(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
				new DefaultCellEditor(combo));
		table.setDefaultRenderer(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
				renderer);
		Runnable runnable = new Runnable() {
			public void run() {
				// The one-element array lets the callback record that it ran. If getProducts has
				// already invoked it, and so disposed the dialog, before returning, filling stops.
				boolean result[] = new boolean[1];
				result[0] = false;

				StoreCategory root = StoreManager.getInstance().getProducts(new Runnable() {
					public void run() {
						result[0] = true;
						dispose();
					}
				}, true);
				if (result[0])
					return;
				if (root != null && root.getChildCount() != 0) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
					// The combo is filled on the event thread. Top-level products are added
					// directly, and each other child is treated as a category followed by its
					// direct children, so the list is at most two levels deep.
					for (int i = 0; i < root.getChildCount(); i++) {
						if (root.getChildAt(i) instanceof StoreProduct) {
							comboModel.addElement(root.getChildAt(i));
						} else {
							comboModel.addElement(root.getChildAt(i));
							StoreCategory cat = (StoreCategory) root.getChildAt(i);
							for (int j = 0; j < cat.getChildCount(); j++) {
								comboModel.addElement(cat.getChildAt(j));
							}
						}
					}
						}
					});
				} else {
					// A null or empty catalog shows a warning and closes the dialog.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							StoreManager.showNoCategoryWarning();
							dispose();
						}
					});
				}
			}
		};
		// A loaded catalog is read on the calling thread. Otherwise loading runs on a named thread
		// in the application thread group with the wait cursor raised, and any exception is
		// reported instead of escaping.
		if (StoreManager.getInstance().isCatalogLoaded()) {
			runnable.run();
		} else {
			Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "StoreWizardDialog") {
				public void run() {
					try {
						waitCursorUp();
						runnable.run();
						waitCursorDown();
					} catch (Exception e) {
						Util.reportException(e);
					} finally {
						waitCursorDown();
					}
				}
			};
			t.start();
		}

		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(table.getRowHeight() + 3);

		table.setPreferredScrollableViewportSize(new Dimension(410, 150)); //$NON-NLS-1$
		// Auto-resize is off, so the preferred column widths set by the listener are kept and the
		// scroll pane scrolls horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);

		if (id != null) {
			components.put(id, table);
			// The id must contain a '*'; otherwise indexOf returns -1 and substring throws. The
			// text before and after the '*' frames each cell number in the property keys.
			final String prefix = id.substring(0, id.indexOf("*"));
			final String postfix = id.substring(id.indexOf("*") + 1);
			propertyContainers.add(new PropertySetDialog.PropertyContainer() {
				public Properties getProperties() throws PropertySetException {
					Properties properties = new Properties();
					for (int i = 0; i < model.getRowCount(); i++) {
						for (int j = 1; j < model.getColumnCount(); j++) {
							Object obj = model.getValueAt(i, j);
							if (obj != null && obj instanceof StoreProduct) {
								// Cells are numbered row-major from 1, skipping column 0. With id
								// store.product.*.productId and 3 product columns (4 model
								// columns), row 1 column 2 gives 1*3+2 = 5, so the key is
								// store.product.5.productId, the numbering StoreProcessingEngine
								// reads. Only StoreProduct cells produce a key, with the product's
								// ID as the value.
								String baseName = prefix + (i * (model.getColumnCount() - 1) + j) + postfix;
								properties.put(baseName, ((StoreProduct) obj).getID());
							}
						}
					}
					return properties;
				}
			});
		}
		// Resize the table to the rows and columns chosen in the wizard, keeping the entered products.
		ComponentAdapter listener = new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				Map prop = getCurrentProperties();
				int oldRows = model.getRowCount();
				int oldColumns = model.getColumnCount();
				int newRows = 2; // Default value for rows
				int newColumns = 3; // Default value for columns

				// The defaults of 2 rows and 3 columns apply only when parsing fails: a missing or
				// non-numeric value is reported and then replaced. Rows are at least 1, and there
				// is always at least one product column.
				try {
					newRows = Math.max(Integer.parseInt((String) prop.get("rows")), 1);
				} catch (Exception ex) {
					Util.reportException(ex);
				}
				try {
					// Add one extra column to cater for the label Column
					newColumns = Math.max(Integer.parseInt((String) prop.get("columns")) + 1, 2);
				} catch (Exception ex) {
					Util.reportException(ex);
				}

				// Products keep their reading order, not their grid positions. A 2x3 grid a b c /
				// d e f resized to 3 rows of 2 becomes a b / c d / e f, so each product keeps its
				// cell number and property key. Products beyond the new capacity are dropped, and
				// extra cells start empty.
				if (newRows != oldRows || newColumns != oldColumns) {
					// Preserve Data which will be lost when resizing the
					// DefaultTableModel.
					Vector oldData = model.getDataVector();
					ArrayList arrayData = new ArrayList();
					// Skip first column as it contains the JButtons
					for (int i = 0; i < oldRows; i++) {
						for (int j = 1; j < oldColumns; j++) {
							arrayData.add(((Vector) oldData.elementAt(i)).elementAt(j));
						}
					}

					// Reset the table size to the newly defined values.
					int count = 0;
					model.setColumnCount(newColumns);
					model.setRowCount(newRows);

					// Copy the preserved values back in order
					for (int i = 0; i < newRows; i++) {
						for (int j = 1; j < newColumns; j++) {
							// Written to the data vector directly, as setValueAt ignores null.
							model.getDataVector().elementAt(i).setElementAt(
									count < arrayData.size() ? arrayData.get(count) : null, j);
							count++;
						}
					}

					// Writes made directly to the data vector fire no events, so the table is told
					// once here that all its data changed.
					model.fireTableDataChanged();

					// Give all product columns the same width
					int columnWidth = Math.max(120, combo.getPreferredSize().width);
					for (int i = 1; i < table.getColumnCount(); i++) {
						table.getColumnModel().getColumn(i).setPreferredWidth(columnWidth);
					}
					// Size the first column to size to its contents
					JButton temp = new JButton(String.valueOf(newRows));
					// Column 0 is made as wide as a button showing the highest row number, plus 5
					// pixels.
					table.getColumnModel().getColumn(0).setPreferredWidth(temp.getPreferredSize().width + 5);
				}
			}
		};
		table.setComponentListener(listener);
		return scrollPane;
	}

	// This Method displays the Wizard dialog.
	public static boolean show(final String wizardXML, final String templateKey, final URL wizardPropertyURL,
			final URL templateURL, final PropertySet propertySet) {
		// Create a panel to display the warning
		JPanel panel = new JPanel(new GridBagLayout());

		// Returns true only when a catalog import was started, in which case the dialog is opened
		// by the import's callback. When a raw catalog already exists, the dialog opens at once
		// and false is returned.
		JEditorPane editorPane = Util.createEditorPane(Util.msg("store.insert.warning.text"), UIManager
				.getFont("Label.font"));

		panel.add(editorPane);
		// Check whether any web site is linked to a store
		Set webSites = FilestoreFactory.getAvailableWebSites();
		Iterator i = webSites.iterator();
		FilestoreFactory.WebSite webSite;
		boolean haveStore = false;
		while (i.hasNext()) {
			webSite = (FilestoreFactory.WebSite) i.next();
			// A site counts as linked to a store when its store ID is non-null and non-empty.
			if (webSite.getStoreID() != null && !webSite.getStoreID().equals("")) {
				haveStore = true;
				break;
			}
		}

		if (!StoreManager.getInstance().isRawStoreCatalogExists()) {
			int confirm = JOptionPane.CANCEL_OPTION;
			// The general store warning appears only when no site has a store or no cookies are
			// available; cancelling it ends the method.
			if (!haveStore || Util.getCookies() == null) {
				confirm = JOptionPane.showConfirmDialog(Util.getActiveWindow(), panel, Util.msg("warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (confirm != JOptionPane.OK_OPTION)
					return false;
			}
			// The missing-catalog prompt is always shown in this branch. On OK, the importCatalog
			// action is given a callback that creates and shows the wizard.
			confirm = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("store.catalog.missing"), Util.msg("warning"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (confirm == JOptionPane.OK_OPTION) {
				ImportStoreAction action = (ImportStoreAction) Util.getAction(ApplicationFrame.getInstance(), "importCatalog");
				action.importStore(new Runnable() {
					public void run() {
						StoreWizardDialog dialog = new StoreWizardDialog(wizardXML, templateKey, wizardPropertyURL, templateURL,
								propertySet);
						dialog.setVisible(true);
					}
				}, null);
				return true;
			}
			return false;
		} else {
			StoreWizardDialog dialog = new StoreWizardDialog(wizardXML, templateKey, wizardPropertyURL, templateURL, propertySet);
			dialog.setVisible(true);
			return false;
		}
	}

	/**
	 * These Class objects are cached on first use by the lazy conditionals in
	 * processStoreTagTable.
	 */
	static Class jButtonClass;

	static Class stringClass;

	static Class stepPanelClass;

	/**
	 * Resolves a class by name and turns ClassNotFoundException into a NoClassDefFoundError
	 * carrying the original as its cause. Any Throwable is rethrown unchecked through sneakyThrow.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException x) {
				throw new NoClassDefFoundError().initCause(x);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Erasure makes the cast a no-op, so t is thrown unchanged while the compiler treats it as
	 * unchecked. The RuntimeException return type lets callers write throw sneakyThrow(t),
	 * although the method never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
