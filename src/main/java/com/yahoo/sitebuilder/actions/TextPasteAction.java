/*
 * Hands the base class a Swing paste action, with the base class's auto-select-all turned off for
 * pasting.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

public class TextPasteAction extends AbstractAutoSelectTextAction {

    public TextPasteAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Paste opts out of auto-select-all, unlike copy and cut.
     */
    protected boolean autoSelectAll() { return false; }

    /**
     * Each call builds a new DefaultEditorKit.PasteAction instead of sharing one.
     */
    protected Action getParentAction() {
        return new DefaultEditorKit.PasteAction();
    }
}
