package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

public abstract class AbstractSingleElementAction extends AbstractElementAction {
    /**
     * The currently selected single element.
     */
    protected Element element;

    public AbstractSingleElementAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Does not call super. Enabled only for exactly one element. Zero or several selected elements
     * leave element null, so getSelectedElement returns null.
     */
    public void selectedElementsChanged(Element[] selected) {
        if (selected != null && selected.length == 1) {
            setEnabled(true);
            element = selected[0];
        }
        else {
            setEnabled(false);
            element = null;
        }
    }

    /**
     * Convenience method that returns the currently selected single element.
     *
     * @return the currently selected single element
     */
    public Element getSelectedElement() {
        return element;
    }
}
