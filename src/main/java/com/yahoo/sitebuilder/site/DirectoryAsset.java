package com.yahoo.sitebuilder.site;

/**
 * DirectoryAssets are Assets which can contain other Assets
 */
public interface DirectoryAsset extends Asset
{
	public String getRelativePath();

	/**
	 * Returns only direct children, not deeper descendants.
	 */
	public RelativePathAsset[] list();
}
