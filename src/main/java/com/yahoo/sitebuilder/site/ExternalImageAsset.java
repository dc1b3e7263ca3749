/*
 * Image asset for a picture at an outside URL: each getImage call fetches it anew through the AWT
 * toolkit, while its size is read through a ServerFile on the url filestore.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

public class ExternalImageAsset extends ExternalAsset implements ImageAsset
{
	public ExternalImageAsset(Site parent, String staticURL)
	{
		this(parent, new StaticHREF(staticURL));
	}

	public ExternalImageAsset(Site parent, HREF href)
	{
		super(parent, href);
	}

	public Image getImage() throws IOException
	{
		// The link text with no context must parse as a URL, or MalformedURLException, an
		// IOException, is thrown; Util.waitFor is called on the image before it is returned.
		URL url = new URL(getHREF().getLinkString(null));
		Image img = Toolkit.getDefaultToolkit().createImage(url);
		Util.waitFor(img);
		return img;
	}

	/**
	 * Read through the url filestore, which caches the size.
	 */
	public Dimension getImageSize() throws IOException
	{
		return new ServerFile("@url:/" + getHREF().getLinkString(null)).getImageSize();
	}

	/**
	 * getImage always loads a new image, so it is never cached.
	 */
	public boolean imageIsCached()
	{
		return false;
	}
}
