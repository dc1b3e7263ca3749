package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Component;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for deleting elements.
 */
public class DeleteEdit extends AbstractUndoableEdit {

  private ElementContainer parent;
  private Element[] deleted;
  /**
   * positions[i] is the index deleted[i] was removed from, so the array must be at least as long
   * as deleted.
   */
  private int positions[];

  /**
   * Class constructor.
   *
   * @param parent The element container where the elements were deleted from.
   * @param deleted The elements that were deleted.
   * @param positions The positions the elements were deleted from.
   */
  public DeleteEdit(ElementContainer parent, Element[] deleted, int[] positions) {
    super(Util.msg("presentation.name.delete"));
    this.parent = parent;
    this.deleted = deleted;
    this.positions = positions;
  }

  private String print(Element[] array) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      result.append(System.identityHashCode(array[i])+", ");
    }
    return (result.toString());
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      for (int i = 0; i < deleted.length; i++) {
        parent.removeElement(deleted[i]);
      }
      ((Component)parent).repaint();
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      // A TYPE_TEXT table cell is switched to TYPE_MIXED before any elements are put back into it.
      if (parent instanceof TableElement.TableCell
          && ((TableElement.TableCell)parent).getType() == TableElement.TableCell.TYPE_TEXT) {
        ((TableElement.TableCell)parent).setType(TableElement.TableCell.TYPE_MIXED);
      }
      // Elements go back in ascending order of position, each at its stored index. Redo
      // repaints, but undo does not.
      Integer[] order = byPosition(positions, deleted.length);
      for (int n = 0; n < order.length; n++) {
        int i = order[n];
        parent.addElement(deleted[i], positions[i]);
        deleted[i].setSelected(true);
      }
    } else {
      throw new CannotUndoException();
    }
  }

}
