/*
 * Opens the help table of contents, then un-minimizes main panel 7; the code is the same as
 * HelpContentsAction.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpPanelAction extends AbstractAction {
    public HelpPanelAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateTOC();
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
    }
}
