/*
 * Image asset for a file in the site's local folder: image data, size and cache state all come
 * from the ServerFile wrapping that file. It picks a context menu by window type and builds icons
 * either as thumbnails of the image or as a stock picture icon, through a static helper that any
 * ImageAsset can be passed to.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Graphics2D;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class ImageAssetImpl extends LocalAsset implements ImageAsset
{
	public ImageAssetImpl(Site site, String relativePath)
	{
		super(site, relativePath);
	}

	public Image getImage() throws FilestoreException
	{
		return getBestPath().getImage();
	}

	public Dimension getImageSize() throws FilestoreException
	{
		return getBestPath().getImageSize();
	}

	public boolean imageIsCached()
	{
		return getBestPath().imageIsCached();
	}

	/**
	 * NavbarFrame is tested before ApplicationFrame; any other window gets LocalAsset's stored
	 * key.
	 */
	public String getPopupMenuKey(SiteBuilderWindow window)
	{
		if (window instanceof NavbarFrame)
		{
			return "menu.context.navbarFrame.imageAsset.actions";
		} else if (window instanceof ApplicationFrame)
		{
			return "menu.context.imageAsset.actions";
		} else
		{
			return super.getPopupMenuKey(window);
		}
	}

	/**
	 * Only QUALITY_FAST checks the size; QUALITY_BEST thumbnails at any size. An IOException while
	 * loading falls back to the fast icon, so an unreadable image still shows a stock picture.
	 */
	static Icon getIconForAsset(ImageAsset asset, int size, int quality)
	{
		if (quality == Asset.QUALITY_BEST)
		{
			try
			{
				Image image = Util.createThumbnail(asset.getImage(), size, size);
				// E.g. size 32 and a 32x20 thumbnail: it is drawn at (0, 6) on a transparent 32x32
				// image.
				if (image.getWidth(null) != size || image.getHeight(null) != size)
				{
					// pad non-square image out to maintain consistent sizes
					BufferedImage bimage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = bimage.createGraphics();
					g.drawImage(image, (size - image.getWidth(null)) / 2,
							(size - image.getHeight(null)) / 2, null);
					g.dispose();
					image = bimage;
				}
				return new ImageIcon(image);
			} catch (IOException e)
			{
				e.printStackTrace();
				return getIconForAsset(asset, size, Asset.QUALITY_FAST);
			}
		} else if (quality == Asset.QUALITY_FAST)
		{
			if (size == Asset.SMALL_ICON)
			{
				return Util.getIcon("Picture.gif");
			} else if (size == Asset.LARGE_ICON)
			{
				return Util.getIcon("Picture.gif", "addons");
			} else
			{
				throw new IllegalArgumentException(
						"size must be SMALL_ICON or LARGE_ICON");
			}
		} else
		{
			throw new IllegalArgumentException(
					"quality must be QUALITY_FAST or QUALITY_BEST");
		}
	}

	public Icon getIcon(int size, int quality)
	{
		return getIconForAsset(this, size, quality);
	}
}
