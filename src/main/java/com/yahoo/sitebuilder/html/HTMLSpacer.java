/*
 * A gap filler whose width and height come from the constructor; when isMeaningful returns false,
 * as an override may make it, both collapse to 0.
 */
package com.yahoo.sitebuilder.html;

/**
 * A spacer used to plug gaps
 */
class HTMLSpacer extends HTMLObject {
    int width;
    int height;

    public HTMLSpacer(int width, int height, Attributes atts) {
        super(atts);

        this.width = width;
        this.height = height;
    }


    protected boolean isMeaningful() {
        return true;
    }


    protected int computeMinimumWidth() {
        return isMeaningful()?width:0;
    }

    protected int computePreferredWidth(int maxWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(isMeaningful()?height:0);
    }
}
