package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for inserting a column in a table.
 */
public class TableColumnInsertEdit extends AbstractUndoableEdit {

  private TableElement table;
  private int column;

  /**
   * Class constructor.
   *
   * @param table TableElement to change.
   * @param column Column number.
   */
  public TableColumnInsertEdit(TableElement table, int column) {
    super(Util.msg("presentation.name.table.column.insert"));
    this.table = table;
    this.column = column;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Redo inserts by index only; this edit keeps no cells.
      table.insertColumn(column);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
      // Focus is requested through the page with a delay, on both redo and undo.
      table.getPage().delayedRequestFocus();
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      // Undo passes true, so a cell that grew across the inserted column shrinks again.
      table.deleteColumn(column, true);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
      table.getPage().delayedRequestFocus();
    } else {
      throw new CannotUndoException();
    }
  }

}
