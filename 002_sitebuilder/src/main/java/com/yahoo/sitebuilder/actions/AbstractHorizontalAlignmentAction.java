/*
 * A toggle action that applies one fixed horizontal alignment to every selected text element, and
 * shows as selected when all of them already have it. It listens to "publishHorizontalAlignment"
 * on each selected text element, moving those listeners whenever the selection changes, so the
 * toggle follows changes made elsewhere, including undo. Each application is recorded on the
 * page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.HorizontalAlignmentEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractHorizontalAlignmentAction extends AbstractTextToggleAction
    implements PropertyChangeListener
{

    private int alignment;
    /**
     * The previous selection, whose text elements currently carry this listener. It is kept so
     * those listeners can be detached when the selection changes.
     */
    Element old[];

    public AbstractHorizontalAlignmentAction(SiteBuilderWindow window, String key, int alignment)
    {
        super(window, key);
        this.alignment = alignment;
        setType(79);
    }

    /**
     * Old listeners must be removed before old is replaced. The super call sets the enabled state,
     * which updateState then reads.
     */
    public void selectedElementsChanged(Element selector[])
    {
        if(old != null)
        {
            for(int i = 0; i < old.length; i++)
                if(old[i] instanceof TextElement)
                    old[i].removePropertyChangeListener("publishHorizontalAlignment", this);

        }
        super.selectedElementsChanged(selector);
        if(selector != null)
        {
            for(int i = 0; i < selector.length; i++)
                if(selector[i] instanceof TextElement)
                    selector[i].addPropertyChangeListener("publishHorizontalAlignment", this);

        }
        old = selector;
        updateState();
    }

    public void actionPerformed(ActionEvent e)
    {
        Page page = ((SiteBuilderPageWindow)window).getActivePage();
        // Undo listening on the page is paused while the alignments are set, so the explicit
        // HorizontalAlignmentEdit objects are what get recorded. The finally block resumes
        // listening and adds its result to the undo manager even if an element throws.
        page.stopUndoListening();
        try
        {
            Element selector[] = getSelectedElements();
            for(int i = 0; i < selector.length; i++)
                if(selector[i] instanceof TextElement)
                {
                    TextElement text = (TextElement)selector[i];
                    int oldAlignment = text.getPublishHorizontalAlignment();
                    text.setPublishHorizontalAlignment(alignment);
                    page.getUndoManager().addEdit(new HorizontalAlignmentEdit(text, oldAlignment, alignment));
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
     * The state is selected only when the action is enabled and every text element in the
     * selection already has this alignment; non-text elements are skipped. For example, two text
     * elements aligned this way plus a non-text element give true, but if either text element
     * differs the result is false.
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
                    if(!(selector[i] instanceof TextElement) || ((TextElement)selector[i]).getPublishHorizontalAlignment() == alignment)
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
