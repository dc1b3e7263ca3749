/*
 * Records a swap of a page's background image asset so that either side can be put back: redo sets
 * the new asset and undo sets the old one.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.ImageAsset;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BackgroundImageEdit extends AbstractUndoableEdit {

	private Page page;
	private ImageAsset oldImageAsset;
	private ImageAsset newImageAsset;

	public BackgroundImageEdit(Page page, ImageAsset oldImageAsset, ImageAsset newImageAsset) {
		super(Util.msg("presentation.name.background.image")); //$NON-NLS-1$
		this.page = page;
		this.oldImageAsset = oldImageAsset;
		this.newImageAsset = newImageAsset;
	}

    @Override
	public void redo() {
		if (canRedo()) {
			super.redo();
			// Assets are held by reference, so each call reapplies the same ImageAsset objects
			// that were given to the constructor.
			page.setBackgroundImageAsset(newImageAsset);
		} else {
			throw new CannotRedoException();
		}
	}

    @Override
	public void undo() {
		if (canUndo()) {
			super.undo();
			page.setBackgroundImageAsset(oldImageAsset);
		} else {
			throw new CannotUndoException();
		}
	}
}
