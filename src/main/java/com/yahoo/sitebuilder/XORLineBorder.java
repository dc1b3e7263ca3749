/*
 * Draws a dashed rectangle in XOR mode with 3-pixel dashes and 5-pixel gaps. Each incrementPhase
 * call shifts the dash pattern by one pixel, so calling it repeatedly makes the dashes march
 * around the edge. The stroke is rebuilt on every phase change, and paintBorder uses whichever
 * stroke was built last.
 */
package com.yahoo.sitebuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.Border;

/**
 * XOR line border that marches to simulate OSX's quick select behavior.
 */
public class XORLineBorder implements Border {
	/**
	 * These are mutable statics, so a change only affects strokes built after it.
	 */
	public static int DASH_LENGTH   = 3;
	public static int DASH_SPACING  = 5;

	private Color         color;
	private int           thickness;
	protected BasicStroke stroke; 
                    
	private Insets        insets;
	private int           phase;
	
	public XORLineBorder(Color color, int thickness) {
		this.color = color;
		this.thickness = thickness;
		setPhase(DASH_LENGTH + DASH_SPACING - 1);
		insets = new Insets(thickness, thickness, thickness, thickness);
	}
	
	public synchronized void setPhase(int phase) {
		this.phase = phase;
		stroke = new BasicStroke(thickness, 
								BasicStroke.CAP_BUTT, 
								BasicStroke.JOIN_MITER, 
								10.0f, 
								new float[] { DASH_LENGTH, DASH_SPACING }, 
								phase);
	}
	
	public void incrementPhase() {
		// The phase counts down and wraps from below 0 back to 7 (3 + 5 - 1), which covers one
		// full 8-pixel pattern period.
		phase--;
		if (phase < 0) {
			phase = DASH_LENGTH + DASH_SPACING - 1;
		}
		setPhase(phase);
	}
	
	public Insets getBorderInsets(Component c) {
		return (Insets)insets.clone();
	}
	
	public boolean isBorderOpaque() {
		return false;
	}
	
	public synchronized void paintBorder(Component c, Graphics gc, int x, int y, int width, int height) {
		Graphics2D g = (Graphics2D)gc;
		Stroke s = g.getStroke();
		// XOR against white contrasts with any background, and drawing the same rectangle twice
		// restores the original pixels.
		g.setXORMode(Color.white);
		g.setColor(color);
		g.setStroke(stroke);
		// The stroke is centered on the path, so offsetting by half the thickness keeps it inside
		// the insets; for thickness 2, the rectangle starts at x + 1 with width - 2.
		int h = thickness / 2;
		g.drawRect(x + h, y + h, width - thickness, height - thickness);
		g.setPaintMode();
		g.setStroke(s);
	}
}
