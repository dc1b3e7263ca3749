/*
 * A picture element for a page editor: it shows an image asset scaled to its bounds, keeps the
 * aspect ratio while a corner handle is dragged, and writes the picture as HTML with an optional
 * link and mouse-over swap. Loading is lazy: painting puts a dirty element on a static queue, and
 * one background thread reads each image. The scaling and resizing then run on the Swing event
 * thread, and the loader thread waits on a shared lock until that step signals it. Errors are
 * shown per asset as the chosen error mode allows, and all elements share the set of assets that
 * failed. Other code calls waitFor() to load at once, and the reference and dependency methods
 * track renamed or deleted assets.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A picture on a page, which can also carry a link.
 */
public class PictureElement extends Element implements Linkable {
    /**
     * Background shown while the image is pending, set whenever a new asset is assigned.
     */
    public static final Color READING_COLOR = new Color(64, 255, 64);
    /**
     * Background shown after an image failed to load.
     */
    public static final Color ERROR_COLOR = new Color(255, 64, 64);
    
    /**
     * Values for the showError argument of setImageAsset: never show a dialog, show one once for
     * each asset across all elements, or show one on every failure.
     */
    public static final int SHOW_ERROR_NEVER = 0;
    public static final int SHOW_ERROR_ONCE = 1;
    public static final int SHOW_ERROR_ALWAYS = 2;
    
    /**
     * An image file type: its name, the file extensions it accepts, the format used when it is
     * written out, and whether it may be rescaled.
     */
    public static class ImageFormat {
    	private ImageFormat(String name, String extension) {
    		this(name, extension, null);
    	}
    	
    	private ImageFormat(String name, String extension, ImageFormat outputFormat) {
    		this(name, extension, outputFormat, true);
    	}
    	
    	private ImageFormat(String name, String extension, ImageFormat outputFormat, boolean resize) {
    		this(name, new String[] { extension }, outputFormat, resize);
    	}
    	
    	private ImageFormat(String name, String[] extensions) {
    		this(name, extensions, null);
    	}
    	
    	private ImageFormat(String name, String[] extensions, ImageFormat outputFormat) {
    		this(name, extensions, outputFormat, true);
    	}
    	
    	private ImageFormat(String name, String[] extensions, ImageFormat outputFormat, boolean resize) {
    		this.name = name;
    		this.extensions = extensions;
    		// A null outputFormat makes the format its own output, so getOutputFormat() never
    		// returns null.
    		this.outputFormat = outputFormat != null ? outputFormat : this;
    		this.resize = resize;
    	}
    	
    	public String getName() { return name; }
    
    	public boolean allowResize() {
    		return resize;
    	}
    	
    	public ImageFormat getOutputFormat() {
    		return outputFormat;
    	}
    	
    	public String getDefaultExtension() {
    		// The first listed extension; an empty extension list would throw here.
    		return extensions[0];
    	}

        public ExtensionFilter getFileFilter() {
            return ExtensionFilter.getFilter(getName());
        }
    	
    	public boolean isSupportedExtension(String extension) {
    		// Only the argument is lowercased, so a listed extension with any uppercase letter can
    		// never match.
    		extension = extension.toLowerCase();
    		for (int i = 0; i < extensions.length; i++)
    			if (extensions[i].equals(extension))
    				return true;
    		return false;
    	}
    	
    	private String name;
    	private String[] extensions;
    	private ImageFormat outputFormat;
    	private boolean resize;
    }
    
    /**
     * JPEG and PNG are fields of their own so the table below can use them as output formats: JPEG
     * 2000 is written as JPEG, BMP and TIFF as PNG.
     */
    public static final ImageFormat JPEG = new ImageFormat("jpeg", Util.toStringArray(Util.msg("filter.jpeg.extensions")));
    public static final ImageFormat PNG = new ImageFormat("png", Util.toStringArray(Util.msg("filter.png.extensions")));
    
    /**
     * Searched in this order by getImageFormatByExtension, so if two formats list the same
     * extension, the earlier one wins; GIF is the one format that forbids resizing.
     */
    public static final ImageFormat[] SUPPORTED_IMAGE_FORMATS = {
    	JPEG,
    	PNG,
    	new ImageFormat("gif", Util.toStringArray(Util.msg("filter.gif.extensions")), null, false),
    	new ImageFormat("jpeg2000", Util.toStringArray(Util.msg("filter.jpeg2000.extensions")), JPEG),
    	new ImageFormat("bmp", Util.toStringArray(Util.msg("filter.bmp.extensions")), PNG),
    	new ImageFormat("wbmp", Util.toStringArray(Util.msg("filter.wbmp.extensions"))),
    	new ImageFormat("tiff", Util.toStringArray(Util.msg("filter.tiff.extensions")), PNG),
    };
    
