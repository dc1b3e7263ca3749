/*
 * Stores the selected navbar element's position on the page as its navbar's default location, then
 * saves the navbar. After the user confirms, it sets the location and an update flag on the asset
 * and calls SaveNavbarAction.saveNavbarPage. That call gets one Runnable as both its success and
 * failure callback, and the Runnable clears the flag and re-activates the page that was active
 * before. If the save ends in a non-IO exception, neither callback runs and the flag stays set.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSingleElementAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SetLocationAction extends AbstractSingleElementAction {

    public SetLocationAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        Element element = getSelectedElement();

        if (!(element instanceof NavbarElement)) {
            return;
        }

        NavbarElement navbar = (NavbarElement) element;

        // Ignores elements that are not attached to a navbar page.
        if (navbar.getNavbarPage() == null) {
            return;
        }

        NavbarAsset asset = navbar.getNavbarPage().getNavbarAsset();
        int result = JOptionPane.showConfirmDialog((Component) window, Util.msg(
                "navbar.confirm.setLocation", new String[] { asset.getName() }),
                Util.msg("warning"), JOptionPane.YES_NO_OPTION);

        // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so Yes passes this test. No or
        // closing the dialog returns without any change.
        if (result != JOptionPane.OK_OPTION) {
            return;
        }

        Rectangle bounds = element.getElementBounds();
        // The element's top-left corner on the page becomes the stored location; the int casts
        // leave Rectangle's int fields unchanged.
        asset.setDefaultLocation(new Point((int) bounds.x, (int) bounds.y));
        // The update flag is meant to last for this save only; the callback clears it.
        asset.setUpdateLocation(true);
        navbar.getNavbarPage().setModified(true);

        // Captured before the save so the callback can find the open page that shows the same page
        // asset.
        final Page activePage = getActivePage();

        // runs once the save has finished, whether it succeeded or failed
        final Runnable action = new Runnable() {
            public void run() {
                // the location has been saved, so the flag is cleared again
                asset.setUpdateLocation(false);

                // The callback runs on the save thread, so switching the active page is posted to
                // the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                        Page[] pages = getWindow().getOpenPages();

                        for (int i = 0; i < pages.length; i++) {
                            // Matches by page asset identity and activates the first open page
                            // found.
                            if (pages[i].getPageAsset() == activePage.getPageAsset()) {
                                getWindow().setActivePage(pages[i]);

                                break;
                            }
                        }                       
                   } 
                });
            }
        };

        // Passing the same Runnable twice makes cleanup run after a successful save and after a
        // declined retry.
        SaveNavbarAction.saveNavbarPage(getWindow(), navbar.getNavbarPage(),
            true, action, action);
    }
}
