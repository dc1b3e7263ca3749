package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Action that implements the "Remove Link" function.
 */
public class RemoveLinkAction extends EditLinkAction
{
   // TextElement for which the DocumentListener was added.
   private TextElement oldSelectedTextElement;

   /**
    * Keeps the enabled state in step with whether the document still holds a link as text is
    * typed, removed or restyled.
    */
   private DocumentListener documentListener = new DocumentListener()
   {
      /**
       * Turns the action on if any of the new text has a link.
       */
      public void insertUpdate(DocumentEvent event)
      {
         if (!isEnabled() && hasLinks((StyledDocument)event.getDocument(),
                                      event.getOffset(), event.getLength()))
         {
            setEnabled(true);
         }
      }

      /**
       * Turns the action off if all the text has no links.
       */
      public void removeUpdate(DocumentEvent event)
      {
         // A removal can only take links away, so only an enabled action is rechecked, over the
         // whole document.
         if (isEnabled())
         {
            if (hasLinks((StyledDocument)event.getDocument(), 0,
                               event.getDocument().getLength()))
               setEnabled(true);
            else
               setEnabled(false);
         }
      }

      /**
       * Turns the action on if the change introduced a link.
       * Turns the action off if all the text has no links.
       */
      public void changedUpdate(DocumentEvent event)
      { 
         // The changed range is checked first. The whole document is scanned only when that range
         // has no link and the action is on.
         if (hasLinks((StyledDocument)event.getDocument(), event.getOffset(),
                      event.getLength()))
         {
            setEnabled(true);
         }
         else if (isEnabled())
         {
            if (!hasLinks((StyledDocument)event.getDocument(), 0,
                           event.getDocument().getLength()))
               setEnabled(false);
         }
      }

      // Walks the character runs from offset and returns true at the first one carrying a link
      // URL.
      private boolean hasLinks(StyledDocument document, int offset, int length)
      {
         int endOffset = offset + length;

         for (Element rootElement = document.getCharacterElement(offset);
              rootElement != null; )
         {
            if (rootElement.getAttributes().getAttribute("TextElement.linkURL") != null)
               return true;

            Element oldRootElement = rootElement;
            rootElement = document.getCharacterElement(rootElement.getEndOffset());
            // Stops at the last run of the document, where getCharacterElement returns the same
            // run again, or before a run that starts at or beyond the end of the range.
            if (oldRootElement == rootElement || endOffset <= rootElement.getStartOffset())
               break;
         }

         return false;
      }
   };

   public RemoveLinkAction(SiteBuilderWindow window, String name)
   {
      super(window, name);
   }

   /**
    * This method gets called when the selected elements change.
    */
   public void selectedElementsChanged(com.yahoo.sitebuilder.elements.Element[] elements)
   {
      // Enabled only when exactly one linkable element is selected and it has a link.
      boolean doEnable = false;

      // If the oldSelectedTextElement is still valid, unregister the DocumentListener.
      if (oldSelectedTextElement != null)
      {
         // The listener follows the selected text element. It is detached here before being
         // attached to a new one, so only one document updates this action.
         oldSelectedTextElement.getTextPane().getDocument().
            removeDocumentListener(this.documentListener);
         oldSelectedTextElement = null;
      }

      if ((elements != null) && (elements.length == 1))
      {
         int start = 0, end = 0;
         JTextPane  textPane = null;

         if (elements[0] instanceof TextElement)
         {
            TextElement textElement = (TextElement)elements[0];

            textPane = textElement.getTextPane();
            // Dot and mark are saved because edit mode clears the selection below.
            start = textPane.getCaret().getDot();
            end = textPane.getCaret().getMark();

            if (textElement.isEditMode())
            {
               // Clear the selection before reading the defaults; the caret is restored below.
               textElement.getTextPane().setSelectionStart(0);
               textElement.getTextPane().setSelectionEnd(0);
            }

            setDefaultsFromSelectedElement();
         }
         else
            setDefaultsFromSelectedElement();

         if (elements[0].isLinkable())
         {
            if (defaultLink != null)
               doEnable = true;
         }

         if (elements[0] instanceof TextElement)
         {
            // Setting the caret to end and then moving it to start restores the selection with its
            // original mark and dot.
            textPane.setCaretPosition(end);
            textPane.moveCaretPosition(start);

            oldSelectedTextElement = (TextElement)elements[0];
            oldSelectedTextElement.getTextPane().getDocument().
               addDocumentListener(this.documentListener);
         }
      }

      setEnabled(doEnable);
   }

   // This method gets called when the action is performed.
   public void actionPerformed(ActionEvent event)
   {
      // Edit mode is read first so a text element can be returned to it after the link is removed.
      boolean editMode = this.selectedElement.isEditMode();
      setDefaultsFromSelectedElement();
      Page page = getActivePage();
      // Undo listening is paused and its collected edit added in finally, so the removal is one
      // undo step even if processLink throws.
      page.stopUndoListening();
      try
      {
         // There must be a link to remove.
         if (this.defaultLink != null)
         {
            // A null link removes the link from the default text.
            processLink(page, this.defaultText, null);
            if (this.selectedElement instanceof TextElement)
               this.selectedElement.setEditMode(editMode);
            else
            {
               // For non-text elements the defaults are read again, and the action turns off once
               // no link remains.
               setDefaultsFromSelectedElement();
               if (this.defaultLink == null)
                  setEnabled(false);
            }
         }
      }
      finally
      {
         page.getUndoManager().addEdit(page.startUndoListening());
      }
   }

}
