/*
 * Toggles bold on the selected text elements and keeps the bold toggle state and the font family
 * and size combo boxes in step with the current selection. Selection changes, edit-mode changes of
 * a single selected text element, and caret or document changes while that element is in edit mode
 * all lead to updateState, which queues one refresh on the event dispatch thread. Style queries on
 * an element outside edit mode measure its whole text by selecting all and then selecting none. In
 * edit mode they measure the user's own selection. The old field remembers which element carries
 * the listeners so they can be detached when the selection moves.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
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

public class BoldAction extends AbstractTextToggleAction
    implements CaretListener, DocumentListener, PropertyChangeListener {
    
    /**
     * Static flag that is true only while the refresh below sets a combo box from code; it is
     * cleared once both combos have been handled.
     */
    public static boolean  ignoreActionEvent = false;
    
    /**
     * The toggle shows bold only if the action is enabled and every selected text element is bold;
     * the combos are updated only when the action is enabled and something is selected.
     */
    Runnable               runnable = new Runnable() { public void run() { 
        setState(isEnabled() && isBold()); 
        if (isEnabled() 
            && getActivePage() != null 
            && getActivePage().getSelectedCount() > 0) {

            String fontFamily = getFontFamily();
            if (fontFamily == null) {
                // A mixed or unknown family becomes the empty string so it can be compared with
                // the combo's item and shown blank.
                fontFamily = "";
            }
            JComboBox fontChooser = Util.getFontChooser(window);
            if (!fontFamily.equals(fontChooser.getSelectedItem())) {
                ignoreActionEvent = true;
                fontChooser.setSelectedItem(fontFamily);
            }

            int size = getFontSize();
            // A size of zero or less, such as the -1 used for mixed sizes, is shown blank; a size
            // of 12 becomes the text 12.
            String fontSize = size > 0 ? String.valueOf(size) : "";
            JComboBox sizeChooser = Util.getSizeChooser(window);
            if (!fontSize.equals(sizeChooser.getSelectedItem())) {
                ignoreActionEvent = true;
                sizeChooser.setSelectedItem(fontSize);
            }
            ignoreActionEvent = false;
        } 
    }};
    /**
     * Selection last passed to selectedElementsChanged; when it is a single text element, that
     * element holds this action's listeners.
     */
    Element[]              old;
     
    public BoldAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    /**
     * Keeps the font and size combos enabled exactly when this action is.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Util.getFontChooser(window).setEnabled(enabled);
        Util.getSizeChooser(window).setEnabled(enabled);
    }
    
    /**
     * The null check covers calls made before runnable is assigned, since field initializers run
     * only after the superclass constructor returns; the refresh itself always runs later on the
     * event dispatch thread.
     */
    public void updateState() {
        if (runnable != null) {
            SwingUtilities.invokeLater(runnable);
        }
    }
    
    public boolean isBold(TextElement element) {
        // Outside edit mode the whole text is selected for the query and deselected afterwards, so
        // the answer covers all of the element's text.
        boolean editMode = element.isEditMode();
        if (!editMode) {
            element.selectAll();
        }
        boolean b = element.getSelectionBold();
        if (!editMode) {
            element.selectNone();
        }
        return b;
    }
    
    /**
     * Returns false for an empty selection. A single text element in edit mode reports its current
     * selection. Otherwise non-text elements are skipped, so a selection with no text element
     * returns true, and one non-bold text element is enough to give false.
     */
    public boolean isBold() { // all text elements must be bold
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return false;
        }
        
        if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode()) { // return the actual style settings in the edit mode
            return ((TextElement)elements[0]).getSelectionBold();
        }
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement && !isBold((TextElement)elements[i])) {
                return false;
            }
        }
        return true;
    }
    
    public String getFontFamily(TextElement element) {
        boolean editMode = element.isEditMode();
        if (!editMode) {
            element.selectAll();
        }
        String font = element.getSelectionFontFamily();
        if (!editMode) {
            element.selectNone();
        }        
        return font;
    }
    
    /**
     * Returns null for an empty or mixed selection, or when any text element reports no family.
     * For example, two elements in Arial give Arial, while Arial and Times give null.
     */
    public String getFontFamily() { // all text elements must have the same font family
        String current = null;
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return null;
        }
        
        if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode()) { // return the actual style settings in the edit mode
            return ((TextElement)elements[0]).getSelectionFontFamily();
        }
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) { 
                // null also means "not set yet"; an element reporting a null family ends the
                // comparison with null.
                if (current == null) {
                    current = getFontFamily((TextElement)elements[i]);
                    if (current == null) {
                        return null;
                    }
                } else if (!current.equals(getFontFamily((TextElement)elements[i]))) {
                    return null;
                }
            }
        }
        return current;
    }

    public int getFontSize(TextElement element) {
        boolean editMode = element.isEditMode();
        if (!editMode) {
            element.selectAll();
        }
        int size = element.getSelectionFontSize();
        if (!editMode) {
            element.selectNone();
        }
        return size;
    }

    /**
     * Uses -1 as the mixed or unknown value. Sizes 12 and 12 give 12, sizes 12 and 14 give -1, and
     * a selection with no text element also gives -1 because current never changes.
     */
    public int getFontSize() { // all text elements must have the same font size
        int current = -1;
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return -1;
        }
        
        if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode()) { // return the actual style settings in the edit mode
            return ((TextElement)elements[0]).getSelectionFontSize();
        }
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) { 
                // -1 also means "not set yet"; an element reporting -1 ends the comparison
                // with -1.
                if (current == -1) {
                    current = getFontSize((TextElement)elements[i]);
                    if (current == -1) {
                        return -1;
                    }
                } else if (current != getFontSize((TextElement)elements[i])) {
                    return -1;
                }
            }
        }
        return current;
    }
    
    /**
     * Applies attr to the selected range, if there is one, and also to the editor kit's input
     * attributes, so text typed at the caret picks up the style even with an empty selection. The
     * pane must use a StyledDocument and a StyledEditorKit, or the casts throw. With replace
     * false, as setBold passes, existing attributes are kept.
     */
    public static void setCharacterAttributes(JEditorPane editPane, AttributeSet attr, boolean replace) {
        int p0 = editPane.getSelectionStart();
        int p1 = editPane.getSelectionEnd();
        if (p0 != p1) {
            StyledDocument doc = (StyledDocument) editPane.getDocument();
            doc.setCharacterAttributes(p0, p1 - p0, attr, replace);
        }
    
        StyledEditorKit k = (StyledEditorKit) editPane.getEditorKit();
        MutableAttributeSet inputAttributes = k.getInputAttributes();
        if (replace) {
            // Removing the set from itself empties it before attr is added.
            inputAttributes.removeAttributes(inputAttributes);
        }
        inputAttributes.addAttributes(attr);
    }
    
    public void setBold(TextElement element, boolean bold) {
        // setCharacterAttributes works on the text pane's selection, so an element not in edit
        // mode is switched into it and fully selected, then restored afterwards.
        boolean editMode = element.isEditMode();
        if (!editMode) {
            element.setEditMode(true);
            element.selectAll();
        }
        SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setBold(sas, bold);
        setCharacterAttributes(element.getTextPane(), sas, false);
        if (!editMode) {
            element.setEditMode(false);
            element.selectNone();
        }
        updateState();
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        // This listener is registered only for the editMode property, in selectedElementsChanged.
        assert e.getPropertyName().equals("editMode");
        Element[] elements = getSelectedElements();
        if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
            TextElement element = (TextElement)elements[0];
            boolean editMode = ((Boolean)e.getNewValue()).booleanValue();
            // Caret and document listeners are held only while the single selected text element is
            // in edit mode.
            if (editMode) {
                element.addCaretListener(this);
                element.addDocumentListener(this);
            } else {
                element.removeCaretListener(this);
                element.removeDocumentListener(this);
            }
            updateState();
        }
    }
    
    public void selectedElementsChanged(Element[] elements) {
        // Listeners are detached from the previous single text element before the new selection is
        // stored, so an element that loses the selection stops reporting to this action.
        Element[] old = this.old;
        if (old != null && old.length == 1 && old[0] instanceof TextElement) {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement)old[0]).removeCaretListener(this);
            ((TextElement)old[0]).removeDocumentListener(this);
        }
        super.selectedElementsChanged(elements);
        old = elements;
        this.old = old;
        // If the new element is already in edit mode, no editMode change will arrive to attach the
        // caret and document listeners, so they are added here.
        if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
            elements[0].addPropertyChangeListener("editMode", this);
            if (((TextElement)elements[0]).isEditMode()) {
                ((TextElement)elements[0]).addCaretListener(this);
                ((TextElement)elements[0]).addDocumentListener(this);
            }
        }
        updateState();
    }
    
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        // Undo listening is paused around the changes, and the result of startUndoListening is
        // added to the undo manager as one edit after all elements are set.
        page.stopUndoListening();
        // Bold state is read once before the loop so every element gets the same new value. If any
        // text element is not bold, all become bold; only when all are bold are all unbolded.
        boolean isBold = isBold();
        Element[] elements = getSelectedElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                setBold((TextElement)elements[i], !isBold);
            }
        }
        page.getUndoManager().addEdit(page.startUndoListening());
    }
    
    public void caretUpdate(CaretEvent e) {
        // Caret moves and text edits can change the style under the selection, so each one
        // requests a refresh.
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
