/*
 * Opens the help table of contents, then calls setPanelMinimized(7, false), the same panel every
 * help action in this package restores.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpContentsAction extends AbstractAction {
    public HelpContentsAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateTOC();
        // 7 is the help panel
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
    }
}
