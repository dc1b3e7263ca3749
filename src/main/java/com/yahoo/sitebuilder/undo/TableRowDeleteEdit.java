package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for deleting a row of table.
 */
public class TableRowDeleteEdit extends AbstractUndoableEdit {

  private TableElement table;
  private TableElement.TableCell[] cells;
  /**
   * row is where the cells were removed; undo reinserts the same cells there with height size.
   */
  private int row;
  private int size;

  /**
   * Class constructor.
   *
   * @param table TableElement where a row was deleted.
   * @param row Row number.
   * @param cells Cells that were deleted.
   * @param size Row size in pixels.
   */
  public TableRowDeleteEdit(TableElement table, int row,
      TableElement.TableCell[] cells, int size) {
    super(Util.msg("presentation.name.table.row.delete"));
    this.table = table;
    this.row = row;
    this.cells = cells;
    this.size = size;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Redo removes the row at that index again, so the table must match its state right after
      // the original delete.
      table.deleteRow(row, false);
      table.setEditMode(true);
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
      table.insertRow(row, cells, size);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
    } else {
      throw new CannotUndoException();
    }
  }

}
