/*
 * Image asset whose pixels come from the URL of its virtual location: each image query asks the
 * ServerFile from getBestPath for the image, its size or its cache state. It always reports itself
 * as a system image, picks its context menu from the window showing it, and shares its icon logic
 * with ImageAssetImpl.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Dimension;
import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;

class VirtualLocalImageAsset extends VirtualLocalAsset implements ImageAsset {

    public VirtualLocalImageAsset(Site site, String relativePath) {
    	// With no URL given, the actual location is left null.
    	this(site, relativePath, null);
    }
    
    public VirtualLocalImageAsset(Site site, String relativePath, URL actualLocation) {
        super(site, relativePath, actualLocation);
    }

    /**
     * Virtual images are always system images.
     */
	public boolean isSystem() {
		return (true);
	}



	// -----------------------------------------------------------------------------
	//	ImageAsset interface
	// -----------------------------------------------------------------------------
	public Image getImage() throws FilestoreException {
		// A fresh ServerFile is built from the URL on every call.
		return getBestPath().getImage();
	}

	public Dimension getImageSize() throws FilestoreException {
		return getBestPath().getImageSize();
	}

	public boolean imageIsCached() {
		return getBestPath().imageIsCached();
	}

	// -----------------------------------------------------------------------------
	//	Asset interface
	// -----------------------------------------------------------------------------
	public String getPopupMenuKey(SiteBuilderWindow window) {
		if (window instanceof NavbarFrame){
			return "menu.context.navbarFrame.virtualImageAsset.actions";
		} else if (window instanceof FileManager) {
			// The file manager gets the generic virtual-asset menu key from VirtualLocalAsset.
			return super.getPopupMenuKey(window);
		} else {
			// In other windows, images under /clipart/backgrounds get a background-specific menu;
			// the prefix test also matches names such as /clipart/backgroundsX.
			if (getRelativePath().startsWith("/clipart/backgrounds")) {
				return ("menu.context.virtualImageAsset.background.actions");
			} else {
				return ("menu.context.virtualImageAsset.actions");
			}
		}
	}
	
	public Icon getIcon(int size, int quality) {
		return ImageAssetImpl.getIconForAsset(this, size, quality);
	}
}
