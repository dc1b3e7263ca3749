/*
 * A panel with two labels side by side that share one sunken border. The message label takes all
 * extra width. The fixed-width coordinates label on the right shows the mouse position, or a
 * position together with a size. The constructor measures each label with sample text before
 * clearing it, so the layout does not jump as the text changes.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A status bar for informing the user of a message and the x, y positon
 * of the mouse.
 */
public class StatusBar extends JPanel {
	private JLabel statusMessage, coordinates;

	public StatusBar() {
		super(new GridBagLayout());
		
		// The labels get a null font below so they inherit this 11-point Dialog font from the
		// panel.
		setFont(new Font("Dialog", Font.PLAIN, 11));
		
		this.statusMessage = new JLabel("Empty");
		GridBagConstraints c = new GridBagConstraints();
		c.fill = c.BOTH;
		c.weightx = 1.0;
		
		this.statusMessage.setFont((Font)null);
		final Border border = new Border() {
			Insets insets = new Insets(4, 3, 2, 1);
			public Insets getBorderInsets(Component c) {
				return insets;
			}
			
			public boolean isBorderOpaque() {
				return true;
			}
			
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				g.setColor(UIManager.getColor("control"));
				// The bevel starts 3 pixels down, inside the 4-pixel top inset, which leaves a gap
				// above the lowered rectangle.
				g.draw3DRect(x, y+3, width-1, height-4, false);
			}
		};
		this.statusMessage.setBorder(border);
		add(this.statusMessage, c);
		// Freezing both sizes to those measured with "Empty" keeps the label height after the text
		// is cleared. Otherwise the empty label would shrink to its border insets.
		this.statusMessage.setMinimumSize(this.statusMessage.getMinimumSize());
		this.statusMessage.setPreferredSize(this.statusMessage.getMinimumSize());
		this.statusMessage.setText(null);
		
		coordinates = new JLabel();
		coordinates.setFont((Font)null);
		coordinates.setBorder(border);
		c.weightx = 0.0;
		c.insets = new Insets(0, 3, 0, 0);
		add(coordinates, c);
		// Measuring "x, y: 1000, 1000  w, h: 1000, 1000" fixes the label width, so any later text
		// no wider than this fits without a relayout.
		setCoordinateBounds(1000, 1000, 1000, 1000);
		coordinates.setMinimumSize(coordinates.getMinimumSize());
		coordinates.setPreferredSize(coordinates.getMinimumSize());
		clearCoordinates();
	}
	
	public void setStatusMessage(String msg) {
		statusMessage.setText(msg);
	}
	
	public void clearCoordinates() {
		coordinates.setText(null);
	}
	
	public void setCoordinates(int x, int y) {
		coordinates.setText(new StringBuffer().append("x, y: ").append(x).append(", ").append(y).toString());
	}

	public void setCoordinateBounds(int x, int y, int width, int height) {
		coordinates.setText(new StringBuffer().append("x, y: ").append(x).append(", ").append(y).append("  w, h: ").append(width).append(", ").append(height).toString());
	}
}
