/*
 * Saves each open page of a window in turn, then runs an optional follow-up. Each savePage step
 * passes on the next step as its callback, or passes the follow-up after the last page.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

public class SaveAllPagesAction extends AbstractPageAction
{

   public SaveAllPagesAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   public void actionPerformed(ActionEvent ev)
   {
      saveAllPages(getWindow(), null);
   }

   // Saves the pages one after another; each save continues with the next page,
   // and the last one runs afterAction.
   private void savePage(final SiteBuilderPageWindow window, final Page[] pages,
                         final int index, final Runnable afterAction)
   {
      // With three pages, index 2 gets afterAction, while indices 0 and 1 get a step for the next
      // index.
      Runnable postAction = ((index == (pages.length - 1))
                             ? afterAction : new Runnable()
         {
            public void run()
            {
               savePage(window, pages, index + 1, afterAction);
            }
         });
      // Unmodified pages are skipped by running the next step on a new thread. If that step is a
      // null afterAction, the thread has no target and does nothing.
      if (pages[index].isModifiedSinceLastSave())
      {
         SavePageAction action =
            (SavePageAction) Util.getAction(window, "savePage");
         // Modified pages go through SavePageAction with the next step as callback, plus a second
         // runnable that lowers the window's wait cursor.
         SavePageAction.savePage(window, pages[index], postAction,
                                 new Runnable()
            {
               public void run()
               {
                  window.waitCursorDown();
               }
            });
      }
      else
         new Thread(ApplicationFrame.THREAD_GROUP, postAction).start();
   }

   public void saveAllPages(final SiteBuilderPageWindow window,
                            final Runnable afterAction)
   {
      Page[] pages = window.getOpenPages();
      // With no open pages nothing runs, not even afterAction.
      if ((pages != null) && (pages.length > 0))
         savePage(window, pages, 0, afterAction);
   }

}
