package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A utility class for dealing with layers.
 */
public class Layers {
	
	private Layers() {}
	
	/**
	 * Renders the specified layer into a buffered image, suitable for further processing.
	 */
	public static BufferedImage renderBufferedImage( Layer layer ) {
		Rectangle2D bounds = layer.getLayerBounds();
		// The image spans from the origin to the far edge of the bounds, so content at negative
		// coordinates is cut off. For example, x 10 with width 5.2 gives width 16, and columns 0
		// to 9 stay transparent.
		BufferedImage result = new BufferedImage( (int)Math.ceil( bounds.getX() + bounds.getWidth() ),
									(int)Math.ceil( bounds.getY() + bounds.getHeight() ), BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = result.createGraphics();
		layer.render( g );
		g.dispose();
		return result;
	}
	
	/**
	 * Renders the specified layer as a PNG file, overwriting the file if it exists.
	 */
	public static void renderPNG( Layer layer, File png ) throws IOException {
		BufferedImage image = renderBufferedImage( layer );
		ImageIO.write( image, "png", png );
	}
	
	/**
	 * Renders the specified layer as an 8-bit PNG file, using a custom 256-color palette with down-sampled binary transparency.
	 */
	public static void render8BitPNG( Layer layer, File png ) throws IOException {
		BufferedImage image = renderBufferedImage( layer );
		// Index 2 is the third fixed palette slot from MedianCut. Opaque black matches slot 0
		// first on the tie, so only low-alpha pixels become transparent.
		image = ImageDitherer.dither( image, MedianCut.createColorPalette( image, 256 ), 2 );
		ImageIO.write( image, "png", png );
	}
}
