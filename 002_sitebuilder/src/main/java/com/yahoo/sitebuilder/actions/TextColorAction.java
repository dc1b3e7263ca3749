package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.text.StyledEditorKit;

/**
 * The action associated with setting the color of text.
 */
public class TextColorAction extends AbstractTextAction {
	//-------------------------------------------------------------------------
	// Constructor

	/**
	 * Constructor: create our action.
	 * @param window  The parent window for this action.
	 * @param name    The name of this action.
	 */
	public TextColorAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Change the foreground color of this text (or a portion of this text).
	 */
	public void actionPerformed(ActionEvent e) {
		Page page = getActivePage();

		// Pop up the color dialog
		Color c;
		Element[] elements = getSelectedElements();
		if (elements.length == 1)
			c = ((TextElement)elements[0]).getSelectionForeground();
		else
			c = page.getTextColor();
		c = Util.showColorChooser((Component)window, Util.msg("text.color.dialog.title"), c);

		// Now accept that color on our text
		if (c != null) {
			// Stop gathering Undo/Redo events...
			page.stopUndoListening();

			try {
				for (int i = 0; i < elements.length; i++) {

					if (elements[i] instanceof TextElement) {
						// Enter edit mode if we need to, so we can change only the selected text...
						TextElement text = (TextElement)elements[i];
						boolean editMode = text.isEditMode();
						if (!editMode) {
							text.setEditMode(true);
							text.selectAll();
						}

						// Perform the color change
						new StyledEditorKit.ForegroundAction("", c).actionPerformed(
							new ActionEvent(text.getTextPane(), 0, ""));

						// Exit edit mode if we entered it...
						if (!editMode) {
							text.setEditMode(false);
							text.selectNone();
						}
					}
				}
			}
			finally {
				// Start gathering again...
				page.getUndoManager().addEdit(page.startUndoListening());
			}
		}
	}
}
