/*
 * Border that adds two pixels to ResizeBorder's padding and draws a two-pixel inner outline in XOR
 * mode, plus an outer rectangle in the inherited stroke.
 */
package com.yahoo.sitebuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class EditBorder extends ResizeBorder {

    private static final Stroke PLAIN_STROKE = new BasicStroke();

    public int getPadding(Component c) {
        return super.getPadding(c) + 2;
    }

    public void paintInnerBorder(Component c, Graphics gc, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D)gc;
        g.setColor(Color.BLUE);
        // XOR mode against white means drawing the same rectangles again restores the pixels
        // beneath.
        g.setXORMode(Color.WHITE);
        int padding = getPadding(c);
        g.drawRect(x+padding, y+padding, width-padding-padding-1, height-padding-padding-1);
        g.drawRect(x+padding+1, y+padding+1, width-padding-padding-3, height-padding-padding-3);
        g.setStroke(stroke);
        g.drawRect(
            x+padding-7,
            y+padding-7,
            width-padding-padding+13,
            height-padding-padding+13);
        // Resets to a default stroke so later drawing on this Graphics is unaffected.
        g.setStroke(PLAIN_STROKE);
    }

}
