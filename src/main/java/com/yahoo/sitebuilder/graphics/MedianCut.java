package com.yahoo.sitebuilder.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A utility class for performing color quantization on images,
 * using Heckbert's median cut algorithm.
 */
public class MedianCut {
	/**
	 * The number of bits to use for the color histogram.
	 * A value of 5 means that a 32x32x32 histogram will be created.
	 */
	private static final int HISTOGRAM_BITS = 5;
	/** The number of colors along each axis of the histogram. */
	private static final int COLORS_PER_BAND = (int)Math.pow( 2, HISTOGRAM_BITS );
	/** A histogram bit mask. */
	private static final int HISTOGRAM_BITS_MASK = COLORS_PER_BAND - 1;
	
	/**
	 * These axis codes are shared by getLongestAxis, countColorsInPlane and both split methods.
	 */
	private static final int RED_AXIS = 0;
	private static final int GREEN_AXIS = 1;
	private static final int BLUE_AXIS = 2;
	
	/**
	 * Represents a cube of colors in the RGB color space.
	 */
	private static class ColorCube {
		/** The minimum and maximum histogram bins along each axis that this cube represents. */
		int rMin, rMax, gMin, gMax, bMin, bMax;
		/** The number of non-zero colors in this box, or -1 if invalid. */
		int colorCount = -1;
		
		/** Creates a new color cube with the specified bounds. */
		public ColorCube( int rMin, int gMin, int bMin, int rMax, int gMax, int bMax ) {
			this.rMin = rMin;
			this.gMin = gMin;
			this.bMin = bMin;
			this.rMax = rMax;
			this.gMax = gMax;
			this.bMax = bMax;
		}
		
		/**
		 * Shrinks this cube to the minimum size needed to contain all the non-zero colors.
		 */
		public void shrink( int[][][] histogram ) {
			// The minimums start above every bin and the maximums at 0, so a cube with no occupied
			// bins ends with min > max. Later loops over it then run zero times.
			int newrMin = COLORS_PER_BAND;
			int newgMin = COLORS_PER_BAND;
			int newbMin = COLORS_PER_BAND;
			int newrMax = 0;
			int newgMax = 0;
			int newbMax = 0;
			for( int r = rMin; r <= rMax; r++ ) {
				for( int g = gMin; g <= gMax; g++ ) {
					for( int b = bMin; b <= bMax; b++ ) {
						int count = histogram[r][g][b];
						if( count > 0 ) {
							newrMin = Math.min( newrMin, r );
							newgMin = Math.min( newgMin, g );
							newbMin = Math.min( newbMin, b );
							newrMax = Math.max( newrMax, r );
							newgMax = Math.max( newgMax, g );
							newbMax = Math.max( newbMax, b );
						}
					}
				}
			}
			rMin = newrMin;
			gMin = newgMin;
			bMin = newbMin;
			rMax = newrMax;
			gMax = newgMax;
			bMax = newbMax;
		}
		
		/** Returns an int representing the axis of this cube with the greatest range. */
		public int getLongestAxis() {
			int r = rMax - rMin;
			int g = gMax - gMin;
			int b = bMax - bMin;
			// On equal ranges, green wins over red and blue wins over both.
			if( r > g && r > b ) {
				return RED_AXIS;
			} else if( g > b ) {
				return GREEN_AXIS;
			} else {
				return BLUE_AXIS;
			}
		}
		
		/** Returns the total histogram count contained in the specified plane. */
		public int countColorsInPlane( int[][][] histogram, int axis, int index ) {
			// This sums pixel counts, not the number of occupied bins.
			int result = 0;
			switch( axis ) {
				case RED_AXIS:
					for( int g = gMin; g <= gMax; g++ ) {
						for( int b = bMin; b <= bMax; b++ ) {
							result += histogram[index][g][b];
						}
					}
					break;
				case GREEN_AXIS:
					for( int r = rMin; r <= rMax; r++ ) {
						for( int b = bMin; b <= bMax; b++ ) {
							result += histogram[r][index][b];
						}
					}
					break;
				case BLUE_AXIS:
					for( int r = rMin; r <= rMax; r++ ) {
						for( int g = gMin; g <= gMax; g++ ) {
							result += histogram[r][g][index];
						}
					}
					break;
				default:
					throw new InternalError();
			}
			return result;
		}
		
