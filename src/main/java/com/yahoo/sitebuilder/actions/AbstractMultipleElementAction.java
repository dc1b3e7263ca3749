/*
 * Enabled only when more than one element is selected. A single selection, none, or a null array
 * disables the action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

public abstract class AbstractMultipleElementAction extends AbstractElementAction
{

    public AbstractMultipleElementAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
    }

    public void selectedElementsChanged(Element selector[])
    {
        setEnabled(selector != null && selector.length > 1);
    }
}
