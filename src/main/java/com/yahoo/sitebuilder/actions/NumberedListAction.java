/*
 * Cycles the numbered-list type of each selected text element, or inserts a new numbered text
 * element when none is selected. For each text element, the list style of the paragraph at the
 * caret, or at offset 0 for an element not being edited, picks the next type in the order 3, 4, 5,
 * 6, 7, 9 and then back to 3. BulletedListAction.switchType builds the new style and
 * BulletedListAction.setListStyle applies it. Undo listening is stopped first and restarted last,
 * and the edit it returns is added to the page's undo manager.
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

public class NumberedListAction extends AbstractElementContainerAction {

    public NumberedListAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        page.stopUndoListening();

        ElementContainer elementContainer = getActiveElementContainer();
        Element[] elements = elementContainer.getSelectedElements();
        boolean textElementSeen = false;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                textElementSeen = true;
                TextElement textElement = (TextElement)elements[i];
                boolean isEditMode = textElement.isEditMode();
                // An element that is not being edited is put into edit mode with all of its text
                // selected, then taken out again afterwards, so the style covers its whole text.
                // In that case the paragraph at offset 0 decides the next type.
                if (!isEditMode) {
                    textElement.setEditMode(true);
                    textElement.selectAll();
                }
                int selectionStart = isEditMode ? textElement.getTextPane().getSelectionStart() : 0;
                StyledDocument document = textElement.getDocument();
                javax.swing.text.Element paragraph = document.getParagraphElement(selectionStart);
                javax.swing.text.Element element = document.getCharacterElement(paragraph.getStartOffset());
                TextElement.ListStyle listStyle = null;
                // Only a run named TextElement.bullet supplies a list style. Any other run counts
                // as no list, and the cycle starts at 3.
                if ("TextElement.bullet".equals(element.getName())) {
                    listStyle = (TextElement.ListStyle)(element.getAttributes().getAttribute("TextElement.listStyle"));
                }
                // Cycle through the numbered list types, ending with an invisible bullet
                TextElement.ListStyle newTextStyle = null;
                if (listStyle == null) {
                    newTextStyle = BulletedListAction.switchType(listStyle, 3);
                } else if (listStyle.getType() == 3) {
                    newTextStyle = BulletedListAction.switchType(listStyle, 4);
                } else if (listStyle.getType() == 4) {
                    newTextStyle = BulletedListAction.switchType(listStyle, 5);
                } else if (listStyle.getType() == 5) {
                    newTextStyle = BulletedListAction.switchType(listStyle, 6);
                } else if (listStyle.getType() == 6) {
                    newTextStyle = BulletedListAction.switchType(listStyle, 7);
                } else if (listStyle.getType() == 7) {
                    newTextStyle = BulletedListAction.switchType(listStyle, 9);
                } else {
                    newTextStyle = BulletedListAction.switchType(listStyle, 3);
                }
                BulletedListAction.setListStyle((TextElement)elements[i], newTextStyle);
                if (!isEditMode) {
                    textElement.setEditMode(false);
                }
            }
        }
        if (!textElementSeen) {
            TextElement textElement = new TextElement();
            elementContainer.insertElementCentered(textElement);
            textElement.setEditMode(true);
            BulletedListAction.setListStyle(textElement, new TextElement.ListStyle(3));
            // The InsertEdit is recorded only if insertion actually gave the element a parent. It
            // stores the element's position as it stands after validateElementLocations.
            if (textElement.getParent() != null) {
                elementContainer.validateElementLocations();
                page.getUndoManager().addEdit(new InsertEdit(elementContainer, new Element[] { textElement }, null, new int[] { elementContainer.getElementPosition(textElement) }));
            }
        }
        page.getUndoManager().addEdit(page.startUndoListening());
    }
}