		/** Returns the average color in this box. */
		public Color getAverageColor( int[][][] histogram ) {
			long totalR = 0;
			long totalG = 0;
			long totalB = 0;
			int totalCount = 0;
			// Bins scale back by 8 - HISTOGRAM_BITS bits. Bin 31 << 3 gives 248, so each average
			// lands on the low edge of its band.
			int shift = 8 - HISTOGRAM_BITS;
			
			for( int r = rMin; r <= rMax; r++ ) {
				for( int g = gMin; g <= gMax; g++ ) {
					for( int b = bMin; b <= bMax; b++ ) {
						int count = histogram[r][g][b];
						totalR += r * count;
						totalG += g * count;
						totalB += b * count;
						totalCount += count;
					}
				}
			}
			if( totalCount == 0 ) {
				return Color.BLACK;
			} else {
				return new Color( (int)( totalR / totalCount ) << shift , (int)( totalG / totalCount ) << shift, (int)( totalB / totalCount ) << shift );
			}
		}
		
		/**
		 * Returns true if the histogram contains no non-zero colors within this cube's bounds.
		 */
		public boolean isEmpty( int[][][] histogram ) {
			return getColorCount( histogram ) == 0;
		}
		
		/** Returns the number of non-zero colors in this box. */
		public int getColorCount( int[][][] histogram ) {
			// The count is computed once and cached. shrink does not reset it; cubes are shrunk
			// only just before being replaced by two fresh cubes.
			if( colorCount == -1 ) {
				colorCount = 0;
				for( int r = rMin; r <= rMax; r++ ) {
					for( int g = gMin; g <= gMax; g++ ) {
						for( int b = bMin; b <= bMax; b++ ) {
							if( histogram[r][g][b] > 0 ) {
								colorCount++;
							}
						}
					}
				}
			}
			return colorCount;
		}
		
		/**
		 * Splits this box into two boxes on the specified axis at the specified index.
		 */
		public ColorCube[] split( int axis, int index ) {
			switch( axis ) {
				case RED_AXIS:
					return new ColorCube[] { new ColorCube( rMin, gMin, bMin, index, gMax, bMax ), new ColorCube( index+1, gMin, bMin, rMax, gMax, bMax ) };
				case GREEN_AXIS:
					return new ColorCube[] { new ColorCube( rMin, gMin, bMin, rMax, index, bMax ), new ColorCube( rMin, index+1, bMin, rMax, gMax, bMax ) };
				case BLUE_AXIS:
					return new ColorCube[] { new ColorCube( rMin, gMin, bMin, rMax, gMax, index ), new ColorCube( rMin, gMin, index+1, rMax, gMax, bMax ) };
				default:
					throw new InternalError();
			}
		}
		
		/** Returns a string representation of this cube, suitable for debugging purposes. */
		public String toString() {
			return "ColorCube[" + rMin + ", " + gMin + ", " + bMin + " : " + rMax + ", " + gMax + ", " + bMax + "]";
		}
	}
	
	private MedianCut() {}
	
	/**
	 * Builds a histogram of the colors in the specified raster.
	 */
	private static int[][][] buildHistogram( Raster raster, ColorModel model ) {
		// Passing the previous pixel back in lets getDataElements reuse one array instead of
		// allocating one per pixel.
		Object pixel = null;
		int[][][] histogram = new int[COLORS_PER_BAND][COLORS_PER_BAND][COLORS_PER_BAND];
		for( int x = raster.getWidth() - 1; x >= 0; x-- ) {
			for( int y = raster.getHeight() - 1; y >= 0; y-- ) {
				pixel = raster.getDataElements( x, y, pixel );
				int rgb = model.getRGB( pixel );
				// Each channel keeps its top HISTOGRAM_BITS bits, so red 200 goes to bin 25. Alpha
				// is ignored, so transparent pixels still count.
				histogram[( rgb >> ( 16 + 8 - HISTOGRAM_BITS ) ) & HISTOGRAM_BITS_MASK][( rgb >> ( 8 + 8 - HISTOGRAM_BITS ) ) & HISTOGRAM_BITS_MASK][( rgb >> ( 8 - HISTOGRAM_BITS ) ) & HISTOGRAM_BITS_MASK]++;
			}
		}
		return histogram;
	}
	
