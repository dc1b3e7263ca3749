/*
 * Stores a table's column widths and row heights before and after a layout change, and writes the
 * old set back on undo or the new set on redo. Each direction applies its arrays only when their
 * lengths equal the table's current column and row counts, then turns on edit mode and scrolls the
 * whole table into view. When the counts differ, the superclass state still flips but the table is
 * left unchanged.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for changing table rows and columns.
 */
public class TableLayoutEdit extends AbstractUndoableEdit {

  private TableElement table;
  private int[] oldColumnWidths;
  private int[] oldRowHeights;
  private int[] newColumnWidths;
  private int[] newRowHeights;
  private Throwable creation;

  /**
   * Class constructor.
   *
   * @param table TableElement to change.
   * @param oldColumnWidths Old column widths.
   * @param oldRowHeights Old row heights.
   * @param newColumnWidths New column widths.
   * @param newRowHeights New row heights.
   */
  public TableLayoutEdit(TableElement table, int[] oldColumnWidths,
      int[] oldRowHeights, int[] newColumnWidths, int[] newRowHeights) {
    super(Util.msg("presentation.name.table.row.resize"));
    this.table = table;
    this.oldColumnWidths = oldColumnWidths;
    this.oldRowHeights = oldRowHeights;
    this.newColumnWidths = newColumnWidths;
    this.newRowHeights = newRowHeights;
    creation = new Throwable();
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Example: newColumnWidths of length 3 against a table that now has 4 columns fails this
      // check, so no width or height is set, although super.redo() has already run.
      if (newColumnWidths.length == table.getColumnCount()
          && newRowHeights.length == table.getRowCount()) {
        // Entry i goes to column i, so the array order must follow the table's column index order.
        for (int i = 0; i < newColumnWidths.length; i++) {
          table.setColumnWidth(i, newColumnWidths[i]);
        }
        for (int i = 0; i < newRowHeights.length; i++) {
          table.setRowHeight(i, newRowHeights[i]);
        }
        table.setEditMode(true);
        // A rectangle at the origin with the table's own size asks the enclosing scroll area to
        // show the whole table.
        table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
                table.getHeight()));
      }
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      // The same length check guards the old arrays; a table that gained or lost a row since the
      // edit keeps its current sizes.
      if (oldColumnWidths.length == table.getColumnCount()
          && oldRowHeights.length == table.getRowCount()) {
        for (int i = 0; i < oldColumnWidths.length; i++) {
          table.setColumnWidth(i, oldColumnWidths[i]);
        }
        for (int i = 0; i < oldRowHeights.length; i++) {
          table.setRowHeight(i, oldRowHeights[i]);
        }
        table.setEditMode(true);
        table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
                table.getHeight()));
      }
    } else {
      throw new CannotUndoException();
    }
  }

}
