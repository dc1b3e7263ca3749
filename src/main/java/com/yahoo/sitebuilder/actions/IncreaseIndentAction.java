/*
 * Indents every selected text element on the active page as one undoable change: undo listening is
 * paused, each TextElement's indentation is increased, and the edit returned when listening
 * restarts is added to the page's undo manager. A text element not in edit mode is switched into
 * it and fully selected, so the whole text is indented, and is then switched back. Selected
 * elements that are not text elements are left unchanged.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

/**
 * SiteAction for increasing the current selected text's indent.
 */
public class IncreaseIndentAction extends AbstractTextAction {
	
	/**
	 * Creates a new IncreaseIndentAction for the specified window.
	 */
	public IncreaseIndentAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	
	public void actionPerformed(ActionEvent e) {
		Page page = getActivePage();
		page.stopUndoListening();
		ElementContainer elementContainer = getActiveElementContainer();
		Element[] elements = elementContainer.getSelectedElements();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof TextElement) {
				TextElement text = (TextElement)elements[i];
				boolean hadEditMode = text.isEditMode();
				if (!hadEditMode) {
					text.setEditMode(true);
					text.selectAll();
				}
				text.increaseIndentation();
				if (!hadEditMode) {
					text.setEditMode(false);
				}
			}
		}
		
		page.getUndoManager().addEdit(page.startUndoListening());
	}	
}
