package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.navbar.NavbarButtonPropertiesDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;

/**
 * NavbarButton is the "button" that goes into the navigation bar.
 * The button can have three states - inactive (the page is not selected),
 * active (the page is selected), and mouse rollover (the button rolls over).
 * NavbarButton can have either buttons (used on publish) or active/inactive/mouse
 * rollover picture assets (painted in the editor) corresponding to each state.
 * On the publish, NavbarButton creates an image button, or prints the page name
 * if no button is set for the state. The active button is used if the published
 * page is the page represented by this NavbarButton, the inactive one otherwise.
 * A mouse over button adds a java script rollover.
 */
public class NavbarButton extends TextElement implements Draggable {

    // Image types used for painting.
    public static final int INACTIVE_IMAGE   = 0;
    public static final int ACTIVE_IMAGE     = 1;
    public static final int MOUSE_OVER_IMAGE = 2;

    /** Data flavor for dragging and drop of navbar buttons (plural, to reflect the fact that
     * it is always dragged with selected elements).
     */
    public static DataFlavor NAVBAR_ITEM_DATAFLAVOR = ObjectTransferable.getDataFlavor(NavbarButton.class);

    /**
     * Pending asset reference changes, from old asset to new asset (null when deleted).
     */
    private HashMap<Asset, Asset> changeList = new HashMap<Asset, Asset>();

    private static final Object errorLock = new String("error");

    private Component errorParent;

    /** The image that corresponds to an inactive button */
    private Image inActiveImage;

    /** The image that corresponds to an active button */
    private Image activeImage;

    /** The image that will be displayed when the mouse is over the button */
    private Image mouseOverImage;

    private int showError;

    private boolean updateSize;
    
    /** Whether this element can be edited */
    private boolean editable = true;

    /**
     * This is the size that will be returned by getPreferredSize (plus insets)
     * and getMinimumSize when it is set.
     */
    private Dimension savedSize;

    /**
     * This is true if the mouse is currently over this navbar button.
     */
    protected boolean isMouseOver = false;

    /**
     * The type of image that we need to paint at any given time:
     * INACTIVE_IMAGE, ACTIVE_IMAGE or MOUSE_OVER_IMAGE.
     */
    private int paintImage = INACTIVE_IMAGE;

    /**
     * The asset to which this button links
     */
    private Asset linkAsset;

    /**
     * The picture asset corresponding to the active gif.
     */
    private ImageAsset activeImageAsset;
    
    /**
     * The picture asset corresponding to the inactive gif.
     */
    private ImageAsset inactiveImageAsset;
    
    /**
     * The picture asset corresponding to the mouse over gif.
     */
    private ImageAsset mouseOverImageAsset;

    /**
     * The button asset corresponding to the active button.
     */
    private ImageAsset activeButton;
    
    /**
     * The button asset corresponding to the inactive button.
     */
    private ImageAsset inactiveButton;
    
    /**
     * The button asset corresponding to the mouse over button.
     */
    private ImageAsset mouseOverButton;
    
    /**
     * The alternative text to display for the button
     */
    private String altText;
    
    private Insets insets;
    
    /**
     * whether new added text by default set to bold.
     * Note: this variable doesn't reflect the actual bold of text, so cannot be used alone.
     */
    private boolean bold;
    
    /**
     * whether new added text by default set to italic.
     * Note: this variable doesn't reflect the actual italic of text, so cannot be used alone.
     */
    private boolean italic;
    
    /**
     * whether new added text by default set to underline.
     * Note: this variable doesn't reflect the actual underline of text, so cannot be used alone.
     */
    private boolean underline;
    
    /**
     * Run once, after the inactive image has been loaded.
     */
    private Runnable runnableAfterLoad = null;
    
