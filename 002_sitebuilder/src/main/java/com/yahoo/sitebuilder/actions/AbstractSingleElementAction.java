/*
 * Enabled only when exactly one element is selected, and that element is kept for
 * getSelectedElement. With none or several selected, the action is disabled and getSelectedElement
 * returns null.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

public abstract class AbstractSingleElementAction extends AbstractElementAction
{
    private Element element;

    public AbstractSingleElementAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
    }

    public void selectedElementsChanged(Element selector[])
    {
        if(selector != null && selector.length == 1)
        {
            setEnabled(true);
            element = selector[0];
        }
        else
        {
            setEnabled(false);
            element = null;
        }
    }

    public Element getSelectedElement()
    {
        return element;
    }
}
