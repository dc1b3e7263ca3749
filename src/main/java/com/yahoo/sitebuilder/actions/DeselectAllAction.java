package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Implements a command to deselect all elements on the active page.  Deselect
 * all does not de-select the page itself; it just de-selects all the elements
 * on the page.
 */
public class DeselectAllAction extends AbstractPageAction {

    public DeselectAllAction(SiteBuilderWindow window, String key){
        super(window, key);
    }

    /**
     * Only the selection changes; no undo edit is recorded.
     */
    public void actionPerformed(ActionEvent actionEvent){
        Page activePage = this.getActivePage();
        activePage.deselectAll();
    }
}
