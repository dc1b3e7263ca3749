package com.yahoo.sitebuilder;

/**
 * HREF whose link string is fixed: an absolute URL, a mailto link, a relative link or a tag. It
 * is the same in every publish context.
 */
public class StaticHREF implements HREF
{
	private String url;

	public StaticHREF(String url)
	{
		this.url = url;
	}

	public String getLinkString(PublishContext context)
	{
		return url;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new Error(e);
		}
	}

	public boolean equals(Object o)
	{
		return o instanceof StaticHREF && url.equals(((StaticHREF) o).url);
	}

	public int hashCode()
	{
		return url.hashCode();
	}
}
