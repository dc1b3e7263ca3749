/*
 * Turns the selected picture into the page background in one step, removing the picture and
 * recording undo edits for both the removal and the background change.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.BackgroundImageEdit;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.event.ActionEvent;

/**
 * Sets the page background to the ImageAsset associated with the PictureElement.
 * Removes the PictureElement.
 */
public class SetPictureElementAsBackgroundAction extends AbstractPictureAction {
	public SetPictureElementAsBackgroundAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent evt) {
		Page page = getActivePage();
		PictureElement pe = getSelectedPictureElement();
		ImageAsset oldBackground = page.getBackgroundImageAsset();
		// Undo listening is paused so these changes reach the undo manager only through the
		// explicit edits below; the finally block adds whatever startUndoListening returns, even
		// if a step throws.
		page.stopUndoListening();
		try{
			// The position is read here, before the element is removed below, so the delete edit
			// can put it back where it was.
			page.getUndoManager().addEdit(
				new DeleteEdit(
					page,
					new Element[]{pe},
					new int[]{page.getPosition(pe)}));
			
			page.getUndoManager().addEdit(
				new BackgroundImageEdit(
					page,
					oldBackground,
					pe.getImageAsset()));
			page.remove(pe);
			page.delayedRequestFocus();
			page.setBackgroundImageAsset(pe.getImageAsset());
		} finally {
			page.getUndoManager().addEdit(page.startUndoListening());
		}
	}
}
