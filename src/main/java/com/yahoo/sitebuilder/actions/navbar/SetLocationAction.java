/*
 * Records the selected navbar element's current position as its asset's default location, then
 * saves the navbar. After the user confirms, the element's origin is converted to page coordinates
 * and stored on the NavbarAsset with the update-location flag set. The navbar is then saved
 * through SaveNavbarAction.saveNavbarPage. A single callback, used for both success and failure,
 * clears the flag and reactivates the page that was active.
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

    public void actionPerformed(ActionEvent actionEvent) {
        Element el = getSelectedElement();
        // Only a navbar element that belongs to a navbar page qualifies; anything else returns
        // silently.
        if (!(el instanceof NavbarElement))
            return;
        final NavbarElement navbar = (NavbarElement)el;
        if (navbar.getNavbarPage() == null)
            return;
        NavbarAsset asset = navbar.getNavbarPage().getNavbarAsset();
        int option = JOptionPane.showConfirmDialog((Component) this.window,
                             Util.msg("navbar.confirm.setLocation",
                                      new String[] { asset.getName() }),
                             Util.msg("warning"),
                             JOptionPane.YES_NO_OPTION);
        // OK_OPTION equals YES_OPTION, so only a Yes answer continues.
        if (option != JOptionPane.OK_OPTION)
            return;
        Rectangle b = el.getElementBounds();
        final Page activePage = getActivePage();
        // Element bounds are relative to the element's parent, and conversion gives page
        // coordinates. For example, origin (10,20) in a parent placed at (100,50) becomes
        // (110,70).
        Point location = SwingUtilities.convertPoint(el.getParent(), b.x, b.y, activePage);
        asset.setDefaultLocation(location);
        asset.setUpdateLocation(true);
        navbar.getNavbarPage().setModified(true);
        final NavbarAsset updatedAsset = asset;

        // Runs on the save worker thread. The same runnable is passed as both callbacks, so the
        // update flag is cleared even when the save fails.
        Runnable r =  new Runnable() {
                public void run() {
                    updatedAsset.setUpdateLocation(false);

                    // Activation is posted to the event thread. It makes active again the open
                    // page whose asset matches the page that was active when the action started.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Page p[] = getWindow().getOpenPages();
                                for (int i = 0; i < p.length; i++) {
                                    if (p[i].getPageAsset() == activePage.getPageAsset()) {
                                        getWindow().setActivePage(p[i]);
                                        break;
                                    }
                                }
                            }
                        });

                }
            };

        SaveNavbarAction.saveNavbarPage(getWindow(), navbar.getNavbarPage(), true, r, r);
    }
}
