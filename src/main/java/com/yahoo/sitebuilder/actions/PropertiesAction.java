package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Action for showing a dialog for editing properties of an element.
 */
public class PropertiesAction extends AbstractSingleElementAction
{
   public PropertiesAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   /**
    * The selected element supplies its own properties dialog. This action only forwards to it.
    */
   public void actionPerformed(ActionEvent event)
   {
      getSelectedElement().editProperties();
   }
}
