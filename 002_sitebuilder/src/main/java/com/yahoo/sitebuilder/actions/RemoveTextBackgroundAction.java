/*
 * Clears the background of the selected text elements as undoable steps. The action is enabled
 * only when at least one selected TextElement has a background, and it disables itself after
 * running.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.TextBackgroundEdit;

import java.awt.event.ActionEvent;

public class RemoveTextBackgroundAction extends AbstractTextAction {
    public RemoveTextBackgroundAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void selectedElementsChanged(Element elements[]) {
        if (elements == null || elements.length < 1) {
            setEnabled(false);
        } else {
            // A null or empty selection disables the action; otherwise the scan skips non-text
            // elements and stops at the first text element that has a background.
            boolean hasBackground = false;
            for (int i = 0; i < elements.length; ++i) {
                if (!(elements[i] instanceof TextElement)) {
                    continue;
                }
                if (((TextElement)elements[i]).hasBackground()) {
                    hasBackground = true;
                    break;
                }
            }
            setEnabled(hasBackground);
        }
    }

    public void actionPerformed(ActionEvent actionEvent) {
        Page page = getActivePage();
        // Undo listening is paused so only the explicit TextBackgroundEdit entries record these
        // changes; the finally block restarts listening and adds the edit it returns, even if the
        // loop throws.
        page.stopUndoListening();
        Element elements[] = getSelectedElements();
        try {
            for (int i = 0; i < elements.length; ++i) {
                if (!(elements[i] instanceof TextElement)) {
                    continue;
                }
                TextElement element = (TextElement)elements[i];
                /* Use publish background color as old color of background
                   may be null. */
                page.getUndoManager().addEdit(new TextBackgroundEdit(element,
                    element.getPublishBackgroundColor(), null));
                element.setBackground(null);
            }
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
            setEnabled(false);
        }
    }
}
