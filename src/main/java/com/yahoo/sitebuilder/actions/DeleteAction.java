/*
 * Removes the selected elements of the active group or page and records one undoable delete. The
 * selection read from the container leaves out table cell text elements. filterTableCells does
 * that filtering and is also used by the cut action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Implements Edit -> Delete action.
 *
 */
public class DeleteAction extends AbstractElementAction {

	/**
	 * Constructor for this action.
	 */
	public DeleteAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/*
	 * Leaves table cell text elements out of the selection.
	 */
	protected Element[] getSelectedElementsFromElementContainer() {
		Element[] elements = super.getSelectedElementsFromElementContainer();
		if (elements != null) {
			elements = filterTableCells(elements);
		}
		return elements;
	}

	/**
	 * Deletes all selected elements in the group or page.
	 */
	public void actionPerformed(ActionEvent e) {
        assert SwingUtilities.isEventDispatchThread();
		try {
			Page page = getActivePage();
			ElementContainer elementContainer = getActiveElementContainer();
			Element[] elements = getSelectedElements();
			// Arrays.asList is backed by the array, so this reverses the elements in place. They
			// are then recorded and removed in the reverse of the selection order.
			Collections.reverse(Arrays.asList(elements));
			// All positions are taken before any removal, so each one matches the container as it
			// was before the delete.
			int[] positions = new int[elements.length];
			for (int i = 0; i < elements.length; i++) {
				positions[i] = elementContainer.getElementPosition(elements[i]);
			}
			for (int i = 0; i < elements.length; i++) {
				elements[i].setSelected(false);
				elementContainer.removeElement(elements[i]);
			}
			page.getUndoManager().addEdit(new DeleteEdit(elementContainer, elements, positions));
			elementContainer.delayedRequestFocus();
		} catch (Exception ex) {
			Util.reportException(ex);
		}
	}
        
	/**
	 * Returns a new array without the table cell text elements, keeping the order of the rest. An
	 * empty input gives an empty array.
	 */
	public static Element[] filterTableCells(Element[] elements) {
		List result = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			if (!(elements[i] instanceof TableElement.TableText)) {
				result.add(elements[i]);
			}
		}
		return (Element[])result.toArray(new Element[result.size()]);
	}
}
