/*
 * Link for an asset held in the site: for remote or debug-mode publishing it links relative to the
 * publish context, otherwise to the asset's local file URL, falling back to its server file URL.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.RelativePathHREF;
import com.yahoo.sitebuilder.Util;

import java.io.IOException;

/**
 * an HREF implementation that encapsulates the behavior of HREFs to site-owned
 * assets
 */
public class AssetHREF extends RelativePathHREF
{
	private RelativePathAsset asset;

	AssetHREF(RelativePathAsset asset)
	{
		super(asset.getRelativePath());
		this.asset = asset;
	}

	public Asset getAsset()
	{
		return asset;
	}

	/**
	 * Assigns the inherited relativePath before delegating, so the context's path stays set for
	 * later calls; any exception yields null.
	 */
	public String getLinkString(PublishContext context)
	{
		try
		{
			if (context != null)
			{
				if (!context.isLocal() || Util.isDebugMode())
				{
					relativePath = context.getRelativePath(asset);
					return super.getLinkString(context);
				}
			}
			return getLocalAbsoluteLinkString();
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getLocalAbsoluteLinkString()
	{
		try
		{
			return asset.getLocalPath().getCanonicalFile().toURL().toString();
		} catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				return asset.getBestPath().getURL().toString();
			} catch (Exception f)
			{
				f.printStackTrace();
				return null;
			}
		}
	}
}
