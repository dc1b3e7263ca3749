/*
 * Extends JTable so that starting to edit a cell also schedules a follow-up step on the event
 * thread. That step selects all the text in the new editor and attaches the focus listener
 * supplied by the owning general tab, and that listener ends editing once focus leaves the table.
 */
package com.yahoo.sitebuilder.elements;

import java.awt.Component;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/*package*/ class OptionTable
    extends JTable
{
    private final SelectElement selectElement;
    /**
     * Supplied by the general tab, where it stops the current cell edit when focus moves to any
     * component other than the table.
     */
    final FocusListener focusListener;
    private final SelectElement.GeneralTab generalTab;

    OptionTable(
        final SelectElement.GeneralTab generalTab,
        final TableModel tableModel,
        final SelectElement selectElement,
        final FocusListener focusListener)
    {
        super(tableModel);
        this.generalTab = generalTab;
        this.selectElement = selectElement;
        this.focusListener = focusListener;
    }

    public boolean editCellAt(final int row, final int column,
        final EventObject e)
    {
        // Select the text of this cell's default editor and ask it to add a
        // focus listener.  The listener will stop cell editing when focus is
        // lost.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Runs after the super.editCellAt call below has installed the editor, so this
                    // returns the new editor; non-text editors, such as the check box JTable uses
                    // for Boolean columns, are left alone.
                    Component editor = getEditorComponent();

                    if (editor instanceof JTextField)
                    {
                        ((JTextField)editor).selectAll();
                        editor.addFocusListener(focusListener);
                    }
                }
            });

        return super.editCellAt(row, column, e);
    }
}
