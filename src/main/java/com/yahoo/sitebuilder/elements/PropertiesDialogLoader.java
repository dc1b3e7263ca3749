/*
 * Loads a fresh NavbarPage from an asset on a worker thread, then passes it to
 * PropertiesDialogShower on the event thread. If the load fails, no dialog follows and the wait
 * cursor is lowered here instead.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.site.NavbarAsset;

import javax.swing.SwingUtilities;

class PropertiesDialogLoader
    extends Thread
{
    /**
     * Package-visible so that the shower can read the asset when it opens the full editor.
     */
    final NavbarAsset asset;
    private final NavbarElement navbarElement;

    PropertiesDialogLoader(final NavbarElement navbarElement, ThreadGroup threadGroup, String name, NavbarAsset asset)
    {
        super(threadGroup, name);
        this.navbarElement = navbarElement;
        this.asset = asset;
    }
    
    @Override
    public void run()
    {
        NavbarPage newNavbarPage = asset.loadNavbarPage(true);
        if (newNavbarPage == null)
        {
            ApplicationFrame.getInstance().waitCursorDown();
            return;
        }
        Runnable r = new PropertiesDialogShower(this, newNavbarPage);
        SwingUtilities.invokeLater(r);
    }
}
