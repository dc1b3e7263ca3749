/*
 * Copies the selected elements of the active container, skipping any marked one per page. Each
 * copy is shifted and selected, and the whole operation is recorded as one InsertEdit for undo.
 * Undo listening is paused while the copies are inserted and resumed in a finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <code>DuplicateAction</code> is used to duplicate selected element(s) of a
 * page.
 */
public class DuplicateAction extends AbstractElementAction {

	public DuplicateAction(SiteBuilderWindow sbw, String key) {
		super(sbw, key);
	}

	public void actionPerformed(ActionEvent e) {
		// Each duplicate is offset by 15 pixels from its original; the
		// selection order is preserved.
		Page page = getActivePage();
		ElementContainer elementContainer = getActiveElementContainer();

		Element[] elementsToDuplicate = DeleteAction
				.filterTableCells(getSelectedElements());

		// Arrays.asList is backed by the array, so this reverses elementsToDuplicate in place.
		// Inserting each copy at index 0 then rebuilds the front: selection A,B,C becomes C,B,A,
		// and the inserts give A,B,C.
		Collections.reverse(Arrays.asList(elementsToDuplicate));
		page.deselectAll();
		page.stopUndoListening();
		try {
			List duplicates = new ArrayList();
			for (int i = 0; i < elementsToDuplicate.length; i++) {
				// Elements with isOnePerPage are not copied and get no entry in duplicates.
				if (!elementsToDuplicate[i].isOnePerPage()) {
					Element newElement = (Element) elementsToDuplicate[i]
							.clone();
					newElement.setElementLocation(
							newElement.getElementX() + 15, newElement
									.getElementY() + 15);
					// A NavbarPage gets its copies appended at the end instead of inserted at
					// index 0.
					if (elementContainer instanceof NavbarPage) {
						elementContainer.addElement(newElement);
					} else {
						elementContainer.addElement(newElement, 0);
					}
					newElement.setSelected(true);
					duplicates.add(newElement);
				}
			}
			elementContainer.validateElementLocations();
			// Positions are read after all inserts and after validateElementLocations, so each one
			// is the copy's final index for the InsertEdit.
			int[] positions = new int[duplicates.size()];
			for (int i = 0; i < positions.length; i++) {
				positions[i] = elementContainer
						.getElementPosition((Element) duplicates.get(i));
			}

			InsertEdit edit = new InsertEdit(elementContainer, (Element[]) (duplicates
					.toArray(new Element[duplicates.size()])), null, positions);
			edit.setPresentationName(Util.msg("presentation.name.duplicate"));
			page.getUndoManager().addEdit(edit);

		} finally {
			// Runs even if copying throws, so undo listening always resumes and whatever
			// startUndoListening returns is added to the undo manager.
			page.getUndoManager().addEdit(page.startUndoListening());
		}

	}
}
