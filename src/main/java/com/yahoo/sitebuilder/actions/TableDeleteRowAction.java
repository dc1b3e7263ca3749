/*
 * Deletes every table row touched by the selected cells once the user confirms. Row indices come
 * from each selected cell's row span, and fillRows grows that set until every cell that overlaps
 * it lies wholly inside. The rows are deleted bottom-up while undo listening is paused, and each
 * deletion records a TableRowDeleteEdit with that row's cells and height.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.TableRowDeleteEdit;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public class TableDeleteRowAction extends AbstractTableCellAction {
    public TableDeleteRowAction(SiteBuilderWindow sb, String key) {
        super(sb, key);
    }

    public void actionPerformed(ActionEvent evt) {
        Page page = getActivePage();

        // get rows to delete
        Set rows = new TreeSet(Collections.reverseOrder());
        TableElement table = getSelectedTableElement();
        for (int y = 0; y < table.getRowCount(); y++) {
            for (int x = 0; x < table.getColumnCount(); x++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null && cell.isSelected()) {
                    // A selected cell at row 1 with rowspan 2 contributes rows 1 and 2.
                    for (
                        int i = cell.getRowIndex();
                        i < cell.getRowIndex() + cell.getRowSpan(); i++
                    ) {
                        rows.add(new Integer(i));
                    }
                }
            }
        }
        fillRows(table, rows);
        // If assertions are off, an empty set returns here before any prompt.
        if (rows.size() == 0) {
            assert false : "no selected table cells";
            return;
        }

        // delete rows
        if (promptDelete(rows.size())) {
            page.stopUndoListening();
            try {
                Iterator i = rows.iterator();
                // The row-count check stops the loop with one row left, so this action never
                // removes the last row.
                while (i.hasNext() && table.getRowCount() > 1) {
                    int row = ((Integer) i.next()).intValue();

                    // get cell and row information
                    TableElement.TableCell[] cells = (
                        new TableElement.TableCell[table.getColumnCount()]
                    );
                    for (int x = 0; x < table.getColumnCount(); x++) {
                        cells[x] = table.getTableCell(x, row);
                    }
                    int height = table.getRowHeight(row);

                    table.deleteRow(row, false);

                    // add undoable edit
                    page.getUndoManager().addEdit(new TableRowDeleteEdit(table, row, cells, height));
                }
            } finally {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
        page.delayedRequestFocus();
    }

    private void fillRows(TableElement table, Set rows) {
        // The set grows to a fixed point: any cell overlapping a chosen row is selected and all
        // its rows are added, which may draw in cells spanning farther. Example: a cell spanning
        // rows 3–4 with 4 chosen adds 3, then a cell spanning 2–3 adds 2 on a later pass.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int x = 0; x < table.getColumnCount(); x++) {
                for (int y = 0; y < table.getRowCount(); y++) {
                    TableElement.TableCell cell = table.getTableCell(x, y);
                    if (cell != null) {
                        // see if any rows are part of this cell
                        for (
                            int i = cell.getRowIndex();
                            i < cell.getRowIndex() + cell.getRowSpan(); i++
                        ) {
                            if (rows.contains(new Integer(i))) {
                                if (!cell.isSelected()) {
                                    cell.setSelected(true);
                                }
                                for (
                                    int j = cell.getRowIndex();
                                    j < cell.getRowIndex() + cell.getRowSpan(); j++
                                ) {
                                    changed |= rows.add(new Integer(j));
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only OK yields true, so Cancel or closing the dialog returns false. The row count fills the
     * localized message.
     */
    public boolean promptDelete(int numCells) {
        String msg = Util.msg(
            "table.confirm.row.delete",
            new Integer[] { new Integer(numCells) }
        );
        String title = Util.msg("table.confirm.row.delete.title");
        int choice = JOptionPane.showConfirmDialog(
            Util.getActiveWindow(),
            msg,
            title,
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        return choice == JOptionPane.OK_OPTION;
    }

}
