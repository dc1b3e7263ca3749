package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Opens the page assets selected in an asset window (site tree, file manager) for editing in the
 * main window.
 */
public class OpenPageAssetAction extends AbstractAction {

    public OpenPageAssetAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().openPages(((SiteBuilderAssetWindow) window).getSelectedAssets());
    }
}
