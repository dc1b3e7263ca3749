/*
 * Puts a NavbarPage inside a page element so that a navigation bar can be placed on a page, sized
 * to the bar's minimum size and published as HTML. A NavbarPage comes from a NavbarAsset, loaded
 * either on the caller's thread or on a worker thread. init then adds it as a child, installs a
 * transparent glass pane and listens for its resizes so the element follows the bar's size. If
 * loading fails, the element shows an error color and message instead. Asset deletes, changes and
 * renames remove the element or swap in a reloaded bar, and mouse events on the glass pane drive
 * hover highlighting on the bar's buttons.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class NavbarElement extends Element
{
    /**
     * The wrapped bar, or null when nothing is loaded; most methods check for null and fall back
     * to an error look, a placeholder size or an early return.
     */
    private NavbarPage navbarPage;
    private Thread thread = null;
    
    /**
     * Asset name used in the error message; it starts empty and is set only when a load fails or
     * when an asset is changed or renamed.
     */
    private String name = "";
    
    /**
     * Leaves navbarPage null; clone uses this to build the error-state copy.
     */
    public NavbarElement() {}
    
    public NavbarElement(NavbarPage navbarPage)
    {
        setNavbarPage(navbarPage);
    }

    /**
     * init runs only for a non-null page, so passing null leaves the element with no child and
     * without the error appearance.
     */
    public void setNavbarPage(NavbarPage page)
    {
        this.navbarPage = page;        
        if (page != null)
            init();
    }
    
    /**
     * The asset load runs on the calling thread, and only the Swing updates that follow it are
     * handed to Util.invokeAndWait. A null result takes the error branch instead of init.
     */
    public void loadNavbar(final NavbarAsset navbarAsset)
    {
        navbarPage = navbarAsset.loadNavbarPage(true);
        if (navbarPage != null)
        {
            Util.invokeAndWait(new Runnable()
            {   public void run()
                {
                    init();
                    revalidate();
                }
            });
        }
        else
        {
            Util.invokeAndWait(new Runnable()
            {   public void run()
                {
                    setBackground(PictureElement.ERROR_COLOR);
                    // name must be set before the message is built so that the error text names
                    // the failed asset.
                    name = navbarAsset.getName();
                    setGlassPaneMessage(Util.msg("picture.error", new Object[]{name}));
                    revalidate();
                }
            });
        }
        
    }
        
    /**
     * Returns at once; the load runs on a new thread in the application thread group, and
     * afterAction runs on that same worker thread after the load, whether it succeeded or failed.
     */
    public void loadNavbar(final NavbarAsset navbarAsset, final Runnable afterAction)
    {
        Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "LoadNavbar")
        {    public void run()
             {    loadNavbar(navbarAsset);
                  if (afterAction != null) 
                    afterAction.run();
             }
        };
                                
        t.start();
    } 
    
    public void doLayout()
    {    
        super.doLayout();
        Insets insets = getInsets();
        if (navbarPage != null)
        {
            // The finally block removes the dummy peers added for the size query even if the query
            // throws.
            try
            {   Util.createDummyPeers(this);
                Dimension dim = navbarPage.getPreferredSize();
                // The bar is placed at the insets' top-left corner at its own preferred size
                // rather than stretched to the element.
                navbarPage.setBounds(insets.left, insets.top, dim.width,
                    dim.height);
            }
            finally
            {   Util.removeDummyPeers(this);                
            }
        }
    }
    
    public boolean isOverlappable()
    {
        return true;
    }
    
    /**
     * Attaches the current navbarPage: margins are cleared, the page is added as the only child,
     * and both the element and the bar are made non-resizable by the user, transparent and
     * non-editable. Callers must remove any previous bar first, or two children would be added.
     */
    private void init()
    {
        if (navbarPage == null)
        {
            setBackground(PictureElement.ERROR_COLOR);
            setGlassPaneMessage(Util.msg("picture.error", new Object[]{name}));
            return;
        }
        navbarPage.setXMargin(0);
        navbarPage.setYMargin(0);
        add(navbarPage);
        
        JPanel glassPane = new JPanel();

        glassPane.setOpaque(false);
        setGlassPane(glassPane);

        setWidthSizable(false);
        setHeightSizable(false);
        navbarPage.setEditable(false);
        navbarPage.setOpaque(false);        
        setOpaque(false);
        navbarPage.deselectAll();
        
        // Each init registers a fresh listener on the new bar object, so a reloaded bar also keeps
        // the element's size in step with it.
        navbarPage.addComponentListener(new ComponentAdapter()
        {   public void componentResized(ComponentEvent e)
            {
                navbarPageResized();
            }
        });
    }
    
    /**
     * Runs only while displayable. The element takes the bar's minimum size, then the containing
     * page rechecks element locations because the new bounds may no longer fit where the element
     * sits.
     */
    protected void navbarPageResized()
    {
        if (isDisplayable())
        {
            Dimension dim = navbarPage.getMinimumSize();
            setElementSize(dim.width, dim.height);
            revalidate();
            
            if (getPage() != null)
                getPage().validateElementLocations();
        }
    }
    
    /**
     * Returns a 100x100 placeholder when there is no bar; otherwise it returns the bar's minimum
     * size plus insets, e.g. a 120x30 bar with 2-pixel insets on every side gives 124x34.
     */
    public java.awt.Dimension getPreferredSize()
    {
        if (navbarPage == null)
            return new Dimension(100, 100);
        
        Dimension dim = navbarPage.getMinimumSize();
        Insets insets = getInsets();
        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;
        return dim;        
    }    
    
    /**
     * Being equal to the preferred size, the minimum stops layouts from shrinking the element
     * below the bar.
     */
    public java.awt.Dimension getMinimumSize()
    {
        return getPreferredSize();
    }
    
    /**
     * In the error state, only the name and the error look are copied, and setDataFrom is skipped;
     * otherwise the bar is cloned and wrapped in a new element that takes this element's data.
     */
    public Object clone()
    {
        if (navbarPage == null)
        {
            NavbarElement newElement = new NavbarElement();
            newElement.name = name;
            newElement.setBackground(PictureElement.ERROR_COLOR);
            newElement.setGlassPaneMessage(Util.msg("picture.error", new Object[]{name}));
            
            return newElement;
        }
        
        NavbarPage copy = (NavbarPage)navbarPage.clone();
        NavbarElement copyElement = new NavbarElement(copy);
        copyElement.setDataFrom(this);
        return copyElement;
    }
    
    public String getElementType() { return "Navbar"; }
    
    /**
     * Returns null when there is no bar or an IOException occurs; otherwise it returns the bar's
     * own change messages plus navbar-specific ones. Deletion, change and rename are checked in
     * that order, and a change or rename reloads navbarPage, so later checks see the new bar.
     */
    public Set<String> updateAssetReferences(Asset[] deletedAssets, final Asset[] renamedAssets, final Asset[] existingAssets, final Asset[] changedAssets)
    {
        if (navbarPage == null)
            return null;
        
        try
        {
            Page page = getTopLevelPage();
            // The message label is the page asset's descriptor when one exists, else the page file
            // name.
            final String pageName = page.getPageAsset() != null ? page.getPageAsset().getDescriptor() : page.getPageFileName();

            Set pageChanges = navbarPage.updateAssetReferences(deletedAssets, renamedAssets, existingAssets, changedAssets);
            if (deletedAssets != null && Arrays.asList(deletedAssets).contains(navbarPage.getNavbarAsset()))
            {
                pageChanges.add(Util.msg("update.navbar.delete", new String[]{pageName, navbarPage.getNavbarAsset().getDescriptor()}));
                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // Only the element leaves its parent; navbarPage stays set, so the change
                        // and rename checks below still run against it.
                        getParent().remove(NavbarElement.this);
                        repaint();
                        revalidate();
                    }
                });
            }
            if (changedAssets != null && Arrays.asList(changedAssets).contains(navbarPage.getNavbarAsset()))
            {
                pageChanges.add(Util.msg("update.navbar.change", new String[]{pageName, navbarPage.getNavbarAsset().getDescriptor()}));
                
                final NavbarAsset asset = navbarPage.getNavbarAsset();
                name = asset.getName();
                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // The old bar is removed before the reload so that init does not leave two
                        // bars as children.
                        remove(navbarPage);
                    }
                });
                
                // The load happens off the event thread and may return null, in which case init
                // shows the error look.
                navbarPage = asset.loadNavbarPage(true);
                
                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        init();
                        revalidate();
                    }
                });
                
                // A failed reload ends processing here, because the location and rename steps need
                // a bar.
                if (navbarPage == null)
                    return pageChanges;
                if (navbarPage.getNavbarAsset().isUpdateLocation())
                {
                    Util.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            // Attempt to update the element location, if possible.
                            Point defaultLocation = navbarPage.getNavbarAsset().getDefaultLocation();
                            // The default location is in top-level page coordinates and is
                            // converted into the element's own page. An element directly on the
                            // top-level page uses it unchanged; a nested one keeps the converted
                            // point only if the whole element fits inside its parent, otherwise it
                            // is moved to the top-level page at the default location.
                            Point location = SwingUtilities.convertPoint(getTopLevelPage(), defaultLocation.x, defaultLocation.y, getPage());
                            if (getTopLevelPage() == getPage())
                                setElementLocation(defaultLocation);
                            else if (location.x >= 0 && location.y >= 0 && (location.x + getWidth() <= getParent().getWidth()) && (location.y + getHeight() <= getParent().getHeight()))
                            {
                                setElementLocation(location);
                            }
                            else
                            {
                                Page page = getTopLevelPage();
                                getParent().remove(NavbarElement.this);
                                page.insertElement(NavbarElement.this, defaultLocation.x, defaultLocation.y, false);
                                setElementLocation(defaultLocation);
                            }
                            getPage().validateElementLocations();
                        }
                    });
                }
            }
            // A null rename array is treated as an empty list, so contains simply returns false.
            List renamedSrc = renamedAssets != null ? Arrays.asList(renamedAssets) : (new ArrayList());
            if (renamedSrc.contains(navbarPage.getNavbarAsset()))
            {
                pageChanges.add(Util.msg("update.navbar.change", new String[]{pageName, navbarPage.getNavbarAsset().getDescriptor()}));

                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        remove(navbarPage);
                    }
                });
                
                // renamedAssets and existingAssets are parallel arrays: an old asset at index 2 of
                // renamedAssets maps to existingAssets[2], so existingAssets must be non-null and
                // at least that long.
                NavbarAsset asset = (NavbarAsset)Arrays.asList(existingAssets).get(renamedSrc.indexOf(navbarPage.getNavbarAsset()));
                name = asset.getName();
                navbarPage = asset.loadNavbarPage(true);

                Util.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        init();
                        revalidate();
                    }
                });
            }
            return pageChanges;
        }
        catch (IOException e)
        {
            Util.reportException(e);
            return null;
        }        
    }
    
    protected String getPopupMenuKey()
    {
        return "menu.context.navbarelement.actions";
    }
    
    /**
     * Returns null when there is no bar; otherwise the bar's own dependencies.
     */
    public Asset[] getDependencies(PublishContext parms)
    {
        if (navbarPage == null)
            return null;
            
        return navbarPage.getDependencies(parms);
    }

    public void initialInsert()
    {
    }
    
    /**
     * Returns false when there is no bar, and otherwise true as soon as an editor is started.
     * Builder-type bars open NavbarFrame directly. Other types raise the wait cursor and load a
     * fresh copy on a worker thread, and the loader or the dialog shower lowers the cursor again.
     */
    public boolean showPropertiesDialog()
    {
        if (navbarPage == null)
            return false;

        final NavbarAsset asset = navbarPage.getNavbarAsset();
        
        if (navbarPage.getEditorType() == NavbarPage.NAVBAR_BUILDER_EDITOR)
        {
            NavbarFrame.show(ApplicationFrame.getInstance().getActiveSite(), new Runnable() { public void run() { NavbarFrame.getInstance().addNavbar(asset); }});
        }
        else 
        {
            ApplicationFrame.getInstance().waitCursorUp();
            new PropertiesDialogLoader(this, ApplicationFrame.THREAD_GROUP, "ShowPropertiesDialog", asset).start();
        }
        return true;
    }
    
    /**
     * Uses the stored page-path preference when it names an existing file, otherwise the active
     * site's local folder.
     */
    private static File getDefaultPath()
    {
        File path = Preferences.getFile(Preferences.KEY_PAGE_PATH);
        if (path == null || !path.exists())
            path = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
        
        return path;
    }
    
    /**
     * Writes nothing when there is no bar. Otherwise it writes a marker comment holding the asset
     * name and ID, followed by the bar's HTML between begin and end exclude markers. validate runs
     * first so the bar's layout is current when it is written.
     */
    public void publish(final PublishContext context, final PrintWriter out)
    {
        if (navbarPage == null)
            return;
        NavbarAsset navbarAsset = navbarPage.getNavbarAsset();
        out.println("<!--$navbar ");
        out.println("name=" + navbarAsset.getName());
        out.println("assetID=" + navbarAsset.getAssetID());
        out.print("$-->");
        
        out.print("<!--$begin exclude$-->");
        Util.invokeAndWait(new Runnable()
        {    public void run()
             {    
                validate(); 
                navbarPage.publishHTML(context, out);
            }
        });
        out.print("<!--$end exclude$-->");
        
    }

    /**
     * Returns 1 for a column layout or when no bar is loaded, and 0 for any other layout.
     */
    public int getOrientation()
    {
        if (navbarPage == null)
            return 1;
    
        if (navbarPage.getColumnLayout() == NavbarPage.COLUMN_LAYOUT)
            return 1;
        else            
            return 0;
    }
    
    public NavbarPage getNavbarPage()
    {
        return navbarPage;
    }
    
    private NavbarButton highLighted = null;
    
    /**
     * These adapters are attached to the glass pane so that pointer enter, exit and move events
     * there reach processMouseEvent and its hover handling.
     */
    protected MouseAdapter mouseAdapter = new MouseAdapter()
    {
        public void mouseEntered(MouseEvent e)
        {
            processMouseEvent(e);
        }
        public void mouseExited(MouseEvent e)
        {
            processMouseEvent(e);
        }
    };
        
    protected MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter()
    {
        public void mouseMoved(MouseEvent e)
        {
            processMouseEvent(e);
        }    
    };

    /**
     * The add and remove methods use the same adapter instances, so removal detaches exactly what
     * was attached.
     */
    protected void addGlassPaneListeners(Component glassPane)
    {
        super.addGlassPaneListeners(glassPane);
    
        glassPane.addMouseListener(mouseAdapter);
        glassPane.addMouseMotionListener(mouseMotionAdapter);        
    }
    
    protected void removeGlassPaneListeners(Component glassPane)
    {
        super.removeGlassPaneListeners(glassPane);
    
        glassPane.removeMouseListener(mouseAdapter);
        glassPane.removeMouseMotionListener(mouseMotionAdapter);        
    }
    
    public void processMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
        if (navbarPage == null)
            return;
            
        // Pointer coordinates are converted into the bar's space so that the hit test and the
        // forwarded events use bar-relative positions.
        Point p = SwingUtilities.convertPoint(this, e.getX(), e.getY(), navbarPage);
        
        if (e.getID() == MouseEvent.MOUSE_MOVED)
        {
            Component c = SwingUtilities.getDeepestComponentAt(navbarPage, p.x, p.y);

            // On a move, the highlighted button first gets an exit event and then the button under
            // the pointer gets an enter event, so at most one button ends up highlighted, even
            // when the pointer stays on the same button.
            NavbarButton highlightedButton = navbarPage.getHighLightedButton();
            if (highlightedButton != null)
            {
                highlightedButton.dispatchEvent(new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_EXITED,
                    e.getWhen(), e.getModifiers(), p.x, p.y, e.getClickCount(), e.isPopupTrigger()));
            }
            // The deepest hit is a component inside a button, so the button is found as its
            // parent; a hit anywhere else highlights nothing.
            if (c != null && c.getParent() instanceof NavbarButton)
            {
                 c.getParent().dispatchEvent(new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_ENTERED,
                    e.getWhen(), e.getModifiers(), p.x, p.y, e.getClickCount(), e.isPopupTrigger()));
            }
        }
        // When the pointer leaves the element, any highlighted button receives an exit event so
        // that its highlight is cleared.
        if (e.getID() == MouseEvent.MOUSE_EXITED)
        {
            NavbarButton highlightedButton = navbarPage.getHighLightedButton();
            if (highlightedButton != null)
            {
                highlightedButton.dispatchEvent(new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_EXITED,
                    e.getWhen(), e.getModifiers(), p.x, p.y, e.getClickCount(), e.isPopupTrigger()));
            }
            highLighted = null;
        }    
    }
}
