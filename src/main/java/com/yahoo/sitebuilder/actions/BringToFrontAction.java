/*
 * Moves the single selected element to the front of its page's order and adds a ZOrderEdit holding
 * its position before and after, so the move can be undone.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.event.ActionEvent;

public class BringToFrontAction extends AbstractSingleElementAction {
    
    public BringToFrontAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    public void actionPerformed(ActionEvent e) {
        Element element = getSelectedElement();
        Page page = element.getPage();
        int old = page.getPosition(element);
        page.moveToFront(element);
        // The new position is read back after the move rather than assumed.
        page.getUndoManager().addEdit(new ZOrderEdit(element, old, page.getPosition(element)));
    }
    
}
