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

/**
 * Action to toggle underline for selected text. The action is only
 * enabled if one or more textelements are selected. The action exists in edit
 * mode, state of the command is updated based on the selected text elements.
 *
 */
public class UnderlineAction  extends AbstractTextToggleAction implements CaretListener, DocumentListener, PropertyChangeListener {

    /**
     * Creates a new instance of UnderlineAction
     */
    public UnderlineAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public static boolean ignoreActionEvent=false;

    /**
     * Deferred query of the combined underline state. A disabled action always shows as unset,
     * whatever the text reports.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            setState((isEnabled() && isUnderline()));
        }
    };

    /**
     * Update the action's selection state. Fires off a runnable to synch up
     * with the actual state of the command.
     */
    public void updateState() {
        if (runnable != null) {
            // Deferring lets the event being handled finish before the selection is read. Each
            // call queues its own run, so rapid caret or document events queue several refreshes.
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * The selection last passed to selectedElementsChanged. It is kept so listeners added to a
     * single selected text element can be removed once the selection moves.
     */
    Element [] old;

    /**
     * An element not in edit mode is checked over its whole text by selecting all of it. Its
     * selection is then cleared, not restored.
     */
    public boolean isUnderline(TextElement tb) {
        boolean inEdit = tb.isEditMode();
        if (!inEdit) {
            tb.selectAll();
        }

        boolean ret = tb.getSelectionUnderline();

        if (!inEdit) {
            tb.selectNone();
        }

        return ret;
    }

    /**
     * Returns true if selected objects contain TextElement and all
     * selected TextElements have the underline property set to true.
     *
     * @return true if all selected textelements are underlined.
     */
    public boolean isUnderline() {
        Element [] sel = getSelectedElements();
        // A null or empty selection reports not underlined.
        if (sel == null || sel.length==0) {
            return false;
        }

        // A single text element in edit mode reports its current selection
        if(sel.length==1 && (sel[0] instanceof TextElement) && ((TextElement)sel[0]).isEditMode()){
        	return ((TextElement)sel[0]).getSelectionUnderline();
        }

        // Non-text elements are skipped, so a selection with no TextElement at all returns true.
        for (int i = 0; i < sel.length; i++) {
          if (sel[i] instanceof TextElement) {
            TextElement tb = (TextElement)sel[i];
            if (!isUnderline(tb)) {
                return false;
            }
          }
       }
       return true;
    }

    /**
     * The attributes go to the document only when the selection is non-empty. The input attributes
     * are always updated, so text typed next at the caret uses them.
     */
    public  static void setCharacterAttributes(JEditorPane editor, AttributeSet attr, boolean replace) {
        int p0 = editor.getSelectionStart();
        int p1 = editor.getSelectionEnd();
        if (p0 != p1) {
            StyledDocument doc = (StyledDocument)editor.getDocument();
            doc.setCharacterAttributes(p0, p1 - p0, attr, replace);
        }
        StyledEditorKit k = (StyledEditorKit)editor.getEditorKit();
        MutableAttributeSet inputAttributes = k.getInputAttributes();
        if (replace) {
            // Removing a set from itself empties it, so with replace only the new attributes
            // remain.
            inputAttributes.removeAttributes(inputAttributes);
        }
        inputAttributes.addAttributes(attr);
    }

    /**
     * An element not in edit mode is put into edit mode and fully selected for the change, then
     * returned to its previous state.
     */
    public void setUnderline(TextElement tb,boolean state) {
        boolean inEdit = tb.isEditMode();
        if (!inEdit) {
            tb.setEditMode(true);
            tb.selectAll();
        }
        SimpleAttributeSet attrSet = new SimpleAttributeSet();
        StyleConstants.setUnderline(attrSet, state);
        // Passing false merges the underline flag and keeps the other character attributes of the
        // text.
        setCharacterAttributes(tb.getTextPane(), attrSet, false);
        if (!inEdit) {
            tb.setEditMode(false);
            tb.selectNone();
        }
        updateState();
    }


    // Listener which handles a notification of any open text
    // boxes going edit or leaving edit.
    public void propertyChange(PropertyChangeEvent e) {
        // This listener is registered only for "editMode", in selectedElementsChanged.
        assert e.getPropertyName().equals("editMode");
        Element [] elements = getSelectedElements();

        // Listeners follow only a single selected text element, matching selectedElementsChanged.
        if (elements != null && elements.length == 1 &&
            elements[0] instanceof TextElement ) {
            TextElement tb = (TextElement)elements[0];
            boolean editing = ((Boolean)e.getNewValue()).booleanValue();
            if (editing) {
                tb.addCaretListener(this);
                tb.addDocumentListener(this);
            }
            else {
                tb.removeCaretListener(this);
                tb.removeDocumentListener(this);
            }
            updateState();
        }
    }

    /**
     * Make sure we are still attached to the correct elements as
     * the selection moves around.
     */
    public void selectedElementsChanged(Element [] sel) {
        // Detach from the previous element before old is overwritten. Otherwise its listeners stay
        // attached after it leaves the selection.
        if (old != null && old.length == 1 && old[0] instanceof TextElement) {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement)old[0]).removeCaretListener(this);
            ((TextElement)old[0]).removeDocumentListener(this);
        }
        super.selectedElementsChanged(sel);
        old = sel;
        if (sel != null && sel.length == 1 && sel[0] instanceof TextElement) {
            sel[0].addPropertyChangeListener("editMode", this);
            // Caret and document listeners are attached only while editing. propertyChange adds or
            // removes them when edit mode changes later.
            if (( (TextElement)sel[0]).isEditMode()) {
                ( (TextElement)sel[0]).addCaretListener(this);
                ( (TextElement)sel[0]).addDocumentListener(this);
            }
        }
        updateState();
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        page.stopUndoListening();
        // Read once before the loop so every element gets the same new value. All underlined turns
        // underline off; otherwise every text element is underlined.
        boolean isUnderline = isUnderline();
        Element [] sel = getSelectedElements();
        for (int i = 0; i < sel.length; i++) {
            if (sel[i] instanceof TextElement) {
                setUnderline(((TextElement)sel[i]), !isUnderline);
            }
        }
        // The changes made while listening was stopped are recorded through the edit that
        // startUndoListening returns.
        page.getUndoManager().addEdit(page.startUndoListening());
    }

    /**
     * Caret moves and text changes can change the underline state of the current selection.
     */
    public void caretUpdate(CaretEvent e) {
        updateState();
    }

    public void insertUpdate(DocumentEvent e) {
        updateState();
    }

    public void removeUpdate(DocumentEvent e) {
        updateState();
    }

    public void changedUpdate(DocumentEvent e) {
        updateState();
    }

}
