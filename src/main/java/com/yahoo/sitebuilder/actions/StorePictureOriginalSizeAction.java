/*
 * Enables this action only while every selected element is a StoreCustomElement whose isPicture is
 * true, and when run restores each such picture to its original size. Undo listening is paused
 * around the restores and resumed in a finally block, and whatever startUndoListening returns is
 * added to the page's undo manager as one edit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreCustomElement;

import java.awt.event.ActionEvent;

public class StorePictureOriginalSizeAction extends AbstractElementAction {
	public StorePictureOriginalSizeAction(SiteBuilderWindow sb, String key) {
		super(sb, key);
	}

	/**
	 * An empty but non-null array skips the loop and enables the action, while null disables it.
	 */
	public void selectedElementsChanged(Element[] elements) {
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				if (!(elements[i] instanceof StoreCustomElement)) {
					setEnabled(false);
					return;
				}
				
				if ((elements[i] instanceof StoreCustomElement)&&
						!((StoreCustomElement)elements[i]).isPicture()) {
					setEnabled(false);
					return;
				}
			}
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	public void actionPerformed(ActionEvent evt) {
		Page page = getActivePage();
		page.stopUndoListening();
		try {
			Element[] elements = getSelectedElements();
			for (int i = 0; i < elements.length; i++){
				if ((elements[i] instanceof StoreCustomElement)&&
						((StoreCustomElement)elements[i]).isPicture()) {
					StoreCustomElement el = (StoreCustomElement)elements[i];
					el.getElementBounds();
					el.restoreToOriginalSize();
				}				
			}
		} finally {
			page.getUndoManager().addEdit(page.startUndoListening());
		}
	}
}