    /**
     * A new element is transparent and 10 by 10 pixels until an image is set.
     */
    public PictureElement() {
		setDefaultOpaque(false);
		setToolTipText(Util.msg("picture.tooltip"));
		setSize(10, 10);
    }
    
    /**
     * Assigns the asset and resizes to the image once it loads; unlike the no-argument
     * constructor, it sets no opacity, tooltip or size.
     */
    public PictureElement(ImageAsset imageAsset) {
    	setImageAsset(imageAsset, true);
    }
    
    public String getElementType() {
    	return "Picture";
    }

    /**
     * Reads the full-size image from the asset, not the scaled copy that is painted; an I/O
     * failure is printed and gives null.
     */
    public Image getImage() {
    	try {
    		return imageAsset != null ? imageAsset.getImage() : null;
    	} catch (java.io.IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
	/**
	 * The image's natural size, recorded on the event thread once a load succeeds; it is 0 by 0
	 * before that and after the asset changes.
	 */
	public Dimension getImageSize() {
		return imageSize;
	}
    
    public ImageAsset getImageAsset() {
    	return imageAsset;
    }
    
    /**
     * Resizes the element to the new image and never shows an error dialog.
     */
    public void setImageAsset(ImageAsset imageAsset) {
    	setImageAsset(imageAsset, true);
    }
    
    public void setImageAsset(ImageAsset imageAsset, boolean updateSize) {
    	setImageAsset(imageAsset, updateSize, SHOW_ERROR_NEVER);
    }

    /**
     * Error dialogs are parented to the application frame.
     */
    public void setImageAsset(ImageAsset imageAsset, boolean updateSize, int showError) {
    	setImageAsset(imageAsset, updateSize, showError, ApplicationFrame.getInstance());
    }

	/**
	 * Assets that have failed to load in any element; SHOW_ERROR_ONCE checks it so each asset's
	 * dialog appears once per run.
	 */
	private static Set<ImageAsset> errors = new HashSet<ImageAsset>();
    /**
     * Does nothing if the asset is unchanged, going by null checks and equals(). Otherwise it
     * drops the scaled image, resets the natural size, shows the reading colour and a loading
     * message, and marks the element dirty. The actual read happens only when the element is next
     * painted while showing.
     */
    public void setImageAsset(ImageAsset imageAsset, boolean updateSize, int showError,
            final Component errorParent) {
        // True when the asset goes from set to null, from null to set, or to a different non-null
        // asset.
        if (imageAsset == null && this.imageAsset != null ||
                this.imageAsset == null && imageAsset != this.imageAsset ||
                imageAsset != null && !imageAsset.equals(this.imageAsset)) {
			image = null;
			imageSize = new Dimension(0, 0);
            setBackground(READING_COLOR);

            if (imageAsset != null)
                setGlassPaneMessage(Util.msg("picture.loading",
                		new String[] { imageAsset.getDisplayPath() }));
            else
                setGlassPane(null);
            
	    	this.imageAsset = imageAsset;
	    	if (imageAsset != null) {
    			setToolTipText(imageAsset.getDisplayPath());
    
    			// These settings are kept for the load that follows: updateSize is read and
    			// cleared by the event-thread step, and errorParent is cleared after the first
    			// failure.
    			this.updateSize = updateSize;
	        	this.showError = showError;
	        	this.errorParent = errorParent;
				imageDirty = true;
	    	}

	    	repaint();
		}
    }
    
    /**
     * Called from every paint. It queues the element only if it is dirty, has an asset and is
     * showing, so hidden elements are never loaded. Duplicate queue entries are harmless, because
     * loadImage clears the dirty flag first. The loader thread is started on the first use.
     */
    private void queueLoadImage() {
		synchronized (loadQueue) {
			if (imageDirty && imageAsset != null && isShowing()) {
				loadQueue.add(this);
				loadQueue.notify();
				
				if (!loadThread.isAlive()) {
					loadThread.start();
				}
			}
		}
	}
    
    /**
     * Scale image to fit the PictureElement's current size.  If the image could not be scaled
     * because the image format does not support scaling, return the unscaled image.
     */
    private Image scaleImage(ImageAsset asset, Image image) {
        // Assets other than RelativePathAsset are always passed to Util.scale. For a
        // RelativePathAsset the original is kept when it already matches the element size, or when
        // its file extension names a format that forbids resizing, such as GIF.
        Dimension size = getElementSize();
        
        if (!(asset instanceof RelativePathAsset))
            return Util.scale(image, size.width, size.height, true);

        if (image.getWidth(null) == size.width && image.getHeight(null) == size.height)
            return image;
        
        ImageFormat format = getImageFormatByExtension(Util.getExtension(((RelativePathAsset)asset).
                getLocalPath()).toLowerCase());
        if (format != null && !format.allowResize())
            return image;

        Image newImage = Util.scale(image, size.width, size.height, true);
        // The full-size image is flushed only when scaling made a new BufferedImage and the asset
        // does not cache its image, so a cached image is never flushed.
        if (newImage != image && (newImage instanceof BufferedImage) && !asset.imageIsCached())
            image.flush();
        
        return newImage;
    }
    
    /**
     * Runs on the loader thread; the flag is checked again because the element may have been
     * loaded or hidden while it sat in the queue.
     */
    private void loadImageIfNecessary() {
    	if (imageDirty && isShowing()) {
			loadImage(false);
		}
    }

	/**
	 * Reads the image on the calling thread, then does all component work in a Runnable on the
	 * event thread. With block=true it waits for that Runnable, which waitFor() uses; otherwise it
	 * is queued. The dirty flag is cleared first, so a failed read is not retried until something
	 * marks the element dirty again.
	 */
	public void loadImage(boolean block) {
        if (imageAsset != null) {
            try {
            	imageDirty = false;
    
                if (imageAsset instanceof LocalAsset &&
                    ((LocalAsset)imageAsset).getLocalPath().length() > 50000L)
                {
                    Runtime runtime = Runtime.getRuntime();
                    runtime.runFinalization();
                    System.gc();
                }
                
                Image img = imageAsset.getImage();
                if (img == null)
                    throw new java.io.IOException("null image");
                
                final Image image = img;
                final ImageAsset loadedAsset = imageAsset;
                
                // The static flag tells the loader thread that an event-thread step is pending, so
                // it waits on loadQueueLock until the finally block below notifies it. If the read
                // threw before this line, the thread does not wait.
                loading = true;
                
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            // An identity check: if the asset was replaced while this was queued,
                            // the stale image is discarded.
                            if (PictureElement.this.imageAsset == loadedAsset) {
                                imageSize = new Dimension(image.getWidth(null),
                                        image.getHeight(null));
                                
                                Page page = getPage();
                                
                                // A one-time fit to the image. An image that fits the page's
                                // addressable area is used at its natural size. A larger one is
                                // sized by Util.computeThumbnailSize to fit that area. Undo
                                // listening is stopped around the change so the automatic resize
                                // is not recorded as an edit.
                                if (updateSize) {
                                    updateSize = false;
                                    
                                    Dimension pageSize = null;
                                    int addressableWidth = 0;
                                    int addressableHeight = 0;
                                    if (page != null) {
                                    	pageSize = page.getSize();
                                    	addressableWidth = page.getAddressableWidth();
                                    	addressableHeight = page.getAddressableHeight();
                                    	page.stopUndoListening();
                                    }
									
                                    int width = image.getWidth(null);
                                    int height = image.getHeight(null);
                                    
									imageDirty = false;
									
									if (page != null) {
										if (width <= addressableWidth && height <= addressableHeight) {
											resizeFromCenter(width, height);
										}
										else {
	                                        Dimension size = Util.computeThumbnailSize(width, height,
	                                                addressableWidth, addressableHeight);
											resizeFromCenter(size.width, size.height);
											// The page size saved before the resize is restored
											// and fixed as its preferred and minimum size, so the
											// picture cannot make the page grow.
											page.setSize(pageSize);
										}
										
										page.setPreferredSize(pageSize);
										page.setMinimumSize(pageSize);
										page.setSize(pageSize);
                                        page.startUndoListening();
										page.validateElementLocations();
									}
                                }
                                
                                // The field uses the scaled copy, so painting only stretches it to
                                // the inner bounds.
                                PictureElement.this.image = scaleImage(imageAsset, image);
    							setGlassPane(null);
                                
                                if (page != null)
                                	page.refreshThumbnail();
                                
                                PictureElement.this.repaint();

                                // When the asset does not cache its image, the full-size original
                                // is flushed once its scaled copy exists, and a collection is
                                // requested to free its memory.
                                if (!imageAsset.imageIsCached()){
                                    image.flush();
                                    Runtime runtime = Runtime.getRuntime();
                                    runtime.runFinalization();
                                    System.gc();
                                }
                            }
                        }
                        finally {
							// Always releases the loader thread, even if this step threw or
							// skipped a stale image.
							synchronized (loadQueueLock) {
								loadQueueLock.notify();
							}
                        }
                    }
                };
                
                if (block)
                	Util.invokeAndWait(runnable);
                else
    	            SwingUtilities.invokeLater(runnable);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                
                // Failures from all elements are serialised on one static lock so the shared error
                // set is checked and updated together.
                synchronized (errorLock) {
	                try {
			            // A dialog appears only if the element is showing and still has a parent
			            // component. The mode must also allow it: SHOW_ERROR_ALWAYS shows one on
			            // every failure, while SHOW_ERROR_ONCE shows one only for an asset not yet
			            // in the shared error set.
			            if (isShowing() && errorParent != null && (showError == SHOW_ERROR_ALWAYS ||
			                    (showError == SHOW_ERROR_ONCE && !errors.contains(imageAsset)))) {
			            	Page page = getPage();
		                    final String finalDisplayPath;
		                    // The page is named by its asset's display path once it has a local
		                    // path, otherwise by its title.
		                    if (page != null) {
		                    	String pageDisplayPath = page.getTitle();
		                    	PageAsset pageAsset = page.getPageAsset();
                                if (pageAsset != null && pageAsset.getLocalPath() != null)
		                    		pageDisplayPath = pageAsset.getDisplayPath();
		                    	finalDisplayPath = pageDisplayPath;
		                    }
		                    else
		                    	finalDisplayPath = Util.msg("unknown.page");
		
			                SwingUtilities.invokeLater(new Runnable() {
			                    public void run() {
					                JOptionPane.showMessageDialog(errorParent,
					                        Util.msg("picture.error.dialog.referenced",
					                                new String[] { imageAsset.getDisplayPath(), finalDisplayPath }),
					                        Util.msg("error"), JOptionPane.WARNING_MESSAGE);
			                    }
					        });
					    }
	                    
                        // Added even when no dialog was shown, so a later SHOW_ERROR_ONCE load of
                        // the same asset stays silent.
                        errors.add(imageAsset);
	                    
	                    // The error colour and message are applied on the event thread, and the
	                    // page thumbnail is refreshed to show the failed state.
	                    SwingUtilities.invokeLater(new Runnable() {
	                        public void run() {
	                            setBackground(ERROR_COLOR);
	                            setGlassPaneMessage(Util.msg("picture.error",
                        				new String[] { imageAsset.getDisplayPath() }));
	                            repaint();
	                            
	                            Page page = getPage();
	                            if (page != null)
	                            	page.refreshThumbnail();
	                        }
	                    });
				    }
				    finally {
				        // Cleared so that only the first failure after setImageAsset can show a
				        // dialog; a later reload of the same element stays silent.
				        errorParent = null;
				    }
			    }
            }
        }
    }

    /**
     * Loads the image now on the calling thread and waits for the event-thread step. Removing the
     * element from the queue first stops the loader thread from loading it again. If this is
     * called on the event thread, it relies on Util.invokeAndWait allowing that.
     */
    public void waitFor() {
		synchronized (loadQueue) {
			loadQueue.remove(this);
		}
		if (imageDirty) {
			loadImage(true);
		}
	}
    
    /**
     * Returns the first supported format that lists the extension, compared in lowercase, or null;
     * it does not strip a leading dot.
     */
    public static ImageFormat getImageFormatByExtension(String extension) {
    	extension = extension.toLowerCase();
    	for (int i = 0; i < SUPPORTED_IMAGE_FORMATS.length; i++)
    		if (SUPPORTED_IMAGE_FORMATS[i].isSupportedExtension(extension))
    			return SUPPORTED_IMAGE_FORMATS[i];
    	return null;
    }
    
    public static boolean isSupportedExtension(String extension) {
    	return getImageFormatByExtension(extension) != null;
    }
    
	/**
	 * Collects the original image, its scaled copy for this context, a linked asset and the
	 * mouse-over image. The set removes duplicates, such as when scaling failed and the original
	 * was returned in place of the scaled copy.
	 */
	public Asset[] getDependencies(PublishContext context) {
        Set result = new HashSet();
        
        if (imageAsset != null) {
        	result.add(imageAsset);
            result.add(getScaledImageAsset(context));
        }

		if (link != null && link.getHREF() instanceof AssetHREF)
            result.add(((AssetHREF)link.getHREF()).getAsset());

		if (mouseOverImageAsset != null)
            result.add(mouseOverImageAsset);
    
        return (Asset[])result.toArray(new Asset[result.size()]);
    }
	
	/**
	 * Applies asset deletions and renames to this element and returns one localised message for
	 * each change. renamedSrc and renamedDest are parallel arrays matched by index and by
	 * identity. The element must be on a page, because the page's descriptor is read at the start.
	 * A deleted main image removes the element from its parent, while a deleted mouse-over image
	 * or link target is just cleared.
	 */
	public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc,
			Asset[] renamedDest, Asset[] updated)
	{
		Set changes = new HashSet();
		List deletedList = (deleted != null) ? Arrays.asList(deleted) : new ArrayList();
		
		Asset linkAsset = (link != null && link.getHREF() instanceof AssetHREF) ?
				((AssetHREF)link.getHREF()).getAsset() : null;
        String descriptor = getPage().getPageAsset() != null ?
                getPage().getPageAsset().getDescriptor() : getPage().getPageFileName();
		
		if (deletedList.contains(imageAsset)) {
			changes.add(Util.msg("update.pictureElement.delete",
					new String[] { descriptor, imageAsset.getDescriptor() }));
			getParent().remove(this);
		}
	
		if (deletedList.contains(mouseOverImageAsset)) {
			changes.add(Util.msg("update.pictureElement.mouseOver.delete",
					new String[] { descriptor, mouseOverImageAsset.getDescriptor() }));
			setMouseOverImageAsset(null);
		}
		
		if (deletedList.contains(linkAsset)) {
			changes.add(Util.msg("update.pictureElement.link.delete",
					new String[] { descriptor, linkAsset.getDescriptor() }));
			setLink(null);
		}
		
		if (renamedSrc != null) {
			for (int i = 0; i < renamedSrc.length; i++) {
				if (renamedSrc[i] == imageAsset && renamedDest[i] instanceof ImageAsset) {
					changes.add(Util.msg("update.pictureElement.rename",
							new String[] { descriptor,
							imageAsset.getDescriptor(), renamedDest[i].getDescriptor() }));
					// The renamed image keeps the element's current size instead of refitting to
					// the image.
					setImageAsset((ImageAsset)renamedDest[i], false);
				}
				if (renamedSrc[i] == mouseOverImageAsset && renamedDest[i] instanceof ImageAsset) {
					changes.add(Util.msg("update.pictureElement.mouseOver.rename",
							new String[] { descriptor,
							mouseOverImageAsset.getDescriptor(), renamedDest[i].getDescriptor() }));
					setMouseOverImageAsset((ImageAsset)renamedDest[i]);
				}
				if (renamedSrc[i] == linkAsset) {
					changes.add(Util.msg("update.pictureElement.link.rename",
							new String[] { descriptor, linkAsset.getDescriptor(),
							renamedDest[i].getDescriptor() }));
					// The link follows the renamed asset to its new address and keeps its target.
					setLink(new Link(renamedDest[i].getHREF(), getLink().getTarget()));
				}
			}
		}
		
		return changes;
	}
	
    public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public ImageAsset getMouseOverImageAsset() {
		return mouseOverImageAsset;
	}

	public void setMouseOverImageAsset(ImageAsset mouseOverImageAsset) {
		this.mouseOverImageAsset = mouseOverImageAsset;
	}
	
    /**
     * Records the element's width-to-height ratio when a resize drag starts; for example, 200 by
     * 100 gives 2.0.
     */
    protected void resizeBorderMousePressed(MouseEvent e) {
    	super.resizeBorderMousePressed(e);
    	originalBounds = getBounds();
    	aspectRatio = (float)getWidth() / (float)getHeight();
    }

    protected void resizeBorderMouseReleased(MouseEvent e) {
    	super.resizeBorderMouseReleased(e);
    	// NaN turns off ratio-locked resizing once the drag ends, and the image is marked dirty so
    	// it is rescaled to the new size.
    	aspectRatio = Float.NaN;
    	updateScaledImage();
    }
    
    /**
     * Any centred resize also requires the image to be scaled again.
     */
    public void resizeFromCenter(int width, int height) {
        super.resizeFromCenter(width, height);
        updateScaledImage();
    }
    
    /**
     * Only marks the element and repaints; the repaint queues the actual rescale through
     * queueLoadImage.
     */
    public void updateScaledImage() {
		imageDirty = true;
		repaint();
    }

    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY,
    		int desiredWidth, int desiredHeight) {
    	// Only the corner handles (1, 3, 5, 7) keep the aspect ratio while resizing
    	if (Float.isNaN(aspectRatio) ||
    			clickLocation == 2 || clickLocation == 4 ||
    			clickLocation == 6 || clickLocation == 8)
    		return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);

		Rectangle result = new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);

		Page page = getPage();
		Insets insets = getInsets();
		
		if (clickLocation == 1) {
			// Picks the point on the locked-ratio line nearest the dragged size: width = (r·dw +
			// dh) / (r + 1/r). With r = 2 and a drag to 300 by 100, width = (600 + 100) / 2.5 =
			// 280 and height = 140. Handle 1 is the top-left corner, so x and y move to keep the
			// bottom-right corner fixed.
			result.width = (int)((aspectRatio * desiredWidth + desiredHeight) /
					(aspectRatio + 1.0f/aspectRatio));
			result.height = (int)((float)result.width / aspectRatio);
			result.x = desiredX + desiredWidth - result.width;
			result.y = desiredY + desiredHeight - result.height;
		}
		else if (clickLocation == 3) {
			// Handle 3 is the top-right corner: only y moves, so the bottom-left corner stays put.
			result.width = (int)((aspectRatio * desiredWidth + desiredHeight) /
					(aspectRatio + 1.0f/aspectRatio));
			result.height = (int)((float)result.width / aspectRatio);
			result.y = desiredY + desiredHeight - result.height;
		}
		else if (clickLocation == 5) {
			// Handle 5 is the bottom-right corner: the top-left corner stays where it is.
			result.width = (int)((aspectRatio * desiredWidth + desiredHeight) /
					(aspectRatio + 1.0f/aspectRatio));
			result.height = (int)((float)result.width / aspectRatio);
		}
		else if (clickLocation == 7) {
			// Handle 7 is the bottom-left corner: only x moves, so the top-right corner stays put.
			result.width = (int)((aspectRatio * desiredWidth + desiredHeight) /
					(aspectRatio + 1.0f/aspectRatio));
			result.height = (int)((float)result.width / aspectRatio);
			result.x = desiredX + desiredWidth - result.width;
		}

		// With the grid on, each edge moved by the handle snaps to the nearest grid line, measured
		// inside the insets. The left edge moves for handles 1, 7 and 8, the top for 1 to 3, the
		// right for 3 to 5 and the bottom for 5 to 7.
		if (ApplicationFrame.getInstance().isGridEnabled()) {
			int gridDesiredX = result.x;
			int gridDesiredY = result.y;
			int gridDesiredWidth = result.width;
			int gridDesiredHeight = result.height;
			if (clickLocation == 1 || clickLocation == 8 ||
					clickLocation == 7) {
				gridDesiredX = page.getNearestXGridLine(result.x + insets.left) - insets.left;
			}
			if (clickLocation == 1 || clickLocation == 2 ||
					clickLocation == 3) {
				gridDesiredY = page.getNearestYGridLine(result.y + insets.top) - insets.top;
			}
			gridDesiredWidth = desiredWidth + desiredX - gridDesiredX;
			if (clickLocation == 3 || clickLocation == 4 ||
					clickLocation == 5) {
				gridDesiredWidth = page.getNearestXGridLine(result.x + result.width - insets.right) -
						result.x + insets.right;
			}
			gridDesiredHeight = desiredHeight + desiredY - gridDesiredY;
			if (clickLocation == 7 || clickLocation == 6 ||
					clickLocation == 5) {
				gridDesiredHeight = page.getNearestYGridLine(result.y + result.height - insets.bottom) -
						result.y + insets.bottom;
			}
			
			// Only one axis keeps its grid snap: the horizontal one when the snapped width is at
			// least the snapped height, otherwise the vertical one. The other axis reverts to the
			// ratio-locked values.
			if (gridDesiredWidth >= gridDesiredHeight) {
				gridDesiredY = result.y;
				gridDesiredHeight = result.height;
			}
			else {
				gridDesiredX = result.x;
				gridDesiredWidth = result.width;
			}
		
			result.width = gridDesiredWidth;
			result.height = gridDesiredHeight;
			result.x = gridDesiredX;
			result.y = gridDesiredY;
		}
		
		// The result is finally clamped to the page by the base class.
		return super.snapToPageBounds(clickLocation, result.x, result.y,
				result.width, result.height);
	}

    /**
     * Draws the scaled image stretched to the inner bounds, or falls back to the default painting,
     * which shows the reading or error colour and message. Every paint then tries to queue a load,
     * so loading follows visibility.
     */
    public void paintComponent(Graphics g) {
 		Rectangle innerBounds = getInnerBounds();
 		if (image != null) {
 			try {
				g.drawImage(image, innerBounds.x, innerBounds.y,
						innerBounds.width, innerBounds.height, this);
				setGlassPane(null);
			}
 			catch (NullPointerException e) {
 				System.err.println("PictureElement.paintComponent NPE");
 			}
		}
		else
			super.paintComponent(g);
        
        queueLoadImage();
    }

    /**
     * Copies another picture's state, locking the source while reading it. The new element refits
     * its size only if the source was still waiting for a sized load. The source's scaled image
     * and dirty flag are copied as is, so a loaded picture needs no reload, and the link is cloned
     * so the two elements do not share it.
     */
    public void setDataFrom(Element src) {
    	super.setDataFrom(src);
    	PictureElement picture = (PictureElement)src;
    	synchronized (picture) {
			setImageAsset(picture.imageAsset,
					picture.imageDirty && picture.updateSize,
					SHOW_ERROR_NEVER);
    		image = picture.image;
    		imageDirty = picture.imageDirty;
    		setMouseOverImageAsset(picture.getMouseOverImageAsset());
    		setAltText(picture.getAltText());
            Link link = picture.getLink();
            setLink(link != null ? (Link)link.clone() : null);
    	}
    }

    /**
     * Builds the general properties tab from an XML layout. Each id names a property in the
     * reflective set, and the image chooser is marked required. Applying an invalid form reopens
     * the tab and returns false. A valid one is applied as a single undoable edit on the page's
     * undo manager.
     */
    protected Element.PropertiesTab createGeneralTab() {
        final PropertySet properties = new ReflectivePropertySet(this,
                new String[] { "imageAsset", "mouseOverImageAsset", "altText", "link" });
        StringBuffer xml = new StringBuffer();
        xml.append("<table>");
        xml.append("<row>");
        xml.append(  "<cell>");
        xml.append(    "<label labelFor='imageAsset'>");
        xml.append(      Util.msg("picture.properties.dialog.imageAsset"));
        xml.append(    "</label>");
        xml.append(  "</cell>");
        xml.append(  "<cell>");
        xml.append(    "<imageChooser id='imageAsset' required='yes'/>");
        xml.append(  "</cell>");
        xml.append("</row>");
        xml.append("<row>");
        xml.append(  "<cell>");
        xml.append(    "<label labelFor='altText'>");
        xml.append(      Util.msg("picture.properties.dialog.alt.text"));
        xml.append(    "</label>");
        xml.append(  "</cell>");
        xml.append(  "<cell>");
        xml.append(    "<textField id='altText'/>");
        xml.append(  "</cell>");
        xml.append("</row>");
        xml.append("<row>");
        xml.append(  "<cell>");
        xml.append(    "<label labelFor='mouseOverImageAsset'>");
        xml.append(      Util.msg("picture.properties.dialog.mouseOverImageAsset"));
        xml.append(    "</label>");
        xml.append(  "</cell>");
        xml.append(  "<cell>");
        xml.append(    "<imageChooser id='mouseOverImageAsset'/>");
        xml.append(  "</cell>");
        xml.append("</row>");
        xml.append("<row>");
        // The link chooser row's insets spread its labels out; its labels come from the message
        // bundle.
        xml.append(  "<cell insets='12, 0, 3, 0'>");
        xml.append(    "<linkChooser id='link' hrefLabel='").append(Util.msg("link.dialog.link.type.label"));
        xml.append(           "' ");
        xml.append(           "targetLabel='").append(Util.msg("link.dialog.target")).append("'/>");
        xml.append(  "</cell>");
        xml.append("</row>");
        xml.append("</table>");
        
        final XMLLayout result = XMLLayout.parse(xml.toString(), properties);
        
        return new Element.PropertiesTab(Util.msg("general.tab.name"), result) {
            public boolean apply() {
                if (!result.isValid()) {
                    this.showTab();
                    return false;
                }

                getPage().getUndoManager().addEdit(Util.applyUndoableProperties(result.getValues(),
                        properties));
    			return true;
            }
        };
    }

    protected String getPropertiesHelpTopic() {
        return "context.picture.dialog";
    }
    
	public Link getLink() {
		return link;
	}
	
	public void setLink(Link link) {
		this.link = link;
	}

	/**
	 * Returns the address of the link, or null without a link.
	 */
	public HREF getHREF() {
		return link == null ? null : link.getHREF();
	}

	/**
	 * Links the picture to the given address, keeping the link's target; null removes the link.
	 */
	public void setHREF(HREF href) {
		setLink(href == null ? null : new Link(href, link == null ? null : link.getTarget()));
	}

	protected String getPopupMenuKey() {
	    return "menu.context.picture.actions";
	}
	
	/**
	 * Asks the publish context for a copy of the image at the element's inner size. It returns
	 * null when there is no image or the inner bounds are empty. If scaling fails, the error is
	 * reported and the original asset is used instead.
	 */
	public ImageAsset getScaledImageAsset(PublishContext context) {
		Rectangle bounds = getInnerBounds();
		if (imageAsset != null && bounds.width > 0 && bounds.height > 0) {
			try {
   			    return context.getScaledImage(imageAsset, bounds.width, bounds.height);
   			}
   			catch (IOException e) {
   				Util.reportException(e);
   				return imageAsset;
   			}
		}
		return null;
	}

    /**
     * Writes the element as HTML. Any before, inside and after HTML is wrapped in marker comments.
     * The image is printed as an img tag using the scaled copy, with marker comments for its name,
     * the original image id and the mouse-over image id. Nothing is printed for the image when it
     * has no asset or its inner bounds are empty, but the before and after HTML still are.
     */
    public void publish(PublishContext context, PrintWriter out) {
        if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }

        if (imageAsset != null) {
            if (getName() != null) {
                out.print("<!--$name " + getName() + "$" + "-->");
            }

           	ImageAsset scaledImageAsset = getScaledImageAsset(context);

           	if (scaledImageAsset != null) {
    			String imageURL = scaledImageAsset.getHREF().getLinkString(context);
    			// The image gets a name only when a mouse-over image exists; the context's unique
    			// id keeps it distinct, and the handlers use it to swap the src.
    			String imageName = mouseOverImageAsset != null ?
    					"i" + context.getUniqueID(this) : null;
    
    			String linkString = null;
               
                // With no link, a mouse-over image still needs an anchor for its events, so a
                // do-nothing javascript address is used and the status bar is cleared on hover.
                if (link != null)
                	linkString = link.getHREF().getLinkString(context);
                else if (mouseOverImageAsset != null)
                	linkString = "javascript:void(0)";
                
    			if (linkString != null) {
    				out.print("<a href=\"" + linkString + "\"");
    				if (link != null && link.getTarget() != null) {
    					out.print(" target=\"" + link.getTarget() + "\"");
    				}
    
    				if (mouseOverImageAsset != null) {
    					out.print(" onMouseOver=\"" +
    							(linkString.equals("javascript:void(0)") ? "window.status=\'\'; " : "") +
    							"document.images['" + imageName + "'].src='" +
    							mouseOverImageAsset.getHREF().getLinkString(context) +
                                "'; return true;\"  onMouseOut=\"document.images['" +
                                imageName + "'].src='" + imageURL + "'\"");
    				}
                
    				out.print(">");
           		}
                
                // Marks the original asset when the output uses a scaled copy; when scaling
                // failed, the two are the same object and no marker is written.
                if (imageAsset != scaledImageAsset)
                    out.print("<!--$img " + imageAsset.getAssetID()+ "" + "$" + "-->");

    			if (mouseOverImageAsset != null) {
    				out.print("<!--$mouseOver " + mouseOverImageAsset.getAssetID() + "" +
    						"$" + "-->");
    			}
    
                Rectangle bounds = getInnerBounds();
                
    			out.print("<img src=\"" + imageURL + "\" width=\"" + bounds.width +
    					"\" height=\"" + bounds.height + "\"");
    			if (linkString != null)
    		        out.print(" border=\"0\"");
                // Double quotes in the alt text are escaped so the attribute stays closed.
                if (altText != null)
        			out.print(" alt=\"" + Util.changestr("\"", altText, "&quot;") + "\"");
    			if (imageName != null)
    				out.print(" name=\"" + imageName + "\"");
                
                if (getHtmlInside() != null && getHtmlInside().length() > 0) {
                    out.print(' ');
                    // The inside HTML goes into the img tag with > and then < turned into
                    // entities, so it cannot close the tag.
                    out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
                }
                
                out.print(">");
    
    			if (linkString != null)
    				out.print("</a>");
                
                if (getName() != null) {
                    out.print("<!--$end name$-->");
                }
            }
        }
        if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

    /**
     * The loader thread waits on this lock while one element's event-thread step runs; the loading
     * flag tells it whether a wait is needed.
     */
    private static final Object loadQueueLock = new String();
    private static boolean loading = false;

    private static final Object errorLock = new String("error");
    
    /**
     * The loader queue shared by all elements; it also serves as the monitor for the queue's wait
     * and notify.
     */
    private static final List<PictureElement> loadQueue = new ArrayList<PictureElement>();
    /**
     * One worker for all elements. It waits for a queued element, then loads it under
     * loadQueueLock and waits there until that element's event-thread step has run, so images are
     * read and applied one at a time. Any Throwable is reported so one bad image does not stop the
     * thread, and an interrupt only makes it check the queue again.
     */
    private static Thread loadThread = new Thread(ApplicationFrame.THREAD_GROUP, "PictureElement ImageFetcher") {
        public void run() {
            while (true) {
            	PictureElement element = null;
            
            	synchronized (loadQueue) {
	                while (loadQueue.size() == 0) {
	                    try {
	                        loadQueue.wait();
	                    }
	                    catch (InterruptedException e) {
	                    }
	                }
                
                	element = loadQueue.remove(0);
                }
                
                try {
                	synchronized (loadQueueLock) {
						loading = false;
	                	element.loadImageIfNecessary();
						if (loading)
							loadQueueLock.wait();
                	}
                }
                catch (Throwable e) {
                    Util.reportException(e);
                }
            }
        }
    };
    
    /**
     * Settings from the last setImageAsset call: whether the next successful load refits the
     * element to the image, the error-dialog mode, and the dialog parent, which is cleared after
     * the first failure.
     */
    private boolean updateSize;
    private int showError;
    private Component errorParent;
    /**
     * Volatile because it is set on the event thread and read by the loader thread; true means the
     * scaled image must be rebuilt.
     */
    private volatile boolean imageDirty;
	
    private ImageAsset imageAsset;
    /**
     * The scaled copy that is painted, or null while a load is pending.
     */
    private Image image;
	private Dimension imageSize = new Dimension(0, 0);
    protected Link link;
    private String altText;
    private ImageAsset mouseOverImageAsset;
    
    /**
     * Bounds saved when a resize drag starts; the ratio is NaN except during a drag.
     */
    Rectangle originalBounds;
    float aspectRatio = Float.NaN;
}
