/*
 * Uses the first asset selected in the site tree as the page background when it is an image, and
 * records an undo edit for the change.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.BackgroundImageEdit;

import java.awt.event.ActionEvent;

/**
 * Sets the page background to the image asset selected in the site panel
 */
public class SetImageAssetAsBackgroundAction extends AbstractPageAction {
	public SetImageAssetAsBackgroundAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent evt) {
		Page page = getActivePage();
		Asset[] assets = ApplicationFrame.getInstance().getSiteTree().getSelectedAssets();
		// Only the first selected asset counts; an asset of any other type leaves the page
		// unchanged.
		if(assets != null && assets[0] instanceof ImageAsset) {
			ImageAsset oldAsset = page.getBackgroundImageAsset();
			page.setBackgroundImageAsset((ImageAsset)assets[0]);
			page.getUndoManager().addEdit(
				new BackgroundImageEdit(
					page,
					oldAsset,
					page.getBackgroundImageAsset()));
		}
        // The application frame is brought to the front whether or not the background changed.
        ApplicationFrame.getInstance().toFront();
	}
}
