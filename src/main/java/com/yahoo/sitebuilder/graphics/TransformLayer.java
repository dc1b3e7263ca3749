package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A layer which contains a compound layer and transforms it using an AffineTransform.
 */
public class TransformLayer extends CompoundLayer {
	/** The transform to apply to this layer. */
	private AffineTransform transform;
	
	public TransformLayer( AffineTransform transform ) {
		if( transform == null ) {
			throw new NullPointerException( "transform is null" );
		}
		this.transform = transform;
	}
	
	/**
	 * Returns the transform that will be used to transform this layer.
	 */
	public AffineTransform getTransform() { return transform; }
	
	/**
	 * Sets the transform to use to transform this layer.
	 */
	public void setTransform( AffineTransform transform ) {
		this.transform = transform;
	}
	
	public void renderLayer( int index, Graphics2D g ) {
		// transform concatenates onto the child's copy of g, so any transform already on g
		// is kept for the children.
		AffineTransform saved = g.getTransform();
		g.transform( transform );
		super.renderLayer( index, g );
		g.setTransform( saved );
	}
	
	public Rectangle2D getLayerBounds() {
		// The children's bounds are transformed and then boxed again. Under rotation, the box is
		// larger than the shape.
		return transform.createTransformedShape( super.getLayerBounds() ).getBounds2D();
	}
	
}
