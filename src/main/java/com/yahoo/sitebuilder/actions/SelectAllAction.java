/*
 * Select all: when exactly one text element is selected and in edit mode, all of its text is
 * selected. Otherwise every element on the active page is selected, including when nothing was
 * selected before.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

/**
 * The "Select all" action.
 *
 */
public class SelectAllAction extends AbstractPageAction {

    public SelectAllAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        Element[] elems = page.getSelectedElements();
        if (elems.length == 1 && elems[0] instanceof TextElement &&
                ((TextElement)elems[0]).isEditMode())
            ((TextElement)elems[0]).selectAll();
        else
            page.selectAll();
    }
}
