package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.undo.UngroupEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * The UngroupAction implements the ungroup command. The selected GroupElement
 * is removed from the page and replaced by its contained elements.
 */
public class UngroupAction extends AbstractSingleElementAction {

    /**
     * Create a new UngroupAction.
     */
    public UngroupAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Ungroup the selected GroupElement.
     *
     * @param e The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        Element e1 = getSelectedElement();
        // Any selection other than a GroupElement does nothing.
        if (e1 instanceof GroupElement) {
            GroupElement group = (GroupElement)e1;
            Element [] elements = group.getElements();
            Rectangle location = e1.getElementBounds();
            for (int i = 0; i < elements.length; i++) {
                // Child positions are relative to the group, so the group's origin is added.
                // Example: a child at (5, 10) in a group at (100, 200) is placed at (105, 210).
                elements[i].setElementLocation(elements[i].getX() + location.x,
                    elements[i].getY() + location.y);																	page.add(elements[i]);
                elements[i].setSelected(true);
            }
            // The group is removed only after its children are on the page.
            page.remove(e1);
            // The edit keeps both the children and the group so undo can rebuild the group.
            page.getUndoManager().addEdit(new UngroupEdit(page, elements, group));
            page.delayedRequestFocus();
        }
    }
}
