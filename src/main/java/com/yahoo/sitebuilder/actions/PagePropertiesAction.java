/*
 * Action that asks the active page, as given by AbstractPageAction, to show its properties dialog
 * when performed.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Shows the properties dialog of the active page.
 */
public class PagePropertiesAction extends AbstractPageAction {

    public PagePropertiesAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void actionPerformed(ActionEvent e) {
        getActivePage().showPropertiesDialog();
    }
}
