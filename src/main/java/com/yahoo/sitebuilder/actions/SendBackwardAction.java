/*
 * Moves the selected element to the nearest higher position held by an element that overlaps it,
 * with an undo edit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/** 
 * Sends the selected object one step towards the background.
 */
public class SendBackwardAction extends AbstractSingleElementAction {
	public SendBackwardAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent evt) {
		Element selected = getSelectedElement();
		Rectangle bounds = selected.getElementBounds();
		Page page = selected.getPage();
		int oldPosition = page.getPosition(selected);
		Element[] components = page.getElements();
		int newPosition = components.length;
		// Keeps the lowest position above oldPosition among elements whose bounds intersect the
		// selection; the element itself is skipped because its position equals oldPosition.
		// Example: selected at 1 with overlapping elements at 3 and 4 gives 3; with none, the
		// element count is kept.
		for (int i = 0; i < components.length; i++) {
			int position = page.getPosition(components[i]);
			if (components[i].getElementBounds().intersects(bounds)
				&& position > oldPosition) {
				newPosition = Math.min(newPosition, position);
			}
		}
		if (newPosition != oldPosition) {
			page.setPosition(selected, newPosition);
			// The new position is read back from the page rather than taken from newPosition, so
			// the edit holds where the element actually landed.
			page.getUndoManager().addEdit(
				new ZOrderEdit(
					selected,
					oldPosition,
					page.getPosition(selected)));
		}
	}
}
