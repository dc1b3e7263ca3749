package com.yahoo.sitebuilder.html;

import java.util.Properties;

/**
 * A container to hold an add-on.
 *
 */
class HTMLAddOn extends HTMLObject {
    private Properties properties;
    private int width;
    private int height;


    /**
     * Constructs an HTMLAddOn with the given properties for the add-on.
     *
     * @param properties Properties of the add-on; an "element.name" property, if present,
     * is removed and used as the name
     * @param width Width of the add-on
     * @param height Height of the add-on
     * @param attributes Attributes state within which this add-on exists
     */
    public HTMLAddOn(Properties properties, int width, int height, Attributes attributes) {
        super(attributes);

        // The name is removed from the caller's Properties object itself. That same object is kept
        // below, so it never holds the name.
        String name = properties.getProperty("element.name");

        if (name != null) {
            properties.remove("element.name");
            setName(name);
        }

        this.properties = properties;
        this.width = width;
        this.height = height;
    }


    /**
     * Gets the properties that define this add-on.
     *
     * @return Properties.
     */
    public Properties getProperties() {
        return properties;
    }


    protected int computeMinimumWidth() {
        // Width is fixed: minimum and preferred width are both the given width, whatever width is
        // available.
        return width;
    }


    protected int computePreferredWidth(int availableWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(height);
    }
}
