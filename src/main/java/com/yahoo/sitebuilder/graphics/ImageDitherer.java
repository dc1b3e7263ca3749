/*
 * Converts an ARGB image into an 8-bit indexed image whose color model is built from the given
 * palette, mapping each pixel to its nearest palette entry. Pixels with alpha below 128 get the
 * transparent index, so transparency becomes binary, and no error is spread to neighbouring
 * pixels.
 */
package com.yahoo.sitebuilder.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * A utility class for dithering images.
 */
public class ImageDitherer {
	
	private static IndexColorModel createIndexColorModel( Color[] colors, int transparent ) {
		byte[] r = new byte[colors.length];
		byte[] g = new byte[colors.length];
		byte[] b = new byte[colors.length];
		for( int i = 0; i < colors.length; i++ ) {
			r[i] = (byte)colors[i].getRed();
			g[i] = (byte)colors[i].getGreen();
			b[i] = (byte)colors[i].getBlue();
		}
		// Eight bits per index matches the TYPE_BYTE_INDEXED image that dither creates.
		return new IndexColorModel( 8, colors.length, r, g, b, transparent );
	}
	
	/**
	 * Returns the palette index that closest matches the specified RGB
	 * color.
	 */
	private static int getClosestColor( Color[] palette, int transparent, int rgb ) {
		int alpha = ( rgb >> 24 ) & 0xFF;
		if( alpha < 128 ) {
			return transparent;
		}
		int r = ( rgb >> 16 ) & 0xFF;
		int g = ( rgb >> 8 ) & 0xFF;
		int b = rgb & 0xFF;
		int minDiff = Integer.MAX_VALUE;
		// With an empty palette the loop never runs and -1 is returned.
		int minDiffIndex = -1;
		for( int i = 0; i < palette.length; i++ ) {
			int rDiff = Math.abs( palette[i].getRed() - r );
			int gDiff = Math.abs( palette[i].getGreen() - g );
			int bDiff = Math.abs( palette[i].getBlue() - b );
			// Weighted distance, green counting most: a pixel 10 off in red scores 50, 10 off in
			// blue scores 30. Strict less-than keeps the earliest index on ties.
			int diff = rDiff * 5 + gDiff * 6 + bDiff * 3;
			if( diff < minDiff ) {
				minDiff = diff;
				minDiffIndex = i;
			}
		}
		return minDiffIndex;
	}
	
	/**
	 * Dithers the specified buffered image to the specified palette.
	 */
	public static BufferedImage dither( BufferedImage image, Color[] palette, int transparent ) {
		BufferedImage dithered = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED,
			createIndexColorModel( palette, transparent ) );
		image.getRaster();
		WritableRaster dstRaster = dithered.getRaster();
		for( int x = dithered.getWidth() - 1; x >= 0; x-- ) {
			for( int y = dithered.getHeight() - 1; y >= 0; y-- ) {
				// The chosen index is the raster's single sample for the pixel.
				dstRaster.setPixel( x, y, new int[] { getClosestColor( palette, transparent, image.getRGB( x, y ) ) } );
			}
		}
		return dithered;
	}

}
