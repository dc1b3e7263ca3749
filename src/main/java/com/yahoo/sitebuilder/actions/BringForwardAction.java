/*
 * Moves the single selected element in the page's stacking order past overlapping elements,
 * recording the move for undo.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

public class BringForwardAction extends AbstractSingleElementAction {
    
    public BringForwardAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    /**
     * Move the element to the position of the nearest intersecting element in front of it,
     * or to position 0 if there is none.
     */
    public void actionPerformed(ActionEvent e) {
        Element element = getSelectedElement();
        Rectangle bounds = element.getElementBounds();
        Page page = element.getPage();
        int old = page.getPosition(element);
        Element[] elements = page.getElements();
        // target keeps the largest position below old among elements that overlap the selected
        // one; the element itself has position old and is skipped. For old 5 and overlapping
        // elements at 1, 3 and 7, target becomes 3. With none below it, target stays 0.
        int target = 0;
        for (int i = 0; i < elements.length; i++) {
            int position = page.getPosition(elements[i]);
            if (!elements[i].getElementBounds().intersects(bounds)) {
                continue;
            }
            if (position < old) {
                target = Math.max(target, position);
            }
        }
        // No move and no undo entry are made when the target equals the current position.
        if (target != old) {
            page.setPosition(element, target);
            page.getUndoManager().addEdit(new ZOrderEdit(element, old, page.getPosition(element)));
        }
    }
}
