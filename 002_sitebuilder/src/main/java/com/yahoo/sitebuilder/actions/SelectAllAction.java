/*
 * Routes Select All either to every element on the page or, when one text element is being edited,
 * to the text inside it.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

public class SelectAllAction extends AbstractPageAction {
	public SelectAllAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

    /**
     * Responds to the Select All menu item.
     */
	public void actionPerformed(ActionEvent evt) {
        Page page = getActivePage();
        Element[] selected = page.getSelectedElements();
        // An empty selection, several selected elements, a non-text element or a text element not
        // in edit mode all fall through to selecting every element on the page.
        if(selected.length != 1 ||
           !(selected[0] instanceof TextElement) ||
           !((TextElement)selected[0]).isEditMode()) {
            page.selectAll();
        } else {
            // Select all text in edit mode
            ((TextElement)selected[0]).selectAll();
        }
	}
}
