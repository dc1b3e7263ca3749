/*
 * Stacks its children vertically: both widths are the maximum over the children, and layout puts
 * each child at x 0 just below the previous one, spanning the column's width.
 */
package com.yahoo.sitebuilder.html;

/**
 * A column contains one or more objects.
 *
 */
class HTMLColumn extends HTMLContainer {
    public HTMLColumn(Attributes attributes) {
        super(attributes);
    }


    protected int computePreferredWidth(int availableWidth) {
        int width = 0;

        for (int i = 0; i < getChildCount(); i++) {
            width = Math.max(width, getChild(i).getPreferredWidth(availableWidth));
        }

        return width;
    }


    protected int computeMinimumWidth() {
        int width = 0;

        for (int i = 0; i < getChildCount(); i++) {
            width = Math.max(width, getChild(i).getMinimumWidth());
        }

        return width;
    }


    public void doLayout() {
        int y = 0;
        HTMLObject child;

        for (int i = 0; i < getChildCount(); i++) {
            child = getChild(i);
            child.position(0, y, getWidth());
            // Heights 20 and 30 place children at y 0 and 20, giving the column height 50.
            y += child.getHeight();
        }

        setHeight(y);
    }
}
