/*
 * Produces a browser preview of a page. The public preview method raises the window's wait cursor
 * and then starts a new thread. That thread rebuilds the preview of each open page flagged as
 * modified since its last preview, creates missing previews for the active site's page assets that
 * are neither hidden nor system, and opens the requested page's preview file as a URL.
 * generatePreview wraps PublishingEngine.publishPreview with error reporting and an optional
 * retry. hasPreview only checks that the preview file exists on disk, and actionPerformed previews
 * the window's active page.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;

public class PreviewAction extends AbstractPageAction
{
        public PreviewAction(SiteBuilderWindow window, String key)
        {
                super(window, key);
        }

        /**
         * Returns true once the preview is written. An overlap problem is reported through the
         * page and gives false at once. An IOException is reported with the preview file's path,
         * and the loop publishes again only while reportSaveException returns true, so the user
         * can retry any number of times or give up with false.
         */
        private static boolean generatePreview(Page page)
        {
                while (true)
                {
                        boolean retry = false;

                        try
                        {
                                PublishingEngine.publishPreview(page);
                                return true;
                        }
                        catch (OverlapException ex)
                        {
                                page.reportOverlapException(ex);
                                return false;
                        }
                        catch (IOException ex)
                        {
                                retry = SavePageAction.reportSaveException(Util.getActiveWindow(),
                                                PublishingEngine.getPreviewAsset(page.getPageAsset()).getLocalPath().getPath(), ex);

                                if (!retry)
                                {
                                        return false;
                                }
                        }
                }
        }

        /**
         * A page asset counts as previewed as soon as its preview file exists locally, however old
         * that file is.
         */
        private static boolean hasPreview(PageAsset pageAsset)
        {
                return PublishingEngine.getPreviewAsset(pageAsset).getLocalPath().exists();
        }

        public static void preview(SiteBuilderPageWindow window, Page page)
        {
                // Raised on the calling thread before the worker starts; the finally block below
                // lowers it on every way out of run, including early returns and exceptions.
                window.waitCursorUp();

                final Page aPage = page;
                final Site site = ApplicationFrame.getInstance().getActiveSite();
                // The open pages are read now, so pages opened while the worker runs are not
                // included.
                final Page pages[] = window.getOpenPages(); 

                new Thread() 
                        {
                                public void run()
                                {
                                        try
                                        {
                                                // Flagging the requested page forces its preview to
                                                // be rebuilt even when it has not changed.
                                                aPage.setModifiedSinceLastPreview(true);

                                                for (int i=0; i<pages.length; i++)
                                                {
                                                        // Pages with no asset yet are skipped here and
                                                        // handled after the site scan.
                                                        if (pages[i].isModifiedSinceLastPreview() && pages[i].getPageAsset() != null)
                                                        {
                                                                // A failed or abandoned preview ends the whole run,
                                                                // so no browser is opened.
                                                                if (!generatePreview(pages[i]))
                                                                {
                                                                        return;
                                                                }
                                                        }
                                                }

                                                Asset[] assets = site.getAssets();

                                                for (int i=0; i<assets.length; i++)
                                                {
                                                        // An existing preview file is left as it is here, so
                                                        // it is only rebuilt when its page is open and
                                                        // flagged.
                                                        if (assets[i] instanceof PageAsset && !assets[i].isHidden() && !assets[i].isSystem() && !hasPreview((PageAsset)assets[i]))
                                                        {
                                                                try
                                                                {
                                                                        // The result is ignored, so one failed page does not
                                                                        // stop the scan; a load failure is reported and the
                                                                        // scan goes on.
                                                                        generatePreview(((PageAsset)assets[i]).getPage(false, false, Util.getActiveWindow()));
                                                                }
                                                                catch (IOException ex)
                                                                {
                                                                        Util.reportException(ex);
                                                                }
                                                        }
                                                }

                                                // A page with no asset was skipped in the first
                                                // loop, so its preview is generated now; failure
                                                // ends the run.
                                                if (aPage.getPageAsset() == null)
                                                {
                                                        if (!generatePreview(aPage))
                                                        {
                                                                return;
                                                        }
                                                }

                                                try
                                                {
                                                        // Opens the requested page's preview file through
                                                        // its file URL.
                                                        Util.showDocument(PublishingEngine.getPreviewAsset(aPage.getPageAsset()).getLocalPath().toURL());
                                                }
                                                catch (MalformedURLException ex)
                                                {
                                                        Util.reportException(ex);
                                                }
                                        }
                                        finally
                                        {
                                                window.waitCursorDown();
                                        }
                                }
                        }.start();
        }

        public void actionPerformed(ActionEvent e)
        {
                preview(getWindow(), getWindow().getActivePage());
        }
}
