package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.ElementContainer;

import java.beans.PropertyChangeListener;

/**
 * A window holding several pages, one of which is active. ACTIVE_PAGE_PROPERTY is the property
 * name for active page notifications sent to the listeners added here.
 */
public interface SiteBuilderPageWindow extends SiteBuilderWindow {
	// property notifications
	public static final String ACTIVE_PAGE_PROPERTY = "activePage";
	
	/**
	 * Adds a page to the window, making it available via the getOpenPages method.
	 */
	public void addPage(Page p);

	/**
	 * Removes a page from the window.
	 */
	public void removePage(Page p);
	
	/**
	 * Returns the active page or null if there aren't any.
	 */
	public Page getActivePage();
	
	/**
	 * Sets the active page.
	 */
	public void setActivePage(Page p);

	/**
	 * Returns a copy of all of the open pages.
	 */
	public Page[] getOpenPages();
	
	/**
	 * Adds a listener for property changes.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Removes a listener for property changes.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Asks the window to update the thumbnail for the parent site.
	 */
	public void updateSiteThumbnail();

	/**
	 * Returns the element container that is active (the active page or an element container in
	 * it), or null.
	 */
	public ElementContainer getActiveElementContainer();

	/**
	 * Makes the element container active, firing "activeElementContainer".
	 */
	public void setActiveElementContainer(ElementContainer elementContainer);
}
