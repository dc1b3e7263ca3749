package com.yahoo.sitebuilder.graphics;

import java.awt.Shape;

/**
 * Layer which contains a shape which can be filled with a paint.
 */
public interface ShapeLayer extends Layer {
	
	/**
	 * Returns the shape represented by this layer.
	 */
	public Shape getShape();
	
}
