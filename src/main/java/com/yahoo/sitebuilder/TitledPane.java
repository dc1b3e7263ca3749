/*
 * A panel with a header label on top and the caller's component below it. The header's background
 * is a gradient built from "TitledPane.*" UIManager keys. setMinimized hides or shows the contents
 * and fires the bound "minimized" property. Header styling is applied in setUI, which runs when
 * updateUI is called at the end of the constructor and again on look-and-feel changes, so the
 * theme keys are re-read each time.
 */
package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.PanelUI;

/**
 * A JPanel with an OSX-style panel header.
 */
public class TitledPane extends JPanel {
	private AdvancedLabel label;
	private JComponent contents;
	private boolean minimized;
	public TitledPane(String title, JComponent contents) {
		this(title, contents, 0);
	}
	
	/**
	 * titleSpacing is a bottom inset under the header; for example, 4 leaves a 4-pixel gap before
	 * the contents.
	 */
	public TitledPane(String title, JComponent contents, int titleSpacing) {
		super(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, titleSpacing, 0);
		// The title spans the width also while the contents are hidden.
		c.weightx = 1.0;
		this.label = new AdvancedLabel(title) {
			// The gradient is cached. doLayout and setUI reset it to null so it is rebuilt for the
			// new size or colors.
			private Paint	paint;
			
			public void paintComponent(Graphics gc) {
				Graphics2D g = (Graphics2D)gc;
				// The whole label is filled before the superclass paints, so the text is drawn on
				// top of the gradient.
				g.setPaint(getPaint());
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintComponent(g);
			}
			
			public void doLayout() {
				super.doLayout();
				paint = null;
			}
			
			public void setUI(LabelUI ui) {
				super.setUI(ui);
				paint = null;
			}
			
			private Paint getPaint() {
				// cache the gradient
				if (paint == null) {
					// When the key is true, the colors run top to bottom over the label's height;
					// otherwise they run left to right over its width.
					if(UIManager.getBoolean("TitledPane.gradientVertical")) {
						paint = new GradientPaint(0, 0, UIManager.getColor("TitledPane.background1"),
							0, getHeight(), UIManager.getColor("TitledPane.background2"));
					} else {
						paint = new GradientPaint(0, 0, UIManager.getColor("TitledPane.background1"),
							getWidth(), 0, UIManager.getColor("TitledPane.background2"));
					}
				}
				return paint;
			}
		};
		add(label, c);
		
		c.insets = new Insets(0, 0, 0, 0);
		// Only the contents get weighty, so extra height goes to them and the header keeps its
		// preferred height.
		c.weightx = c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(contents, c);
		this.contents = contents;
		// JPanel's own constructor already calls setUI while label is still null, hence the null
		// check there; this second call styles the header now that it exists.
		updateUI();
	}
	
	/**
	 * Returns whether only the title is shown.
	 */
	public boolean isMinimized() {
		return minimized;
	}

	/**
	 * Shows only the title (true) or the title and the contents (false), and fires the bound
	 * property "minimized".
	 */
	public void setMinimized(boolean minimized) {
		if (this.minimized != minimized) {
			this.minimized = minimized;
			// GridBagLayout skips invisible components, so revalidate lets the panel shrink to
			// just the header.
			contents.setVisible(!minimized);
			revalidate();
			firePropertyChange("minimized", !minimized, minimized);
		}
	}

	public void setUI(PanelUI ui) {
		super.setUI(ui);
		
		if (label != null) {
			label.setAntialiased(UIManager.getBoolean("TitledPane.antialiased"));
			label.setFont(UIManager.getFont("TitledPane.font"));
			Color c = UIManager.getColor("TitledPane.foreground");
			// Copying the RGB values yields a plain Color instead of a UIResource, so the label's
			// own UI updates do not replace this foreground.
			c = new Color(c.getRed(), c.getGreen(), c.getBlue());
			label.setForeground(c);
			// A 1-pixel line under the header in the border color, plus 3 pixels of left padding
			// for the text.
			label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("TitledPane.borderColor")),
				BorderFactory.createEmptyBorder(0, 3, 0, 0)));
		}
		setBackground(UIManager.getColor("window"));
	}
}
