/*
 * Takes its initial enabled state from ApplicationFrame's active site, then follows each
 * "activeSite" property change. Each instance registers its own listener on the application frame.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.site.Site;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * All actions that affect the current site. If no site is active, such
 * actions are disabled. 
 */
public abstract class AbstractSiteAction extends AbstractAction
{
    public AbstractSiteAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
        activeSiteChanged(ApplicationFrame.getInstance().getActiveSite());
        ApplicationFrame.getInstance().addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e)
            {
                if("activeSite".equals(e.getPropertyName()))
                    activeSiteChanged((Site)e.getNewValue());
            }

        }
);
    }

    /**
     * Subclasses override this to react to a new site. An override that skips the super call loses
     * the enable/disable behaviour.
     */
    protected void activeSiteChanged(Site newSite)
    {
        setEnabled(newSite != null);
    }
}
