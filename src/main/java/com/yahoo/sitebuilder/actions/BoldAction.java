package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Handles the "Bold" operation.
 * <p>
 * Uses the isBold() property of the selected TextAttributeSupport object to
 * determine whether the button should be in the selected state.
 *
 * @see TextAttributeSupport
 */
public class BoldAction extends AbstractTextToggleAction implements CaretListener, DocumentListener, PropertyChangeListener {

    /**
     * Raised while the runnable below changes the font and size combos in code. It is set back to
     * false once both combos are updated, and it is shared by every instance.
     */
    public static boolean ignoreActionEvent;

    public BoldAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
    }

    /**
     * updateState posts this to the event queue, so it reads the selection only after the
     * triggering caret, document or property event has finished.
     */
    Runnable runnable =
        new Runnable() {
            public void run()
            {
                setState(isEnabled() && isBold());

                if (isEnabled() && getActivePage() != null && getActivePage().getSelectedCount() > 0)
                {
                    String fontFamily = getFontFamily();
                    // A mixed or missing font family shows as an empty combo entry.
                    if (fontFamily == null)
                        fontFamily = "";
                    JComboBox fontCombo = Util.getFontChooser(window);
                    // The item is set only when it differs, so no change is made when the combo
                    // already matches.
                    if (!fontFamily.equals(fontCombo.getSelectedItem()))
                    {
                        ignoreActionEvent = true;
                        fontCombo.setSelectedItem(fontFamily);
                    }

                    int fontSize = getFontSize();
                    // -1 (mixed or none) shows as empty; e.g. a common size of 12 shows as "12".
                    String sizeStr = fontSize > 0 ? String.valueOf(fontSize) : "";
                    JComboBox sizeCombo = Util.getSizeChooser(window);
                    if (!sizeStr.equals(sizeCombo.getSelectedItem()))
                    {
                        ignoreActionEvent = true;
                        sizeCombo.setSelectedItem(sizeStr);
                    }

                    ignoreActionEvent = false;
                }
            }
        };

    /**
     * The font and size combos are enabled and disabled together with this action.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);

        JComboBox fontCombo = Util.getFontChooser(window);
        fontCombo.setEnabled(b);

        JComboBox sizeCombo = Util.getSizeChooser(window);
        sizeCombo.setEnabled(b);
    }

    public void updateState()
    {
        // The null check covers calls made from the superclass constructor, which run before this
        // field's initializer.
        if (runnable != null)
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * Returns whether text is bold.
     * @param text  the text to test
     * @return true if the text is bold
     */
    public boolean isBold(TextAttributeSupport text) {
        return text.isBold();
    }

    /**
     * Returns whether the text in the element is bold.
     * @return true if the text is bold
     */
    public boolean isBold() {
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return false;
        }

        // Must be bold for all elements.
        for (int i = 0; i < elements.length; i++)
        {
            // Elements without text attributes are skipped, so "bold" means every text-capable
            // element is bold.
            if (elements[i] instanceof TextAttributeSupport)
            {
                if (!((TextAttributeSupport)elements[i]).isBold()) {
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * Returns the common font family, or null if multiple fonts are selected.
     * @return font family name
     */
    public String getFontFamily()
    {
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return null;
        }

        String family = null;

        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i].supportsTextAttributes())
            {
                // The first text element sets the family; any later element with a different
                // family makes the result null.
                if (family == null)
                {
                    family = ((TextAttributeSupport)elements[i]).getFontFamily();
                    if (family == null)
                        return null;
                }
                else
                {
                    if (!family.equals(((TextAttributeSupport)elements[i]).getFontFamily()))
                        return null;
                }
            }
        }

        return family;
    }

    /**
     * Returns the common font size, or -1 if there is none
     * @return font size
     */
    public int getFontSize()
    {
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return -1;
        }

        int size = -1;

        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i].supportsTextAttributes())
            {
                // -1 means "not set yet"; e.g. sizes 12 and 12 give 12, while 12 and 14 give -1.
                if (size == -1)
                {
                    size = ((TextAttributeSupport)elements[i]).getFontSize();
                    if (size == -1)
                        return -1;
                }
                else
                {
                    if (size != ((TextAttributeSupport)elements[i]).getFontSize())
                        return -1;
                }
            }
        }

        return size;
    }

    /**
     * Sets whether text is bold.
     * @param text  the text to set
     * @param value true if the text should be bold
     */
    public void setBold(TextAttributeSupport text, boolean value) {
        text.setBold(value);
        // Each call queues another runnable, so one action on n elements queues n refreshes.
        updateState();
    }

    /**
     * PropertyChangeListener for the "editMode" property.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Registered only for "editMode", in selectedElementsChanged.
        assert e.getPropertyName().equals("editMode");

        Element[] elements = getSelectedElements();
        if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
            TextElement te = (TextElement) elements[0];
            // Caret and document listeners are attached only while editing, so typing and caret
            // moves refresh the toggle and combos.
            if (((Boolean) e.getNewValue()).booleanValue()) {
                te.addCaretListener(this);
                te.addDocumentListener(this);
            }
            else {
                te.removeCaretListener(this);
                te.removeDocumentListener(this);
            }
            updateState();
        }
    }

    Element[] old;

    /**
     * Called when selected elements on the active element container change.
     * If the selected element is a single TextElement, then this adds a
     * PropertyChangeListener to "editMode".
     *
     * @param elements the currently selected elements
     */
    public void selectedElementsChanged(Element[] elements) {
        // All three listeners come off the previous single text element before old is replaced;
        // otherwise that element would keep updating this action.
        if (old != null && old.length == 1 && old[0] instanceof TextElement) {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement) old[0]).removeCaretListener(this);
            ((TextElement) old[0]).removeDocumentListener(this);
        }
        super.selectedElementsChanged(elements);
        old = elements;
        if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
            // The editMode listener is added even when the element is not being edited, so caret
            // and document listeners can follow later mode changes.
            elements[0].addPropertyChangeListener("editMode", this);
            if (((TextElement) elements[0]).isEditMode()) {
                ((TextElement) elements[0]).addCaretListener(this);
                ((TextElement) elements[0]).addDocumentListener(this);
            }
        }
        updateState();
    }


    /***
      Apply the action to the selected elements on the canvas.
      */
    public void actionPerformed(ActionEvent e)
    {
        Page activePage = getActivePage();
        activePage.stopUndoListening();

        // One value is used for all elements: if any text element is not bold, all become bold;
        // otherwise all lose bold.
        boolean value = !isBold();

        Element[] elements = getSelectedElements();

        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof TextAttributeSupport)
            {
                setBold((TextAttributeSupport)elements[i], value);
            }
        }

        // Restarts undo listening and adds whatever it returns to the undo manager.
        activePage.getUndoManager().addEdit(activePage.startUndoListening());

    }

    /**
     * A caret has moved in the element's text.
     */
    public void caretUpdate(CaretEvent ce) {
        updateState();
    }

    /**
     * Text has been inserted into the document.
     */
    public void insertUpdate(DocumentEvent de) {
        updateState();
    }

    /**
     * Text has been removed from the document.
     */
    public void removeUpdate(DocumentEvent de) {
        updateState();
    }

    /**
     * The document has changed.
     */
    public void changedUpdate(DocumentEvent de) {
        updateState();
    }
}
