/*
 * Moves every selected element by a fixed offset as a single undoable step. A first pass checks
 * each element against the container's area inside its insets and cancels the whole nudge if any
 * element would cross an edge. A second pass moves the elements and collects one ChangeBoundsEdit
 * per element into a CompoundEdit, which is added to the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.undo.CompoundEdit;

public class NudgeAction extends AbstractElementAction {
    /**
     * Pixel offsets parsed from the constructor strings, where negative values move left or up. A
     * non-numeric string makes the constructor throw NumberFormatException.
     */
    int xShift, yShift;

    public NudgeAction(SiteBuilderWindow window, String key, String xShift, String yShift) {
        super(window, key);
        this.xShift = Integer.parseInt(xShift);
        this.yShift = Integer.parseInt(yShift);
    }

    public void actionPerformed(ActionEvent e) {
        ElementContainer parent = getActiveElementContainer();
        Element elements[] = parent.getSelectedElements();
        CompoundEdit compoundEdit = new CompoundEdit();

        // Make sure that no elements would be nudged off of the canvas
        for(int i = 0; i < elements.length; i++) {
            Rectangle elementBounds = elements[i].getElementBounds();
            Insets insets = ((Container) parent).getInsets();
            // Example: with a container width of 500 and a right inset of 10, an element at x 460
            // with width 30 and an xShift of 15 reaches 505, which is past 490, so nothing moves.
            if(elementBounds.x + xShift < insets.left || elementBounds.y + yShift < insets.top || elementBounds.x + elementBounds.width + xShift > ((Container) parent).getWidth() - insets.right || elementBounds.y + elementBounds.height + yShift > ((Container) parent).getHeight() - insets.bottom) {
                return;
            }
        }

        // Actually nudge the elements
        for(int i = 0; i < elements.length; i++) {
            Rectangle oldBounds = elements[i].getElementBounds();
            elements[i].setLocation(elements[i].getX() + xShift, elements[i].getY() + yShift);
            ChangeBoundsEdit nudge = new ChangeBoundsEdit(elements[i], oldBounds, elements[i].getElementBounds());
            nudge.setPresentationName(Util.msg("presentation.name.nudge"));
            compoundEdit.addEdit(nudge);
        }

        // end() closes the compound edit before it is added, so all of its moves undo together.
        compoundEdit.end();
        getActivePage().getUndoManager().addEdit(compoundEdit);
    }
}
