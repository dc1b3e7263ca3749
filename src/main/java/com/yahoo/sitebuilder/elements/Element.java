package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.DockPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PingAnimation;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.ResizeBorder;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.XORLineBorder;
import com.yahoo.sitebuilder.dialogs.HtmlPropertiesDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.properties.UnsupportedPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.PropertySetEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.PanelUI;
import javax.swing.undo.UndoableEdit;

/**
 * The base class for elements.  Elements derive from JLayeredPane as this
 * allows them to have components to display text or images while having
 * a transparent default background.
 */

public abstract class Element extends JLayeredPane implements Comparable {

    final public static String SELECTED_PROPERTY = "selected";
    final public static String PUBLISH_HORIZONTAL_ALIGNMENT_PROPERTY = "publishHorizontalAlignment";
    final public static String PUBLISH_VERTICAL_ALIGNMENT_PROPERTY = "publishVerticalAlignment";
    final public static String EDIT_MODE_PROPERTY = "editMode";
    final public static String OVERLAPPABLE_PROPERTY = "overlappable";

    final public static int DEFAULT_BORDER = 100;
    final public static int RESIZE_BORDER = 101;
    final public static int SELECTED_BORDER = 102;
    final public static int NO_BORDER = 103;
    final public static int EDIT_BORDER = 104;

    final public static DataFlavor ELEMENT_ARRAY_DATA_FLAVOR = ObjectTransferable.getDataFlavor(Element[].class);

    final public static Font NON_EXISTENT_FONT = new Font("NON_EXISTENT_FONT", Font.PLAIN, 1);

    private static BufferedImage buffer;

    protected static boolean updateLastClick;
    protected static Point lastClick;

    private static Element currentEditor;

    private boolean defaultOpaque = true;

    private boolean selected;

    private boolean widthSizable = true;

    private boolean heightSizable = true;

    protected Component glassPane;

    private String name;

    private boolean pageEffect;

    private boolean onePerPage;

    private boolean overlappable = true;

    private boolean formElement;

    protected int currentBorder = NO_BORDER;

    private String iconPath;

    private Icon icon;

    private Icon displayIcon;

    private boolean displayIconDetermined;

    private IconView iconView;

    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;

    private int horizontalAlignment = SwingConstants.LEFT;

    private int verticalAlignment = SwingConstants.TOP;

    /** location of click on element determined by getClickLocation */
    protected final static int CLICK_LOCATION_ELEMENT = 0;
    protected final static int CLICK_LOCATION_NORTHWEST = 1;
    protected final static int CLICK_LOCATION_NORTH = 2;
    protected final static int CLICK_LOCATION_NORTHEAST = 3;
    protected final static int CLICK_LOCATION_EAST = 4;
    protected final static int CLICK_LOCATION_SOUTHEAST = 5;
    protected final static int CLICK_LOCATION_SOUTH = 6;
    protected final static int CLICK_LOCATION_SOUTHWEST = 7;
    protected final static int CLICK_LOCATION_WEST = 8;
    protected final static int CLICK_LOCATION_MOVE_HANDLE = 9;
    protected final static int CLICK_LOCATION_NOWHERE = -1;

    /** the last place the mouse was pressed, in screen coordinates */
    protected Point last;

    /** the location of the click as defined with CLICK_LOCATION_XXX above */
    private int clickLocation;

    /** the element's original location before resize */
    private Rectangle originalBounds;

    /** x coordinate of desired location when resizing */
    private int desiredX;

    /** y coordinate of desired location when resizing */
    private int desiredY;

    /** width of desired location when resizing */
    private int desiredWidth;

    /** height of desired location when resizing */
    private int desiredHeight;

    private GlassPaneListener glassPaneListener = new GlassPaneListener();

    /**
     * Constructs a 100x100 element.  Both the height and width of a newly
     * created element are resizable.
     */

    public Element() {
        this(100, 100);
    }

    /**
     * Constructs an element of the specified width and height.  Both the
     * height and width of a newly created element are resizable.
     */

    public Element(final int width, final int height) {
        setLayout(new ElementLayout());
        setSize(width, height);
        // Events are enabled so the process methods run even when no listeners are registered.
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);

