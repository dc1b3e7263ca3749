/*
 * Merges the selected table cells into one and records the change as a single TableStructureEdit,
 * and is enabled only for a rectangular selection of two or more cells. actionPerformed takes a
 * snapshot of the table's structure, bounds, column widths, row heights, per-slot spans, and the
 * elements inside selected cells along with their parent cells and bounds. It then merges with
 * undo listening paused and takes the same snapshot again, so the edit holds both states.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.TableStructureEdit;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class TableMergeCellsAction extends AbstractTableCellAction {
    public TableMergeCellsAction(SiteBuilderWindow sb, String key) {
        super(sb, key);
    }

    protected void updateState() {
        TableElement tableElement = getSelectedTableElement();
        if (tableElement != null) {
            TableElement.TableCell[] cells = tableElement.getSelectedTableCells();
            // A null result is treated the same as fewer than two cells.
            setEnabled(
                cells != null && cells.length >= 2 &&
                tableElement.isSelectionRectangular()
            );
        } else {
            setEnabled(false);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // save original table information
        TableElement table = getSelectedTableElement();
        TableElement.TableCell[][] oldStructure = table.getTableStructure();
        int minX = Integer.MAX_VALUE;
        int maxX = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = 0;
        Rectangle oldTableBounds = table.getElementBounds();
        int[] oldColumnWidths = new int[table.getColumnCount()];
        for (int i = 0; i < oldColumnWidths.length; i++) {
            oldColumnWidths[i] = table.getColumnWidth(i);
        }
        int[] oldRowHeights = new int[table.getRowCount()];
        for (int i = 0; i < oldRowHeights.length; i++) {
            oldRowHeights[i] = table.getRowHeight(i);
        }
        // Spans are indexed [column][row]; slots without a cell keep the default 0.
        int[][] oldColSpans = new int[table.getColumnCount()][table.getRowCount()];
        int[][] oldRowSpans = new int[table.getColumnCount()][table.getRowCount()];
        List oldElements = new ArrayList();
        List oldElementParents = new ArrayList();
        List oldElementBounds = new ArrayList();

        for (int x = 0; x < table.getColumnCount(); x++) {
            for (int y = 0; y < table.getRowCount(); y++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null) {
                    oldColSpans[x][y] = cell.getColSpan();
                    oldRowSpans[x][y] = cell.getRowSpan();
                    // Only elements of selected cells are recorded, each paired with the cell it
                    // came from and its bounds before the merge.
                    if (cell.isSelected()) {
                        minX = Math.min(x, minX);
                        maxX = Math.max(x, maxX);
                        minY = Math.min(y, minY);
                        maxY = Math.max(y, maxY);

                        // save information on merging elements
                        Element[] cellElements = cell.getElements();
                        for (int i = 0; i < cellElements.length; i++) {
                            oldElements.add(cellElements[i]);
                            oldElementParents.add(cell);
                            oldElementBounds.add(cellElements[i].getElementBounds());
                        }
                    }
                }
            }
        }

        // do merge
        getActivePage().stopUndoListening();
        table.mergeSelectedCells();
        table.updateTableSize();

        // save new cell information
        List newElements = new ArrayList();
        // These arrays are sized from the counts read after mergeSelectedCells and
        // updateTableSize, not from the old dimensions.
        int[][] newColSpans = new int[table.getColumnCount()][table.getRowCount()];
        int[][] newRowSpans = new int[table.getColumnCount()][table.getRowCount()];
        for (int x = 0; x < table.getColumnCount(); x++) {
            for (int y = 0; y < table.getRowCount(); y++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null) {
                    newColSpans[x][y] = cell.getColSpan();
                    newRowSpans[x][y] = cell.getRowSpan();

                    // save information on merged elements
                    Element[] cellElements = cell.getElements();
                    for (int i = 0; i < cellElements.length; i++) {
                        newElements.add(cellElements[i]);
                    }
                }
            }
        }
        // The value startUndoListening returns is not added here, so the TableStructureEdit below
        // is the only undo record of the merge.
        getActivePage().startUndoListening();

        // get new element bounds information
        Rectangle[] newElementBounds = new Rectangle[newElements.size()];
        TableElement.TableCell[] newElementParents = new TableElement.TableCell[newElements.size()];
        for (int i = 0; i < newElementBounds.length; i++) {
            newElementBounds[i] = ((Element) newElements.get(i)).getElementBounds();
            // The parent is the nearest TableCell ancestor in the Swing hierarchy, or null if the
            // element has none.
            newElementParents[i] = (TableElement.TableCell) SwingUtilities.getAncestorOfClass(TableElement.TableCell.class, (Component) newElements.get(i));
        }

        // get new column and row information
        int[] newColumnWidths = new int[table.getColumnCount()];
        for (int i = 0; i < newColumnWidths.length; i++) {
            newColumnWidths[i] = table.getColumnWidth(i);
        }
        int[] newRowHeights = new int[table.getRowCount()];
        for (int i = 0; i < newRowHeights.length; i++) {
            newRowHeights[i] = table.getRowHeight(i);
        }

        // add undoable edit
        getActivePage().getUndoManager().addEdit(new TableStructureEdit(
            table, oldStructure,
            oldColSpans, oldRowSpans, table.getTableStructure(),
            newColSpans, newRowSpans,
            (Element[]) oldElements.toArray(new Element[oldElements.size()]),
            (TableElement.TableCell[]) oldElementParents.toArray(new TableElement.TableCell[oldElementParents.size()]),
            (Rectangle[]) oldElementBounds.toArray(new Rectangle[oldElementBounds.size()]),
            (Element[]) newElements.toArray(new Element[newElements.size()]),
            newElementParents,
            newElementBounds,
            oldTableBounds, table.getElementBounds(),
            oldColumnWidths, oldRowHeights,
            newColumnWidths, newRowHeights
        ));
    }

}
