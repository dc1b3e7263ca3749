package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.navbar.ImageCreatingDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.navbar.NavbarPropertiesDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NavbarPage extends Page {

  public static final int    MAX_GAP              = 1000;
  public static final int    MAX_XTEXTMARGIN      = 1000;
  public static final int    MAX_YTEXTMARGIN      = 1000;
  public static final String NAVBAR_ASSET_PROPERTY = "navbarAsset";
  public static final int    NAVBAR_BUILDER_EDITOR = 1;
  public static final int    NAVBAR_DIALOG_EDITOR  = 0;
  public static final String BEGIN_EXCLUDE      = "<!--$begin exclude$-->";
  public static final int    DEFAULT_WIDTH      = 100;
  public static final int    DEFAULT_HEIGHT     = 100;
  public static final Dimension MINIMUM_DIMENSION = new Dimension(100,100);
  public static final int    DEFAULT_X_MARGIN   = 0;
  public static final int    DEFAULT_Y_MARGIN   = 0;

  public static final int    COLUMN_LAYOUT      = 1;
  public static final int    ROW_LAYOUT         = 0;

  public static final int    DEFAULT_X_TEXT_MARGIN   = 3;
  public static final int    DEFAULT_Y_TEXT_MARGIN   = 0;
  public static final int    DEFAULT_GAP             = 0;

  private static final Insets DEFAULT_BUTTON_MARGIN = new Insets( 1, 1, 1, 1 );

  /** Image specified by navbar is used as link */
  public static final int IMAGE_AS_LINK   = 1;

  /** Image specified by navbar is used as image */
  public static final int IMAGE_AS_BUTTON = 0;

  //dashed stroke for the insertion point
  private static int      DASH_LENGTH   = 3;
  private static int      DASH_SPACING  = 5;

  private static Icon     backIcon  = Util.getIcon("Back.gif");
  private static Icon     nextIcon  = Util.getIcon("Next.gif");
  private static Icon     upIcon    = Util.getIcon("Up.gif");
  private static Icon     downIcon  = Util.getIcon("Down.gif");

  /**
   * The dash pattern draws 3 px and skips 5 px, a period of 8. The phase 3 + 5 - 1 = 7 starts the
   * line on the last pixel of a gap, so the first dash begins one pixel in.
   */
  BasicStroke             stroke        = new BasicStroke( 2.0f, BasicStroke.CAP_BUTT,
                                                           BasicStroke.JOIN_MITER, 10.0f,
                                                           new float[]{ DASH_LENGTH, DASH_SPACING },
                                                           DASH_LENGTH + DASH_SPACING - 1 );

  /**
   * The gap between the different navbar buttons.
   */
  private int               gap                   = DEFAULT_GAP;

  /**
   * Used for defining column layout or row layout for navbar page. It has only two values,
   * ROW_LAYOUT (0) and COLUMN_LAYOUT (1). Initially it is COLUMN_LAYOUT.
   */
  private int                  columnLayout          = COLUMN_LAYOUT;

  /**
   * Left and right margin between text and rectangle of navbar button.
   */
  private int               xTextMargin           = DEFAULT_X_TEXT_MARGIN;

  /**
   * Top and bottom margin between text and rectangle of navbar button
   */
  private int               yTextMargin           = DEFAULT_Y_TEXT_MARGIN;

  /**
   * Default active image for navbar theme. When a navbar theme is selected, all navbar items in
   * that navbar use the images in that navbar theme.
   */
  private ImageAsset        defaultActiveImage;

  /**
   * Default inactive image for navbar theme.
   */
  private ImageAsset        defaultInactiveImage;

  /**
   * Default mouse over image for navbar theme.
   */
  private ImageAsset        defaultMouseOverImage;

  /**
   * defines whether a navbar item is eligible for editing
   */
  private boolean           editable              = true;

  /**
   * defines currently selected theme
   */
  private DirectoryAsset    theme;

  /**
   * Font style of text in text button.
   */
  private int               fontStyle             = Font.PLAIN;

  /**
   * Defines whether font style of text in navbar button is bold.
   */
  private boolean           bold                  = false;

  /**
   * Defines whether font style of text in navbar button is italic.
   */
  private boolean           italic                = false;

  /**
   * Defines whether font style of text in navbar button is underlined.
   */
  private boolean           underline             = false;

  /**
   * A value to disable catching propertychange events.
   */
  private boolean           ignoreSelectionEvent  = false;

  /**
   * Holds the Component objects added to the navbar page in display order, which is kept
   * separately from the order of the page's components.
   */
  private List<Component>          listOfElements        = new ArrayList<Component>();

  /**
   * Accepts dropping assets, files and navbar buttons into navbar page.
   */
  private DropTargetListener dropTargetListener        = null;

  /**
   * The class which holds information about navbar page, on the other hand it holds navbar
   * persistent asset too.
   */
  private NavbarAsset       navbar;

  /**
   * Defines whether borders of navbar buttons in navbar page are visible or not.
   */
  private boolean           paintBorder           = true;

  /**
   * Used for only in graphical editor. Holds the points where we can add new navbar button.
   */
  private HashMap<Point,Dimension>    insertionPoints       = new HashMap<Point,Dimension>();

  /**
   * Used for only in graphical editor. Defines the point where the insertion point is.
   */
  private Point             paintInsertionPoint   = null;

  /**
   * Defines whether elements of navbar page is used as link or image.
   */
  private int               useAsLink             = IMAGE_AS_LINK;

  private boolean            ignoreUpdatePositionEvent = false;

  /**
   * It can be 0 or 1. If it is 1 it means this navbar page is opened in new editor. Otherwise
   * opened in normal editor.
   */
  private int               editorType = 0;

  /**
   * Ignore update shift events
   */
  private boolean ignoreUpdateReorderButtons = false;

  public static int navbarPageCount = 0;

  /**
   * Both shift actions need a selected element, since getSelectedElements()[0] throws when nothing
   * is selected. updateReorderButtons enables them only while exactly one element is selected. The
   * element is moved and reselected first, then the move is recorded as a ZOrderEdit holding its
   * old and new display index.
   */
  Action minusAction =
      new AbstractAction()
      {
        public void actionPerformed( final ActionEvent e)
        {
          Element element = getSelectedElements()[0];
          int oldIndex = getIndexOf(element);
          int newIndex = oldIndex-1;
          if (newIndex < 0) return;
          setElementPosition(element, newIndex);
          element.requestFocus();
          element.setSelected(true);

          // Create an undo entry
          ZOrderEdit undo = new ZOrderEdit( element, oldIndex, newIndex );
          undo.setPresentationName( Util.msg( "presentation.name.navbar.position.change" ) );
          getUndoManager().addEdit( undo );
        }
      };

  Action plusAction =
      new AbstractAction()
      {
        public void actionPerformed( final ActionEvent e)
        {
          Element element = getSelectedElements()[0];
          int oldIndex = getIndexOf(element);
          int newIndex = oldIndex+1;
          // Only the lower end is checked here. The upper end relies on the plus button being
          // disabled on the last element; at newIndex equal to the list size, setElementPosition
          // would take its append branch.
          if (newIndex < 0) return;
          setElementPosition(element, newIndex);
          element.setSelected(true);
          element.requestFocus();

          // Create an undo entry
          ZOrderEdit undo = new ZOrderEdit( element, oldIndex, newIndex );
          undo.setPresentationName( Util.msg( "presentation.name.navbar.position.change" ) );
          getUndoManager().addEdit( undo );
        }
      };

  JButton shiftMinus = new JButton(minusAction);
  JButton shiftPlus = new JButton(plusAction);

  /**
   * One timer is shared by all navbar pages and started once when the class loads. Every 200 ms it
   * advances the selection animation of the selected elements on whichever page is active in the
   * NavbarFrame. It does nothing while there is no frame or no active page.
   */
  private static Timer strokePhaseTimer = new Timer( 200, new ActionListener()
                                                    {
                                                      public void actionPerformed(ActionEvent e)
                                                      {
                                                        if (NavbarFrame.getInstance() == null ) return;
                                                        Page page = NavbarFrame.getInstance().getActivePage();
                                                        if (page != null)
                                                        {
                                                          Element elements[] = page.getSelectedElements();
                                                          if ( elements != null )
                                                            for ( int i = 0; i < elements.length; i++ )
                                                              elements[i].nextSelectionAnimationFrame();
                                                        }
                                                      }
                                                    } );

  static {
    strokePhaseTimer.start();
  }

  public NavbarPage() {
    super( DEFAULT_WIDTH, DEFAULT_HEIGHT );

    if ( navbarPageClass == null )
    {
      navbarPageClass = loadClass( "com.yahoo.sitebuilder.NavbarPage" );
    }

    // The lazily loaded class object serves as the lock, so the instance count is changed under
    // one monitor both here and in finalize.
    synchronized ( navbarPageClass )
    {
      System.out.println("NavbarPages in memory: " + (++navbarPageCount));
    }
    // The shift buttons do not take focus, so clicking them leaves focus with the selected
    // element, which the actions also request.
    shiftMinus.setMargin( DEFAULT_BUTTON_MARGIN );
    shiftMinus.setFocusable(false);
    shiftPlus.setMargin( DEFAULT_BUTTON_MARGIN );
    shiftPlus.setFocusable(false);
    addPropertyChangeListener(propertyChangeListener);
    setBorder(BorderFactory.createEmptyBorder( 0, 0, 0, 0 ));
    setLayout(layout);
  }

  /**
   * Counterpart of the constructor's count: each finalized page lowers navbarPageCount by one.
   */
  public void finalize() {
    super.finalize();

    if ( navbarPageClass == null )
    {
      navbarPageClass = loadClass( "com.yahoo.sitebuilder.NavbarPage" );
    }
    synchronized ( navbarPageClass )
    {
      System.out.println("NavbarPages in memory: " + (--navbarPageCount));
    }
  }

  /**
   * Every child must be a NavbarButton; any other component makes the cast throw
   * ClassCastException.
   */
  public void registerDraggable() {
    for (int i=0;i<getComponentCount();i++) {
      NavbarButton item = (NavbarButton)getComponent(i);
      item.registerDraggable();
    }
  }

  /** Besides the dependencies of the page, this page depends on its NavbarAsset and,
      if present, the thumbnail of that NavbarAsset. */
  public Asset[] getDependencies(PublishContext context)
  {
    // The result grows by one slot for the navbar asset, and by one more when the site holds its
    // thumbnail. Three dependencies from the page thus give four or five.
    Asset result[] = super.getDependencies(context);

    if (getNavbarAsset() != null) {
      Asset result2[] = new Asset[ result.length + 1 ];
      System.arraycopy( result, 0, result2, 0, result.length );
      result = result2;
      result[result.length - 1] = getNavbarAsset();

      Asset thumbnail = getNavbarAsset().getSite().getAsset(getNavbarAsset().getThumbnailPath());
      if (thumbnail != null) {
        result2 = new Asset[ result.length + 1 ];
        System.arraycopy( result, 0, result2, 0, result.length );
        result = result2;
        result[result.length - 1] = thumbnail;
      }
    }

    return result;
  }

  /**
   * Creates a navbar button and returns it. Sets all properties of new navbar button according to
   * current properties of navbar page.
   *
   * @return A newly created navbar button object.
   */
  public NavbarButton createNavbarButton()
  {
    NavbarButton navbarItem = new NavbarButton();
    navbarItem.setEditable(isEditable());
    navbarItem.setActiveImageAsset(getDefaultActiveImage());
    navbarItem.setInactiveImageAsset(getDefaultInactiveImage());
    navbarItem.setMouseOverImageAsset(getDefaultMouseOverImage());
    navbarItem.setYTextMargin(getYTextMargin());
    navbarItem.setXTextMargin(getXTextMargin());
    navbarItem.setBold(isBold());
    navbarItem.setItalic(isItalic());
    navbarItem.setUnderline(isUnderline());
    return navbarItem;
  }

  /**
   * Sets navbar asset of navbar page to given navbar asset, then fire property changed event to
   * inform listeners about navbar asset property is changed.
   *
   * @param asset New navbar asset of navbar page which will be set.
   */
  public void setNavbarAsset(NavbarAsset asset) {
    NavbarAsset oldNavbarAsset  = navbar;
    navbar  = asset;
    // Listeners get the old and new asset under NAVBAR_ASSET_PROPERTY. No event is sent when both
    // are non-null and equal.
    firePropertyChange(NAVBAR_ASSET_PROPERTY,oldNavbarAsset,navbar);
  }

  /**
   * Returns navbar asset of navbar page.
   *
   * @return Navbar asset of navbar page.
   */
  public NavbarAsset getNavbarAsset()
  {
    return navbar;
  }

  /**
   * Asks navbar page to give the name it has if it has navbar asset.
   *
   * @return Name of navbar asset if it has one, "Untitled" otherwise.
   */
  public String getPageFileName()
  {
    return navbar != null ?     navbar.getName() : Util.msg("untitled");
  }

  /**
   * Sets the gap of elements in navbar page to specified value, this value must be positive
   * otherwise it is set to zero and revalidates.
   *
   * @param gap New gap of navbar elements in navbar page.
   */
  public void setGap( int gap )
  {
    // Negative gaps are clamped to 0. There is no upper bound here, so MAX_GAP is not applied by
    // this setter.
    if (gap < 0)
      gap = 0;
    this.gap = gap;
    revalidate();
  }

  /**
   * Returns defined gap between elements (navbar button) in navbar page.
   *
   * @return Gap between elements (navbar button) in navbar page.
   */
  public int getGap()
  {
    return gap;
  }

  /**
   * Sets the column layout of navbar page to specified value. Column layout value only can be one
   * of the values, COLUMN_LAYOUT (1) or ROW_LAYOUT (0). After the layout is set to specified value,
   * re-layouts the whole component and calls update reorder buttons.
   *
   * @param columnLayout New column layout of navbar page. Value can be only one of ROW_LAYOUT (0),
   *          COLUMN_LAYOUT (1)
   */
  public void setColumnLayout(int columnLayout)
  {
    this.columnLayout = columnLayout;

    // The non-zero value is always set first. GridLayout rejects rows and columns both being zero,
    // and the other order would produce that state briefly. Rows 1 with columns 0 put every button
    // in one row; columns 1 with rows 0 put them in one column. Any value other than ROW_LAYOUT is
    // handled as column layout.
    if (columnLayout == ROW_LAYOUT)
    {
      layout.setRows(1);      layout.setColumns(0);
    } else
    {
      layout.setColumns(1);
      layout.setRows(0);
    }

    revalidate();
    updateReorderButtons();
  }

  /**
   * Returns column layout of navbar page. Either value is 0 or 1. 0 represents row layout, 1
   * represents column layout. Initially the value is 1.
   *
   * @return Column layout of navbar page.
   */
  public int getColumnLayout()
  {
    return columnLayout;
  }

  /**
   * Sets the margin between text of navbar button and rectangle. A value less than zero is set to
   * zero. Every navbar button whose x text margin equals the old x text margin of the navbar page
   * gets the new value. At the end revalidates.
   * 
   * @param x New x text margin for navbar buttons in navbar page.
   */
  public void setXTextMargin(int x )
  {
    if (x < 0)
      x = 0;

    // The old default is read before the field changes. Buttons whose margin still equals it
    // follow the new default; buttons given their own margin keep it. Example: changing the
    // default from 3 to 5 moves buttons at 3 to 5 and leaves a button at 8 unchanged.
    int old = getXTextMargin();
    xTextMargin = x;

    Element[] allElements = getElements();

    for (int i = 0; i < allElements.length; i++)
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.getXTextMargin() == old)
          item.setXTextMargin(x);
      }
    revalidate();
  }

  /**
   * Return the default margin between text and rectangle of navbar button in navbar page
   * 
   * @return Margin between text and rectangle of navbar button.
   */
  public int getXTextMargin()
  {
    return xTextMargin;
  }

  /**
   * Sets the y margin between text of navbar button and rectangle. A value less than zero is set
   * to zero. Every navbar button whose y text margin equals the old y text margin of the navbar
   * page gets the new value. At the end revalidates.
   * 
   * @param y New y text margin for navbar buttons in navbar page.
   */
  public void setYTextMargin(int y)
  {
    if (y < 0)
      y = 0;

    // Same rule as the x margin: only buttons still at the old default follow.
    int old = getYTextMargin();
    yTextMargin = y;

    Element[] allElements = getElements();

    for (int i = 0; i < allElements.length; i++)
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.getYTextMargin() == old)
          item.setYTextMargin(y);
      }

    revalidate();
  }

  /**
   * Return the default y text margin of navbar button in navbar page.
   * 
   * @return Y text margin of navbar page.
   */
  public int getYTextMargin() 
  {
    return yTextMargin;
  }

  /**
   * Sets default active image asset of navbar page to specified image asset. If active image
   * asset of navbar item equals to navbar page's old default active image asset, changes that
   * navbar item's active image asset to the new default active image asset.
   * 
   * @param image New default active image asset of navbar page.
   */
  public void setDefaultActiveImage(ImageAsset image)
  {
    // Images are compared by reference. When the old default was null, buttons without an active
    // image also receive the new one.
    ImageAsset old = getDefaultActiveImage();
    defaultActiveImage = image;

    Element[] allElements = getElements();

    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.getActiveImageAsset() == old)
          item.setActiveImageAsset(image);
      }
    }
  }

  /**
   * Returns default active image of existing navbar page.
   * 
   * @return Default active image of navbar page.
   */
  public ImageAsset getDefaultActiveImage() 
  {
    return defaultActiveImage;
  }

  /**
   * Sets default inactive image asset of navbar page to specified image asset. If inactive image
   * asset of navbar item equals to navbar page's old default inactive image asset, changes that
   * navbar item's inactive image asset to the new default inactive image asset.
   * 
   * @param image New default inactive image asset of navbar page.
   */
  public void setDefaultInactiveImage( ImageAsset image )
  {
    ImageAsset old = getDefaultInactiveImage();
    defaultInactiveImage = image;

    Element[] allElements = getElements();

    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.getInactiveImageAsset() == old)
          item.setInactiveImageAsset(image);
      }
    }
  }

  /**
   * Returns default inactive image of NavbarPage.
   * 
   * @return Default inactive image of navbar page.
   */
  public ImageAsset getDefaultInactiveImage()
  {
    return defaultInactiveImage;
  }

  /**
   * Sets default mouseover image asset of navbar page to specified image asset. If mouseover image
   * asset of navbar item equals to navbar page's old default mouseover image asset, changes that
   * navbar item's mouseover image asset to the new default mouseover image asset.
   * 
   * @param image New default mouseover image asset of navbar page.
   */
  public void setDefaultMouseOverImage(ImageAsset image)
  {
    ImageAsset old = getDefaultMouseOverImage();
    defaultMouseOverImage = image;

    Element[] allElements = getElements();

    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.getMouseOverImageAsset() == old)
          item.setMouseOverImageAsset(image);
      }
    }
  }

  /**
   * Returns default mouseover image of navbar page.
   * 
   * @return Default mouseover image of navbar page.
   */
  public ImageAsset getDefaultMouseOverImage()
  {
    return defaultMouseOverImage;
  }  

  /**
   * Adds component c to navbar page. Selection events are ignored while adding. If component class
   * is navbarbutton, adds listener to c. After the operation is over sets the ignore selection
   * event to false again.
   * 
   * @param c 
   * @param constraints
   * @param index Index where new component will be inserted.
   */
  protected void addImpl(final Component c, final Object constraints, final int index) 
  {
    if (c instanceof NavbarButton)
      c.addComponentListener(componentListener);

    // ignoreSelectionEvent is raised around the add, so the deferred selection handler skips
    // reordering for events raised meanwhile. setElementPosition comes after super.addImpl, so the
    // component is already in the container when the display order is relaid; an index of -1
    // appends. Every added component is cast to Element, so only elements may be added to this
    // page.
    ignoreSelectionEvent = true;
    super.addImpl(c,constraints,index);
    setElementPosition(c, index);
    if (((Element)c).isSelected()) selectedElementsUpdated();
    updateReorderButtons();
    ignoreSelectionEvent = false;
  }

  /**
   * Removes given component from list of elements in navbar page. Updates reorder buttons after the
   * remove operation. Sets ignore selection event boolean value to true to ignore propertychange
   * events which occur during the remove operation. Calls super remove method for Page class's
   * remove method. sets ignore selection event boolean value to false because we don't want to
   * ignore property change events anymore.
   * 
   * @param c Component which will be removed.
   */
  public void remove(Component c)
  {
    // The component leaves listOfElements before the shift buttons are updated, so they are placed
    // and enabled for the remaining elements only.
    ignoreSelectionEvent = true;
    listOfElements.remove(c);
    updateReorderButtons();
    super.remove(c);
   
    ignoreSelectionEvent = false;
   
    if (c instanceof NavbarButton)
      c.removeComponentListener(componentListener);
  }

  /**
   * Removes the component at the given index, from the list of elements too.
   */
  public void remove(int index)
  {
    listOfElements.remove(getComponent(index));
    super.remove(index);
  }

  /**
   * Sets NavbarPage's bounds, theme, default active, inactive and mouseover images and text
   * properties to the given page's properties, and adds clones of its navbar buttons.
   * 
   * @param page Page which its properties will be set to this NavbarPage.
   */
  protected void setDataFrom (NavbarPage page) 
  {
    assert Util.threadSafe(this) : "must be run in the event thread";
    // setTheme runs first because it sets default images, font, colour, gap, margins and styles
    // from the theme. The setters after it override those with the copied page's values.
    setBounds(page.getBounds());
    setTheme(page.getTheme());
    setDefaultActiveImage(page.getDefaultActiveImage());
    setDefaultInactiveImage(page.getDefaultInactiveImage());
    setDefaultMouseOverImage(page.getDefaultMouseOverImage());
    setTextColor(page.getTextColor());
    setTextFont(page.getTextFont());
    setBold(page.isBold());
    setItalic(page.isItalic());
    setUnderline(page.isUnderline());
    setGap(page.getGap());
    setXTextMargin(page.getXTextMargin());
    setYTextMargin(page.getYTextMargin());
    setColumnLayout(page.getColumnLayout());
    // Buttons are cloned in the source page's display order. They are added after the page
    // defaults are set, so they keep the margins and styles they were cloned with.
    for (int i = 0; i < page.listOfElements.size(); i++) {
      Component comp = page.listOfElements.get(i);
      if (comp instanceof NavbarButton) {
        NavbarButton button = (NavbarButton) comp;
        add((NavbarButton)button.clone());
      }
    }
    // The editor type is copied only when there is no navbar asset, because getEditorType and
    // setEditorType go through the asset whenever one is set.
    setNavbarAsset(page.getNavbarAsset());
    if (page.getNavbarAsset() == null)
      setEditorType(page.getEditorType());
  }

  /**
   * Creates new page and its data is directed to this page.
   */
  public Object clone()
  {
    // The copy is built and filled on the event thread, as setDataFrom asserts. The Vector carries
    // the page out of the Runnable; get(0) relies on Util.invokeAndWait having run the Runnable
    // before returning.
    final Vector result = new Vector();
    Util.invokeAndWait( new Runnable() {
      public void run() {
        NavbarPage page = new NavbarPage();
        page.setDataFrom(NavbarPage.this);
        result.add( page );
      }
    } );
    return result.get(0);
  }

  public void insertElement(final Element newElement, final int x, final int y, boolean showProperties)
  {
    insertElement(newElement, x, y, showProperties, -1);
  }

  /**
   * Inserts new element to specified point of component. First deselect previous selected items,
   * the location of the element is set to x and y. A navbar button is added at the given
   * position, other elements are appended. The new element is selected and, if showProperties is
   * set, initially inserted.
   * 
   * @param newElement
   * @param x
   * @param y
   * @param showProperties Whether to call initialInsert on the new element.
   */
  public void insertElement(final Element newElement, final int x, final int y, boolean showProperties, int position)
  {
    // Non-button elements are always appended. A button goes to the given position, where -1
    // appends. The location set here is replaced when the layout places buttons.
    assert SwingUtilities.isEventDispatchThread() : "must be run in the event thread";

    deselectAll();
    newElement.setLocation(x,y);

    if (newElement instanceof NavbarButton) {
      NavbarButton newItem  = (NavbarButton)newElement;
      add(newElement, position);
    } else
      add(newElement);

    newElement.setSelected(true);
    newElement.requestFocus();

    if (showProperties)
      newElement.initialInsert();
  }

  /**
   * Shows the popup menu with x,y in givencomp.
   * 
   * @param comp Component which popupmenu is shown of.
   * @param x
   * @param y
   */
  public void showPopupMenu( Component comp, int x, int y ) 
  {
    // Selection is cleared first so no button stays selected while the page's context menu is
    // open.
    deselectAll();
    Util.getPopupMenu( Util.getSiteBuilderWindow( this ), "menu.context.navbarPage.actions" ).show( comp, x, y );
  }

  /**
   * Shows the properties dialog of the navbar page.
   */
  public void showPropertiesDialog()
  {
    NavbarPropertiesDialog.show(this);
  }

  public void publishHTML (PublishContext context, PrintWriter out)
  {
    Element[] allElements = getElements();

    // do nothing if there aren't any elements
    if(allElements.length == 0){
      return;
    }

    // Column layout writes one table row per button, with a spacer row of the gap's height between
    // buttons but not after the last. Row layout writes one row with a cell per button and spacer
    // cells between them. Example: three buttons with gap 4 in column layout give five rows:
    // button, 4 px spacer, button, 4 px spacer, button.
    out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");

    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];

        if( getColumnLayout() == NavbarPage.COLUMN_LAYOUT )
        {
          out.print("<tr><td>");
          item.publish( context, out );
          out.print("</td></tr>");

          // No spacer is written when the gap is 0 or after the last element.
          if( getGap() != 0 && i != allElements.length-1)
            out.print( "<tr><td height=\"" + getGap() +
                "\" width=\"" + "0" + "\"> <img src=\"" +
                "\" height=\"" + getGap() + "\" width=\"" + 1 + "\">" + "</td></tr>" );
        }
        else {
          if( i == 0 )out.print( "<tr>" );
          out.print("<td>");
          item.publish( context, out );
          out.print("</td>");

          if( getGap() != 0 && i != allElements.length-1)
            out.print( "<td width=\"" + getGap() + "\" height=\"" + "0" + "\"> <img src=\"" +
                "\" width=\"" + getGap() + "\" height=\"" + 1 + "\">" + "</td>" );
          if( i == allElements.length-1 )out.print( "</tr>" );
        }

      }
    }
    out.print("</table>");
  }

  /**
   * Set paintborders of navbar page to boolean value.
   * 
   * @param paint Determines whether paint borders.
   */
  public void setPaintBorders( boolean paint )
  {
    paintBorder = paint;
  }

  /**
   * Creates, once, the drop target listener which accepts files, assets and navbar buttons and
   * tracks the insertion point while dragging over the page.
   * 
   * @return The drop target listener of the page.
   */
  protected DropTargetListener createDropTargetListener() {

    // Created once and cached, so repeated calls return the same listener.
    if (dropTargetListener == null) {

      dropTargetListener = new DropTargetAdapter()
                        {
                          /**
                           * If the drag supports none of file list flavor, navbar item data flavor
                           * and asset array data flavor, rejects the drag operation. Else accepts
                           * the drag operation as a copy.
                           * 
                           * @param e
                           */
                          public void dragEnter( DropTargetDragEvent e )
                          {
                            if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                                && !e.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR) &&
                                !e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR) )
                              e.rejectDrag();
                            else
                              e.acceptDrag(DnDConstants.ACTION_COPY);

                          }

                          public void dragOver( DropTargetDragEvent e )
                          {
                            // If we are in a NavbarElement, don't do this dance.
                            if (getParent() instanceof NavbarElement) return;

                            Point p = e.getLocation();

                            // Scrolls so that a 60 x 60 square centred on the pointer stays in
                            // view, which lets a drag near an edge scroll the page.
                            scrollRectToVisible(new Rectangle(p.x-30,p.y-30,60,60));

                            // Only button and asset drags show an insertion point; a file drag
                            // never sets one. The nearest point is chosen along the layout axis
                            // only: y in column layout, x in row layout. Example: points at y 0,
                            // 30 and 60 with the pointer at y 40 choose 30. On a tie the first
                            // point found wins, which depends on HashMap iteration order.
                            if (e.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR) || e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
                              int min = Integer.MAX_VALUE;
                              Iterator i = insertionPoints.keySet().iterator();
                              while (i.hasNext()) {
                                Point point = (Point) i.next();
                                if (getColumnLayout() == COLUMN_LAYOUT) {
                                  if (Math.abs(point.y-p.y) < min) {
                                    min = Math.abs(point.y-p.y);
                                    paintInsertionPoint = point;
                                  }
                                } else {
                                  if (Math.abs(point.x-p.x) < min) {
                                    min = Math.abs(point.x-p.x);
                                    paintInsertionPoint = point;
                                  }
                                }
                              }
                              repaint();
                            }
                          } 

                          public void dragExit( DropTargetEvent e )
                          {
                            // Clears the marker so nothing stays drawn once the drag leaves the
                            // page.
                            paintInsertionPoint = null;
                            NavbarPage.this.repaint();
                          }

                          /**
                           * If the dropped data is a file list, asset array or navbar item, accepts
                           * the drop and inserts the transferable at the drop location. If this page
                           * lies in a NavbarElement, the insertion is done by the page containing
                           * that element. At the end the drop is completed and the paint insertion
                           * point is set to null.
                           * 
                           * @param e
                           */
                          public void drop( DropTargetDropEvent e )
                          {
                            try
                            {
                              if (    e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                                   || e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)
                                   || e.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR)
                                )                              {

                                e.acceptDrop(DnDConstants.ACTION_COPY);

                                // Inside a NavbarElement, the drop goes to the page holding that
                                // element, with the point converted to that page's coordinates.
                                // Nothing is inserted when the element has no page.
                                if (getParent() instanceof NavbarElement) {
                                  Point location = e.getLocation();
                                  NavbarElement element = (NavbarElement)getParent();
                                  Page page = element.getPage();
                                  if (page != null) {
                                    location = SwingUtilities.convertPoint(NavbarPage.this, location, page);
                                    page.insert(e.getTransferable(),location.x,location.y);
                                  }

                                } else {
                                  Point location = e.getLocation();
                                  insert(e.getTransferable(),location.x, location.y);
                                }
                              }
                            }
                            finally
                            {
                              // Completion is reported as successful and the marker is cleared
                              // even when no flavor matched or insertion threw.
                              e.dropComplete(true);
                              paintInsertionPoint = null;
                            }
                          }
                        };
    }
    return dropTargetListener;
  }

  protected void insertURL(URL url, int x, int y) {}

  /**
   * If given file list (files) is null, simply return. Else collects the assets of those files
   * which are under the active site's hierarchy and inserts them in x,y coordinates of component.
   * 
   * @param files
   * @param x
   * @param y
   */
  public void insertFiles( File[] files, int x, int y )
  {
    if (files == null)
      return;

    // Needs an active site, which is used without a null check. Only files under that site that
    // map to a local asset are inserted, and an empty result inserts nothing.
    Site site = ApplicationFrame.getInstance().getActiveSite();
    List result = new ArrayList();

    for (int i = 0; i < files.length; i++)
      if (site.isFileUnderSite(files[i])) {
        LocalAsset localAsset = site.getLocalAsset(files[i]);
        if (localAsset != null)
          result.add(localAsset);
      }

    if (result.size() == 0) return;

    insertAssets((Asset[]) result.toArray(new Asset[result.size()]),
                 x,y );
  }

  /**
   * If given array of elements is null, return. Stops listening to undo events, adds selected
   * clones of the given navbar buttons and records an undo edit for them. At the end of operation,
   * starts listening to undo events again.
   * 
   * @param elements Elements to add.
   * @param x Paste x coordinate.
   * @param y Paste y coordinate.
   */
  protected void insertElements( Element[] elements, int x, int y)
  {
    assert Util.threadSafe(this) : "must be run in the event thread";

    if (elements == null)
      return;

    // Undo listening is off while the clones are added, so the only record is the InsertEdit
    // below. The edit returned by startUndoListening is added in finally even if insertion fails.
    stopUndoListening();

    try {
      deselectAll();

      List inserted = new ArrayList();
      // This list stays empty here, so the edit receives an empty array.
      List originalOnePerPages = new ArrayList();

      // Runs from the last element to the first and pastes only NavbarButton elements; other
      // elements are skipped. Each clone is selected before it is added.
      for ( int i = elements.length - 1; i >= 0; i-- ) 
      {
        if (elements[i] instanceof NavbarButton) 
        {
          NavbarButton button = (NavbarButton)elements[i].clone();
          button.setSelected(true);
          add( button );

          // A clone that has no parent after add was not taken by the page and is left out of the
          // undo edit.
          if ( button.getParent() != null )
            inserted.add( button );
        }
      }

      if (inserted.size() > 0) 
      {
        int[] positions = new int[inserted.size()];
        for (int i = 0; i < positions.length; i++)
          positions[i] = getElementPosition( (Element)inserted.get(i) );

        InsertEdit edit = new InsertEdit( this,
                                          (Element[])inserted.toArray( new Element[inserted.size()] ),
                                          (Element[])originalOnePerPages.toArray( new Element[originalOnePerPages.size()] ),
                                          positions );
        edit.setPresentationName( Util.msg("presentation.name.paste") );
        getUndoManager().addEdit( edit );
      }
    }
    finally            {      getUndoManager().addEdit( startUndoListening() );        }
  }

  public void insertAssets(Asset assets[], int x, int y) 
  {
    insertAssets(assets, x, y, false);
  }

  /**
   * Inserts assets to the navbar page. If parent of navbar page is instance of navbar element,
   * ignores the insert request. If there are more than 10 assets, asks the user whether to add all
   * of them. Page assets already linked by a button may cancel the insert after a warning.
   * Navbar assets are opened in the navbar frame, image assets give a warning and page assets
   * become navbar buttons inserted at the insertion point, or appended if there is none. The new
   * buttons are recorded in one undo edit and selected.
   * 
   * @param assets Assets which may be inserted to page
   * @param x
   * @param y
   * @param scrollToVisible
   */
  public void insertAssets( Asset assets[], int x, int y, boolean scrollToVisible)
  {
    // A page inside a NavbarElement accepts no assets.
    if (getParent() instanceof NavbarElement)
      return;

    // Eleven or more assets need confirmation. Cancelling or closing the dialog inserts nothing.
    if (assets.length > 10) {
      int result = JOptionPane.showConfirmDialog(NavbarFrame.getInstance(),
                                      Util.msg("drop.many.objects.warning",new Object[] {new Integer(assets.length)} ),
                                      Util.msg("warning"),
                                      JOptionPane.OK_CANCEL_OPTION,
                                      JOptionPane.WARNING_MESSAGE);
      if (result != JOptionPane.OK_OPTION)
        return;
    }

    List inserted = new ArrayList();

    int insertIndex = -1;
    // With an insertion point, insertion starts at the index of the button under it, or at the end
    // when no button is there. Without one, insertIndex stays -1.
    if (paintInsertionPoint != null) {
      Component comp = getComponentAt(paintInsertionPoint);
      insertIndex = comp instanceof NavbarButton ?  getIndexOf(comp) : listOfElements.size();
    }
    List elements = new ArrayList();

    boolean cancel = false;

    // Only page assets are checked. The first duplicate warning the user cancels aborts the whole
    // insert before anything is added.
    for (int i = 0; i < assets.length; i++) {
      if (assets[i] instanceof PageAsset)
      {
        cancel = checkForDuplicate(assets[i]) ? false : true;
        if (cancel == true)
          break;
      }
    }

    if (cancel)
      return;

    // Shift-button updates are suppressed while buttons are added one by one, and done once in
    // finally.
    ignoreUpdateReorderButtons = true;
    try {
      for( int i = 0; i < assets.length; i++ ) {
        if (assets[i] instanceof NavbarAsset) {
          final NavbarAsset navbarAsset = (NavbarAsset)assets[i];
          NavbarPage navbarPage = null;
          // An open navbar asset is only made active. Otherwise it is loaded on a separate thread,
          // and the frame receives the loaded page on the event thread through invokeLater. A
          // navbar not made for NAVBAR_BUILDER_EDITOR needs the user's confirmation first.
          if (navbarAsset.isOpen()) {
            navbarPage = navbarAsset.getOpenedNavbarPage();

            NavbarFrame.getInstance().setActivePage(navbarPage);
          }
          else {
            new Thread() {

              public void run() {
                final NavbarPage newPage = navbarAsset.loadNavbarPage(true);
                boolean addToFrame = true;

                if(navbarAsset.getEditorType()!=NAVBAR_BUILDER_EDITOR)
                {
                  int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                             Util.msg("navbar.edit.advanced.warning"),
                                                             Util.msg("warning"),
                                                             JOptionPane.OK_CANCEL_OPTION);
                  if(result != JOptionPane.OK_OPTION)
                    addToFrame = false;
                }

                if(addToFrame)
                {
                  SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                      NavbarFrame.getInstance().addNavbar(newPage);
                    }
                  });
                }
              }
            }.start();
          }
        }

        // Image assets are not inserted on a navbar page; the user gets a warning instead.
        if (assets[i] instanceof ImageAsset) {
          JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                        Util.msg("navbar.insert.image.warning"),
                                        Util.msg("warning"),
                                        JOptionPane.WARNING_MESSAGE);
        }
        else if (assets[i] instanceof PageAsset) {
          final NavbarButton navbarItem = insertAsset(assets[i], insertIndex);
          if (navbarItem != null) {
            if (scrollToVisible) {
              navbarItem.setRunnableAfterLoad(new Runnable() {
                public void run() {
                  // Put off this scrollRectToVisible until it has been
                  // laid out.
                  SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                      scrollRectToVisible(navbarItem.getBounds());
                    }
                  });
                }
              });
            }
            elements.add(navbarItem);
            // Advancing the index keeps several dropped pages in their given order at the
            // insertion point. Example: index 2 with pages P and Q puts P at 2 and Q at 3.
            if (insertIndex >= 0)
              insertIndex++;
            inserted.add(navbarItem);
          }
        }
      }

      if (cancel && inserted.size() != 0) {
        for (int i = 0; i < inserted.size(); i++ )
          remove((Component)inserted.get(i));
      }
      else if (inserted.size() != 0) {
        int[] positions = new int[inserted.size()];
        for (int i = 0; i < positions.length; i++)
          positions[i] = getElementPosition((Element) inserted.get(i));
        // All buttons from one drop go into a single InsertEdit, so one undo removes them
        // together.
        getUndoManager().addEdit( new InsertEdit(this, (Element[])inserted.toArray( new Element[inserted.size()] ),
                                                 null, positions));


        for (int i = 0; i < elements.size(); i++)
          ((Element)elements.get(i)).setSelected(true);
      }
    } finally {
      ignoreUpdateReorderButtons = false;
      updateReorderButtons();
    }

    paintInsertionPoint = null;
  }

  /**
   * Moves dragged navbar buttons within the navbar page; other transferables are inserted as in
   * any page.
   * 
   * @param transferable
   * @param x X coordinate of transferable.
   * @param y Y coordinate of transferable.
   */
  public void insert( Transferable transferable, int x, int y )
  {
    try {
      // A navbar item drag moves an existing button within this page; everything else goes to
      // Page.insert. Transfer failures are reported, not thrown.
      if (transferable.isDataFlavorSupported(NavbarButton.NAVBAR_ITEM_DATAFLAVOR)) {
        insertNavbarButton((Element[])transferable.getTransferData(NavbarButton.NAVBAR_ITEM_DATAFLAVOR),x,y);
      }
      else
        super.insert(transferable,x,y);
    } catch (UnsupportedFlavorException ex) {
      Util.reportException(ex);
    } catch (IOException ex) {
      Util.reportException(ex);
    }
  }

  /**
   * Moves the first of the given navbar buttons to the insertion point, or to the end if the
   * insertion point is not on a navbar button, and records an undo edit.
   * 
   * @param buttons Buttons which will be moved.
   * @param x
   * @param y
   */
  protected void insertNavbarButton(Element[] buttons,int x,int y)
  {
    // Only the first of the buttons is moved. Without an insertion point the target is component
    // 0, so the page must hold at least one component.
    NavbarButton item = (NavbarButton)buttons[0];
    Component comp;
    if (paintInsertionPoint == null)
      comp = getComponent(0);
    else
      comp = getComponentAt(paintInsertionPoint);
    int oldIndex = getIndexOf(item);
    int compIndex = getIndexOf(comp);
    // When a button moves downward, the target index drops by one, because the item is taken out
    // first and later entries shift back. Example: item at 1, target at 4 gives position 3, just
    // before the element that was at index 4.
    if (oldIndex < compIndex && compIndex >= 1)
      compIndex--;
    // A target that is not a button, including empty space, moves the item to the last position.
    int index = !(comp instanceof NavbarButton) ? listOfElements.size()-1 :compIndex;
    setElementPosition(item, index);
    // Create an undo entry
    ZOrderEdit undo = new ZOrderEdit(item, oldIndex, index );
    undo.setPresentationName( Util.msg( "presentation.name.navbar.position.change" ) );
    getUndoManager().addEdit( undo );
    paintInsertionPoint = null;
  }

  public void paint( Graphics gc ) {
    Graphics2D g = (Graphics2D)gc; 
    super.paint(g);

    // Draw the insertion point as a dashed line.
    Stroke oldStroke = g.getStroke();

    // In XOR mode, pixels already in the current colour swap with white, so the marker stays
    // visible over red as well as over white.
    g.setXORMode(Color.WHITE);

    g.setColor(Color.RED);

    g.setStroke(stroke);

    // Half the gap places the marker in the middle of the space between buttons. Example: gap 10
    // draws the line 5 px above the point in column layout and 5 px to its left in row layout.
    int gap = getGap()/2;

    if (paintInsertionPoint != null) {
      // The line spans the width (column layout) or height (row layout) recorded for that
      // insertion point.
      if (getColumnLayout() == COLUMN_LAYOUT)
        g.drawLine(paintInsertionPoint.x-0,paintInsertionPoint.y-gap,paintInsertionPoint.x+insertionPoints.get(paintInsertionPoint).width+0,paintInsertionPoint.y-gap);    //horizontal
      else
        g.drawLine(paintInsertionPoint.x-gap,paintInsertionPoint.y-0,paintInsertionPoint.x-gap,paintInsertionPoint.y  +insertionPoints.get(paintInsertionPoint).height+0); //vertical
    }

    g.setStroke(oldStroke);
  }

  /**
   * Return the minimum size for the component. If there are no components and there is a saved
   * size for the navbar asset, returns it. Else sums the sizes of the navbar buttons and the gaps
   * along the layout direction and takes the largest size across it. At the end return new
   * dimension according to their width and the height.
   * 
   * @return New minimum dimension of navbar page according to its buttons.
   */
  public Dimension getMinimumSize()
  {
    getInsets();
    int ncomponents = getComponentCount();
   
    // An empty page with a saved size keeps that size instead of collapsing.
    if (ncomponents == 0 && navbar != null && navbar.getSavedSize() != null)
      return navbar.getSavedSize();
   
    int nrows = layout.getRows();
    int ncols = layout.getColumns();
   
    if (nrows > 0)
      ncols = (ncomponents + nrows - 1) / nrows;
    else
      nrows = (ncomponents + ncols - 1) / ncols;
   
    int w = 0;
    int h = 0;
   
    int gap = getGap();
    int layout = getColumnLayout();
   
    // Buttons are summed along the layout axis, with a gap between each pair but not after the
    // last; across the axis the largest button decides. Example: column layout, heights 20, 20 and
    // 30, widths 80, 100 and 90, and gap 5 give 100 x 80.
    for (int i = 0; i < ncomponents; i++) {
      Component comp = getComponent(i);
      if (comp instanceof NavbarButton) {
        Dimension dim = comp.getMinimumSize();
        if (layout == COLUMN_LAYOUT) {
          w = Math.max(w, dim.width);
          if (i == ncomponents-1)
            h += dim.height;
          else
            h += dim.height + gap;
        }
        else {
          h = Math.max(h, dim.height);
          if (i == ncomponents-1)
            w += dim.width;
          else
            w += dim.width + gap;
        }
      }
    }
   
    // The margins are always 0 in this class, so this adds nothing unless getXMargin or getYMargin
    // is overridden.
    w += getXMargin() * 2;
    h += getYMargin() * 2;
   
    return new Dimension(w, h);
  }
   
  /**
   * The preferred size equals the minimum size, so the page asks only for what its buttons need.
   */
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  /**
   * Opacity is passed on to every button so the buttons match the page.
   */
  public void setOpaque( boolean bool ) {
    super.setOpaque( bool );

    int ncomponents = getComponentCount();
    for (int i = 0; i < ncomponents; i++) {
      Component comp = getComponent(i);
      if (comp instanceof NavbarButton)
        ((NavbarButton)comp).setOpaque(bool);
    }
  }

  public int getUseAsLink() {
    return useAsLink;
  }

  public void setUseAsLink(int link) {
    useAsLink = link;
  }

  /**
   * Returns default "navbar use as" value. Its value is -1 if there is no preference found, if user
   * decided always to use navbar as image, its value is 0, if user decided always to use navbar as
   * link, its value is 1;
   * 
   * @return Default navbar use as value.
   */
  public int getUseAsDefault()
  {
    return Preferences.getInt(Preferences.KEY_NAVBAR_IMAGE);
  }

  /**
   * If setDefault is IMAGE_AS_LINK, stores the current "use as link" value as the default.
   * 
   * @param setDefault Value which is wanted to set.
   */
  public void setUseAsDefault( int setDefault )
  {
    // Only IMAGE_AS_LINK stores anything, and it stores the page's current use-as value, not the
    // argument. Any other argument leaves the preference unchanged.
    if (setDefault == IMAGE_AS_LINK)
      Preferences.setInt(Preferences.KEY_NAVBAR_IMAGE, getUseAsLink());
  }

  /**
   * Reorders the container's own component list, which decides painting order, so that all
   * selected elements come before all deselected ones. The display order in listOfElements is left
   * unchanged. It is guarded against re-entry because its own remove and add calls run remove and
   * addImpl of this class again.
   */
  private void updateSelectedButtons() {
    assert Util.threadSafe(this) : "must be run in the event thread";

    if (ignoreUpdatePositionEvent) return;
    ignoreUpdatePositionEvent = true;
    ignoreUpdateReorderButtons = true;
    try {

      // The remove and add calls below rewrite listOfElements: remove drops the entry and addImpl
      // re-inserts or appends it. A copy is taken here so the original order can be put back at
      // the end.
      List originalOrder = new ArrayList(listOfElements);

      Component[] components = getComponents();

      // First, count the number of selected elements which would be moved to the
      // top of their component list.
      int selectedMoveCount = 0;
      boolean sawDeselected = false;
      // Example: components [D, S, S] give two selected elements that come after a deselected one.
      // The backward pass below finds one deselected element before a selected one. Moving that
      // single D to the end costs less than moving both S to the front.
      for (int i = 0; i < components.length; i++) {
        if (components[i] instanceof Element) {
          if (((Element)components[i]).isSelected()) {
            if (sawDeselected) selectedMoveCount++;
          } else {
            sawDeselected = true;
          }
        }
      }

      // Then, count the number of deselected elements which would be moved
      // to the bottom of their component list.
      int deselectedMoveCount = 0;
      boolean sawSelected = false;
      for (int i = components.length - 1; i >= 0; i--) {
        if (components[i] instanceof Element) {
          if (!((Element)components[i]).isSelected()) {
            if (sawSelected) deselectedMoveCount++;
          } else {
            sawSelected = true;
          }
        }
      }

      // Note if no selected element has to be moved, then neither do any deselected
      // elements.
      assert (selectedMoveCount == 0) == (deselectedMoveCount == 0);
      if (selectedMoveCount == 0) return;

      // Move the fewer number of elements.
      if (selectedMoveCount < deselectedMoveCount) {
        for (int i = 0; i < components.length; i++) {
          if (components[i] instanceof Element && ((Element)components[i]).isSelected()) {
            remove(components[i]);
            // Each selected element goes to index 0 in turn, so the selected group ends up at the
            // front in reverse of its former relative order.
            add(components[i], 0);
          }
        }
      } else {
        for (int i = 0; i < components.length; i++) {
          if (components[i] instanceof Element && !((Element)components[i]).isSelected()) {
            remove(components[i]);
            // After the remove, the page holds length - 1 components, so this index appends the
            // element.
            add(components[i], components.length - 1);
          }
        }
      }

      // The above operations should always result in the same order as
      // before for listOfElements. Restore that order.
      listOfElements = originalOrder;
    }
    finally {
      ignoreUpdateReorderButtons = false;
      ignoreUpdatePositionEvent = false;
      updateReorderButtons();
    }
  }

  /**
   * Places the reorder (shift) buttons on the main panel of the enclosing page scroll pane, next
   * to the navbar buttons, and enables them according to the single selected element. The buttons
   * are removed if the page is not editable or has no elements.
   */
  private void updateReorderButtons()
  {
    // Skipped while a batch operation is running; the batch calls this once at its end.
    if (ignoreUpdateReorderButtons)
      return;

    Element selectedElements[] = getSelectedElements();

    PageScrollPane scroll = (PageScrollPane)SwingUtilities.getAncestorOfClass(pageScrollPaneClass == null
                                                                              ? (pageScrollPaneClass = loadClass("com.yahoo.sitebuilder.PageScrollPane")) : pageScrollPaneClass, this);

    // Without a PageScrollPane ancestor, for example before the page is shown, nothing is placed.
    if (scroll == null) return;

    JComponent mainPanel = scroll.getMainPanel();

    // A page that is not editable shows no shift buttons.
    if(!isEditable()){
      mainPanel.remove(shiftPlus);
      mainPanel.remove(shiftMinus);
      return;
    }
    
    Point startPoint = null;
    if (listOfElements.size() != 0) 
    {
      Rectangle bounds = ((Element)listOfElements.get(0)).getElementBounds();
      startPoint = new Point(bounds.x, bounds.y);
      // The buttons are added at index 0 of the main panel, so Swing paints them above the page.
      if (shiftMinus.getParent() != mainPanel)
        mainPanel.add(shiftMinus,0);

      if (shiftPlus.getParent() != mainPanel)
        mainPanel.add(shiftPlus,0);

      Dimension preferredSize = getPreferredSize();
      Point location = new Point();
      Dimension viewPortSize = scroll.getScrollPane().getViewport().getExtentSize();
      Icon minusIcon;
      Icon plusIcon;

      // Column layout puts the buttons 5 px right of the content, centred vertically in the
      // visible part of the viewport. Row layout puts them 5 px below it, centred horizontally.
      // Example: start x 10, preferred width 120, scroll value 200 and viewport height 400 give x
      // 135 and a centre line at y 400.
      if (getColumnLayout() == COLUMN_LAYOUT) 
      {
        location.x = startPoint.x+preferredSize.width + 5;
          location.y = scroll.getScrollPane().getVerticalScrollBar().getValue() + viewPortSize.height / 2;
        minusIcon = upIcon;
        plusIcon = downIcon;
      }
      else 
      {
        
        location.x = scroll.getScrollPane().getHorizontalScrollBar().getValue() + viewPortSize.width / 2;
        location.y = startPoint.y+preferredSize.height + 5;

        minusIcon = backIcon;
        plusIcon = nextIcon;
      }
      
      shiftMinus.setIcon(minusIcon);
      // A null disabled icon lets Swing derive a greyed version from the icon just set, so the
      // disabled look follows the arrow direction.
      shiftMinus.setDisabledIcon(null);
      Dimension minusSize = shiftMinus.getPreferredSize();
      Point locationMinus = (Point)location.clone();
      // Minus sits 3 px before the centre line and plus 3 px after it. With a 20 px high minus
      // button and centre 400, minus spans 377 to 397 and plus starts at 403.
      if (getColumnLayout() == COLUMN_LAYOUT)  
        locationMinus.y = location.y - minusSize.height-3;
      else  
        locationMinus.x = location.x - minusSize.width - 3;
        // Positions are computed in page coordinates and converted to the main panel, where the
        // buttons live.
        Point p = SwingUtilities.convertPoint(NavbarPage.this, locationMinus.x, locationMinus.y, mainPanel);
      shiftMinus.setBounds(p.x,p.y,minusSize.width,minusSize.height);
      
      shiftPlus.setIcon(plusIcon);
      shiftPlus.setDisabledIcon(null);
      Point locationPlus = (Point)location.clone();
        if (getColumnLayout() == COLUMN_LAYOUT)
          locationPlus.y = location.y+3;
        else
          locationPlus.x = location.x+3;
      Dimension plusSize = shiftPlus.getPreferredSize();
      p = SwingUtilities.convertPoint(NavbarPage.this, locationPlus.x, locationPlus.y, mainPanel);
      shiftPlus.setBounds(p.x,p.y,plusSize.width,plusSize.height);
      // The buttons are enabled only with exactly one selected element: minus unless that element
      // is first, plus unless it is last in display order.
      if (selectedElements != null && selectedElements.length == 1) 
      {
          Element selectedElement = selectedElements[0];
        if (getIndexOf(selectedElement) > 0)  
          shiftMinus.setEnabled(true);
        else  
          shiftMinus.setEnabled(false);
        if(getIndexOf(selectedElement) < listOfElements.size()-1)  
          shiftPlus.setEnabled(true);
        else  
          shiftPlus.setEnabled(false);
      }
      else 
      {
        shiftPlus.setEnabled(false);
        shiftMinus.setEnabled(false);
      }
    }
    else
    {
      // A page without elements shows no shift buttons.
      mainPanel.remove(shiftPlus);
      mainPanel.remove(shiftMinus);
    }
  }

  /**
   * Creates a navbar button for the given image asset. If there is no "use as" preference yet,
   * opens the image creating dialog first and returns null if it is cancelled. The image is used
   * as the link of the button or as its inactive image, according to the "use as" settings.
   * 
   * @param asset A ImageAsset object for the new nabar button.
   * @return Newly created navbar button.
   */
  private NavbarButton createNavbarButton(ImageAsset asset) {
    NavbarButton navbarItem  = createNavbarButton();

    // A preference of -1 means the user has not yet chosen how images are used. The dialog asks,
    // and cancelling it creates no button.
    if (Preferences.getInt(Preferences.KEY_NAVBAR_IMAGE) == -1) {
      boolean oked = ImageCreatingDialog.show(this);
      if (!oked)
        return null;
    }

    // The image becomes the link when the preference says IMAGE_AS_LINK, or when there is no
    // preference and the page's own setting is IMAGE_AS_LINK. Otherwise it becomes the button's
    // inactive image.
    if ((getUseAsDefault() == -1 && getUseAsLink() == IMAGE_AS_LINK) || getUseAsDefault() == IMAGE_AS_LINK) {
      navbarItem.setLinkAsset(asset);
      navbarItem.setPageName(asset);
    }
    else
      navbarItem.setInactiveImageAsset(asset);
    return navbarItem;
  }

  /**
   * Creates new navbar buttons from pageasset, sets its page name from the page asset and its
   * link asset as page asset.
   */
  private NavbarButton createNavbarButton(PageAsset asset)
  {
    NavbarButton newText  = createNavbarButton();
    newText.setPageName(asset);
    newText.setLinkAsset(asset);
    return newText;
  }
  
  /**
   * If it is page asset creates navbar button from page asset. If its imagasset creates button from
   * imageasset. The font style of the page is applied to the new button.
   * 
   * @param asset
   * @return The new navbar button, or null if none was created.
   */
  public NavbarButton createNavbarButton(Asset asset)
  {
    NavbarButton navbarItem = null;
    
    // Assets other than page and image assets give null.
    if (asset instanceof PageAsset)
      navbarItem  = createNavbarButton((PageAsset)asset);
    else if (asset instanceof ImageAsset)
      navbarItem  = createNavbarButton((ImageAsset)asset);
    
    if (navbarItem != null)
    {
      navbarItem.setBold(isBold());
      navbarItem.setItalic(isItalic());
      navbarItem.setUnderline(isUnderline());
    }
    
    return navbarItem;
  }
  
  /**
   * Creates a new navbarbutton according to assets and registers it as draggable and inserts it to
   * page at the given index, or appends it if the index is negative.
   * 
   * @param asset
   * @return The inserted navbar button, or null if none was created.
   */
  protected NavbarButton insertAsset(Asset asset, int insertIndex) {
    NavbarButton navbarItem = createNavbarButton(asset);
    
    if (navbarItem == null) return null;
    // The button is registered as draggable before insertion. The coordinates 0, 0 do not matter
    // because the layout places buttons, and a negative index appends.
    navbarItem.registerDraggable();
    
    if (insertIndex < 0) insertElement( navbarItem, 0, 0, false );
    else insertElement( navbarItem, 0, 0, false, insertIndex );
    
    return navbarItem;
  }
  
  protected void insertAsset(Asset asset) {
    insertAsset(asset, -1);
  }

  /**
   * If preference does not show the duplicate warning dialog, returns true. Else, if one of the
   * navbar buttons already links to the given asset, shows a modal warning dialog which also lets
   * the user turn the warning off.
   * 
   * @param newItem Asset object which will be checked.
   * @return false if the warning was cancelled by the user, true otherwise.
   */
  public boolean checkForDuplicate(Asset newItem)
  {
    // With the warning turned off, every asset is accepted, duplicates included.
    if (!Preferences.getBoolean(Preferences.KEY_SHOW_DUPLICATE_WARNING))
      return true;

    boolean showWarningDialog = false;
    NavbarButton item = null;
    Element[] allElements = getElements();
    
    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        item = (NavbarButton)allElements[i];
        // Links are compared by reference, and only the first button linking to the asset is named
        // in the message.
        if (item.getLinkAsset() == newItem)
        {
          showWarningDialog = true;
          break;
        }
      }
    }
    
    if (showWarningDialog) {
      final ModalDialog dialog = new ModalDialog(NavbarFrame.getInstance(), Util.msg("warning"));
      dialog.getContentPane().setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 0;
      c.insets = new Insets(6,3,6,3);

      c.gridy = GridBagConstraints.RELATIVE;
      dialog.getContentPane().add(
        new JLabel(
          Util.msg("navbar.duplicate.file.warning", new String[] {getPageFileName(), item.getLinkAsset().getName()}),
          UIManager.getIcon("OptionPane.warningIcon"), JLabel.LEFT
        ), c
      );

      final JCheckBox doNotShowAgain = new JCheckBox();
      LabelInfo.configureButton(doNotShowAgain, Util.msg("do.not.show.dialog.again"));

      // The preference is written at every toggle of the box, even if the dialog is then
      // cancelled.
      doNotShowAgain.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent e) {
          Preferences.setBoolean(Preferences.KEY_SHOW_DUPLICATE_WARNING, !doNotShowAgain.isSelected());
        }
      });

      // temp[0] becomes non-null only through Cancel; OK or closing the dialog otherwise accepts
      // the asset. The result is read after setVisible, so this relies on the dialog blocking
      // until it is closed.
      final Object[] temp = new Object[1];

      dialog.getContentPane().add(doNotShowAgain,c);
      c.fill=GridBagConstraints.NONE;
      OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(dialog,new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dialog.dispose();
        }
      });
      buttonPanel.getCancelButton().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          temp[0] = new Object();
          dialog.dispose();
        }
      });
      dialog.getContentPane().add(buttonPanel,c);

      dialog.pack();
      dialog.setVisible(true);

      if (temp[0] == null)
        return true;
      else
        return false;
    }
    return true;
  }
  
  /**
   * The arrow icons are static, so a look-and-feel change reloads them for every page. This page's
   * shift buttons get the pair that matches its layout.
   */
  public void updateUI() {
    super.updateUI();
  
    backIcon = Util.getIcon("Back.gif");
    nextIcon = Util.getIcon("Next.gif");
    upIcon = Util.getIcon("Up.gif");
    downIcon = Util.getIcon("Down.gif");

    if (getColumnLayout() == COLUMN_LAYOUT)
    {
      shiftMinus.setIcon(upIcon);
      shiftPlus.setIcon(downIcon);
    }
    else {
      shiftMinus.setIcon(backIcon);
      shiftPlus.setIcon(nextIcon);
    }
  }
  

  /**
   * Returns the navbar button with the given index among the navbar buttons in listOfElements,
   * or null if there is no such button.
   * 
   * @param index Index of navbar button which is searched through the components.
   * @return Navbar button at the given index, or null.
   */
  public NavbarButton getNavbarButtonAt(int index) 
  {
    // The index counts only navbar buttons in display order, so other elements take no index. A
    // negative or too large index gives null.
    int count = 0;
    for (int i = 0; i < listOfElements.size(); i++)
    {
      if (listOfElements.get(i) instanceof NavbarButton)
      {
        if (count == index)
          return (NavbarButton)listOfElements.get(i);
        count++;
      }
    }
    return null;
  }

  /**
   * Sets the editable property of page to boolean value. According to editable property, sets the
   * navbarbuttons editable.
   * 
   * @param editable Boolean value for editable propery of the page.
   */
  public void setEditable(boolean editable) 
  {
    this.editable = editable;
    // Only existing buttons are updated here; createNavbarButton copies the flag to buttons made
    // later.
    for (int i = 0; i < getComponentCount(); i++)
      if (getComponent(i) instanceof NavbarButton)
        ((NavbarButton)getComponent(i)).setEditable(editable);
  }

  /**
   * Return editable status of the page.
   * 
   * @return Editable status of the page.
   */
  public boolean isEditable() 
  {
    return editable;
  }

  /**
   * Sets theme of the page, sets selected theme properties to page properties, theme font, font
   * color, font size, margins. Sets the style of buttons.
   * 
   * @param themeDir New theme which will be set to the page.
   */
  public void setTheme(DirectoryAsset themeDir)
  {
    // A null theme only drops the reference; images, font and spacing from the previous theme
    // stay.
    if (themeDir == null)
    {
      theme = null;
      return;
    }

    RelativePathAsset[] images = themeDir.list();
    // An image counts as the active, inactive or mouse-over image when its name, ignoring case,
    // starts with the localized name followed by a dot. If several images match, the last one
    // listed wins.
    for (int i = 0; i < images.length; i++)
    {
      if ((images[i] instanceof ImageAsset) && (images[i].getName().toLowerCase().startsWith(Util.msg("navbar.theme.active.image.name").toLowerCase()+".")))
        setDefaultActiveImage((ImageAsset)images[i]);
      if ((images[i] instanceof ImageAsset) && (images[i].getName().toLowerCase().startsWith(Util.msg("navbar.theme.inactive.image.name").toLowerCase()+".")))
        setDefaultInactiveImage((ImageAsset)images[i]);
      if ((images[i] instanceof ImageAsset) && (images[i].getName().toLowerCase().startsWith(Util.msg("navbar.theme.mouseover.image.name").toLowerCase()+".")))
        setDefaultMouseOverImage((ImageAsset)images[i]);
    }

    String themeName = themeDir.getName();

    theme = themeDir;

    // Each theme setting is an optional message keyed by the theme directory's name, as in
    // "navbar." + themeName + ".font".
    String themeFont = Util.optMsg("navbar." + themeName + ".font");

    Color color = null;
    try {
      String defaultColor = Util.optMsg("navbar." + themeName + ".color");
      if ( defaultColor != null)
        color = new Color(Integer.parseInt(Util.optMsg("navbar." + themeName + ".color"),16));
    }
    catch (NumberFormatException ex) {}

    // The size falls back to DEFAULT_TEXT_FONT's size when it is missing or not a number.
    int size = DEFAULT_TEXT_FONT.getSize();
    try {
      String defaultSize = Util.optMsg("navbar." + themeName + ".size");
      if ( defaultSize != null)
      size = Integer.parseInt(defaultSize);
    }
    catch (NumberFormatException ex) {}

    Font font = null;
    // A missing or empty font name falls back to DEFAULT_TEXT_FONT.
    if(themeFont !=null && !themeFont.equals("")) {
      font = new Font(themeFont,Font.PLAIN, size);
    }
    else{
      font = DEFAULT_TEXT_FONT;
    }

    if (font != null)  setTextFont(font);
    if (color != null) setTextColor(color);

    // A missing or non-numeric spacing or margin sets the value to 0, since Integer.parseInt
    // throws NumberFormatException for null as well.
    String gapStr = Util.optMsg("navbar." + themeName + ".spacing");
    try {
      setGap(Integer.parseInt(gapStr));
    } catch (NumberFormatException ex) { setGap(0); }

    String xmargin = Util.optMsg("navbar." + themeName + ".xTextMargin");
    try {
      setXTextMargin(Integer.parseInt(xmargin));
    } catch (NumberFormatException ex) { setXTextMargin(0); }

    String ymargin = Util.optMsg("navbar." + themeName + ".yTextMargin");
    try {
      setYTextMargin(Integer.parseInt(ymargin));
    } catch (NumberFormatException ex) { setYTextMargin(0); }

    boolean bold = DEFAULT_TEXT_FONT.isBold();
    boolean italic = DEFAULT_TEXT_FONT.isItalic();
    boolean underline = false;

    String boldStr = Util.optMsg("navbar." + themeName + ".bold");
    // A missing value, or anything other than "true" in any case, yields false. A theme without
    // these keys therefore turns bold, italic and underline off, overwriting the DEFAULT_TEXT_FONT
    // values read above.
    bold = (new Boolean(boldStr)).booleanValue();
    setBold(bold);

    String italicStr = Util.optMsg("navbar." + themeName + ".italic");
    italic = (new Boolean(italicStr)).booleanValue();
    setItalic(italic);

    String underlineStr = Util.optMsg("navbar." + themeName + ".underline");
    underline = (new Boolean(underlineStr)).booleanValue();
    setUnderline(underline);
  }  

  /**
   * Returns theme which is selected theme for navbar page.
   * 
   * @return Theme which is used by navbar page.
   */
  public DirectoryAsset getTheme()
  {
    return theme;
  }

  /**
   * Returns boolean value of bold.
   * 
   * @return Boolean value of boldfontstyle.
   */
  public boolean isBold()
  {
    return bold;
  }

  /**
   * Sets the new font style for the bold property of navbar item.
   * 
   * @param bold
   */
  public void setBold(boolean bold) 
  {
    // Same rule as the margins: only buttons still at the old page value follow.
    boolean old = isBold();
    this.bold = bold;
    Element[] allElements = getElements();
    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.isBold() == old)
          item.setBold(bold);
      }
    }
    revalidate();
  }
  
  /**
   * Returns boolean value of italic.
   * 
   * @return Boolean value of italicfontstyle.
   */
  public boolean isItalic()
  {
    return italic;
  }

  /**
   * Sets the new font style for the italic property of navbar item.
   * 
   * @param italic
   */
  public void setItalic(boolean italic)
  {
    boolean old = isItalic();
    this.italic = italic;
    Element[] allElements = getElements();
    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.isItalic() == old)
          item.setItalic(italic);
      }
    }
    revalidate();
  }
   
  /**
   * Returns boolean value of underline.
   * 
   * @return Boolean value of underlinefontstyle.
   */
  public boolean isUnderline()
  {
    return underline;
  }

  /**
   * Sets the new font style for the underline property of navbar item.
   * 
   * @param underline
   */
  public void setUnderline(boolean underline)
  {
    boolean old = isUnderline();
    this.underline = underline;
    Element[] allElements = getElements();
    for (int i = 0; i < allElements.length; i++)
    {
      if (allElements[i] instanceof NavbarButton)
      {
        NavbarButton item = (NavbarButton)allElements[i];
        if (item.isUnderline() == old)
          item.setUnderline(underline);
      }
    }
    revalidate();
  }
  
  /**
   * Changes the family of the text font, keeping its size and using a plain style. A null or empty
   * family is ignored.
   * 
   * @param fontFamily
   */
  public void setFontFamily(String fontFamily) 
  {
    // A null or empty family is ignored. The style is reset to plain; bold and italic are kept in
    // their own flags.
    if(fontFamily == null || fontFamily.equals("")) return;
    
    Font oldFont = getTextFont();
    Font newFont = new Font(fontFamily, Font.PLAIN, oldFont.getSize());
    setTextFont(newFont);
  }
  
  /**
   * Gets the family of page font.
   * 
   * @return Family of page font.
   */
  public String getFontFamily() 
  {
    return getTextFont().getFamily();
  }
  
  /**
   * Changes the size of the text font, keeping its family and using a plain style.
   * 
   * @param fontSize Font size.
   */
  public void setFontSize(int fontSize) 
  {
    Font oldFont = getTextFont();
    Font newFont = new Font(oldFont.getFamily(), Font.PLAIN, fontSize);
    setTextFont(newFont);
  }
  
  /**
   * Returns font size of text font.
   * 
   * @return Font size of text font.
   */
  public int getFontSize() 
  {
    return getTextFont().getSize();
  }
  
  /**
   * Moves a component to the given position in listOfElements. If the position is -1 or not
   * before the end of the list, the component is appended instead. Then re-layouts the page.
   * 
   * @param c Component which will be positioned.
   * @param position New position of the component.
   */
  public void setElementPosition(Component c, int position) 
  {
    // The append branch adds c without removing it first, so it is meant for a component not yet
    // in the list, as when called from addImpl. For a component already listed, a position at or
    // past the end would list it twice. A position from 0 to size-1 moves the component: with [A,
    // B, C], moving C to 0 gives [C, A, B].
    if (position == -1 || position >= listOfElements.size())
      listOfElements.add(c);
    else {
      listOfElements.remove(c);
      listOfElements.add(position, c);
    }
    // invalidate followed by validate lays the page out at once. Element bounds and
    // insertionPoints are therefore current before the caller uses them, for example when the
    // shift buttons are placed.
    invalidate();
    validate();
  }

  /**
   * Moves an element to a position of the display order: the buttons are ordered by
   * listOfElements, not by their stacking order (MoveAction, ZOrderEdit).
   */
  public void setPosition(Component c, int position)
  {
    setElementPosition(c, position);
  }
  
  
  /**
   * Returns the index of the given component in listOfElements.
   * 
   * @param c
   * @return Index of the component, or -1 if it is not an element of this page.
   */
  public int getIndexOf(Component c)
  {
    // Returns -1 for a component that is not in the display list.
    return listOfElements.indexOf(c);
  }

  /**
   * Returns the index of the element in the display order, the position addElement takes.
   */
  public int getElementPosition(Element element)
  {
    return getIndexOf(element);
  }
  
  /**
   * Gets array of elements in the order of listOfElements.
   * 
   * @return Array of elements.
   */
  public Element[] getElements() 
  {  
    List result = new ArrayList();
    // listOfElements can be null while the superclass constructor runs, because this class's field
    // initializers have not run yet at that point.
    if (listOfElements != null)
    {
      for (int i = 0; i < listOfElements.size(); i++)
        if (listOfElements.get(i) instanceof Element)
          result.add((Element)listOfElements.get(i));
    }
    return (Element[])result.toArray(new Element[result.size()]);
  }

  public NavbarButton getHighLightedButton()
  {
    NavbarButton button;
    if (listOfElements != null)
    {
      for (int i = 0; i < listOfElements.size(); i++)
      {
        if (listOfElements.get(i) instanceof NavbarButton)
        {
          button = (NavbarButton)listOfElements.get(i);
          // The first button under the mouse in display order wins.
          if (button.isMouseOver()) return button;
        }
      }
    }
    return null;
  }  
  
  /**
   * Gets the selected elements in the order of listOfElements.
   * 
   * @return An array of the selected elements, empty if none is selected.
   */
  public Element[] getSelectedElements()
  {
    List result = new ArrayList();

    for (int i = 0; i < listOfElements.size(); i++)
    {
      Component c = listOfElements.get(i);
      if (c instanceof Element)
      {
        Element element = (Element)c;        if (element.isSelected())          result.add(element);
      }
    }

    return (Element[])result.toArray(new Element[result.size()]);
  }

  /**
   * Calls preparepdateassetreferences for all navbarbuttons in navbarpage.
   */
  public Set<String> prepareUpdatedAssetReferences( Asset[] deleted, Asset[] renamedSrc,
                                         Asset[] renamedDest, Asset[] updated ) throws IOException {
    Set<String> changes = new HashSet<String>();

    for (int j = 0; j < listOfElements.size(); j++) {
      // Every entry is cast to NavbarButton, so the display list must hold only buttons here.
      // Changes from all buttons are merged into one set, so a reference changed by several
      // buttons appears once.
      NavbarButton button = (NavbarButton)listOfElements.get(j);
      changes.addAll(button.prepareUpdatedAssetReferences(deleted, renamedSrc, renamedDest, updated));
    }
    return changes;
  }

  /**
   * Calls commitupdatedassetreferences for all navbarbuttons in navbarpage.
   */
  public void commitUpdatedAssetReferences() throws IOException {
    for (int i = 0; i < listOfElements.size(); i++) {
      NavbarButton button = (NavbarButton)listOfElements.get(i);
      button.commitUpdatedAssetReferences();
    }
  }

  /**
   * Calls cancelupdatingassetrefereneces for all navbarbuttons in navbarpage.
   */
  public void cancelUpdatingAssetReferences() {
    for (int i = 0; i < listOfElements.size(); i++) {
      NavbarButton button = (NavbarButton)listOfElements.get(i);
      button.cancelUpdatingAssetReferences();
    }
  }

  protected void paintMargin(Graphics2D g, Rectangle bounds) {
    // We should not draw a margin on the navbar.
  }

  /**
   * Creates a thumbnail of the navbar page, scaled down to fit the given size, in the event
   * thread. The painting thumbnail flag is set while painting.
   */
  public BufferedImage createThumbnail(final int width,final  int height)
  {
    final BufferedImage[] thumbnail = new BufferedImage[1];

    Util.invokeAndWait(new Runnable() {
      public void run() {
        try {
          // paintingThumbnail is set only for this paint and cleared in finally, even if painting
          // throws.
          paintingThumbnail = true;
          Dimension content = getPreferredSize();
          if (getYMargin() != 0 || getXMargin() != 0) { content.width -= getXMargin() * 2; content.height -= getYMargin() * 2; }
          // Example: content of 200 x 50 into 100 x 100 gives scale min(0.5, 2.0) = 0.5 and a 100
          // x 25 image. Pages are never enlarged, since scale is at most 1, and each side is at
          // least 5 px. A zero content size makes the division infinite, the clamp brings scale to
          // 1, and the image is 5 x 5.
          float scale = Math.min( (float)width/content.width, (float)height/content.height );
          if (scale > 1.0f) scale = 1.0f;

          int finalWidth = Math.max( (int)(content.width*scale), 5 );
          int finalHeight = Math.max( (int)(content.height*scale), 5 );

          BufferedImage result = new BufferedImage( finalWidth, finalHeight, BufferedImage.TYPE_INT_RGB );
          Graphics2D g = result.createGraphics();
          Point point = getMinimumPosition();          g.setColor( Color.WHITE );
          g.fillRect( 0, 0, finalWidth, finalHeight );

          g.setTransform( AffineTransform.getScaleInstance( scale, scale ) );

          // Translating by the first element's position moves the content to the image origin.
          g.translate(-point.x, -point.y);

          g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
          g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
          g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

          // Print into a copy so that the state of g is left untouched.
          Graphics2D clone = (Graphics2D)g.create();
          print(clone);
          clone.dispose();

          // The transform is reset so the border is drawn unscaled on the image's outermost
          // pixels.
          g.setTransform(new AffineTransform());          g.setColor( UIManager.getColor( "controlDkShadow" ) );
          g.drawRect( 0, 0, finalWidth - 1, finalHeight - 1 );

          g.dispose();

          thumbnail[0] = result;
        } finally {
          paintingThumbnail = false;
        }
      }
    });

    return thumbnail[0];
  }

  /**
   * The first element in display order marks the top-left of the content; an empty page uses the
   * origin.
   */
  private Point getMinimumPosition() {
    if (listOfElements.size() != 0) {
      Rectangle bounds = ((Element)listOfElements.get(0)).getElementBounds();
      return new Point(bounds.x, bounds.y);
    }
    return new Point(0,0);
  }

  /**
   * Asks parent page (if any) to refresh thumbnail instead
   */
  public void refreshThumbnail() 
  {
    // Inside a NavbarElement, the containing page refreshes its thumbnail instead of this page.
    Page page = getContainingPage();
    if (page != null) {
      page.refreshThumbnail();
    }
    else {
      super.refreshThumbnail();
    }
  }
  
  /**
   * Gets the NavbarElement ancestor of this page and, if there is one, returns the page of that
   * element.
   * 
   * @return Page which contains this navbar page, or null.
   */
  public Page getContainingPage() 
  {
    Page page = null;
    NavbarElement element = (NavbarElement) SwingUtilities.getAncestorOfClass(navbarElementClass == null ? (navbarElementClass = loadClass("com.yahoo.sitebuilder.elements.NavbarElement")) : navbarElementClass, this);
    if (element != null)
      page = element.getPage();
    return page;
  }
  
  /**
   * Sets the editortype of page. If page has a navbar object, it sets that navbar's object editor
   * type member to given one.
   * 
   * @param editor An int value for new editortype.
   */
  public void setEditorType(int editor) 
  {
    // With a navbar asset the type is kept only on the asset, and the local field is not
    // consulted.
    if (navbar != null)
      navbar.setEditorType(editor);
    else
      editorType = editor;
    
  }
  
  /**
   * Gets the editortype of page. If page has a navbar object it takes the editortype. Otherwise
   * returns this navbars editortype variable.
   * 
   * @return The editortype of navbar object if there is a navbar object on page, otherwise this
   *         page's editortype property.
   */
  public int getEditorType()
  {
    if (navbar != null) 
      return navbar.getEditorType();
    else
      return editorType;
  }


  protected void paintGrid(Graphics2D g, Rectangle bounds) {}


  public void addNotify()
  {
    // Both scroll bars get the adjustment listener so the shift buttons follow scrolling;
    // removeNotify takes it off again.
    super.addNotify();
    PageScrollPane scroll = (PageScrollPane)SwingUtilities.getAncestorOfClass(pageScrollPaneClass == null
                                                                              ? (pageScrollPaneClass = loadClass("com.yahoo.sitebuilder.PageScrollPane")) : pageScrollPaneClass, this);
    if (scroll == null) return;

    scroll.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(adjustment);
    scroll.getScrollPane().getVerticalScrollBar().addAdjustmentListener(adjustment);
  }

  public void removeNotify()
  {
    super.removeNotify();
    JScrollPane scroll = (JScrollPane)SwingUtilities.getAncestorOfClass(jScrollPaneClass == null
                                                                        ? (jScrollPaneClass = loadClass("javax.swing.JScrollPane")) : jScrollPaneClass, this);
    if (scroll == null) return;

    scroll.getHorizontalScrollBar().removeAdjustmentListener(adjustment);
    scroll.getVerticalScrollBar().removeAdjustmentListener(adjustment);
  }

  /**
   * Navbar page has no x margin.
   * 
   * @return Always return 0.
   */
  public int getXMargin() 
  {
    return DEFAULT_X_MARGIN;
  }

  public int getYMargin() 
  {
    return DEFAULT_Y_MARGIN;
  }

  private ComponentListener componentListener = new ComponentAdapter() {
    // Moved or resized buttons carry the shift buttons with them.
    public void componentMoved(ComponentEvent e) {
      updateReorderButtons();
    }

    public void componentResized(ComponentEvent e) {
      updateReorderButtons();
    }
  };

  private PropertyChangeListener propertyChangeListener =
    new PropertyChangeListener() 
    {
      private boolean pendingUpdate = false;
      
      public void propertyChange( PropertyChangeEvent e ) 
      {
        // pendingUpdate coalesces events. Any number of selection events arriving before the
        // queued runnable runs produce a single update.
        if (("selected".equals( e.getPropertyName() ) || "selectedElements".equals(e.getPropertyName())) && !pendingUpdate) 
        {
          pendingUpdate = true;
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              pendingUpdate = false;
              // ignoreSelectionEvent is read when the runnable runs, not when the event fired.
              if (!ignoreSelectionEvent)
                updateSelectedButtons();
              updateReorderButtons();
            }
          });
        }
      }
    };

    AdjustmentListener adjustment = new AdjustmentListener()
    {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
        updateReorderButtons();
      }
    };

    GridLayout layout = new GridLayout( 0, 1 )
    {
      public void layoutContainer( Container parent )
      {
        // Runs under the tree lock. insertionPoints is rebuilt on every layout: each entry maps a
        // button's top-left corner to its size, plus one entry past the last button.
        synchronized ( parent.getTreeLock() )
        {
          insertionPoints.clear();
          Insets insets = parent.getInsets();
          int ncomponents = listOfElements.size();
          int nrows = getRows();
          int ncols = getColumns();
          boolean ltr = parent.getComponentOrientation().isLeftToRight();
          Dimension miniSize = getMinimumSize();
          // The page is at least its minimum size plus insets, and the content is centred in it.
          // Example: a page 300 wide with content 200 wide starts at x = 50.
          final Dimension pageSize = Util.max(NavbarPage.this.getSize(),new Dimension (miniSize.width + insets.left + insets.right,miniSize.height + insets.top + insets.bottom));

          if (ncomponents == 0)
          {
            return;
          }
          if (nrows > 0)
          {
            ncols = (ncomponents + nrows - 1) / nrows;
          }
          else
          {
            nrows = (ncomponents + ncols - 1) / ncols;
          }
          int w = 0;
          int h = 0;
          int layout = getColumnLayout();

          // In column layout all buttons share the widest preferred width without insets; in row
          // layout they share the tallest height. The other dimension comes from each button.
          for (int i = 0; i < ncomponents; i++)
          {
            if (listOfElements.get(i) instanceof NavbarButton)
            {
              Element element = (Element)listOfElements.get(i);
              Dimension dim = element.getPreferredSize();
              insets = element.getInsets();
              dim.width -= insets.left + insets.right;
              dim.height -= insets.top + insets.bottom;
              if (layout == COLUMN_LAYOUT)
                w = Math.max(w, dim.width);
              else
                h = Math.max(h, dim.height);
            }
          }

          int hgap = getGap();
          int vgap = getGap();
          if (ltr)
          {
            boolean increasex = true;
            NavbarButton item = null;
            for (int c = 0, x = (pageSize.width - miniSize.width)/2; c < ncols; c++)
            {
              for (int r = 0, y = (pageSize.height - miniSize.height)/2; r < nrows; r++)
              {
                int i = r * ncols + c;
                if (i < ncomponents)
                {
                  if (listOfElements.get(i) instanceof NavbarButton)
                  {
                    item = (NavbarButton)listOfElements.get(i);
                    Dimension dim = item.getPreferredSize();
                    Insets compInsets = item.getInsets();
                    dim = new Dimension(dim.width - compInsets.left - compInsets.right, dim.height - compInsets.top - compInsets.bottom);
                    if (layout == COLUMN_LAYOUT)
                      h = dim.height;
                    else
                      w = dim.width;
                    item.setElementBounds(x, y, w, h);
                    insertionPoints.put(new Point(x,y), new Dimension(w,h));
                    if (c != ncols-2)
                      y += h + vgap;
                    else
                      y += h;
                  }
                  else
                    increasex = false;
                }
              }
              // x advances only when no non-button element was met in this column.
              if (increasex)
                x += w + hgap;
            }
            // The extra point after the last placed button lets a drag land at the end: below it
            // in a single column, to its right otherwise.
            if (item != null) {
              Rectangle bounds = item.getBounds();
              if (ncols == 1)
                insertionPoints.put(new Point(bounds.x,bounds.y + bounds.height + vgap), new Dimension(bounds.width, bounds.height));
              else
                insertionPoints.put(new Point(bounds.x + bounds.width + hgap,bounds.y), new Dimension(bounds.width, bounds.height));
            }
          }
        }
      }

      public Dimension minimumLayoutSize(Container parent) {
        // An empty page takes the navbar's saved size when there is one.
        if (listOfElements.size() == 0) {
          Dimension dim = navbar.getSavedSize();
          if (dim != null) return dim;
        }
        return getMinimumSize();
      }

      public Dimension preferredLayoutSize(Container parent)
      {
        return super.preferredLayoutSize(parent);
      }
    };

  /**
   * Class objects loaded through loadClass on first use and cached.
   */
  static Class navbarPageClass;
  static Class pageScrollPaneClass;
  static Class navbarElementClass;
  static Class jScrollPaneClass;

  /**
   * ClassNotFoundException becomes NoClassDefFoundError with the cause attached, so lookups inside
   * expressions and field initializers need no checked-exception handling.
   */
  static Class loadClass( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause( e );
    }
  }


  }
