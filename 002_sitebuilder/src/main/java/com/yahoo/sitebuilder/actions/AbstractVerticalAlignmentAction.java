/*
 * A toggle action that sets one fixed vertical alignment on each selected text element, and
 * reports itself selected when every one of them already uses that alignment. A
 * "publishVerticalAlignment" listener is kept on each selected text element and moved when the
 * selection changes, so alignment changes from other sources, undo included, update the toggle.
 * Every change it makes goes onto the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.VerticalAlignmentEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractVerticalAlignmentAction extends AbstractTextToggleAction
    implements PropertyChangeListener
{

    private int alignment;
    /**
     * The selection whose text elements were given this listener, remembered so they can be
     * detached when the next selection arrives.
     */
    Element old[];

    public AbstractVerticalAlignmentAction(SiteBuilderWindow window, String key, int alignment)
    {
        super(window, key);
        this.alignment = alignment;
        setType(79);
    }

    /**
     * Listeners are removed from the previous selection before the field is overwritten. The super
     * call settles the enabled state first, because updateState depends on it.
     */
    public void selectedElementsChanged(Element selector[])
    {
        if(old != null)
        {
            for(int i = 0; i < old.length; i++)
                if(old[i] instanceof TextElement)
                    old[i].removePropertyChangeListener("publishVerticalAlignment", this);

        }
        super.selectedElementsChanged(selector);
        if(selector != null)
        {
            for(int i = 0; i < selector.length; i++)
                if(selector[i] instanceof TextElement)
                    selector[i].addPropertyChangeListener("publishVerticalAlignment", this);

        }
        old = selector;
        updateState();
    }

    public void actionPerformed(ActionEvent e)
    {
        Page page = ((SiteBuilderPageWindow)window).getActivePage();
        // Automatic undo recording is suspended during the loop, so each VerticalAlignmentEdit
        // built here is the record of the change. The finally block restarts recording and hands
        // its result to the undo manager, even when setting an element fails.
        page.stopUndoListening();
        try
        {
            Element selector[] = getSelectedElements();
            for(int i = 0; i < selector.length; i++)
                if(selector[i] instanceof TextElement)
                {
                    TextElement text = (TextElement)selector[i];
                    int oldAlignment = text.getPublishVerticalAlignment();
                    text.setPublishVerticalAlignment(alignment);
                    page.getUndoManager().addEdit(new VerticalAlignmentEdit(text, oldAlignment, alignment));
                }

            updateState();
        }
        finally
        {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        updateState();
    }

    /**
     * The action is selected only while it is enabled and every text element in the selection
     * already has this alignment; non-text elements do not count. For example, three text elements
     * aligned this way give true, but a single different one makes the result false.
     */
    protected void updateState()
    {
        if(isEnabled())
        {
            Element selector[] = getSelectedElements();
            boolean selected = selector != null && selector.length != 0;
            if(selector != null)
            {
                for(int i = 0; i < selector.length; i++)
                {
                    if(!(selector[i] instanceof TextElement) || ((TextElement)selector[i]).getPublishVerticalAlignment() == alignment)
                        continue;
                    selected = false;
                    break;
                }
            }
            setState(selected);
        }
        else
            setState(false);
    }
}
