/*
 * Previews the single page asset selected in an asset window: the page is loaded on a background
 * thread, then handed to PreviewAction.preview on the Swing event thread.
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

   public PreviewPageAssetAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   public void actionPerformed(ActionEvent event)
   {
      ApplicationFrame.getInstance();
      final Asset[] selected =
         ((SiteBuilderAssetWindow) window).getSelectedAssets();
      // Does nothing unless exactly one asset is selected and it is a page asset; a null selection
      // is treated the same way.
      if ((selected != null) && (selected.length == 1)
          && (selected[0] instanceof PageAsset))
         new Thread(ApplicationFrame.THREAD_GROUP, "Previewer")
            {
               public void run()
               {
                  try
                  {
                     final Page page =
                        ((PageAsset) selected[0]).getPage(true, true, Util.getActiveWindow());
                     SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              // The window is passed only when it is a page window. Otherwise null
                              // is given, so preview shows no wait cursor and republishes no open
                              // pages.
                              PreviewAction.preview((window
                                                     instanceof SiteBuilderPageWindow)
                                                     ? (SiteBuilderPageWindow) window : null, page);
                           }
                        });
                  }
                  catch (IOException ex)
                  {
                     // A load failure is reported and no preview starts.
                     Util.reportException(ex);
                  }
               }
            }.start();
   }
}
