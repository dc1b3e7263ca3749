/*
 * Preselects the "otherChooser" type in the inherited link action, then runs InsertLinkAction's
 * insertion; the field is set again on every invocation.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class InsertOtherLinkAction extends InsertLinkAction {

    public InsertOtherLinkAction(SiteBuilderWindow parent, String commandString) {
        super(parent, commandString);
    }

    public void actionPerformed(ActionEvent ae) {
        defaultChooserType = "otherChooser";
        super.actionPerformed(ae);
    }

}
