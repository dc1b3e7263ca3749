package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.ClosePageAction;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * A desktop pane that contains data pages.
 * Maximizing a page frame switches the application to a tabbed pane.
 */
public class PageDesktopPane extends JDesktopPane implements PageContainer {
   /**
    * Tracks frame activation events; null while no frame is active.
    */
   private Page activePage;
   /**
    * Last bounds of each removed page, restored if the page is added again. Weak keys let
    * discarded pages drop out.
    */
   private Map<Page, Rectangle> bounds =
      new WeakHashMap<Page, Rectangle>();
   private InternalFrameListener frameListener =
      new InternalFrameAdapter() {
         public void internalFrameActivated(InternalFrameEvent ev) {
            Page old = activePage;
            activePage = ((PageFrame) ev.getSource()).getPage();
            firePropertyChange(ACTIVE_PAGE_PROPERTY, old, activePage);
         }

         public void internalFrameDeactivated(InternalFrameEvent ev) {
            Page old = activePage;
            activePage = null;
            firePropertyChange(ACTIVE_PAGE_PROPERTY, old, activePage);
         }
      };

   public PageDesktopPane() {
      setDesktopManager(
         new DefaultDesktopManager() {
            // Inside an ApplicationFrame, maximizing does not maximize the frame. It replaces this
            // pane with a PageTabbedPane.
            @Override
            public void maximizeFrame(JInternalFrame jinternalframe) {
               ApplicationFrame applicationFrame = (ApplicationFrame) SwingUtilities.getAncestorOfClass(ApplicationFrame.class, PageDesktopPane.this);

               if (applicationFrame != null) {
                  // The icons are collected first because de-iconifying removes each icon from
                  // this pane, which would shift the child indices being looped over.
                  Set icons = new HashSet();
                  for (int i = 0; i < getComponentCount(); ++i) {
                     Component child = getComponent(i);

                     if (child instanceof JInternalFrame.JDesktopIcon) {
                        icons.add(child);
                     }
                  }
                  
                  for (Iterator i = icons.iterator(); i.hasNext(); ) {
                     JInternalFrame.JDesktopIcon desktopIcon = 
                        (JInternalFrame.JDesktopIcon)i.next();

                     try {
                        // Restores every iconified frame, so no page is left iconified when the
                        // container is replaced.
                        desktopIcon.getInternalFrame().setIcon(false);
                     } catch (PropertyVetoException pve) {
                        // A veto is only printed; that frame stays iconified and the switch still
                        // happens.
                        pve.printStackTrace();
                     }
                  }

                  applicationFrame.setPageContainer(new PageTabbedPane(applicationFrame, false));
               } else {
                  // Without an ApplicationFrame ancestor, the frame is maximized normally.
                  super.maximizeFrame(jinternalframe);
               }
            }
         }
      );

      setDropTarget(
         new DropTarget(
	       this, 
	       ApplicationFrame.getInstance().createDropTargetListener()));
   }

   /**
    * Add this page frame to the desktop pane
    */
   public void addImpl(Component component, Object o, int k) {
      // Marks the frame open and attaches the activation listener. Remembered bounds override the
      // 500x400 location set in addPage.
      if (component instanceof PageFrame) {
         PageFrame pageFrame = (PageFrame) component;
         
         pageFrame.closed = false;
         pageFrame.addInternalFrameListener(frameListener);

         Rectangle r = bounds.get(pageFrame.getPage());

         if (r != null) {
            pageFrame.setBounds(r);
         }
      }
      
      super.addImpl(component, o, k);
   }

   /**
    * Removes this page frame from the desktop pane
    */
   public void remove(Component component) {
      if (component instanceof PageFrame) {
         PageFrame pageFrame = (PageFrame) component;
         // Marks the frame closed and records its bounds before it leaves the pane, so a later
         // addImpl can restore them.
         pageFrame.closed = true;
         pageFrame.removeInternalFrameListener(frameListener);
         bounds.put(pageFrame.getPage(), pageFrame.getBounds());
      }
      
      super.remove(component);
   }

   /** 
    * Adds a page to this pane.  Exhibits "cascading" behavior by placing
    * the page in a random location within a fixed frame of reference
    * on the desktop pane.
    *
    * @param page the page to add
    */

   public void addPage(Page page) {
      // A page lives in at most one container, so it is first removed from any container that
      // holds it.
      PageContainer oldParent = 
         (PageContainer) SwingUtilities.getAncestorOfClass(PageContainer.class, page);

      if (oldParent != null) {
         oldParent.removePage(page);
      }
      
      PageFrame frame = new PageFrame(page);
      // A random offset of 0 to 99 on each axis, e.g. (37, 82), cascades new frames.
      frame.setLocation(Util.random.nextInt(100), Util.random.nextInt(100));
      frame.setSize(500, 400);
      add(frame);

      try {
         // A veto is ignored; the page is still added and shown.
         frame.setSelected(true);
      } catch (PropertyVetoException e) {
         // No matter.
      }

      frame.setVisible(true);
      page.requestFocus();
   }

