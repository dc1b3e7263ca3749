/*
 * Adds a palette tab to a Swing colour chooser with 216 swatches in an 18-by-12 grid of 12-pixel
 * cells. Swatches maps a mouse position to a swatch index for tooltips and clicks, and a click
 * writes that colour into the chooser's selection model. updateChooser repaints, so the white
 * outline follows the model's colour.
 */
package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * Swatches of the 216 web-safe colours, each named in its tooltip; a click chooses the colour.
 */
public class SwatchColorChooserPanel extends AbstractColorChooserPanel {
    private static final int SIZE = 12;
    private static final int COLUMNS = 18;

    private Swatches swatches = new Swatches();

    protected void buildChooser() {
        add(swatches);
    }

    public void updateChooser() {
        swatches.repaint();
    }

    public String getDisplayName() {
        return UIManager.getString("ColorChooser.swatchesNameText");
    }

    public Icon getSmallDisplayIcon() {
        return null;
    }

    public Icon getLargeDisplayIcon() {
        return null;
    }

    /**
     * Colour n has the red, green and blue steps n / 36, n / 6 % 6 and n % 6 of 51 each.
     */
    private static Color getSwatchColor(int n) {
        // The base-6 digits of n each pick a channel, for example n = 100 gives 2, 4, 4 and so
        // Color(102, 204, 204).
        return new Color(n / 36 * 51, n / 6 % 6 * 51, n % 6 * 51);
    }

    private class Swatches extends JComponent {
        Swatches() {
            // The extra pixel holds the outline, which drawRect paints one pixel past each cell's
            // right and bottom edge.
            setPreferredSize(new Dimension(COLUMNS * SIZE + 1, 216 / COLUMNS * SIZE + 1));
            setToolTipText("");
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    int n = getIndex(e);
                    if (n >= 0) {
                        getColorSelectionModel().setSelectedColor(getSwatchColor(n));
                    }
                }
            });
        }

        private int getIndex(MouseEvent e) {
            int column = e.getX() / SIZE;
            // For example, a point at (30, 14) is column 2, row 1, index 1 * 18 + 2 = 20. Columns
            // past 17 or indices past 215 give -1, so those points get no tooltip and no colour.
            int n = e.getY() / SIZE * COLUMNS + column;
            return (column < COLUMNS && n < 216) ? n : -1;
        }

        public String getToolTipText(MouseEvent e) {
            int n = getIndex(e);
            return (n >= 0) ? Util.getColorDescriptor(getSwatchColor(n)) : null;
        }

        protected void paintComponent(Graphics g) {
            for (int n = 0; n < 216; n++) {
                int x = n % COLUMNS * SIZE;
                int y = n / COLUMNS * SIZE;
                g.setColor(getSwatchColor(n));
                g.fillRect(x, y, SIZE, SIZE);
                // The swatch equal to the chooser's current colour gets a white outline, and every
                // other swatch a grey one.
                g.setColor(getSwatchColor(n).equals(getColorFromModel()) ? Color.WHITE : Color.GRAY);
                g.drawRect(x, y, SIZE, SIZE);
            }
        }
    }
}
