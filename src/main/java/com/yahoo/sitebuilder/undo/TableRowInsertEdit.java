package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for inserting a row in a table.
 */
public class TableRowInsertEdit extends AbstractUndoableEdit {

  private TableElement table;
  private int row;

  /**
   * Class constructor.
   *
   * @param table TableElement to change.
   * @param row Row number.
   */
  public TableRowInsertEdit(TableElement table, int row) {
    super(Util.msg("presentation.name.table.row.insert"));
    this.table = table;
    this.row = row;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Redo inserts a row by index only, then requests focus through the page with a delay.
      table.insertRow(row);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
      table.getPage().delayedRequestFocus();
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      // Undo passes true to deleteRow, so a cell that grew across the inserted row shrinks again,
      // and it requests no focus afterwards.
      table.deleteRow(row, true);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(),
              table.getHeight()));
    } else {
      throw new CannotUndoException();
    }
  }

}
