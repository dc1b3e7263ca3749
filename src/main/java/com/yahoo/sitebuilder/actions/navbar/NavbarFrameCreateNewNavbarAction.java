/*
 * Checks that the active site has enough visible pages before opening the dialog for creating a
 * new navbar. When invoked from the navbar window at least one page is needed, and from any other
 * window at least two. Otherwise a warning dialog is shown instead.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Creates a new navbar asset / navbar page
 */
public class NavbarFrameCreateNewNavbarAction extends AbstractSiteAction {

    public NavbarFrameCreateNewNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }
    
    public void actionPerformed(ActionEvent actionEvent) {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        Asset assets[] = site.getAssets();
        int pageCount = 0;
        for (int a = 0; a < assets.length; a++) {
            // Only PageAsset entries that are not hidden count. The loop stops once the count
            // passes 2, because no check below looks beyond 2.
            if (assets[a] instanceof PageAsset && ! assets[a].isHidden()) {
                pageCount++;
                if (pageCount > 2)
                    break;
            }
        }
        // Example: with a single visible page, the navbar window opens the dialog, while another
        // window shows navbar.not.enough.page.warning.
        if (this.window instanceof NavbarFrame) {
            if (pageCount > 0) {
                // Both branches cast the owning window to SiteBuilderPageWindow, so the window
                // given to the constructor must be one for the dialog to open.
                CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) this.window);
            } else {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("navbar.no.html.page.warning"),
                                              Util.msg("warning"),
                                              JOptionPane.WARNING_MESSAGE);
            }
        } else {
            if (pageCount >= 2) {
                CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) this.window);
            } else {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("navbar.not.enough.page.warning"),
                                              Util.msg("warning"),
                                              JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
