package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.site.Asset;

import java.awt.event.ActionEvent;

/**
 * Renames the currently-selected local SiteBuilder asset.
 */
public class RenameLocalAssetAction
    extends AbstractSiteAction {

    /**
     * Initialize a new rename asset action.
     */
    public RenameLocalAssetAction(SiteBuilderWindow window, String name) {
        super(window, name);

        // This check has to follow the super call. It guarantees that the casts to
        // SiteBuilderAssetWindow in actionPerformed succeed.
        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
        }
    }

    /**
     * Renames the selected asset if exactly one asset is selected.
     */
    public void actionPerformed(ActionEvent e) {
        // With zero or several assets selected, nothing happens.
        Asset[] selectedAssets = ((SiteBuilderAssetWindow)window).getSelectedAssets();

        /* Only one asset can be selected to perform a rename. */
        if (selectedAssets.length == 1) {
            ((SiteBuilderAssetWindow)window).renameSelectedAsset();
        }
    }
}
