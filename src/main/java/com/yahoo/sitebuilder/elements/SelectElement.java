/*
 * Implements a page form element that shows a list box, or a combo box when it is one row tall and
 * not multiple-select, and publishes itself as an HTML select tag. Its height is kept to whole
 * rows of ROW_HEIGHT plus Y_INSETS. The row count derived from that height drives both the
 * list/combo swap and the published size attribute. The options array feeds the list, the combo
 * model and publishing. The properties dialog edits copies in an OptionTableModel and writes them
 * back, with one undo edit, only when apply succeeds.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.undo.GenericElementEdit;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.AbstractTableModel;

public class SelectElement extends Element
{
    /**
     * Pixel height of one list row; it is also used as the combo box font size.
     */
    private static final int ROW_HEIGHT = 16;
    /**
     * Vertical space inside the insets that belongs to no row; it is subtracted before the height
     * is divided into rows.
     */
    private static final int Y_INSETS = 6;
    private JList list = new JList();
    private JScrollPane scrollPane;
    private JComboBox comboBox;
    /**
     * Current options shown by both the list and the combo box; setOptions replaces the whole
     * array.
     */
    private Option[] options;
    private boolean multiple;
    /**
     * True while comboBox rather than scrollPane is the child component; updateComboBoxState keeps
     * it in step with each swap.
     */
    private boolean isComboBox;

    public SelectElement()
    {
        super(0, 0);
        list.setFixedCellHeight(ROW_HEIGHT);
        scrollPane = new JScrollPane(list);
        comboBox = new JComboBox();
        options = new Option[0];
        isComboBox = false;
        setOverlappable(false);

        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);

        resizeFromCenter(50, 70);
        // Not focusable, so keyboard focus does not land on the preview list.
        list.setFocusable(false);
        scrollPane.setVerticalScrollBarPolicy(
            javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // The element starts as a scroll-paned list; updateComboBoxState swaps in the combo box
        // later if the height allows only one row.
        add(scrollPane);

        Util.removeDropTargets(this);
        setFormElement(true);
        setWidthSizable(false);

        Font font = UIManager.getFont("ComboBox.font");
        // ROW_HEIGHT is reused as the point size of the combo box font, in the family of the
        // look-and-feel combo font.
        comboBox.setFont(new FontUIResource(font.getFamily(), Font.PLAIN,
                ROW_HEIGHT));
    }

    public void updateUI()
    {
        super.updateUI();
        // Drop targets are removed again after each UI update, as in the constructor.
        Util.removeDropTargets(this);
    }

    public String getElementType()
    {
        return "Select";
    }

    /**
     * Trims the height so that the inner height, less Y_INSETS, is a whole number of rows. For
     * click locations 1, 2 or 3, the top edge moves down by the trimmed amount, so the bottom edge
     * stays fixed. Other locations keep y and lose the height at the bottom.
     */
    protected Rectangle computeActualBounds(int clickLocation, int desiredX,
        int desiredY, int desiredWidth, int desiredHeight)
    {
        // Ensure that the height is a multiple of the row height.
        Rectangle result = super.computeActualBounds(clickLocation, desiredX,
                desiredY, desiredWidth, desiredHeight);

        Insets outerInsets = getInsets();
        int innerHeight = result.height - outerInsets.top - outerInsets.bottom;
        // Example with zero insets: a height of 60 gives (60 - 6) % 16 = 6, so the height becomes
        // 54, which is three rows. An inner height of 4 gives a Java remainder of -2, so the
        // height grows to 6, which is zero rows.
        int heightDelta = ((innerHeight - Y_INSETS) % ROW_HEIGHT);
        result.height -= heightDelta;

        if ((clickLocation == 1) ||
                (clickLocation == 2) ||
                (clickLocation == 3))
        {
            result.y += heightDelta;
        }

        int rows = (result.y - Y_INSETS) / ROW_HEIGHT;

        return result;
    }

    /**
     * Swaps the child component when the row count or multiple flag crosses the boundary: one row
     * and single-select gives the combo box, while more rows or multiple gives the list. The
     * isComboBox checks make repeated calls do nothing. Zero rows without multiple matches neither
     * branch, so the current child stays.
     */
    private void updateComboBoxState()
    {
        // If the element should have a combo box instead of a list box,
        // make the replacement!
        //
        if ((getRowCount() == 1) && !isMultiple() && !isComboBox)
        {
            remove(scrollPane);
            add(comboBox);
            isComboBox = true;
            // Width resets to the new child's preferred width while the height, and thus the row
            // count, is kept.
            setSize(getPreferredSize().width, getHeight());
        }
        else if (((getRowCount() > 1) || isMultiple()) && isComboBox)
        {
            remove(comboBox);
            add(scrollPane);
            isComboBox = false;
            setSize(getPreferredSize().width, getHeight());
        }
    }

    public void reshape(int x, int y, int width, int height)
    {
        super.reshape(x, y, width, height);
        // Every move or resize re-checks the swap, since the row count comes from the height; the
        // setSize inside the swap re-enters here, but isComboBox has already flipped, so that
        // nested call changes nothing.
        updateComboBoxState();
    }

    public int getRowCount()
    {
        // Derived from the bounds, not stored: (height - 6) / 16, so a bounds height of 54 gives
        // 3.
        return ((getElementBounds().height - Y_INSETS) / ROW_HEIGHT);
    }

    public void setRowCount(int rows)
    {
        Insets outerInsets = getInsets();
        // Inverse of getRowCount plus the border insets; 3 rows with zero insets gives 54, and the
        // resulting reshape re-checks the list/combo swap.
        setSize(getWidth(),
            (rows * ROW_HEIGHT) + Y_INSETS + outerInsets.top +
            outerInsets.bottom);
    }

    /**
     * Builds the general properties tab. Its apply step validates the name, snapshots this
     * element, copies the name, options and multiple flag from the tab, and records the old and
     * new states as one undo edit. A blank name shows a warning, refocuses the field and returns
     * false with nothing changed.
     */
    protected PropertiesTab createGeneralTab()
    {
        final GeneralTab generalTab = new GeneralTab();

        return new PropertiesTab(Util.msg("general.tab.name"), generalTab)
        {
            public boolean apply()
            {
                String name = generalTab.nameField.getText().trim();

                if (name.length() == 0)
                {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("propertysetdialog.required",
                            new Object[] {
                                PropertySetDialog.stripLabelText(
                                    Util.msg("name"))
                            }),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                    generalTab.nameField.requestFocus();

                    return false;
                }

                // The clone must be taken before the setters below, so the undo edit can restore
                // the earlier state.
                SelectElement old = (SelectElement)SelectElement.this.clone();

                SelectElement.this.setName(name);
                // The array is new but holds the model's Option objects, which were already copied
                // from the element's originals when the tab was built.
                SelectElement.this.setOptions(generalTab.model.getOptions());
                SelectElement.this.setMultiple(
                    generalTab.multipleCheckBox.isSelected());

                Page page = SelectElement.this.getPage();

                page.getUndoManager().addEdit(
                    new GenericElementEdit(page, old, SelectElement.this,
                        Util.msg("presentation.name.property.change")));

                return true;
            }
        };
    }

    public void setDataFrom(Element element)
    {
        super.setDataFrom(element);

        // The argument must be a SelectElement or this cast throws; each option is cloned, so the
        // two elements never share Option objects.
        SelectElement select = (SelectElement)element;
        Option[] options = new Option[select.options.length];

        for (int i = 0; i < options.length; i++)
        {
            options[i] = (Option)select.options[i].clone();
        }

        setOptions(options);
        setMultiple(select.isMultiple());
    }

    /**
     * Stores the given array itself and rebuilds both views from it. Selection is restored by
     * walking backward: the list adds every selected index, while the combo box ends on the lowest
     * selected index because it is set last. For example, with options 1 and 3 selected, the list
     * holds both and the combo box shows option 1.
     */
    public void setOptions(Option[] options)
    {
        this.options = options;
        list.clearSelection();
        list.setListData(options);
        comboBox.setModel(new DefaultComboBoxModel(options));
        setSize(getPreferredSize().width, getHeight());

        for (int i = options.length - 1; i >= 0; i--)
        {
            if (options[i].isSelected())
            {
                list.addSelectionInterval(i, i);
                comboBox.setSelectedIndex(i);
            }
        }
    }

    public boolean isMultiple()
    {
        return multiple;
    }

    public void setMultiple(boolean multiple)
    {
        this.multiple = multiple;
        // Changing the flag can require swapping the list and the combo box.
        updateComboBoxState();
    }

    /**
     * Writes htmlBefore between begin/end markers, then htmlInside as a marker comment. It then
     * writes the select tag, with htmlInside repeated as attribute text, followed by one line per
     * option and htmlAfter between markers. The size attribute comes from getRowCount, so the
     * element's height on the page sets the published size.
     */
    public void publish(PublishContext context, PrintWriter out)
    {
        if ((getHtmlBefore() != null) && (getHtmlBefore().length() > 0))
        {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }

        if ((getHtmlInside() != null) && (getHtmlInside().length() > 0))
        {
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }

        out.print("<select size=\"" + getRowCount() + "\" name=\"" +
            Util.htmlEncode(getName()) + "\"");

        if (isMultiple())
        {
            out.print(" multiple");
        }

        if ((getHtmlInside() != null) && (getHtmlInside().length() > 0))
        {
            out.print(' ');
            // The angle brackets in the inserted attribute text are escaped so it cannot open or
            // close a tag.
            out.print(Util.changestr("<",
                    Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }

        out.println(">");

        for (int i = 0; i < options.length; i++)
        {
            String text = options[i].getText();
            String value = options[i].getValue();
            // A null or empty value leaves out the value attribute, so HTML forms submit the
            // option text instead; a null text prints an empty option.
            out.println("<option" +
                ((value == null) || (value.length() == 0) ? ""
                                                          : (" value=\"" +
                Util.htmlEncode(value) + "\"")) +
                (options[i].isSelected() ? " selected" : "") + ">" +
                ((text != null) ? Util.htmlEncode(text) : "") + "</option>");
        }

        out.println("</select>");

        if ((getHtmlAfter() != null) && (getHtmlAfter().length() > 0))
        {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

    /**
     * Dialog panel holding a name field, an option table over private copies of the options, a
     * multiple check box, and add, remove, up and down buttons. The remove, up and down handlers
     * first stop any cell edit, so typed text is committed to the model before rows change.
     */
    class GeneralTab extends JPanel
    {
        private boolean result;
        private JTextField nameField;
        private JTable table;
        private JCheckBox multipleCheckBox;
        private OptionTableModel model;

        public GeneralTab()
        {
            super(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(6, 6, 6, 6);

            AdvancedLabel nameLabel = new AdvancedLabel(Util.msg("name"));

            add(nameLabel, c);

            c.gridwidth = GridBagConstraints.REMAINDER;

            nameField = new JTextField(SelectElement.this.getName());
            nameField.setColumns(20);
            nameLabel.setLabelFor(nameField);
            c.anchor = GridBagConstraints.WEST;
            add(nameField, c);

            JPanel contentsPane = new JPanel(new GridBagLayout());
            contentsPane.setBorder(BorderFactory.createTitledBorder(
                    Util.msg("select.properties.dialog.contents.title")));

            // The model clones each option, so edits in the table do not reach the element until
            // apply.
            model = new OptionTableModel(SelectElement.this.options);

            // Passed to OptionTable, which attaches it to text editors; it commits the edit when
            // focus goes anywhere except the table itself, so clicking another component keeps the
            // typed text.
            final FocusListener focusListener = new FocusAdapter()
                {
                    public void focusLost(FocusEvent e)
                    {
                        if (table.isEditing() &&
                                (e.getOppositeComponent() != table))
                        {
                            ((DefaultCellEditor)table.getCellEditor())
                                    .stopCellEditing();
                        }
                    }
                };

            table = new OptionTable(GeneralTab.this, model, SelectElement.this,
                    focusListener);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setPreferredScrollableViewportSize(new Dimension(300, 100));
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            contentsPane.add(new JScrollPane(table), c);

            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 6, 6, 6);
            multipleCheckBox = new JCheckBox(Util.msg(
                        "select.properties.dialog.multiple.label"));
            multipleCheckBox.setSelected(SelectElement.this.isMultiple());
            // Rechecked on every model change, since selecting a second option in the table forces
            // multiple on.
            model.addTableModelListener(new TableModelListener()
                {
                    public void tableChanged(TableModelEvent e)
                    {
                        updateMultipleCheckBox();
                    }
                });
            updateMultipleCheckBox();
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            contentsPane.add(multipleCheckBox, c);

            ButtonPanel addRemove = new ButtonPanel();

            JButton add = new JButton();
            LabelInfo.configureButton(add, Util.msg("add.mnemonic"));
            add.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Appends a blank option and opens its first cell for editing.
                        model.addOption(new Option(), true);
                    }
                });
            addRemove.addButton(add);

            final JButton remove = new JButton();
            LabelInfo.configureButton(remove, Util.msg("remove.mnemonic"));
            remove.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (table.isEditing())
                        {
                            ((DefaultCellEditor)table.getCellEditor())
                                    .stopCellEditing();
                        }

                        int[] selected = table.getSelectedRows();

                        // Walks the selected rows from last to first, so a removal does not shift
                        // indexes still to be handled.
                        for (int i = selected.length - 1; i >= 0; i--)
                        {
                            model.removeOption(model.getOption(selected[i]));
                        }

                        requestFocus();
                    }
                });
            remove.setEnabled(false);
            addRemove.addButton(remove);

            final JButton up = new JButton();
            LabelInfo.configureButton(up, Util.msg("up.mnemonic"));
            up.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (table.isEditing())
                        {
                            ((DefaultCellEditor)table.getCellEditor())
                                    .stopCellEditing();
                        }

                        int[] selected = table.getSelectedRows();

                        // Moves each selected row up one place by removing and reinserting it; row
                        // 0 stays put, and passing false reselects the moved row without opening
                        // an editor.
                        for (int i = selected.length - 1; i >= 0; i--)
                        {
                            if (selected[i] > 0)
                            {
                                Option option = model.getOption(selected[i]);
                                model.removeOption(option);
                                model.addOption(option, selected[i] - 1, false);
                            }
                        }
                    }
                });
            up.setEnabled(false);
            addRemove.addButton(up);

            final JButton down = new JButton();
            LabelInfo.configureButton(down, Util.msg("down.mnemonic"));
            down.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (table.isEditing())
                        {
                            ((DefaultCellEditor)table.getCellEditor())
                                    .stopCellEditing();
                        }

                        int[] selected = table.getSelectedRows();

                        for (int i = selected.length - 1; i >= 0; i--)
                        {
                            // The last row cannot move down; the bound is the table's current row
                            // count.
                            if (selected[i] < (table.getRowCount() - 1))
                            {
                                Option option = model.getOption(selected[i]);
                                model.removeOption(option);
                                model.addOption(option, selected[i] + 1, false);
                            }
                        }
                    }
                });
            down.setEnabled(false);
            addRemove.addButton(down);

            table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // All three buttons are enabled only while a row is selected; the up and
                        // down handlers skip rows at the ends themselves.
                        boolean selected = table.getSelectedRow() != -1;
                        remove.setEnabled(selected);
                        up.setEnabled(selected);
                        down.setEnabled(selected);
                    }
                });

            c.insets = new Insets(6, 6, 6, 6);
            c.anchor = Util.getButtonAlignment();
            contentsPane.add(addRemove, c);
            add(contentsPane, c);
        }

        /**
         * Counts selected options and stops at the second one. Two or more selected options force
         * the check box on and disable it, since they require a multiple select. Otherwise the
         * check box is only re-enabled and keeps the state the user left.
         */
        private void updateMultipleCheckBox()
        {
            Option[] options = model.getOptions();
            int count = 0;

            for (int i = 0; i < options.length; i++)
            {
                if (options[i].isSelected())
                {
                    count++;

                    if (count > 1)
                    {
                        multipleCheckBox.setSelected(true);
                        multipleCheckBox.setEnabled(false);

                        return;
                    }
                }
            }

            multipleCheckBox.setEnabled(true);
        }

        /**
         * Table model over a list of Option rows with text, value and selected columns; after
         * inserts it calls back into the enclosing table to move the selection and start editing.
         */
        private class OptionTableModel extends AbstractTableModel
        {
            List<Option> data;

            public OptionTableModel()
            {
                data = new ArrayList<Option>();
            }

            public OptionTableModel(Option[] options)
            {
                // Copies both the array and each Option, so table edits do not touch the element's
                // objects.
                options = options.clone();

                for (int i = 0; i < options.length; i++)
                {
                    options[i] = (Option)options[i].clone();
                }

                data = new ArrayList<Option>(Arrays.asList(options));
            }

            public void addOption(Option option, boolean edit)
            {
                addOption(option, getRowCount(), edit);
            }

            /**
             * Inserts at rowIndex, which may equal the row count to append, and fires the insert
             * before selecting so the table already has the row. Editing and editor focus are
             * requested only when edit is true and the table is showing.
             */
            public void addOption(Option option, int rowIndex, boolean edit)
            {
                data.add(rowIndex, option);
                fireTableRowsInserted(rowIndex, rowIndex);
                table.clearSelection();
                table.addRowSelectionInterval(rowIndex, rowIndex);

                if (table.isShowing() && edit)
                {
                    table.editCellAt(rowIndex, 0);
                    table.getEditorComponent().requestFocus();
                }
            }

            public void removeOption(Option option)
            {
                // Option does not override equals, so indexOf matches by identity and removes only
                // this exact object; an absent option is ignored.
                int rowIndex = data.indexOf(option);

                if (rowIndex != -1)
                {
                    data.remove(option);
                    fireTableRowsDeleted(rowIndex, rowIndex);
                }
            }

            public Option getOption(int index)
            {
                return data.get(index);
            }

            public Option[] getOptions()
            {
                return data.toArray(new Option[data.size()]);
            }

            public int getRowCount()
            {
                return data.size();
            }

            public int getColumnCount()
            {
                return 3;
            }

            public String getColumnName(int index)
            {
                switch (index)
                {
                case 0:
                    return Util.msg(
                        "select.properties.dialog.text.header");

                case 1:
                    return Util.msg(
                        "select.properties.dialog.value.header");

                case 2:
                    return Util.msg(
                        "select.properties.dialog.selected.header");

                default:
                    throw new IllegalArgumentException(
                        "expected 0, 1, or 2, got " + index);
                }
            }

            public Class getColumnClass(int index)
            {
                switch (index)
                {
                case 0:
                case 1:
                    return String.class;

                case 2:
                    // Boolean makes JTable render and edit this column as a check box.
                    return Boolean.class;

                default:
                    throw new IllegalArgumentException(
                        "expected 0, 1, or 2, got " + index);
                }
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return true;
            }

            public Object getValueAt(int row, int column)
            {
                Option option = data.get(row);

                switch (column)
                {
                case 0:
                    return option.getText();

                case 1:
                    return option.getValue();

                case 2:
                    return (option.isSelected()) ? Boolean.TRUE
                                                 : Boolean.FALSE;

                default:
                    throw new IllegalArgumentException(
                        "expected 0, 1, or 2, got " + column);
                }
            }

            /**
             * The casts follow getColumnClass: String for columns 0 and 1, Boolean for column 2.
             */
            public void setValueAt(Object value, int row, int column)
            {
                Option option = data.get(row);

                switch (column)
                {
                case 0:
                    option.setText((String)value);

                    break;

                case 1:
                    option.setValue((String)value);

                    break;

                case 2:
                    option.setSelected(((Boolean)value).booleanValue());

                    break;

                default:
                    throw new IllegalArgumentException(
                        "expected 0, 1, or 2, got " + column);
                }

                // The update event also reaches the listener that re-evaluates the multiple check
                // box.
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * One entry of the select: display text, submitted value and initial selected state. clone
     * copies the fields, and since they are strings and a boolean, the copy shares nothing
     * mutable.
     */
    public static class Option implements Cloneable
    {
        private String text;
        private String value;
        private boolean selected;

        /**
         * Blank, unselected option, used by the dialog's add button.
         */
        private Option()
        {
            this(null, null, false);
        }

        public Option(String text, String value, boolean selected)
        {
            this.text = text;
            this.value = value;
            this.selected = selected;
        }

        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public Object clone()
        {
            try
            {
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new InternalError(e.toString());
            }
        }

        public String toString()
        {
            // Padded with spaces for display in the list and combo box; a null text shows as
            // blanks only.
            return " " + ((getText() != null) ? getText() : "") + "   ";
        }
    }
}
