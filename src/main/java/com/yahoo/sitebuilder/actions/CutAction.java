/*
 * Cuts the selection. Text being edited in a single text element goes through Swing's text cut.
 * Otherwise the selected elements, minus table cell text, are put on the clipboard and removed
 * from their container as one undoable delete.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;

/**
 * Implements Edit -> Cut action.
 *
 */
public class CutAction extends AbstractElementAction {

	/**
	 * Creates this action.
	 */
	public CutAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Puts a copy of the selected elements on the clipboard and removes
	 * the elements from the page/group.
	 */
	public void actionPerformed(ActionEvent e) {
		final Page page = getActivePage();
		final ElementContainer elementContainer = getActiveElementContainer();
		Element[] elements = getSelectedElements();
		if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode()) {
			new DefaultEditorKit.CutAction().actionPerformed(e);
		} else {
			elements = DeleteAction.filterTableCells(elements);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ElementTransferable(elements), null);
			elementContainer.deselectAll();
			// Every position is read before any removal, so each one reflects the container as it
			// was. DeleteEdit receives these positions alongside the removed elements.
			int[] positions = new int[elements.length];
			for (int i = 0; i < elements.length; i++) {
				positions[i] = elementContainer.getElementPosition(elements[i]);
			}
			for (int i = 0; i < elements.length; i++) {
				elements[i].setSelected(false);
				elementContainer.removeElement(elements[i]);
			}
			// The edit is labelled as a cut, so its presentation name in undo and redo reads as a
			// cut rather than a delete.
			DeleteEdit deleteEdit = new DeleteEdit(elementContainer, elements, positions);
			deleteEdit.setPresentationName(Util.msg("presentation.name.cut"));
			page.getUndoManager().addEdit(deleteEdit);
			page.revalidate();
			page.delayedRequestFocus();
		}
	}
}
