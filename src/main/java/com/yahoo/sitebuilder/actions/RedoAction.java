/*
 * Redoes the last undone edit on the active page and keeps this action's enabled state and label
 * in step with that page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.undo.UndoManager;

public class RedoAction
        extends AbstractPageAction {
    public RedoAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        Page page = getActivePage();
        // Listening is paused so the redo's own changes are not recorded as new edits, and
        // restarted in finally even if redo throws.
        page.stopUndoListening();
        try {
            page.deselectAll();
            page.getUndoManager().redo();
            page.setModified(true);
        } finally {
            page.startUndoListening();
        }
        // Both labels are refreshed, because a redo changes what both undo and redo can do next.
        updateState();

        /* Update the undo menu item's label as well. */
        ((UndoAction)Util.getAction(window, "undo")).updateState();
    }

    protected void activePageChanged(Page newPage) {
        super.activePageChanged(newPage);
        updateState();
    }

    public void updateState() {
        Page page = getActivePage();

        // The plain redo label is kept when there is no page or nothing to redo.
        String name = Util.msg("action.redo.name");
        if (page != null) {
            UndoManager undoMgr = page.getUndoManager();
            boolean enabled = undoMgr.canRedo();
            setEnabled(enabled);
            if (enabled) {
                name = undoMgr.getRedoPresentationName();
            }
        } else {
            setEnabled(false);
        }

        /* The name might optionally have a mnemonic specified.  Only use
           the actual label text. */
        name = LabelInfo.parse(name).getText();

        // Skips putValue when the label is unchanged.
        if (!name.equals(this.getValue(NAME))) {
            this.putValue(NAME, name);
        }
    }
}
