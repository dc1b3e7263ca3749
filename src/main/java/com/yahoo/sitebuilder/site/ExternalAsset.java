/*
 * Asset standing for a link outside the site: it wraps an HREF, has no local or server file, is
 * not publishable and so counts as a system asset, and is identified and compared by its HREF.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ServerFile;

import java.io.File;

public class ExternalAsset extends AbstractAsset
{
	private HREF href;

	public ExternalAsset(Site parent, String staticURL)
	{
		this(parent, new StaticHREF(staticURL));
	}

	public ExternalAsset(Site parent, HREF href)
	{
		super(parent);
		this.href = href;
	}

	public String getDescriptor()
	{
		return href.getLinkString(null);
	}

	public File getLocalPath()
	{
		return null;
	}

	public HREF getHREF()
	{
		return href;
	}

	public ServerFile getBestPath()
	{
		return null;
	}

	public boolean isPublishable()
	{
		return false;
	}

	public String getAssetID()
	{
		String name = Util.changestr("com.yahoo.sitebuilder.site.", getClass()
				.getName(), "%");
		return name + ":" + getHREF().getLinkString(null);
	}

	public int hashCode()
	{
		return href.hashCode();
	}

	/**
	 * Requires the exact same class, so an ExternalAsset and an ExternalImageAsset with equal
	 * HREFs are not equal.
	 */
	public boolean equals(Object o)
	{
		return (getClass() == o.getClass())
				&& href.equals(((ExternalAsset) o).getHREF());
	}
}
