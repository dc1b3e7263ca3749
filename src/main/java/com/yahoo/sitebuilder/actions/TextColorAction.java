/*
 * Opens a color chooser preset to the font color of a single selected text-capable element, or to
 * the page text color otherwise. It applies the chosen color to every selected element that
 * implements TextAttributeSupport. Undo listening is paused while the colors change, and the edit
 * it returns is added afterwards.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

public class TextColorAction extends AbstractTextAction {

    public TextColorAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        Element[] elements = getSelectedElements();
        Color c;
        // Only a lone selected element that supports text attributes supplies its own color.
        // Several elements, or a non-text element, fall back to the page text color.
        if(elements.length == 1) {
            if(elements[0].supportsTextAttributes()) {
                c = ((TextAttributeSupport)elements[0]).getFontColor();
            }
            else c = page.getTextColor();
        }
        else c = page.getTextColor();
        c = Util.showColorChooser((Component)window, Util.msg("text.color.dialog.title"), c);
        if(c != null) {
            page.stopUndoListening();
            try {
                for(int i = 0; i < elements.length; i++) {
                    // Elements are filtered by the TextAttributeSupport interface here, not by
                    // supportsTextAttributes().
                    if(elements[i] instanceof TextAttributeSupport) {
                        TextAttributeSupport text = (TextAttributeSupport)elements[i];
                        text.setFontColor(c);
                    }
                }
            }
            finally {
                // Runs in finally, so the collected edit is added even if a setter throws.
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }
}
