/*
 * Paints the icon's image with bicubic interpolation and quality rendering hints, on a copy of the
 * graphics context that is disposed afterwards.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

/**
 * An image icon painted with quality rendering hints, for thumbnails and previews.
 */
public class AdvancedImageIcon extends ImageIcon {
    public AdvancedImageIcon(Image image) {
        super(image);
    }

    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        // Painting works on a copy so these hints never stay on the caller's context; the finally
        // block disposes it even when painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            super.paintIcon(c, g2, x, y);
        } finally {
            g2.dispose();
        }
    }
}
