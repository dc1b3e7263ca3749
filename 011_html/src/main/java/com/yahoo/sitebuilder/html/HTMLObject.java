/*
 * Base for every laid-out element in a tree of HTMLContainer nodes; each keeps an x and y relative
 * to its parent, plus a width and height. Subclasses supply computeMinimumWidth and doLayout, and
 * the minimum and preferred widths are computed lazily and cached. A parent lays out a child by
 * asking for its widths and then calling position. position stores x, y and width, clears the
 * height, and runs doLayout, which must end by calling setHeight. The name, group ID and HTML
 * fragments are taken from the constructor's Attributes.
 */
package com.yahoo.sitebuilder.html;

import java.awt.Point;

/**
 * A single HTML element (an OPTION, a TD, an IMAGE, etc.).
 */
abstract class HTMLObject {
    private int x;
    private int y;
    /**
     * A value of -1 means not yet computed; position clears height back to -1, and the two width
     * caches are filled on first use.
     */
    private int height = -1;
    private int width = -1;
    private int preferredWidth = -1;
    private int minimumwidth = -1;
    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;
    private int groupID;
    private String name;
    /**
     * Package-visible; null means no enclosing container, which ends the upward walks in
     * getHTMLPage and getAbsolutePosition.
     */
    HTMLContainer parent;

    public HTMLObject(Attributes atts) {
        name = atts.getName();
        groupID = atts.getGroupID();
        htmlBefore = atts.getHtmlBefore();
        htmlInside = atts.getHtmlInside();
        htmlAfter = atts.getHtmlAfter();
    }


    public int getGroupID() {
        return groupID;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public HTMLContainer getParent() {
        return parent;
    }

    public HTMLPage getHTMLPage() {
        // The walk starts at the parent, so an object is never its own page; the result is null
        // when no ancestor is an HTMLPage.
        HTMLContainer result = getParent();
        while (result != null && !(result instanceof HTMLPage))
            result = result.getParent();
        return (HTMLPage)result;
    }


    protected abstract int computeMinimumWidth();


    protected int computePreferredWidth(int maxWidth) {
        return getMinimumWidth();
    }


    public final int getPreferredWidth(int maxWidth) {
        // Computed on the first call only; later calls return the cached value whatever maxWidth
        // they pass.
        if (preferredWidth == -1) preferredWidth = computePreferredWidth(maxWidth);
        return preferredWidth;
    }


    public final int getMinimumWidth() {
        if (minimumwidth == -1) minimumwidth = computeMinimumWidth();
        return minimumwidth;
    }


    public boolean isEmpty() {
        return false;
    }


    public int getX() {
        return x;
    }


    public int getY() {
        return y;
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }


    public Point getAbsolutePosition() {
        int x = getX();
        int y = getY();
        HTMLContainer parent = getParent();
        // Each ancestor's offset is added, e.g. a child at (5, 10) inside a row at (20, 30) inside
        // a page at (0, 0) ends at (25, 40).
        while (parent != null) {
            x += parent.getX();
            y += parent.getY();
            parent = parent.getParent();
        }
        return new Point(x, y);
    }


    public void position(int x, int y, int desiredWidth) {
        this.x = x;
        this.y = y;
        width = desiredWidth;
        // getHeight reads -1 from here until doLayout calls setHeight.
        height = -1;
        doLayout();
    }


    public abstract void doLayout();


    protected void setHeight(int height) {
        assert height != -1 : "height has not been computed";
        this.height = height;
    }


    /**
     * Find whether the given HTML string contains any text that would affect
     * layout (i.e. any characters other than those within tags, tabs, spaces,
     * carriage returns, or linefeeds).
     */
    static boolean containsText(String html) {
        // Example: "<b> \n</b>" has only tags and whitespace and gives false, while "<b>Hi</b>"
        // gives true at the H.
        if (html.length() == 0) return false;
        boolean liesWithinTag = false;
        for (int i = 0; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (ch == '<')
                liesWithinTag = true;
            else if (ch == '>')
                liesWithinTag = false;
            else if (!liesWithinTag) {
                if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') return true;
            }
        }
        return false;
    }


    static int computeWidth(String unknownWidth, int availableWidth) {
        // Example: "50%" with availableWidth 600 gives 50 / 100 * 600 = 300; digits before % that
        // don't parse throw NumberFormatException to the caller.
        if (unknownWidth.endsWith("%")) {
            String percentage = unknownWidth.substring(0, unknownWidth.length() - 1);
            int targetPercentage = new Integer(percentage).intValue();
            return (int)((float)targetPercentage / 100 * availableWidth);
        } else {
            try {
                return Integer.parseInt(unknownWidth);
            } catch (NumberFormatException e) {
                // A plain value that is not an integer, such as "auto", falls back to 100.
                return 100;
            }
        }
    }


    public String getHtmlBefore() {
        return htmlBefore;
    }

    public String getHtmlInside() {
        return htmlInside;
    }

    public String getHtmlAfter() {
        return htmlAfter;
    }

    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(getClass().getName());
        result.append("[x=");
        result.append(getX());
        result.append(", y=");
        result.append(getY());
        result.append(", width=");
        result.append(getWidth());
        result.append(", height=");
        result.append(getHeight());
        result.append("]");
        return result.toString();
    }
}
