package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.StoreElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for changing store tag style.
 */
public class StoreTagEdit extends AbstractUndoableEdit {

  /**
   * The key and both values are passed to setProperty unchanged; there is no null check here.
   */
  private String key;
  private String oldValue;
  private String newValue;
  private StoreElement element;

  /**
   * Class constructor.
   *
   * @param key Store tag style key.
   * @param element Store element to change style for.
   * @param oldValue  Old style value.
   * @param newValue New style value.
   */
  public StoreTagEdit(StoreElement element, String key,
      String oldValue, String newValue) {
    super(Util.msg("presentation.name.store.tag.style.change"));
    this.element = element;
    this.key = key;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // updateData runs after the property is written, on both redo and undo.
      element.getAddOnPropertySet().setProperty(key, newValue);
      element.updateData();
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      element.getAddOnPropertySet().setProperty(key, oldValue);
      element.updateData();
    } else {
      throw new CannotUndoException();
    }
  }

}
