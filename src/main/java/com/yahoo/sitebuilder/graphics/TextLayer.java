package com.yahoo.sitebuilder.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A layer which represents a run of text for a given font.
 * The layer will contain a single shape representing the text itself, and the paint of the shape can be changed.
 */
public class TextLayer extends SimpleShapeLayer {
	
	/** The string of text this layer represents. */
	private String text;
	/** The font of this text component. */
	private Font font;
	/** The x component of the baseline location for the text. */
	private float x;
	/** The y component of the baseline location for the text. */
	private float y;
	
	/**
	 * Creates a new text layer with the specified text.
	 */
	public TextLayer( String text ) {
		this( text, new Font( "Serif", Font.PLAIN, 12 ) );
	}
	
	/**
	 * Creates a new text layer with the specified text and font.
	 */
	public TextLayer( String text, Font font ) {
		this( text, font, Color.BLACK );
	}
	
	/**
	 * Creates a new text layer with the specified text, font, and paint.
	 */
	public TextLayer( String text, Font font, Paint paint ) {
		// A baseline at y 20 leaves room above it for the ascent of 12-point text within positive
		// coordinates.
		this( text, font, paint, 0, 20 );
	}
	
	/**
	 * Creates a new text layer with the specified text, font, paint, and baseline location.
	 */
	public TextLayer( String text, Font font, Paint paint, float x, float y ) {
		// The fields must be set before updateShape, which reads text, font, x and y to replace
		// this empty rectangle.
		super( new Rectangle( 0, 0, 0, 0 ), paint );
		this.text = text;
		this.font = font;
		this.x = x;
		this.y = y;
		updateShape();
	}
	
	private Shape getTextShape() {
		// The identity transform measures the outline in layer units. Fractional metrics are on
		// here to match the hint that render sets.
		return getTextShape( new FontRenderContext( new AffineTransform(), isAntialiased(), true ) );
	}
	
	private Shape getTextShape( FontRenderContext context ) {
		// The outline's baseline origin is placed at (x, y).
		return font.createGlyphVector( context, text ).getOutline( x, y );
	}
	
	private void updateShape() {
		super.setShape( getTextShape() );
	}
	
	public void setAntialiased( boolean antialiased ) {
		// Antialiasing changes the FontRenderContext, so the outline is rebuilt.
		super.setAntialiased( antialiased );
		updateShape();
	}
	
	/**
	 * The shape always comes from text, font and location. updateShape goes through super.setShape
	 * to get past this refusal.
	 */
	public void setShape( Shape shape ) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the text this object represents.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets the text this object represents.
	 */
	public void setText( String text ) {
		this.text = text;
		updateShape();
	}
	
	/**
	 * Returns the location of the text layer.
	 */
	public Point2D getLocation() {
		return new Point2D.Float( x, y );
	}
	
	/**
	 * Sets the location of the text layer.
	 */
	public void setLocation( Point2D location ) {
		setLocation( (float)location.getX(), (float)location.getY() );
	}
	
	/**
	 * Sets the location of the text layer.
	 */
	public void setLocation( float x, float y ) {
		this.x = x;
		this.y = y;
		updateShape();
	}
	
	public void render( Graphics2D g ) {
		// The hint is set on g itself, so it stays on g after this returns.
		g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
		super.render( g );
	}
}
