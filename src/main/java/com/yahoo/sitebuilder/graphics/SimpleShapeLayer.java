package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A layer which fills a single shape with a paint.
 */
public class SimpleShapeLayer implements ShapeLayer {
	/** The shape this layer fills. */
	private Shape shape;
	/** The paint used to fill the shape. */
	private Paint paint;
	/** Whether the shape is filled with antialiasing. */
	private boolean antialiased;
	
	/**
	 * Creates a layer filling the specified shape with the specified paint.
	 */
	public SimpleShapeLayer( Shape shape, Paint paint ) {
		this.shape = shape;
		this.paint = paint;
	}
	
	public Shape getShape() { return shape; }
	
	/**
	 * Sets the shape this layer fills.
	 */
	public void setShape( Shape shape ) {
		this.shape = shape;
	}
	
	/** Returns whether the shape is filled with antialiasing. */
	public boolean isAntialiased() { return antialiased; }
	
	/** Sets whether the shape is filled with antialiasing. */
	public void setAntialiased( boolean antialiased ) {
		this.antialiased = antialiased;
	}
	
	public Rectangle2D getLayerBounds() {
		return shape.getBounds2D();
	}
	
	public void render( Graphics2D g ) {
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
				antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF );
		g.setPaint( paint );
		g.fill( shape );
	}
}
