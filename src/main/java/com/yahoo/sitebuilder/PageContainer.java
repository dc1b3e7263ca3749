package com.yahoo.sitebuilder;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * Interface implemented by objects that may contain one or more
 * <code>Page</code>s, such as a desktop pane or a tabbed pane.  A page
 * container supports the concept of an <emphasis>active</emphasis> page,
 * the page loosely corresponds to the page that is currently displayed 
 * or being used by the user, and it typically has the input focus.
 */
public interface PageContainer {
   /**
    * Identifies a property named "activePage" that denotes the currently
    * active page.
    */
   public static final String ACTIVE_PAGE_PROPERTY = "activePage";

   /**
    * Adds a page to this container.  If needed causes input focus
    * to be granted to the container or moves the currently active page
    * to the front of the container.  If the container already contains
    * the specified page then it may be moved to the front of the 
    * container and made active.
    *
    * @param page the page
    */
   public void addPage(Page page);

   /**
    * Removes the given page from this container, if the page is 
    * active a new page may be activated.
    *
    * @param page the page
    */
   public void removePage(Page page);

   /**
    * Returns all pages in this container.
    *
    * @return all pages in this container.  If the container is empty,
    * this method returns an array of zero length
    */
   public Page[] getPages();

   /**
    * Returns the active page.
    *
    * @return the active page, may return <code>null</code>
    */
   public Page getActivePage();

   /**
    * Makes the indicated page active.  The specified page is 
    * moved to the front of this container but does not necessarily
    * claim input focus.  It is important to note that page may 
    * not appear active until input focus has been granted to its
    * ancestral window.
    *
    * @param page the page to make active may be <code>null</code>
    */
   public void setActivePage(Page page);

   /**
    * Registers the listener (usually the one invoking this method) to
    * receive property change events from this container.  The listener 
    * will be notified of changes to the active page.
    *
    * @param listener the property listener, if <code>null</code> nothing
    * happens
    */
   public void addPropertyChangeListener(PropertyChangeListener listener);

   /**
    * Removes the listener (presumably registered earlier)
    * from the list of listeners to which property change events from this
    * container are sent.
    *
    * @param listener the property listener
    */
   public void removePropertyChangeListener(PropertyChangeListener listener);

   /**
    * Returns a component to be displayed in addition to the normal
    * menu bar, or <code>null</code> if no additional component
    * should be displayed.
    *
    * @return the component to be displayed in addition to the normal
    * menu bar, or <code>null</code> if no additional component
    * should be displayed
    */
   public Component getMenuBarAccessory();

   /**
    * Returns <code>true</code> if this container supports inter
    * page drag and drop.
    *
    * @return <code>true</code> if this container supports inter
    * page drag and drop
    */
   public boolean supportsInterPageDragAndDrop();
}
