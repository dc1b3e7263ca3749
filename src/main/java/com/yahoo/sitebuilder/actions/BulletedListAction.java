/*
 * Cycles the list style of the selected text elements through a fixed sequence of types, or
 * inserts a new list-styled text element when no text element is selected. For each text element,
 * the current type is read from the bullet run at the start of a paragraph. switchType then builds
 * the next style, and setListStyle applies it. Undo listening on the page is paused for the whole
 * pass, and the edit returned when listening resumes is added to the page's undo manager after any
 * insert edit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

import javax.swing.text.StyledDocument;

/**
 * Implements Insert -> Bulleted List action.
 *
 */
public class BulletedListAction extends AbstractElementContainerAction {

	/**
	 * Constructor for this action.
	 */
	public BulletedListAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public static void setListStyle(TextElement e, TextElement.ListStyle listStyle) {
		e.setListStyle(listStyle);
	}

	/**
	 * Builds a style of the requested type and keeps the margin of the old style when there is
	 * one. With no old style, the single-argument constructor supplies the margin.
	 */
	static TextElement.ListStyle switchType(TextElement.ListStyle old, int newType) {
		if (old != null) {
			return new TextElement.ListStyle(newType, old.getMargin());
		} else {
			return new TextElement.ListStyle(newType);
		}
	}

	public void actionPerformed(ActionEvent e) {
		final Page page = getActivePage();
		page.stopUndoListening();
		final ElementContainer elementContainer = getActiveElementContainer();
		Element[] elements = elementContainer.getSelectedElements();
		boolean found = false;
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof TextElement) {
				found = true;
				TextElement text = (TextElement) elements[i];
				boolean editMode = text.isEditMode();
				if (!editMode) {
					text.setEditMode(true);
					text.selectAll();
				}
				// Outside edit mode everything was just selected, so offset 0 is used and the
				// first paragraph's style alone decides the new type.
				int start = editMode ? text.getTextPane().getSelectionStart() : 0;
				final StyledDocument document = text.getDocument();
				javax.swing.text.Element paragraph = document.getParagraphElement(start);
				javax.swing.text.Element content = document.getCharacterElement(paragraph.getStartOffset());
				TextElement.ListStyle currentStyle;
				// A paragraph counts as a list item only when its first character run is named as
				// a bullet. The list style attribute of that run then holds the current type.
				if ("TextElement.bullet".equals(content.getName())) {
					currentStyle = (TextElement.ListStyle)content.getAttributes().getAttribute("TextElement.listStyle");
				} else currentStyle = null;
				// cycle through the list types: 0 -> 1 -> 2 -> 9 -> 0
				TextElement.ListStyle newStyle;
				if (currentStyle == null) newStyle = switchType(currentStyle, 0);
				else if (currentStyle.getType() == 0) newStyle = switchType(currentStyle, 1);
				else if (currentStyle.getType() == 1) newStyle = switchType(currentStyle, 2);
				else if (currentStyle.getType() == 2) newStyle = switchType(currentStyle, 9);
				else newStyle = switchType(currentStyle, 0);
				setListStyle((TextElement) elements[i], newStyle);
				if (!editMode) text.setEditMode(false);
			}
		}
		// With no text element selected, a new one is centered in the container and given type 0.
		// The insert edit is recorded only when insertion actually gave it a parent, using its
		// position after element locations are validated.
		if (!found) {
			TextElement newElement = new TextElement();
			elementContainer.insertElementCentered(newElement);
			newElement.setEditMode(true);
			setListStyle(newElement, new TextElement.ListStyle(0));
			if (newElement.getParent() != null) {
				elementContainer.validateElementLocations();
				page.getUndoManager().addEdit(new InsertEdit(elementContainer, new Element[] {newElement}, null, new int[] {elementContainer.getElementPosition(newElement)}));
			}
		}
		page.getUndoManager().addEdit(page.startUndoListening());
	}
}
