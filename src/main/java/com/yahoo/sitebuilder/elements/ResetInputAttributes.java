/*
 * Restores the editor kit's input attributes to a saved set, run later on the event thread after
 * the document's whole text is removed; the saved set is the first character's attributes plus an
 * element name.
 */
package com.yahoo.sitebuilder.elements;

import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

// This Runnable replaces the editor kit's input attributes with the saved ones.
class ResetInputAttributes implements Runnable {
   final private SimpleAttributeSet savedAttributes;
   final private TextElementDocument document;

   ResetInputAttributes(TextElementDocument document,
         SimpleAttributeSet savedAttributes) {
      this.document = document;
      this.savedAttributes = savedAttributes;
   }

   @Override
   public void run() {
      MutableAttributeSet inputAttributes = document.editorKit
            .getInputAttributes();
      // Removing the set from itself empties it, so no attribute missing from the saved set
      // survives.
      inputAttributes.removeAttributes(inputAttributes);
      Enumeration<?> attrs = savedAttributes.getAttributeNames();
      while (attrs.hasMoreElements()) {
         Object name = attrs.nextElement();
         inputAttributes.addAttribute(name, savedAttributes
               .getAttribute(name));
      }
   }
}
