/*
 * Inserts a copy of the navbar that is active in the navbar frame into every visible page asset of
 * the active site. After an optional confirm-and-save, one background thread per page asset loads
 * the page. The event thread then opens that page if needed and inserts the navbar through
 * InsertNavbarToPageAction.addNavbarToPage.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class InsertNavbarToAllPagesAction extends AbstractPageAction {
    public InsertNavbarToAllPagesAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public static void insertToAllPages(final NavbarPage navbarPage, final Component dialogParent) {
        navbarPage.getNavbarAsset();
        final Site site = ApplicationFrame.getInstance().getActiveSite();
		// Only visible assets are scanned, and assets that are not pages are skipped.
		Asset[] assets = site.getVisibleAssets();
		for (int i = 0; i < assets.length; i++) {
			if (assets[i] instanceof PageAsset) {
			    final PageAsset pageAsset = (PageAsset)assets[i];
			    (new Thread() {
                    public void run() {
                        try {
                            final Page page = pageAsset.getPage(false, false, dialogParent);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // isOpen is checked on the event thread, at insertion time,
                                    // not when the load started.
                                    if (!pageAsset.isOpen()) {
                                        ApplicationFrame.getInstance().addPage(page);
                                    }
                                    InsertNavbarToPageAction.addNavbarToPage(navbarPage, page);
                                }
                            });
                        } catch (IOException ioe) {
                            // An IOException is reported for that page alone, and the other pages
                            // still get the navbar.
                            Util.reportException(ioe);
                        }
                    }
                }).start();
			}
		}
    }
    
    public void actionPerformed(ActionEvent e) {
        try {
            // A null active page fails at isModifiedSinceLastSave, and the catch below reports it.
            NavbarPage navbarPage = (NavbarPage)NavbarFrame.getInstance().getActivePage();
            
            if (navbarPage.isModifiedSinceLastSave()) {
                int ret = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.save.first", new String[] {navbarPage.getPageFileName()}), Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);
                if (ret != JOptionPane.OK_OPTION) {
                    return;
                }
                // The save action is run with a null event before insertion begins.
                Util.getAction(window, "saveNavbar").actionPerformed(null);
            }
            insertToAllPages(navbarPage, (Component)window);
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }
}
