/*
 * Decreases the indentation of each selected text element. An element not being edited is switched
 * into edit mode with all its text selected, so the whole element is affected, and is then
 * switched back. Undo listening is paused during the changes, and the edit returned on resume is
 * added to the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

/**
 * Implements Format -> Decrease Indent action.
 *
 */
public class DecreaseIndentAction extends AbstractTextAction {

	/**
	 * Constructor for this action.
	 */
	public DecreaseIndentAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent e) {
		Page page = getActivePage();
		page.stopUndoListening();
		ElementContainer elementContainer = getActiveElementContainer();
		Element[] elements = elementContainer.getSelectedElements();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof TextElement) {
				TextElement text = (TextElement) elements[i];
				boolean editMode = text.isEditMode();
				if (!editMode) {
					text.setEditMode(true);
					text.selectAll();
				}
				text.decreaseIndentation();
				if (!editMode) text.setEditMode(false);
			}
		}
		page.getUndoManager().addEdit(page.startUndoListening());
	}
}
