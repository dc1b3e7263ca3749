/*
 * Enabled only when exactly one element is selected and that element is a PictureElement. The
 * picture is kept for subclasses to read.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;

public abstract class AbstractPictureAction extends AbstractElementAction
{
    private PictureElement pictureElement;

    public AbstractPictureAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
    }

    public void selectedElementsChanged(Element selector[])
    {
        if(selector != null && selector.length == 1 && (selector[0] instanceof PictureElement))
            pictureElementSelected((PictureElement)selector[0]);
        else
            pictureElementSelected(null);
    }

    /**
     * Stores the picture, or null, and sets the enabled state from it. A subclass that overrides
     * this must call super to keep both effects.
     */
    public void pictureElementSelected(PictureElement pictureElement)
    {
        this.pictureElement = pictureElement;
        setEnabled(pictureElement != null);
    }

    public PictureElement getSelectedPictureElement()
    {
        return pictureElement;
    }
}
