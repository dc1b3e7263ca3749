/*
 * Records a move of one element to another position in its page's ordering: undo puts it back at
 * the old position and redo at the new one, each after selecting the element.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ZOrderEdit extends AbstractUndoableEdit {

	private Element element;
	private int oldPosition;
	private int newPosition;

	public ZOrderEdit(Element element, int oldPosition, int newPosition) {
		super(Util.msg("presentation.name.z.order")); //$NON-NLS-1$
		this.element = element;
		this.oldPosition = oldPosition;
		this.newPosition = newPosition;
	}

    @Override
	public void redo() {
		if (canRedo()) {
			super.redo();
			element.setSelected(true);
			// The page is looked up from the element each time rather than stored, so the
			// element's current page receives the move.
			element.getPage().setPosition(element, newPosition);
		} else {
			throw new CannotRedoException();
		}
	}

    @Override
	public void undo() {
		if (canUndo()) {
			super.undo();
			element.setSelected(true);
			element.getPage().setPosition(element, oldPosition);
		} else {
			throw new CannotUndoException();
		}
	}
}
