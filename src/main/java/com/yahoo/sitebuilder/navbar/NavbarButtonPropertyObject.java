/*
 * Holds the settings for one navbar button: its name, linked asset, alt text, insets, publish
 * alignment, a saved size, and six image assets, three "image" and three "button" slots for the
 * active, inactive and mouse-over states. Plain getters and setters fill these fields.
 * getDependencies gathers whichever assets are set so they can be reported together. clone makes a
 * new button that shares the same field objects.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingConstants;

/**
 * Class to represent a button in a Navbar.
 */

public class NavbarButtonPropertyObject
{
    String name;
    Asset linkAsset;
    ImageAsset activeImage;
    ImageAsset inactiveImage;
    ImageAsset mouseOverImage;
    ImageAsset activeButton;
    ImageAsset inactiveButton;
    ImageAsset mouseOverButton;
    String altText;
    Insets insets;
	/**
	 * Starts as a 10 by 10 Dimension until setSavedDimension replaces it; a null passed to the
	 * setter is stored as is.
	 */
	Dimension savedDimension = new Dimension(10, 10);
    /**
     * Both alignments default to SwingConstants.CENTER. The setters store any int without checking
     * that it is a SwingConstants value.
     */
    private int horizontalAlignment = SwingConstants.CENTER;
    private int verticalAlignment = SwingConstants.CENTER;

    /**
     * Leaves the name, link, alt text, insets and all six assets null; clone starts from this
     * constructor.
     */
    public NavbarButtonPropertyObject()
    {
    }

    /**
     * Sets only the link and name; images, alt text and insets stay null until their setters run.
     */
    public NavbarButtonPropertyObject(Asset page, String name)
    {
        this.linkAsset = page;
        this.name = name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public Asset getLinkAsset()
    {
        return linkAsset;
    }
    public void setLinkAsset(Asset page)
    {
        this.linkAsset = page;
    }
    public void setActiveImageAsset(ImageAsset asset)
    {
        activeImage = asset;
    }
    public ImageAsset getActiveImageAsset()
    {
        return activeImage;
    }
    public void setInactiveImageAsset(ImageAsset asset)
    {
        inactiveImage = asset;
    }
    public ImageAsset getInactiveImageAsset()
    {
        return inactiveImage;
    }
    public ImageAsset getMouseOverImageAsset()
    {
        return mouseOverImage;
    }

    public void setMouseOverImageAsset(ImageAsset asset)
    {
        mouseOverImage = asset;
    }

    public void setMouseOverButtonAsset(ImageAsset asset)
    {
        mouseOverButton = asset;
    }

    public ImageAsset getMouseOverButtonAsset()
    {
        return mouseOverButton;
    }
    public ImageAsset getActiveButtonAsset()
    {
        return activeButton;
    }
    public void setActiveButtonAsset(ImageAsset asset)
    {
        activeButton = asset;
    }

    public ImageAsset getInactiveButtonAsset()
    {
        return inactiveButton;
    }
    public void setInactiveButtonAsset(ImageAsset asset)
    {
        inactiveButton = asset;
    }

    public void setAltText (String alt)
    {
        altText = alt;
    }

    public String getAltText ()
    {
        return altText;
    }

    /**
     * Adds each non-null field among the link and the six image slots to a HashSet, so an asset
     * object placed in several slots is returned once. For example, a link page plus one image
     * used as both the active and inactive image gives a two-element array. If every slot is null,
     * the result is a zero-length array. The context argument does not affect the result, and the
     * array order follows the HashSet, not the field order.
     */
    public Asset[] getDependencies(PublishContext context)
    {
        Set result = new HashSet();
        if (linkAsset != null)
            result.add(linkAsset);
        if (activeImage != null)
            result.add(activeImage);
        if (inactiveImage != null)
            result.add(inactiveImage);
        if (mouseOverImage != null )
            result.add(mouseOverImage);
        if (activeButton != null)
            result.add(activeButton);
        if (inactiveButton != null)
            result.add(inactiveButton);
        if (mouseOverButton != null )
            result.add(mouseOverButton);  

        // The typed, presized array lets the raw Set's toArray return an Asset[], which makes the
        // cast valid.
        return (Asset []) result.toArray(new Asset[result.size()]);
    }


    /**
     *  Gets the PublishHorizontalAlignment property (int) value.
     *
     *  @return The PublishHorizontalAlignment property value.
     *  @see #setPublishHorizontalAlignment
     */
    public int getPublishHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    /**
     *  Sets the PublishHorizontalAlignment property (int) value.
     *
     *  @param horizontalAlignment The new PublishHorizontalAlignment property value.
     *  @see #getPublishHorizontalAlignment
     */
    public void setPublishHorizontalAlignment(int horizontalAlignment)
    {
         this.horizontalAlignment = horizontalAlignment;
    }


    /**
     *  Gets the PublishVerticalAlignment property (int) value.
     *
     *  @return The PublishVerticalAlignment property value.
     *  @see #setPublishVerticalAlignment
     */
    public int getPublishVerticalAlignment()
    {
        return verticalAlignment;
    }

    /**
     *  Sets the PublishVerticalAlignment property (int) value.
     *
     *  @param verticalAlignment The new PublishVerticalAlignment property value.
     *  @see #getPublishVerticalAlignment
     */
    public void setPublishVerticalAlignment(int verticalAlignment)
    {
         this.verticalAlignment = verticalAlignment;
    }    
    /**
     * No default is set, so this returns null until setInsets is called.
     */
    public Insets getInsets(){
        return insets;
    }
    public void setInsets(Insets insets){
        this.insets = insets;
    }

    /**
     * Copies every field through its setter into a new instance. The copy is shallow: assets,
     * Insets and the saved Dimension are the same objects in both buttons, so mutating one of them
     * affects both. A new field must also get a copy line here, or clones will silently drop it.
     */
    public Object clone()
    {
             NavbarButtonPropertyObject result = new NavbarButtonPropertyObject();
             result.setInsets(getInsets());
             result.setName(getName());
             result.setLinkAsset(getLinkAsset());
             result.setActiveImageAsset(getActiveImageAsset());
             result.setMouseOverImageAsset(getMouseOverImageAsset());
             result.setInactiveImageAsset(getInactiveImageAsset());
             result.setActiveButtonAsset(getActiveButtonAsset());
             result.setInactiveButtonAsset(getInactiveButtonAsset());
             result.setMouseOverButtonAsset(getMouseOverButtonAsset());
             result.setAltText(getAltText());
             result.setPublishHorizontalAlignment(getPublishHorizontalAlignment());
             result.setPublishVerticalAlignment(getPublishVerticalAlignment());
             // The saved Dimension is shared by reference. Changing its width or height on the
             // clone also changes it on the source.
             result.setSavedDimension(getSavedDimension());
             return result;
         }
    
    public void setSavedDimension( Dimension dim) 
    {
	    savedDimension = dim;
    }

    public Dimension getSavedDimension()
    {
	    return savedDimension;
    }

}
