package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

/**
 * Saves every modified open navbar; each save then updates the pages that show that navbar.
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
                    // The save updates the pages that show the navbar once its file is written,
                    // on its worker thread, as pages are loaded off the event thread.
                    SaveNavbarAction.saveNavbarPage(NavbarFrame.getInstance(), page, true);
                }
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }
}
