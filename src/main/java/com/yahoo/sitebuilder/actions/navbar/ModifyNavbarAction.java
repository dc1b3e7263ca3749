/*
 * Starts a ModifyNavbarThread for the navbar asset selected in an asset window, so the navbar
 * loads off the event thread. The constructor rejects any other kind of window, which lets
 * actionPerformed cast without a check.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

public class ModifyNavbarAction extends AbstractSiteAction {
    public ModifyNavbarAction(SiteBuilderWindow window, String id) {
        super(window, id);
        if(!(window instanceof SiteBuilderAssetWindow))
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
    }
    
    public void actionPerformed(ActionEvent e) {
        Asset[] selection = ((SiteBuilderAssetWindow)window).getSelectedAssets();
        // No selection, or several selected assets, does nothing. A single selection must be a
        // NavbarAsset, or the cast throws.
        if (selection.length == 1) {
        	NavbarAsset navbarAsset = (NavbarAsset)selection[0];
        	(new ModifyNavbarThread(this, navbarAsset)).start();
        }
    }
}
