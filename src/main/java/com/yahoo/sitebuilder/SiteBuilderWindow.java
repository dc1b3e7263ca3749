package com.yahoo.sitebuilder;

import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;

/**
 * The interface for SiteBuilder top level windows.
 */
public interface SiteBuilderWindow {
	/**
	 * Returns a MouseListener that will update the top level status bar for
	 * the window.
	 */
	public MouseListener getStatusBarListener();

	/**
	 * Adds a listener for property changes.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Removes a listener for property changes.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Sets the cursor to an appropriate DEFAULT_CURSOR.
	 */
	public void waitCursorUp();
	
	/**
	 * Sets the cursor to an appropriate WAIT_CURSOR.
	 */
	public void waitCursorDown();
}
