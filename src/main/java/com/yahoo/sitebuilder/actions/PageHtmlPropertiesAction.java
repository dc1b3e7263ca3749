package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Shows the HTML properties dialog of the active page.
 */
public class PageHtmlPropertiesAction extends AbstractPageAction {

    public PageHtmlPropertiesAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void actionPerformed(ActionEvent e) {
        getActivePage().showHtmlPropertiesDialog();
    }
}
