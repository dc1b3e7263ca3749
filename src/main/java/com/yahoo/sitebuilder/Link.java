package com.yahoo.sitebuilder;

/**
 * A link: the HREF it points to plus the window or frame it opens in. A null or empty target
 * means the same window.
 */
public class Link implements Cloneable
{
	private HREF href;

	private String target;

	public Link(HREF href)
	{
		this(href, null);
	}

	public Link(HREF href, String target)
	{
		this.href = href;
		this.target = target;
	}

	public HREF getHREF()
	{
		return href;
	}

	public String getTarget()
	{
		return target;
	}

	/**
	 * The HREF is cloned too, so the copy shares no mutable state with this link.
	 */
	public Object clone()
	{
		try
		{
			Link result = (Link) super.clone();
			result.href = (HREF) href.clone();
			return result;
		} catch (CloneNotSupportedException e)
		{
			throw new Error(e);
		}
	}

	/**
	 * Equal when the HREFs are equal and the targets match, null and "" counting as the same.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof Link))
		{
			return false;
		}
		Link link = (Link) o;
		return href.equals(link.href) && getTargetName().equals(link.getTargetName());
	}

	public int hashCode()
	{
		return href.hashCode() ^ getTargetName().hashCode();
	}

	private String getTargetName()
	{
		return target != null ? target : "";
	}
}
