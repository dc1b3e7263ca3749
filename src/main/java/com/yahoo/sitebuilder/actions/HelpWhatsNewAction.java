/*
 * Navigates the help pane to the "overview.whatsnew" topic, then un-minimizes main panel 7, as the
 * other help actions do.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpWhatsNewAction extends AbstractAction {
    public HelpWhatsNewAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateToHelpTopic("overview.whatsnew");
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);


    }
}
