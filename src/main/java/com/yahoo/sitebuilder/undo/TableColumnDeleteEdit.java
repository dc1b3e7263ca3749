package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for deleting a column of table.
 */
public class TableColumnDeleteEdit extends AbstractUndoableEdit {

  private TableElement table;
  private TableElement.TableCell[] cells;
  /**
   * column is the index the cells were removed from; undo puts the same cells back there with
   * width size.
   */
  private int column;
  private int size;

  /**
   * Class constructor.
   *
   * @param table TableElement where a column was deleted.
   * @param column Column number.
   * @param cells Cells that were deleted.
   * @param size Column size in pixels.
   */
  public TableColumnDeleteEdit(TableElement table, int column,
      TableElement.TableCell[] cells, int size) {
    super(Util.msg("presentation.name.table.column.delete"));
    this.table = table;
    this.column = column;
    this.cells = cells;
    this.size = size;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Redo deletes by index again, so the table must match its state right after the original
      // delete.
      table.deleteColumn(column, false);
      table.setEditMode(true);
      // The scroll rectangle starts at the table's own origin and covers its whole width and
      // height.
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      table.insertColumn(column, cells, size);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
    } else {
      throw new CannotUndoException();
    }
  }

}
