/*
 * Navigates the help pane to the "overview" topic, then un-minimizes main panel 7, as the other
 * help actions do.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HelpUserGuideAction extends AbstractAction {

	public HelpUserGuideAction(SiteBuilderWindow sbw, String key) {
		super(sbw, key);
	}

	public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getHelpPane().navigateToHelpTopic("overview");
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
	}
}
