package com.yahoo.sitebuilder.html;

import java.awt.Point;

/** Represents some object (image, paragraph, etc.) on a page.
 *
 */
abstract class HTMLObject
{
    private String name;
    private int groupID;
    HTMLContainer parent;
    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;

    /** Constructs an object from the given attributes; its name
     *  should be unique within the page.
     */
    public HTMLObject(Attributes attributes)
    {
        name = attributes.getName();
        groupID = attributes.getGroupID();
        htmlBefore = attributes.getHtmlBefore();
        htmlInside = attributes.getHtmlInside();
        htmlAfter = attributes.getHtmlAfter();
    }

    /** Gets the ID of the group this object belongs to, -1 if none.
     */
    public int getGroupID()
    {
        return groupID;
    }

    /** Gets the name of this object.
     */
    public String getName()
    {
        return name;
    }

    /** Sets the name of this object.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /** Gets the containing item.
     */
    public HTMLContainer getParent()
    {
        return parent;
    }

    /** Gets the nearest page containing this item.
     */
    public HTMLPage getHTMLPage()
    {
        // Walks up only until the first page; returns null when no ancestor is a page.
        HTMLContainer parent = getParent();
        while (parent != null && !(parent instanceof HTMLPage))
            parent = parent.getParent();
        return (HTMLPage) parent;
    }

    /** Gets the top most page containing this item.
     */
    public HTMLPage getTopLevelHTMLPage()
    {
        // Keeps overwriting rootPage, so the outermost page wins; null if there is none.
        HTMLPage rootPage = null;
        HTMLContainer parent = getParent();
        while (parent != null)
        {
            if (parent instanceof HTMLPage)
                rootPage = (HTMLPage) parent;
            parent = parent.getParent();
        }
        return rootPage;
    }

    /** Computes the minimum possible width for the
     *  object. Mainly useful for containers.
     */
    protected abstract int computeMinimumWidth();

    /** Computes the preferred width for the object given an available
     *  space. This size should be one that looks good. In subclasses,
     *  if the width of the object has flexibility, the available width
     *  is divided by the number of `flexible' objects, or if the object is
     *  contained in a row, the width of the container minus the widths of the
     *  preferred widths of the other objects is used as the available width.
     *
     *  @param available available space
     *  @return the preferred width for this object.
     */
    protected int computePreferredWidth(int available)
    {
        return getMinimumWidth();
    }

    /** Cached value of computed preferred width for this object. */
    private int preferredWidth = -1;

    /** Available width that the cached preferred width was computed for. */
    private int preferredAvailable;

    /** Gets the preferred width of the object, if it went into
     *  a container with the given width.
     */
    public final int getPreferredWidth(int available)
    {
        // The computed value is kept, with -1 meaning not yet computed; it is recomputed when a
        // call passes a different available width.
        if (preferredWidth == -1 || available != preferredAvailable)
        {
            preferredWidth = computePreferredWidth(available);
            preferredAvailable = available;
        }
            
        return preferredWidth;
    }

    /** Cached version of minimum width by computeMinimumWidth(). */
    private int minimumwidth = -1;

    /** Gets the minimum width of the object.
     */
    public final int getMinimumWidth()
    {
        // A result of -1 is indistinguishable from not computed, so computeMinimumWidth would then
        // run again on every call.
        if (minimumwidth == -1)
            minimumwidth = computeMinimumWidth();
        return minimumwidth;
    }

    /** Tells if the tree has no actual HTML text/objects.
     *  @return true if it has none, false otherwise
     */
    public boolean isEmpty()
    {
        return false;
    }

    /** Gets the x coordinate of the top left of the object
     *  relative to its container.
     */
    public int getX()
    {
        return x;
    }

    /** Gets the y coordinate of the top left of the object
     *  relative to its container.
     */
    public int getY()
    {
        return y;
    }

    /** Gets the allocated width of the object.
     */
    public int getWidth()
    {
        return width;
    }

    /** Assuming that the object's width has been set and layout has been done,
     *  this is the height of the object.
     */
    public int getHeight()
    {
        return height;
    }

    /** Gets the absolute position of this object on the page.
     */
    public Point getAbsolutePosition()
    {
        int x = getX();
        int y = getY();
        HTMLContainer parent = getParent();
        // x and y are relative to the container, so every ancestor's offset is added. For example,
        // (5, 10) inside a container at (20, 30) on a page at (0, 0) gives (25, 40).
        while (parent != null)
        {
            x += parent.getX();
            y += parent.getY();
            parent = parent.getParent();
        }

        return new Point(x, y);
    }

