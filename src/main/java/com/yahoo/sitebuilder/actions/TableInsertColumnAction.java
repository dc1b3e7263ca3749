/*
 * Inserts a column at the leftmost column holding a selected cell, or past the last column when
 * none is selected, then makes the new column's cells the selection. The insert and its
 * TableColumnInsertEdit happen while undo listening is paused, and the finally block adds whatever
 * startUndoListening returns.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.TableColumnInsertEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

public class TableInsertColumnAction extends AbstractTableAction {
    public TableInsertColumnAction(SiteBuilderWindow sb, String key) {
        super(sb, key);
    }

    public void actionPerformed(ActionEvent evt) {
        Page page = getActivePage();

        // find left most selected column
        page.getSelectedElements();
        TableElement table = getSelectedTableElement();
        int targetColumn = table.getColumnCount();
        search:
        for (int x = 0; x < table.getColumnCount(); x++) {
            for (int y = 0; y < table.getRowCount(); y++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null && cell.isSelected()) {
                    targetColumn = x;
                    break search;
                }
            }
        }

        // create undoable edit
        page.stopUndoListening();
        try {
            table.insertColumn(targetColumn);

            // select new column
            table.getPage().deselectAll();
            table.setSelected(true);
            table.setEditMode(true);
            // Rows are walked bottom to top, so the last scroll brings the top cell into view; the
            // 20 by 20 rectangle is in each cell's own coordinates.
            for (int y = table.getRowCount() - 1; y >= 0; y--) {
                // Slots covered by a cell spanning across the new column hold no cell.
                if (table.getTableCell(targetColumn, y) != null) {
                    table.getTableCell(targetColumn, y).setSelected(true);
                    table.getTableCell(targetColumn, y).scrollRectToVisible(new Rectangle(0, 0, 20, 20));
                }
            }
            table.getPage().validateElementLocations();

            table.getPage().getUndoManager().addEdit(new TableColumnInsertEdit(table, targetColumn));
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

}
