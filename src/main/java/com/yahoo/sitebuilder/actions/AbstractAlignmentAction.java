/*
 * Enables an alignment toggle when at least one selected element reports isAlignable, and disables
 * it when the selection is null or empty.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

import java.beans.PropertyChangeListener;

public abstract class AbstractAlignmentAction extends AbstractTextToggleAction implements PropertyChangeListener {
    public AbstractAlignmentAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void selectedElementsChanged(Element[] selected) {
        if (selected != null && selected.length >= 1) {
            boolean text = false;
            // The loop stops at the first alignable element. For example, three selected elements
            // where only the second is alignable still enable the action.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i].isAlignable()) {
                    text = true;
                    break;
                }
            }
            setEnabled(text);
        }
        else {
            setEnabled(false);
        }
    }
}
