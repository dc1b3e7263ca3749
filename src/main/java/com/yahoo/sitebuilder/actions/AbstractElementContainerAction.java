package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.ElementContainer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class AbstractElementContainerAction extends AbstractAction {
    /**
     * Registry of every live action across all windows. Weak keys let discarded actions be
     * collected. The values are unused and always null.
     */
    protected final static WeakHashMap<AbstractElementContainerAction, Object> instances =
            new WeakHashMap<AbstractElementContainerAction, Object>();

    /**
     * Listens to the parent application window for changes in the active element container
     * so that the action can update its properties correctly.
     */
    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        // One listener is shared by all windows. The source window is found from the new
        // container, or from the old one when the new value is null. Only actions belonging to
        // that window are notified.
        public void propertyChange(PropertyChangeEvent e) {
            if ("activeElementContainer".equals(e.getPropertyName())) {
                ElementContainer activeElementContainer = (ElementContainer)e.getNewValue();
                SiteBuilderWindow sourceWindow = (SiteBuilderWindow)SwingUtilities.getAncestorOfClass(SiteBuilderWindow.class,
                        activeElementContainer != null ? (Component)activeElementContainer : (Component)e.getOldValue());
                Iterator i = instances.keySet().iterator();
                while (i.hasNext()) {
                    AbstractElementContainerAction action = (AbstractElementContainerAction)i.next();
                    if (sourceWindow == action.getWindow()) {
                        action.activeElementContainerChanged(activeElementContainer);
                    }
                }
            }
        }
    };

    /**
     * Page object for active ElementContainer.
     */
    private Page page;

    public AbstractElementContainerAction(SiteBuilderWindow window, String key) {
        super(window, key);
        
        // Attaches the shared listener once per window, since many actions share a window. The
        // window must be a JFrame.
        if (!Arrays.asList(((JFrame)window).getPropertyChangeListeners()).contains(propertyChangeListener)) {
            getWindow().addPropertyChangeListener(propertyChangeListener);
        }
        instances.put(this, null);

        // Run this in the EDT to serialize it w/ the EDT.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                // Sets the initial enabled state and page before the constructor returns, while
                // subclass constructor bodies have not yet run.
                activeElementContainerChanged(getWindow().getActiveElementContainer());
            }
        });
    }

    /**
     * Called when the element container has changed.  Subclasses should override
     * this method if they need to be notified when the element container changes.
     *
     * @param newElementContainer the new element container
     */
    protected void activeElementContainerChanged(ElementContainer newElementContainer) {
        // Enabled exactly when a container is active. The page is cached here and returned by
        // getActivePage.
        setEnabled(newElementContainer != null);
        page = getWindow().getActivePage();
    }

    /**
     * Convenience method that returns the active element container.
     *
     * @return the active element container, or null if none is active
     */
    protected final ElementContainer getActiveElementContainer() {
        return getWindow().getActiveElementContainer();
    }

    /**
     * Convenience method that returns the active page.
     *
     * @return the active page, or null if no page is active
     */
    protected final Page getActivePage() {
        return page;
    }

    /**
     * Returns the application window that owns this action.
     *
     * @return the application window that owns this action
     */
    protected SiteBuilderPageWindow getWindow() {
        // The owning window must be a SiteBuilderPageWindow, or this cast throws.
        return (SiteBuilderPageWindow)window;
    }
}
