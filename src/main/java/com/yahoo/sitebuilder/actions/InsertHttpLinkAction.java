package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Action for inserting or editing a link of type http.
 */
public class InsertHttpLinkAction extends InsertLinkAction {

    public InsertHttpLinkAction(SiteBuilderWindow parent, String commandString) {
        super(parent, commandString);
    }

    public void actionPerformed(ActionEvent ae) {
        // Must be set before super runs, so the inherited dialog starts on the http chooser.
        defaultChooserType = "httpChooser";
        super.actionPerformed(ae);
    }
}
