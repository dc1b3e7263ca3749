/*
 * Shows the navbar frame for the application's active site. Unlike NavbarBuilderAction, it neither
 * ensures a site is opened nor brings the frame to the front.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

public class LaunchNavbarAction extends AbstractSiteAction {
    public LaunchNavbarAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }
    
    public void actionPerformed(ActionEvent e) {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        NavbarFrame.show(site);
    }
}