        //add the nudge actions to out input map so that these
        //will be used by this element
        ApplicationFrame af = ApplicationFrame.getInstance();
        Action nudgeUp = af.getAction("nudgeUp");
        Action nudgeDown = af.getAction("nudgeDown");
        Action nudgeLeft = af.getAction("nudgeLeft");
        Action nudgeRight = af.getAction("nudgeRight");
        // Requires the ApplicationFrame instance and the four nudge actions with accelerators. The
        // keys work while this element or any descendant has focus.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) nudgeUp.getValue(Action.ACCELERATOR_KEY), "nudgeUp");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) nudgeDown.getValue(Action.ACCELERATOR_KEY), "nudgeDown");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) nudgeLeft.getValue(Action.ACCELERATOR_KEY), "nudgeLeft");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) nudgeRight.getValue(Action.ACCELERATOR_KEY), "nudgeRight");
        getActionMap().put("nudgeUp", nudgeUp);
        getActionMap().put("nudgeDown", nudgeDown);
        getActionMap().put("nudgeLeft", nudgeLeft);
        getActionMap().put("nudgeRight", nudgeRight);
    }

    /**
     * Returns the type of this element (for example, "image").
     */

    public abstract String getElementType();

    /**
     * Returns the category of this element (for example, "image" or
     * "link").  Usually this will the same as getElementType but
     * sometimes there will be multiple subcategories.
     */

    public String getElementCategory() {
        return getElementType();
    }

    /**
     * Returns the localized name of this element.
     */

    public String getDisplayName() {
        // Resource keys are tried from most to least specific, and the last one is required.
        String result = Util.optMsg("action.insert" + getElementType() + ".element.name");
        if (result == null) {
            result = Util.optMsg("action.insert" + getElementType() + ".short.name");
            if (result == null) {
                result = Util.msg("action.insert" + getElementType() + ".name");
            }
        }
        if (result != null) {
            result = LabelInfo.parse(result).getText();
            // For example, "Picture..." becomes "Picture".
            if (result.endsWith("...")) {
                result = result.substring(0, result.length() - 3);
            }
        }
        return result;
    }

    /**
     * Returns the icon for this element.
     */

    public Icon getDisplayIcon() {
        if (!displayIconDetermined) {
            // The icon is resolved once and cached, including the fallback.
            displayIconDetermined = true;
            String iconKey = Util.optMsg("action.insert" + getElementType() + ".icon");
            if (iconKey != null) {
                displayIcon = Util.getIcon(iconKey, "addons");
            }
            if (displayIcon == null) {
                displayIcon = Util.getIcon("Pending.gif", "addons");
            }
        }
        return displayIcon;
    }

    /**
     * Sets the text shown for the tooltip for this object on the page.
     */

    public void setToolTipText(String text) {
        assert text != null : "null tooltip";
        // With assertions off, null becomes an empty tooltip.
        super.setToolTipText(text != null ? text : "");
    }

    /**
     * Returns the internal name of this element.
     */

    public String getName() {
        return name;
    }

    /**
     * Sets the internal name of this element (not displayed in WYSIWYG or
     * rendered pages).
     */

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        // nothing happens.
    }

    public String getHtmlBefore() {
        return htmlBefore;
    }

    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = htmlBefore;
    }

    public String getHtmlInside() {
        return htmlInside;
    }

    public void setHtmlInside(String htmlInside) {
        this.htmlInside = htmlInside;
    }

    public String getHtmlAfter() {
        return htmlAfter;
    }

    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }

    /**
     * Moves to the next frame of the selection appearance animation.
     */

    public void nextSelectionAnimationFrame() {
        Border b = getBorder();
        if (b != null && b instanceof XORLineBorder) {
            ((XORLineBorder) b).incrementPhase();
            repaint();
        }
        if (iconView != null) {
            iconView.nextSelectionAnimationFrame();
        }
    }

    /**
     * Returns a non-absolutely-positioned version of this element for use on
     * element side panels.
     */

    public IconView getIconView() {
        if (iconView == null) {
            iconView = new IconView();
        }
        return iconView;
    }

    public boolean isOnePerPage() {
        return onePerPage;
    }

    public void setOnePerPage(boolean onePerPage) {
        this.onePerPage = onePerPage;
    }

    /**
     * Synchronizes this element's data with the data in the specified
     * element.
     */

    public void setDataFrom(Element src) {
        //copy over selection status
        this.setSelected( src.isSelected() );
        // The icon is set before the bounds because setIcon resizes around the center; the copied
        // bounds then override that size.
        this.setIcon( src.getIcon() );
        this.setElementBounds( src.getElementBounds() );
        this.setDefaultOpaque( src.getDefaultOpaque() );
        //now copy over user data
        this.setName( src.getName() );
        //now copy the icon path and html attributes
        this.iconPath = src.iconPath;
        this.setHtmlBefore( src.getHtmlBefore() );
        this.setHtmlInside( src.getHtmlInside() );
        this.setHtmlAfter( src.getHtmlAfter() );
    }

    /**
     * Called when this element is added to a page.  Returns true
     * if the element added successfully, or false if the page already
     * contains a version of this element when onePerPage is on and the
     * element wasn't actually added.
     */

    public boolean processAdd( Page page ) {
        boolean result = true;
        if ( isOnePerPage() ) {
            Element[] elements = page.getElements();
            for( int i = 0; i < elements.length; i++ ) {
                if ( elements[i]!=this  && elements[i].getElementCategory().equals( getElementCategory() ) ) {
                    result = false;
                    // With onePerPage on, an existing element of the same category, not type,
                    // takes over this element's data. The caller gets false and this element is
                    // not kept.
                    elements[i].setDataFrom( this );
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Called when this element is removed from a page.  In general, there
     * is no reason an element can't be removed from a page so this will
     * return true.
     */

    public boolean processRemove( Page page ) {
        return true;
    }

    /**
     * Borders of elements are chosen with the setBorder(int) method.
     * This method will throw UnsupportedOperationException.
     */
    public void setBorder( Border b ) {
        // Border changes must go through doSetBorder so the element bounds stay fixed.
        throw new UnsupportedOperationException( "use setBorder(int) instead" );
    }

    /**
     * Specify the type of border to display on this element.
     * @param border one of DEFAULT_BORDER, RESIZE_BORDER, EDIT_BORDER, NO_BORDER, or SELECTED_BORDER
     * @exception IllegalArgumentException if an invalid border type is specified
     */
    public void setBorder( int border ) {
        // Setting the current border again does nothing. Each border object comes from
        // ApplicationFrame for this element.
        if ( currentBorder != border ) {
            currentBorder = border;
            switch( border ) {
                case DEFAULT_BORDER:
                    doSetBorder( ApplicationFrame.getDefaultBorder( this ) );
                    break;
                case RESIZE_BORDER:
                    doSetBorder( ApplicationFrame.getResizeBorder( this ) );
                    break;
                case SELECTED_BORDER:
                    doSetBorder( ApplicationFrame.getSelectedBorder( this ) );
                    break;
                case NO_BORDER:
                    doSetBorder( null );
                    break;
                case EDIT_BORDER:
                    doSetBorder( ApplicationFrame.getEditBorder( this ) );
                    break;
                default:
                    throw new IllegalArgumentException( "border must be one of DEFAULT_BORDER, RESIZE_BORDER, EDIT_BORDER, NO_BORDER, or SELECTED_BORDER" );
            }
        }
    }

    /**
     * Returns the bounds of this element's inner content area.  This is the
     * area available to respond to events or display contents.
     */

    protected Rectangle getInnerBounds() {
        return SwingUtilities.calculateInnerArea( this, null );
    }

    /**
     * Returns the x coordinate of this element's virtual bounds.
     */

    public int getElementX() {
        return getElementBounds().x;
    }

    /**
     * Returns the y coordinate of this element's virtual bounds.
     */

    public int getElementY() {
        return getElementBounds().y;
    }

    /**
     * Returns the width of this element's virtual bounds.
     */

    public int getElementWidth() {
        return getElementBounds().width;
    }

    /**
     * Returns the height of this element's virtual bounds.
     */

    public int getElementHeight() {
        return getElementBounds().height;
    }

    /**
     * Returns the bounds of this element's inner virtual content area.
     */

    public Rectangle getElementBounds() {
        // calculateInnerArea gives the inner area relative to this component, so the component's
        // own location is added to express it in the parent's coordinates.
        Rectangle result = getInnerBounds();
        result.x += getX();
        result.y += getY();
        return result;
    }

    /**
     * Returns the virtual location of this element, equivalent to
     * <tt>new Point(getElementX(), getElementY())</tt>.
     */

    public Point getElementLocation() {
        Rectangle bounds = getElementBounds();
        return new Point( bounds.x, bounds.y );
    }

    /**
     * Sets the virtual location of this element.
     */

    public void setElementLocation( Point p ) {
        setElementLocation( p.x, p.y );
    }

    /**
     * Sets the virtual location of this element.
     */

    public void setElementLocation( int x, int y ) {
        setElementBounds( x, y, getElementWidth(), getElementHeight() );
    }

    /**
     * Returns the virtual size of this element, equivalent to
     * <tt>new Dimension(getElementWidth(), getElementHeight())</tt>.
     */

    public Dimension getElementSize() {
        Rectangle bounds = getElementBounds();
        return new Dimension( bounds.width, bounds.height );
    }

    /**
     * Sets the virtual size of this element.
     */

    public void setElementSize( int width, int height ) {
        Rectangle bounds = getElementBounds();
        bounds.width = width;
        bounds.height = height;
        setElementBounds( bounds );
    }

    /**
     * Sets the virtual size of this element.
     */

    public void setElementSize( Dimension size ) {
        setElementSize( size.width, size.height );
    }

    /**
     * Sets the virtual bounds of this element.  Note that this is not
     * the same as calling setBounds because the bounds apply only to
     * the inner virtual element area, not the bounding rectangle of
     * the component.
     */

    public void setElementBounds( Rectangle bounds ) {
        setElementBounds( bounds.x, bounds.y, bounds.width, bounds.height );
    }

    /**
     * Sets the virtual bounds of this element.  Note that this is not
     * the same as calling setBounds because the bounds apply only to
     * the inner virtual element area, not the bounding rectangle of
     * the component.
     */

    public void setElementBounds( int x, int y, int width, int height ) {
        // the insets depend on the current border, so the resulting
        // component bounds change with selection, etc.
        Insets i = getInsets();
        int xShift = -i.left;
        int yShift = -i.top;
        int xPad = i.left + i.right;
        int yPad = i.top + i.bottom;
        // Element bounds describe the inner area, so the component is grown by the insets. For
        // example, insets of 3 left and top and 2 right and bottom turn element bounds
        // (10,20,100,50) into component bounds (7,17,105,55).
        setBounds( x + xShift, y + yShift, width + xPad, height + yPad );
    }

    /**
     * Returns true if this element's width can be resized.
     */

    public boolean isWidthSizable() {
        return widthSizable;
    }

    /**
     * Sets if this elements width can be resized.
     */

    public void setWidthSizable( boolean widthSizable ) {
        this.widthSizable = widthSizable;
    }

    /**
     * Returns true if this element's height can be resized.
     */

    public boolean isHeightSizable() {
        return heightSizable;
    }

    /**
     * Sets if this elements height can be resized.
     */

    public void setHeightSizable( boolean heightSizable ) {
        this.heightSizable = heightSizable;
    }

    /**
     * Returns true if this element is a page effect.  Page effects
     * don't work like normal page elements; for example, they have no
     * coordinates tab in the properties dialog.
     */

    public boolean isPageEffect() {
        return pageEffect;
    }

    /**
     * Sets if this element is a page effect.
     * @see #isPageEffect
     */

    public void setPageEffect( boolean pageEffect ) {
        this.pageEffect = pageEffect;
    }

    /**
     * Returns true if this method is being called from the Swing event
     * dispatch thread or if this component isn't being displayed.
     */
    protected boolean threadSafe() {
        // Elements that are not displayable may be changed from any thread.
        return SwingUtilities.isEventDispatchThread() || !isDisplayable();
    }

    /**
     * Resizes this element around its center.  This method should be called from
     * the event dispatch thread.
     */

    public void resizeFromCenter( int width, int height ) {
        assert threadSafe() : "must be called from event dispatch thread";
        Rectangle bounds = getElementBounds();
        // For example, bounds (100,100,40,40) resized to 60x20 become (90,110,60,20). Integer
        // division drops half a pixel for odd differences.
        bounds.x -= ( width - bounds.width ) / 2;
        bounds.y -= ( height - bounds.height ) / 2;
        bounds.width = width;
        bounds.height = height;
        setElementBounds( bounds );
        Page page = getPage();
        if ( page != null ) {
            page.validateElementLocations();
        }
    }

    /**
     * Resizes this element around its center.
     */

    public void resizeFromCenter( Dimension size ) {
        resizeFromCenter( size.width, size.height );
    }

    /**
     * Sets the border of this element and ensures its location remains
     * constant.  Some borders will make the inner area of the element
     * smaller or larger allowing part of the element to be invisible.
     */
    protected void doSetBorder( Border b ) {
        Rectangle oldBounds = getElementBounds();
        super.setBorder( b );
        Rectangle newBounds = getElementBounds();
        // Swapping the border changes the insets, so the component is moved and resized by the
        // difference to keep the inner element area where it was. For example, with old insets of
        // 0 and element bounds (50,50,100,100), a new border with 4-pixel insets on every side
        // moves the component by -4,-4 and grows it by 8x8, so the element bounds are
        // (50,50,100,100) again.
        reshape( getX() + oldBounds.x - newBounds.x,
                 getY() + oldBounds.y - newBounds.y,
                 getWidth() + oldBounds.width - newBounds.width,
                 getHeight() + oldBounds.height - newBounds.height );
        validate();
    }

    /**
     * Returns the page, if any, this element is located on.
     */

    public Page getPage() {
        // The Class object is looked up by name once and cached in a static field.
        return ( Page )SwingUtilities.getAncestorOfClass(pageClass == null ? (pageClass = loadClass("com.yahoo.sitebuilder.Page")) : pageClass, this );
    }

    /**
     * Returns the page container, if any, this element is located on.
     */

    public ElementContainer getElementContainer() {
        return ( ElementContainer )SwingUtilities.getAncestorOfClass(elementContainerClass == null ? (elementContainerClass = loadClass("com.yahoo.sitebuilder.elements.ElementContainer")) : elementContainerClass, this );
    }

    /**
     * Returns the top level page, if any, this element is located on.
     */

    public Page getTopLevelPage() {
        Page page = ( Page )SwingUtilities.getAncestorOfClass(pageClass == null ? (pageClass = loadClass("com.yahoo.sitebuilder.Page")) : pageClass, this );
        while (true) {
            // Walks outward through nested pages. The result is null when this element is on no
            // page.
            Page parent = ( Page )SwingUtilities.getAncestorOfClass(pageClass == null ? (pageClass = loadClass("com.yahoo.sitebuilder.Page")) : pageClass, page );
            if ( parent==null ) {
                break;
            }
            page = parent;
        }
        return page;
    }

    /**
     * Returns the SiteBuilder window, if any, this element is located on.
     */

    public SiteBuilderPageWindow getWindow() {
        return ( SiteBuilderPageWindow )SwingUtilities.getAncestorOfClass(siteBuilderPageWindowClass == null ? (siteBuilderPageWindowClass = loadClass("com.yahoo.sitebuilder.SiteBuilderPageWindow")) : siteBuilderPageWindowClass, this );
    }

    /**
     * Returns a list of assets (images, style sheets, etc.) this element depends on.
     * Most elements won't depend on any assets so this method returns null instead of an
     * empty array.
     */

    public Asset[] getDependencies( PublishContext context ) {
        // Callers must treat null as no dependencies.
        return null;
    }

    /**
     * Updates any assets referenced by this element, removing references to assets that
     * have been deleted, updating references to assets that have had their names changed,
     * and updating references to assets that change their content.  By default this
     * method does nothing and returns null.
     * @param deleted the assets that were deleted
     * @param renamedSrc the assets that were renamed
     * @param renamedDest the corresponding destination names of the renamed assets
     * @param updated assets that change contents
     */

    public Set<String> updateAssetReferences( Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated ) {
        return null;
    }

    /**
     * Sets the selection state of the element.
     */

    public void setSelected( boolean selected ) {
        assert threadSafe() : "must be called from event dispatch thread";
        if ( this.selected != selected ) {
            this.selected = selected;
            // The event fires only on a real change, but the focus and deselection steps below run
            // on every call.
            firePropertyChange( SELECTED_PROPERTY, !selected, selected );
        }
        if ( selected ) {
            // Focus and the active container change only while the element is on screen; otherwise
            // only the flag changes.
            if ( isShowing() ) {
                requestFocus();
                updateActiveElementContainer();
            }
        } else {
            setEditMode( false );
            SiteBuilderPageWindow window = getWindow();
            ElementContainer container = window != null ? window.getActiveElementContainer() : null;
            // If the active container is this element or lies inside it, activity returns to this
            // element's page.
            if ( container != null && ( container==this || SwingUtilities.isDescendingFrom( ( Component )container, this ) ) ) {
                getWindow().setActiveElementContainer( getPage() );
            }
        }
    }

    /**
     * Sets the active element container end since we are becoming selected.
     */
    private void updateActiveElementContainer() {
        // A table cell makes its table the active container; other elements make their own page
        // active.
        if ( (this instanceof TableElement.TableText) ) {
            //must reset active container, case where table is selected and we return to it
            if ( getWindow().getActiveElementContainer()!=((TableElement.TableText)this).getTableElement() ) {
                getWindow().setActiveElementContainer( ((TableElement.TableText)this).getTableElement() );
            }
        } else if ( getPage()!=null ) {
            //check to see if our container is already set and change it if not
            if ( getWindow().getActiveElementContainer()!=getPage() ) {
                getWindow().setActiveElementContainer( getPage() );
            }
        }
    }

    private void selectBounds( final Element element, Rectangle bounds ) {
        // Bounds are converted to the top-level page's coordinates because the range rectangle is
        // in those coordinates. Nested elements are checked only when their container itself
        // intersects.
        Rectangle r = SwingUtilities.convertRectangle( element.getParent(), element.getElementBounds(), element.getTopLevelPage() );
        if ( r.intersects( bounds ) ) {
            element.setSelected( true );
            if ( element instanceof ElementContainer ) {
                Element[] elements = ( ( ElementContainer )element ).getElements();
                for( int i = 0; i < elements.length; i++ ) {
                    selectBounds( elements[i], bounds );
                }
            }
        }
    }

    /**
     * Selects all elements on the top level page that intersect the area
     * between the last clicked position and the current position.
     */

    protected void shiftSelect( Point click ) {
        if ( lastClick != null ) {
            // new Rectangle(Point) has zero size, so the union spans exactly the two points. For
            // example, (10,10) and (100,50) give (10,10,90,40). If both points share an x or a y,
            // the union has zero width or height, Rectangle.intersects matches nothing, and only
            // this element ends up selected.
            Rectangle bounds = new Rectangle( click ).union( new Rectangle( lastClick ) );
            Element[] elements = getTopLevelPage().getElements();
            for( int i = 0; i < elements.length; i++ ) {
                selectBounds( elements[i], bounds );
            }
        }
        setSelected( true );
    }

    /**
     * Returns true if this element is selected.
     */

    public boolean isSelected() {
        return selected;
    }

    /**
     * Shows the properties dialog for a newly inserted element and removes
     * the element again if the dialog is cancelled.
     */

    public void initialInsert() {
        Page page = getPage();
        assert page != null : ( "page is null (parent=" + getParent() + ")" );
        // Undo listening is paused so the dialog's changes and a removal on cancel are not
        // recorded. The finally block restarts it even if the dialog throws.
        page.stopUndoListening();
        try {
            // Cancelling the first properties dialog removes the new element from its parent
            // again.
            if ( !showPropertiesDialog() ) {
                if ( getParent() != null ) {
                    getParent().remove( this );
                }
            }
        } finally {
            page.startUndoListening();
        }
    }

    public void collectAssets() throws IOException {
    }

    public void waitFor() {
    }

    public String[] getPublishUniqueHeads( PublishContext context ) {
        return null;
    }

    /**
     * Returns the background color of the element, if any, for publish.
     * @return the background color or null if there isn't one
     */

    public Color getPublishBackgroundColor() {
        return null;
    }

    /**
     * Returns the horizontal alignment to use with this element.  This
     * value is one of LEFT, CENTER, or RIGHT.
     */

    public int getPublishHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Sets the horizontal alignment for this element.
     * @param horizontalAlignment one of LEFT, CENTER, or RIGHT
     */

    public void setPublishHorizontalAlignment( int horizontalAlignment ) {
        // Validation happens before comparing, so even an unchanged invalid value throws. The
        // event fires only on change.
        if ( horizontalAlignment != SwingConstants.LEFT &&
            horizontalAlignment != SwingConstants.CENTER &&
            horizontalAlignment != SwingConstants.RIGHT ) {
            throw new IllegalArgumentException( "invalid horizontal alignment: " + horizontalAlignment );
        }
        final int oldAlignment = this.horizontalAlignment;
        if ( oldAlignment != horizontalAlignment ) {
            this.horizontalAlignment = horizontalAlignment;
            firePropertyChange( PUBLISH_HORIZONTAL_ALIGNMENT_PROPERTY, oldAlignment, horizontalAlignment );
            revalidate();
        }
    }

    /**
     * Returns the vertical alignment to use with this element.  This
     * value is one of TOP, CENTER, or BOTTOM.
     */

    public int getPublishVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Sets the vertical alignment for this element.
     * @param verticalAlignment one of TOP, CENTER, or BOTTOM
     */

    public void setPublishVerticalAlignment( int verticalAlignment ) {
        if ( verticalAlignment != SwingConstants.TOP &&
            verticalAlignment != SwingConstants.CENTER &&
            verticalAlignment != SwingConstants.BOTTOM ) {
            throw new IllegalArgumentException( "invalid vertical alignment: " + verticalAlignment );
        }
        final int oldAlignment = this.verticalAlignment;
        if ( oldAlignment != verticalAlignment ) {
            this.verticalAlignment = verticalAlignment;
            firePropertyChange( PUBLISH_VERTICAL_ALIGNMENT_PROPERTY, oldAlignment, verticalAlignment );
            revalidate();
        }
    }

    /**
     * Publish this element to the specified writer in the specified
     * output format.
     */

    public abstract void publish( PublishContext context, PrintWriter out ) throws PublishException;

    /**
     * Gets the menu key to use for the element controls.
     */

    protected String getPopupMenuKey() {
        if ( !isOnePerPage() ) {
            return "menu.context.element.actions";
        } else {
            return "menu.context.onePerPage.actions";
        }
    }

    /**
     * Returns the popup menu used on the element when it is being
     * displayed in a page window.
     */

    public JPopupMenu getPopupMenu() {
        return Util.getPopupMenu( Util.getSiteBuilderWindow( this ),
                                  getPopupMenuKey() );
    }

    /**
     * Returns a popup menu for an (intersection) of the elements that are in a multi-select.
     */

    public JPopupMenu getMultiSelectPopupMenu() {
        //get the selected elements
        Element[] elements = getElementContainer().getSelectedElements();
        StringBuffer composite = new StringBuffer();
        //get a list of the allowable elements for each selected element
        List menus = new ArrayList();
        // Elements 1 to n-1 each get the set of their menu actions. Element 0's menu is then
        // walked in order, keeping only actions present in every set. With a single selected
        // element no sets exist, so everything is kept.
        for( int i=1; i < elements.length; i++ ) {
            Set menu = new HashSet();
            menus.add( menu );
            // Menu resources list action names separated by spaces, tabs or commas.
            StringTokenizer st = new StringTokenizer( Util.msg( elements[i].getPopupMenuKey() ), " \t,");
            while( st.hasMoreTokens() ) {
                menu.add( st.nextToken() );
            }
        }

        //reduce to the menu options available to all
        StringTokenizer st = new StringTokenizer( Util.msg( elements[0].getPopupMenuKey() ), " \t,");
        while( st.hasMoreTokens() ) {
            String action = st.nextToken();
            if ( action.equals( "-" ) ) {
                // A separator is added only after some action and not straight after another
                // separator. The character before the trailing comma shows whether the last entry
                // was "-".
                if ( composite.length()>0 && composite.charAt( composite.length()-2 )!= '-' ) {
                    composite.append( "-," );
                }
                continue;
            }
            //can't do these on multi-selects
            if ( action.equals( "modify" ) || action.equals( "htmlProperties" ) || action.equals( "setPictureElementAsBackground" ) ) {
                continue;
            }
            boolean found = true;
            for( int i = 0; i < menus.size(); i++ ) {
                if ( !((Set)menus.get( i ) ).contains( action ) ) {
                    found = false;
                    break;
                }
            }
            if ( found ) {
                // "align" and a separator are inserted just before "delete".
                if ( action.equals( "delete" ) ) {
                    composite.append( "align," );
                    composite.append( "-," );
                }
                composite.append( action );
                composite.append( ',' );
            }
        }

        //crate the actual popup menu with the items that every selected element supports.
        return Util.createPopupMenu( Util.getSiteBuilderWindow( this ), composite.toString() );
    }

    /**
     * Shows the popup menu specified element at the specified location.
     */

    public void showPopupMenu( int x, int y ) {
        showPopupMenu(this, x, y);
    }

    public void showPopupMenu( Component parent, int x, int y ) {
        JPopupMenu popup = null;
        //change this from being a multi-select popup to being a single-element popup when
        //we aren't currently part of a multi-select.
        ElementContainer container = getElementContainer();
        if ( container!=null ) {
            //remove element selection when:  a single item is already selected (e.g. - a group) and a new item has been clicked on,
            //just in general, if the item was not selected when right clicking, this should become the only selected item.
            if ( !isSelected() ) {
                container.deselectAll();
                setSelected( true );
            }
            //get the current count of selections
            int count = container.getSelectedElements().length;
            //if more than one item is selected, then show a composite, multi-select, popup menu.
            if ( count>1 ) {
                popup = getMultiSelectPopupMenu();
            }
        }
        //otherwise, just show the normal popup menu.
        if ( popup==null ) {
            popup = getPopupMenu();
        }
        popup.show( parent, x, y );
    }

    /**
     * Returns a value indicating where the click is relative to the
     * element.  The returned zone will be one of the CLICK_LOCATION_XXX
     * constants of this class.
     */

    protected int getClickLocation( MouseEvent e ) {
        Border border = getBorder();
        int x = e.getX();
        int y = e.getY();
        // Handles exist only with a ResizeBorder, and each is the border padding plus 6 pixels
        // wide. Any other border makes the whole element CLICK_LOCATION_ELEMENT. This method never
        // returns CLICK_LOCATION_NOWHERE.
        int cornerSize = border instanceof ResizeBorder ? ( ( ResizeBorder )border ).getPadding( this ) + 6 : 0;
        if ( border != null && border instanceof ResizeBorder &&
            ( x <= cornerSize ||
              x >= getWidth() - cornerSize ||
              y <= cornerSize ||
              y >= getHeight() - cornerSize ) ) {
            if ( x <= cornerSize ) {
                // A width that cannot change turns the whole left or right strip into a move
                // handle, corners included.
                if ( !widthSizable ) {
                    return CLICK_LOCATION_MOVE_HANDLE; // CLICK_LOCATION_WEST is also a move handle
                } else if ( y <= cornerSize && heightSizable ) {
                    return CLICK_LOCATION_NORTHWEST;
                } else if ( getHeight() - y < cornerSize && heightSizable ) {
                    return CLICK_LOCATION_SOUTHWEST;
                } else if ( y >= getHeight() / 2 - cornerSize && y <= getHeight() / 2 + cornerSize ) {
                    return CLICK_LOCATION_WEST;
                } else {
                    return CLICK_LOCATION_MOVE_HANDLE;
                }
            } else if ( getWidth() - x < cornerSize ) {
                if ( !widthSizable ) {
                    return CLICK_LOCATION_MOVE_HANDLE; // CLICK_LOCATION_EAST is also a move handle
                } else if ( y <= cornerSize && heightSizable ) {
                    return CLICK_LOCATION_NORTHEAST;
                } else if ( getHeight() - y < cornerSize && heightSizable ) {
                    return CLICK_LOCATION_SOUTHEAST;
                } else if ( y >= getHeight() / 2 - cornerSize && y <= getHeight() / 2 + cornerSize ) {
                    return CLICK_LOCATION_EAST;
                } else {
                    return CLICK_LOCATION_MOVE_HANDLE;
                }
            } else if ( heightSizable && x >= getWidth() / 2 - cornerSize && x <= getWidth() / 2 + cornerSize ) {
                if ( y <= cornerSize ) {
                    return CLICK_LOCATION_NORTH;
                } else {
                    return CLICK_LOCATION_SOUTH;
                }
            } else {
                return CLICK_LOCATION_MOVE_HANDLE;
            }
        }
        return CLICK_LOCATION_ELEMENT;
    }

    /**
     * Handles all mouse events.
     */

    protected void processMouseEvent( MouseEvent e ) {
        super.processMouseEvent( e );
        if ( e.isPopupTrigger() ) {
            showPopupMenu( e.getX(), e.getY() );
        } else if ( e.getID() == MouseEvent.MOUSE_PRESSED ) {
            requestFocus();
            updateActiveElementContainer();
            // The zone is taken once, on press. Release, click and drag handling all reuse it, so
            // a resize keeps its handle even after the pointer leaves that zone.
            clickLocation = getClickLocation( e );
            if ( clickLocation==CLICK_LOCATION_NOWHERE ) {
                return;
            }
            if ( clickLocation==CLICK_LOCATION_ELEMENT || clickLocation==CLICK_LOCATION_MOVE_HANDLE ) {
                elementMousePressed( e );
            } else {
                resizeBorderMousePressed( e );
            }
            // The press point is kept in screen coordinates because the element moves and resizes
            // under the pointer during a drag. A point relative to the element would drift as it
            // moves.
            last = new Point( e.getX(), e.getY() );
            SwingUtilities.convertPointToScreen( last, ( Component )e.getSource() );
        } else if ( e.getID() == MouseEvent.MOUSE_RELEASED ) {
            // The static anchor moves to the release point of a plain or Ctrl press, so the next
            // shift range starts there even when a different element is clicked.
            if ( updateLastClick ) {
                updateLastClick = false;
                lastClick = SwingUtilities.convertPoint( this, e.getX(), e.getY(), getTopLevelPage() );
            }
            if ( clickLocation==CLICK_LOCATION_ELEMENT || clickLocation==CLICK_LOCATION_MOVE_HANDLE ) {
                elementMouseReleased( e );
            } else if ( clickLocation!=CLICK_LOCATION_NOWHERE ) {
                resizeBorderMouseReleased( e );
            }
        } else if ( e.getID() == MouseEvent.MOUSE_CLICKED ) {
            if ( clickLocation==CLICK_LOCATION_ELEMENT ) {
                if ( e.getClickCount() == 1 ) {
                    elementSingleClicked( e );
                } else if ( e.getClickCount() > 1 ) {
                    elementDoubleClicked( e );
                }
            }
        } else if ( e.getID() == MouseEvent.MOUSE_ENTERED ) {
            Point p = SwingUtilities.convertPoint( this, e.getX(), e.getY(), getPage() );
            ApplicationFrame.getInstance().setStatusBarCoordinates( p.x, p.y );
        } else if ( e.getID() == MouseEvent.MOUSE_EXITED ) {
            ApplicationFrame.getInstance().clearStatusBarCoordinates();
        }
    }

    /**
     * Called when the mouse is pressed over the element.
     */

    protected void elementMousePressed( MouseEvent e ) {
        String type = MouseEvent.getMouseModifiersText( e.getModifiers() );
        // Pressing outside the current editor ends its edit mode. Pressing the editor itself or
        // something inside it keeps the mode.
        if ( getCurrentEditor() != null && getCurrentEditor() != this && !SwingUtilities.isDescendingFrom( this, getCurrentEditor() ) ) {
            getCurrentEditor().setEditMode( false );
        }
        // Ctrl toggles this element, a plain press selects it alone, Shift replaces the page
        // selection with a range, and Ctrl+Shift adds a range.
        if ( type.equals( "Ctrl+Button1" ) ) {
            lastClick = SwingUtilities.convertPoint( this, e.getX(), e.getY(), getTopLevelPage() );
            updateLastClick = true;
            setSelected( !isSelected() );
        } else if ( type.equals( "Button1" ) ) {
            lastClick = SwingUtilities.convertPoint( this, e.getX(), e.getY(), getTopLevelPage() );
            updateLastClick = true;
            if ( !isSelected() ) {
                ElementContainer container = getWindow().getActiveElementContainer();
                if ( container != null ) {
                    container.deselectAll();
                }
                setSelected( true );
            }
        } else if ( type.equals( "Shift+Button1" ) ) {
            getPage().deselectAll();
            shiftSelect( SwingUtilities.convertPoint( this, e.getX(), e.getY(), getTopLevelPage() ) );
        } else if ( type.equals( "Ctrl+Shift+Button1" ) ) {
            shiftSelect( SwingUtilities.convertPoint( this, e.getX(), e.getY(), getTopLevelPage() ) );
        }
    }

    protected void elementMouseReleased( MouseEvent e ) {
        if ( ApplicationFrame.getInstance().dragInProgress() ) {
            ApplicationFrame.getInstance().endDrag();
        }
    }

    protected void elementSingleClicked( final MouseEvent e ) {
    }

    protected void elementDoubleClicked( MouseEvent e ) {
        String type = MouseEvent.getMouseModifiersText( e.getModifiers() );
        if ( type.equals( "Button1" ) ) {
            // The properties dialog opens on double-click only when this element is the only
            // selection on its page.
            if ( isSelected() && getPage().getSelectedCount() == 1 ) {
                showPropertiesDialog();
            }
        }
    }

    protected void resizeBorderMousePressed( MouseEvent e ) {
        // desiredX to desiredHeight start from the component bounds, while originalBounds keeps
        // the element bounds so the undo edit can restore the inner area.
        desiredX = getX();
        desiredY = getY();
        desiredWidth = getWidth();
        desiredHeight = getHeight();
        originalBounds = getElementBounds();
    }

    protected void resizeBorderMouseReleased( MouseEvent e ) {
        Page page = getPage();
        if ( page != null ) {
            // One undo edit is recorded per press and release, covering the whole resize rather
            // than each drag step.
            page.getUndoManager().addEdit( new ChangeBoundsEdit( this, originalBounds, getElementBounds() ) );
        }
    }

    /**
     * Return the cursor for this component when it isn't hovering
     * over a border or resize handle.  The default is to return the
     * default cursor but some components, the table element for
     * example, may need to return something else.
     *
     * @see Component#getCursor
     */

    public Cursor getDefaultCursor() {
        return Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
    }

    /**
     * Handles all mouse motion events.
     */

    protected void processMouseMotionEvent( MouseEvent e ) {
        super.processMouseMotionEvent( e );
        if ( e.getID() == MouseEvent.MOUSE_MOVED ) {
            int location = getClickLocation( e );
            switch( location ) {
                case Element.CLICK_LOCATION_ELEMENT:
                case Element.CLICK_LOCATION_NOWHERE:
                    setCursor( getDefaultCursor() );
                    break;
                case Element.CLICK_LOCATION_EAST:
                    setCursor( Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_WEST:
                    setCursor( Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_NORTH:
                    setCursor( Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_SOUTH:
                    setCursor( Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_MOVE_HANDLE:
                    setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_NORTHEAST:
                    setCursor( Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_NORTHWEST:
                    setCursor( Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_SOUTHEAST:
                    setCursor( Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR ) );
                    break;
                case Element.CLICK_LOCATION_SOUTHWEST:
                    setCursor( Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR ) );
                    break;
            }
            Point p = SwingUtilities.convertPoint( this, e.getX(), e.getY(), getTopLevelPage() );
            ApplicationFrame.getInstance().setStatusBarCoordinates( p.x, p.y );
        } else if ( e.getID() == MouseEvent.MOUSE_DRAGGED ) {
            String type = MouseEvent.getMouseModifiersText( e.getModifiers() );
            if ( type.equals( "Button1" ) ) {
                if ( clickLocation==CLICK_LOCATION_ELEMENT || clickLocation==CLICK_LOCATION_MOVE_HANDLE ) {
                    elementDrag( e );
                } else if ( clickLocation!=CLICK_LOCATION_NOWHERE ) {
                    resizeBorderDrag( e );
                }
            }
        }
    }

    protected void elementDrag( MouseEvent e ) {
        Point current = new Point( e.getX(), e.getY() );
        SwingUtilities.convertPointToScreen( current, ( Component )e.getSource() );
        if ( !ApplicationFrame.getInstance().dragInProgress() ) {
            if ( last == null ) {
                last = current;
            }
            // start the drag only once the mouse has moved at least two pixels
            if ( Math.abs( last.x - current.x ) + Math.abs( last.y - current.y ) >= 2 ) {
                int xOffset = current.x - last.x;
                int yOffset = current.y - last.y;
                // Subtracting the offset passes the original press point, in element coordinates,
                // as the drag origin. The movement so far is then applied as the first step.
                ApplicationFrame.getInstance().startDrag( getPage(), this, e.getX() - xOffset, e.getY() - yOffset );
                ApplicationFrame.getInstance().drag( xOffset, yOffset );
                last = current;
            }
        } else {
            ApplicationFrame.getInstance().drag( current.x - last.x, current.y - last.y );
            last = current;
        }
    }

    /**
     * Snaps the specified actual bounds to the page grid.
     * @param clickLocation one of the CLICK_LOCATION constants
     * @param desiredX the actual desired x location
     * @param desiredY the actual desired y location
     * @param desiredWidth the actual desired width
     * @param desiredHeight the actual desired height
     * @return the new bounds
     */
    protected Rectangle snapToGrid( int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight ) {
        Page page = getPage();
        Insets i = getInsets();
        Insets pageInsets = page.getInsets();
        Dimension minimumSize = getMinimumSize();
        int gridDesiredX, gridDesiredY, gridDesiredWidth, gridDesiredHeight;
        gridDesiredX = desiredX;
        gridDesiredY = desiredY;
        gridDesiredWidth = desiredWidth;
        gridDesiredHeight = desiredHeight;
        if ( ApplicationFrame.getInstance().isGridEnabled() ) {
            int gs = ApplicationFrame.getInstance().getGridSize();
            i = getInsets();
            if ( clickLocation==CLICK_LOCATION_NORTHWEST ||
                 clickLocation==CLICK_LOCATION_WEST ||
                 clickLocation==CLICK_LOCATION_SOUTHWEST ) {
                 // The inner edge, not the border edge, is snapped to the grid. For example, with
                 // a left inset of 4, a desiredX of 37 and grid lines every 10, the nearest line
                 // to 41 is 40, so x becomes 36.
                 gridDesiredX = page.getNearestXGridLine( desiredX + i.left ) - i.left;
            }
            if ( clickLocation==CLICK_LOCATION_NORTHWEST ||
                 clickLocation==CLICK_LOCATION_NORTH ||
                 clickLocation==CLICK_LOCATION_NORTHEAST ) {
                 gridDesiredY = page.getNearestYGridLine( desiredY + i.top ) - i.top;
            }
            // When the left edge moves, the width changes by the same amount so the right edge
            // stays put. For example, desiredX 37 and width 100 (right edge 137) snapped to x 36
            // gives width 101. With no west move the width stays as desired.
            gridDesiredWidth = desiredWidth + desiredX - gridDesiredX;
            if ( clickLocation==CLICK_LOCATION_NORTHEAST ||
                 clickLocation==CLICK_LOCATION_EAST ||
                 clickLocation==CLICK_LOCATION_SOUTHEAST ) {
                 // For east handles the right inner edge is snapped and the width is measured from
                 // the unsnapped desiredX.
                 gridDesiredWidth = page.getNearestXGridLine( desiredX + desiredWidth - i.right ) - desiredX + i.right;
            }
            // As with the width, the height absorbs any move of the top edge so the bottom edge
            // stays fixed.
            gridDesiredHeight = desiredHeight + desiredY - gridDesiredY;
            if ( clickLocation==CLICK_LOCATION_SOUTHWEST ||
                 clickLocation==CLICK_LOCATION_SOUTH ||
                 clickLocation==CLICK_LOCATION_SOUTHEAST ) {
                 gridDesiredHeight = page.getNearestYGridLine( desiredY + desiredHeight - i.bottom ) - desiredY + i.bottom;
            }
        }
        return new Rectangle( gridDesiredX, gridDesiredY, gridDesiredWidth, gridDesiredHeight );
    }

    /**
     * Snaps the specified actual bounds to the page bounds.
     * @param clickLocation one of the CLICK_LOCATION constants
     * @param desiredX the actual desired x location
     * @param desiredY the actual desired y location
     * @param desiredWidth the actual desired width
     * @param desiredHeight the actual desired height
     * @return the new bounds
     */
    protected Rectangle snapToPageBounds( int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight ) {
        Rectangle result = new Rectangle( desiredX, desiredY, desiredWidth, desiredHeight );
        Page page = getPage();
        Insets i = getInsets();
        Insets pageInsets = page.getInsets();
        Dimension minimumSize = getMinimumSize();
        // west adjustments, otherwise clamp the width
        if ( clickLocation==CLICK_LOCATION_NORTHWEST ||
             clickLocation==CLICK_LOCATION_WEST ||
             clickLocation==CLICK_LOCATION_SOUTHWEST ) {
            // The left edge is clamped between the page's left inset, less the border inset, and
            // the current right edge less the minimum width. The width then shrinks by however far
            // x was pushed. For example, a desiredX of -10 with a left inset of 4 and a page left
            // inset of 0 gives x = -4 and a width that is 6 smaller.
            result.x = Math.min(
                Math.max( -i.left + pageInsets.left, desiredX ),
                getX() + getWidth() - minimumSize.width );
            result.width -= result.x - desiredX;
        } else {
            // Without a west move, the width is kept at or above the minimum width and no wider
            // than the distance from the current x to the page's right content edge.
            result.width = Math.min(
                Math.max( desiredWidth, minimumSize.width ),
                page.getWidth() - getX() + i.right - pageInsets.right );
        }

        // north adjustments, otherwise clamp the height
        if ( clickLocation==CLICK_LOCATION_NORTHWEST ||
             clickLocation==CLICK_LOCATION_NORTH ||
             clickLocation==CLICK_LOCATION_NORTHEAST ) {
            // This mirrors the west case: the top edge stops at the page's top inset and never
            // comes closer than the minimum height to the current bottom edge.
            result.y = Math.min(
                Math.max( -i.top + pageInsets.top, desiredY ),
                getY() + getHeight() - minimumSize.height );
            result.height -= result.y - desiredY;
        } else {
            result.height = Math.min(
                Math.max( desiredHeight, minimumSize.height ),
                page.getHeight() - getY() + i.bottom - pageInsets.bottom );
        }
        return result;
    }

    protected Rectangle computeActualBounds( int clickLocation,
                                             int desiredX,
                                             int desiredY,
                                             int desiredWidth,
                                             int desiredHeight ) {
        // Grid snapping runs first and page clamping second, so the page limits win over the grid.
        Rectangle grid = snapToGrid( clickLocation, desiredX, desiredY, desiredWidth, desiredHeight );
        return snapToPageBounds( clickLocation, grid.x, grid.y, grid.width, grid.height );
    }

    /**
     * Sets the desired bounds according to the click location, ensuring
     * the bounds fall on the grid and within the page bounds.
     * @param clickLocation one of the CLICK_LOCATION constants
     * @param desiredX the actual desired x location
     * @param desiredY the actual desired y location
     * @param desiredWidth the actual desired width
     * @param desiredHeight the actual desired height
     */

    protected void setDragBounds( int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight ) {
        Rectangle actualBounds = computeActualBounds( clickLocation, desiredX, desiredY, desiredWidth, desiredHeight );
        setBounds( actualBounds );
    }

    /**
     * Called when a drag motion event was detected in the element's resize
     * border area.
     */

    protected void resizeBorderDrag( MouseEvent e ) {
        Point current = new Point( e.getX(), e.getY() );
        SwingUtilities.convertPointToScreen( current, ( Component )e.getSource() );
        // The desired bounds collect the raw mouse movement across drag events and are snapped
        // again on every event. This way grid snapping and page clamping never lose part of the
        // movement. They hold component bounds, including the border, as captured on press.
        int xDelta = current.x - last.x;
        int yDelta = current.y - last.y;

        if ( clickLocation==CLICK_LOCATION_NORTHWEST ||
             clickLocation==CLICK_LOCATION_WEST ||
             clickLocation==CLICK_LOCATION_SOUTHWEST ) {
            desiredX += xDelta;
            desiredWidth -= xDelta;
        } else if ( clickLocation==CLICK_LOCATION_NORTHEAST ||
             clickLocation==CLICK_LOCATION_EAST ||
             clickLocation==CLICK_LOCATION_SOUTHEAST ) {
            desiredWidth += xDelta;
        }
        //set the actual drag behavior
        if ( clickLocation==CLICK_LOCATION_NORTHWEST ||
             clickLocation==CLICK_LOCATION_NORTH ||
             clickLocation==CLICK_LOCATION_NORTHEAST ) {
            desiredY += yDelta;
            desiredHeight -= yDelta;
        } else if ( clickLocation==CLICK_LOCATION_SOUTHWEST ||
             clickLocation==CLICK_LOCATION_SOUTH ||
             clickLocation==CLICK_LOCATION_SOUTHEAST ) {
            desiredHeight += yDelta;
        }
        setDragBounds( clickLocation, desiredX, desiredY, desiredWidth, desiredHeight );
        // The children are laid out at the new inner bounds right away.
        invalidate();
        validate();
        last = current;
        //update the status bar coordinates
        Rectangle bounds = getElementBounds();
        ApplicationFrame.getInstance().setStatusBarCoordinateBounds(bounds.x, bounds.y, bounds.width, bounds.height );
    }

    /**
     * Sets whether the element fills its inner background.  Unlike standard
     * JLayeredPanes, the opaque flag also depends on the current border, so
     * this method is provided as a way to explicitly control the default
     * (non-bordered) background of the element.  Elements are opaque by
     * default.
     */

    public final void setDefaultOpaque( boolean defaultOpaque ) {
        this.defaultOpaque = defaultOpaque;
        repaint();
    }

    /**
     * Returns the value of the default opaque property.
     */

    public final boolean getDefaultOpaque() {
        return defaultOpaque;
    }

    /**
     * Returns true if the element is completely opaque, including borders.
     * This method differs from getDefaultOpaque in that it returns false
     * for elements that have transparent borders.
     */

    public final boolean isOpaque() {
        // With a non-opaque border Swing is told to paint beneath, so the area behind the border
        // shows through.
        boolean borderOpaque = getBorder() != null ? getBorder().isBorderOpaque() : true;
        return getDefaultOpaque() && borderOpaque;
    }

    /**
     * Sets the background default opacity.
     */

    public final void setOpaque( boolean opaque ) {
        setDefaultOpaque( opaque );
    }

    /**
     * Returns the glass pane being used for this element, or null if
     * none is being used.
     */

    public Component getGlassPane() {
        return glassPane;
    }

    /**
     * Returns the current element being edited or null.  There can only
     * be one element being edited at any point in time; the elements
     * containing it are considered to be in edit mode as well.
     */

    public static Element getCurrentEditor() {
        return currentEditor;
    }

    /**
     * Returns true if this element is in edit mode.  This value is determined
     * by seeing if this element is the current editor or one of its children
     * is the current editor.  For example, a table may be in edit
     * because of a cell when a cell is in edit mode.  See getCurrentEditor.
     */

    public boolean isEditMode() {
        return currentEditor != null && ( currentEditor == this || SwingUtilities.isDescendingFrom( currentEditor, this ) );
    }

    /**
     * Puts this element into or out of edit mode.  Entering edit mode also
     * puts the enclosing element, if any, into edit mode, selects this
     * element, ends edit mode of an unrelated current editor and makes this
     * element the current editor.  Leaving edit mode also ends edit mode of
     * a descendant that is the current editor and makes the enclosing
     * element, if any, the current editor.
     */

    public void setEditMode( boolean editMode ) {
        // Entering edit mode runs from the outermost element inward. The enclosing element enters
        // first, which does nothing if it is already in edit mode because a descendant is editing.
        // This element then becomes the single static current editor, and any editor outside it is
        // ended first.
        if ( editMode != isEditMode() ) {
            if ( editMode ) {
                assert currentEditor != this;
                // An ancestor of class Element is the nearest enclosing element, or null when this
                // element is not nested.
                Element parent = ( Element )SwingUtilities.getAncestorOfClass(elementClass == null ? (elementClass = loadClass("com.yahoo.sitebuilder.elements.Element")) : elementClass, this );
                if ( parent != null ) {
                    parent.setEditMode( true );
                }
                if ( !isSelected() ) {
                    setSelected( true );
                }
                if ( currentEditor != null && !SwingUtilities.isDescendingFrom( this, currentEditor ) ) {
                    currentEditor.setEditMode( false );
                }
                currentEditor = this;
            } else {
                // On leaving, if a descendant is the current editor it is ended first. Editorship
                // then passes to the nearest enclosing element, or to null at the top.
                if ( currentEditor != this ) {
                    currentEditor.setEditMode( false );
                }
                currentEditor = ( Element )SwingUtilities.getAncestorOfClass(elementClass == null ? (elementClass = loadClass("com.yahoo.sitebuilder.elements.Element")) : elementClass, this );
            }
            // The event fires only when the mode actually changed.
            firePropertyChange( EDIT_MODE_PROPERTY, !editMode, editMode );
        }
    }

    protected void addGlassPaneListeners( Component glassPane ) {
        glassPane.addMouseListener( glassPaneListener );
        glassPane.addMouseMotionListener( glassPaneListener );
    }

    protected void removeGlassPaneListeners( Component glassPane ) {
        glassPane.removeMouseListener( glassPaneListener );
        glassPane.removeMouseMotionListener( glassPaneListener );
    }

    /**
     * Sets the glass pane, a component laid over the element's contents on
     * the palette layer.  Mouse events on the glass pane are passed on to
     * this element.  A null value removes the current glass pane.
     *
     * @param glassPane a pane to draw an element's foreground with
     */
    public void setGlassPane( Component glassPane ) {
        // The old pane and its forwarding listeners are removed before the new one is attached.
        if ( this.glassPane != null ) {
            remove( this.glassPane );
            removeGlassPaneListeners( this.glassPane );
        }
        this.glassPane = glassPane;
        if ( glassPane != null ) {
            glassPane.setBounds( getInnerBounds() );
            add( glassPane );
            // The glass pane sits on the palette layer so it draws over the default-layer contents
            // and takes mouse events first.
            setLayer( glassPane, JLayeredPane.PALETTE_LAYER.intValue() );
            addGlassPaneListeners( glassPane );
        }
    }

    public void setGlassPaneMessage( String message ) {
        // An existing label pane is reused for new text. Any other pane is replaced by a centered,
        // antialiased, transparent label.
        if ( message == null ) {
            setGlassPane( null );
        } else if ( glassPane != null && glassPane instanceof AdvancedLabel ) {
            ( ( AdvancedLabel )glassPane ).setText( message );
        } else {
            AdvancedLabel newGlassPane = new AdvancedLabel( message, SwingConstants.CENTER );
            newGlassPane.setAntialiased( true );
            newGlassPane.setOpaque( false );
            setGlassPane( newGlassPane );
        }
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon( Icon icon ) {
        this.icon = icon;
        // A non-null icon resizes the element around its center to the icon's size; null keeps the
        // size.
        if ( icon != null ) {
            resizeFromCenter( icon.getIconWidth(), icon.getIconHeight() );
        }
        repaint();
    }

    /**
     * Tests if the specified coordinates are inside this element.
     * @param x the x coordinate
     * @param y the y coordinate
     * @return true if the coordinates represent a point inside the element
     */
    public boolean contains( int x, int y ) {
        // Points on the right and bottom edges count as inside.
        if ( x < 0 || x > getWidth() || y < 0 || y > getHeight() ) {
            return false;
        }
        ElementContainer container = getElementContainer();
        if ( container == null ) {
            return true;
        }
        // When exactly one other element is selected and the point lies on that element's border
        // band, this element reports a miss. The selected element's resize handles then win over
        // elements above it. Points inside that element's inner area, or outside it, still hit
        // this element.
        Element[] selectedElements = container.getSelectedElements();
        if ( selectedElements != null && selectedElements.length == 1 && selectedElements[0] != this ) {
            Point p = SwingUtilities.convertPoint( this, x, y, selectedElements[0] );
            if ( !selectedElements[0].contains( p.x, p.y ) ) {
                return true;
            }
            Insets insets = selectedElements[0].getInsets();
            if ( p.x > insets.left &&
                 p.x < selectedElements[0].getWidth() - insets.right &&
                 p.y > insets.top &&
                 p.y < selectedElements[0].getHeight() - insets.bottom ) {
                return true;
            }
            return false;
        }
        return true;
    }

    private BufferedImage getBuffer() {
        if ( buffer == null || buffer.getWidth() < getWidth() || buffer.getHeight() < getHeight() ) {
            buffer = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB );
        }
        return buffer;
    }

    /**
     * Paints this element.  This method is overriden to properly work with
     * icons and to only fill the background when defaultOpaque is true.
     */

    public void paintComponent( Graphics g ) {
        if ( getDefaultOpaque() ) {
            g.setColor( getBackground() );
            // Only the inner area is filled, so the border area stays transparent. The icon is
            // drawn unscaled at the inner top-left.
            Rectangle bounds = getInnerBounds();
            g.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
        }
        if ( icon != null ) {
            Rectangle innerBounds = getInnerBounds();
            icon.paintIcon( this, g, innerBounds.x, innerBounds.y );
        }
    }

    public void paintBorder( Graphics g ) {
        Page page = getPage();
        // Borders are hidden when the page hides decorations. Elements without a page always show
        // them.
        if ( page==null || page.decorationsVisible() ) {
            super.paintBorder( g );
        }
    }

    /**
     * Returns the title to use for the properties dialog for this element.
     */

    protected String getPropertiesDialogTitle() {
        return Util.msg( "properties.dialog.title", new Object[]{getDisplayName().replace( '\n', ' ' )} );
    }

    /**
     * Edits the properties of this element if it has a properties dialog.
     */

    public void editProperties() {
        showPropertiesDialog();
    }

    /**
     * If the element has a properties dialog, shows it, and returns
     * true if OK was clicked and false if canceled was clicked.
     */

    public boolean showPropertiesDialog() {
        java.awt.Window parent = Util.getActiveWindow();
        String title = getPropertiesDialogTitle();
        ModalDialog dialog;
        if ( parent instanceof Frame ) {
            dialog = new ModalDialog( ( Frame )Util.getActiveWindow(), title );
        } else {
            dialog = new ModalDialog( ( Dialog )Util.getActiveWindow(), title );
        }
        dialog.setResizable( true );
        Container pane = dialog.getContentPane();
        pane.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        List tabs = getPropertiesDialogTabs();
        JTabbedPane tabbedPane = new JTabbedPane();
        for ( Iterator i = tabs.iterator(); i.hasNext(); ) {
            PropertiesTab tab = ( PropertiesTab )i.next();
            tabbedPane.addTab( tab.getName(), tab.getRootComponent() );
            tabbedPane.putClientProperty( tab.getName(), tab );
        }
        pane.add( tabbedPane, c );
        // A one-element array lets the listener set the result that this method returns. The
        // return value relies on show() blocking until the dialog is disposed.
        final boolean[] success = new boolean[1];
        OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel( dialog, new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // Undo listening on the top-level page is paused while tabs apply, and the edit
                // returned when it restarts is added only when every tab applied. The finally
                // block restarts listening even if a tab throws.
                getTopLevelPage().stopUndoListening();
                try {
                    // Tabs are applied from last to first. The first tab that refuses ends the
                    // loop with success still false, so the dialog stays open.
                    for( int i = tabs.size() - 1; i >= 0; i-- ) {
                        if ( !( ( PropertiesTab )tabs.get( i ) ).apply() ) {
                            return;
                        }
                    }
                    success[ 0 ] = true;
                    dialog.dispose();
                } finally {
                    UndoableEdit edit = getTopLevelPage().startUndoListening();
                    if ( success[ 0 ] ) {
                        getTopLevelPage().getUndoManager().addEdit( edit );
                    }
                }
            }
        }, getPropertiesHelpTopic() );
        c.insets = new Insets( 12, 6, 6, 6 );
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = Util.getButtonAlignment();
        pane.add( buttonPanel, c );
        dialog.pack();
        dialog.setLocationRelativeTo( dialog.getParent() );
        dialog.show();
        return success[ 0 ];
    }

    /**
     * Returns the list of tabs to show in the properties dialog.  This
     * method is called when the dialog is shown.  By default it contains
     * the general tab, if any, and the coordinates tab unless this element
     * is a page effect.
     *
     * @see #createGeneralTab
     */

    public List<PropertiesTab> getPropertiesDialogTabs() {
        List result = new ArrayList();
        PropertiesTab general = createGeneralTab();
        // The coordinates tab is left out for page effects.
        if ( general != null ) {
            result.add( createGeneralTab() );
        }
        if ( !isPageEffect() ) {
            result.add( createCoordinatesTab() );
        }
        return result;
    }

    /**
     * Returns the help topic for this dialog.
     */

    protected String getPropertiesHelpTopic() {
        return null;
    }

    /**
     * Creates a tab for the general element properties.  By default,
     * this method returns null.
     */
    protected Element.PropertiesTab createGeneralTab() {
        return null;
    }

    /**
     * Creates the coordinates tab for the properties dialog.
     */
    protected PropertiesTab createCoordinatesTab() {
        PropertySet properties = getElementPropertySet();
        // Spinner limits: x 0 to 10000, y 0 to 50000, width and height 1 to 10000. Width and
        // height are disabled when not sizable.
        XMLLayout result = XMLLayout.parse(
            "<table>" +
            "<row><cell><label labelFor='x'>" +
            Util.msg( "coordinates.tab.x" ) +
            "</label></cell>" +
            "<cell><spinner id='x' min='0' max='10000'/></cell>" +
            "<cell width='15'></cell>" +
            "<cell><label labelFor='width'>" +
            Util.msg( "coordinates.tab.width" ) +
            "</label></cell>" +
            "<cell><spinner id='width' min='1' max='10000' enabled='" + isWidthSizable() + "'/></cell>" +
            "</row>" +
            "<row><cell><label labelFor='y'>" +
            Util.msg( "coordinates.tab.y" ) +
            "</label></cell>" +
            "<cell><spinner id='y' min='0' max='50000'/></cell>" +
            "<cell width='15'></cell>" +
            "<cell><label labelFor='height'>" +
            Util.msg( "coordinates.tab.height" ) +
            "</label></cell>" +
            "<cell><spinner id='height' min='1' max='10000' enabled='" + isHeightSizable() + "'/></cell>" +
            "</row>" +
            "</table>", properties );
        return new PropertiesTab( Util.msg( "coordinates.tab.name" ), result ) {
            public boolean apply() {
                Map values = result.getValues();
                boolean grid = ApplicationFrame.getInstance().isGridEnabled();
                Insets insets = getInsets();
                int x = Integer.parseInt( ( String )values.get( "x" ) );
                int width = Integer.parseInt( ( String )values.get( "width" ) );
                int y = Integer.parseInt( ( String )values.get( "y" ) );
                int height = Integer.parseInt( ( String )values.get( "height" ) );
                //check for page bounds
                Page parentPage = getPage();
                Insets parentIns = parentPage.getInsets();
                // Returning false keeps the dialog open and makes the OK handler stop applying the
                // remaining tabs.
                if ( x + width + parentIns.right > parentPage.getWidth() ||
                    y + height + parentIns.bottom > parentPage.getHeight() ) {
                    //alert user and keep the dialog open
                    JOptionPane.showMessageDialog( Util.getActiveWindow(), Util.msg("resize.reached.page.size" ), Util.msg( "warning" ), JOptionPane.WARNING_MESSAGE );
                    return false;
                }
                if ( grid ) {
                    // The grid is turned off while typed values are clamped, so they are limited
                    // to the page but not moved to grid lines. It is switched back on afterwards.
                    ApplicationFrame.getInstance().setGridEnabled( false );
                }
                // Element values are widened by the insets into component bounds and, after
                // clamping, narrowed back. SOUTHEAST leaves x and y as typed and only clamps width
                // and height.
                Rectangle bounds = computeActualBounds(
                    CLICK_LOCATION_SOUTHEAST,
                    x - insets.left,
                    y - insets.top,
                    width + insets.left + insets.right,
                    height + insets.top + insets.bottom );
                if ( grid ) {
                    ApplicationFrame.getInstance().setGridEnabled( true );
                }
                result.getValues();
                values.put( "x", String.valueOf( bounds.x + insets.left ) );
                values.put( "y", String.valueOf( bounds.y + insets.top ) );
                values.put( "width", String.valueOf( bounds.width - insets.left - insets.right ) );
                values.put( "height", String.valueOf( bounds.height - insets.top - insets.bottom ) );
                PropertySetEdit edit = Util.applyUndoableProperties( values, properties );
                getPage().getUndoManager().addEdit( edit );
                getPage().validateElementLocations();
                return true;
            }
        };
    }

    public void showHtmlDialog() {
        HtmlPropertiesDialog.show(this);
    }

    public boolean isOverlappable() {
        return overlappable;
    }

    public boolean defaultOverlappable() {
        return overlappable;
    }

    public void setOverlappable( boolean overlappable ) {
        this.overlappable = overlappable;
    }

    /**
     * Returns true if this element represents a form element.  It is the
     * responsibility of subclasses of this class to ensure that this
     * property is set correctly.
     *
     * @see #setFormElement
     */

    public boolean isFormElement() {
        return formElement;
    }

    /**
     * Sets if this element represents a form element.  The default value
     * for this property is false.
     *
     * @see #isFormElement
     */

    public void setFormElement( boolean formElement ) {
        this.formElement = formElement;
    }

    /**
     * Returns the <code>PropertySet</code> for this element.  Besides the
     * properties of the element that can be set, it also offers
     * meta-attributes, such as the element id or location.
     * Immutable properties throw a <code>ReadOnlyPropertyException</code>
     * when set, and unknown properties throw an
     * <code>UnsupportedPropertyException</code>.
     */

    public PropertySet getElementPropertySet() {
        return new PropertySet() {
            public String getProperty( String key ) {
                if ( key.equals( "x" ) ) {
                    return String.valueOf( getElementBounds().x );
                } else if ( key.equals( "y" ) ) {
                    return String.valueOf( getElementBounds().y );
                } else if ( key.equals( "width" ) ) {
                    return String.valueOf( getElementBounds().width );
                } else if ( key.equals( "height" ) ) {
                    return String.valueOf( getElementBounds().height );
                } else if ( key.equals( "widthSizable" ) ) {
                    return String.valueOf( isWidthSizable() );
                } else if ( key.equals( "heightSizable" ) ) {
                    return String.valueOf( isHeightSizable() );
                } else if ( key.equals( "uniqueID" ) ) {
                    // the id is the index on the page, so it changes when elements are removed
                    int id = 0;
                    Page page = getPage();
                    if ( page != null ) {
                        Element[] elements = page.getElements();
                        for( int i = 0; i < elements.length; i++ ) {
                            if ( Element.this == elements[i] ) {
                                id = i;
                                break;
                            }
                        }
                    }
                    // An element that is not on a page, or not found on it, reports 0, the same id
                    // as the first element.
                    return String.valueOf( id );
                } else if ( key.equals( "opaque" ) ) {
                    return String.valueOf( getDefaultOpaque() );
                } else if ( key.equals( "formElement" ) ) {
                    return String.valueOf( isFormElement() );
                } else if ( key.equals( "pageEffect" ) ) {
                    return String.valueOf( isPageEffect() );
                } else if ( key.equals( "onePerPage" ) ) {
                    return String.valueOf( isOnePerPage() );
                } else if ( key.equals( "overlappable" ) ) {
                    return String.valueOf( isOverlappable() );
                } else if ( key.equals( "icon" ) ) {
                    return iconPath;
                } else if ( key.equals( "htmlInside" ) ) {
                    // A missing htmlInside is reported as an empty string, and the property cannot
                    // be set through this set.
                    return ( getHtmlInside() != null ) ? getHtmlInside() : "";
                } else if ( key.equals( "name" ) ) {
                    return Element.this.getName();
                } else {
                    throw new UnsupportedPropertyException( key );
                }
            }

            public void setProperty( String key, String value ) {
                try {
                    // take the element bounds before any of them are changed
                    Rectangle elementBounds = getElementBounds();
                    if ( key.equals( "x" ) ) {
                        // Each coordinate is changed by the difference from the element bounds
                        // captured before any change, keeping the border offset. For example, an
                        // element x of 50 with component x 46, set to 60, moves the component to
                        // 56.
                        setBounds( getX() + Integer.parseInt( value ) - elementBounds.x, getY(), getWidth(), getHeight() );
                        validate();
                    } else if ( key.equals( "y" ) ) {
                        setBounds( getX(), getY() + Integer.parseInt( value ) - elementBounds.y, getWidth(), getHeight() );
                        validate();
                    } else if ( key.equals( "width" ) ) {
                        setBounds( getX(), getY(), getWidth() + Integer.parseInt( value ) - elementBounds.width, getHeight() );
                        validate();
                    } else if ( key.equals( "height" ) ) {
                        setBounds( getX(), getY(), getWidth(), getHeight() + Integer.parseInt( value ) - elementBounds.height );
                        validate();
                    } else if ( key.equals( "widthSizable" ) ) {
                        setWidthSizable( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "heightSizable" ) ) {
                        setHeightSizable( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "uniqueID" ) ) {
                        throw new ReadOnlyPropertyException( key );
                    } else if ( key.equals( "icon" ) ) {
                        try {
                            if ( value == null ) {
                                iconPath = null;
                                setIcon( null );
                            } else if ( value.startsWith( "resource:" ) ) {
                                iconPath = value;
                                // ImageIO reads are serialized on the ImageIO class object across
                                // all elements. iconPath is set before the read, and an
                                // IOException is reported rather than thrown, so a failed read
                                // leaves the path set.
                                synchronized( imageIOClass == null ? imageIOClass = loadClass("javax.imageio.ImageIO") : imageIOClass ) {
                                    BufferedImage image = ImageIO.read( Util.loadURL( value ) );
                                    setIcon( new ImageIcon( image ) );
                                }
                            } else {
                                throw new InvalidPropertyValueException( key, value );
                            }
                        } catch( IOException e ) {
                            Util.reportException( e );
                        }
                    } else if ( key.equals( "opaque" ) ) {
                        setDefaultOpaque( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "formElement" ) ) {
                        setFormElement( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "pageEffect" ) ) {
                        setPageEffect( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "onePerPage" ) ) {
                        setOnePerPage( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "overlappable" ) ) {
                        setOverlappable( Util.parseBooleanProperty( key, value ) );
                    } else if ( key.equals( "htmlInside" ) ) {
                        throw new ReadOnlyPropertyException( key );
                    } else if ( key.equals( "name" ) ) {
                        Element.this.setName( value );
                    } else {
                        throw new UnsupportedPropertyException( key );
                    }
                } catch( NumberFormatException e ) {
                    throw new InvalidPropertyValueException( key, value );
                }
            }

            public int getType( String name ) {
                // Every key reports type 0.
                return 0;
            }
        };
    }

    /**
     * Returns a copy of this element.
     */

    public Object clone() {
        try {
            // The class needs an accessible no-argument constructor. Only what setDataFrom copies
            // carries over, and any reflection failure becomes a RuntimeException.
            Element result = ( Element )getClass().newInstance();
            result.setDataFrom( this );
            return result;
        } catch( Exception e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Compares this element to the specified element for sorting.
     */

    public int compareTo( Element b ) {
        String aType = getElementType();
        String bType = b.getElementType();
        // "pageTrans" sorts before everything and types ending in "Tail" sort after everything.
        // All other types sort by name.
        if ( aType.equals("pageTrans") ) {
            return bType.equals("pageTrans") ? 0 : -1;
        } else if ( bType.equals("pageTrans") ) {
            return 1;
        } else if( aType.endsWith("Tail") ) {
            return bType.endsWith("Tail") ? aType.compareTo( bType ) : 1;
        } else if( bType.endsWith("Tail") ) {
            return -1;
        } else {
            return aType.compareTo( bType );
        }
    }

    public int compareTo( Object o ) {
        return compareTo( ( Element )o );
    }

    /**
     * Returns true if this element supports text attributes in
     * the properties window.
     */

    public boolean supportsTextAttributes() {
        return false;
    }

    /**
     * Returns true if this element can be labeled with an alignment.
     */

    public boolean isAlignable() {
        return false;
    }

    /**
     * Returns true if this element can be the end point of a link.
     */

    public boolean isLinkable() {
        return this instanceof Linkable;
    }

    /**
     * Output the name of an element in html.
     * <!--$name foo$-->
     */
    public void writeName( PublishContext context, PrintWriter out ) {
        // Nothing is written when the element has no name.
        if ( getName() != null ) {
             out.print( "<!--$name " + getName() + "$" + "-->");
        }
    }

    /**
     * Writes any flags needed before the element's output.  By default
     * nothing is written.
     */
    public void writeStartFlags( PublishContext context, PrintWriter out ) {
        //nothing happens
    }

    public void writeEndFlags( PublishContext context, PrintWriter out ) {
        //nothing happens
    }
    
    public class IconView extends JPanel implements Draggable {

        private Border selectedBorder = ApplicationFrame.getSelectedBorder( Element.this );
        private Border paddingBorder = BorderFactory.createEmptyBorder( 5, 3, 3, 3 );
        /**
         * The unselected border equals padding plus selected border, so selecting does not shift
         * the contents. For example, padding (5,3,3,3) with a 1-pixel selected border gives
         * (6,4,4,4).
         */
        private Border noFocusBorder = BorderFactory.createEmptyBorder(
            paddingBorder.getBorderInsets( this ).top + selectedBorder.getBorderInsets( this ).top,
            paddingBorder.getBorderInsets( this ).left + selectedBorder.getBorderInsets( this ).left,
            paddingBorder.getBorderInsets( this ).bottom + selectedBorder.getBorderInsets( this ).bottom,
            paddingBorder.getBorderInsets( this ).right + selectedBorder.getBorderInsets( this ).right );
        private String label;
        private List<JLabel> labelLines = new ArrayList();
        private boolean selected;
        private boolean backgroundFilled = true;
        private boolean showAddAnimation;
        private MouseListener mouseListener;
        private Transferable transferable;

        public IconView() {
            super( new GridBagLayout() );
            setOpaque( false );
            setBorder( noFocusBorder );
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets( 0, 0, 3, 0 );
            mouseListener = new MouseAdapter() {
                public void mousePressed( MouseEvent e ) {
                    requestFocus();
                    if ( e.isConsumed() ) {
                        return;
                    }
                    String type = MouseEvent.getMouseModifiersText( e.getModifiers() );
                    if ( type.equals( "Ctrl+Button1" ) ) {
                        setSelected( !isSelected() );
                    } else if ( type.equals( "Button1" ) ) {
                        if ( !isSelected() ) {
                            getPage().deselectAll();
                            setSelected( true );
                        }
                    }
                    requestFocus();
                    // The popup is checked on press, release and click because platforms differ on
                    // which event is the popup trigger.
                    if ( e.isPopupTrigger() ) {
                        showPopupMenu( IconView.this, e.getX(), e.getY() );
                    }
                }

                public void mouseReleased( MouseEvent e ) {
                    if ( e.isConsumed() ) {
                        return;
                    }
                    if ( e.isPopupTrigger() ) {
                        showPopupMenu( IconView.this, e.getX(), e.getY() );
                    }
                }

                public void mouseClicked( MouseEvent e ) {
                    if ( e.isConsumed() ) {
                        return;
                    }
                    if ( e.getID() == MouseEvent.MOUSE_CLICKED ) {
                        if ( e.getClickCount() > 1 ) {
                            if ( isSelected() && getPage().getSelectedCount() == 1 ) {
                                showPropertiesDialog();
                            }
                        }
                    }
                    if ( e.isPopupTrigger() ) {
                        showPopupMenu( IconView.this, e.getX(), e.getY() );
                    }
                }
            };
            addMouseListener( mouseListener );
            JLabel icon = new JLabel( getDisplayIcon() );
            icon.addMouseListener( mouseListener );
            add( icon, c );
            setLabel( getDisplayName() );
            setSelectedAppearance( isSelected() );
            Element.this.addPropertyChangeListener( SELECTED_PROPERTY, new PropertyChangeListener() {
                public void propertyChange( PropertyChangeEvent e ) {
                    setSelectedAppearance( isSelected() );
                }
            } );
            DragAndDropManager.registerDraggable( this );
        }

        public void setLabel( String label ) {
            this.label = label;
            while( labelLines.size() > 0 ) {
                remove( ( JComponent )labelLines.get( 0 ) );
                labelLines.remove( 0 );
            }
            // A single-line label gets a second line holding a space, so every icon view has at
            // least two lines.
            if ( label.indexOf( "\n" ) == -1 ) {
                label = label + '\n' + ' ';
            }
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            StringTokenizer st = new StringTokenizer( label, "\n" );
            while( st.hasMoreTokens() ) {
                AdvancedLabel line = new AdvancedLabel( st.nextToken() ) {
                    // Font and antialiasing are reapplied after each UI change, which would reset
                    // them. A null foreground makes the text take the panel's selection color.
                    public void setUI( LabelUI ui ) {
                        super.setUI( ui );
                        setForeground( null );
                        setAntialiased( UIManager.getBoolean( "Element.IconView.antialiased" ) );
                        setFont( UIManager.getFont( "Element.IconView.font" ) );
                    }
                };
                line.addMouseListener( mouseListener );
                add( line, c );
                labelLines.add( line );
            }
        }

        public void setEnabled( boolean enabled ) {
            super.setEnabled( enabled );
            for( int i = 0; i < getComponentCount(); i++ ) {
                getComponent( i ).setEnabled( enabled );
            }
        }

        private void setSelectedAppearance( boolean selected ) {
            this.selected = selected;
            setForeground( selected ? UIManager.getColor( "List.selectionForeground" ) : null );
            setBackground( selected ? UIManager.getColor( "List.selectionBackground" ) : null );
            setBorder( selected ? BorderFactory.createCompoundBorder( selectedBorder, paddingBorder ) : noFocusBorder );
        }

        private void nextSelectionAnimationFrame() {
            if ( selectedBorder instanceof XORLineBorder ) {
                ( ( XORLineBorder )selectedBorder ).incrementPhase();
                repaint();
            }
        }

        public synchronized void showAddAnimation() {
            DockPanel.SidePanel sidePanel = ( DockPanel.SidePanel )SwingUtilities.getAncestorOfClass(dockSidePanelClass == null ? (dockSidePanelClass = loadClass("com.yahoo.sitebuilder.DockPanel$SidePanel")) : dockSidePanelClass, this );
            if ( sidePanel != null && sidePanel.isMinimized() ) {
                sidePanel.showTitlePing();
            } else {
                PingAnimation.showPing( ApplicationFrame.getInstance(), this );
            }
        }

        public void paintComponent( Graphics g ) {
            if ( backgroundFilled ) {
                Insets insets = selectedBorder.getBorderInsets( this );
                g.setColor( getBackground() );
                g.fillRect( insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom );
            }
        }

        /**
         * This also runs from the JPanel constructor before the fields are initialized, when
         * selected is false and noFocusBorder is still null.
         */
        public void setUI( PanelUI ui ) {
            super.setUI( ui );
            setSelectedAppearance( selected );
        }

        public Icon getGhostIcon() {
            Element[] selected = getPage().getSelectedElements();
            List icons = new ArrayList();
            for( int i = 0; i < selected.length; i++ ) {
                // The ghost shows this element's view and those of any selected page effects. Each
                // view is printed without border or background into an image, then restored.
                if ( selected[i] == Element.this || selected[i].isPageEffect() ) {
                    IconView view = selected[i].getIconView();
                    Border border = view.getBorder();
                    view.setBorder( null );
                    view.backgroundFilled = false;
                    Dimension size = view.getSize();
                    BufferedImage image = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_ARGB );
                    Graphics g = image.getGraphics();
                    view.print( g );
                    g.dispose();
                    view.setBorder( border );
                    view.backgroundFilled = true;
                    icons.add( new ImageIcon( image ) );
                }
            }
            return Util.createDragIcon( this, ( Icon[] )icons.toArray( new Icon[icons.size()] ) );
        }

        public Point getGhostIconOffset() {
            return new Point( 0, 0 );
        }

        public Transferable getTransferable() {
            if ( transferable == null ) {
                // Without an explicit transferable, a new one is built from the page's current
                // selection on every call.
                return new ObjectTransferable( ELEMENT_ARRAY_DATA_FLAVOR, getPage().getSelectedElements() );
            } else {
                return transferable;
            }
        }

        public void setTransferable( Transferable transferable ) {
            this.transferable = transferable;
        }
    }

    /**
     * A layout manager for elements that overlays its children.
     */

    protected class ElementLayout implements LayoutManager {

        public void addLayoutComponent( String name, Component comp ) {
        }

        /**
         * Every child, the glass pane included, is given the same inner bounds, so children
         * overlay each other.
         */
        public void layoutContainer( Container parent ) {
            Rectangle bounds = getInnerBounds();
            for( int i = parent.getComponentCount() - 1; i >= 0; i-- ) {
                parent.getComponent( i ).setBounds( bounds );
            }
        }

        public Dimension minimumLayoutSize( Container parent ) {
            // The minimum is the largest child minimum, at least 1x1, plus the insets. The glass
            // pane does not count. For example, children of 20x10 and 5x30 with insets of 2 give
            // 24x34.
            Dimension minimum = new Dimension( 1, 1 );
            for( int i = parent.getComponentCount() - 1; i >= 0; i-- ) {
                Component c = parent.getComponent( i );
                if ( c != glassPane ) {
                    Dimension componentMinimum = c.getMinimumSize();
                    minimum.width = Math.max( componentMinimum.width, minimum.width );
                    minimum.height = Math.max( componentMinimum.height, minimum.height );
                }
            }
            Insets i = parent.getInsets();
            minimum.width += i.left + i.right;
            minimum.height += i.top + i.bottom;
            return minimum;
        }

        public Dimension preferredLayoutSize( Container parent ) {
            // The preferred size works the same way with a floor of 4x4.
            Dimension preferred = new Dimension( 4, 4 );
            for( int i = parent.getComponentCount() - 1; i >= 0; i-- ) {
                Component c = parent.getComponent( i );
                if ( c != glassPane ) {
                    Dimension componentPreferred = c.getPreferredSize();
                    preferred.width = Math.max( componentPreferred.width, preferred.width );
                    preferred.height = Math.max( componentPreferred.height, preferred.height );
                }
            }
            Insets i = parent.getInsets();
            preferred.width += i.left + i.right;
            preferred.height += i.top + i.bottom;
            return preferred;
        }

        public void removeLayoutComponent( Component c ) {
        }
    }

    private class GlassPaneListener extends MouseAdapter implements MouseMotionListener {

        int originalX;
        int originalY;

        public void mousePressed( MouseEvent e ) {
            originalX = glassPane.getX();
            originalY = glassPane.getY();
            processMouseEvent( e );
        }

        public void mouseClicked( MouseEvent e ) {
            processMouseEvent( e );
        }

        public void mouseReleased( MouseEvent e ) {
            processMouseEvent( e );
        }

        public void mouseEntered( MouseEvent e ) {
            processMouseEvent( e );
        }

        public void mouseExited( MouseEvent e ) {
            processMouseEvent( e );
        }

        public void processMouseEvent( MouseEvent e ) {
            // Events arrive in glass pane coordinates and are shifted by the glass pane location
            // recorded on press. translatePoint changes the event in place, so later listeners on
            // the glass pane see element coordinates.
            e.translatePoint( originalX, originalY );
            Element.this.processMouseEvent( e );
        }

        public void mouseMoved( MouseEvent e ) {
            // Plain moves have no press, so the glass pane's current location is used.
            e.translatePoint( glassPane.getX(), glassPane.getY() );
            Element.this.processMouseMotionEvent( e );
        }

        public void mouseDragged( MouseEvent e ) {
            e.translatePoint( originalX, originalY );
            // forward to the element
            Element.this.processMouseMotionEvent( e );
        }
    }

    /**
     * The base-class for property dialog tabs for elements.
     */

    protected abstract static class PropertiesTab {

        private String name;

        private XMLLayout layout;

        private Component component;

        public PropertiesTab( String name, XMLLayout layout ) {
            this.name = name;
            this.layout = layout;
        }

        public PropertiesTab( String name, Component component ) {
            this.name = name;
            this.component = component;
        }

        public String getName() {
            return name;
        }

        public Component getRootComponent() {
            // A layout, when given, takes precedence over a plain component.
            return layout != null ? ( Component )layout.getRootComponent() : component;
        }

        public Component getComponent( String  id ) {
           return ( Component )layout.getComponent(id);
        }

        public abstract boolean apply();

        public Element.PropertiesTab getTabFromDialog( String name ) {
            // Tabs are found through the tabbed pane client property keyed by tab name, so names
            // must be unique and the tab must already be in a tabbed pane.
            return ( Element.PropertiesTab )( ( JTabbedPane )SwingUtilities.getAncestorOfClass(jTabbedPaneClass == null ? (jTabbedPaneClass = loadClass("javax.swing.JTabbedPane")) : jTabbedPaneClass, getRootComponent() ) ).getClientProperty( name );
        }

        public void showTab() {
            ( ( JTabbedPane )SwingUtilities.getAncestorOfClass(jTabbedPaneClass == null ? (jTabbedPaneClass = loadClass("javax.swing.JTabbedPane")) : jTabbedPaneClass, getRootComponent() ) ).setSelectedComponent( getRootComponent() );
        }
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the original cause and is thrown
     * unchecked.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError().initCause(cnfe);
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Class elementClass;
    static Class dockSidePanelClass;
    static Class pageClass;
    static Class elementContainerClass;
    static Class siteBuilderPageWindowClass;
    static Class jTabbedPaneClass;
    static Class imageIOClass;

    /**
     * The generic cast lets any Throwable escape without being declared. This method never returns
     * normally, so callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