    /** Positions the object on the page and layout sub-elements if
     *  necessary. The containers size is provided, in order to lay out
     *  child items. The top level object (i.e., the HTMLPage) computes
     *  a total size itself.
     */
    public void position(int x, int y, int width)
    {
        this.x = x;
        this.y = y;
        // Layout reruns only when the width changes; the same width keeps the earlier height and
        // child positions. Height is reset before doLayout so nothing reads a stale value.
        if (width != this.width)
        {
            this.width = width;
            height = -1; // if anything depends on the height, it will wait for this to be calculated.
            doLayout();
        }
    }

    /** Does actual layout of sub elements; must be implemented in subclasses,
     *  which if they don't have sub elements, don't do anything.
     *  Items both set elements' x and y position, their own height. When width
     *  readjusts, the minimum height possible is set, and then when actual
     *  width is provided, height is readjusted as necessary.
     */
    public abstract void doLayout();

    /** Sets the height of the object.
     */
    protected void setHeight(int height)
    {
        // Checked only when assertions are enabled; doLayout must set a real height.
        assert (height != -1) : "height has not been computed";
        this.height = height;
    }

    /** Utility method to determine if a string contains any non-space
     *  characters outside of tags.
     *
     *  @return true if there is outside text, false otherwise
     */
    static boolean containsText(String text)
    {
        // An empty string has no text; null throws NullPointerException here.
        if (text.length() == 0)
            return false;

        // Text between '<' and '>' is ignored. Only space, tab, CR and LF count as blank; any
        // other character outside a tag returns true.
        boolean insideTag = false;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '<')
                insideTag = true;
            else if (ch == '>')
                insideTag = false;
            else if (!insideTag)
            {
                if (ch == ' ')
                    continue;
                else if (ch == '\t')
                    continue;
                else if (ch == '\r')
                    continue;
                else if (ch == '\n')
                    continue;
                else
                    return true;
            }
        }
        return false;
    }

    /** Computes a width from a string, which may be a percentage,
     *  with 100% being the available width, and may also be a number,
     *  which is the width of the object itself, clipped to a parent
     *  object later.
     *
     *  @param value the string read from the above described format
     *  @param width the available width
     *
     *  @return the width in pixels
     */
    static int computeWidth(String value, int width)
    {
        // "50%" with width 400 gives 200. A non-numeric percentage such as "x%" throws
        // NumberFormatException, because only the pixel branch catches it.
        if (value.endsWith("%"))
        {
            Integer voffset = new Integer(value.substring(0, value.length() - 1));
            int offset = voffset.intValue();
            return (int) ((offset / 100.0f) * width);
        }
        else
        {
            try
            {
                // assume it's an absolute number of pixels
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                // Any unparseable pixel value falls back to 100.
                return 100;
            }
        }
    }

    /** Gets the generic html markup which occurs before the resource is put on a page.
     *
     *  @return the HTML.
     */
    public String getHtmlBefore()
    {
        return htmlBefore;
    }

    /** Gets the generic html markup which is "plugged in" to the resource.
     *
     *  @return the HTML.
     */
    public String getHtmlInside()
    {
        return htmlInside;
    }

    /** Gets the HTML markup found after the resource is included on the page.
     *
     *  @return the HTML.
     */
    public String getHtmlAfter()
    {
        return htmlAfter;
    }

    /** Sets the generic HTML markup which occurs after the resource on the page.
     */
    public void setHtmlAfter(String htmlAfter)
    {
        this.htmlAfter = htmlAfter;
    }

    /** Render this object as a string.
     *
     *  @return a string of this object
     */
    public String toString()
    {
        StringBuffer toString = new StringBuffer(getClass().getName());
        toString.append("[x=");
        toString.append(getX());
        toString.append(", y=");
        toString.append(getY());
        toString.append(", width=");
        toString.append(getWidth());
        toString.append(", height=");
        toString.append(getHeight());
        toString.append("]");

        return toString.toString();
    }

    /**
     * Width starts at -1, so the first position() call with a real width always triggers doLayout.
     */
    private int x, y; // position of object relative to container.
    private int width = -1, height = -1; // size of object
}
