/*
 * Enabled only when the selection holds exactly one element and that element implements Linkable.
 * Any other selection, including none, disables the action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.Linkable;

public abstract class AbstractLinkableAction extends AbstractElementAction
{
    public AbstractLinkableAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
    }

    public void selectedElementsChanged(Element selector[])
    {
        setEnabled(selector != null && selector.length == 1 && (selector[0] instanceof Linkable));
    }
}
