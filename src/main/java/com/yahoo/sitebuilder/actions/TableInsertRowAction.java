/*
 * Inserts a row at the topmost row holding a selected cell, or below the last row when none is
 * selected, then makes the new row's cells the selection. The insert and its TableRowInsertEdit
 * happen while undo listening is paused, and the finally block adds whatever startUndoListening
 * returns.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.TableRowInsertEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

public class TableInsertRowAction extends AbstractTableAction {
    public TableInsertRowAction(SiteBuilderWindow sb, String key) {
        super(sb, key);
    }

    public void actionPerformed(ActionEvent evt) {
        Page page = getActivePage();

        // find top most selected row
        page.getSelectedElements();
        TableElement table = getSelectedTableElement();
        table.setEditMode(true);
        int targetRow = table.getRowCount();
        search:
        for (int y = 0; y < table.getRowCount(); y++) {
            for (int x = 0; x < table.getColumnCount(); x++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null && cell.isSelected()) {
                    targetRow = y;
                    break search;
                }
            }
        }

        // create undoable edit
        page.stopUndoListening();
        try {
            table.insertRow(targetRow);

            // select new row
            table.getPage().deselectAll();
            table.setSelected(true);
            table.setEditMode(true);
            // Columns are walked right to left, so the final scroll shows the leftmost cell; the
            // 20 by 20 rectangle is measured from each cell's own corner.
            for (int x = table.getColumnCount() - 1; x >= 0; x--) {
                // Slots covered by a cell spanning across the new row hold no cell.
                if (table.getTableCell(x, targetRow) != null) {
                    table.getTableCell(x, targetRow).setSelected(true);
                    table.getTableCell(x, targetRow).scrollRectToVisible(new Rectangle(0, 0, 20, 20));
                }
            }
            table.getPage().validateElementLocations();

            table.getPage().getUndoManager().addEdit(new TableRowInsertEdit(table, targetRow));
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

}
