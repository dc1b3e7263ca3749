/*
 * A fixed-size navigation bar element: the width and height given at construction become its
 * minimum and preferred width and its laid-out height, and the Properties are kept for
 * getProperties.
 */
package com.yahoo.sitebuilder.html;

import java.util.Properties;

class HTMLNavbar extends HTMLObject {
    private Properties properties;
    private int width;
    private int height;

    public HTMLNavbar(Properties properties, int width, int height, Attributes atts) {
        super(atts);
        this.properties = properties;
        this.width = width;
        this.height = height;
    }

    public Properties getProperties() {
        return properties;
    }

    protected int computeMinimumWidth() {
        return width;
    }

    protected int computePreferredWidth(int availableWidth) {
        return getMinimumWidth();
    }

    public void doLayout() {
        setHeight(height);
    }
}
