/*
 * Keeps each live instance's enabled state tied to two pages: the active page of its own page
 * window and the active page of the ApplicationFrame. One shared static listener receives every
 * "activePage" change and passes a page pair to each registered instance through
 * activePageChanged(Page, Page), which enables the action only when both pages are present.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractPageAction;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class AbstractHTMLPageAction extends AbstractPageAction {

    /**
     * Used as a weak set of constructed actions: values are always null, and an action no longer
     * referenced elsewhere drops out.
     */
    protected static final WeakHashMap<AbstractHTMLPageAction, Object> instances = new WeakHashMap<AbstractHTMLPageAction, Object>();

    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener () {
        public void propertyChange(PropertyChangeEvent e) {
            if ( "activePage".equals(e.getPropertyName()) ) {
                Page activePage = ((Page)e.getNewValue());
                Page htmlPage = null;
                // When the new page is null, the old page is used to find the window, so clearing
                // a page is still attributed to its window.
                SiteBuilderWindow sourceWindow = (SiteBuilderWindow) SwingUtilities.getAncestorOfClass(SiteBuilderWindow.class, activePage != null
                    ? (Component) activePage
                    : (Component) e.getOldValue());

                Iterator i = instances.keySet().iterator();
                while (i.hasNext()) {
                    AbstractHTMLPageAction action = (AbstractHTMLPageAction) i.next();
                    // A change in the ApplicationFrame supplies the HTML page, and each action
                    // pairs it with its own window's page. A change in any other window pairs the
                    // new page with the frame's current page. For example, a frame change to null
                    // sends (own page, null) and disables every action.
                    if (sourceWindow instanceof ApplicationFrame){
                    	htmlPage = (Page)e.getNewValue();
                    	activePage= action.getWindow().getActivePage();
                    } else {
                        htmlPage = ApplicationFrame.getInstance().getActivePage();
                    }

                    action.activePageChanged(activePage, htmlPage);
                }
            }
        }
    };

    public AbstractHTMLPageAction(SiteBuilderWindow window, String name) {
        super(window, name);

        if (!(window instanceof SiteBuilderPageWindow))
            throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");

        // Listen for active page changes on both this window and the ApplicationFrame.
        if (!Arrays.asList(((JFrame) window).getPropertyChangeListeners()).contains(propertyChangeListener))
            getWindow().addPropertyChangeListener(propertyChangeListener);
        // The listener lists are checked first, so the shared listener is added at most once per
        // frame however many actions are built.
        if (!Arrays.asList(((JFrame) ApplicationFrame.getInstance()).getPropertyChangeListeners()).contains(propertyChangeListener))
            ApplicationFrame.getInstance().addPropertyChangeListener(propertyChangeListener);
        // Registers this action for later events, then sets its first enabled state from the pages
        // active now.
        instances.put(this, null);
        activePageChanged(getActivePage(), ApplicationFrame.getInstance().getActivePage());
    }

    /**
     * Handle the current page change for the given the window.
     */
    protected void activePageChanged(Page newPage, Page htmlPage) {
        if (newPage != null && htmlPage != null) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    /**
     * Handle the current page change for the given the window.
     */
    protected void activePageChanged(Page newPage) {
    }
}
