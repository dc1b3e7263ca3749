/*
 * Opens the JavaHelp viewer through the application's help broker. CSH.DisplayHelpFromSource picks
 * the topic from the component that fired the event.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractAction;

import java.awt.event.ActionEvent;

import javax.help.CSH;

public class NavbarHelpContentsAction extends AbstractAction {

    public NavbarHelpContentsAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        CSH.DisplayHelpFromSource hlp
            = new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker());
        hlp.actionPerformed(actionEvent);
    }
}
