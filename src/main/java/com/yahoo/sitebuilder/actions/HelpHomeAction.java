/*
 * Calls navigateHome(true) on the help pane, then un-minimizes main panel 7, like the other help
 * actions.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpHomeAction extends AbstractAction {
    public HelpHomeAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateHome(true);
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
    }
}
