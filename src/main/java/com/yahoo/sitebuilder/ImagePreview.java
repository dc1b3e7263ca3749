/*
 * Shows a scaled preview of a selected image file, and becomes a file chooser accessory when a
 * chooser is passed in. A selection reaches setFile through propertyChange and becomes a
 * ServerFile in setImageFile, which shows the loading text and asks that file for its image with
 * this object as listener. requestCompleted then hands the image to setImage, which scales it to
 * the inner area. The volatile imageSource tells requestCompleted which request is still current.
 * The image field keeps the larger copy so doLayout can rescale it when the size changes, while
 * setSolidColor fills the area with one color instead.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.io.ServerFileListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 *  An image preview component, for use in JFileChooser.
 *
 */
public class ImagePreview extends AdvancedLabel implements PropertyChangeListener,ServerFileListener {
    /**
     * The image that each icon is rescaled from, kept after the 400 pixel cap in setImage; null
     * while nothing or a solid color is shown.
     */
    private Image image;
    /**
     * Marks the request whose reply may still be shown; cleared for a directory so that a late
     * reply for an earlier file is dropped.
     */
    private volatile ServerFile imageSource;

    protected String loadingText;

    public ImagePreview() {
        this(null, Util.msg("preview"), Util.msg("loading"));
    }
    
    public ImagePreview(JFileChooser chooser, String title, String loadingText) {
        this.loadingText = loadingText;

        //Set preferred size.
        setOpaque(true);
        setPreferredSize(new Dimension(162, 187));

        //Center in X and Y directions.
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
        
        // Without a chooser the preview changes only through direct calls to setFile,
        // setImageFile, setImage or setSolidColor.
        if (chooser != null) {
            chooser.addPropertyChangeListener(this);
        }
        
        if (title != null) {
            setBorder(BorderFactory.createCompoundBorder(
                                                BorderFactory.createEmptyBorder(0, 6, 0, 0),
                                                BorderFactory.createTitledBorder(title)));
        }
    }
    
    public void setImage(Image image) {
        this.image = image;
        if (image == null) {
            setIcon(null);
            setText(null);
        } else {
            // The inner area excludes the border and insets, so the titled border set in the
            // constructor is kept out of the thumbnail bound.
            Rectangle innerBounds = SwingUtilities.calculateInnerArea(this, null);
            // An image over 400 pixels on either side, such as 1200 by 300, goes through
            // createThumbnail with a 400 by 400 bound, and that copy replaces the stored one, so
            // later rescales in doLayout start from it; a 300 by 300 image skips this step.
            if (image.getWidth(null) > 400 || image.getHeight(null) > 400) {
                image = Util.createThumbnail(image, 400, 400);
                this.image = image;
            }
            // From here the local variable holds the icon-sized copy, while the field keeps the
            // larger one.
            image = Util.createThumbnail(image, innerBounds.width, innerBounds.height);
            setIcon(new AdvancedImageIcon(image));
            setText(null);
        }
    }

    public void doLayout() {
        super.doLayout();
        Icon icon = getIcon();
        // Rescales only when the icon size differs from the component size, so a layout pass that
        // keeps the size makes no new thumbnail.
        if (getIcon() != null && image != null
                && (icon.getIconWidth() != getWidth() || icon.getIconHeight() != getHeight())) {
            // change the icon's width and height
            setImage(image);            
        }
    }

    /**
     * A null file leaves the preview as it is; a directory clears it and drops any pending reply.
     */
    public void setFile(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                imageSource = null;
                setImage(null);
            } else {
                setImageFile(ServerFile.wrap(file));
            }
        }
    }

    public void setImageFile(ServerFile file) {
        setIcon(null);
        // Set before the request so that requestCompleted can match the reply against this file.
        imageSource = file;
        if (file == null) {
            setText(null);
        } else {
            setText(loadingText);
            imageSource.getImage(this);
        }
    }
    
    
    // ServerFileListener methods
    
    public void requestCompleted(final ServerFile source, int command, int responseCode, Object msg) {
        // Replies for an earlier source are ignored. Only a response code of 10 for the current
        // source installs the image. Any other outcome clears both icon and text.
        if (source != imageSource) {
            return;
        }
        if (responseCode == 10) {
            // The message is cast to Image, so a successful reply must carry the image as its
            // message.
            setImage((Image)msg);
        } else {
            setIcon(null);
            setText(null);
        }            
    }

    public void setSolidColor(final Color color) {
        // Clearing the image stops doLayout from replacing the color icon with a thumbnail.
        image = null;
        
        // Each call measures the inner area again, so the icon follows size changes without being
        // rebuilt.
        setIcon(new Icon() {
                public int getIconWidth() {
                    Rectangle innerBounds = SwingUtilities.calculateInnerArea(ImagePreview.this, null);
                    return innerBounds.width;
                }
                public int getIconHeight() {
                    Rectangle innerBounds = SwingUtilities.calculateInnerArea(ImagePreview.this, null);
                    return innerBounds.height;
                }
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Rectangle innerBounds = SwingUtilities.calculateInnerArea(ImagePreview.this, null);
                    g.setColor(color);
                    g.fillRect(x, y, innerBounds.width, innerBounds.height);
                }
            });
    }
    
    
    // PropertyChangeListener methods
    
    public void propertyChange(PropertyChangeEvent e) {
        String property = e.getPropertyName();

        // Only selected-file changes update the preview; the chooser's other properties are
        // ignored.
        if (property.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            setFile((File)e.getNewValue());
            repaint();
        }
    }
    
}
