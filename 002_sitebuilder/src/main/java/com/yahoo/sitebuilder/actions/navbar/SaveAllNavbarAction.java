package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

/**
 * Saves every modified open navbar, then queues an update for every open navbar, modified or not,
 * and runs the queue once.
 */
public class SaveAllNavbarAction extends AbstractPageAction {

    public SaveAllNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Page[] pages = NavbarFrame.getInstance().getOpenPages();
            // A null array means there is nothing to save.
            if (pages == null) {
                return;
            }

            int i;

            // Generate the HTML and write it to the disk:
            for (i = 0; i < pages.length; ++i) {
                // Every page open in the navbar frame is expected to be a NavbarPage; any other
                // page type throws here and is reported.
                NavbarPage page = (NavbarPage) pages[i];
                NavbarAsset navbar = page.getNavbarAsset();

                if (page.isModifiedSinceLastSave()) {
                    // Passes false for queueUpdates; the second loop queues all open navbars
                    // instead.
                    SaveNavbarAction.saveNavbarPage(NavbarFrame.getInstance(), page, false);
                }
            }

            // Process update queue:
            for (i = 0; i < pages.length; ++i) {
                NavbarPage page = (NavbarPage) pages[i];
                NavbarAsset navbar = (NavbarAsset) page.getNavbarAsset();
                ApplicationFrame.getInstance().getActiveSite().queueUpdate(navbar);
            }

            ApplicationFrame.getInstance().getActiveSite().performQueuedUpdates(Util.getActiveWindow());
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }
}
