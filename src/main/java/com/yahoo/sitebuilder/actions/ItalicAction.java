/*
 * Keeps a toggle action's state in step with whether every selected element is italic, and flips
 * italics on all text-capable selected elements when fired. The state is recomputed on selection
 * changes, on edit-mode changes of a single selected TextElement, and on caret and document events
 * while that element is in edit mode. selectedElementsChanged moves these listeners from the
 * previous selection to the new one. Every recomputation is deferred through one shared Runnable,
 * and each flip is grouped into a single undo edit.
 */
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

public class ItalicAction extends AbstractTextToggleAction
    implements CaretListener, DocumentListener, PropertyChangeListener
{
    public static boolean ignoreActionEvent;
    /**
     * Queued by updateState. It sets the state false while the action is disabled, and otherwise
     * to the result of isItalic.
     */
    Runnable runnable = new Runnable() {

        public void run()
        {
            setState(isEnabled() && isItalic());
        }

    };
    /**
     * Previous selection, kept so its listeners can be detached when the selection changes.
     */
    Element old[];

    public ItalicAction(SiteBuilderWindow ownerWindow, String key)
    {
        super(ownerWindow, key);
    }

    public void updateState()
    {
        // invokeLater defers the check until the current event has been handled. Each call queues
        // another run.
        if(runnable != null)
            SwingUtilities.invokeLater(runnable);
    }

    public boolean isItalic()
    {
        Element element[] = getSelectedElements();
        // A null or empty selection reports false. So does any element without text attributes or
        // not italic, so a mixed selection counts as not italic.
        if(element == null || element.length == 0)
            return false;
        for(int i = 0; i < element.length; i++)
        {
            if(!element[i].supportsTextAttributes())
                return false;
            if(!((TextAttributeSupport)element[i]).isItalic())
                return false;
        }

        return true;
    }

    public void setItalic(TextAttributeSupport element, boolean isItalic)
    {
        element.setItalic(isItalic);
        updateState();
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // This listener is registered only for "editMode" in selectedElementsChanged. The assert
        // checks that when assertions are enabled.
        assert evt.getPropertyName().equals("editMode");
        Element e[] = getSelectedElements();
        // Acts only for a single selected TextElement: true attaches the caret and document
        // listeners, false detaches them.
        if(e == null || e.length != 1 || !(e[0] instanceof TextElement))
        {
            return;
        } else
        {
            TextElement text = (TextElement)e[0];
            Boolean newValue = (Boolean)evt.getNewValue();
            if(newValue.booleanValue())
            {
                text.addCaretListener(this);
                text.addDocumentListener(this);
            } else
            {
                text.removeCaretListener(this);
                text.removeDocumentListener(this);
            }
            updateState();
            return;
        }
    }

    public void selectedElementsChanged(Element selection[])
    {
        // Detaches from the previous selection before old is replaced, using the same
        // single-TextElement test used when attaching.
        if(old != null && old.length == 1 && (old[0] instanceof TextElement))
        {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement)old[0]).removeCaretListener(this);
            ((TextElement)old[0]).removeDocumentListener(this);
        }
        super.selectedElementsChanged(selection);
        old = selection;
        if(selection != null && selection.length == 1 && (selection[0] instanceof TextElement))
        {
            selection[0].addPropertyChangeListener("editMode", this);
            // An element already in edit mode sends no editMode change, so its caret and document
            // listeners are attached here.
            if(((TextElement)selection[0]).isEditMode())
            {
                ((TextElement)selection[0]).addCaretListener(this);
                ((TextElement)selection[0]).addDocumentListener(this);
            }
        }
        updateState();
    }

    public void actionPerformed(ActionEvent e)
    {
        Page page = getActivePage();
        page.stopUndoListening();
        // Read once before the loop so that every element receives the same value. If all are
        // italic, all are cleared; otherwise all become italic, so one italic and one plain
        // element both end up italic.
        boolean isItalic = isItalic();
        Element element[] = getSelectedElements();
        // Each setItalic call runs updateState, queuing one Runnable per element.
        for(int i = 0; i < element.length; i++)
            if(element[i].supportsTextAttributes())
                setItalic((TextAttributeSupport)element[i], !isItalic);

        // Adds the edit captured since stopUndoListening to the undo manager as a single undo
        // step.
        page.getUndoManager().addEdit(page.startUndoListening());
    }

    public void caretUpdate(CaretEvent e)
    {
        updateState();
    }

    public void insertUpdate(DocumentEvent e)
    {
        updateState();
    }

    public void removeUpdate(DocumentEvent e)
    {
        updateState();
    }

    public void changedUpdate(DocumentEvent e)
    {
        updateState();
    }
}
