/*
 * Toggles italic on the selected text elements and keeps the toggle's shown state in step with the
 * selection. While exactly one text element is selected, the action listens for its editMode
 * changes, and while that element is being edited also for its caret and document changes. Each of
 * these events queues a state refresh on the event thread. Italic is read and applied either to
 * the live selection of an element in edit mode or, otherwise, to its whole text by temporarily
 * selecting all of it.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class ItalicAction extends AbstractTextToggleAction implements CaretListener, DocumentListener, PropertyChangeListener {
    public static boolean ignoreActionEvent = false;

    /**
     * The state is pressed only when the action is enabled and all the relevant selected text is
     * italic.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            setState(isEnabled() && isItalic());
        }
    };

    /**
     * The selection last passed to selectedElementsChanged, kept so the listeners added to its
     * single text element can be removed once the selection changes.
     */
    Element[] old;

    public ItalicAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    /**
     * Refreshes the toggle state later on the event dispatch thread.
     */
    public void updateState() {
        if (runnable != null) {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * An element not being edited has all its text selected just to read the flag, then the
     * selection is cleared again, so the check leaves no visible selection behind.
     */
    public boolean isItalic(TextElement elem) {
        boolean inEditMode = (elem.isEditMode());
        if (!inEditMode) {
            elem.selectAll();
        }
        boolean italic = elem.getSelectionItalic();
        if (!inEditMode) {
            elem.selectNone();
        }
        return italic;
    }

    /**
     * A null or empty selection gives false; otherwise it is false only if some selected text
     * element is not italic, so a selection with no text elements at all counts as italic.
     */
    public boolean isItalic() {
        Element[] selected = getSelectedElements();

        if ((selected == null) || (selected.length == 0)) {
            return false;
        }

        // A single element being edited is judged only by its current text selection, not by its
        // whole text.
        if ((selected.length == 1) && (selected[0] instanceof TextElement) && (((TextElement)selected[0]).isEditMode())) {
            return ((TextElement)selected[0]).getSelectionItalic();
        }

        int i;

        for (i = 0; i < selected.length; i++) {
            if ((selected[i] instanceof TextElement) && (!isItalic((TextElement)selected[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attributes go on the selected range if there is one, and always into the editor kit's input
     * attributes so that text typed next gets them too. For example, a selection from 3 to 7
     * changes 4 characters starting at offset 3.
     */
    public static void setCharacterAttributes(JEditorPane pane, AttributeSet attributes, boolean replace) {
        int selectionStart = pane.getSelectionStart();
        int selectionEnd   = pane.getSelectionEnd();

        if (selectionStart != selectionEnd) {
            StyledDocument doc = (StyledDocument) pane.getDocument();
            doc.setCharacterAttributes(selectionStart, selectionEnd - selectionStart, attributes, replace);
        }

        StyledEditorKit kit     = (StyledEditorKit) pane.getEditorKit();
        MutableAttributeSet inputAttributes = kit.getInputAttributes();

        if (replace) {
            // Removing a set's own attributes from itself empties it, so replace leaves only the
            // new attributes.
            inputAttributes.removeAttributes(inputAttributes);
        }
        inputAttributes.addAttributes(attributes);
    }

    /**
     * An element not being edited is switched into edit mode with everything selected so that its
     * whole text changes, then switched back with no selection.
     */
    public void setItalic(TextElement elem, boolean italic) {
        boolean inEditMode = (elem.isEditMode());
        if (!inEditMode) {
            elem.setEditMode(true);
            elem.selectAll();
        }

        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setItalic(attributes, italic);
        setCharacterAttributes(elem.getTextPane(), attributes, false);

        if (!inEditMode) {
            elem.setEditMode(false);
            elem.selectNone();
        }

        updateState();
    }

    /**
     * Caret and document listeners are attached only while the single selected text element is
     * being edited, and removed when editing ends.
     */
    public void propertyChange(PropertyChangeEvent e) {
        assert e.getPropertyName().equals("editMode");

        Element[] selected = getSelectedElements();

        if ((selected != null) && (selected.length == 1) &&
            (selected[0] instanceof TextElement)) {
            TextElement elem = (TextElement)selected[0];

            if ((Boolean)e.getNewValue()) {
                elem.addCaretListener(this);
                elem.addDocumentListener(this);
            } else {
                elem.removeCaretListener(this);
                elem.removeDocumentListener(this);
            }

            updateState();
        }
    }

    /**
     * The previous single text element loses all three listeners before the new selection is
     * handled, so no listener stays on an element that is no longer selected.
     */
    public void selectedElementsChanged(Element[] elements) {
        if ((old != null) &&
            (old.length == 1) && (old[0] instanceof TextElement)) {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement)old[0]).removeCaretListener(this);
            ((TextElement)old[0]).removeDocumentListener(this);
        }

        super.selectedElementsChanged(elements);
        old = elements;

        if ((elements != null) && (elements.length == 1) &&
            (elements[0] instanceof TextElement)) {
            elements[0].addPropertyChangeListener("editMode", this);
            // An element that is already being edited sends no editMode change, so its caret and
            // document listeners are attached here right away.
            if (((TextElement)elements[0]).isEditMode()) {
                ((TextElement)elements[0]).addCaretListener(this);
                ((TextElement)elements[0]).addDocumentListener(this);
            }
        }

        updateState();
    }

    /**
     * If every text element is italic, all of them are made upright; otherwise all of them,
     * including those already italic, are made italic.
     */
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();

        // The changes made between stopUndoListening and startUndoListening reach the undo manager
        // as the single edit that startUndoListening returns.
        page.stopUndoListening();

        // The combined state is read once, before the loop, because changing the first element
        // would change what isItalic returns for the rest.
        boolean italic = isItalic();
        Element[] elements = getSelectedElements();
        int       i;

        for (i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                setItalic((TextElement)elements[i], !italic);
            }
        }

        page.getUndoManager().addEdit(page.startUndoListening());
    }

    /**
     * Caret moves and text changes alter what is selected, so each of them refreshes the toggle.
     */
    public void caretUpdate(CaretEvent evt) {
        updateState();
    }

    public void insertUpdate(DocumentEvent evt) {
        updateState();
    }

    public void removeUpdate(DocumentEvent evt) {
        updateState();
    }

    public void changedUpdate(DocumentEvent evt) {
        updateState();
    }

}
