package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

/**
 * Inserts the single selected navbar asset into the active page. The constructor rejects any
 * window that is not a SiteBuilderAssetWindow.
 */
public class InsertNavbarAssetAction extends AbstractPageAction {

    /**
     * Create a new InsertNavbarAssetAction for the given window and name.
     *
     * @param window  The window containing this action.
     * @param name    The name of the action.
     */
    public InsertNavbarAssetAction(SiteBuilderWindow window, String name) {
        super(window, name);
        // This class is only valid in the SiteBuilderAssetWindow
        if (!(window instanceof SiteBuilderAssetWindow))
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
    }

    /**
     * Insert the selected navbar asset into the active page.
     *
     * @param e The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        Asset[] selectedAssets = ((SiteBuilderAssetWindow) window).getSelectedAssets();
        // No selection, or more than one asset, does nothing.
        if (selectedAssets.length != 1)
            return;
        // A selected asset that is not a NavbarAsset throws ClassCastException.
        final NavbarAsset asset = (NavbarAsset) selectedAssets[0];

        // Captured now, so the insert goes to the page active when the command ran, even if
        // another page becomes active during loading.
        final Page page = this.getActivePage();
        final NavbarElement element = new NavbarElement();

        // The element is inserted only from the runnable loadNavbar calls after the content is
        // loaded.
        element.loadNavbar(asset, new Runnable() {
            public void run() {
                // Come back into the event dispatch thread (this is being
                // called as an onSuccess runnable after loading the navbar
                // content from the asset).
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        page.insertNavbar(element);
                    }
                });
            }
        });
    }
}