    /**
     * This is the mouse adapter used to detect mouse presence over this navbar component.
     */
    private MouseAdapter mouseAdapter =
        new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                // A selected button keeps the image chosen by setSelected, so hovering over it
                // changes nothing.
                if ( !isSelected() ) {
                    setPaintImage(MOUSE_OVER_IMAGE);
                    isMouseOver = true;
                    repaint();
                }
            }

            public void mouseExited(MouseEvent evt) {
                // On exit the active image returns only if the containing page shows the linked
                // asset. No page or no link asset means the inactive image.
                boolean currentPage = true;
                if ( !isSelected() ) {
                    Page page = getContainingPage();
                    if ((page != null) && (getLinkAsset() != null)) {
                        Asset pageAsset = page.getPageAsset();
                        if ( pageAsset != getLinkAsset() )
                            currentPage = false;
                    }
                    else currentPage = false;

                    if ( currentPage ) {
                        setPaintImage(ACTIVE_IMAGE);
                        isMouseOver = false;
                        repaint();
                    }
                    else {
                        setPaintImage(INACTIVE_IMAGE);
                        isMouseOver = false;
                        repaint();
                    }
                }
            }
        };
    
    private static Set errors = new HashSet();
    
    /**
     * This is the property listener that listens to change in Page's 'pageAsset' property.
     * It sets the active image if the page is the one this button links to.
     */
    private PropertyChangeListener pageAssetListener =
        new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String propName = evt.getPropertyName();
                if ( propName.equals("pageAsset") ) {
                    // The button must sit in a NavbarElement inside a Page for the page asset to
                    // be compared.
                    Container container = SwingUtilities.getAncestorOfClass(NavbarElement.class, NavbarButton.this );
                    if ( container != null ) {
                        container = SwingUtilities.getAncestorOfClass(Page.class, container );
                        if ( (container != null) &&
                                   (getLinkAsset() == ((Page) container).getPageAsset()) && isMouseOver == false ) {
                            setPaintImage(ACTIVE_IMAGE);
                            repaint();
                        }
                    }
                }
            }
        };
    
    /**
     * Constructor for a simple navbar button.
     */
    public NavbarButton() {
        init();
    }
    
    /**
     * Constructs navbar button that has a specific page asset associated with it.
     * Page asset has a name and a file path.
     * @param pAsset the page asset
     */
    public NavbarButton(PageAsset pAsset) {
        //strip the extension
        this(pAsset, pAsset.getName().substring(0, pAsset.getName().lastIndexOf(".")));
    }

    /**
     * Constructs navbar button that has a specific page asset associated with it, and 
     * explicitly specified page name. Page name is usually the name with .html removed.
     * @param pAsset the page asset
     * @param pageName the page name without .html
     */
    public NavbarButton(PageAsset pAsset, String pageName) {
        super(pageName);
        init();
        setLinkAsset(pAsset);
    }

    /**
     * Method used to get a conventional page name based on asset name.
     * @param mAsset the source asset
     * @return the page name
     */
    public static String getPageName(Asset mAsset) {
        String assetName = mAsset.getName();
        
        // strip the extension off of page file names
        if ( (mAsset instanceof PageAsset) || (mAsset instanceof ImageAsset) ) {
            // The name must contain a dot with at least one character before it, or substring
            // throws. For example, "about.html" becomes "About".
            assetName = assetName.substring(0, assetName.lastIndexOf("."));
            assetName =
                new StringBuffer(assetName.substring(0, 1).toUpperCase()).append(
                assetName.substring(1)).toString(); // ucfirst
        }
        return assetName;
    }

    /**
     * Initialize the navbar button. 
     */
    private void init() {
        setAntialiased(true);
        // Buttons should not be able to be resized
        setHeightSizable(false);
        setWidthSizable(false);
        
        setDefaultOpaque(false);
        
        setPublishHorizontalAlignment(JLabel.CENTER);
        setPublishVerticalAlignment(JLabel.CENTER);
        addMouseListener(this);
    }

    /**
     * Add mouse listener to all contained components within that container,
     * so that we always detect the rollover event.
     */
    private void addMouseListener(Component component) {
        // The listener is attached down the whole tree, so entering a child such as the text pane
        // still triggers the rollover. Only components present at the time of the call get the
        // listener.
        component.addMouseListener(mouseAdapter);
        if (component instanceof Container) {
            int numComponents = ((Container) component).getComponentCount();
            Container container = (Container) component;
            for (int i = 0; i < numComponents; i++)
                addMouseListener(container.getComponent(i));
        }
    }
    
    protected void addGlassPaneListeners(Component glassPane) {
        super.addGlassPaneListeners(glassPane);
        // The same adapter is added to the glass pane, which receives the mouse events while it is
        // installed, and removeGlassPaneListeners takes it off again.
        glassPane.addMouseListener( mouseAdapter );
    }

    protected void removeGlassPaneListeners(Component glassPane) {
        super.removeGlassPaneListeners(glassPane);
        glassPane.removeMouseListener( mouseAdapter );
    }


    /**
     * Register the draggable so we know we can do dragging and dropping.
     */
    public void registerDraggable() {
        DragAndDropManager.registerDraggable(this, false);
    }

    public String getElementType() {
        return "NavbarButton";
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Paint function
    //////////////////////////////////////////////////////////////////////////


    public boolean showPropertiesDialog()
    {
        NavbarButtonPropertiesDialog.show( this );
        return true;
    }

    /**
     * Method invoked to paint the img using retrieved Image.
     */
    public void paintComponent(Graphics g) {
        Rectangle rect = getInnerBounds();
        Image image = null;
        // Any unknown value paints the inactive image.
        switch ( paintImage ) {
            case ACTIVE_IMAGE:
                image = activeImage;
            break;
            case MOUSE_OVER_IMAGE:
                image = mouseOverImage;
            break;
            case INACTIVE_IMAGE:
            default:
                image = inActiveImage;
            break;
        }
        // The image is scaled to the inner bounds, and the text is painted over it by the
        // superclass.
        if ( image != null )
            g.drawImage(image, rect.x, rect.y, rect.width, rect.height, null);
        super.paintComponent(g);
    }
    
    /**
     * Set the name of the page (which is also the name of the link)
     * @param name the asset whose name is used
     */
    public void setPageName(Asset name) {
        setPageName(getPageName(name));
    }

    /**
     * Forces the element to take a new name.
     */
    public void setPageName(String pageName) {
        setText(pageName);
        //make it a link
        setLinkAttribute();
    }

    /**
     * Get the text of the navbar button, without any HTML link information.
     */
    public String getPageName() {
        String name = getText();
        // This removes opening and closing anchor tags and leaves every other tag. For example, <a
        // href="x.html">Home</a> becomes Home. Tags such as <abbr> are kept, because the pattern
        // needs a space or ">" right after the "a".
        return name.replaceAll("</?a(?: [^>]*)?>", "");
    }

    /**
     * Set the asset to which this element should link.
     */
    public void setLinkAsset(Asset asset) {
        linkAsset = asset;
        setLinkAttribute();
    }

    /**
     * Get the asset to which this element links.  Might be null.
     */
    public Asset getLinkAsset() {
        return linkAsset;
    }

    /**
     * The link of the button is its link asset; null without one.
     */
    public Link getLink() {
        return (linkAsset != null) ? new Link(linkAsset.getHREF()) : null;
    }

    /**
     * Get the asset containing the mouse over image used for the button.
     */
    public ImageAsset getMouseOverImageAsset() {
        return mouseOverImageAsset;
    }

    /**
     * Get the asset containing the active image used for the button.
     */
    public ImageAsset getActiveImageAsset() {
        return activeImageAsset;
    }

    /**
     * Set the asset that will be used as the source of the active image.
     */
    public void setActiveImageAsset(ImageAsset asset) {
        this.activeImageAsset = asset;
        if (asset != null) {
            /**
             * Create a thread to load the image -- load it in the background so that the
             * GUI is not blocked when link assets are replaced.
             */
            final ImageAsset activeImageAsset = asset;
            // The image is read off the event thread. The field is assigned only inside
            // invokeLater, so painting and sizing always see it on the GUI thread.
            Thread thread = new Thread() {
                public void run() {

                    try {
                        final Image result = activeImageAsset.getImage();
                        // Callback to the swing thread to let it know the image is ready                    
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    activeImage = result;
                                    revalidate();
                                    // Notify the page that the element has changed.
                                    Page page = getPage();
                                    if (page != null)
                                        page.refreshThumbnail();
                                }
                            });
                    }
                    catch (IOException ex) {
                        // On failure the field keeps its previous image.
                        Util.reportException(ex);
                    }
                }
            };

            thread.start();
        }
        else
            activeImage = null;
    }

    /**
     * Set the asset that will be used as the source of the mouse rollver image.
     */
    public void setMouseOverImageAsset(ImageAsset asset) {
        this.mouseOverImageAsset = asset;
        if (asset != null) {
            /**
             * Create a thread to load the image -- load it in the background so that the
             * GUI is not blocked when link assets are replaced.
             */
            final ImageAsset mouseOverImageAsset = asset;
            // The image is loaded the same way as the active image. The thumbnail refresh falls
            // back to getPage() when the button is not inside a navbar.
            Thread thread = new Thread() {
                public void run() {

                    try {
                        final Image result = mouseOverImageAsset.getImage();
                        // Callback to the swing thread to let it know the image is ready                    
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    mouseOverImage = result;
                                    revalidate();
                                    // Notify the page that the element has changed.
                                    Page page = getContainingPage();
                                    if (page != null)
                                        page.refreshThumbnail();
                                    else {
                                        page = getPage();
                                        if (page != null)
                                            page.refreshThumbnail();
                                    }
                                }
                            });
                    }
                    catch (IOException ex) {
                        Util.reportException(ex);
                    }
                }
            };

            thread.start();
        }
        else
            mouseOverImage = null;
    }

    /**
     * Get the asset containing the inactive image used for the button.
     */
    public ImageAsset getInactiveImageAsset() {
        return inactiveImageAsset;
    }

    /**
     * Set the asset that will be used as the source of the inactive image.
     */
    public void setInactiveImageAsset(ImageAsset asset) {
        inactiveImageAsset = asset;
        if (asset != null) {
            /**
             * Create a thread to load the image -- load it in the background so that the
             * GUI is not blocked when link assets are replaced.
             */
            final ImageAsset inActiveImageAsset = asset;
            // The image is loaded the same way as the active image. This inactive image also
            // drives the preferred size.
            Thread thread = new Thread() {
                public void run() {

                    try {
                        final Image result = inActiveImageAsset.getImage();
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    inActiveImage = result;
                                    // The saved size is cleared so that getPreferredSize measures
                                    // the newly loaded image instead of a stale fixed size.
                                    setSavedSize( null );
                                    revalidate();
                                    // This runs at most once, and only after a successful load,
                                    // once the size has been reset and revalidated. If the load
                                    // throws, the runnable stays pending for the next successful
                                    // load.
                                    if( runnableAfterLoad != null ) {
                                        runnableAfterLoad.run();
                                        runnableAfterLoad = null;
                                    }
                                    Page page = getContainingPage();
                                    if( page != null ) {
                                        page.refreshThumbnail();
                                    }
                                }
                            });
                    }
                    catch (IOException ex) {
                        Util.reportException(ex);
                    }
                }
            };

            thread.start();
        }
        else
            inActiveImage = null;
        // The text link depends on whether an inactive image asset is set, not on whether its
        // image has loaded, so it is updated right away.
        setLinkAttribute();
        repaint();
    }

    /**
     * Set a Runnable to execute once, after the inactive image has been loaded.
     */
    public void setRunnableAfterLoad(Runnable runnableAfterLoad) {
        this.runnableAfterLoad = runnableAfterLoad;
    }

    /**
     * Loads the pictures of the image assets on the calling thread and shows them before
     * returning, so the button paints them even while the loads started by the setters run.
     */
    public void waitFor() {
        try {
            final Image inactive = (inactiveImageAsset != null) ? inactiveImageAsset.getImage() : null;
            final Image active = (activeImageAsset != null) ? activeImageAsset.getImage() : null;
            final Image mouseOver = (mouseOverImageAsset != null) ? mouseOverImageAsset.getImage() : null;
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    inActiveImage = inactive;
                    activeImage = active;
                    mouseOverImage = mouseOver;
                    revalidate();
                }
            });
        }
        catch (IOException ex) {
            Util.reportException(ex);
        }
    }

    /**
     * Sets the alternative text that is used in the img tag.
     */
    public void setAltText(String altText) {
        this.altText = altText;
    }

    /**
     * Returns the alternative text that is used in the img tag.
     */
    public String getAltText() {
        return altText;
    }

    /**
     * Get the value of the x-axis text margin.
     */
    public int getXTextMargin() {
        // The left margin is read, since the setter keeps left and right equal.
        return getMargin().left;
    }

    /**
     * Set the value of the x-axis text margin.
     */
    public void setXTextMargin(final int xTextMargin) {
        // This runs on the GUI thread and sets the left and right margins to the same value. For
        // example, margins (4,6,4,6) with an x margin of 10 become (4,10,4,10). The saved size is
        // cleared so the new margin affects the size.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                Insets insets = textPane.getMargin();
                setMargin(insets.top, xTextMargin, insets.bottom, xTextMargin);
                setSavedSize( null );
                revalidate();
            }
        });
    }

    /**
     * Get the value of the y-axis text margin.
     */
    public int getYTextMargin() {
        // The bottom margin is read, since the setter keeps top and bottom equal.
        return getMargin().bottom;
    }

    /**
     * Set the value of the y-axis text margin.
     */
    public void setYTextMargin(final int yTextMargin) {
        // The top and bottom margins are set to the same value, and the left and right margins are
        // kept.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                Insets insets = textPane.getMargin();
                setMargin(yTextMargin, insets.left, yTextMargin, insets.right);
                setSavedSize( null );
                revalidate();
            }
       });
    }

    /**
     * Sets the mouse over button asset for publishing.
     */
    public void setMouseOverButtonAsset(ImageAsset asset) {
        mouseOverButton = asset;
    }

    /**
     * Gets the mouse over button asset for publishing.
     */
    public ImageAsset getMouseOverButtonAsset() {
        return mouseOverButton;
    }

    /**
     * Gets the active button asset for publishing.
     */
    public ImageAsset getActiveButtonAsset() {
        return activeButton;
    }

    /**
     * Sets the active button asset for publishing.
     */
    public void setActiveButtonAsset(ImageAsset asset) {
        activeButton = asset;
    }

    /**
     * Gets the inactive button asset for publishing.
     */
    public ImageAsset getInactiveButtonAsset() {
        return inactiveButton;
    }

    /**
     * Sets the inactive button asset for publishing.
     */
    public void setInactiveButtonAsset(ImageAsset asset) {
        inactiveButton = asset;
    }

    /**
     * Return the key to retrieve the context menu for this element type.
     */
    protected String getPopupMenuKey() {
        return "menu.context.navbarButton.actions";
    }
    
    /**
     * Return the popup menu that should show when multiple
     * elements are selected.
     */
    public JPopupMenu getMultiSelectPopupMenu() {
        return Util.getPopupMenu( Util.getSiteBuilderWindow( this ), "menu.context.navbarbutton.multiselect.actions" );
    }
    
    //////////////////////////////////////////////////////////////////////////
    // page navbar related stuff
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * @return Page that contains this navbar button.
     */
    public Page getContainingPage() {
        Page page = null;
        NavbarElement nElement = (NavbarElement)SwingUtilities.getAncestorOfClass(NavbarElement.class, this);
        
        if (nElement != null)
            page = nElement.getPage();
        return page;
    }
    
    /**
     * Set which gif, if any, should be used to paint the button.
     * We will use one corresponding to either an active or a mouse rollver image.
     * If the paintImage differs from the one last used, causes a thumbnail repaint.
     * @param pImage the type of image (ACTIVE_IMAGE, MOUSE_OVER_IMAGE, or INACTIVE_IMAGE)
     */
    public void setPaintImage(int pImage) {
        // The thumbnail is refreshed only when the state actually changes.
        if ( paintImage != pImage ) {
            Page page = getPage();
            if ( page != null )
                page.refreshThumbnail();
        }
        paintImage = pImage;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Asset reference updates
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * The method used to update asset references on the renaming/deleting of an asset.
     * Each renamed source asset is replaced by the destination asset at the same index.
     * Deleted assets are replaced by null.
     * @param deleted the deleted asset array
     * @param renamedSrc the renamed source asset array
     * @param renamedDest the renamed destination asset array
     * @param updated the updated asset array
     * @return a set of messages describing the updates
     */
    public Set<String> updateAssetReferences( Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated ) {

        try {
            // Pending changes are collected first and applied only when preparation finishes
            // without an IOException.
            Set updatesWrapper = prepareUpdatedAssetReferences( deleted, renamedSrc, renamedDest, updated );
            commitUpdatedAssetReferences();
            return updatesWrapper;
        }
        catch ( IOException ioe ) {
            Util.reportException( ioe );
        }
        finally {
            // This runs on success and on failure alike, so no pending change carries over into a
            // later update. prepareUpdatedAssetReferences creates a new map when it finds none.
            changeList = null;
        }
        // This is reached only after an IOException, and it reports no updates.
        return new HashSet();
    }

    public Set<String> prepareUpdatedAssetReferences( Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated )
    throws IOException {

        // The map may have been cleared by updateAssetReferences or cancelUpdatingAssetReferences,
        // so it is recreated on demand.
        if( changeList == null )
            changeList = new HashMap<Asset, Asset>();

        Set updatedAssetArray = new HashSet();
        if( deleted != null ) {
            List assetList = Arrays.asList( deleted );

            // If the deleted asset is our page asset
            if( assetList.contains( getLinkAsset() ) ) {
                String message = Util.msg("update.navbarElement.page.delete",
                                    new String[]{ getPage().getPageFileName(), getLinkAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getLinkAsset(), null );
            }

            if( assetList.contains( getActiveImageAsset() ) ) {
                String message = Util.msg("update.navbarElement.active.picture.delete",
                                    new String[]{ getPage().getPageFileName(), getActiveImageAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getActiveImageAsset(), null );
            }

            if( assetList.contains( getInactiveImageAsset() ) ) {
                String message = Util.msg("update.navbarElement.inactive.picture.delete",
                                    new String[]{ getPage().getPageFileName(), getInactiveImageAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getInactiveImageAsset(), null );
            }

            if( assetList.contains( getMouseOverImageAsset() ) ) {
                String message = Util.msg("update.navbarElement.mouseOver.picture.delete",
                                    new String[]{ getPage().getPageFileName(), getMouseOverImageAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getMouseOverImageAsset(), null );
            }

            if( assetList.contains( getActiveButtonAsset() ) ) {
                String message = Util.msg("update.navbarElement.active.button.delete",
                                    new String[]{ getPage().getPageFileName(), getActiveButtonAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getActiveButtonAsset(), null );
            }

            if( assetList.contains( getInactiveButtonAsset() ) ) {
                String message = Util.msg("update.navbarElement.inactive.button.delete",
                                    new String[]{ getPage().getPageFileName(), getInactiveButtonAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getInactiveButtonAsset(), null );
            }

            if( assetList.contains( getMouseOverButtonAsset() ) ) {
                String message = Util.msg("update.navbarElement.mouseOver.button.delete",
                                    new String[]{ getPage().getPageFileName(), getMouseOverButtonAsset().getDescriptor() } );
                updatedAssetArray.add(message);
                changeList.put( getMouseOverButtonAsset(), null );
            }
        }

        if( renamedSrc != null ) {
            for( int i = 0; i < renamedSrc.length; i++ ) {
                // renamedDest must be at least as long as renamedSrc, since both are read at index
                // i. An image or button slot follows a rename only when the destination is an
                // ImageAsset. The link asset accepts any asset type.
                if( renamedSrc[i] == getActiveImageAsset() ) {
                    if( renamedDest[i] instanceof ImageAsset ) {
                        String message = Util.msg("update.navbarElement.active.picture.rename",
                                            new String[]{ getPage().getPageFileName(), getActiveImageAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                        updatedAssetArray.add(message);
                        changeList.put( renamedSrc[i], renamedDest[i] );
                    }
                }

                if( renamedSrc[i] == getInactiveImageAsset() ) {
                    if( renamedDest[i] instanceof ImageAsset ) {
                        String message = Util.msg("update.navbarElement.inactive.picture.rename",
                                            new String[]{ getPage().getPageFileName(), getInactiveImageAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                        updatedAssetArray.add(message);
                        changeList.put( renamedSrc[i], renamedDest[i] );
                    }
                }

                if( renamedSrc[i] == getMouseOverImageAsset() ) {
                    if( renamedDest[i] instanceof ImageAsset ) {
                        String message = Util.msg("update.navbarElement.mouseOver.picture.rename",
                                            new String[]{ getPage().getPageFileName(), getMouseOverImageAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                        updatedAssetArray.add(message);
                        changeList.put( renamedSrc[i], renamedDest[i] );
                    }
                }

                if( renamedSrc[i] == getActiveButtonAsset() ) {
                    if( renamedDest[i] instanceof ImageAsset ) {
                        String message = Util.msg("update.navbarElement.active.button.rename",
                                            new String[]{ getPage().getPageFileName(), getActiveButtonAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                        updatedAssetArray.add(message);
                        changeList.put( renamedSrc[i], renamedDest[i] );
                    }
                }

                if( renamedSrc[i] == getInactiveButtonAsset() ) {
                    if( renamedDest[i] instanceof ImageAsset ) {
                        String message = Util.msg("update.navbarElement.inactive.button.rename",
                                            new String[]{ getPage().getPageFileName(), getInactiveButtonAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                        updatedAssetArray.add(message);
                        changeList.put( renamedSrc[i], renamedDest[i] );
                    }
                }

                if( renamedSrc[i] == getMouseOverButtonAsset() ) {
                    if( renamedDest[i] instanceof ImageAsset ) {
                        String message = Util.msg("update.navbarElement.mouseOver.button.rename",
                                            new String[]{ getPage().getPageFileName(), getMouseOverButtonAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                        updatedAssetArray.add(message);
                        changeList.put( renamedSrc[i], renamedDest[i] );
                    }
                }

                if( renamedSrc[i] == getLinkAsset() ) {
                    String message = Util.msg("update.navbarElement.page.rename",
                                        new String[]{ getPage().getPageFileName(), getLinkAsset().getDescriptor(), renamedDest[i].getDescriptor() } );
                    updatedAssetArray.add(message);
                    changeList.put( renamedSrc[i], renamedDest[i] );
                }
            }
        }

        return  updatedAssetArray;
    }

    public void commitUpdatedAssetReferences()
    throws IOException {

        // The map is keyed by the old asset, so every slot currently holding that asset is
        // replaced, and a null value clears the slot. The image setters start a new background
        // load, and setLinkAsset rewrites the text link attribute.
        if( changeList != null && changeList.size() != 0 ) {
            if( changeList.containsKey( getLinkAsset() ) ) {
                setLinkAsset( changeList.get( getLinkAsset() ) );
            }

            if( changeList.containsKey( getActiveImageAsset() ) ) {
                setActiveImageAsset( (ImageAsset)changeList.get( getActiveImageAsset() ) );
            }

            if( changeList.containsKey( getInactiveImageAsset() ) ) {
                setInactiveImageAsset( (ImageAsset)changeList.get( getInactiveImageAsset() ) );
            }

            if( changeList.containsKey( getMouseOverImageAsset() ) ) {
                setMouseOverImageAsset( (ImageAsset)changeList.get( getMouseOverImageAsset() ) );
            }

            if( changeList.containsKey( getActiveButtonAsset() ) ) {
                setActiveButtonAsset( (ImageAsset)changeList.get( getActiveButtonAsset() ) );
            }

            if( changeList.containsKey( getInactiveButtonAsset() ) ) {
                setInactiveButtonAsset( (ImageAsset)changeList.get( getInactiveButtonAsset() ) );
            }

            if( changeList.containsKey( getMouseOverButtonAsset() ) ) {
                setMouseOverButtonAsset( (ImageAsset)changeList.get( getMouseOverButtonAsset() ) );
            }
        }
    }

    public void cancelUpdatingAssetReferences() {
        // This discards all prepared changes without applying them.
        changeList = null;
    }

    /**
     * If the source button has an inactive image asset, the load started by setInactiveImageAsset
     * below clears this copied saved size again once the image arrives. The size is cloned so the
     * two buttons never share one Dimension object.
     */
    public void setDataFrom(Element element) {
        super.setDataFrom(element);

        NavbarButton source = (NavbarButton)element;
        // copy the saved size, or the current element size if none is saved
        if ( source.savedSize != null )
            savedSize = (Dimension)source.savedSize.clone();
        else
            savedSize = (Dimension)source.getElementSize().clone();
        
        setLinkAsset(source.getLinkAsset());
        setActiveImageAsset(source.getActiveImageAsset());
        setMouseOverImageAsset(source.getMouseOverImageAsset());
        setInactiveImageAsset(source.getInactiveImageAsset());
        setActiveButtonAsset(source.getActiveButtonAsset());
        setInactiveButtonAsset(source.getInactiveButtonAsset());
        setMouseOverButtonAsset(source.getMouseOverButtonAsset());
        setAltText(source.getAltText());
        setDefaultBold(source.isDefaultBold());
        setDefaultItalic(source.isDefaultItalic());
        setDefaultUnderline(source.isDefaultUnderline());
        defaultColor = source.defaultColor;
    }

    /**
     * Return all of the assets that this element is dependent upon in order to
     * publish.
     * @param context the publish context.
     * @return All assets required by this particular element to publish.
     */
    public Asset[] getDependencies(PublishContext context) {
        Set result = new HashSet();
        if (linkAsset != null) result.add(linkAsset);
        if (activeImageAsset != null) result.add(activeImageAsset);
        if (inactiveImageAsset != null) result.add(inactiveImageAsset);
        if (mouseOverImageAsset != null) result.add(mouseOverImageAsset);
        if (activeButton != null) result.add(activeButton);
        if (inactiveButton != null) result.add(inactiveButton);
        if (mouseOverButton != null) result.add(mouseOverButton);
        // The set collapses duplicates, so an asset used in several slots is listed once.
        return (Asset[])result.toArray(new Asset[result.size()]);
    }

    //////////////////////////////////////////////////////////////////////////
    // Draggable Protocol
    //////////////////////////////////////////////////////////////////////////

    /**
     * Return an image icon to show as the "drag ghost" in simple drag & drop
     * for this element type.
     */
    public Icon getGhostIcon() {
        return Util.getIcon( Util.optMsg("navbar.drag.ghost.icon") );
    }

    /**
     * Return the upper left handle offset to use for the drag ghost icon from
     * the mouse pointer position, if from a drag gesture.
     */
    public Point getGhostIconOffset() {
        return new Point( 0, 0 );
    }

    public Transferable getTransferable() {
        // This needs a containing page. All selected elements are transferred, not just this
        // button.
        return new ObjectTransferable(NAVBAR_ITEM_DATAFLAVOR, getPage().getSelectedElements());
    }    

    //////////////////////////////////////////////////////////////////////////
    // SIZE stuff
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Set the saved size of the navbar button.
     */
    public void setSavedSize( Dimension dim ) {
        savedSize = dim;
    }
    
    public Dimension getSavedSize() {
        return savedSize;
    }
    
    public void setPreferredSize(Dimension dim) {
        super.setPreferredSize(dim);
        // An explicit preferred size replaces any saved size.
        setSavedSize( null );
    }
    
    /**
     * Returns the saved size plus insets if a size is saved. Otherwise returns
     * the larger of the text size and the inactive image size, plus insets.
     */
    
    public Dimension getPreferredSize() {
        // The saved size holds the content size only, so the insets are added to a copy and the
        // saved value is left unchanged.
        if ( savedSize != null ) {
            Dimension dim = (Dimension)savedSize.clone();
            Insets insets = getInsets();
            dim.width += insets.left + insets.right;
            dim.height += insets.top + insets.bottom;
            return dim;
        }
        
        Dimension textSize = new Dimension();
        int width = getPreferredElementWidth(Integer.MAX_VALUE);
        int height = getElementHeightForWidth(width);
        Insets textInsets = textPane.getInsets();
        textSize.width = width;
        textSize.height = height;
        
        // The larger of the text size and the inactive image wins. For example, text 80x20 and
        // image 100x30 give 100x30; with insets of 2 on every side, the result is 104x34.
        // Image.getWidth returns -1 while the width is unknown, so max keeps the text size until
        // the image has loaded.
        textSize.width = Math.max( textSize.width, (inActiveImage == null) ? 0 : inActiveImage.getWidth( null ) );
        textSize.height = Math.max( textSize.height, (inActiveImage == null) ? 0 : inActiveImage.getHeight( null ) );
        Insets insets = getInsets();
        textSize.width += insets.left + insets.right;
        textSize.height += insets.top + insets.bottom;
        
        return textSize;
    }
    
    /**
     * Returns the saved size if set, otherwise the larger of the text size
     * and the inactive image size.
     */
    public Dimension getMinimumSize() {
        // Unlike getPreferredSize, this returns the stored Dimension itself, without insets.
        if ( savedSize != null )
            return savedSize;
        
        Dimension textSize = new Dimension();
        int width = getPreferredElementWidth(Integer.MAX_VALUE);
        int height = getElementHeightForWidth(width);
        Insets textInsets = textPane.getInsets();
        
        textSize.width = width;
        textSize.height = height;
        
        // This uses the same text-versus-image maximum as getPreferredSize, without insets.
        textSize.width = Math.max( textSize.width, (inActiveImage == null) ? 0 : inActiveImage.getWidth( null ) );
        textSize.height = Math.max( textSize.height, (inActiveImage == null) ? 0 : inActiveImage.getHeight( null ) );
        
        return textSize;
    }
    
    /**
     * Empty appearance makes no difference for navbar button.
     */
    public void setEmptyAppearance(boolean appearance) {
        // The flag passed in is always ignored.
        super.setEmptyAppearance(false);
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Publish inner navbar button. 
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Used on publish to print the image button. The active button is used if the
     * published page (or its preview asset) is the linked asset, the inactive button
     * otherwise. If that button is not set, the page name is printed instead.
     * Runs on the GUI thread.
     * @param context the publish context.
     * @param out the print writer.
     * @param imageName the image name
     * @return the src of the printed image, or an empty string if no image was printed
     */
    private String publishHTMLImageButton(final PublishContext context, final PrintWriter out, final String imageName) {
        // I'm using a String array because I can't return a string from within the Runnable.run
        // in invokeAndWait
        final String[] mouseOverName = new String[1];
        // This stays empty when the page name is printed instead of an image, so onMouseOut then
        // sets an empty src.
        mouseOverName[0] = "";
        
        // This runs on the GUI thread and blocks publishing until it has written. The one-slot
        // array is how the runnable hands back its result.
        Util.invokeAndWait(
            new Runnable() {
                public void run() {
                    // The saved size, when set, takes priority over the on-screen size for the
                    // width and height attributes.
                    Dimension size = (savedSize == null) ? getSize() : savedSize;
                    
                    // The active button is chosen when the page being published, or its preview
                    // asset, is the one this button links to.
                    if ( context.getCurrentPageAsset().equals( getLinkAsset() ) ||
                         PublishingEngine.getPreviewAsset( context.getCurrentPageAsset() ).equals( getLinkAsset() ) ) {
                        if ( getActiveButtonAsset() != null ) {
                            out.print( "<img name=\"" + ((imageName == null) ? "" : imageName) + "\" " +
                                "src=\"" +  getActiveButtonAsset().getHREF().getLinkString( context ) + "\" " +
                                "width=\"" + size.width + "\" height=\"" + size.height + "\" " +
                                "border=\"0\" " +
                                "alt=\"" + (getAltText() != null ? Util.changestr("\"", getAltText(), "&quot;") : "") + "\"" +
                                "/>" );
                            mouseOverName[0] = getActiveButtonAsset().getHREF().getLinkString( context );
                        }
                        else
                            out.print( getPageName() );
                    }
                    else { // this page is not the page represented by this navbar button
                        if ( getInactiveButtonAsset() != null ) {
                            out.print( "<img name=\""+ ((imageName == null) ? "" : imageName) + "\" " +
                                "src=\"" +  getInactiveButtonAsset().getHREF().getLinkString( context ) + "\" " +
                                "border=\"0\" " +
                                "width=\"" + size.width + "\" height=\"" + size.height + "\" " +
                                "alt=\"" + (getAltText() != null ? Util.changestr("\"", getAltText(), "&quot;") : "") + "\"" +
                                "/>" );
                            mouseOverName[0] = getInactiveButtonAsset().getHREF().getLinkString( context );
                        }
                        else
                            out.print( getPageName() );
                    }
                }
            });
        return mouseOverName[0];
    }
    
    /**
     * Used on publish to print correct HTML information for a navbar button (Image or text).
     * @param context the publish context
     * @param out the print writer
     */
    public void publish(final PublishContext context, final PrintWriter out) {
        // The rollover script finds the image through this name, so the img printed by
        // publishHTMLImageButton and the handlers below must both use it. For example, unique ID 7
        // gives "i7".
        String imageName = "i" + context.getUniqueID( this );
        // The image markup is written to a buffer first, because the opening anchor needs the
        // returned src for onMouseOut before the image itself can be printed.
        StringWriter wri = new StringWriter();
        PrintWriter writ = new PrintWriter( wri );
        String mouseOverName = publishHTMLImageButton( context, writ, imageName );
        
        if ( getLinkAsset() != null ) {
            out.print( "<a href=\"" +  getLinkAsset().getHREF().getLinkString( context ) + "\"" );
            if ( getMouseOverButtonAsset() != null ) { // image button has mouse over asset
                out.print( " onMouseOver=\"document.images['" + imageName + "'].src='" +  
                    getMouseOverButtonAsset().getHREF().getLinkString( context ) + "'\" " +
                    "onMouseOut=\"document.images['" + imageName + "'].src='" + mouseOverName + "'\"" );
            }
            out.print( ">" );
            out.print( wri.toString() );
            out.print( "</a>" );
        }
        else { // no link asset
            // With no link asset, an anchor is only needed to carry the rollover handlers, so
            // plain text or an image without a mouse-over asset is printed bare.
            if ( getMouseOverButtonAsset() != null ) { // an anchor is only needed for the mouse over
                out.print( "<a href=\"javascript:void (0)\"" );
                out.print( " onMouseOver=\"document.images['" + imageName + "'].src='" +  
                    getMouseOverButtonAsset().getHREF().getLinkString( context ) + "'\" " +
                    "onMouseOut=\"document.images['" + imageName + "'].src='" + mouseOverName + "'\"" );
                out.print( ">" );
            }
            out.print( wri.toString() );
            if ( getMouseOverButtonAsset() != null )
                out.print( "</a>" );
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // EDIT mode stuff
    //////////////////////////////////////////////////////////////////////////
    private void setLinkAttribute() {
        View view = textPane.getUI().getRootView(textPane);
        javax.swing.text.Element elem = view.getElement();
        setLinkAttribute(elem);
    }
    
    /**
     * Only leaf elements carry character runs. Each leaf's attributes are copied, changed and
     * written back with replace set, so only the link URL changes.
     */
    private void setLinkAttribute(javax.swing.text.Element elem) {
        if (elem.getElementCount() == 0) {
            AttributeSet attr = elem.getAttributes();
            MutableAttributeSet set = new SimpleAttributeSet( attr );
            // With an inactive image the button is published as an image inside its own anchor, so
            // the text link is dropped. With neither an image nor a link asset, no link is set.
            if ( getInactiveImageAsset() != null ) // only link the text if there is no image
                set.removeAttribute( "TextElement.linkURL" );
            else if ( getLinkAsset() != null )
                set.addAttribute("TextElement.linkURL", new Link(getLinkAsset().getHREF()));
            else set.removeAttribute("TextElement.linkURL");
            textPane.getStyledDocument().setCharacterAttributes( elem.getStartOffset(),
                elem.getEndOffset() - elem.getStartOffset(), set, true );   
        }
        else {
            int n = elem.getElementCount();
            for (int i = 0; i < n; i++)
                setLinkAttribute(elem.getElement(i));
        }
        
    }
    
    /**
     * This is used to remove the link attribute from all the text of the element.
     */
    private void removeLinkAttribute() {
        View view = textPane.getUI().getRootView(textPane);
        javax.swing.text.Element elem = view.getElement();
        removeLinkAttribute(elem);
    }
    
    /**
     * This follows the same leaf walk as setLinkAttribute, but always drops the link URL.
     */
    private void removeLinkAttribute(javax.swing.text.Element elem) {
        if (elem.getElementCount() == 0) {
            AttributeSet attr = elem.getAttributes();
            MutableAttributeSet set = new SimpleAttributeSet(attr);
            set.removeAttribute( "TextElement.linkURL" );
            textPane.getStyledDocument().setCharacterAttributes(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset(), set, true);
        }
        else {
            int n = elem.getElementCount();
            for (int i = 0; i < n; i++)
                removeLinkAttribute(elem.getElement(i));
        }
    }

    protected void elementDrag(MouseEvent evt) {
    }

    protected void elementDoubleClicked(MouseEvent evt) {
        // A double click enters text editing only when this is the single selected element.
        if( isSelected() && getPage().getSelectedCount() == 1 )
            setEditMode( true );

    }
    
    /**
     * Sets the border for this element
     * @param border - The border type
     */
    public void setBorder(int border) {
        if ( border == 100 ) {
            super.setBorder(103);
        } else {
            if(isEditable()) {
                super.setBorder(border);
            } else {
                super.setBorder(103);
            }
        }
        
    }
    
    /**
     * Set whether this element is hihgly editable or not.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
   
    /**
     * Enable / disable edit mode.  This class overrides TextElement.
     */
    public void setEditMode(boolean editMode) {
        // When the button is not editable, edit mode is never entered. The style setters still
        // select all and apply to the selection.
        if(isEditable()) {
            super.setEditMode(editMode);
        }
        
    }
    
    /**
     * Returns whether the navBar is editable
     */
    public boolean isEditable() {
        return editable;
    }
    
    /**
     * Selects this element.  If the element is selected, then show the
     * active image.  If it's not active image, then show the inactive
     */
    public void setSelected( boolean selected ) {
        // The paint image is set before the superclass handles selection, so the repaint already
        // shows the right state.
        if (selected) {
            setPaintImage(ACTIVE_IMAGE);
        }
        else {
            setPaintImage(INACTIVE_IMAGE);
        }
        repaint();
        super.setSelected(selected);
    }
    
    /**
     * A mouse over state.
     */
    public boolean isMouseOver() {
        // This reports the painted image, which setSelected and the page listener can change. The
        // isMouseOver field is set only by the mouse adapter.
        return paintImage == MOUSE_OVER_IMAGE;
    }
    
    /**
     * Add a property change listener so it can tell when the
     * currently selected page has been changed.  
     * If its a new page that we have, we should go ahead
     * and update our activeImage.
     */
    public void addNotify() {
        super.addNotify();
        Page page = getContainingPage();
        if (page != null) {
            // This listener is removed in removeNotify, which finds it through the same containing
            // page.
            page.addPropertyChangeListener(pageAssetListener);       
            // Check to see if our page is the new page
            // update the activeImage if it is
            if( (getLinkAsset() != null) && (getLinkAsset() == page.getPageAsset()) && isMouseOver == false ) {
                setPaintImage(ACTIVE_IMAGE);
                repaint();
            }
        }
    }
    
    /**
     * Remove our property listener since we're no longer hooked to
     * a page object.
     */
    public void removeNotify() {
        super.removeNotify();
        Page page = getContainingPage();
        if (page != null) 
            page.removePropertyChangeListener(pageAssetListener);       
    }

    /**
     * Set the default bold style attribute for the navbar button text.
     */
    public void setDefaultBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * Set the default italic style attribute for the navbar button text.
     */
    public void setDefaultItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * Set the default underline style attribute for the navbar button text.
     */
    public void setDefaultUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * Get the default bold style attribute for the navbar button text.
     */
    public boolean isDefaultBold() {
        return bold;
    }

    /**
     * Get the default italic style attribute for the navbar button text.
     */
    public boolean isDefaultItalic() {
        return italic;
    }

    /**
     * Get the default underline style attribute for the navbar button text.
     */
    public boolean isDefaultUnderline() {
        return underline;
    }

    /**
     * Set bold style to entire text, or selected text if in editMode.
     */
    public void setBold(boolean newBold) {
        // Outside edit mode, the whole text is selected temporarily so the style covers all of it,
        // and the previous state is restored afterwards. Italic and underline are applied from the
        // stored defaults, not from the text's current styles.
        boolean cEditMode = isEditMode();
        if (!cEditMode) {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet sas = new SimpleAttributeSet();
        sas.addAttribute(StyleConstants.Bold, newBold);
        sas.addAttribute(StyleConstants.Underline, underline);
        sas.addAttribute(StyleConstants.Italic, italic);
        setCharacterAttributes(textPane, sas, false);
        StyledEditorKit kit = (StyledEditorKit) textPane.getEditorKit();
        if (!cEditMode) {
            setEditMode(false);
            selectNone();
        } 
        bold = newBold;
    }

    /**
     * Set italic style to entire text, or selected text if in editMode.
     */
    public void setItalic(boolean newItalic) {
        // This follows the same temporary edit-and-select pattern as setBold. Bold and underline
        // come from the stored defaults.
        boolean cEditMode = isEditMode();
        if (!cEditMode) {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet sas = new SimpleAttributeSet();
        sas.addAttribute(StyleConstants.Italic, newItalic);
        sas.addAttribute(StyleConstants.Bold, bold);
        sas.addAttribute(StyleConstants.Underline, underline);
        setCharacterAttributes(textPane, sas, false);
        if (!cEditMode) {
            setEditMode(false);
            selectNone();
        }
        italic = newItalic;
     }

    /**
     * Whether the entire text, or the selected text if in edit mode, is italic.
     * Returns the default italic if there is no text.
     */
    public boolean isItalic() {
        // With no text there is no selection to inspect, so the stored default is returned.
        if (getText().length() == 0)
            return italic;
        boolean cEditMode = isEditMode();
        // Selecting all without entering edit mode lets the style be read from the whole text.
        if (!cEditMode)
            selectAll();
        boolean cItalic = getSelectionItalic();
        if (!cEditMode) {
            selectNone();
            // don't set edit mode, since trying to read variable should not really do that.
        }
        return cItalic;
    }

    /**
     * Whether the entire text, or the selected text if in edit mode, is bold.
     * Returns the default bold if there is no text.
     */
    public boolean isBold() {
        // With no text there is no selection to inspect, so the stored default is returned.
        if (getText().length() == 0)
            return bold;
        boolean cEditMode = isEditMode();
        if (!cEditMode)
            selectAll();
        boolean cBold = getSelectionBold();
        if (!cEditMode) {
            selectNone();
            // don't set edit mode, since trying to read variable should not really do that.
        }
        return cBold;
    }

    /**
     * Set underline style to entire text, or selected text if in editMode.
     */
    public void setUnderline(boolean newUnderline) {
        // This follows the same temporary edit-and-select pattern as setBold. Bold and italic come
        // from the stored defaults.
        boolean cEditMode = isEditMode();
        if (!cEditMode) {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet sas = new SimpleAttributeSet();
        sas.addAttribute(StyleConstants.Underline, newUnderline);
        sas.addAttribute(StyleConstants.Bold, bold);
        sas.addAttribute(StyleConstants.Italic, italic);
        setCharacterAttributes(textPane, sas, false);
        if (!cEditMode) {
            setEditMode(false);
            selectNone();
        }
        underline = newUnderline;
    }

    /**
     * Whether the entire text, or the selected text if in edit mode, is underlined.
     * Returns the default underline if there is no text.
     */
    public boolean isUnderline() {
        // With no text there is no selection to inspect, so the stored default is returned.
        if (getText().length() == 0)
            return underline;
        boolean cEditMode = isEditMode();
        if (!cEditMode)
            selectAll();
        boolean cUnderline = getSelectionUnderline();
        if (!cEditMode) {
            selectNone();
            // don't set edit mode, since trying to read variable should not really do that.
        }
        return cUnderline;
    }

    /**
     * Special set text - used for when you want to keep the styles and change just the text.
     */
    public void setTextPreserveStyle( String initialText ) {
        // The styles are read before setPageName replaces the text. Only the styles that were on
        // are applied again.
        boolean isBold = isBold();
        boolean isItalic = isItalic();
        boolean isUnderline = isUnderline();
        
        setPageName(initialText);
        // Re-set any style that existed earlier
        if (isBold)
            setBold(true);
        if (isItalic)
            setItalic(true);
        if (isUnderline)
            setUnderline(true);
    }

    /**
     * Return the text in plain text format, with no HTML tags.
     */
    public String getPlainText() 
    {
        return textPane.getText();
    }
}
