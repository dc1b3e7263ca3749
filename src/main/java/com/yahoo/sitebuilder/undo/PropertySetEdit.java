package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;

import java.util.Iterator;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit for changing element's property set.
 */
public class PropertySetEdit extends AbstractUndoableEdit {

  private PropertySet propertySet;
  private Map oldProperties;
  /**
   * Both maps must hold String keys and values; any other type fails with ClassCastException in
   * redo or undo.
   */
  private Map newProperties;

  /**
   * Class constructor.
   *
   * @param propertySet Element's property set related to an edit.
   * @param oldProperties  Element's property set before the edit.
   * @param newProperties Element's property set after the edit.
   */
  public PropertySetEdit(PropertySet propertySet, Map oldProperties,
      Map newProperties) {
    super(Util.msg("presentation.name.property.change"));
    this.propertySet = propertySet;
    this.oldProperties = oldProperties;
    this.newProperties = newProperties;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Each entry is applied on its own. An invalid value is printed and skipped, the remaining
      // properties are still set, and the set can end up partly changed.
      for (Iterator i = newProperties.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry)i.next();
        try {
          propertySet.setProperty((String)e.getKey(), (String)e.getValue());
        } catch (InvalidPropertyValueException ex) {
          ex.printStackTrace();
        }
      }
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undone. */
  public void undo() {
    if (canUndo()) {
      super.undo();
      // Only keys in oldProperties are written back, so a key that appears only in newProperties
      // keeps its new value.
      for (Iterator i = oldProperties.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry)i.next();
        try {
          propertySet.setProperty((String)e.getKey(), (String)e.getValue());
        } catch (InvalidPropertyValueException ex) {
          ex.printStackTrace();
        }
      }
    } else {
      throw new CannotUndoException();
    }
  }

  /** Returns element's property set related to an edit. */
  public PropertySet getPropertySet() {
    return propertySet;
  }

  /** Returns old properties. */
  public Map<String, String> getOldProperties() {
    // The raw map is returned as Map<String, String> without a check or a copy.
    return oldProperties;
  }

  /** Returns new properties. */
  public Map<String, String> getNewProperties() {
    return newProperties;
  }

}
