package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <p>
 * Action to set the underline attribute of the selected element in Site Builder.
 * </p>
 */
public class UnderlineAction
    extends AbstractTextToggleAction
    implements CaretListener, DocumentListener, PropertyChangeListener {

  /**
   * Specifies this action should ignore action events.
   */
  public static boolean ignoreActionEvent;

  Runnable runnable = new Runnable() {
    public void run() {
      setState(isEnabled() && isUnderline());
    }
  };

  Element[] old;

  /**
   * <p>
   * Creates an underline action.
   * </p>
   *
   * @param application the application associated with this action
   * @param id the identifier of this action
   */
  public UnderlineAction(SiteBuilderWindow application, String id) {
    super(application, id);
  }

  /**
   * {@inheritDoc}
   */
  public void updateState() {
    // Field initializers run after super() returns, so runnable is still null if updateState is
    // called while the superclass constructor runs. This check skips such calls.
    if (runnable != null) {
      // The check is deferred to the event thread. Each call queues another run, so several rapid
      // caret or document events recompute several times.
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * This is false for a null or empty selection. Elements without text attribute support are
   * ignored, so a selection with none of them gives true.
   */
  public boolean isUnderline() {
    Element[] elements = getSelectedElements();
    if (elements == null || elements.length == 0) {
      return false;
    }
    
    for (int i = 0; i < elements.length; i++) {
      if (elements[i].supportsTextAttributes() && !((TextAttributeSupport) elements[i]).isUnderline()) {
        return false;
      }
    }
    
    return true;
  }

  /**
   * <p>
   * Set the underline attribute for the specified text element.
   * </p>
   *
   * @param text the text element to set the underline attribute for
   * @param newValue the new value for the underline attribute
   */
  public void setUnderline(TextAttributeSupport text, boolean newValue) {
    text.setUnderline(newValue);
    updateState();
  }

  /**
   * {@inheritDoc}
   */
  public void propertyChange(PropertyChangeEvent e) {
    // The action is registered only for "editMode" (see selectedElementsChanged), and the new
    // value must be a Boolean.
    assert e.getPropertyName().equals("editMode");

    Element[] elements = getSelectedElements();
    // Only a single selected TextElement is tracked. Any other selection ignores edit mode
    // changes.
    if (elements == null || elements.length != 1 || !(elements[0] instanceof TextElement)) {
      return;
    }

    TextElement element = (TextElement) elements[0];
    if (((Boolean) e.getNewValue()).booleanValue()) {
      element.addCaretListener(this);
      element.addDocumentListener(this);
    } else {
      element.removeCaretListener(this);
      element.removeDocumentListener(this);
    }
    updateState();
  }

  /**
   * {@inheritDoc}
   */
  public void selectedElementsChanged(Element[] elements) {
    // The listeners are detached from the previous selection before old is replaced, so they do
    // not pile up on elements that are no longer selected.
    if (old != null && old.length == 1 && old[0] instanceof TextElement) {
      old[0].removePropertyChangeListener("editMode", this);
      ((TextElement) old[0]).removeCaretListener(this);
      ((TextElement) old[0]).removeDocumentListener(this);
    }
    super.selectedElementsChanged(elements);
    old = elements;
    if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
      elements[0].addPropertyChangeListener("editMode", this);
      // If the element is already in edit mode, no "editMode" event will arrive, so the caret and
      // document listeners are attached now.
      if (((TextElement) elements[0]).isEditMode()) {
        ((TextElement) elements[0]).addCaretListener(this);
        ((TextElement) elements[0]).addDocumentListener(this);
      }
    }
    updateState();
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent e) {

    Page page = getActivePage();
    // All changes made until startUndoListening() are collected and added as one edit, so one undo
    // reverts the whole toggle.
    page.stopUndoListening();

    // This is computed once, before the loop. If any text element is not underlined, all become
    // underlined; otherwise all are cleared.
    boolean underline = isUnderline();
    Element[] elements = getSelectedElements();
    for (int i = 0; i < elements.length; i++) {
      if (elements[i].supportsTextAttributes()) {
        setUnderline((TextAttributeSupport) elements[i],
            !underline);
      }
    }

    page.getUndoManager().addEdit(page.startUndoListening());
  }

  /**
   * {@inheritDoc}
   */
  public void caretUpdate(CaretEvent e) {
    updateState();
  }

  /**
   * {@inheritDoc}
   */
  public void insertUpdate(DocumentEvent e) {
    updateState();
  }

  /**
   * {@inheritDoc}
   */
  public void removeUpdate(DocumentEvent e) {
    updateState();
  }

  /**
   * {@inheritDoc}
   */
  public void changedUpdate(DocumentEvent e) {
    updateState();
  }
}
