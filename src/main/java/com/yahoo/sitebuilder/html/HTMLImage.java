package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;

/**
 * Represents an image or graphic to be inserted into the HTML code.
 *
 */
class HTMLImage extends HTMLObject
{
  private String src;
  private String link;
  private String linkTarget;
  private int width;
  private int height;
  /**
   * Null until setImageAsset is called.
   */
  private ImageAsset imageAsset;
  private String altText;
  private ImageAsset mouseOverImageAsset;


  /**
   * Constructs an image with the given source, alternative text and width/height
   * information.  The link is taken from the current attributes.
   *
   * @param src URL (maybe relative) of the image.
   * @param altText Alternative text for the image.
   * @param width Width of the image in pixels.
   * @param height Height of the image in pixels.
   * @param attributes State associated with some text currently being laid out
   * on to which this image can be placed.
   */
  public HTMLImage(String src, String altText, int width, int height, Attributes attributes)
  {
    super(attributes);
    this.src = src;
    this.altText = altText;
    this.width = width;
    this.height = height;
    // The link is captured now. Later openLink or closeLink calls on the same Attributes do not
    // change this image.
    this.link = attributes.getLinkString();
    this.linkTarget = attributes.getLinkTarget();
  }


  /**
   * The asset that this image came from if any.
   *
   * @return An image asset or null if no image asset exists.
   */
  public ImageAsset getImageAsset()
  {
    return imageAsset;
  }


  /**
   * Set the associated image asset.
   *
   * @param imageAsset Asset associated with this image.
   */
  public void setImageAsset(ImageAsset imageAsset)
  {
    this.imageAsset = imageAsset;
  }


  /**
   * The image asset used for the mouse over, if any.
   *
   * @return An ImageAsset or null if none has been set.
   */
  public ImageAsset getMouseOverImageAsset()
  {
    return mouseOverImageAsset;
  }


  /**
   * Set the image asset used for the mouse over.
   *
   * @param mouseOverImageAsset An ImageAsset or null.
   */
  public void setMouseOverImageAsset(ImageAsset mouseOverImageAsset)
  {
    this.mouseOverImageAsset = mouseOverImageAsset;
  }


  /**
   * Return the source of the image, it may be relative or a full URL.
   *
   * @return Source of the image.
   */
  public String getSrc()
  {
    return src;
  }


  /**
   * Return the alternative text for the image.
   *
   * @return Alternative image text.
   */
  public String getAltText()
  {
    return altText;
  }


  /**
   * Return the link to use for this image.  Some images are not linked and
   * this will return null.
   *
   * @return Link of the image or null if none.
   */
  public String getLinkString()
  {
    return link;
  }


  /**
   * Return the target window of the link of this image.
   *
   * @return Target of the link or null if none.
   */
  public String getLinkTarget()
  {
    return linkTarget;
  }


  protected int computeMinimumWidth()
  {
    // The image keeps its given width and neither shrinks nor grows with the available width.
    return width;
  }


  protected int computePreferredWidth(int availableWidth)
  {
    return getMinimumWidth();
  }


  public void doLayout()
  {
    // The height is fixed by the constructor and does not depend on the width given in layout.
    setHeight(height);
  }
}
