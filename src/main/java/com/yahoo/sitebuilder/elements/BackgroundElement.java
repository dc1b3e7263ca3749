/*
 * Keeps a page's background image and color in step with this element, which is limited to one per
 * page. While the element is attached, its setters push each new value onto the page, and adding
 * it copies both values onto the page. Removing it resets the page to no image and white. The
 * properties dialog records the change as an undoable edit of the imageAsset and color properties,
 * and publishing writes nothing, since the page carries the background.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Behind-the-scenes element that manages the background image and color of the
 * page.
 */

public class BackgroundElement extends Element
{
    /**
     * Cached by addNotify and null until then, so setters called before attachment only update
     * this element's own fields.
     */
    private Page page;
    private ImageAsset backgroundAsset;
    /**
     * White is also the color processRemove restores on the page.
     */
    private Color backgroundColor = Color.WHITE;

    public BackgroundElement() {
        setPageEffect(true);
        setOnePerPage(true);
    }

    public void addNotify() {
        super.addNotify();
        this.page = getPage();
    }

    @Override
    public String getElementType() {
        return "Background";
    }

    public ImageAsset getImageAsset() {
        return backgroundAsset;
    }

    public void setImageAsset(ImageAsset asset) {
        this.backgroundAsset = asset;
        // The identity check skips the page setter when the page already holds this same asset
        // object; setColor below does the same for the color.
        if (page != null && page.getBackgroundImageAsset() != asset) {
            page.setBackgroundImageAsset(asset);
        }
    }

    public Color getColor() {
        return backgroundColor;
    }

    public void setColor(Color color) {
        this.backgroundColor = color;
        if (page != null && page.getBackground() != color) {
            page.setBackground(color);
        }
    }

    public boolean showPropertiesDialog() {
        // The names match the getImageAsset/setImageAsset and getColor/setColor pairs and the ids
        // used in the layout below.
        PropertySet oldValues = new ReflectivePropertySet(this,
            new String[] {"imageAsset", "color"});

        XMLLayout layout = XMLLayout.parse("<table>"
        + "<row><cell><label labelFor='imageAsset'>"
        + Util.msg("picture.properties.dialog.imageAsset") + "</label></cell>"
        + "<cell><imageChooser id='imageAsset'/></cell></row>" 
        + "<row><cell><label labelFor='color'>"
        + Util.msg("background.properties.dialog.color") + "</label></cell>"
        + "<cell><colorChooser id='color'/></cell></row>"
        + "</table>", oldValues);

        Map newValues = layout.showDialog(Util.getActiveWindow(),
            Util.msg("background.properties.dialog.title"), "context.background.dialog");
        
        // A null map means the dialog was cancelled. Only a confirmed dialog records an undo edit,
        // and the return value reports whether it was confirmed.
        if (newValues != null) {
            getPage().getUndoManager().addEdit(
                Util.applyUndoableProperties(newValues, oldValues));
        }        
        return newValues != null;
    }

    @Override
    public boolean processAdd(Page page) {
        // Uses the page passed in rather than the cached field, which may still be null at this
        // point, and applies both values before the superclass handling runs.
        if (page.getBackgroundImageAsset() != backgroundAsset) {
            page.setBackgroundImageAsset(backgroundAsset);
        }
        
        if (page.getBackground() != backgroundColor) {
            page.setBackground(backgroundColor);
        }

        return (super.processAdd(page));
    }

    @Override
    public boolean processRemove(Page page) {
        // The page is reset only when the superclass accepts the removal; a false result leaves
        // the page background untouched.
        if (super.processRemove(page)) {
            // restore default background when deleting the background element
            if (page.getBackgroundImageAsset() != null) {
                page.setBackgroundImageAsset(null);
            }

            if (!page.getBackground().equals(Color.WHITE)) {
                page.setBackground(Color.WHITE);
            }
            
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        // The cast assumes src is a BackgroundElement, so any other type throws
        // ClassCastException. Copying through the setters also forwards the values to the attached
        // page.
        BackgroundElement backgroundSrc = (BackgroundElement) src;
        if (backgroundAsset != backgroundSrc.backgroundAsset) {
            setImageAsset(backgroundSrc.backgroundAsset);
        }
        if (backgroundColor != backgroundSrc.backgroundColor) {
            setColor(backgroundSrc.backgroundColor);
        }
    }

    @Override
    public void publish(PublishContext context, PrintWriter out) {
        // Nothing to do here
    }
    
    @Override
    public String toString() {
        return getClass().getName() + "[asset=" + backgroundAsset +
                ", color=" + backgroundColor + "]";
    }
}
