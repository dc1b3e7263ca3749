/*
 * Tracks the selected elements of the window's active page. When the active page changes, one
 * reusable listener is moved from the old page to the new one, and every "selectedElements" change
 * on that page is cached and passed to selectedElementsChanged. Subclasses override
 * selectedElementsChanged to set their enabled state from the selection; by default any non-empty
 * selection enables the action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for actions that operate on the selected elements of a
 * page.
 */
public abstract class AbstractElementAction extends AbstractPageAction
{

    private Page oldPage;
    private Element selectedElements[];
    private PropertyChangeListener listener;

    public AbstractElementAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
        Page page = getActivePage();
        if(page != null)
            selectedElementsChanged(page.getSelectedElements());
        else
            selectedElementsChanged(null);
    }

    /**
     * A repeat of the current page is ignored. Otherwise the listener is detached from the
     * previous page and attached to the new one, and the new page's current selection is reported
     * (null when there is no page).
     */
    public final void activePageChanged(Page newPage)
    {
        if(newPage != oldPage)
        {
            if(oldPage != null)
                oldPage.removePropertyChangeListener(listener);
            if(newPage != null)
            {
                // The listener is created once and reused, so the same instance can later be
                // removed from the page it was added to.
                if(listener == null)
                    listener = new PropertyChangeListener() {

                        public void propertyChange(PropertyChangeEvent e)
                        {
                            if("selectedElements".equals(e.getPropertyName()))
                            {
                                selectedElements = (Element[])(Element[])e.getNewValue();
                                selectedElementsChanged(selectedElements);
                            }
                        }

                    }
;
                newPage.addPropertyChangeListener(listener);
            }
            oldPage = newPage;
            selectedElements = newPage != null ? newPage.getSelectedElements() : null;
            selectedElementsChanged(selectedElements);
        }
    }

    /**
     * The default rule: a null or empty selection disables the action.
     */
    public void selectedElementsChanged(Element selector[])
    {
        setEnabled(selector != null && selector.length > 0);
    }

    protected final Element[] getSelectedElements()
    {
        return selectedElements;
    }
}
