/*
 * Lets the user choose a text background color for the selected text-capable elements, or for the
 * active table cell when nothing is selected. The chooser starts at the selection's common
 * background, or at the page background when the selection disagrees. Each change is added as its
 * own edit while page undo listening is paused, and the removeTextBackground action is then given
 * the selection.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.undo.BackgroundColorEdit;
import com.yahoo.sitebuilder.undo.TextBackgroundEdit;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class TextBackgroundAction extends AbstractElementAction {
    public TextBackgroundAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        // Presets the chooser. The first non-null color is taken, and any later mismatch switches
        // to the page background. For example, selecting a red element and a blue one opens the
        // chooser at the page background.
        Color background = null;
        Element[] elements = getSelectedElements();
        if(elements != null) {
            for(int i = 0; i < elements.length; i++) {
                if(elements[i].supportsTextAttributes()) {
                    Color textBackground = elements[i].getPublishBackgroundColor();
                    if(textBackground != null) {
                        if(background == null) background = textBackground;
                        else if(!background.equals(textBackground)) {
                            background = page.getBackground();
                        }
                    }
                }
            }
        }
        // A null result means the chooser was cancelled, and nothing is changed.
        Color c = Util.showColorChooser(ApplicationFrame.getInstance(), Util.msg("text.background.dialog.title"), background);
        if(c != null) {
            page.stopUndoListening();
            try {
                if(elements != null && elements.length > 0) {
                    for(int i = 0; i < elements.length; i++) {
                        if(elements[i].supportsTextAttributes()) {
                            Element element = elements[i];
                            // The edit is built before setBackground, so it still captures the old
                            // color.
                            page.getUndoManager().addEdit(new TextBackgroundEdit(element, element.getPublishBackgroundColor(), c));
                            element.setBackground(c);
                        }
                    }
                }
                else if(getActiveElementContainer() instanceof TableCell) {
                    TableCell cell = (TableCell)getActiveElementContainer();
                    page.getUndoManager().addEdit(new BackgroundColorEdit(cell, cell.getPublishBackgroundColor(), c));
                    cell.setBackground(c);
                }
            }
            finally {
                ((RemoveTextBackgroundAction)Util.getAction(window, "removeTextBackground")).selectedElementsChanged(elements);
                // Runs in finally, so listening resumes even if setting a color throws.
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }

    /**
     * With no selection, the action is enabled only when the active container is a TableCell.
     * Otherwise it is enabled when at least one selected element supports text attributes.
     */
    public void selectedElementsChanged(Element[] elements) {
        if(elements == null || elements.length < 1) {
            setEnabled(getActiveElementContainer() instanceof TableCell);
            return;
        }

        boolean text = false;
        for(int i = 0; i < elements.length; i++) {
            if(elements[i].supportsTextAttributes()) {
                text = true;
                break;
            }
        }
        setEnabled(text);
    }
}
