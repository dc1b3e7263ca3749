/*
 * Actions are held as keys of a weak map, so registering an action does not by itself keep it
 * reachable. One static listener is attached at most once per window. On an "activePage" change it
 * finds the window containing the page and calls activePageChanged on every live action registered
 * for that window.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * All actions that affect the current active page. If the window has no
 * active page, such actions are disabled. 
 */
public abstract class AbstractPageAction extends AbstractAction
{
    /**
     * The keys are the live actions; the values are always null.
     */
    protected static final WeakHashMap<AbstractPageAction, Object> instances = new WeakHashMap<AbstractPageAction, Object>();
    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e)
        {
            if("activePage".equals(e.getPropertyName()))
            {
                Page activePage = (Page)e.getNewValue();
            
                // The page is a Component, so its enclosing SiteBuilderWindow identifies the
                // source window. When the new page is null, the old page is used to find it.
                SiteBuilderWindow sourceWindow = (SiteBuilderWindow)SwingUtilities.getAncestorOfClass(com.yahoo.sitebuilder.actions.AbstractPageAction.siteBuilderWindowClass != null ? com.yahoo.sitebuilder.actions.AbstractPageAction.siteBuilderWindowClass : (com.yahoo.sitebuilder.actions.AbstractPageAction.siteBuilderWindowClass = com.yahoo.sitebuilder.actions.AbstractPageAction.loadClass("com.yahoo.sitebuilder.SiteBuilderWindow")), ((Component) (activePage != null ? activePage : e.getOldValue())));
                for(Iterator i = instances.keySet().iterator(); i.hasNext();)
                {
                    AbstractPageAction action = (AbstractPageAction)i.next();
                    if(sourceWindow == action.getWindow())
                        action.activePageChanged(activePage);
                }
            }
        }

    }
;

    public AbstractPageAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
        // The window must be a SiteBuilderPageWindow and, given the cast below, also a JFrame.
        if(!(window instanceof SiteBuilderPageWindow))
            throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
        // This membership check stops the shared listener from being added to the same window
        // twice when several actions are built for it.
        if(!Arrays.asList(((JFrame)window).getPropertyChangeListeners()).contains(propertyChangeListener))
            getWindow().addPropertyChangeListener(propertyChangeListener);
        instances.put(this, null);
        // Sets the initial enabled state from the window's current active page, passing the work
        // to Util.invokeAndWait.
        Util.invokeAndWait(new Runnable() {

            public void run()
            {
                activePageChanged(getActivePage());
            }

        }
);
    }

    protected void activePageChanged(Page newPage)
    {
        setEnabled(newPage != null);
    }

    protected final Page getActivePage()
    {
        return getWindow().getActivePage();
    }

    protected SiteBuilderPageWindow getWindow()
    {
        return (SiteBuilderPageWindow)window;
    }
        private static Class siteBuilderWindowClass;
        /**
         * Resolves a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError with
         * the cause attached.
         */
        static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
