package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Linkable;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for changing element's link.
 */
public class ChangeLinkEdit extends AbstractUndoableEdit {

  /**
   * Both links are stored as given and passed unchanged to setLink on redo and undo.
   */
  private Linkable linkable;
  private Link oldLink;
  private Link newLink;

  /**
   * Class constructor.
   *
   * @param linkable Linkable (some element) to change.
   * @param oldLink  Old link.
   * @param newLink  New link.
   */
  public ChangeLinkEdit(Linkable linkable, Link oldLink, Link newLink) {
    super(Util.msg("presentation.name.link.change"));
    this.linkable = linkable;
    this.oldLink = oldLink;
    this.newLink = newLink;
  }

  /** Redone. */
  public void redo() {
    // Unlike the bounds edit, nothing is selected or activated here; only the link is swapped.
    if (canRedo()) {
      super.redo();
      linkable.setLink(newLink);
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      linkable.setLink(oldLink);
    } else {
      throw new CannotUndoException();
    }
  }

}
