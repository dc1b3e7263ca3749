package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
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
 * The CreateNewNavbarAction provides support creating a new navbar
 */
public class CreateNewNavbarAction extends AbstractSiteAction {

    /**
     * Create a new CreateNewNavbarAction for the given window and name.
     *
     * @param window  the containing window
     * @param name    the action label
     */
    public CreateNewNavbarAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Create the new navbar.
     *
     * @param e The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // Count the visible pages of the site, stopping after three
        final Site site = ApplicationFrame.getInstance().getActiveSite();
        // Assumes an active site; a null site throws here.
        Asset[] assets = site.getAssets();
        int pageFound = 0;
        for (int i = 0; i < assets.length; i++) {
            // The short-circuit counts only visible page assets, and the loop stops at the third,
            // so pageFound is 0 to 3. Example: five visible pages give 3.
            if ( assets[i] instanceof PageAsset && !assets[i].isHidden()
            && ++pageFound > 2 )
                break;
        }

        // The NavbarFrame needs one page, other windows need two
        if (window instanceof NavbarFrame) {
            // Inside the NavbarFrame one visible page is enough.
            if (pageFound > 0)
                CreateNewNavbarDialog.showDialog();
            else
                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("navbar.no.html.page.warning"),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
        }
        else {
            // Any other window needs at least two visible pages.
            if (pageFound >= 2)
                CreateNewNavbarDialog.showDialog();
            else
                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("navbar.not.enough.page.warning"),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
        }
    }
}
