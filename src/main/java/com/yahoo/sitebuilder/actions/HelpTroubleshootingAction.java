/*
 * Navigates the help pane to the "online.publishing.troubleshoot" topic, then un-minimizes main
 * panel 7, like every other help action in this package.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpTroubleshootingAction extends AbstractAction {
    public HelpTroubleshootingAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateToHelpTopic("online.publishing.troubleshoot");
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
    }
}
