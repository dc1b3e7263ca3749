package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing a colour swatch; a click opens the colour chooser to change the colour.
 */
public class ColorButton extends JButton {
    private Color color;
    private String title;

    public ColorButton(Color color) {
        setIcon(new Icon() {
            public int getIconWidth() {
                return 24;
            }

            public int getIconHeight() {
                return 12;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(getColor());
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }
        });
        setColor(color);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showColorChooser();
            }
        });
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        setToolTipText(Util.getColorDescriptor(color));
        repaint();
    }

    /**
     * Sets the title of the colour chooser dialog.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Lets the user pick a colour; cancelling keeps the current one.
     */
    public void showColorChooser() {
        Color result = Util.showColorChooser(this, title, color);
        if (result != null) {
            setColor(result);
        }
    }
}
