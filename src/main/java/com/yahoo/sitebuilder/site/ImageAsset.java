package com.yahoo.sitebuilder.site;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

/**
 * an Asset that can provide its contents as an Image
 */
public interface ImageAsset extends Asset
{
	/**
	 * Reading the image may touch the filestore or network, so it can fail with IOException.
	 */
	public Image getImage() throws IOException;

	/**
	 * The pixel size of the image, which may be known without loading the image.
	 */
	public Dimension getImageSize() throws IOException;

	/**
	 * True when the image is held in the image cache, so callers must not flush it.
	 */
	public boolean imageIsCached();
}
