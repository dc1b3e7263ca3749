/*
 * Splits the selected cells of the active page's selected table into a grid of columns and rows
 * chosen in a dialog, and records the change as one undoable TableStructureEdit. The action first
 * snapshots the table: its cell structure, bounds, column widths and row heights, the spans at
 * each grid position, and the elements of the selected cells with their parent cells and bounds.
 * It then splits the cells, resizes the table and takes the same snapshot again. Page undo
 * listening is paused around the work, and the finally block resumes it and adds the edit that
 * call returns.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.undo.TableStructureEdit;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class TableSplitCellsAction extends AbstractTableCellAction {
    public TableSplitCellsAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Both spinners start at 2 columns by 1 row, and cancelling the dialog returns before the
     * table is touched.
     */
    public void actionPerformed(ActionEvent e) {
        MapPropertySet pset = new MapPropertySet();
        pset.setProperty("columns", "2");
        pset.setProperty("rows", "1");
        boolean ok = PropertySetDialog.show(Util.msg("table.split.dialog.title"), pset,
                                            new StringBuffer()
                                            .append("<table>")
                                            .append("<row><cell><label labelFor='columns'>").append(Util.msg("table.split.dialog.columns")).append("</label></cell><cell><spinner id='columns' min='1' max='50'/></cell><cell weightx='1'/></row>")
                                            .append("<row><cell><label labelFor='rows'>").append(Util.msg("table.split.dialog.rows")).append("</label></cell><cell><spinner id='rows' min='1' max='50'/></cell><cell weightx='1'/></row>")
                                            .append("</table>")
                                            .toString());
        if(!ok) return;
        // The spinners allow 1 to 50, and Math.max still keeps each factor at least 1 if the
        // property holds 0 or a negative number.
        int splitColumns = Math.max(1, Integer.parseInt(pset.getProperty("columns")));
        int splitRows = Math.max(1, Integer.parseInt(pset.getProperty("rows")));
        Page page = getActivePage();
        // Listening stops before the try block, so the finally block always has a matching start.
        page.stopUndoListening();
        try {
            TableElement table = getSelectedTableElement();
            // remember original table structure
            TableCell[][] oldStructure = table.getTableStructure();

            // remember original table size
            Rectangle oldTableBounds = table.getElementBounds();
            // remember original column widths
            int[] oldColumnWidths = new int[table.getColumnCount()];
            for(int i = 0; i < oldColumnWidths.length; i++) {
                oldColumnWidths[i] = table.getColumnWidth(i);
            }
            // remember original row heights
            int[] oldRowHeights = new int[table.getRowCount()];
            for(int i = 0; i < oldRowHeights.length; i++) {
                oldRowHeights[i] = table.getRowHeight(i);
            }
            // remember original columnspans and rowspans
            int[][] oldColSpans = new int[table.getColumnCount()][table.getRowCount()];
            int[][] oldRowSpans = new int[table.getColumnCount()][table.getRowCount()];
            // remember elements of the selected cells with their parents and bounds
            List oldElements = new ArrayList();
            List oldElementParents = new ArrayList();
            List oldElementBounds = new ArrayList();
            // Walks every grid position column by column. A position with no cell keeps span 0 in
            // both arrays. Only selected cells contribute elements, and each element goes to the
            // same index in all three lists, so element, parent cell and bounds stay aligned.
            for(int x = 0; x < table.getColumnCount(); x++) {
                for(int y = 0; y < table.getRowCount(); y++) {
                    TableCell cell = table.getTableCell(x, y);
                    if(cell != null) {
                        oldColSpans[x][y] = cell.getColSpan();
                        oldRowSpans[x][y] = cell.getRowSpan();
                        if(cell.isSelected()) {
                            Element[] cellElements = cell.getElements();
                            for(int i = 0; i < cellElements.length; i++) {
                                oldElements.add(cellElements[i]);
                                oldElementParents.add(cell);
                                oldElementBounds.add(cellElements[i].getElementBounds());
                            }
                        }
                    }
                }
            }
            // stop undo listening while the cells are split
            getActivePage().stopUndoListening();
            // The table size is updated after the split, so the column and row counts, bounds,
            // widths and heights read below describe the new layout.
            table.splitSelectedCells(splitColumns, splitRows);
            table.updateTableSize();
            // remember all elements
            // remember columnspans and rowspans
            List newElements = new ArrayList();
            // These arrays are sized after the split, so they match the grid the split produced
            // rather than the old one.
            int[][] newColSpans = new int[table.getColumnCount()][table.getRowCount()];
            int[][] newRowSpans = new int[table.getColumnCount()][table.getRowCount()];
            // Unlike the first pass, this collects the elements of every cell, not just the
            // selected ones.
            for(int x = 0; x < table.getColumnCount(); x++) {
                for(int y = 0; y < table.getRowCount(); y++) {
                    TableCell cell = table.getTableCell(x, y);
                    if(cell != null) {
                        newColSpans[x][y] = cell.getColSpan();
                        newRowSpans[x][y] = cell.getRowSpan();
                        Element[] cellElements = cell.getElements();
                        for(int i = 0; i < cellElements.length; i++) {
                            newElements.add(cellElements[i]);
                        }
                    }
                }
            }
            getActivePage().startUndoListening();
            Rectangle[] newElementBounds = new Rectangle[newElements.size()];
            TableCell[] newElementParents = new TableCell[newElements.size()];
            // For each collected element, stores its bounds and the TableCell found by walking up
            // the Swing component hierarchy, at the same index as in newElements.
            for(int i = 0; i < newElementBounds.length; i++) {
                newElementBounds[i] = ((Element)newElements.get(i)).getElementBounds();
                // The TableCell class object is loaded by name on first use and cached in
                // tableCellClass for later calls.
                newElementParents[i] = (TableCell)SwingUtilities.getAncestorOfClass(tableCellClass != null ? tableCellClass : (tableCellClass = loadClass("com.yahoo.sitebuilder.elements.TableElement$TableCell")), (Component)newElements.get(i));
            }

            // remember new column widths
            int[] newColumnWidths = new int[table.getColumnCount()];
            for(int i = 0; i < newColumnWidths.length; i++) {
                newColumnWidths[i] = table.getColumnWidth(i);
            }
            // remember new row heights
            int[] newRowHeights = new int[table.getRowCount()];
            for(int i = 0; i < newRowHeights.length; i++) {
                newRowHeights[i] = table.getRowHeight(i);
            }

            // Both snapshots go into one edit, so a single undo or redo restores the structure,
            // spans, element placement, table bounds and track sizes together.
            getActivePage().getUndoManager().addEdit(new TableStructureEdit(table, oldStructure, oldColSpans, oldRowSpans, table.getTableStructure(), newColSpans, newRowSpans, (Element[])oldElements.toArray(new Element[oldElements.size()]), (TableCell[])oldElementParents.toArray(new TableCell[oldElementParents.size()]), (Rectangle[])oldElementBounds.toArray(new Rectangle[oldElementBounds.size()]), (Element[])newElements.toArray(new Element[newElements.size()]), newElementParents, newElementBounds, oldTableBounds, table.getElementBounds(), oldColumnWidths, oldRowHeights, newColumnWidths, newRowHeights));
        }
        finally {
            // Runs in finally, so undo listening resumes even if the split throws.
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }


    // Cached class references. Initialized lazily.
    private static Class tableCellClass;
    /**
     * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError with
     * the original as its cause. Any Throwable is then passed unchanged through rethrow.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Wrap the ClassNotFoundException in a NoClassDefFoundError.
                throw(NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }
    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write "throw rethrow(x)", but the method always
     * throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
