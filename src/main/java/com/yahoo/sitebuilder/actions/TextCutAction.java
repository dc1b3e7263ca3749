/*
 * Hands the base class a Swing cut action, so cutting goes through the same auto-select text
 * handling as the other text actions.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

public class TextCutAction extends AbstractAutoSelectTextAction {

    public TextCutAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Like copy, cut opts into the base class's auto-select-all behaviour.
     */
    protected boolean autoSelectAll() { return true; }

    /**
     * Each call builds a new DefaultEditorKit.CutAction instead of sharing one.
     */
    protected Action getParentAction() {
        return new DefaultEditorKit.CutAction();
    }
}
