/*
 * Navigates the help pane to the "introduction" topic, then un-minimizes main panel 7, as every
 * other help action here does.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpDesignGuidelinesAction extends AbstractAction {
    public HelpDesignGuidelinesAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateToHelpTopic("introduction");
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
    }
}