	/**
	 * Splits the specified cube. The cube is resized to fit, and then split along the longest axis.
	 * The resulting two cubes are returned.
	 */
	private static ColorCube[] split( ColorCube cube, int[][][] histogram ) {
		// Shrinking first makes the longest axis reflect the occupied bins, not the box as it was
		// first cut.
		cube.shrink( histogram );
		int axis = cube.getLongestAxis();
		int topCount = 0;
		int bottomCount = 0;
		int min, max;
		switch( axis ) {
			case RED_AXIS:
				min = cube.rMin;
				max = cube.rMax;
				break;
			case GREEN_AXIS:
				min = cube.gMin;
				max = cube.gMax;
				break;
			case BLUE_AXIS:
				min = cube.bMin;
				max = cube.bMax;
				break;
			default:
				throw new InternalError();
		}
		// The ends move inward one plane at a time, advancing the side with fewer pixels, until
		// they meet. The split therefore lies between min and max - 1, and both halves keep an
		// occupied end plane.
		while( min < max ) {
			if( topCount > bottomCount ) {
				min++;
				bottomCount += cube.countColorsInPlane( histogram, axis, min );
			} else {
				max--;
				topCount += cube.countColorsInPlane( histogram, axis, max );
			}
		}
		return cube.split( axis, min );
	}
	
	/**
	 * Creates a color palette representing the colors in the specified raster, using the specified color model to extract RGB information.
	 * The number of colors returned will be at most maxColors, but may be fewer if the number of colors in the image are < maxColors.
	 */
	public static Color[] createColorPalette( Raster raster, ColorModel model, int maxColors ) {
		int[][][] histogram = buildHistogram( raster, model );
		List cubes = new ArrayList();
		ColorCube colorCube = new ColorCube( 0, 0, 0, COLORS_PER_BAND - 1, COLORS_PER_BAND - 1, COLORS_PER_BAND - 1 );
		cubes.add( colorCube );
		// Three slots are reserved for the fixed colors below. With maxColors 256, at most 253
		// cubes are built, and each pass adds one net cube.
		while( cubes.size() < maxColors - 3 ) {
			int maxColorCount = 0;
			ColorCube maxCube = null;
			for( Iterator i = cubes.iterator(); i.hasNext(); ) {
				ColorCube cube = (ColorCube) i.next();
				if( cube.isEmpty( histogram ) ) {
					i.remove();
				} else {
					int colorCount = cube.getColorCount( histogram );
					if( colorCount > maxColorCount ) {
						maxCube = cube;
						maxColorCount = colorCount;
					}
				}
			}
			// Every remaining cube holds a single occupied bin, so splitting further cannot add
			// colors.
			if( maxColorCount == 1 ) {
				//  All cubes contain exactly 1 color - we're done
				break;
			}
			cubes.remove( maxCube );
			cubes.addAll( Arrays.asList( split( maxCube, histogram ) ) );
		}
		// Slots 0 to 2 are fixed: black, white and a second black. Layers uses slot 2 as the
		// transparent index, and the array's length is the cube count plus 3.
		Color[] result = new Color[cubes.size() + 3];
		result[0] = Color.BLACK;
		result[1] = Color.WHITE;
		result[2] = new Color( 0, 0, 0 );
		for( int i = 3; i < result.length; i++ ) {
			result[i] = ((ColorCube)cubes.get( i - 3 )).getAverageColor( histogram );
		}
		return result;
	}
	
	/**
	 * Creates a color palette representing the colors in the specified image.
	 * The number of colors returned will be at most maxColors, but may be fewer if the number of colors in the image are < maxColors.
	 */
	public static Color[] createColorPalette( BufferedImage image, int maxColors ) {
		return createColorPalette( image.getRaster(), image.getColorModel(), maxColors );
	}
}
