package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.TextBackgroundEdit;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * The action associated with setting the background of a text element.
 */
public class TextBackgroundAction extends AbstractTextAction {
	//-------------------------------------------------------------------------
	// Constructor

	/**
	 * Constructor: create our action.
	 * @param window  The parent window for this action.
	 * @param name    The name of this action.
	 */
	public TextBackgroundAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Change the background color of the selected text elements.
	 */
	public void actionPerformed(ActionEvent e) {
		Page page = getActivePage();
		// First, figure out the initial color setting of the element
		Color background = null;
		Element[] elements = getSelectedElements();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof TextElement) {
				Color textBackground = elements[i].getPublishBackgroundColor();
				if (textBackground != null) {
					if (background == null)
						background = textBackground;
					else if (!background.equals(textBackground)) {
						background = page.getBackground();
					}
				}
			}
		}
		
		// Pop up the color dialog
		Color c = Util.showColorChooser(ApplicationFrame.getInstance(), Util.msg("text.background.dialog.title"), background);

		// Now accept that color on our text
		if (c != null) {
			// Stop gathering Undo/Redo events...
			page.stopUndoListening();

			try {
				for (int i = 0; i < elements.length; i++) {
					if (elements[i] instanceof TextElement) {
						TextElement text = (TextElement)elements[i];
						page.getUndoManager().addEdit(new TextBackgroundEdit(text, text.getPublishBackgroundColor(), c));
						text.setBackground(c);
					}
				}
			}
			finally {
				((RemoveTextBackgroundAction)(Util.getAction(window, "removeTextBackground"))).selectedElementsChanged(elements);

				// Start gathering again...
				page.getUndoManager().addEdit(page.startUndoListening());
			}
		}
	}
}
