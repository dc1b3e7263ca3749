package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Point;

/** Represents a store "view cart" image link on a page.
 *
 */
class HTMLStoreViewCart extends HTMLObject
{
    private String src;
    private String altText;
    private String link;
    private String linkTarget;

    private ImageAsset imageAsset;
    private ImageAsset mouseOverImageAsset;

    /**
     * These hold the fixed image size and shadow HTMLObject's private width and height; getWidth
     * and getHeight still return the laid-out values.
     */
    private int width;
    private int height;

    /** Constructs an image with the given properties.
     */
    public HTMLStoreViewCart(String src, String altText, int width, int height, Attributes attributes)
    {
        super(attributes);
        this.src = src;
        this.altText = altText;
        this.width = width;
        this.height = height;
        link = attributes.getLinkString();
        linkTarget = attributes.getLinkTarget();
    }

    /** Gets the image asset for this image.
     */
    public ImageAsset getImageAsset()
    {
        return imageAsset;
    }

    /** Sets the image asset for this image.
     */
    public void setImageAsset(ImageAsset imageAsset)
    {
        this.imageAsset = imageAsset;
    }

    /** Gets the mouse over image asset for this image.
     */
    public ImageAsset getMouseOverImageAsset()
    {
        return mouseOverImageAsset;
    }

    /** Sets the mouse over image asset for this image.
     */
    public void setMouseOverImageAsset(ImageAsset mouseOverImageAsset)
    {
        this.mouseOverImageAsset = mouseOverImageAsset;
    }

    /** Gets the image source URL.
     *
     *  @return The image source
     */
    public String getSrc()
    {
        return src;
    }

    /** Gets the alt text value.
     */
    public String getAltText()
    {
        return altText;
    }

    /** Gets the link.
     */
    public String getLinkString()
    {
        return link;
    }

    /** Gets the link target.
     */
    public String getLinkTarget()
    {
        return linkTarget;
    }

    /**
     * The image cannot shrink, so the minimum is its fixed width.
     */
    protected int computeMinimumWidth()
    {
        return width;
    }

    /**
     * Ignores the available width; the preferred width is always the fixed width.
     */
    protected int computePreferredWidth(int width)
    {
        return getMinimumWidth();
    }

    /**
     * Must not be -1, because setHeight asserts against the uncomputed marker.
     */
    public void doLayout()
    {
        // height is fixed
        setHeight(height);
    }

    /** Gets the absolute position of this object on the page.
     */
    public Point getAbsolutePosition()
    {
        // Same sum of ancestor offsets as HTMLObject.getAbsolutePosition.
        int x = getX();
        int y = getY();
        HTMLContainer parent = getParent();
        while (parent != null)
        {
            x += parent.getX();
            y += parent.getY();
            parent = parent.getParent();
        }

        return new Point(x, y);
    }
}
