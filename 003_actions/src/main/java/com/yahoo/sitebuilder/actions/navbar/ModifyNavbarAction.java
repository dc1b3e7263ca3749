/*
 * Action for editing a navbar asset selected in an asset window. It hands the selected asset to a
 * background thread, which loads the page and routes it either to the create dialog or to the
 * navbar frame.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

public class ModifyNavbarAction extends AbstractSiteAction {
    public ModifyNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);

        // Checked up front because actionPerformed casts the window to read its selected assets.
        if(!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
        }
    }

    public void actionPerformed(ActionEvent e) {
        Asset[] assets = ((SiteBuilderAssetWindow)window).getSelectedAssets();
        // With zero or several assets selected nothing happens, and a single selection that is not
        // a NavbarAsset fails the cast.
        if(assets.length == 1) {
            final NavbarAsset asset = (NavbarAsset)assets[0];
            //the navbar page is loaded and opened off the event thread
            Thread thread = new ModifyNavbarAction$1(this, ApplicationFrame.THREAD_GROUP, "ModifyNavbar", asset);
            thread.start();
        }
    }
}
