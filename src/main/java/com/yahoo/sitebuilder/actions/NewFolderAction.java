/*
 * Creates a folder through the asset window that owns the action. The constructor rejects any
 * other window type, so the cast in actionPerformed cannot fail.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class NewFolderAction extends AbstractAction {
    public NewFolderAction(SiteBuilderWindow window, String id) {
        super(window, id);

        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
        }
    }

    public void actionPerformed(ActionEvent evt) {
        SiteBuilderAssetWindow w = (SiteBuilderAssetWindow)window;

        w.createFolder();
    }
}
