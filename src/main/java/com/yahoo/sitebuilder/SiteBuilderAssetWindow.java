package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;

/**
 * An interface for windows that work with a selection of assets.
 */
public interface SiteBuilderAssetWindow extends SiteBuilderWindow {
	
	/**
	 * Gets the selected assets.
	 * 
	 * @return selected assets
	 */
	Asset[] getSelectedAssets();
	
	/**
	 * Renames the selected asset.
	 */
	void renameSelectedAsset();
	
	/**
	 * Creates a folder.
	 */
	void createFolder();
}
