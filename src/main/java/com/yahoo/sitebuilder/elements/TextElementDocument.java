package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Page;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;

// ---------------------------------------------------------------------------------
// TextElement's Document:
// Keeps bullets consistent while editing and restores the
// input attributes after the whole document is deleted.
// ---------------------------------------------------------------------------------
class TextElementDocument extends DefaultStyledDocument {
   final TextElement.TextElementEditorKit editorKit;

   TextElementDocument(TextElement.TextElementEditorKit editorKit,
         Content content, StyleContext styles) throws BadLocationException {
      super(content, styles);
      this.editorKit = editorKit;
   }

   /**
    * Deleting every character leaves no text to take styles from, so the first character's
    * attributes are saved first.
    */
   public void remove(int offset, int length) throws BadLocationException {
      if (length > 0 && length == getLength()) {
         SimpleAttributeSet savedAttributes = new SimpleAttributeSet();
         savedAttributes.addAttributes(getCharacterElement(0).getAttributes());
         // "$ename" is the element-name key, so text typed afterwards becomes a plain content
         // element instead of a bullet.
         savedAttributes.addAttribute("$ename", "content");
         // Runs later on the event thread, so it replaces whatever input attributes are set while
         // this removal is handled.
         SwingUtilities.invokeLater(new ResetInputAttributes(this,
               savedAttributes));
      } else if ("TextElement.bullet".equals(getCharacterElement(
            offset + length).getName()) && offset > 0)
         // Extend to include start of bullet element
         if (!getText(offset - 1, 1).equals("\n"))
            length++;
      super.remove(offset, length);
   }

   // Keeps bullets on new lines; undo listening is paused while inserting.
   @Override
   public void insertString(int offset, String str, AttributeSet attributes)
         throws BadLocationException {
      boolean redoCaretMove = false;
      // Undo listening is paused here and resumed below, so the text and any added bullet are
      // recorded as one compound edit.
      Page page = editorKit.textElement.getPage();
      if (page != null)
         page.stopUndoListening();
      // If line is bulleted, check for bullet.
      Element paragraphNode = getParagraphElement(offset);
      int startOffset = paragraphNode.getStartOffset();
      Element firstElem = getCharacterElement(startOffset);
      // A Return typed after the paragraph's leading bullet.
      boolean bulleted = str.endsWith("\n") && startOffset < offset
            && "TextElement.bullet".equals(firstElem.getName());
      // Example: a paragraph spanning 10 to 12 holds only its bullet and line break.
      boolean emptyLine = str.length() == 1
            && paragraphNode.getEndOffset() - startOffset <= 2;
      // Return on an empty bulleted line decreases indentation instead.
      if (bulleted && emptyLine) {
         editorKit.textElement.decreaseIndentation();
         // Nothing is inserted; the Return only outdents.
         str = "";
      }
      // Split line so new text inserted on its own line.
      if (str.length() > 0
            && !str.endsWith("\n")
            && "TextElement.bullet".equals(getCharacterElement(offset).getName())) {
         // Text inserted at a bullet gets a trailing line break, which pushes the bullet onto the
         // next line.
         redoCaretMove = true;
         str += "\n";
      }
      super.insertString(offset, str, attributes);
      // Return at the end of a bulleted line.
      if (bulleted && !emptyLine) {
         // Add bullet to new line.
         super.insertString(offset + str.length(), "\ue000", firstElem
               .getAttributes());
      }
      if (page != null) {
         CompoundEdit edit = page.startUndoListening();
         if (edit != null)
            page.getUndoManager().addEdit(edit);
      }
      // Done after undo listening resumes, so the caret move is not part of the edit.
      if (redoCaretMove)
         // Move caret back before the added line break.
         editorKit.textElement.executeAction(DefaultEditorKit.backwardAction);
   }
}
