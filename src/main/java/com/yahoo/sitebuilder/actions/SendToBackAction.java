/*
 * Moves the selected element to the back through the page and records an undo edit from its old
 * position to the one it ends up at.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.event.ActionEvent;

/** 
 * Sends the selected object to the background.
 */
public class SendToBackAction extends AbstractSingleElementAction {
	public SendToBackAction(SiteBuilderWindow window,String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent evt) {
		Element selected = getSelectedElement();
		Page page = selected.getPage();
		// Read before moveToBack so the undo edit knows where to return the element.
		int oldPosition = page.getPosition(selected);
		page.moveToBack(selected);
		page.getUndoManager().addEdit(
			new ZOrderEdit(
				selected,
				oldPosition,
				page.getPosition(selected)));
	}
}
