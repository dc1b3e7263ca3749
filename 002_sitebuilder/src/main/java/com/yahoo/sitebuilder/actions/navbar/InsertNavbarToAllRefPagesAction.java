/*
 * Inserts a copy of the navbar that is active in the navbar frame into each distinct page that one
 * of its buttons links to. actionPerformed offers to save unsaved navbar changes and then calls
 * insertToAllRefPages. For each linked page asset, a background thread loads the page and then
 * passes the insertion to the Swing event thread. Loading therefore runs off the event thread,
 * while opening pages and inserting the navbar happen on it.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class InsertNavbarToAllRefPagesAction extends AbstractPageAction {
    public InsertNavbarToAllRefPagesAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    /**
     * Returns before any page has changed, because each insertion runs later on the event thread,
     * in whatever order the loader threads finish.
     */
    public static void insertToAllRefPages(final NavbarPage navbarPage, final Component dialogParent) {
        navbarPage.getNavbarAsset();
        ArrayList pageAssets = new ArrayList();
        Element[] elements = navbarPage.getElements();
		for (int i = 0; i < elements.length; i++) {
		    // Every element is cast to NavbarButton, so the navbar page is expected to hold only
		    // buttons.
		    NavbarButton navbarButton = (NavbarButton)elements[i];
			if (navbarButton.getLinkAsset() instanceof PageAsset) {
			    final PageAsset pageAsset = (PageAsset)navbarButton.getLinkAsset();
			    // The list of assets already handled makes a page that is linked from buttons 1
			    // and 3 get the navbar only once; contains matches by equals.
			    if(!pageAssets.contains(pageAsset)) {
			        pageAssets.add(pageAsset);
				    (new Thread() {
	                    public void run() {
	                        try {
	                            final Page page = pageAsset.getPage(false, false, dialogParent);
	                            SwingUtilities.invokeLater(new Runnable() {
	                                public void run() {
	                                    // A page that was not already open is added to the
	                                    // application frame before the navbar goes into it.
	                                    if (!pageAsset.isOpen()) {
	                                        ApplicationFrame.getInstance().addPage(page);
	                                    }
	                                    InsertNavbarToPageAction.addNavbarToPage(navbarPage, page);
	                                }
	                            });
	                        } catch (IOException ioe) {
	                            // A load failure is reported for that page only, and the other
	                            // loader threads carry on.
	                            Util.reportException(ioe);
	                        }
	                    }
	                }).start();
			    }
			}
		}
    }
    
    public void actionPerformed(ActionEvent e) {
        try {
            NavbarPage navbarPage = (NavbarPage)NavbarFrame.getInstance().getActivePage();
            
            if (navbarPage.isModifiedSinceLastSave()) {
                int ret = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.save.first", new String[] {navbarPage.getPageFileName()}), Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);
                // Cancel, or closing the dialog, stops here with nothing saved or inserted.
                if (ret != JOptionPane.OK_OPTION) {
                    return;
                }
                // The save action is invoked directly, with a null event, before any insertion
                // starts.
                Util.getAction(window, "saveNavbar").actionPerformed(null);
            }
            insertToAllRefPages(navbarPage, (Component)window);
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }
}
