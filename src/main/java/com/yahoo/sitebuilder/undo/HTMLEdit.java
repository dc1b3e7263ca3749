/*
 * Makes a change to an HTML code element's text reversible: undo puts back the old text and redo
 * the new text.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.HTMLCodeElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/** Change HTML code text
 */
public class HTMLEdit extends AbstractUndoableEdit {

    private HTMLCodeElement element;
    private String oldHTML;
    private String newHTML;

    public HTMLEdit(HTMLCodeElement element, String oldHTML, String newHTML) {
        super(Util.msg("presentation.name.html.change"));
        this.element = element;
        this.oldHTML = oldHTML;
        this.newHTML = newHTML;
    }

    public void redo() {
        if (canRedo()) {
            super.redo();
            // Both directions select the element before setting its text, and neither pauses undo
            // listening, unlike the grouping edits.
            element.setSelected(true);
            element.setText(newHTML);
        } else
            throw new CannotRedoException();
    }

    public void undo() {
        // If the base class reports that the edit is not currently done, no text is touched and
        // CannotUndoException is thrown.
        if (canUndo()) {
            super.undo();
            element.setSelected(true);
            element.setText(oldHTML);
        } else
            throw new CannotUndoException();
    }
}
