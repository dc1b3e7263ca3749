/*
 * Enables an element action only when the selection is non-empty and every selected element is
 * linkable.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

public abstract class AbstractLinkableAction extends AbstractElementAction {
    public AbstractLinkableAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void selectedElementsChanged(Element[] selected) {
        super.selectedElementsChanged(selected);
        if (selected != null && selected.length > 0) {
            // A single non-linkable element disables the action. For example, two linkable
            // elements plus one non-linkable element leave it disabled, which overrides whatever
            // the superclass set.
            for (int i = 0; i < selected.length; i++) {
                if (!(selected[i].isLinkable())) {
                    setEnabled(false);
                    return;
                }
            }
            setEnabled(true);
        }
        else {
            setEnabled(false);
        }
    }
}
