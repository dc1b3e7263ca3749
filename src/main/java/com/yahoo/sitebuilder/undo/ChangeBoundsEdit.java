/*
 * Records an element's bounds before and after a move or resize so an undo manager can switch
 * between them. Redo and undo run the same steps with opposite rectangles: make the parent the
 * active container when it is an ElementContainer, apply the bounds, refresh a picture's scaled
 * image, then select and validate the element. The superclass state checks gate each call, and the
 * Swing exception is thrown when they fail.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.PictureElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for changing element's bounds.
 */
public class ChangeBoundsEdit extends AbstractUndoableEdit {

  private Element element;
  /**
   * The rectangles are kept by reference, so a caller changing them later changes what undo and
   * redo apply.
   */
  private Rectangle oldBounds;
  private Rectangle newBounds;

  /**
   * Class constructor.
   *
   * @param element Element to change.
   * @param oldBounds  Old rectangle.
   * @param newBounds  New rectangle.
   */
  public ChangeBoundsEdit(Element element, Rectangle oldBounds,
      Rectangle newBounds) {
    super(Util.msg("presentation.name.bounds.change"));
    this.element = element;
    this.oldBounds = oldBounds;
    this.newBounds = newBounds;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // The active container switches before the bounds change; any other kind of parent leaves it
      // as it was.
      if (element.getParent() instanceof ElementContainer) {
        ApplicationFrame.getInstance().setActiveElementContainer(
            (ElementContainer)element.getParent()
        );
      }
      element.setElementBounds(newBounds);
      if (element instanceof PictureElement) {
        ((PictureElement)element).updateScaledImage();
      }
      element.setSelected(true);
      element.validate();
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      if (element.getParent() instanceof ElementContainer) {
        ApplicationFrame.getInstance().setActiveElementContainer(
            (ElementContainer)element.getParent()
        );
      }
      element.setElementBounds(oldBounds);
      if (element instanceof PictureElement) {
        ((PictureElement)element).updateScaledImage();
      }
      element.setSelected(true);
      element.validate();
    } else {
      throw new CannotUndoException();
    }
  }

}
