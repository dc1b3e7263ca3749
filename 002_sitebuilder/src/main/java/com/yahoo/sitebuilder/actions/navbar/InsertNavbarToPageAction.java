/*
 * Inserts a copy of a navbar page into a target page as a NavbarElement. The action offers to save
 * unsaved navbar changes and then targets the application frame's active page. The two-argument
 * addNavbarToPage is the step that the all-pages and referenced-pages actions call for each page.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.NavbarElement;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class InsertNavbarToPageAction extends AbstractHTMLPageAction {
    public InsertNavbarToPageAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            NavbarPage navbarPage = (NavbarPage)getActivePage();
            // With no active page there is nothing to insert.
            if(navbarPage == null) return;
            if (navbarPage.isModifiedSinceLastSave()) {
                int ret = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.save.first", new String[] {navbarPage.getPageFileName()}), Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);
                if (ret != JOptionPane.OK_OPTION) {
                    return;
                }
                Util.getAction(window, "saveNavbar").actionPerformed(null);
            }
            addNavbarToPage(navbarPage);
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    public static void addNavbarToPage(NavbarPage navbarPage) {
        // The target is the application frame's active page, not the navbar page that was read
        // through getActivePage.
        Page page = ApplicationFrame.getInstance().getActivePage();
        addNavbarToPage(navbarPage, page);
    }

    public static void addNavbarToPage(NavbarPage navbarPage, Page activePage) {
        // The element wraps a clone rather than the navbar page itself, so each insertion holds
        // its own NavbarPage object.
        NavbarElement navbarElement = new NavbarElement((NavbarPage)navbarPage.clone());
        activePage.insertNavbar(navbarElement);
    }
}
