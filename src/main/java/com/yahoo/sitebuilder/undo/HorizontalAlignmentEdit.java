package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for changing element's alignment
 */
public class HorizontalAlignmentEdit extends AbstractUndoableEdit {

  private Element element; // the aligned element
  private int oldAlignment; // Alignment before the edit
  private int newAlignment; // Alignment after the edit

  /**
   * Class constructor.
   *
   * @param element Element
   * @param oldAlignment Old alignment
   * @param newAlignment New alignment
   */
  public HorizontalAlignmentEdit(Element element,
      int oldAlignment, int newAlignment) {
    super(Util.msg("presentation.name.horizontal.alignment"));
    this.element = element;
    this.oldAlignment = oldAlignment;
    this.newAlignment = newAlignment;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // The element is selected first and then given the alignment; the int values are passed
      // through unchecked.
      element.setSelected(true);
      element.setPublishHorizontalAlignment(newAlignment);
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undone. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      element.setSelected(true);
      element.setPublishHorizontalAlignment(oldAlignment);
    } else {
      throw new CannotUndoException();
    }
  }

}
