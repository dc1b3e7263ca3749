/*
 * Plugs the standard Swing copy action into the auto-select text action base and answers true for
 * autoSelectAll.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

public class TextCopyAction extends AbstractAutoSelectTextAction {

    public TextCopyAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    protected boolean autoSelectAll() { return true; }

    protected Action getParentAction() {
        return new DefaultEditorKit.CopyAction();
    }
}
