/*
 * Records one change of a page's background colour: undo sets the old colour on the page and redo
 * sets the new one.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Color;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BackgroundColorEdit extends AbstractUndoableEdit {

	private Page page;
	private Color oldColor;
	private Color newColor;

	public BackgroundColorEdit(Page page, Color oldColor, Color newColor) {
		super(Util.msg("presentation.name.background.color")); //$NON-NLS-1$
		this.page = page;
		this.oldColor = oldColor;
		this.newColor = newColor;
	}

    @Override
	public void redo() {
		// The Swing base class allows redo only after an undo, and undo only after a do or redo,
		// on a live edit; a call out of turn throws the matching exception.
		if (canRedo()) {
			super.redo();
			page.setBackground(newColor);
		} else {
			throw new CannotRedoException();
		}
	}

    @Override
	public void undo() {
		if (canUndo()) {
			super.undo();
			page.setBackground(oldColor);
		} else {
			throw new CannotUndoException();
		}
	}
}
