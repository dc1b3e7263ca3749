/*
 * Switches the window's active page to the one before it in the open-page list, wrapping from the
 * first to the last.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class PreviousWindowAction extends AbstractPageAction
{

   public PreviousWindowAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
      if (!(window instanceof SiteBuilderPageWindow))
         throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
   }

   public void actionPerformed(ActionEvent event)
   {
      SiteBuilderPageWindow window = getWindow();
      Page[] pages = window.getOpenPages();
      if ((pages != null) && (pages.length > 1))
      {
         int i = Arrays.asList(pages).indexOf(window.getActivePage());
         // With three pages and the first active, index 0 becomes -1 and then 2. An active page
         // missing from the list gives -1, then -2, so the last page is chosen.
         if (--i < 0)
            i = pages.length - 1;
         window.setActivePage(pages[i]);
      }
   }

}
