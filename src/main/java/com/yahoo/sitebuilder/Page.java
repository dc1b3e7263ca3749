package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.RedoAction;
import com.yahoo.sitebuilder.actions.UndoAction;
import com.yahoo.sitebuilder.dialogs.PageHtmlPropertiesDialog;
import com.yahoo.sitebuilder.dialogs.PagePropertiesDialog;
import com.yahoo.sitebuilder.elements.AbstractTextElement;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.FormElement;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.InsertEdit;
import com.yahoo.sitebuilder.undo.PropertySetEdit;
import com.yahoo.sitebuilder.undo.TextEdit;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.PanelUI;
import javax.swing.text.DefaultEditorKit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Represents an individual web document within a {@link Site site}.
 * Physically, a page is a {@link JLayeredPane layered pane} component which
 * has variable {@link #getSize size}.  It contains varying amounts
 * of {@link Element page elements} which can be taken
 * one at a time or may be {@link #getSelectedElements selected} in groups.
 */
public class Page extends JLayeredPane
                  implements Cloneable, ElementContainer {
    /**
     * The default page width in pixels.
     */
    public static final int DEFAULT_WIDTH = 760;

    /**
     * The default page height in pixels.
     */
    public static final int DEFAULT_HEIGHT = 3000;


    /**
     * The default horizontal margin for elements.
     */
    public static final int DEFAULT_X_MARGIN = 1;

    /**
     * The default vertical margin for elements.
     */
    public static final int DEFAULT_Y_MARGIN = 1;


    /**
     * The margin around the mouse location kept visible while dragging.
     */
    public static final int DRAG_SCROLL_MARGIN = 30;


    public static final Font DEFAULT_TEXT_FONT = new Font("Times New Roman", Font.PLAIN, 16);

    public static final Color DEFAULT_TEXT_COLOR = Color.black;

    public static final Color DEFAULT_LINK_COLOR = new Color(0, 0, 255);

    public static final Color DEFAULT_VISITED_LINK_COLOR = new Color(128, 0, 128);


    public static final Color GRID_COLOR  = new Color(192, 192, 255);


    /**
     * Time in milliseconds between flashes of an overlap region.
     */
    public static final int OVERLAP_BLINK_DELAY = 750;

    public static final int OVERLAP_PAINT_DELAY = 100;

    public static final int THUMBNAIL_REFRESH_DELAY = 750;

    public static final int STROKE_PHASE_DELAY = 200;


    public static final String MODIFIED_SINCE_LAST_PREVIEW_PROPERTY = "modifiedSinceLastPreview";

    public static final String MODIFIED_SINCE_LAST_SAVE_PROPERTY = "modifiedSinceLastSave";

    public static final String PAGE_ASSET_PROPERTY = "pageAsset";

    public static final String SELECTED_ELEMENTS_PROPERTY = "selectedElements";

    public static final String TEXT_COLOR_PROPERTY = "textColor";

    public static final String TEXT_FONT_PROPERTY = "textFont";


    public static final String LINK_COLOR_PROPERTY = "linkColor";

    public static final String VISITED_LINK_COLOR_PROPERTY = "visitedLinkColor";



    /**
     * The maximum number of assets to drop without displaying
     * a confirmation message.
     */
    public static final int ASSET_DROP_WARN_THRESHOLD = 10;

    public static final DataFlavor URL_DATA_FLAVOR;



    static {
        // A missing class is turned into an error, so that the static final field is always
        // assigned or the class fails to load.
        try {
            URL_DATA_FLAVOR = new DataFlavor("application/x-java-url;class=java.net.URL");
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.toString());
        }
    }



    public static final Stroke DEFAULT_STROKE;

    public static final Stroke MARGIN_STROKE;

    public static final Paint MARGIN_PAINT;

    public static final Paint MARGIN_STROKE_PAINT;


    static {
        DEFAULT_STROKE = new BasicStroke();

        MARGIN_STROKE = new BasicStroke(1.0f,
                                        BasicStroke.CAP_BUTT,
                                        BasicStroke.JOIN_MITER,
                                        10.0f,
                                        new float[] {
                                            XORLineBorder.DASH_LENGTH,
                                            XORLineBorder.DASH_SPACING
                                        },
                                        0.0f);

        MARGIN_PAINT = createMarginPaint();
        MARGIN_STROKE_PAINT = Color.GRAY;
    }



    private static Timer strokePhaseTimer;

    static {
        // Created and started when the class is loaded. Each tick looks up the active page again,
        // so no page is held by the timer.
        strokePhaseTimer = new Timer(STROKE_PHASE_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Page page = ApplicationFrame.getInstance().getActivePage();
                if (page != null) {
                    Element[] elements = page.getSelectedElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            elements[i].nextSelectionAnimationFrame();
                        }
                    }
                }
                // This timer does not repeat and restarts itself only after a frame has been
                // advanced, so ticks cannot pile up if one frame runs late. It runs for the life
                // of the class and animates only the active page's selection.
                strokePhaseTimer.start();
            }
        });
        strokePhaseTimer.setRepeats(false);
        strokePhaseTimer.start();
    }



    private PageAsset pageAsset;

    private boolean modifiedSinceLastPreview;

    private boolean modifiedSinceLastSave;

    private boolean centered;

    /**
     * The HTML document title for this page.
     */
    private String title;

    /**
     * The HTML document keywords for this page.
     */
    private String keywords;


    private String author;


    private Font textFont = DEFAULT_TEXT_FONT;

    private Color textColor = DEFAULT_TEXT_COLOR;


    private Color linkColor = DEFAULT_LINK_COLOR;

    private Color visitedLinkColor = DEFAULT_VISITED_LINK_COLOR;


    private String htmlBefore;

    private String htmlInside;

    private String htmlAfter;


    private Point selectionAnchor;

    private Rectangle selectionMarquee;

    private JPanel pageEffects;


    private boolean backgroundImageDirty;

    private Image backgroundImage;

    private ImageAsset backgroundAsset;


    private String formMethod = "POST";

    private String formAction = Util.msg("default.form.url");

    private HREF formEmail;

    private Asset formConfirmPage;

    private Asset formErrorPage;

    /**
     * The key of the template this page was made from, or null.
     */
    private String templateKey;

    /**
     * Whether element borders are painted; template previews hide them.
     */
    private boolean decorationsVisible = true;


    protected volatile boolean bordersDirty;


    private volatile boolean overlapRegionsDirty;

    private Paint overlapPaint;

    private Shape overlap;

    private volatile boolean paintOverlapRegions;


    protected boolean paintingThumbnail;


    protected SiteBuilderPageWindow pageWindow;



    private PropertyChangeListener applicationFrameListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            String name = e.getPropertyName();
            if (name.equals("gridVisible") || name.equals("gridSize")) {
                repaint();
            }
        }
    };



    /**
     * Toggles the highlight on and off. The repaint is grown by the same margin as in
     * updateOverlapRegions so that the thick outline is fully erased.
     */
    private Timer overlapBlinkTimer = new Timer(OVERLAP_BLINK_DELAY, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            paintOverlapRegions = !paintOverlapRegions;
            if (overlap != null) {
                Rectangle bounds = overlap.getBounds();
                repaint(bounds.x - 1, bounds.y - 1, bounds.width + 3, bounds.height + 3);
            }
        }
    });


    /**
     * The timer does not repeat. Moves and resizes that arrive while it is pending only set the
     * dirty flag, so a burst of changes leads to one recomputation about 100 ms after the first.
     */
    private Timer overlapRepaintTimer = new Timer(OVERLAP_PAINT_DELAY, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (overlapRegionsDirty && isShowing()) {
                updateOverlapRegions(null);
                if (overlap != null) {
                    repaint(overlap.getBounds());
                }
            }
        }
    });



    private Timer thumbnailTimer;



    private static int totalPageCount;

    private static int pageCount;

    /**
     * Compound edits that collect undoable edits while undo listening
     * is stopped.  A page starts with one queued edit.
     * 
     * @see #stopUndoListening
     * @see #startUndoListening
     * @see #isUndoListening
     * @see #undoManager
     */
    private Stack<CompoundEdit> queuedEdits;


    
    /**
     * Tracks recoverable changes to this page and provides the ability to
     * undo (or redo) those changes.
     * 
     * @see #getUndoManager
     * @see #queuedEdits
     */
    private UndoManager undoManager;



    /**
     * Monitors edits to the text content of the active text element
     * on this page.
     */
    private UndoableEditListener textUndoManager;



    /**
     * Notices whenever any {@link Element} on this page
     * becomes {@link Element#isSelected selected} or deselected,
     * or changes its edit mode.
     * Added in {@link #addImpl addImpl} and removed in
     * {@link #remove remove}.
     * 
     * @see #selectedElementsUpdated
     */
    private PropertyChangeListener propertyChangeListener;

    private ComponentListener componentListener;


    /**
     * Set while a drag and drop insertion is in progress.
     */
    private boolean drop;


    static Class pageClass;

    static Class siteBuilderPageWindowClass;

    static Class pageContainerClass;




    /**
     * Creates an empty page having the {@link #DEFAULT_WIDTH default}
     * page width and {@link #DEFAULT_HEIGHT height}.
     */
    public Page() {
        this(null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public Page(int width, int height) {
        this(null, width, height);
    }


    public Page(PageAsset pageAsset, int width, int height) {
        overlapRepaintTimer.setRepeats(false);

        // A non-repeating timer that the undo manager and background loading start. pageWindow is
        // null while the page is not in a page window, and then no thumbnail is updated.
        thumbnailTimer = new Timer(THUMBNAIL_REFRESH_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (pageWindow != null) {
                    pageWindow.updateSiteThumbnail();
                }
            }
        });
        thumbnailTimer.setRepeats(false);


        // A page starts with one queued compound edit, so isUndoListening() is false until the
        // first startUndoListening() pops it. Edits made while a page is being built are gathered
        // into that compound and never reach the undo history.
        queuedEdits = new Stack<CompoundEdit>();
        queuedEdits.push(new CompoundEdit());


        // Edits arrive here from element code, from the text listener below and from the nested
        // stop/start pairs in this class. Every accepted edit either goes into the undo history or
        // is appended to the innermost queued compound edit.
        undoManager = new UndoManager() {
            /**
             * {@inheritDoc}
             * 
             * @see CompoundEdit#isSignificant()
             */
            public boolean addEdit(UndoableEdit edit) {
                // A finished compound edit with nothing significant in it is swallowed. Returning
                // true tells the caller it was absorbed, so nothing else tries to merge it.
                if (edit instanceof CompoundEdit) {
                    // Callers must end() a compound before passing it in. startUndoListening()
                    // does this for queued edits.
                    assert ! ((CompoundEdit) edit).isInProgress();
                    if (! ((CompoundEdit) edit).isSignificant()) {
                        return true;
                    }
                }

                // Edits on a page without a native peer (not open in a window) are dropped rather
                // than recorded.
                if (! isDisplayable()) {
                    return true;
                }

                boolean result;
                // Only edits that reach the history mark the page modified and schedule a
                // thumbnail refresh. Queued edits do this when their enclosing compound is finally
                // added.
                if (isUndoListening()) {
                    setModified(true);
                    result = super.addEdit(edit);

                    refreshThumbnail();
                }
                else {
                    // If we aren't accepting edits, assume that any new
                    // edits belong to the edit in progress.
                    CompoundEdit queuedEdit = queuedEdits.peek();
                    // Adding the innermost queued compound to itself would make it contain itself.
                    assert edit != queuedEdit : "creating cyclical CompoundEdit";
                    queuedEdit.addEdit(edit);

                    result = true;
                }

                // Update the undo and redo actions to reflect the new state.
                SiteBuilderWindow window = Util.getSiteBuilderWindow(Page.this);
                if (window != null) {
                    ((UndoAction) Util.getAction(window, "undo")).updateState();
                    ((RedoAction) Util.getAction(window, "redo")).updateState();
                }

                return result;
            }

            /** {@inheritDoc} */
            public void undo() {
                super.undo();
                thumbnailTimer.start();
            }

            /** {@inheritDoc} */
            public void redo() {
                super.redo();
                thumbnailTimer.start();
            }
        };


        // Text edits are recorded only while a text element is active, wrapped with that element
        // so that undo can find it. With no active element, the edit is dropped.
        textUndoManager = new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                AbstractTextElement text = AbstractTextElement.getActiveTextElement();
                if (text != null) {
                    undoManager.addEdit(new TextEdit(text, e.getEdit()));
                }
            }
        };


        // Registered with each element in addImpl.
        propertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("selected".equals(e.getPropertyName())) {
                    selectedElementsUpdated();
                }
                else if ("editMode".equals(e.getPropertyName())) {
                    bordersDirty = true;
                    repaint();
                }
            }
        };


        componentListener = new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                overlapRegionsDirty = true;
                overlapRepaintTimer.start();
            }
            public void componentResized(ComponentEvent e) {
                overlapRegionsDirty = true;
                overlapRepaintTimer.start();
            }
        };



        // Counts every page instance, and separately counts those whose class is exactly Page
        // rather than a subclass. Both counts are guarded by the Page class lock.
        synchronized (pageClass != null ? pageClass : (pageClass = classForName("com.yahoo.sitebuilder.Page"))) {
            System.out.println("Total pages in memory: " + ++Page.totalPageCount);
            if (getClass() == (pageClass != null ? pageClass : (pageClass = classForName("com.yahoo.sitebuilder.Page")))) {
                System.out.println("Pages in memory: " + ++Page.pageCount);
            }
        }


        setPageAsset(pageAsset);

        setLayout(null);

        setSize(width, height);

        setOpaque(true);

        setPreferredSize(getSize());
        setMinimumSize(getSize());

        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(DEFAULT_Y_MARGIN,
                                                  DEFAULT_X_MARGIN,
                                                  DEFAULT_Y_MARGIN,
                                                  DEFAULT_X_MARGIN));

        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);


        setDropTarget(new DropTarget(this, createDropTargetListener()));
    }

    /**
     * Runs when the page is garbage-collected and undoes the counts made in the constructor.
     */
    public void finalize() {
        synchronized (pageClass != null ? pageClass : (pageClass = classForName("com.yahoo.sitebuilder.Page"))) {
            System.out.println("Total pages in memory: " + --Page.totalPageCount);
            if (getClass() == (pageClass != null ? pageClass : (pageClass = classForName("com.yahoo.sitebuilder.Page")))) {
                System.out.println("Pages in memory: " + --Page.pageCount);
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // The grid listener follows the window the page is in. It is added when the page gets a
        // peer and removed in removeNotify.
        SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
        if (window != null) {
            window.addPropertyChangeListener(applicationFrameListener);
        }

        // pageWindow is set only when the enclosing window is a page window. Other windows leave
        // it as it was until removeNotify clears it.
        if (window instanceof SiteBuilderPageWindow) {
            pageWindow = (SiteBuilderPageWindow) window;
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();

        SiteBuilderWindow window = Util.getSiteBuilderWindow(this);
        if (window != null) {
            window.removePropertyChangeListener(applicationFrameListener);
        }

        pageWindow = null;
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        updateBackgroundElement();
    }


    /**
     * Determines whether the elements on this page are centered.
     * @return 
     *         {@code true} if the page is centered
     */
    public boolean isCentered() {
        return centered;
    }

    /**
     * Moves elements on the page inside the top and left insets, and enlarges the page to fit
     * its elements.
     */
    public void validateElementLocations() {
        // The page only grows. Its current width and height are the lower limits, so elements
        // never shrink it.
        int maxX = getWidth();
        int maxY = getHeight();

        Insets insets = getInsets();

        Element[] elements = getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isVisible()) {
                Rectangle bounds = elements[i].getElementBounds();

                // Elements above or left of the insets are pulled back to the inset edge, and each
                // move is recorded as its own bounds edit.
                if (bounds.x < insets.left || bounds.y < insets.top) {

                    // Fix the location on the element.
                    elements[i].setElementLocation(Math.max(bounds.x, insets.left),
                                                   Math.max(bounds.y, insets.top));

                    // Make an undo edit
                    ChangeBoundsEdit boundsEdit = new ChangeBoundsEdit(elements[i],
                                                                       bounds,
                                                                       elements[i].getElementBounds());
                    getUndoManager().addEdit(boundsEdit);

                    bounds = elements[i].getElementBounds();
                }

                // The right and bottom inset are added, so the page keeps its margin past the
                // furthest element. For example, an element at x=700 that is 100 wide with an
                // inset of 1 needs a width of 801.
                maxX = Math.max(maxX, bounds.x + bounds.width + insets.right);
                maxY = Math.max(maxY, bounds.y + bounds.height + insets.bottom);
            }
        }



        // Resize the page if need be.
        Dimension newSize = new Dimension(maxX, maxY);
        if (! getSize().equals(newSize)) {
            // The width and height are written back through their setters when the edit is undone.
            PropertySet sizePropertySet = new ReflectivePropertySet(this, new String[] { "width", "height" });

            Properties oldSizeProperties = new Properties();
            oldSizeProperties.setProperty("width", String.valueOf(getWidth()));
            oldSizeProperties.setProperty("height", String.valueOf(getHeight()));

            Properties newSizeProperties = new Properties();
            newSizeProperties.setProperty("width", String.valueOf(newSize.width));
            newSizeProperties.setProperty("height", String.valueOf(newSize.height));

            PropertySetEdit sizeEdit = new PropertySetEdit(sizePropertySet, oldSizeProperties, newSizeProperties);
            // The resize is recorded as insignificant, so it is undone and redone together with
            // the significant edit next to it rather than as its own step.
            sizeEdit.setSignificant(false);
            getUndoManager().addEdit(sizeEdit);



            setPreferredSize(newSize);
            setMinimumSize(newSize);
            setSize(newSize);




            revalidate();   // Let's make sure the page is sized appropriately
                            // to "fit" the elements.
        }
    }


    /**
     * Specifies whether the elements on this page are centered.
     * 
     * @param centered
     *        {@code true} if the elements on the page are centered
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
    }


    /**
     * Updates the page thumbnail if currently active.
     */
    public void refreshThumbnail() {
        // Coalesce rapid changes into a single delayed thumbnail update.
        if (! thumbnailTimer.isRunning()) {
            thumbnailTimer.start();
        }
    }


    public JComponent getPageEffectsPanel() {
        if (pageEffects == null) {
            pageEffects = new PageEffectsPanel();
        }
        return pageEffects;
    }


    public Dimension getMinimumSize() {
        int width = 0;
        int height = 0;

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Rectangle bounds = ((Element) c).getElementBounds();
                width = Math.max(width, bounds.x + bounds.width);
                height = Math.max(height, bounds.y + bounds.height);
            }
        }

        return (new Dimension(width, height));
    }


    /**
     * Determines if this page has been modified since last refreshing the
     * <i>live</i> preview.
     * 
     * @return
     *         {@code true} if this page has been modified since last refreshing the
     *         <i>live</i> preview
     * @see #setModifiedSinceLastPreview
     */
    public boolean isModifiedSinceLastPreview() {
        return modifiedSinceLastPreview;
    }

    /**
     * Modifies the preview state of this page.
     * 
     * @param modified
     *       {@code true} if this page has been modified since last refreshing
     *       the <i>live</i> preview; {@code false} otherwise
     * 
     * @see #isModifiedSinceLastPreview
     */
    public void setModifiedSinceLastPreview(boolean modified) {
        if (modified != modifiedSinceLastPreview) {
            modifiedSinceLastPreview = modified;
            firePropertyChange(MODIFIED_SINCE_LAST_PREVIEW_PROPERTY, ! modified, modified);
        }
    }


    /**
     * Determines if this page has been modified since the file was last saved.
     * 
     * @return
     *         {@code true} if this page has been modified since the file was
     *         last saved
     * 
     * @see #setModifiedSinceLastSave
     */
    public boolean isModifiedSinceLastSave() {
        return modifiedSinceLastSave;
    }

    /**
     * Modifies the saved state of this page.
     * 
     * @param modified
     *         {@code true} if this page has been modified; {@code false}
     *         otherwise
     * 
     * @see #isModifiedSinceLastSave
     */
    public void setModifiedSinceLastSave(boolean modified) {
        if (modified != modifiedSinceLastSave) {
            modifiedSinceLastSave = modified;
            firePropertyChange(MODIFIED_SINCE_LAST_SAVE_PROPERTY, ! modified, modified);
        }
    }


    /**
     * Indicates whether any changes were made to this page that
     * have not yet been saved.
     * 
     * @param modified
     *        {@code true} if this page has been modified
     * 
     * @see #isModifiedSinceLastSave
     */
    public void setModified(boolean modified) {
        // Sets both flags, and each one fires a property change only if its value actually
        // changes.
        setModifiedSinceLastPreview(modified);
        setModifiedSinceLastSave(modified);
    }


    /**
     * Determines whether undoable edits go straight to the undo manager,
     * that is, whether no queued edit is pending.
     */
    public boolean isUndoListening() {
        // Listening means the queue is empty. Each stopUndoListening() must be matched by one
        // startUndoListening() before edits flow to the history again, so nested pairs build
        // nested compounds.
        return queuedEdits.size() == 0;
    }


    /**
     * Ends the most recently queued edit and returns it.
     * 
     * @see #stopUndoListening
     */
    public CompoundEdit startUndoListening() {
        // Throws EmptyStackException if there is no matching stopUndoListening(). The returned
        // compound is already ended, as addEdit asserts it must be.
        CompoundEdit result = queuedEdits.pop();
        result.end();
        return result;
    }


    /**
     * Collects undoable edits into a new queued compound edit until edit
     * listening is re-enabled.  Should always be paired with an invocation of
     * {@link #startUndoListening()}.
     * 
     * @see #startUndoListening()
     */
    public void stopUndoListening() {
        // While this compound is on top, every edit given to the undo manager is appended to it
        // rather than recorded on its own.
        queuedEdits.push(new CompoundEdit());
    }


    public void showPropertiesDialog() {
        PagePropertiesDialog.show(this);
    }


    /**
     * Shows the HTML content editor.
     */
    public void showHtmlPropertiesDialog() {
        PageHtmlPropertiesDialog.show(this);
    }



    /**
     * Returning false tells Swing that children may overlap, so overlapping siblings are all
     * repainted together.
     */
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }


    /**
     * Adds the specified element to this page if its
     * {@link Element#processAdd processing} for add operations accepts it.
     * 
     * @param c
     *        the element to be added
     * @param constraints
     *        passed on to the superclass
     * @param index
     *        idem
     * 
     * @see #remove
     */
    protected void addImpl(Component c, Object constraints, int index) {
        // processAdd may refuse the element. A refused element is not added, and nothing else
        // below happens.
        if (c instanceof Element) {
            Element element = (Element) c;

            if (element.processAdd(this)) {

                super.addImpl(c, constraints, index);



                // Page effects are hidden on the page and shown as icons in the effects panel. A
                // background icon always goes first.
                if (element.isPageEffect()) {
                    // Add the element to the page effects panel so that the user
                    // always has a known area to manipulate page effects.
                    element.setVisible(false);

                    final JComponent pageEffectsPanel = getPageEffectsPanel();

                    final Element.IconView elementIconView = element.getIconView();
                    if (element instanceof BackgroundElement) {
                        pageEffectsPanel.add(elementIconView, 0);
                    }
                    else {
                        pageEffectsPanel.add(elementIconView);
                    }

                    pageEffectsPanel.revalidate();

                    // Scrolling the icon fails if we invoke it too soon, so just queue it until later.
                    if (isShowing()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Rectangle bounds = elementIconView.getBounds();

                                pageEffectsPanel.scrollRectToVisible(bounds);

                                pageEffectsPanel.repaint();

                                elementIconView.showAddAnimation();
                            }
                        });
                    }
                }


                // These listeners are what keep borders, selection events and overlap tracking up
                // to date. remove() takes them off again.
                element.addPropertyChangeListener(propertyChangeListener);
                element.addComponentListener(componentListener);


                if (element.isFormElement() && ! containsElementOfCategory("Form")) {
                    firstFormElementInserted(element);
                }
                if (element.isSelected()) {
                    selectedElementsUpdated();
                }


                // Ensure that the newly added element has the correct border.
                bordersDirty = true;

                overlapRegionsDirty = true;
            }
        }
        else {
            super.addImpl(c, constraints, index);
        }
    }

    /**
     * Removes the specified component from this page.  An element is removed
     * only if its {@link Element#processRemove processing} for remove
     * operations accepts it.
     * 
     * @param c
     *        the element to be removed
     * 
     * @see #addImpl
     */
    public void remove(Component c) {
        if (c instanceof Element) {
            Element element = (Element) c;
            if (element.processRemove(this)) {
                super.remove(c);


                // The icon is removed from the effects panel so that it matches the page.
                if (element.isPageEffect()) {
                    // Remove the element's icon from the page effects panel.
                    JComponent pageEffectsPanel = getPageEffectsPanel();

                    pageEffectsPanel.remove(element.getIconView());
                    pageEffectsPanel.revalidate();
                    pageEffectsPanel.repaint();
                }


                if (element.isFormElement()) {
                    formElementRemoved();
                }


                element.removePropertyChangeListener(propertyChangeListener);
                element.removeComponentListener(componentListener);


                // The element's own listener has just been removed, so a selected element must
                // update the selection here.
                if (element.isSelected()) {
                    selectedElementsUpdated();
                }
                bordersDirty = true;

                overlapRegionsDirty = true;
            }
        }
        else {
            super.remove(c);
        }
    }


    /**
     * Called when the first form element joins a page without a form container. The container is
     * created, centred on the page with its properties shown. The new element is selected again,
     * because insertElementCentered selects the container.
     */
    protected void firstFormElementInserted(Element element) {
        FormElement form = new FormElement();

        // Add a form container.
        insertElementCentered(form);
        form.setSelected(false);


        // Keep the new element selected rather than the form.
        element.setSelected(true);
    }

    /**
     * Called after a form element has left this page or one of its table cells; removes the
     * form container once no form elements remain.
     */
    public void formElementRemoved() {
        Element[] elements = getElements();
        boolean found = false;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isFormElement()) {
                found = true;
                break;
            }
        }
        if (! found) {
            Element formElement = getElementOfCategory("Form");
            if (formElement != null) {
                remove(formElement);
            }
        }
    }


    /**
     * Inserts copies of the given array of {@link Element}s
     * into this page.  When a location is given, the copies are
     * incrementally offset from each other by {@code (15,15)},
     * originating at {@code (x,y)}.
     * 
     * @param elements
     *        the elements to insert; these elements are
     *        not modified but are copied first
     * @param x
     *        the x-coordinate of the target for the given {@code elements}
     *        if dropping
     * @param y
     *        the y-coordinate of the target for the given {@code elements}
     *        if dropping
     */
    protected void insertElements(Element[] elements, int x, int y) {
        // Every insertion and validation below is gathered into one compound edit, so a single
        // undo step removes the whole paste or drop.
        stopUndoListening();
        try {
            // This call does not belong with its trailing comment.
            deselectAll();  // Only the newly inserted elements
                            // will be selected afterwards.

            List inserted = new ArrayList();
            List originalOnePerPages = new ArrayList();

            // Elements are taken from last to first, and each is added at index 0, the front. That
            // leaves elements[0] in front and keeps the order the elements came in.
            for (int i = elements.length - 1; i >= 0; i--) {
                // Navbar buttons are not inserted on their own.
                if (! (elements[i] instanceof NavbarButton)) {
                    // A copy of the element already on the page in the same one-per-page category
                    // is kept for the edit, so undoing the insertion can bring it back.
                    if (elements[i].isOnePerPage()) {
                        Element original = getElementOfCategory(elements[i].getElementCategory());
                        if (original != null) {
                            originalOnePerPages.add((Element) original.clone());
                        }
                    }

                    Element newElement = (Element) elements[i].clone();

                    newElement.setSelected(true);

                    // A location is used only when both coordinates are positive. Callers pass -1
                    // for none. Each copy is then offset by 15 pixels, for example (100,100),
                    // (115,115), (130,130).
                    if (x > 0 && y > 0) {
                        newElement.setElementLocation(x, y);
                    }

                    // A drop goes through insertElement(), which clamps the element inside the page and
                    // deselects the others first. A paste adds it directly.
                    if (! drop) {
                        add(newElement, 0);
                    }
                    else {
                        insertElement(newElement, x, y, true);
                    }

                    if (x > 0 && y > 0) {
                        x += 15;
                        y += 15;
                    }

                    // processAdd may refuse an element. Only elements that really joined the page
                    // are recorded for undo.
                    if (newElement.getParent() != null) {
                        inserted.add(newElement);
                    }
                }
            }

            if (inserted.size() > 0) {
                // Make sure all the new elements are within the page boundaries.
                validateElementLocations();



                // Record information about the insert for the edit listener.
                int[] positions = new int[inserted.size()];
                // Positions are read after every copy has been added and validated, so they
                // reflect the final stacking order.
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = getPosition((Element) inserted.get(i));
                }


                InsertEdit edit = new InsertEdit(this,
                                                (Element[]) inserted.toArray(new Element[inserted.size()]),
                                                (Element[]) originalOnePerPages.toArray(new Element[originalOnePerPages.size()]),
                                                positions);
                // Present the edit as a paste.
                edit.setPresentationName(Util.msg("presentation.name.paste"));
                getUndoManager().addEdit(edit);
            }
        }
        finally {
            // Flag the end of this edit.
            getUndoManager().addEdit(startUndoListening());
        }
    }



    /**
     * Imports the image located by the {@code url} and inserts it into this
     * page.  URLs ending in a slash are ignored.
     * 
     * @param url
     *        the {@link URL} to insert
     * @param x
     *        the x-coordinate of the target for the given {@code elements}
     *        if dropping
     * @param y
     *        the y-coordinate of the target for the given {@code elements}
     *        if dropping
     */
    protected void insertURL(URL url, int x, int y) {
        if (! url.toString().endsWith("/")) {
            ImageAsset image = ApplicationFrame.getInstance().getActiveSite().importImageAsset(url, this);
            if (image != null) {
                insertFiles(new File[] { ((LocalAsset) image).getLocalPath() }, x, y);
            }
        }
    }


    /**
     * Inserts the specified files ({@code images} only) into this page.
     * 
     * @param files
     *        the files to insert
     * @param x
     *        the x-coordinate of the target for the given {@code files}
     *        if dropping
     * @param y
     *        the y-coordinate of the target for the given {@code files}
     *        if dropping
     */
    public void insertFiles(File[] files, int x, int y) {
        // All files in the batch become one compound edit. Each file is placed 15 pixels lower and
        // to the right of the previous one.
        stopUndoListening();

        for (int i = 0; i < files.length; i++) {
            insertFile(files[i], x, y);

            x += 15;
            y += 15;
        }

        validateElementLocations();

        getUndoManager().addEdit(startUndoListening());
    }

    private void insertFile(File file, int x, int y) {
        String ext = Util.getExtension(file).toLowerCase();

        // Only extensions PictureElement supports are imported. Other files are skipped silently.
        // The extension is lower-cased first, so ".PNG" and ".png" are treated the same.
        if (PictureElement.isSupportedExtension(ext)) {
            ImageAsset asset = ApplicationFrame.getInstance().getActiveSite().importImageAsset(
                                                                file,
                                                                ApplicationFrame.getInstance());
            if (asset != null) {
                PictureElement newPicture = new PictureElement(asset);
                // A coordinate of -1 means no target location, and the picture is centred in the
                // visible part of the page instead.
                if (x != -1 && y != -1) {
                    insertElement(newPicture, x, y, false);
                }
                else {
                    insertElementCentered(newPicture, false);
                }
                getUndoManager().addEdit(new InsertEdit(this, new Element[] { newPicture }, null, new int[] { getPosition(newPicture) }));
            }
        }
    }




    protected Element createElementForAsset(Asset asset) {
        if (asset instanceof ImageAsset) {
            return(new PictureElement((ImageAsset) asset));
        }
        else if (asset instanceof NavbarAsset) {
            NavbarAsset navbarAsset = (NavbarAsset) asset;
            NavbarElement element = new NavbarElement();

            // Load the navbar state from the asset.
            element.loadNavbar(navbarAsset, null);

            return (element);
        }
        else {
            // Any asset other than an image or a navbar becomes a text element showing the asset's
            // string form, linked to that asset.
            String text = asset.toString();

            TextElement newText = new TextElement(text);

            // Link the text element to the asset.
            Util.setTextElementLink(text, newText, asset);

            return(newText);
        }
    }




    public void insertAssets(Asset[] assets, int x, int y) {
        getSize();

        // Dropping more than ASSET_DROP_WARN_THRESHOLD (10) assets asks for confirmation first.
        // Cancelling inserts nothing.
        if (assets.length > ASSET_DROP_WARN_THRESHOLD) {
            int result = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                                                       Util.msg("drop.many.objects.warning", new Object[] { new Integer(assets.length) }),
                                                       Util.msg("warning"),
                                                       JOptionPane.OK_CANCEL_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
        }

        List inserted = new ArrayList();
        for (int i = 0; i < assets.length; i++) {
            Element newElement = createElementForAsset(assets[i]);
            if (newElement != null) {
                inserted.add(newElement);

                // Each element is centred on the target point, and the next point moves by 15
                // pixels. For example, a 100x40 element dropped at (300,200) lands at (250,180),
                // and the next is centred on (315,215).
                insertElement(newElement, x - newElement.getWidth() / 2, y - newElement.getHeight() / 2, false);

                x += 15;
                y += 15;
            }
        }

        if (inserted.size() != 0) {
            // Positions are taken after all the elements have been added, so they match the final
            // stacking order.
            int[] positions = new int[inserted.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = getPosition((Element) inserted.get(i));
            }

            stopUndoListening();
            try {
                getUndoManager().addEdit(new InsertEdit(this, (Element[]) inserted.toArray(new Element[inserted.size()]), null, positions));
                validateElementLocations();
            }
            finally {
                getUndoManager().addEdit(startUndoListening());
            }

            // Selection is set last, after validation may have moved the elements.
            for (int i = 0; i < inserted.size(); i++) {
                ((Element) inserted.get(i)).setSelected(true);
            }
        }
    }


    /**
     * Inserts the given data into this page without a target location.
     */
    public void insert(Transferable transferable) {
        insert(transferable, -1, -1);
    }

    /**
     * Inserts the given data into this page.
     * Data that cannot be inserted as elements, assets, files or URLs
     * is pasted into a selected {@link TextElement} in edit mode.
     * 
     * @param transferable
     *        the transferred data
     * @param x
     *        the x-coordinate of the target for the given {@code elements}
     *        if dropping
     * @param y
     *        the y-coordinate of the target for the given {@code elements}
     *        if dropping
     */
    public void insert(Transferable transferable, int x, int y) {
        requestFocus();

        try {
            // The order of these checks decides which form wins when a transfer offers several.
            // Elements come first, then element wrappers, assets, actions, file lists and URLs.
            if (transferable.isDataFlavorSupported(Element.ELEMENT_ARRAY_DATA_FLAVOR)) {
                insertElements((Element[]) transferable.getTransferData(Element.ELEMENT_ARRAY_DATA_FLAVOR), x, y);
            }
            else if (transferable.isDataFlavorSupported(ElementTransferable.DATA_FLAVOR)) {
                insertElements(((ElementTransferable.Wrapper) transferable.getTransferData(ElementTransferable.DATA_FLAVOR)).elements, x, y);
            }
            else if (transferable.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
                insertAssets((Asset[]) transferable.getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR), x, y);
            }
            else if (transferable.isDataFlavorSupported(AbstractAction.ACTION_DATA_FLAVOR)) {
                ((Action) transferable.getTransferData(AbstractAction.ACTION_DATA_FLAVOR)).actionPerformed(null);
            }
            else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);

                insertFiles((File[]) files.toArray(new File[files.size()]), x, y);
            }
            else if (transferable.isDataFlavorSupported(URL_DATA_FLAVOR)) {
                URL url = null;

                try {
                    url = (URL) transferable.getTransferData(URL_DATA_FLAVOR);
                }
                catch (Exception urlException) {
                    // Fall back to the first line of the plain text.
                    String rawText = ((String) (transferable.getTransferData(DataFlavor.stringFlavor))).trim().replaceAll("\\r?\\n.*", "");
                    try {
                        url = new URL(rawText);
                    }
                    catch (MalformedURLException e) {
                        // The text is not a URL, so paste it into the
                        // text element being edited, if any.
                        Element[] elements = getSelectedElements();
                        // Text that is not a URL is pasted only into a single selected text
                        // element that is in edit mode. Otherwise it is ignored.
                        if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement) elements[0]).isEditMode()) {
                            new DefaultEditorKit.PasteAction().actionPerformed(new ActionEvent(((TextElement) elements[0]).getTextPane(), 0, ""));
                        }
                    }
                }

                if (url != null) {
                    insertURL(url, x, y);
                }
            }
            else {
                // Any other data goes to a single text element being edited, through the standard
                // paste action on its text pane.
                Element[] elements = getSelectedElements();
                if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement) elements[0]).isEditMode()) {
                    new DefaultEditorKit.PasteAction().actionPerformed(new ActionEvent(((TextElement) elements[0]).getTextPane(), 0, ""));
                }
            }
        }
        catch (UnsupportedFlavorException ex) {
            Util.reportException(ex);
        }
        catch (IOException ex) {
            Util.reportException(ex);
        }
    }


    /**
     * Initializes and returns the adapter used to manage the insertion of
     * external objects onto the page.  Files, assets, URLs and elements
     * may be dropped directly onto the page.
     * 
     * @return
     *         the adapter to use for drop operations in this page
     */
    protected DropTargetListener createDropTargetListener() {
        return(new DropTargetAdapter() {
            /**
             * {@inheritDoc}
             * 
             * @see Asset
             */
            public void dragEnter(DropTargetDragEvent e) {
                // Only files, assets, URLs and element arrays are accepted from a drag. insert()
                // handles more flavours, but only for paste.
                if (! (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                       e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR) ||
                       e.isDataFlavorSupported(URL_DATA_FLAVOR) ||
                       e.isDataFlavorSupported(Element.ELEMENT_ARRAY_DATA_FLAVOR))) {
                    e.rejectDrag();
                }
                else {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }

            public void dragOver(DropTargetDragEvent e) {
                Point p = e.getLocation();

                // The page scrolls so that a 60x60 square around the pointer stays visible while
                // dragging near an edge.
                scrollRectToVisible(new Rectangle(p.x - DRAG_SCROLL_MARGIN,
                                                  p.y - DRAG_SCROLL_MARGIN,
                                                  DRAG_SCROLL_MARGIN * 2,
                                                  DRAG_SCROLL_MARGIN * 2));
            }

            /**
             * {@inheritDoc}
             */
            public void drop(DropTargetDropEvent e) {
                SiteBuilderPageWindow window = (SiteBuilderPageWindow) SwingUtilities.getAncestorOfClass(siteBuilderPageWindowClass != null ? siteBuilderPageWindowClass : (siteBuilderPageWindowClass = classForName("com.yahoo.sitebuilder.SiteBuilderPageWindow")), Page.this);
                // The page dropped onto becomes the active one before insertion, so later lookups
                // of the active page resolve to it.
                window.setActivePage(Page.this);


                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    Point location = e.getLocation();
                    // The flag sends insertElements() through insertElement() so that dropped elements
                    // are clamped to the page. It is cleared in finally, so a failed drop does not
                    // affect later pastes.
                    drop = true;
                    try {
                        insert(e.getTransferable(), location.x, location.y);
                    }
                    finally {
                        drop = false;
                    }
                }
                finally {
                    // The drop is always reported complete, even if insertion threw.
                    e.dropComplete(true);
                }
            }
        });
    }


    public void showPopupMenu(int x, int y) {
        showPopupMenu(this, x, y);
    }

    public void showPopupMenu(Component parent, int x, int y) {
        deselectAll();

        Util.getPopupMenu(Util.getSiteBuilderWindow(this), "menu.context.page.actions").show(parent, x, y);
    }



    public void insertElementCentered(Element newElement) {
        insertElementCentered(newElement, true);
    }

    /**
     * Inserts the given element into the center of this page.
     * 
     * @param newElement
     *        the element to insert
     */
    public void insertElementCentered(Element newElement, boolean showProperties) {
        // Center the element in the visible part of the page.
        Rectangle visible = new Rectangle();
        computeVisibleRect(visible);

        Window window = Util.getActiveWindow();
        // When another window, such as a dialog, is active, the part of the visible area that it
        // covers is removed, and the largest remaining rectangle is used. For example, with a
        // visible area of 800x600 and a dialog over its right half, the element is centred in the
        // left half.
        if (window != ApplicationFrame.getInstance()) {
            // exclude sub-frame
            Point windowPos = window.getLocation();
            SwingUtilities.convertPointFromScreen(windowPos, this);
            Rectangle[] subRects = SwingUtilities.computeDifference(visible, new Rectangle(windowPos.x, windowPos.y, window.getSize().width, window.getSize().height));
            if (subRects != null && subRects.length > 0) {
                visible = subRects[0];
                for (int i = 1; i < subRects.length; i++) {
                    if (subRects[i].width * subRects[i].height > visible.width * visible.height) {
                        visible = subRects[i];
                    }
                }
            }
        }

        // Centres the element in the chosen area. An element larger than the area gets a negative
        // offset here, and validateElementLocations() then moves it back inside the insets.
        int x = visible.x + (visible.width - newElement.getWidth()) / 2;
        int y = visible.y + (visible.height - newElement.getHeight()) / 2;

        insertElement(newElement, x, y, showProperties);
    }

    public void insertElement(Element newElement, int x, int y, boolean showProperties) {
        deselectAll();

        // Keeps the element's right and bottom edges inside the margin. For example, with a width
        // of 760, a margin of 1 and an element 100 wide, x is at most 659. The lower bound is
        // enforced by validateElementLocations().
        x = Math.min(x, getWidth() - getXMargin() - newElement.getElementWidth());
        y = Math.min(y, getHeight() - getYMargin() - newElement.getElementHeight());

        newElement.setElementLocation(x, y);

        newElement.setSelected(true);

        add(newElement, 0);

        validateElementLocations();

        newElement.requestFocus();

        // initialInsert() runs only if the add was accepted, which is when the element's page is
        // this one.
        if (showProperties && newElement.getPage() == this) {
            newElement.initialInsert();
        }
    }


    /**
     * A page shows its selection through the element borders, so becoming the active container
     * only refreshes them.
     */
    public void setActive(boolean active) {
        bordersDirty = true;
        repaint();
    }

    public void addElement(Element element) {
        add(element);
    }

    /**
     * Adds the element at the given position, as returned by {@link #getElementPosition}.
     */
    public void addElement(Element element, int pos) {
        add(element, pos);
    }

    public void removeElement(Element element) {
        remove(element);
    }

    /**
     * Returns the stacking position of the element on this page; 0 is the front-most.
     */
    public int getElementPosition(Element element) {
        return getPosition(element);
    }


    public int getAddressableWidth() {
        Insets insets = getInsets();
        return(getWidth() - insets.left - insets.right);
    }

    public int getAddressableHeight() {
        Insets insets = getInsets();
        return(getHeight() - insets.top - insets.bottom);
    }


    public void setWidth(int width) {
        setPreferredSize(new Dimension(width, getHeight()));
        setMinimumSize(getPreferredSize());
        setSize(getPreferredSize());

        // Moves and size changes from validation are collected here rather than recorded one by
        // one.
        stopUndoListening();
        try {
            validateElementLocations();
        }
        finally {
            // The compound popped here is not handed to the undo manager, so element moves caused
            // by resizing never reach the undo history.
            startUndoListening();
        }

        revalidate();
    }


    public void setHeight(int height) {
        setPreferredSize(new Dimension(getWidth(), height));
        setMinimumSize(getPreferredSize());
        setSize(getPreferredSize());

        stopUndoListening();
        try {
            validateElementLocations();
        }
        finally {
            startUndoListening();
        }
        revalidate();
    }


    /**
     * The margin is the average of the left and right insets. Both are set to the same value by
     * setXMargin().
     */
    public int getXMargin() {
        Insets insets = getInsets();
        return((insets.left + insets.right) / 2);
    }

    public void setXMargin(int xMargin) {
        // Limited to the range 1 to 200 pixels.
        xMargin = Math.max(1, Math.min(xMargin, 200));

        int yMargin = getYMargin();
        setBorder(BorderFactory.createEmptyBorder(yMargin, xMargin, yMargin, xMargin));

        validateElementLocations();
    }


    public int getYMargin() {
        Insets insets = getInsets();
        return((insets.top + insets.bottom) / 2);
    }

    public void setYMargin(int yMargin) {
        // Limited to the range 1 to 200 pixels.
        yMargin = Math.max(1, Math.min(yMargin, 200));

        int xMargin = getXMargin();
        setBorder(BorderFactory.createEmptyBorder(yMargin, xMargin, yMargin, xMargin));

        validateElementLocations();
    }


    /**
     * Selects every {@link Element} in this page.
     */
    public void selectAll() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (! element.isSelected()) {
                    element.setSelected(true);
                }
            }
        }
    }


    /**
     * Deselects every {@link Element} in this page.
     */
    public void deselectAll() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (element.isSelected()) {
                    element.setSelected(false);
                }
            }
        }
    }


    /**
     * Deselects all {@link Element}s in this page that were selected
     * and selects all elements that were not previously selected.
     */
    public void invertSelection() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                element.setSelected(! element.isSelected());
            }
        }
    }


    /**
     * Counts the number of selected {@link Element}s contained
     * within this page.
     * 
     * @return
     *         the number of selected elements
     * @see #getSelectedElements
     * @see #selectAll
     */
    public int getSelectedCount() {
        int count = 0;

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (element.isSelected()) {
                    count++;
                }
            }
        }

        return(count);
    }


    /**
     * Returns an array of those {@link Element} components that
     * are currently {@link Element#isSelected selected} within this page.
     * 
     * @return
     *         an array of selected {@code Element} objects contained
     *         within this page
     * @see #getSelectedCount
     * @see #selectAll
     */
    public Element[] getSelectedElements() {
        List result = new ArrayList();

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (element.isSelected()) {
                    result.add(element);
                }
            }
        }

        return((Element[]) result.toArray(new Element[result.size()]));
    }


    /**
     * Returns an array of each {@link Element} component that
     * is contained within this page.
     * 
     * @return
     *         an array of {@code Element} components
     */
    public Element[] getElements() {
        List result = new ArrayList();

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                result.add((Element) c);
            }
        }

        return((Element[]) result.toArray(new Element[result.size()]));
    }


    /**
     * Locates the first {@link Element} component
     * of the specified {@code type}.
     * 
     * @param type
     *        the type of element to lookup
     * @return
     *         the a component having the specified type when it exists
     *         in this page; {@code null} if none were found
     * @see Element#getElementType
     */
    public Element getElementOfType(String type) {
        Element[] elements = getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getElementType().equals(type)) {
                return(elements[i]);
            }
        }
        return(null);
    }

    public boolean containsElementOfType(String type) {
        return(getElementOfType(type) != null);
    }


    /**
     * Locates the first {@link Element} component
     * belonging to the specified {@code category}.
     * 
     * @param category
     *        an element category (e.g., 'Form')
     */
    public Element getElementOfCategory(String category) {
        Element[] elements = getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getElementCategory().equals(category)) {
                return(elements[i]);
            }
        }
        return(null);
    }

    public boolean containsElementOfCategory(String category) {
        return(getElementOfCategory(category) != null);
    }


    /**
     * Collects the assets this page depends on, including all
     * {@link Element#getDependencies dependencies}
     * from each contained {@link Element} component.
     */
    public Asset[] getDependencies(PublishContext context) {
        // Element dependencies are only available while the page has a native peer.
        assert isDisplayable() : "cannot determine dependencies without peer";

        // A set, so an asset needed by several elements is listed once.
        Set result = new HashSet();

        // The clear pixel is always a dependency.
        result.add(ApplicationFrame.getInstance().getActiveSite().getAsset(Site.CLEAR_PIXEL_PATH));


        if (backgroundAsset != null) {
            // Always include the background asset as an object on which
            // it is dependent.
            result.add(backgroundAsset);

            try {
                // Also include the background image scaled to its own size.
                ServerFile path = backgroundAsset.getBestPath();
                if (path != null) {
                    Dimension size = path.getImageSize();
                    if (size != null) {
                        // The background is also listed at its own pixel size, so that a scaled
                        // copy at that size is published.
                        result.add(context.getScaledImage(backgroundAsset, size.width, size.height));
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        Element[] elements = getElements();

        for (int i = 0; i < elements.length; i++) {
            Asset[] dependencies = elements[i].getDependencies(context);

            if (dependencies != null) {
                for (int j = 0; j < dependencies.length; j++) {
                    result.add(dependencies[j]);
                }
            }
        }

        return((Asset[]) result.toArray(new Asset[result.size()]));
    }


    /**
     * Updates this page's references to deleted or renamed assets and
     * passes the update on to all
     * {@link Element#updateAssetReferences elements}.
     */
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated)
            throws IOException {

        Set changes = new HashSet();

        // The message is built before the background asset is cleared, because it reads the old
        // asset's descriptor.
        if (deleted != null && Arrays.asList(deleted).contains(backgroundAsset)) {
            changes.add(Util.msg("update.page.background.delete", new String[] {
                getPageAsset() != null ? getPageAsset().getDescriptor() : getPageFileName(),
                backgroundAsset.getDescriptor(),
            }));
            setBackgroundImageAsset(null);
        }

        PageAsset pageAsset = getPageAsset();
        if (deleted != null && Arrays.asList(deleted).contains(pageAsset)) {
            changes.add(Util.msg("update.page.open.delete", new String[] {
                getPageAsset() != null ? getPageAsset().getDescriptor() : getPageFileName(),
            }));
        }

        // renamedSrc and renamedDest are parallel arrays. Entry i of one pairs with entry i of the
        // other, so both must be the same length. Matches use identity, not equals.
        if (renamedSrc != null) {
            for (int i = 0; i < renamedSrc.length; i++) {
                if (renamedSrc[i] == pageAsset && renamedDest[i] instanceof PageAsset) {
                    changes.add(Util.msg("update.page.open.rename", new String[] {
                        getPageAsset() != null ? getPageAsset().getDescriptor() : getPageFileName(),
                    }));
                }

                // The message reads the old background descriptor, so it is built before the new
                // asset is set.
                if (renamedSrc[i] == backgroundAsset && renamedDest[i] instanceof ImageAsset) {
                    changes.add(Util.msg("update.page.background.rename", new String[] {
                        getPageAsset() != null ? getPageAsset().getDescriptor() : getPageFileName(),
                        backgroundAsset.getDescriptor(),
                        renamedDest[i].getDescriptor(),
                    }));
                    setBackgroundImageAsset((ImageAsset) renamedDest[i]);
                }
            }
        }


        Element[] elements = getElements();
        for (int i = 0; i < elements.length; i++) {
            Set childChanges = elements[i].updateAssetReferences(deleted, renamedSrc, renamedDest, updated);
            if (childChanges != null) {
                changes.addAll(childChanges);
            }
        }

        // Only a change that produced a message marks the page modified.
        if (! changes.isEmpty()) {
            setModified(true);
        }

        return(changes);
    }


    public ImageAsset getBackgroundImageAsset() {
        return(backgroundAsset);
    }

    /**
     * The image itself is not loaded here. Clearing backgroundImage and setting the dirty flag
     * makes the next paint start loadBackground().
     */
    public void setBackgroundImageAsset(ImageAsset background) {
        this.backgroundAsset = background;
        updateBackgroundElement();
        backgroundImage = null;
        if (background != null) {
            backgroundImageDirty = true;
        }
        repaint();
    }


    /**
     * Returns a suitable background color for the specified image.
     */
    private Color getBackgroundColorForImage(Image rawImage) {
        // The image is copied into the default ARGB model when needed, so that getRGB returns a
        // real alpha byte for every pixel.
        BufferedImage image = Util.createBufferedImage(rawImage);

        if (image instanceof BufferedImage &&
            image.getColorModel() != ColorModel.getRGBdefault()) {
            // Copy the image into the default color model so that
            // getRGB(int, int) can be relied upon.
            BufferedImage copy = new BufferedImage(image.getWidth(null),
                                                   image.getHeight(null),
                                                   BufferedImage.TYPE_INT_ARGB);
            Graphics g = copy.getGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            image = copy;
        }

        final int MASK = 0xFF000000;

        for (int x = image.getWidth() - 1; x >= 0; x--) {
            for (int y = image.getHeight() - 1; y >= 0; y--) {
                int rgb = image.getRGB(x, y);
                // A single fully transparent pixel (alpha 0) is enough to keep the current
                // background colour. An image with no such pixel gets white behind it.
                if ((rgb & MASK) == 0) {
                    // If at least one pixel has a zero value for its alpha channel,
                    // we assume that the background image will be transparent.
                    return getBackground();
                }
            }
        }

        return(Color.WHITE);
    }


    /**
     * The dirty flag is cleared before the worker thread starts, so repeated paints during a load
     * do not start more loads. Nothing loads while the page is not showing, and it is retried on
     * the next paint once it is shown.
     */
    private void loadBackground() {
        if (backgroundImageDirty && isShowing()) {
            backgroundImageDirty = false;


            final ServerFile imagePath = backgroundAsset != null ? backgroundAsset.getBestPath() : null;
            if (imagePath != null) {
                // Load the image in a background thread.
                Thread thread = new Thread() {
                    /** {@inheritDoc} */
                    public void run() {
                        try {
                            // Reading the image runs off the event thread. Only the finished
                            // result is handed back to it.
                            final Image result = imagePath.getImage();

                            // Handle any error if the image is broken.
                            if (result == null) {
                                throw new FilestoreException(ServerFile.RESULT_WRONG_FILE_TYPE, "broken image");
                            }

                            final Color finalColor = getBackgroundColorForImage(result);


                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // The background may have been changed or cleared while the
                                    // image was loading. A result for an asset that is no longer
                                    // current is discarded.
                                    if (backgroundAsset != null && imagePath.equals(backgroundAsset.getBestPath())) {
                                        backgroundImage = result;
                                        // setBackground also refreshes the background element, so
                                        // the colour and the image change together.
                                        setBackground(finalColor);
                                        refreshThumbnail();
                                        repaint();
                                    }
                                }
                            });
                        }
                        catch (FilestoreException e) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                                  Util.msg("background.error.message",
                                                                           new Object[] { imagePath }),
                                                                  Util.msg("error"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                };
                thread.start();
            }
        }
    }


    /**
     * A background element exists only while there is a background image or a colour other than
     * white. Any change selects the element and deselects everything else on the page.
     */
    public void updateBackgroundElement() {
        deselectAll();

        BackgroundElement bgElement = (BackgroundElement) getElementOfType("Background");
        if (bgElement != null) {
            if (getBackgroundImageAsset() == null && getBackground().equals(Color.WHITE)) {
                // Removing it can change the selection through its listeners, so the page is
                // deselected again afterwards.
                remove(bgElement);
                deselectAll();
            }
            else {
                bgElement.setImageAsset(getBackgroundImageAsset());
                bgElement.setColor(getBackground());
                bgElement.setSelected(true);
            }
        }
        else {
            if (getBackgroundImageAsset() != null || ! getBackground().equals(Color.WHITE)) {
                bgElement = new BackgroundElement();
                bgElement.setImageAsset(getBackgroundImageAsset());
                bgElement.setColor(getBackground());
                add(bgElement);
                bgElement.setSelected(true);
            }
        }
    }


    /**
     * Sets the asset representing the file of this page.
     * 
     * @param pageAsset
     *        the PageAsset instance used to link this page in HTML; 
     *        may be {@code null} if this page is new
     */
    public void setPageAsset(PageAsset pageAsset) {
        PageAsset oldPageAsset = this.pageAsset;
        this.pageAsset = pageAsset;
        firePropertyChange(PAGE_ASSET_PROPERTY, oldPageAsset, pageAsset);
    }


    public PageAsset getPageAsset() {
        return(pageAsset);
    }


    public String getPageFileName() {
        return(pageAsset != null ? pageAsset.getName() : Util.msg("untitled"));
    }

    public String getDisplayPath() {
        return(pageAsset != null ? pageAsset.getLocalPath().toString() : Util.msg("untitled"));
    }


    /**
     * Returns the HTML <TITLE></TITLE> string used as the page
     * title.
     */
    public String getTitle() {
        return(title);
    }

    /**
     * Modifies the HTML <TITLE></TITLE> string used to define the
     * page title.
     * 
     * @param title
     *        the new page title
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Returns the HTML <META KEYWORDS="..."> value used to define the
     * page keywords.
     */
    public String getKeywords() {
        return(keywords);
    }

    /**
     * Modifies the HTML <META KEYWORDS="..." /> string used to define the
     * page keywords.
     * 
     * @param keywords
     *        the new page keywords
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }


    public String getAuthor() {
        return(author);
    }

    public void setAuthor(String author) {
        this.author = author;
    }




    public Color getTextColor() {
        return(textColor);
    }

    public void setTextColor(Color textColor) {
        Color oldTextColor = this.textColor;
        if (textColor != oldTextColor) {
            this.textColor = textColor;
            firePropertyChange(TEXT_COLOR_PROPERTY, oldTextColor, textColor);
        }
    }


    /**
     * Modifies the {@code #textFont} used as the default text font throughout this page.
     */
    public void setTextFont(Font font) {
        Font oldTextFont = this.textFont;

        // Only plain fonts are accepted. Bold or italic text is expected to come from the elements
        // themselves.
        if (font.isPlain() == false) {
            throw new IllegalArgumentException("Cannot set the font with a style other than plain");
        }

        // These setters compare instances, not values, so an equal but different object still
        // replaces the old one and fires an event.
        if (font != oldTextFont) {
            this.textFont = font;
            firePropertyChange(TEXT_FONT_PROPERTY, oldTextFont, textFont);
        }
    }

    public Font getTextFont() {
        return(this.textFont);
    }

    /**
     * Changes the family of the text font, keeping its size. A null or empty family is ignored.
     * Fires a {@code "fontFamily"} change besides the text font change.
     */
    public void setDefaultFontFamily(String fontFamily) {
        if (fontFamily == null || fontFamily.equals("")) {
            return;
        }
        String oldFontFamily = getDefaultFontFamily();
        setTextFont(new Font(fontFamily, Font.PLAIN, textFont.getSize()));
        firePropertyChange("fontFamily", oldFontFamily, fontFamily);
    }

    public String getDefaultFontFamily() {
        return(getTextFont().getName());
    }

    /**
     * Changes the size of the text font, keeping its family. Fires a {@code "fontSize"} change
     * besides the text font change.
     */
    public void setDefaultFontSize(int fontSize) {
        int oldFontSize = getDefaultFontSize();
        setTextFont(new Font(textFont.getName(), Font.PLAIN, fontSize));
        firePropertyChange("fontSize", oldFontSize, fontSize);
    }

    public int getDefaultFontSize() {
        return(getTextFont().getSize());
    }


    public Color getLinkColor() {
        return(linkColor);
    }

    public void setLinkColor(Color linkColor) {
        Color oldLinkColor = this.linkColor;
        if (linkColor != oldLinkColor) {
            this.linkColor = linkColor;
            firePropertyChange(LINK_COLOR_PROPERTY, oldLinkColor, linkColor);
        }
    }


    public Color getVisitedLinkColor() {
        return(visitedLinkColor);
    }

    public void setVisitedLinkColor(Color visitedLinkColor) {
        Color oldVisitedLinkColor = this.visitedLinkColor;
        if (visitedLinkColor != oldVisitedLinkColor) {
            this.visitedLinkColor = visitedLinkColor;
            firePropertyChange(VISITED_LINK_COLOR_PROPERTY, oldVisitedLinkColor, visitedLinkColor);
        }
    }



    /**
     * Returns the current form {@code method} used when building this web page.
     * @return
     *         the current form {@code method} used when building this web page
     *         (a free-form string such as "GET" or "POST")
     */
    public String getFormMethod() {
        return(formMethod);
    }

    /**
     * Modifies the form {@code method} used when building this web page.
     * @param method
     *        the value to use for the {@code method="..."} attribute of
     *        an HTML {@code <form></form>} tag
     */
    public void setFormMethod(String method) {
        formMethod = method;
    }


    /**
     * Returns the current form {@code action} used when building this web page.
     * @return
     *         the current form {@code action} used when building this web page
     */
    public String getFormAction() {
        return(formAction);
    }

    /**
     * Modifies the form {@code action} used when building this web page.
     * @param action
     *        the value to use for {@code action="..."} attribute of
     *        an HTML {@code <form></form>} tag
     */
    public void setFormAction(String action) {
        formAction = action;
    }

    /**
     * Returns the e-mail address the default form action sends the form data to, or null.
     */
    public HREF getFormEmail() {
        return(formEmail);
    }

    public void setFormEmail(HREF formEmail) {
        this.formEmail = formEmail;
    }

    /**
     * Returns the page shown after the default form action succeeded, or null.
     */
    public Asset getFormConfirmPage() {
        return(formConfirmPage);
    }

    public void setFormConfirmPage(Asset formConfirmPage) {
        this.formConfirmPage = formConfirmPage;
    }

    /**
     * Returns the page shown when the default form action failed, or null.
     */
    public Asset getFormErrorPage() {
        return(formErrorPage);
    }

    public void setFormErrorPage(Asset formErrorPage) {
        this.formErrorPage = formErrorPage;
    }


    /**
     * Returns the key of the template this page was made from, or null.
     */
    public String getTemplateKey() {
        return(templateKey);
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }


    /**
     * Determines whether element borders are painted on this page.
     */
    public boolean decorationsVisible() {
        return(decorationsVisible);
    }

    public void setDecorationsVisible(boolean visible) {
        decorationsVisible = visible;
        repaint();
    }


    /**
     * Waits until every element of this page has loaded its content.
     */
    public void waitFor() {
        Element[] elements = getElements();
        for (int i = 0; i < elements.length; i++) {
            elements[i].waitFor();
        }
    }


    /**
     * Returns the asset the automatic backup of this page is written to, below the hidden
     * folder of the site, or null for a page that has no file in a site.
     */
    public PageAsset getAutosavePageAsset() {
        if (! (pageAsset instanceof RelativePathAsset) || pageAsset.isSystem()) {
            return(null);
        }
        Site site = pageAsset.getSite();
        String path = Site.AUTO_PATH + "/autosave" + ((RelativePathAsset) pageAsset).getRelativePath();
        Asset result = site.getAsset(path);
        if (! (result instanceof PageAsset)) {
            result = site.createPageAsset(path);
            result.getLocalPath().getParentFile().mkdirs();
        }
        return((PageAsset) result);
    }


    /**
     * Determines whether the page holds a store product module.
     */
    public static boolean containsStoreProductElements(Page page) {
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof StoreProductElement) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Determines whether the page holds form elements outside of store product modules.
     */
    public static boolean containsTopLevelFormElements(Page page) {
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (Util.isPlainFormElement(elements[i])) {
                return(true);
            }
        }
        return(false);
    }



    public void collectAssets() throws IOException {
        Element[] elements = getElements();

        for (int i = 0; i < elements.length; i++) {
            elements[i].collectAssets();
        }
    }


    public String getExtraHeaderData(PublishContext context) {
        // A set, so a head entry that several elements need appears once in the output.
        Set uniqueHeads = new LinkedHashSet();
        Element[] elements = getElements();

        Arrays.sort(elements);      // Sort the elements into their natural order.


        for (int i = 0; i < elements.length; i++) {
            String[] elementUniqueHeads = elements[i].getPublishUniqueHeads(context);
            if (elementUniqueHeads != null) {
                for (int j = 0; j < elementUniqueHeads.length; j++) {
                    uniqueHeads.add(elementUniqueHeads[j]);
                }
            }
        }

        StringBuffer result = new StringBuffer();

        for (Iterator i = uniqueHeads.iterator(); i.hasNext(); ) {
            result.append((String) i.next());
        }

        return(result.toString());
    }



    /**
     * Returns the nearest x-coordinate relative to the
     * left margin of this page at which a gridline may be found.
     */
    public int getNearestXGridLine(int xCoordinate) {
        int gridSize = ApplicationFrame.getInstance().getGridSize();
        // Gridlines start at the margin rather than at 0. For example, with a grid of 10 and a
        // margin of 3, the offset is 3: x=17 snaps to 13 and x=19 snaps to 23.
        int xOffset = getXMargin() % gridSize;
        return(Math.round((float) (xCoordinate - xOffset) / gridSize) * gridSize + xOffset);
    }

    /**
     * Returns the nearest y-coordinate relative to
     * the top margin of this page at which a gridline may be found.
     */
    public int getNearestYGridLine(int yCoordinate) {
        int gridSize = ApplicationFrame.getInstance().getGridSize();
        int yOffset = getYMargin() % gridSize;
        return(Math.round((float) (yCoordinate - yOffset) / gridSize) * gridSize + yOffset);
    }




    protected void paintBackground(Graphics2D g, Rectangle bounds) {
        if (backgroundImage != null) {
            int backgroundWidth = backgroundImage.getWidth(null);
            int backgroundHeight = backgroundImage.getHeight(null);

            // The tiling starts at the last tile edge at or before the clip, and covers the clip
            // plus that shift. For example, with 100-pixel tiles and a clip at x=250, tiles are
            // drawn from 200.
            int xDelta = (bounds.x % backgroundWidth);
            int yDelta = (bounds.y % backgroundHeight);

            int startx = bounds.x - xDelta;
            int startY = bounds.y - yDelta;

            int endx = startx + bounds.width + xDelta;
            int endY = startY + bounds.height + yDelta;

            for (int x = startx; x < endx; x += backgroundWidth) {
                for (int y = startY; y < endY; y += backgroundHeight) {
                    g.drawImage(backgroundImage, x, y, null);
                }
            }
        }
        else if (isOpaque()) {
            // Fill in the background with our solid background color.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }


    protected void paintGrid(Graphics2D g, Rectangle bounds) {
        int xMargin = getXMargin();
        int yMargin = getYMargin();


        if (ApplicationFrame.getInstance().isGridVisible() && ! paintingThumbnail) {
            int gridSize = ApplicationFrame.getInstance().getGridSize();

            // Grid lines are aligned to the margin and drawn only inside it. For example, with a
            // margin of 1 and a grid of 10, a clip at x=35 starts the lines at 31.
            int startx = Math.max(xMargin, bounds.x - (bounds.x - xMargin) % gridSize);
            int endx = Math.min(getWidth() - xMargin - 1, startx + bounds.width + gridSize);

            int startY = Math.max(yMargin, bounds.y - (bounds.y - yMargin) % gridSize);
            int endY = Math.min(getHeight() - yMargin - 1, startY + bounds.height + gridSize);


            g.setColor(GRID_COLOR);

            for (int x = startx; x < endx; x += gridSize) {
                g.drawLine(x, startY, x, endY);
            }
            for (int y = startY; y < endY; y += gridSize) {
                g.drawLine(startx, y, endx, y);
            }
        }
    }


    protected void paintMargin(Graphics2D g, Rectangle bounds) {

        int xMargin = getXMargin();
        int yMargin = getYMargin();


        // The hatched margin strips and the dashed margin line are left out of thumbnails.
        if (! paintingThumbnail) {
            g.setPaint(MARGIN_PAINT);

            g.fillRect(0, 0, getWidth(), yMargin - 1);

            g.fillRect(0,
                       yMargin - 1,
                       xMargin - 1,
                       getHeight() - yMargin - yMargin + 3);

            g.fillRect(getWidth() - xMargin + 1,
                       yMargin - 1,
                       xMargin - 1,
                       getHeight() - yMargin - yMargin + 3);

            g.fillRect(0, getHeight() - yMargin + 1, getWidth(), yMargin - 1);


            g.setPaint(MARGIN_STROKE_PAINT);
            g.setStroke(MARGIN_STROKE);
            g.drawRect(xMargin - 1, yMargin - 1,
                       getWidth() - xMargin - xMargin + 1,
                       getHeight() - yMargin - yMargin + 1);

            // The default stroke is restored so that later drawing is not dashed.
            g.setStroke(DEFAULT_STROKE);
        }
    }


    public void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        // With no clip set, the whole page is painted.
        Rectangle bounds = g.getClipBounds();
        if (bounds == null) {
            bounds = new Rectangle(0, 0, getWidth(), getHeight());
        }


        paintBackground(g, bounds);
        paintGrid(g, bounds);
        paintMargin(g, bounds);


        // Start loading the background image if needed.
        loadBackground();
    }


    private Paint createOverlapPaint() {
        BufferedImage buffer = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = buffer.createGraphics();

        g.setColor(UIManager.getColor("Page.overlapIndicator"));

        g.drawRect(0, 0, 11, 11);

        g.dispose();

        return(new TexturePaint(buffer, new Rectangle(0, 0, 12, 12)));
    }


    public Paint getOverlapPaint() {
        if (overlapPaint == null) {
            overlapPaint = createOverlapPaint();
        }
        return(overlapPaint);
    }


    public void paint(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;


        // Borders are refreshed before the children are painted, so every element is drawn with a
        // border that matches the current selection.
        if (bordersDirty) {
            updateBorders();
        }


        super.paint(g);


        // The marquee is drawn after the children so it lies on top of them. XOR mode leaves it
        // visible over any colour.
        if (selectionMarquee != null && ! paintingThumbnail) {
            g.setColor(UIManager.getColor("Page.marqueeColor"));
            g.setXORMode(Color.WHITE);
            g.drawRect(selectionMarquee.x,
                       selectionMarquee.y,
                       selectionMarquee.width - 1,
                       selectionMarquee.height - 1);
            g.setPaintMode();
        }


        // The overlap is recomputed lazily here, using the clip so that areas being painted now
        // are not requested again.
        if (overlapRegionsDirty) {
            updateOverlapRegions(g.getClipBounds());
        }

        if (overlap != null && paintOverlapRegions && ! paintingThumbnail) {
            g.setPaint(getOverlapPaint());
            g.fill(overlap);
            g.setStroke(new BasicStroke(3.0f));
            g.setColor(UIManager.getColor("Page.overlapIndicator"));
            g.draw(overlap);
        }
    }


    public void updateBorders() {
        int count = getSelectedCount();
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (! element.isSelected()) {
                    element.setBorder(100);
                }
                else if (count == 1) {
                    // A text element in edit mode gets its own border.
                    if (element instanceof TextElement && ((TextElement) element).isEditMode()) {
                        element.setBorder(104);
                    }
                    else {
                        element.setBorder(101);
                    }
                }
                else {
                    element.setBorder(102);
                }
            }
        }
        bordersDirty = false;
    }



    /**
     * Repaints the {@code source} area unless it lies entirely within
     * the {@code subtract} area.
     */
    private void repaintDifference(Rectangle source, Rectangle subtract) {
        // Skipping regions already inside the clip stops a paint from queueing another repaint of
        // itself, which would otherwise repeat forever.
        if (subtract == null || ! subtract.contains(source)) {
            repaint(source);
        }
    }


    /**
     * Must run on the event thread, because it reads components and starts timers.
     */
    private void updateOverlapRegions(Rectangle paintBounds) {
        assert SwingUtilities.isEventDispatchThread() : "not in event dispatch thread";


        // The old overlap bounds are repainted first so that the previous highlight is erased even
        // when the overlap shrinks or disappears.
        if (overlap != null) {
            Rectangle bounds = overlap.getBounds();
            // The bounds are grown by one pixel up and left and three pixels wider and taller, so
            // the repaint covers the 3-pixel outline drawn around the overlap in paint().
            bounds.x--;
            bounds.y--;
            bounds.width += 3;
            bounds.height += 3;

            // Passing the bounds now being painted avoids asking for a repaint that the current
            // paint already covers.
            repaintDifference(bounds, paintBounds);
        }


        Area overlapArea = null;

        // Note that this routine is quadratic on the number of elements.
        for (int i = 0; i < getComponentCount(); i++) {
            Component c1 = getComponent(i);
            if (c1.isVisible() && c1 instanceof Element) {
                Element e1 = (Element) c1;
                Rectangle bounds1 = e1.getElementBounds();
                // Each unordered pair is tested once, starting j after i.
                for (int j = i + 1; j < getComponentCount(); j++) {
                    Component c2 = getComponent(j);
                    if (c2.isVisible() && c2 instanceof Element) {


                        Element e2 = (Element) c2;

                        // A pair counts as overlapping only if at least one of the two elements
                        // cannot be overlapped. Hidden components and components that are not
                        // elements never count.
                        if (! (e1.isOverlappable() && e2.isOverlappable())) {
                            Rectangle bounds2 = e2.getElementBounds();

                            if (bounds1.intersects(bounds2)) {
                                Area intersection = new Area(bounds1.intersection(bounds2));

                                if (overlapArea == null) {
                                    overlapArea = intersection;
                                }
                                else {
                                    overlapArea.add(intersection);
                                }
                            }
                        }
                    }
                }
            }
        }

        overlap = overlapArea;
        overlapRegionsDirty = false;
        if (overlap != null) {
            Rectangle bounds = overlap.getBounds();
            bounds.x--;
            bounds.y--;
            bounds.width += 3;
            bounds.height += 3;

            // Each new overlap restarts the blink cycle in its visible phase, so a change is shown
            // at once.
            overlapBlinkTimer.restart();
            paintOverlapRegions = true;

            repaintDifference(bounds, paintBounds);
        }
        else {
            overlapBlinkTimer.stop();
        }
    }


    /**
     * Returns the areas within which non-overlappable elements on this
     * page overlap, recomputing them on the event dispatch thread first
     * if they are out of date.
     * 
     * @see #updateOverlapRegions
     */
    public Shape getOverlapRegions() {
        // Safe to call from any thread. The overlap is recomputed on the event thread before it is
        // returned.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                if (overlapRegionsDirty) {
                    updateOverlapRegions(null);
                }
            }
        });
        return(overlap);
    }


    public void reportOverlapException(OverlapException e) {
        reportOverlapException(e, Util.msg("save.error.overlap", new Object[] { getPageAsset().getLocalPath() }));
    }

    /**
     * Shows the overlap with the given message.
     */
    public void reportOverlapException(OverlapException e, String message) {
        // The page is made active and scrolled to the overlap before the message appears, so the
        // user can see the problem.
        PageContainer container = (PageContainer) SwingUtilities.getAncestorOfClass(pageContainerClass != null ? pageContainerClass : (pageContainerClass = classForName("com.yahoo.sitebuilder.PageContainer")), this);
        if (container != null) {
            container.setActivePage(this);
        }
        scrollRectToVisible(e.getOverlapRegions().getBounds());
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      message,
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
    }


    void selectedElementsUpdated() {
        bordersDirty = true;
        // The old value is null, so the event is always delivered even when the selection looks
        // unchanged.
        firePropertyChange(SELECTED_ELEMENTS_PROPERTY, null, getSelectedElements());
        repaint();
    }


    /**
     * Returns the extent of the visible elements on this page.
     * 
     * @return
     *         a {@link Dimension} reaching to the right and bottom edges
     *         of the visible elements
     */
    public Dimension getContentDimensions() {
        // Only visible elements count here, unlike getMinimumSize(), which measures every element
        // and ignores insets.
        int width = 0;
        int height = 0;

        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof Element) {
                Element element = (Element) c;
                if (element.isVisible()) {
                    Rectangle bounds = element.getElementBounds();
                    width = Math.max(width, bounds.x + bounds.width);
                    height = Math.max(height, bounds.y + bounds.height);
                }
            }
        }

        return new Dimension(width, height);
    }


    public static Paint createMarginPaint() {
        BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = image.createGraphics();

        g.setColor(new Color(204, 204, 204));
        g.drawLine(11, 0, 0, 11);


        g.dispose();

        return(new TexturePaint(image, new Rectangle(0, 0, 12, 12)));
    }


    /**
     * Creates and returns a snapshot of this page as an image.
     * 
     * @return
     *         a minified version of this document
     */
    public BufferedImage createThumbnail() {
        return(createThumbnail(Util.THUMBNAIL_WIDTH, Util.THUMBNAIL_HEIGHT));
    }

    /**
     * @see #createThumbnail
     */
    public BufferedImage createThumbnail(final int width, final int height) {
        final BufferedImage[] thumbnail = new BufferedImage[1];

        // Painting runs on the event thread. paintingThumbnail suppresses the grid, margin,
        // marquee and overlap while print() draws the page.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    paintingThumbnail = true;

                    Dimension content = getContentDimensions();


                    // Use the full page width and a height following the
                    // thumbnail's aspect ratio, limited to the page height.
                    content.width = getWidth();
                    // The full page width is used, and the height follows the thumbnail's aspect
                    // ratio, at least the content height plus 12 and at most the page height. For
                    // example, a 150x175 thumbnail of a 760-wide page with 400 pixels of content
                    // gives 760x886, a scale of about 0.197, and a 150x174 image.
                    content.height = Math.min(getHeight(), Math.max(content.height + 12, (int) ((float) height / width * content.width)));


                    float scale = Math.min((float) width / content.width,
                                           (float) height / content.height);


                    // The result is never smaller than 5x5 pixels.
                    int finalWidth  = Math.max((int) (content.width * scale), 5);
                    int finalHeight = Math.max((int) (content.height * scale), 5);

                    BufferedImage result = new BufferedImage(finalWidth,
                                                             finalHeight,
                                                             BufferedImage.TYPE_INT_RGB);

                    Graphics2D g = result.createGraphics();

                    g.setTransform(AffineTransform.getScaleInstance(scale, scale));

                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    print(g);

                    g.setTransform(new AffineTransform());


                    // Draw a border around the thumbnail.
                    g.setColor(UIManager.getColor("controlDkShadow"));
                    g.drawRect(0, 0, finalWidth - 1, finalHeight - 1);


                    g.dispose();
                    thumbnail[0] = result;
                }
                finally {
                    // Reset in finally, so a failed thumbnail does not leave the page painting in
                    // thumbnail mode.
                    paintingThumbnail = false;
                }
            }
        });

        return(thumbnail[0]);
    }

    public boolean isThumbnailPaintMode() {
        return(paintingThumbnail);
    }


    /**
     * When a marquee ends, every visible element whose component bounds touch it is selected, and
     * the marquee area is repainted to erase it.
     */
    private void clearSelectionRect() {
        if (selectionMarquee != null) {
            Rectangle oldRect = selectionMarquee;

            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                if (c.isVisible() &&
                    c instanceof Element &&
                    c.getBounds().intersects(selectionMarquee)) {
                    ((Element) c).setSelected(true);
                }
            }

            selectionMarquee = null;
            repaint(oldRect);
        }
    }


    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);


        if (e.isPopupTrigger()) {
            requestFocus();
            showPopupMenu(e.getX(), e.getY());
        }
        else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            mousePressed(e);
        }
        else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            clearSelectionRect();
        }
        else if (e.getID() == MouseEvent.MOUSE_ENTERED) {
            ApplicationFrame.getInstance().setStatusBarCoordinates(e.getX(), e.getY());
            ApplicationFrame.getInstance().setStatusBarMessage(null);
        }
        else if (e.getID() == MouseEvent.MOUSE_EXITED) {
            ApplicationFrame.getInstance().clearStatusBarCoordinates();
        }
    }


    /**
     * Handles a mouse press that is no popup trigger.
     */
    protected void mousePressed(MouseEvent e) {
        // A new press first completes any marquee still open, then clears the selection.
        clearSelectionRect();
        requestFocus();

        deselectAll();

        // Start a selection marquee.
        if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
            selectionAnchor = new Point(e.getX(), e.getY());
            selectionMarquee = new Rectangle(e.getX(), e.getY(), 0, 0);
        }
    }


    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);

        if (e.getID() == MouseEvent.MOUSE_DRAGGED && selectionMarquee != null) {
            Rectangle oldRect = (Rectangle) selectionMarquee.clone();

            // The rectangle is built from the anchor to the pointer whichever way the drag goes.
            // The union with the old rectangle is repainted so that the previous outline is
            // erased.
            selectionMarquee.x = Math.min(selectionAnchor.x, e.getX());
            selectionMarquee.y = Math.min(selectionAnchor.y, e.getY());

            selectionMarquee.width = Math.abs(e.getX() - selectionAnchor.x);
            selectionMarquee.height = Math.abs(e.getY() - selectionAnchor.y);

            scrollRectToVisible(new Rectangle(e.getX() - DRAG_SCROLL_MARGIN, e.getY() - DRAG_SCROLL_MARGIN, DRAG_SCROLL_MARGIN * 2, DRAG_SCROLL_MARGIN * 2));

            repaint(oldRect.union(selectionMarquee));
        }
        else if (e.getID() == MouseEvent.MOUSE_MOVED) {
            ApplicationFrame.getInstance().setStatusBarCoordinates(e.getX(), e.getY());
        }
    }


    public UndoManager getUndoManager() {
        return(undoManager);
    }


    public UndoableEditListener getTextUndoManager() {
        return(textUndoManager);
    }


    public void delayedRequestFocus() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
            }
        });
    }


    public void flatten() {
        Element[] elements = getElements();
        Element[] newElements = flatten(elements);

        // All elements are removed before any are added back. Each removal and addition goes
        // through processRemove and processAdd.
        for (int i = 0; i < elements.length; i++) {
            remove(elements[i]);
        }

        for (int i = 0; i < newElements.length; i++) {
            add(newElements[i]);
        }
    }


    public Element[] flatten(Element[] elements) {
        List result = new ArrayList();

        for (int i = 0; i < elements.length; i++) {
            result.addAll(Arrays.asList(flatten(elements[i])));
        }

        return((Element[]) result.toArray(new Element[result.size()]));
    }

    /**
     * Children of a group are positioned relative to the group. Copies are shifted by the group's
     * origin, and nested groups are flattened recursively. The group's own children are left
     * untouched.
     */
    public Element[] flatten(Element element) {
        if (element instanceof GroupElement) {
            Rectangle bounds = element.getElementBounds();
            Element[] result = ((GroupElement) element).getElements();

            for (int i = 0; i < result.length; i++) {
                result[i] = (Element) result[i].clone();
                result[i].setLocation(result[i].getX() + bounds.x, result[i].getY() + bounds.y);
            }

            return(flatten(result));
        }

        return(new Element[] { element });
    }



    public String getHtmlBefore() {
        return(htmlBefore);
    }

    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = htmlBefore;
    }


    public String getHtmlInside() {
        return(htmlInside);
    }

    public void setHtmlInside(String htmlInside) {
        this.htmlInside = htmlInside;
    }


    public String getHtmlAfter() {
        return(htmlAfter);
    }

    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }



    public Object clone() {
        // Starts from a default-sized page, and only the preferred size is copied. Undo history,
        // listeners and window links are not carried over.
        Page result = new Page();

        result.setPreferredSize(getPreferredSize());


        result.pageAsset = pageAsset;
        result.modifiedSinceLastSave = modifiedSinceLastSave;
        result.modifiedSinceLastPreview = modifiedSinceLastPreview;

        result.centered = centered;
        result.title = title;
        result.keywords = keywords;
        result.author = author;
        result.textColor = textColor;
        result.linkColor = linkColor;
        result.visitedLinkColor = visitedLinkColor;

        result.textFont = textFont;

        result.formMethod = formMethod;
        result.formAction = formAction;
        result.formEmail = formEmail;
        result.formConfirmPage = formConfirmPage;
        result.formErrorPage = formErrorPage;
        result.templateKey = templateKey;

        result.htmlBefore = htmlBefore;
        result.htmlInside = htmlInside;
        result.htmlAfter = htmlAfter;


        result.backgroundImageDirty = backgroundImageDirty;
        result.backgroundImage = backgroundImage;
        result.backgroundAsset = backgroundAsset;


        result.bordersDirty = true;
        result.overlapRegionsDirty = true;





        // Margins are set before the elements are added, so the validation they trigger runs on an
        // empty page.
        result.setXMargin(getXMargin());
        result.setYMargin(getYMargin());


        // Add a copy of each element.
        Element[] elements = getElements();
        for (int i = 0; i < elements.length; i++) {
            // Each element is cloned, so the two pages never share an element.
            result.add((Element) elements[i].clone());
        }


        return(result);
    }


    /**
     * Inserts the specified {@link NavbarElement} into this page, at the
     * location of a navbar placeholder if there is one.
     * 
     * @param navbar
     *        the {@code NavbarElement} to insert
     */
    public void insertNavbar(NavbarElement navbar) {
        navbar.getElementSize();

        stopUndoListening();

        try {
            Point location = null;

            // Replace any navbar placeholders, taking over the location of one.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                if (getComponent(i) instanceof NavbarPlaceholderElement) {
                    location = ((Element) getComponent(i)).getElementLocation();
                    remove(i);
                }
            }


            // Without a placeholder, the navbar asset's default location is used, or else the
            // top-left margin.
            if (location == null) {
                if (navbar.getNavbarPage() != null && navbar.getNavbarPage().getNavbarAsset().getDefaultLocation() != null) {
                    location = navbar.getNavbarPage().getNavbarAsset().getDefaultLocation(); 
                }
                else {
                    location = new Point(getXMargin(), getYMargin());
                }
            }


            insertElement(navbar, location.x, location.y, false);


            scrollRectToVisible(navbar.getBounds());
            validateElementLocations();


            // One compound edit covers the placeholder removal, the insertion and the validation.
            getUndoManager().addEdit(new InsertEdit(this, new Element[] { navbar }, null, new int[] { getPosition(navbar) }));
        }
        finally {
            getUndoManager().addEdit(startUndoListening());
        }
    }


    public boolean isOpen() {
        return(isDisplayable());
    }



    private void shiftOverlapElements(NavbarElement navbar, Rectangle location) {
        Dimension dim = navbar.getPreferredSize();
        Element[] elements = getElements();

        int shiftWidth = 0;
        int shiftHeight = 0;
        if (navbar.getOrientation() == SwingConstants.VERTICAL) {
            shiftWidth = dim.width + 3;  // This should be the width of the navbar with padding.
        }
        else {
            shiftHeight = dim.height + 3; // same thing, this shift the elements down by the pixels of the height of the navbar.
        }

        //loop through all elements, and shift any intersecting with the threshold.
        for (int i = 0; i < elements.length; i++) {
            Rectangle rec = SwingUtilities.computeIntersection(location.x, location.y, location.width, location.height, elements[i].getElementBounds());
            if (rec.width != 0 || rec.height != 0) {
                Rectangle originalBounds = elements[i].getElementBounds();
                elements[i].setElementLocation(originalBounds.x + shiftWidth, originalBounds.y + shiftHeight);
                ChangeBoundsEdit edit = new ChangeBoundsEdit(elements[i], originalBounds, elements[i].getElementBounds());
                getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     * Loads the class of the given {@code name}.
     * @param name
     *        the name of the class to load
     * @return
     *         the class of the given {@code name}
     * @throws NoClassDefFoundError
     *         if the requested class was not found
     */
    static Class classForName(String name) {
        // A ClassNotFoundException is rethrown as NoClassDefFoundError, with the original kept as
        // its cause.
        try {
            try {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        }
        catch (Throwable t) { throw sneakyThrow(t); }
    }
    /**
     * The unchecked cast lets any Throwable be rethrown unchanged without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }




    private class PageEffectsPanel extends JPanel
                                   implements Scrollable {

        private static final int H_GAP = 5;

        private static final int V_GAP = 2;


        private final AdvancedLabel emptyMessage;



        public PageEffectsPanel() {
            super(new FlowLayout(FlowLayout.LEFT, H_GAP, V_GAP));

            enableEvents(AWTEvent.MOUSE_EVENT_MASK);

            emptyMessage = new AdvancedLabel(Util.msg("page.effects.none"), SwingConstants.CENTER) {
                // setUI runs again whenever the look and feel changes, so the colour and font are
                // reapplied here each time.
                public void setUI(LabelUI ui) {
                    super.setUI(ui);

                    setAntialiased(true);
                    setForeground(UIManager.getColor("controlShadow"));
                    setFont(new Font(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
                                     Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
                                     Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
                }
            };

            setDropTarget(new DropTarget(this, createDropTargetListener()));
        }


        public void setUI(PanelUI ui) {
            super.setUI(ui);

            setBackground(UIManager.getColor("window"));
        }

        public void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);

            if (e.isPopupTrigger()) {
                requestFocus();
                showPopupMenu(this, e.getX(), e.getY());
            }
            else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // Clicking an empty part of the effects panel clears the selection on the page.
                deselectAll();
            }
        }


        /**
         * Dynamically resizes this component depending on the number of
         * page effect elements that have been added.
         * {@inheritDoc}
         */
        public Dimension getPreferredSize() {
            // Mimics the FlowLayout wrapping at the current width to find the height needed for
            // all icons. It is never less than 70, the height of the viewport.
            Dimension preferredSize = new Dimension(getWidth(), 0);

            int effectiveWidth = preferredSize.width - H_GAP - 6;
            int height = 7;

            int rowHeight = 0;
            int remainingWidth = effectiveWidth;

            for (int i = 0; i < getComponentCount(); i++) {
                Dimension componentSize = getComponent(i).getPreferredSize();

                // An icon that does not fit in the remaining width starts a new row. The row's
                // height plus the vertical gap is then added.
                if (remainingWidth > componentSize.width) {
                    remainingWidth -= componentSize.width + H_GAP;
                }
                else {
                    height += rowHeight + V_GAP;
                    rowHeight = 0;
                    remainingWidth = effectiveWidth - componentSize.width - H_GAP;
                }
                rowHeight = Math.max(rowHeight, componentSize.height);
            }

            height += rowHeight;

            preferredSize.height = Math.max(70, height);


            return preferredSize;
        }


        /** {@inheritDoc} */
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(300, 70);
        }

        /** {@inheritDoc} */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 65;
        }

        /** {@inheritDoc} */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        /** {@inheritDoc} */
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width makes the icons wrap into rows. The height is not
            // tracked, so the panel scrolls vertically.
            return true;
        }

        /** {@inheritDoc} */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }



        /** {@inheritDoc} */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // The empty message is never added as a child. It is painted directly over the panel
            // only while there are no icons.
            if (getComponentCount() == 0) {
                emptyMessage.setBounds(getBounds());
                emptyMessage.print(g);
            }
        }
    }
}
