/*
 * Builds browser previews of pages and opens the one asked for. preview sends a message page to
 * the message manager. For any other page it starts a background thread that republishes open
 * pages flagged as changed since their last preview, fills in previews for site page assets that
 * lack one, and shows the target page's preview file. generatePreview wraps one publish with error
 * reporting and retry. The window's wait cursor goes up before the thread starts and comes down in
 * the thread's finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class PreviewAction extends AbstractPageAction
{

   public PreviewAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   /**
    * Publishes one preview and returns true on success, or false after a failure. Overlap errors
    * are shown only when showErrors is set, while publish and runtime errors are always reported.
    * An IOException is the only case that can repeat the loop, and only when reportSaveException
    * returns true for the preview file's path.
    */
   private static boolean generatePreview(Page page, boolean showErrors)
   {
      boolean retry;
      do
      {
         retry = false;
         try
         {
            PublishingEngine.publishPreview(page);
            return true;
         }
         catch (OverlapException ex)
         {
            if (showErrors)
               page.reportOverlapException(ex,
                                           Util.msg("preview.error.overlap",
                                                    new Object[] { page.getDisplayPath() }));
         }
         catch (PublishException ex)
         {
            Util.reportException(ex);
         }
         catch (IOException ex)
         {
            retry = SavePageAction.reportSaveException(Util.getActiveWindow(),
                                                       PublishingEngine.getPreviewAsset(page.
                                                          getPageAsset()).getLocalPath().getPath(),
                                                       ex);
         }
         catch (RuntimeException ex)
         {
            Util.reportException(ex);
         }
      } while (retry);

      return false;
   }

   /**
    * True when the asset's preview copy already exists at its local path, so no fresh preview is
    * needed.
    */
   private static boolean hasPreview(PageAsset pageAsset)
   {
      return PublishingEngine.getPreviewAsset(pageAsset).getLocalPath().exists();
   }

   /**
    * A null window is allowed: no wait cursor is shown, and with an empty page list only site
    * assets and the target page are handled.
    */
   public static void preview(final SiteBuilderPageWindow window, final Page page)
   {
      if (page instanceof MessagePage)
      {
         // Message pages are not published; the queue is cleared first, so it holds only this
         // page's message before advancing.
         MessageManager.removeAllMessages();
         MessageManager.addMessage(((MessagePage) page).createMessage());
         MessageManager.nextMessage();
      }
      else
      {
         if (window != null)
            window.waitCursorUp();

         // The site and the open pages are captured on the calling thread, before the background
         // thread starts.
         final Site site = ApplicationFrame.getInstance().getActiveSite();
         final Page[] pages =
            (window != null) ? window.getOpenPages() : new Page[0];

         // Generate and show the preview in a background thread.
         new Thread(ApplicationFrame.THREAD_GROUP, "Previewer")
            {
               public void run()
               {
                  try
                  {
                     // Flags the target page so the loop below republishes it even if unchanged
                     // since its last preview, provided it is among the open pages.
                     page.setModifiedSinceLastPreview(true);
                     for (int i = 0; i < pages.length; ++i)
                     {
                        if (pages[i].isModifiedSinceLastPreview() && (pages[i].getPageAsset() != null))
                        {
                           // Other open pages are published with errors hidden, and their failures
                           // are skipped. A failure on the target page ends the run, and the
                           // finally block still lowers the cursor.
                           if (!generatePreview(pages[i], pages[i] == page) && (pages[i] == page))
                              return;
                        }
                     }

                     // if any page asset lacks a preview but has a local version in the site tree,
                     // copy the local version to the preview directory
                     Asset[] assets = site.getAssets();
                     for (int i = 0; i < assets.length; ++i)
                     {
                        // The instanceof test comes first, so the PageAsset cast in hasPreview
                        // only runs on page assets.
                        if ((!(assets[i] instanceof PageAsset))
                            || assets[i].isHidden() || assets[i].isSystem()
                            || hasPreview((PageAsset) assets[i]))
                           continue;

                        try
                        {
                           PageAsset pageAsset = (PageAsset) assets[i];
                           // HTML and modified SiteBuilder pages are copied rather than published;
                           // the base href prefix makes their relative links resolve against the
                           // original file's location.
                           if ((pageAsset.getType() == Importer.TYPE_SITEBUILDER_MODIFIED)
                               || (pageAsset.getType() == Importer.TYPE_HTML))
                           {
                              // copy the page asset, prefixed with a base href to its local location
                              PageAsset previewAsset =
                                 PublishingEngine.getPreviewAsset(pageAsset);
                              FileInputStream in =
                                 new FileInputStream(pageAsset.getLocalPath());
                              // Each stream is closed in its own finally, so the input is closed
                              // even when opening or writing the output fails.
                              try
                              {
                                 FileOutputStream out =
                                    new FileOutputStream(previewAsset.getLocalPath());
                                 try
                                 {
                                    out.write(
                                       new StringBuffer().append("<base href=\"").
                                       append(Util.fileToURL(pageAsset.getLocalPath())).append("\">").toString().
                                       getBytes());
                                    Util.send(in, out);
                                 }
                                 finally
                                 {
                                    out.close();
                                 }
                              }
                              finally
                              {
                                 in.close();
                              }
                           }
                           else
                           {
                              // instantiate the page and do a publish preview.
                              generatePreview(pageAsset.getPage(false, false, Util.getActiveWindow()), false);
                           }
                        }
                        catch (IOException ex)
                        {
                           // A failure on one asset is reported, and the loop goes on with the
                           // next asset.
                           Util.reportException(ex);
                        }
                     }

                     // A page with no asset was skipped by the open-pages loop, so it is published
                     // here with errors shown, and the run stops if that fails.
                     if (page.getPageAsset() == null)
                        if (!generatePreview(page, true))
                           return;

                     // don't show previews for MessagePages.
                     if (!(page instanceof MessagePage))
                     {
                        try
                        {
                           Util.showDocument(PublishingEngine.getPreviewAsset(page.getPageAsset()).getLocalPath().
                                             toURI().toURL());
                        }
                        catch (MalformedURLException ex)
                        {
                           Util.reportException(ex);
                        }
                     }
                  }
                  finally
                  {
                     // Runs on every exit from the thread, including the early returns, to balance
                     // waitCursorUp.
                     if (window != null)
                     {
                        window.waitCursorDown();
                     }
                  }
               }
            }.start();
      }
   }

   public void actionPerformed(ActionEvent event)
   {
      preview(getWindow(), getWindow().getActivePage());
   }

}
