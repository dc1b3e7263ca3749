/*
 * Previews the page asset chosen in an asset window. When exactly one page asset is selected, its
 * page is loaded on a background thread, and PreviewAction.preview is then called with that page
 * on the Swing event thread. A load failure is reported and nothing is previewed.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class PreviewPageAssetAction extends AbstractAction
{
        public PreviewPageAssetAction(SiteBuilderWindow window, String key)
        {
                super(window, key);
        }

        public void actionPerformed(final ActionEvent e)
        {
                ApplicationFrame.getInstance();
                // The window is cast to SiteBuilderAssetWindow here and to SiteBuilderPageWindow
                // below, so the action needs a window that is both.
                final Asset[] selected = ((SiteBuilderAssetWindow)window).getSelectedAssets();

                // Nothing happens for an empty selection, for several selected assets, or for a
                // single asset that is not a page.
                if (selected != null && selected.length == 1 && selected[0] instanceof PageAsset)
                {
                        new Thread()
                        {
                                public void run()
                                {
                                        try
                                        {
                                                final Page page = ((PageAsset)selected[0]).getPage(true, true, Util.getActiveWindow());

                                                // preview works with the window's cursor and open
                                                // pages, so the call is handed back to the event
                                                // thread.
                                                SwingUtilities.invokeLater(new Runnable()
                                                        {
                                                                public void run()
                                                                {
                                                                        PreviewAction.preview((SiteBuilderPageWindow)window, page);
                                                                }
                                                        });
                                        }
                                        catch (IOException ex)
                                        {
                                                Util.reportException(ex);
                                        }
                                }
                        }.start();
                }
        }
}
