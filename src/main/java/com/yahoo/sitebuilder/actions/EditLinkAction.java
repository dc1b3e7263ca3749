package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextPane;

/**
 * Edits the link of the single selected element. If the selection holds a store element, the work
 * is handed to a LinkAction instead.
 */
public class EditLinkAction extends InsertLinkAction {

	private ElementContainer oldElementContainer;
	private Element[] selectedElements;
	private PropertyChangeListener listener;
	private LinkAction oldLinkAction;

	public EditLinkAction(SiteBuilderWindow sbw, String key) {
		super(sbw, key);

		// Used to edit links of store elements
		oldLinkAction = new LinkAction(sbw, "link");
	}

	/**
	 * Called when the active element container changes. We override this
	 * method to maintain our internal listener for the new element container
	 * and call selectedElementsChanged() to initialize state.
	 * 
	 * @param newElementContainer
	 */
	public final void activeElementContainerChanged(
			ElementContainer newElementContainer) {
		super.activeElementContainerChanged(newElementContainer);
		// Rebinds only on a real change, so the listener is never added to the same container
		// twice.
		if (newElementContainer != oldElementContainer) {
			// Remove listener from old element container
			if (oldElementContainer != null) {
				oldElementContainer.removePropertyChangeListener(listener);
			}

			// Add listener to new element container
			if (newElementContainer != null) {
				// One listener instance is reused across containers, so the same object can later
				// be removed from the old one.
				if (listener == null) {
					listener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent e) {
							if ("selectedElements"
									.equals(e.getPropertyName())) {
								selectedElements = getSelectedElementsFromElementContainer();
								selectedElementsChanged(selectedElements);
							}
						}
					};
				}
				newElementContainer.addPropertyChangeListener(listener);
			}

			// Update selectedElements and call selectedElementsChanged()
			oldElementContainer = newElementContainer;
			// With no container the cached selection is null, which disables the action.
			selectedElements = newElementContainer != null ? newElementContainer
					.getSelectedElements()
					: null;
			selectedElementsChanged(selectedElements);
		}
	}

	/**
	 * Read current selected elements and return them.
	 */
	protected Element[] getSelectedElementsFromElementContainer() {
		// A one-slot array lets the Runnable hand back its result. It stays null when there is no
		// active container.
		final Element[][] resultHolder = new Element[1][];
		Util.invokeAndWait(new Runnable() {
			public void run() {
				ElementContainer ec = getActiveElementContainer();
				if (ec != null) {
					resultHolder[0] = getActiveElementContainer()
							.getSelectedElements();
				}
			}
		});
		return resultHolder[0];
	}

	/**
	 * Enables this action when a single linkable element is selected, keeping
	 * the text selection of a text element intact.
	 * 
	 * @param elements
	 */
	public void selectedElementsChanged(Element[] elements) {
		boolean enabled = false;
		if (elements != null && elements.length == 1) {
			// The caret is saved because setDefaultsFromSelectedElement may disturb the text
			// pane's selection.
			int dot = 0;
			int mark = 0;
			JTextPane textPane = null;
			if (elements[0] instanceof TextElement) {
				textPane = ((TextElement) elements[0]).getTextPane();
				dot = textPane.getCaret().getDot();
				mark = textPane.getCaret().getMark();
			}
			setDefaultsFromSelectedElement();
			if (elements[0].isLinkable())
				enabled = true;

			if (elements[0] instanceof TextElement) {
				// Setting the caret to mark and then moving it to dot restores the selection with
				// its original direction.
				textPane.setCaretPosition(mark);
				textPane.moveCaretPosition(dot);
			}
		}
		setEnabled(enabled);
	}

	/**
	 * Returns the selection cached from the active element container.
	 */
	public final Element[] getSelectedElements() {
		return selectedElements;
	}

	public void actionPerformed(ActionEvent e) {
		Element[] element = getSelectedElements();
		if (element != null) {
			for (int i = 0; i < element.length; i++) {
				// A single store element anywhere in the selection routes the whole action to
				// LinkAction.
				if (element[i] instanceof StoreElement) {
					oldLinkAction.actionPerformed(e);
					 return;
				}
			}
		}
		super.actionPerformed(e);
	}
}
