/*
 * Refreshes the active site on a background thread while the application frame shows a wait
 * cursor.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class RefreshSiteAction extends AbstractSiteAction
{

   public RefreshSiteAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   public void actionPerformed(ActionEvent ev)
   {
      ApplicationFrame.getInstance().waitCursorUp();
      new Thread(ApplicationFrame.THREAD_GROUP, "SiteRefresher")
         {
            public void run()
            {
               try
               {
                  ApplicationFrame.getInstance().getActiveSite().refresh();
               }
               finally
               {
                  // Lowered in finally so the cursor is restored even if the refresh throws.
                  ApplicationFrame.getInstance().waitCursorDown();
               }
            }
         }.start();
   }
}
