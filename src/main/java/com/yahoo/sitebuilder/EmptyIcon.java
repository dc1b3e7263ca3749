package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that takes up space and paints nothing, for lining up items with and without icons.
 */
public class EmptyIcon implements Icon {
    public static final EmptyIcon ZERO_BY_ZERO = new EmptyIcon(0, 0);

    private int width;
    private int height;

    public EmptyIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
    }
}
