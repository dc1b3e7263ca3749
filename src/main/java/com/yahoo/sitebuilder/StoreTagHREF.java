package com.yahoo.sitebuilder;

/**
 * HREF to one field of a store product, written as the store catalog tag that the store server
 * replaces when the page is served.
 */
public class StoreTagHREF implements HREF
{
	private String productId;

	private String productField;

	public StoreTagHREF(String productId, String productField)
	{
		this.productId = productId;
		this.productField = productField;
	}

	/**
	 * The same in every context; the html Importer parses this form back into a StoreTagHREF.
	 */
	public String getLinkString(PublishContext context)
	{
		return "<!--#ystore_catalog id=\"" + productId + "\" field=\""
				+ productField + "\" format=\"text\"-->";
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
		return o instanceof StoreTagHREF
				&& getLinkString(null).equals(((StoreTagHREF) o).getLinkString(null));
	}

	public int hashCode()
	{
		return getLinkString(null).hashCode();
	}
}
