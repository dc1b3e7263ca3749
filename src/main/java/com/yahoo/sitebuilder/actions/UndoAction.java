/*
 * Undoes the active page's last edit and keeps this action's enabled state and menu label in step
 * with that page's undo manager. After each undo it also refreshes the redo action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

/**
 * The UndoAction implements the undo command.
 */
public class UndoAction extends AbstractPageAction {

    /**
     * Create a new UndoAction.
     */
    public UndoAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Undo the most recent edit.
     */
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
	// Undo listening is paused while the undo runs, and the finally block restarts it even if the
	// undo throws.
	page.stopUndoListening();
	try {
	    page.deselectAll();
	    page.getUndoManager().undo();
	    page.setModified(true);
	}
	finally {
	    page.startUndoListening();
	}
        updateState();

        // Undoing makes a redo available, so the action registered as "redo" must refresh too; the
        // cast requires it to be a RedoAction.
        RedoAction redo = (RedoAction) Util.getAction(window, "redo");
        redo.updateState();
    }

    protected void activePageChanged(Page newPage) {
        super.activePageChanged(newPage);
        updateState();
    }

    /**
     * Update the state and the label text of the UndoAction command.
     */
    public void updateState() {
        Page page = getActivePage();
        // With no page or nothing to undo, the label falls back to this plain message; otherwise
        // the undo manager's presentation name is used.
        String presentationName = Util.msg("action.undo.name");
        if (page != null) {
	    UndoManager undoManager = page.getUndoManager();
	    boolean undoState = undoManager.canUndo();
	    setEnabled(undoState);
	    if (undoState) {
		presentationName = undoManager.getUndoPresentationName();
	    }
        } else {
	    setEnabled(false);
        }
	// Parse label text for menu shortcut key
	presentationName = LabelInfo.parse(presentationName).getText();
	// Shortcut markup is stripped before comparing, and the name is set only when it differs.
	if (! presentationName.equals(getValue(Action.NAME))) {
	    putValue(Action.NAME, presentationName);
	}
    }
}
