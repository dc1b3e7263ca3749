package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Generic undoable edit for most element's properties changes.
 */
public class GenericElementEdit extends AbstractUndoableEdit {

  private Page parent;
  private Element before;
  private Element after;
  /**
   * element is the live element that both redo and undo write into.
   */
  private Element element;

  /**
   * Class constructor.
   *
   * @param parent The page the edit was made in.
   * @param before The element state before the edit was made.
   * @param after The element the edit was made in, in its state after the edit.
   * @param presentation The presentation name for the edit.
   */
  public GenericElementEdit(Page parent, Element before, Element after,
      String presentation) {
    super(presentation);
    this.parent = parent;
    // before is stored without cloning, so the caller must pass a copy that is not changed later.
    this.before = before;
    // Cloning here freezes the after-state, because element keeps changing with later edits.
    this.after = (Element)after.clone();
    this.element = after;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      element.setDataFrom(after);
      element.setSelected(true);
      element.requestFocus();
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      element.setDataFrom(before);
      element.setSelected(true);
      element.requestFocus();
    } else {
      throw new CannotUndoException();
    }
  }

}
