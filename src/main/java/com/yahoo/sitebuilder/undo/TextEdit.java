/*
 * On undo or redo, selects the element, turns on its edit mode when it sits on a page with exactly
 * one selected item, and otherwise turns off edit mode on the current editor, if any; only then
 * does it replay the wrapped edit.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.AbstractTextElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Wraps an UndoableEdit of the text in a text element, so that
 * undoing or redoing it also selects the element and puts it
 * into edit mode where appropriate.
 */
public class TextEdit extends AbstractUndoableEdit
{

    private AbstractTextElement element;
    private UndoableEdit edit;

    public TextEdit (AbstractTextElement element, UndoableEdit edit)
    {
        // No name is passed because getPresentationName is overridden to return the wrapped edit's
        // name.
        super (null);
        this.element = element;
        this.edit = edit;
    }

    public String getPresentationName ()
    {
        return edit.getPresentationName ();
    }

    public void redo ()
    {
        if (canRedo ())
        {
            super.redo ();
            element.setSelected (true);
            // Example: after selecting, a page reporting 1 selected element puts this element into
            // edit mode; with 2 selected, or no page, any current editor leaves edit mode and this
            // element does not enter it.
            if (element.getPage () != null
                && element.getPage ().getSelectedCount () == 1)
                element.setEditMode (true);
            else
            {
                if (Element.getCurrentEditor () != null)
                    Element.getCurrentEditor ().setEditMode (false);
            }
            // The wrapped edit runs last, after selection and edit mode are settled.
            edit.redo ();
        }
        else
            throw new CannotRedoException ();
    }

    public void undo ()
    {
        if (canUndo ())
        {
            super.undo ();
            element.setSelected (true);
            if (element.getPage () != null
                && element.getPage ().getSelectedCount () == 1)
                element.setEditMode (true);
            else
            {
                if (Element.getCurrentEditor () != null)
                    Element.getCurrentEditor ().setEditMode (false);
            }
            edit.undo ();
        }
        else
            throw new CannotUndoException ();
    }

}
