package com.yahoo.sitebuilder.html;

import java.util.Properties;

/**
 * An empty spot in the navbar that indicates a spot for new items to be
 * inserted.
 */
class HTMLNavbarPlaceholder extends HTMLObject {
    private Properties properties;
    private int width;
    private int height;

    public HTMLNavbarPlaceholder(Properties properties, int width, int height, Attributes atts) {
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


    /**
     * The max width is ignored, so a narrower row clamps or wraps the placeholder rather than
     * shrinking it.
     */
    protected int computePreferredWidth(int maxWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(height);
    }
}
