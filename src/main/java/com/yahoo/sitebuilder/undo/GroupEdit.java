/*
 * Makes the grouping of page elements undoable by replaying the window's group and ungroup actions
 * rather than changing the page directly. Redo selects the original members and groups them back
 * into the same group element. Undo selects that group and fires ungroup. Both directions pause
 * the page's undo listening, and a finally block resumes it even if an action throws.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.GroupAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class GroupEdit extends AbstractUndoableEdit {

	private Page parent;
	private Element[] grouped;
	private GroupElement groupElement;

	public GroupEdit(Page parent, GroupElement groupElement) {
		super(Util.msg("presentation.name.group")); //$NON-NLS-1$
		this.parent = parent;
		// The members are read once, here, so redo regroups the elements the group held when this
		// edit was made.
		this.grouped = groupElement.getElements();
		this.groupElement = groupElement;
	}

    @Override
	public void redo() {
		if (canRedo()) {
			super.redo();
			parent.stopUndoListening();
			try {
				for (int i = 0; i < grouped.length; i++) {
					grouped[i].setSelected(true);
				}
				// The action is fetched by its "group" key and cast, because only GroupAction
				// offers group with an existing group element.
				GroupAction action = (GroupAction)Util.getAction(Util.getSiteBuilderWindow(parent), "group");
				action.group(groupElement);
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
				groupElement.setSelected(true);
				Util.getAction(Util.getSiteBuilderWindow(parent), "ungroup").actionPerformed(null);
			} finally {
				parent.startUndoListening();
			}
		} else {
			throw new CannotUndoException();
		}
	}
}
