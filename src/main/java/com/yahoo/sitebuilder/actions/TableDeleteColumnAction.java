/*
 * Deletes every table column touched by the selected cells once the user confirms. Column indices
 * come from each selected cell's span, and fillColumns widens that set until no cell straddles its
 * edge. The columns are then deleted from highest to lowest while undo listening is paused, and
 * each deletion records a TableColumnDeleteEdit holding that column's cells and width.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.TableColumnDeleteEdit;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public class TableDeleteColumnAction extends AbstractTableCellAction {
    public TableDeleteColumnAction(SiteBuilderWindow sb, String key) {
        super(sb, key);
    }

    public void actionPerformed(ActionEvent evt) {
        Page page = getActivePage();

        // get columns to delete
        Set columns = new TreeSet(Collections.reverseOrder());
        TableElement table = getSelectedTableElement();
        for (int y = 0; y < table.getRowCount(); y++) {
            for (int x = 0; x < table.getColumnCount(); x++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null && cell.isSelected()) {
                    // A selected cell at column 2 with colspan 3 contributes columns 2, 3 and 4.
                    for (
                        int i = cell.getColumnIndex();
                        i < cell.getColumnIndex() + cell.getColSpan(); i++
                    ) {
                        columns.add(new Integer(i));
                    }
                }
            }
        }
        fillColumns(table, columns);
        // With assertions disabled, an empty set returns here without showing a dialog.
        if (columns.size() == 0) {
            assert false : "no selected table cells";
            return;
        }

        // delete columns
        if (promptDelete(columns.size())) {
            page.stopUndoListening();
            try {
                Iterator i = columns.iterator();
                // The count check stops the loop with one column left, so this action never
                // removes the last column even when all were chosen.
                while (i.hasNext() && table.getColumnCount() > 1) {
                    int col = ((Integer) i.next()).intValue();

                    // get cell and column information
                    TableElement.TableCell[] cells = (
                        new TableElement.TableCell[table.getRowCount()]
                    );
                    for (int y = 0; y < table.getRowCount(); y++) {
                        cells[y] = table.getTableCell(col, y);
                    }
                    int width = table.getColumnWidth(col);

                    table.deleteColumn(col, false);

                    // add undoable edit
                    page.getUndoManager().addEdit(new TableColumnDeleteEdit(table, col, cells, width));
                }
            } finally {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
        page.delayedRequestFocus();
    }

    private void fillColumns(TableElement table, Set columns) {
        // Full passes repeat until one adds no index. A cell that overlaps a chosen column is
        // selected and all its columns are added, which can pull in more cells: a cell spanning
        // 1–2 with only 2 chosen adds 1, and a cell spanning 0–1 in another row then adds 0 on the
        // next pass.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int x = 0; x < table.getColumnCount(); x++) {
                for (int y = 0; y < table.getRowCount(); y++) {
                    TableElement.TableCell cell = table.getTableCell(x, y);
                    if (cell != null) {
                        // see if any columns are part of this cell
                        for (
                            int i = cell.getColumnIndex();
                            i < cell.getColumnIndex() + cell.getColSpan(); i++
                        ) {
                            if (columns.contains(new Integer(i))) {
                                if (!cell.isSelected()) {
                                    cell.setSelected(true);
                                }
                                for (
                                    int j = cell.getColumnIndex();
                                    j < cell.getColumnIndex() + cell.getColSpan(); j++
                                ) {
                                    changed |= columns.add(new Integer(j));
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
     * Returns true only for OK, so Cancel or closing the dialog returns false. The count is passed
     * into the localized message.
     */
    public boolean promptDelete(int numCells) {
        String msg = Util.msg(
            "table.confirm.column.delete",
            new Integer[] { new Integer(numCells) }
        );
        String title = Util.msg("table.confirm.column.delete.title");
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
