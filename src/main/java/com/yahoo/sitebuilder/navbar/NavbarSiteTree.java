/*
 * Gives the navbar editor a site tree that reacts to double-clicks and supplies per-type tooltips.
 * A double-clicked page, media or image asset is inserted into the page currently active in
 * NavbarFrame. A double-clicked navbar asset is opened in NavbarFrame, after a warning prompt when
 * it uses the dialog editor. The prompt runs on a worker thread, and the frame is then updated
 * back on the Swing event thread.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class NavbarSiteTree extends SiteTree
{
    public NavbarSiteTree(Site inSite)
    {
        super(inSite);
    }

    protected void handleDoubleClick(Object userObject)
    {
        // Read before the type checks and cast to NavbarPage, so the frame's active page must be a
        // NavbarPage or null.
        final NavbarPage activePage =
            (NavbarPage) NavbarFrame.getInstance().getActivePage();
        if (userObject instanceof PageAsset || userObject instanceof MediaAsset ||
            userObject instanceof ImageAsset)
        {
            // do not add component to a non-existent page
            if (activePage == null)
            {
                return;
            }
            // The single asset is wrapped in an array because insertAssets takes a batch of
            // assets.
            activePage.insertAssets(new Asset[] {(Asset) userObject}, 0, 0, true);
        }
        else if(userObject instanceof NavbarAsset)
        {
            // open the navbar in a new thread
            final NavbarAsset navbarAsset = (NavbarAsset)userObject;
            // The confirm dialog blocks this worker thread rather than the caller. The resulting
            // addNavbar call is posted back with invokeLater so NavbarFrame is changed on the
            // event dispatch thread.
            new Thread(ApplicationFrame.THREAD_GROUP, "NavbarSiteTreeDoubleClick")
            {
                public void run()
                {
                    boolean addToFrame = true;
                    // Only dialog-editor navbars are prompted for. Cancel or closing the prompt
                    // leaves addToFrame false, so nothing opens.
                    if (navbarAsset.getEditorType() == NavbarPage.NAVBAR_DIALOG_EDITOR)
                    {
                        int result = JOptionPane.showConfirmDialog(
                            Util.getActiveWindow(), Util.msg("navbar.edit.advanced.warning"),
                            Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
                        if (result != JOptionPane.OK_OPTION)
                        {
                            addToFrame = false;
                        }
                    }
                    if (addToFrame)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                NavbarFrame.getInstance().addNavbar((NavbarAsset)userObject);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    public String getToolTipText(Object nodeObject)
    {
        if (nodeObject instanceof PageAsset)
        {
            return Util.msg("navbar.site.tree.page.tooltip");
        }
        else if (nodeObject instanceof ImageAsset)
        {
            return Util.msg("navbar.site.tree.image.tooltip");
        }
        else if (nodeObject instanceof NavbarAsset)
        {
            return Util.msg("navbar.site.tree.navbar.tooltip");
        }
        else
        {
            // Media assets and any other node get no tooltip text, even though media assets react
            // to a double-click.
            return null;
        }
    }
}
