package com.yahoo.sitebuilder.html;

import java.awt.Color;
import java.util.Map;

/**
 * A container to hold an add-on.
 *
 */
class HTMLAddOn extends HTMLObject {
    private Map properties;
    private int width;
    private int height;
    private Color backgroundColor;
    private int horizontalAlignment;
    private int verticalAlignment;


    /**
     * Constructs an HTMLAddOn with the given properties for the add-on.
     *
     * @param properties Properties of the add-on; an "element.name" property, if present,
     * is removed and used as the name
     * @param width Width of the add-on
     * @param height Height of the add-on
     * @param attributes Attributes state within which this add-on exists
     */
    public HTMLAddOn(Map properties, int width, int height, Attributes attributes) {
        super(attributes);

        // The name is removed from the caller's map itself. That same map is kept below, so it
        // never holds the name.
        String name = (String) properties.get("element.name");

        if (name != null) {
            properties.remove("element.name");
            setName(name);
        }

        this.properties = properties;
        this.width = width;
        this.height = height;
        // the cell the add-on was published in gives its background and alignment
        this.backgroundColor = attributes.getBackgroundColor();
        this.horizontalAlignment = attributes.getHorizontalAlignment();
        this.verticalAlignment = attributes.getVerticalAlignment();
    }


    /**
     * Gets the properties that define this add-on.
     *
     * @return Properties.
     */
    public Map getProperties() {
        return properties;
    }


    public Color getBackgroundColor() {
        return backgroundColor;
    }


    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }


    public int getVerticalAlignment() {
        return verticalAlignment;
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
