package com.yahoo.sitebuilder.site;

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
}
