package com.yahoo.sitebuilder.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

/**
 * A simple drop shadow layer.
 */
public class DropShadowLayer implements Layer {
	/** The layer that casts this shadow. */
	private Layer layer;
	/** The color of the drop shadow. */
	private Color shadowColor;
	/** The amount of blur to apply. Note that the maximum supported blur size is 11 pixels. */
	private int blurSize;
	/** The offset of the shadow in the X direction. The default offset is 2.0. */
	private float xOffset;
	/** The offset of the shadow in the Y direction. The default offset is 1.5. */
	private float yOffset;
	/** The opacity of the shadow. */
	private float opacity;
	/** The convolve operation used to blur the shadow. */
	private ConvolveOp blur;
	
	/**
	 * Creates a drop shadow layer with the specified casting layer.
	 */
	public DropShadowLayer( Layer layer ) {
		this.layer = layer;
		setShadowColor( Color.BLUE );
		setXOffset( 2.0f );
		setYOffset( 1.5f );
		setBlurSize( 1 );
		setOpacity( 1.0f );
	}
	
	/** Returns the offset of the shadow in the X direction. */
	public float getXOffset() { return xOffset; }
	
	/** Sets the offset of the shadow in the X direction. */
	public void setXOffset( float xOffset ) {
		this.xOffset = xOffset;
	}
	
	/** Returns the offset of the shadow in the Y direction. */
	public float getYOffset() { return yOffset; }
	
	/** Sets the offset of the shadow in the Y direction. */
	public void setYOffset( float yOffset ) {
		this.yOffset = yOffset;
	}
	
	/** Returns the size of the blur used to blur the shadow. */
	public int getBlurSize() { return blurSize; }
	
	/** Sets the size of the blur used to blur the shadow. The supported values in pixels are 1, 3, 5, 7, 9, and 11. Size 1 means no blur. */
	public void setBlurSize( int blurSize ) {
		// Only odd sizes up to 11 pass. Zero and negative values fail because their remainder is
		// not 1; for example, -3 % 2 is -1.
		if( blurSize % 2 != 1 || blurSize > 11 ) {
			throw new IllegalArgumentException( "blur size must be 1, 3, 5, 7, 9, or 11" );
		}
		this.blurSize = blurSize;
		float[] gaussian = new float[blurSize * blurSize];
		if( blurSize == 0 ) {
			gaussian[0] = 1.0f;
		} else {
			int blurRadius = blurSize / 2;
			// For example, size 5 gives radius 2 and sigma 0.5 + 2 * 0.4 = 1.3.
			float sigma = 0.5f + blurRadius * 0.4f;
			for( int x = -blurRadius; x <= blurRadius; x++ ) {
				for( int y = -blurRadius; y <= blurRadius; y++ ) {
					// The kernel is stored row by row and is symmetric, so swapping x and y would
					// give the same array.
					gaussian[(x + blurRadius) * blurSize + y + blurRadius] = (float)( 1 / ( 2 * Math.PI * sigma * sigma ) *
							Math.pow( Math.E, -( x * x + y * y ) / ( 2 * sigma * sigma ) ) ); 
				}
			}
			float sum = 0.0f;
			for( int i = 0; i < gaussian.length; i++ ) {
				sum += gaussian[i];
			}
			for( int i = 0; i < gaussian.length; i++ ) {
				gaussian[i] /= sum;
			}
		}
		blur = new ConvolveOp( new Kernel( blurSize, blurSize, gaussian ) );
	}
	
	/** Returns the color of the shadow. */
	public Color getShadowColor() { return shadowColor; }
	
	/** Sets the color of the shadow. */
	public void setShadowColor( Color shadowColor ) {
		this.shadowColor = shadowColor;
	}
	
	/** Returns the opacity of the shadow. */
	public float getOpacity() { return opacity; }
	
	/** Sets the opacity of the shadow. */
	public void setOpacity( float opacity ) {
		this.opacity = opacity;
	}
	
	/**
	 * These are the caster's bounds shifted by the offsets, at the same size. The blur spread is
	 * not included.
	 */
	public Rectangle2D getLayerBounds() {
		Rectangle2D bounds = layer.getLayerBounds();
		return new Rectangle2D.Float( (float)bounds.getX() + xOffset, (float)bounds.getY() + yOffset, (float)bounds.getWidth(),
			(float)bounds.getHeight() );
	}
	
	public void render( Graphics2D g ) {
		// A margin of blurSize pixels on each side gives the blur room to spread. For example,
		// bounds of 40x10 with size 3 make a 46x16 buffer.
		int fudge = blurSize;
		Rectangle bounds = getLayerBounds().getBounds();
		int width = bounds.width + fudge * 2;
		int height = bounds.height + fudge * 2;
		BufferedImage buffer = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D bufferGraphics = buffer.createGraphics();
		// Opacity is applied while drawing the caster, so the buffer's alpha holds the caster's
		// coverage scaled by opacity.
		bufferGraphics.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, opacity ) );
		// This places the shadow bounds' corner at (fudge, fudge) in the buffer, plus the
		// fractional part of the offsets.
		bufferGraphics.translate( -bounds.x + fudge + xOffset, -bounds.y + fudge + yOffset );
		layer.render( bufferGraphics );
		bufferGraphics.dispose();
		WritableRaster raster = buffer.getRaster();
		// Only bands 0 to 2 are overwritten, so the alpha from the caster is kept. The result is
		// the caster's silhouette in solid shadow color.
		for( int x = 0; x < width; x++ ) {
			for( int y = 0; y < height; y++ ) {
				raster.setSample( x, y, 0, shadowColor.getRed() );
				raster.setSample( x, y, 1, shadowColor.getGreen() );
				raster.setSample( x, y, 2, shadowColor.getBlue() );
			}
		}
		// A null destination makes filter create a new image. The default edge handling zero-fills
		// a border of blurSize / 2 pixels, which falls inside the margin.
		buffer = blur.filter( buffer, null );
		// Drawing at the bounds minus the margin lines buffer pixel (fudge, fudge) up with the
		// shadow bounds' corner.
		g.drawImage( buffer, bounds.x - fudge, bounds.y - fudge, null );
	}
}
