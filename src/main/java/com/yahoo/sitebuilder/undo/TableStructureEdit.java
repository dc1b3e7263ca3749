/*
 * Records a change to a table's cell grid as two full snapshots, old and new, each holding the
 * cell matrix with its column and row spans, a set of elements with their parent cells and bounds,
 * column widths, row heights and the table's bounds. Redo applies the new snapshot and undo the
 * old one, through the same sequence: select the table, write spans into the cells, install the
 * grid, place and reattach elements, then set widths, heights and table bounds, enter edit mode
 * and recompute the size. The constructor keeps the given arrays by reference, so callers must not
 * alter them afterwards.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.elements.TableElement.TableText;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableStructureEdit extends AbstractUndoableEdit {

    private TableElement table;
    /**
     * Cell and span matrices are rectangular, and each span matrix has its cell matrix's
     * dimensions, so entry [i][j] holds the spans for the cell at [i][j]; null cell entries are
     * allowed and skipped.
     */
    private TableCell[][] oldCells;
    private TableCell[][] newCells;
    private int[][] oldColSpans;
    private int[][] oldRowSpans;
    private int[][] newColSpans;
    private int[][] newRowSpans;

    /**
     * Parallel arrays: entry i of the parents and bounds arrays belongs to entry i of the elements
     * array, so each must be at least as long as its elements array. A null parent means the
     * element only gets its bounds set.
     */
    private Element[] oldElements;
    private Element[] newElements;
    private TableCell[] oldElementParents;
    private TableCell[] newElementParents;
    private Rectangle[] oldElementBounds;
    private Rectangle[] newElementBounds;

    private Rectangle oldTableBounds;
    private Rectangle newTableBounds;
    /**
     * One width per column and one height per row of the matching grid, checked by assertion
     * against the table's counts once that grid is installed.
     */
    private int[] oldColumnWidths;
    private int[] oldRowHeights;
    private int[] newColumnWidths;
    private int[] newRowHeights;

    public TableStructureEdit(TableElement table,
                              TableCell[][] oldCells,
                              int[][] oldColSpans,
                              int[][] oldRowSpans,
                              TableCell[][] newCells,
                              int[][] newColSpans,
                              int[][] newRowSpans,
                              Element[] oldElements,
                              TableCell[] oldElementParents,
                              Rectangle[] oldElementBounds,
                              Element[] newElements,
                              TableCell[] newElementParents,
                              Rectangle[] newElementBounds,
                              Rectangle oldTableBounds,
                              Rectangle newTableBounds,
                              int[] oldColumnWidths,
                              int[] oldRowHeights,
                              int[] newColumnWidths,
                              int[] newRowHeights) {
        super(Util.msg("presentation.name.table.merge"));

        // Assure that the colSpan/rowSpan matrices match the cell set:
        assert(Util.isRectangular(oldCells));
        assert(Util.isRectangular(oldColSpans));
        assert(Util.isRectangular(oldRowSpans));
        // Only row 0's length is compared, which is enough because all three matrices are asserted
        // rectangular above; with assertions enabled, a grid with no rows fails here on index 0.
        assert(oldCells.length == oldColSpans.length
               && oldCells[0].length == oldColSpans[0].length);
        assert(oldCells.length == oldRowSpans.length
               && oldCells[0].length == oldRowSpans[0].length);

        assert(Util.isRectangular(newCells));
        assert(Util.isRectangular(newColSpans));
        assert(Util.isRectangular(newRowSpans));
        assert(newCells.length == newColSpans.length
               && newCells[0].length == newColSpans[0].length);
        assert(newCells.length == newRowSpans.length
               && newCells[0].length == newRowSpans[0].length);

        this.table = table;
        this.oldCells = oldCells;
        this.newCells = newCells;
        this.oldColSpans = oldColSpans;
        this.oldRowSpans = oldRowSpans;
        this.newColSpans = newColSpans;
        this.newRowSpans = newRowSpans;
        this.oldElements = oldElements;
        this.oldElementBounds = oldElementBounds;
        this.oldElementParents = oldElementParents;
        this.newElements = newElements;
        this.newElementParents = newElementParents;
        this.newElementBounds = newElementBounds;
        this.oldTableBounds = oldTableBounds;
        this.newTableBounds = newTableBounds;
        this.oldColumnWidths = oldColumnWidths;
        this.oldRowHeights = oldRowHeights;
        this.newColumnWidths = newColumnWidths;
        this.newRowHeights = newRowHeights;
    }

    /**
     * Applies the new snapshot, step for step like undo, but reading the new fields.
     */
    public void redo() {
        if (canRedo()) {
            super.redo();

            assert(newCells.length == newColSpans.length
                    && newCells[0].length == newColSpans[0].length);

            // Select the table:
            table.setSelected(true);
            // Set colSpan, rowSpan information explicitly
            for (int i=0; i<newCells.length; i++) {
                for (int j=0; j<newCells[i].length; j++) {
                    // Spans are rewritten on every apply because a cell object keeps only the span
                    // last set on it.
                    if (newCells[i][j] != null) {
                        assert(Util.isRectangular(newColSpans));
                        newCells[i][j].setColSpan(newColSpans[i][j]);
                        newCells[i][j].setRowSpan(newRowSpans[i][j]);
                    }
                }
            }

            // The grid is installed after its cells carry their spans and before the width and
            // height loops, whose assertions compare against this grid's counts.
            table.setTableStructure(newCells);

            // Set the element bounds:
            for (int i=0; i<newElements.length; i++)
                newElements[i].setElementBounds(newElementBounds[i]);

            // Re-build or re-add components where needed:
            for (int i=0; i<newElements.length; i++) {
                // Example: if the parent cell's type is not TYPE_TEXT and it holds two components,
                // both are removed and the text element is added as its only child; if it is
                // already TYPE_TEXT, its children stay and only its text is copied.
                TableCell cell = newElementParents[i];
                if (cell != null) {
                    // A non-text element is added only when its parent differs, so an element
                    // already in that cell is not added twice.
                    if (newElements[i] instanceof TableText) {
                        // When getType() is not TYPE_TEXT, the cell is emptied and the text element
                        // becomes its only child. In every case the cell's text is set from the
                        // element.
                        if (cell.getType() != TableCell.TYPE_TEXT) {
                            while (cell.getComponentCount() > 0)
                                cell.remove(0);
                            cell.add(newElements[i]);
                        }
                        cell.setText(((TextElement) (newElements[i])).getText());
                    }
                    else if (cell != newElements[i].getParent())
                        cell.add(newElements[i]);
                }
            }
            // Explicitly set the widths of the columns:
            assert(newColumnWidths.length == table.getColumnCount());
            // Widths go by index, so {80, 120} sets column 0 to 80 and column 1 to 120.
            for (int i=0; i<newColumnWidths.length; i++)
                table.setColumnWidth(i, newColumnWidths[i]);
            // Explicitly set the heights of the rows:
            assert(newRowHeights.length == table.getRowCount());
            for (int i=0; i<newRowHeights.length; i++)
                table.setRowHeight(i, newRowHeights[i]);
            // Apply the new table bounds:
            table.setElementBounds(newTableBounds);

            // Enter edit mode:
            table.setEditMode(true);
            // Recompute the table size:
            table.updateTableSize();
        } else {
            // Reached when canRedo() reports false; the table is left unchanged.
            throw new CannotRedoException();
        }
    }

    /**
     * Restores the old snapshot with the same steps and order as redo.
     */
    public void undo() {
        if (canUndo()) {
            super.undo();

            // Select the table:
            table.setSelected(true);
            // Set colSpan, rowSpan information explicitly
            for (int i=0; i<oldCells.length; i++) {
                for (int j=0; j<oldCells[i].length; j++) {
                    if (oldCells[i][j] != null) {
                        oldCells[i][j].setColSpan(oldColSpans[i][j]);
                        oldCells[i][j].setRowSpan(oldRowSpans[i][j]);
                    }
                }
            }
            table.setTableStructure(oldCells);

            // Set the element bounds:
            for (int i=0; i<oldElements.length; i++)
                oldElements[i].setElementBounds(oldElementBounds[i]);

            // Re-build or re-add components where needed:
            for (int i=0; i<oldElements.length; i++) {
                TableCell cell = oldElementParents[i];
                if (cell != null) {
                    if (oldElements[i] instanceof TableText) {
                        // Same rule as in redo: a non-text cell is emptied and gets the text
                        // element as its only child.
                        if (cell.getType() != TableCell.TYPE_TEXT) {
                            while (cell.getComponentCount() > 0)
                                cell.remove(0);
                            cell.add(oldElements[i]);
                        }
                        cell.setText(((TextElement) (oldElements[i])).getText());
                    }
                    else if (cell != oldElements[i].getParent())
                        cell.add(oldElements[i]);
                }
            }
            // Explicitly set the widths of the columns:
            assert(oldColumnWidths.length == table.getColumnCount());
            for (int i=0; i<oldColumnWidths.length; i++)
                table.setColumnWidth(i, oldColumnWidths[i]);
            // Explicitly set the heights of the rows:
            assert(oldRowHeights.length == table.getRowCount());
            for (int i=0; i<oldRowHeights.length; i++)
                table.setRowHeight(i, oldRowHeights[i]);
            // Restore the old table bounds:
            table.setElementBounds(oldTableBounds);

            // Enter edit mode:
            table.setEditMode(true);
            // Recompute the table size:
            table.updateTableSize();
        } else {
            // Reached when canUndo() reports false; the table is left unchanged.
            throw new CannotUndoException();
        }
    }
}
