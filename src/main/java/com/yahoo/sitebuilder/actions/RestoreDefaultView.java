/*
 * Resets the main panel's layout by restoring three panels and the panes to their defaults.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class RestoreDefaultView extends AbstractAction
{

   public RestoreDefaultView(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   public void actionPerformed(ActionEvent ev)
   {
      ApplicationFrame.getInstance().getMainPanel().restorePanelToDefault(5);
      ApplicationFrame.getInstance().getMainPanel().restorePanelToDefault(7);
      ApplicationFrame.getInstance().getMainPanel().restorePanelToDefault(3);
      ApplicationFrame.getInstance().getMainPanel().restorePanesToDefault(3);
   }   
}
