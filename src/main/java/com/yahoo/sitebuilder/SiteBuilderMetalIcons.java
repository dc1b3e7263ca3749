/*
 * Paints two fixed 32 by 32 pixel icons, a page shape with a cut corner and a folder, using only
 * rectangle fills and line draws whose colors come from the current Metal theme through
 * MetalLookAndFeel. Each getter returns a new anonymous Icon. Its paintIcon shifts the Graphics
 * origin to (x, y) so every coordinate stays relative to the icon's top-left corner, then shifts
 * it back. Order matters: the interior fill goes first, and the outline and strokes drawn after it
 * overwrite its edges.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal icons used by SiteBuilder that match the Metal LAF page icon in size and style.
 */
public class SiteBuilderMetalIcons {
	
	private SiteBuilderMetalIcons() {
	}
	
	public static Icon getDocumentIcon() {
		return new Icon() {
			public int getIconWidth() {
				return 32;
			}
			public int getIconHeight() {
				return 32;
			}
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// Translating keeps the coordinates below in icon space; the matching translate at
				// the end must stay, or later painting on the same Graphics would be offset by (x,
				// y).
				g.translate(x, y);
				
				// interior
				g.setColor(MetalLookAndFeel.getWhite());
				// The second rectangle and the two short lines fill the strip to the right of and
				// below the diagonal corner, which the main body rectangle stops short of.
				g.fillRect(5, 2, 18, 28);
				g.fillRect(23, 10, 4, 20);
				g.drawLine(23, 6, 23, 8);
				g.drawLine(24, 8, 24, 9);
				
				// outline
				g.setColor(MetalLookAndFeel.getBlack());
				g.drawLine( 3,  0,  3, 31);
				g.drawLine( 4, 31, 28, 31);
				g.drawLine(28, 30, 28, 14);
				g.drawLine(27, 13, 21,  0);
				g.drawLine( 4,  0, 20,  0);
				g.drawLine(20,  2, 18,  4);
				g.drawLine(18,  5, 27, 14);

				// inner stroke
				g.setColor(MetalLookAndFeel.getPrimaryControl());
				g.drawLine( 4,  1, 20,  1);
				g.drawLine( 4,  2,  4, 30);
				g.drawLine( 5, 30, 27, 30);
				g.drawLine(27, 15, 27, 29);
				g.drawLine(21,  2, 19,  4);
				g.drawLine(19,  5, 26, 12);
				
				g.translate(-x, -y);
			}
		};
	}

	public static Icon getFolderIcon() {
		return new Icon() {
			public int getIconWidth() {
				return 32;
			}
			public int getIconHeight() {
				return 32;
			}
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.translate(x, y);
				
				// interior
				g.setColor(MetalLookAndFeel.getPrimaryControl());
				// The fill covers x 2 to 30 and y 9 to 27, leaving the outer column and row free
				// for the black outline and the white highlight drawn next.
				g.fillRect( 2, 9, 29, 19);
				
				// outline
				g.setColor(MetalLookAndFeel.getBlack());
				g.drawLine(0,  8, 0, 28);
				g.drawLine(1, 28, 31, 28);
				g.drawLine(31, 27, 31, 7);
				g.drawLine(30, 8, 20, 8);
				g.drawLine(31, 27, 31, 7);
				g.drawLine(19, 7, 1, 7);
				g.drawLine(20, 6, 21, 5);
				g.drawLine(22, 5, 28, 5);
				g.drawLine(29, 5, 30, 6);
				
				// inner stroke
				g.setColor(MetalLookAndFeel.getPrimaryControlShadow());
				g.drawLine(21, 6, 29, 6);
				g.drawLine(20, 7, 30, 7);
				
				// stroke
				g.setColor(MetalLookAndFeel.getWhite());
				g.drawLine(1, 8, 1, 27);
				g.drawLine(2, 8, 19, 8);
				g.drawLine(20, 9, 30, 9);

				g.translate(-x, -y);
			}
		};
	}
}
