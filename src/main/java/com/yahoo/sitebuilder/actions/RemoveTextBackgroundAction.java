/*
 * Clears background colours, either from every selected element that supports text attributes or,
 * when nothing is selected inside a table cell, from that cell. Each change is recorded as an undo
 * edit holding the old publish colour and null. selectedElementsChanged enables the action only
 * when such a background exists.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.undo.BackgroundColorEdit;
import com.yahoo.sitebuilder.undo.TextBackgroundEdit;

import java.awt.event.ActionEvent;

public class RemoveTextBackgroundAction extends AbstractElementAction
{

   public RemoveTextBackgroundAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   public void actionPerformed(ActionEvent event)
   {
      Page page = getActivePage();
      // Undo listening is paused for the changes and resumed in finally, where the edit it returns
      // is added, so listening is restored even if a change throws.
      page.stopUndoListening();
      Element[] selectedElements = getActiveElementContainer().getSelectedElements();
      try
      {
         if ((selectedElements != null) && (selectedElements.length > 0))
         {
            for (int i = 0; i < selectedElements.length; ++i)
            {
               if (selectedElements[i].supportsTextAttributes())
               {
                  page.getUndoManager().addEdit(new TextBackgroundEdit(selectedElements[i],
                                                                       selectedElements[i].
                                                                       getPublishBackgroundColor(), null));
                  selectedElements[i].setBackground(null);
               }
            }
         }
         else if (getActiveElementContainer() instanceof TableElement.TableCell)
         {
            final TableElement.TableCell cell =
               (TableElement.TableCell) getActiveElementContainer();
            page.getUndoManager().addEdit(new BackgroundColorEdit(cell,
                                                                  cell.getPublishBackgroundColor(), null));
            cell.setBackground(null);
         }
      }
      finally
      {
         page.getUndoManager().addEdit(page.startUndoListening());
         setEnabled(false);
      }
   }

   public void selectedElementsChanged(Element[] selectedElements)
   {
      if ((selectedElements == null) || (selectedElements.length < 1))
      {
         // With no selection, the action depends on the container alone: it is enabled only for a
         // table cell that has a background.
         setEnabled((getActiveElementContainer() instanceof TableElement.TableCell)
                    && ((TableElement.TableCell) getActiveElementContainer()).hasBackground());
         return;
      }

      boolean enable = false;
      for (int i = 0; i < selectedElements.length; ++i)
      {
         // supportsTextAttributes is tested first, so the TextAttributeSupport cast runs only on
         // elements that pass it; one element with a background is enough.
         if (selectedElements[i].supportsTextAttributes()
             && ((TextAttributeSupport) selectedElements[i]).hasBackground())
         {
            enable = true;
            break;
         }
      }
      setEnabled(enable);
   }

}
