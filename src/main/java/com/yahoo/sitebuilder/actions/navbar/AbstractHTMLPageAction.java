/*
 * Base for navbar actions that need both a navbar page and a page in the main window. Each
 * instance registers itself in a weak static set. One shared listener sits on the main frame and
 * on each page window. Whenever either window's active page changes, the listener re-evaluates the
 * enabled state of every registered action, and subclasses can override the two-argument
 * activePageChanged to change that rule.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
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
     * Used as a weak set whose values are always null, so actions that are no longer referenced
     * drop out without being unregistered.
     */
    protected static final WeakHashMap<AbstractHTMLPageAction, Object> instances = new WeakHashMap<AbstractHTMLPageAction, Object>();
    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if("activePage".equals(e.getPropertyName())) {
                Page activePage = (Page)e.getNewValue();
                // Finds the window that holds the page, using the old page when the new one is
                // null. If both are null, Swing returns null and the else branch below is taken.
                SiteBuilderWindow sourceWindow = (SiteBuilderWindow)SwingUtilities.getAncestorOfClass(siteBuilderWindowClass != null ? siteBuilderWindowClass : (siteBuilderWindowClass = loadClass("com.yahoo.sitebuilder.SiteBuilderWindow")),
                          activePage != null ? (Component)activePage : (Component)e.getOldValue());
                Page htmlPage = null;

                Iterator i = instances.keySet().iterator();
                while(i.hasNext()) {
                    AbstractHTMLPageAction action = (AbstractHTMLPageAction)i.next();
                    // When the main frame changed, its new page becomes the HTML page and the
                    // navbar page is read from each action's own window. Otherwise the event's
                    // page is the navbar page and the HTML page comes from the main frame.
                    if(sourceWindow instanceof ApplicationFrame) {
                        //this happens when the source window is the MAIN window.
                        //navbar window may not be the active window but it still gets the property change events
                        //when a page is made active
                        htmlPage = (Page)e.getNewValue();
                        activePage = action.getWindow().getActivePage();
                    }else {
                        htmlPage = ApplicationFrame.getInstance().getActivePage();
                    }
                    action.activePageChanged(activePage,htmlPage);
                }
            }
        }
    };

    public AbstractHTMLPageAction(SiteBuilderWindow window, String key) {
        super(window, key);

        if(!(window instanceof SiteBuilderPageWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
        }

        //add the same property change listener to both the instances - navbar window and html window
        //both the windows need to know when a page is made active. Based on that the actions that 
        //have been disabled will be enabled/disabled accordingly.
        if(!Arrays.asList(((JFrame)window).getPropertyChangeListeners()).contains(propertyChangeListener)){
            getWindow().addPropertyChangeListener(propertyChangeListener);
        }
        if(!Arrays.asList(((JFrame)ApplicationFrame.getInstance()).getPropertyChangeListeners()).contains(propertyChangeListener)){
            ApplicationFrame.getInstance().addPropertyChangeListener(propertyChangeListener);
        }

        instances.put(this, null);
        // Sets the initial enabled state on the event thread before the constructor returns.
        Util.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                activePageChanged(getActivePage(), ApplicationFrame.getInstance().getActivePage());
            }
        });
    }

    /**
     * Enabled only when both pages are non-null. For example, a navbar page that is open with no
     * page in the main window leaves the action disabled.
     */
    protected void activePageChanged(Page newPage, Page htmlPage) {
        if(newPage == null) {
            setEnabled(false);
        }else if(htmlPage == null) {
            setEnabled(false);
        }else {
            setEnabled(true);
        }
    }

    protected void activePageChanged(Page newPage) {
        //do nothing
    }

    /**
     * A missing class becomes a NoClassDefFoundError that carries the original exception as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException ex) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
        }
    }

    /**
     * Resolved on the first activePage event and reused afterwards.
     */
    static Class siteBuilderWindowClass;
}
