package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Preview of a colour chooser: the colour before the dialog opened on the left, the chosen one
 * (the foreground, which the chooser keeps up to date) on the right.
 */
public class ColorChooserPreviewPanel extends JComponent {
    /** The colour the chooser started with. */
    public Color oldColor;

    public ColorChooserPreviewPanel() {
        setPreferredSize(new Dimension(120, 30));
    }

    protected void paintComponent(Graphics g) {
        int half = getWidth() / 2;
        if (oldColor != null) {
            g.setColor(oldColor);
            g.fillRect(0, 0, half, getHeight());
        }
        g.setColor(getForeground());
        g.fillRect(half, 0, getWidth() - half, getHeight());
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }
}
