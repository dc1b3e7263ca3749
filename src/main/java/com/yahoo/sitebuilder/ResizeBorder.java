/*
 * Draws a selection line around a component, inset by a padding margin, and XOR-paints small
 * handle squares in that margin at the corners and side midpoints. Whether the component is an
 * Element, and which of its axes are sizable, decides both the padding and which handles appear.
 * The inner line itself comes from XORLineBorder.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.Element;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.UIManager;

/**
 * Draws resize handles on the corners and sides.
 */
public class ResizeBorder extends XORLineBorder {
    private static final Stroke PLAIN_STROKE = new BasicStroke();

    public ResizeBorder() {
        super(UIManager.getColor("Element.borderColor"), 3);
    }

    /**
     * Padding is the margin outside the inner line that holds the handles. It is 8 when there is
     * room to make for them, and 6 when neither axis is sizable and no handles are drawn.
     */
    public int getPadding(Component c) {
        // If we are not allowing sizing then we aren't going to mess with it...
        if (c instanceof Element) {
            Element element = (Element) c;
            if (!element.isWidthSizable() && !element.isHeightSizable() ) {
                return 6;
            }
        }
        return 8;
    }

    /**
     * Adds the padding on all four sides to the line border's insets, so layouts reserve space for
     * the handles.
     */
    public Insets getBorderInsets(Component c) {
        Insets insets = super.getBorderInsets(c);
        int padding = getPadding(c);
        insets.top += padding;
        insets.left += padding;
        insets.bottom += padding;
        insets.right += padding;
        return insets;
    }

    /**
     * @see javax.swing.border.Border#isBorderOpaque()
     */
    public boolean isBorderOpaque() {
        return false;
    }

    public void paintInnerBorder(Component c, Graphics g, int x, int y, int width, int height) {
        int padding = getPadding(c);
        // The line is drawn in the box shrunk by padding on each side. For example, a 100 by 60
        // area with padding 8 gets an 84 by 44 line at offset 8,8.
        super.paintBorder(c, g, x + padding, y + padding, width - padding - padding, height - padding - padding);
    }

    /**
     * @see javax.swing.border.Border#paintBorder(Component, Graphics, int, int, int, int)
     */
    public void paintBorder(Component c, Graphics gc, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) gc;
        int padding = getPadding(c);
        paintInnerBorder(c, g, x, y, width, height);
        // XOR with white makes each handle invert the pixels under it; setPaintMode at the end
        // restores normal drawing on the same Graphics.
        g.setXORMode(Color.WHITE);
        boolean heightSizable = true;
        boolean widthSizable = true;
        if (c instanceof Element) {
            // If we are not allowing sizing then we aren't going to mess with it...
            Element e = (Element) c;
            widthSizable = e.isWidthSizable();
            heightSizable = e.isHeightSizable();
        }
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        g.setStroke(PLAIN_STROKE);
        // Corner handles need both axes sizable, the top and bottom middle handles need only
        // height, and the left and right middle handles need only width.
        if (heightSizable) {
            if (widthSizable) {
                g.fillRect(padding - 5, padding - 5, 6, 6);
            }
            g.fillRect(halfWidth - 3, padding - 5, 6, 5);
            if (widthSizable) {
                g.fillRect(width - padding - 1, padding - 5, 6, 6);
            }
        }
        if (widthSizable) {
            g.fillRect(padding - 5, halfHeight - 3, 5, 6);
            g.fillRect(width - padding, halfHeight - 3, 5, 6);
        }
        if (heightSizable) {
            if (widthSizable) {
                g.fillRect(padding - 5, height - padding - 1, 6, 6);
            }
            g.fillRect(halfWidth - 3, height - padding, 6, 5);
            if (widthSizable) {
                g.fillRect(width - padding - 1, height - padding - 1, 6, 6);
            }
        }
        g.setPaintMode();
    }
}