   /**
    * Removes the given page from the pane.
    *
    * @param page the page to remove
    */
   public void removePage(Page page) {
      PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);

      if (pageFrame != null) {
         // Marked closed before dispose, so doDefaultCloseAction takes the plain path instead of
         // ClosePageAction.
         pageFrame.closed = true;
         pageFrame.dispose();
         remove(pageFrame);
      }
   }

   /**
    * Returns the pages in this pane.
    *
    * @return the array of <code>Page</code>s in this desktop pane
    */
   public Page[] getPages() {
      // The children are in z-order, which changes whenever a frame is selected; the pages are
      // listed in the order their frames were made.
      Map result = new TreeMap();

      for (int i = 0; i < getComponentCount(); ++i) {
         Component c = getComponent(i);

         // Iconified frames appear as desktop icon children; they are unwrapped so iconified pages
         // are included.
         if (c instanceof JInternalFrame.JDesktopIcon) {
            c = ((JInternalFrame.JDesktopIcon) c).getInternalFrame();
         }
         
         if (c instanceof PageFrame) {
            result.put(new Integer(((PageFrame) c).number), ((PageFrame) c).getPage());
         }
      }

      return (Page[]) result.values().toArray(new Page[result.size()]);
   }

   /** Returns the location of a given page in the desktop. 
    * @param page the page for which the bounds are sought
    */
   public Rectangle getPageBounds(Page page) {
      // Throws NullPointerException if the page is not inside a PageFrame.
      PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);
      return pageFrame.getBounds();
   }

   /** Sets the bounds of a given page in the desktop. 
    * @param page the {@link Page} for which the bounds are to be changed
    * @param bounds the new bounds of the {@link Page}
    */
   public void setPageBounds(Page page, Rectangle bounds) {
      // Throws NullPointerException if the page is not inside a PageFrame.
      PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);
      pageFrame.setBounds(bounds);
   }

   /**
    * Get the active page.
    *
    * @return the active page
    */
   public Page getActivePage() {
      return activePage;
   }

   /**
    * Set the given page to be active.
    *
    * @param page make this page active
    */
   public void setActivePage(Page page) {
      PageFrame pageFrame = (PageFrame) SwingUtilities.getAncestorOfClass(PageFrame.class, page);

      // A page that is not inside a frame, or is null, is ignored silently.
      if (pageFrame != null) {
         try {
            pageFrame.setSelected(true);
         } catch (PropertyVetoException e) {
            // No matter.
         }
      }
   }
   
   /**
    * Desktop pane does not have parallels of the menu bar accessories
    * provided by tabbed pane.
    *
    * @return <code>null</code>
    */
   public Component getMenuBarAccessory() {
      return null;
   }
   
   /**
    * Desktop pane supports inter page drag and drop.
    *
    * @return <code>true</code>
    */
   public boolean supportsInterPageDragAndDrop() {
      return true;
   }

   /**
    * An internal frame holding one page; it is resizable, closable, maximizable and iconifiable.
    * closed is true while the frame is detached from the desktop.
    */
   static class PageFrame extends JInternalFrame {
      private static int count;
      final int number = count++;
      boolean closed;
      Page page;
      private PropertyChangeListener titleListener;
      
      public PageFrame(Page page) {
         super(getTitle(page), true, true, true, true);

	 // The icon is optional; with no message the default frame icon stays.
	 String iconRef = Util.optMsg("application.icon.small");
	 
	 if (iconRef != null) {
	    setFrameIcon(new ImageIcon(Util.getImage(iconRef)));
         }

         this.page = page;
            
         page.addPropertyChangeListener(titleListener =
            new PropertyChangeListener() {
               public void propertyChange(PropertyChangeEvent ev) {
                  // The title is built from the file name and the modified flag, so only these two
                  // properties refresh it.
                  if (ev.getPropertyName().equals("pageAsset") || ev.getPropertyName().equals("modifiedSinceLastSave")) {
                     setTitle(getTitle(getPage()));
                  }
               }
            });

         getContentPane().add(new PageScrollPane(page, false));
      }
      
      public void addNotify() {
         super.addNotify();
         PageScrollPane.cleanMaps(getContentPane());
         PageScrollPane.cleanMaps(this);
      }

      public void dispose() {
         page.removePropertyChangeListener(titleListener);
         super.dispose();
      }

      public void doDefaultCloseAction() {
         // Only a showing, open frame goes through ClosePageAction; otherwise the internal frame's
         // own close handling runs.
         if (isShowing() && !closed) {
            SiteBuilderPageWindow pageWindow = (SiteBuilderPageWindow) Util.getSiteBuilderWindow(this);
            ClosePageAction.closePage(pageWindow, getPage(), null);
         } else {
            super.doDefaultCloseAction();
         }
      }

      /**
       * For example, the file name followed by the modified marker while unsaved changes exist.
       */
      protected static String getTitle(Page page) {
         return 
            new StringBuffer()
               .append(page.getPageFileName())
               .append(page.isModifiedSinceLastSave() ? Util.msg("page.modified.marker") : "")
               .toString();
      }

      public Page getPage() {
         return page;
      }
   }
}
