/*
 * Shows the navbar frame for the active site and brings it to the front. Both steps are passed as
 * a callback to ensureSiteOpened rather than run directly.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;

public class NavbarBuilderAction extends AbstractAction {
    public NavbarBuilderAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent e) {
    	final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        applicationFrame.ensureSiteOpened(applicationFrame, new Runnable() {
            public void run() {
                // The active site is read inside the callback, after ensureSiteOpened has run.
                NavbarFrame.show(applicationFrame.getActiveSite());
                NavbarFrame.getInstance().toFront();
            }
        });
    }
}
