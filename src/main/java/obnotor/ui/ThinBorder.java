package obnotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A one pixel bevel in shades of a colour.
 */
public class ThinBorder implements Border {

    private final Color topLeft_, bottomRight_;

    /**
     * @param color the colour the shades are made from.
     * @param raised whether the bevel is raised or lowered.
     */
    public ThinBorder(Color color, boolean raised) {
        topLeft_ = raised ? color.brighter() : color.darker();
        bottomRight_ = raised ? color.darker() : color.brighter();
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(topLeft_);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(bottomRight_);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    public boolean isBorderOpaque() {
        return true;
    }
}
