package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A layer available for drawing.
 */
public interface Layer {
	
	/**
	 * Returns a rectangle bounding this layer.
	 */
	public Rectangle2D getLayerBounds();
	
	/**
	 * Renders the layer to the specified graphics object.
	 */
	public void render( Graphics2D g );
}
