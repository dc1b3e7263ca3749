package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A layer which is composed of other layers.
 */
public class CompoundLayer extends ArrayList implements Layer {
	/**
	 * Creates an empty compound layer.
	 */
	public CompoundLayer() {}
	
	/**
	 * Bounds are the union of every child's bounds. An empty layer reports a zero-size rectangle
	 * at the origin.
	 */
	public Rectangle2D getLayerBounds() {
		if( size() > 0 ) {
			Rectangle2D result = ((Layer)get( 0 )).getLayerBounds();
			for( int i = 1; i < size(); i++ ) {
				result = result.createUnion( ((Layer)get( i )).getLayerBounds() );
			}
			return result;
		} else {
			return new Rectangle( 0, 0, 0, 0 );
		}
	}
	
	/**
	 * Renders the layer at the specified index. This method is meant to be overridden by subclasses. The default implementation directly
	 * calls the render method of the layer at the specified index.
	 */
	protected void renderLayer( int index, Graphics2D g ) {
		((Layer)get( index )).render( g );
	}
	
	public void render( Graphics2D g ) {
		for( int i = 0; i < size(); i++ ) {
			// Each child draws on its own copy of g, so transforms, clips or hints set by one
			// child do not reach the next child or the caller.
			Graphics2D childGraphics = (Graphics2D)g.create();
			renderLayer( i, childGraphics );
			childGraphics.dispose();
		}
	}
	
	//  Override java.util.ArrayList's accessors to check that the elements are layers.
	
	public Object remove( int index ) { return super.remove( index ); }
	/**
	 * The cast makes adding a non-Layer throw ClassCastException before the list changes.
	 */
	public void add( int index, Object element ) { super.add( index, (Layer)element ); }
	public boolean add( Object element ) { return super.add( (Layer)element ); }
	public Object set( int index, Object element ) { return super.set( index, (Layer)element ); }
	public Object get( int index ) { return super.get( index ); }
}
