/*
 * Makes an ungroup undoable and mirrors the grouping edit. Redo selects the stored group element
 * and fires the window's ungroup action. Undo selects the freed elements and regroups them into
 * that same group element. Page undo listening is paused around both directions and resumed in a
 * finally block, even if an action throws.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.GroupAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class UngroupEdit extends AbstractUndoableEdit {

	private Page parent;
	private Element[] ungrouped;
	private GroupElement groupElement;

	public UngroupEdit(Page parent, Element[] ungrouped, GroupElement groupElement) {
		super(Util.msg("presentation.name.ungroup")); //$NON-NLS-1$
		this.parent = parent;
		this.ungrouped = ungrouped;
		this.groupElement = groupElement;
	}

    @Override
	public void redo() {
		if (canRedo()) {
			super.redo();
			parent.stopUndoListening();
			try {
				groupElement.setSelected(true);
				Util.getAction(Util.getSiteBuilderWindow(parent), "ungroup").actionPerformed(null);
			} finally {
				parent.startUndoListening();
			}
		} else {
			throw new CannotRedoException();
		}
	}

    @Override
	public void undo() {
		if (canUndo()) {
			super.undo();
			parent.stopUndoListening();
			try {
				// The elements reselected here are the array passed to the constructor, held by
				// reference rather than read from the group.
				for (int i = 0; i < ungrouped.length; i++) {
					ungrouped[i].setSelected(true);
				}
				GroupAction action = (GroupAction)Util.getAction(Util.getSiteBuilderWindow(parent), "group");
				action.group(groupElement);
				// After regrouping, the group itself is left selected, which the grouping edit's
				// redo does not do.
				groupElement.setSelected(true);
			} finally {
				parent.startUndoListening();
			}
		} else {
			throw new CannotUndoException();
		}
	}
}
