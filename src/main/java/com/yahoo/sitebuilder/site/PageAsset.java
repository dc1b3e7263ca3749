/*
 * Contract for site assets that hold a page, letting callers load the Page with databound and
 * proofing options, read or save its thumbnail, and pin a dependency list for the next publish;
 * several of these can throw IOException.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.Page;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public interface PageAsset extends Asset
{
	/** sets a dependency list to use until this Asset is next published. */
	public void setCachedDependencies(Asset[] dependencies);

	public String getRelativePath();

	public File getLocalPath();

	public int getType() throws IOException;

	public boolean isOpen();

	public Page getPage(boolean databound, boolean proofing, Component parent)
			throws IOException;

	public Image getThumbnail() throws IOException;

	public Image getThumbnail(int width, int height) throws IOException;

	public void saveThumbnail(BufferedImage image) throws IOException;
}
