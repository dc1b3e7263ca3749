/*
 * Moves all selected elements of the active page by a fixed x and y offset, as one undoable
 * compound edit. The move happens only if every element would stay inside the page less its
 * insets; otherwise nothing moves at all. Each element's old and new bounds go into a
 * ChangeBoundsEdit that is labelled as a nudge.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.undo.CompoundEdit;

public class NudgeAction extends AbstractElementAction {
    int xShift;
    int yShift;

    public NudgeAction(SiteBuilderWindow window, String id, String xShift, String yShift) {
        super(window, id);

        // The offsets come in as strings and are parsed once here, so a non-numeric string fails
        // with NumberFormatException at construction; negative values move left or up.
        this.xShift = Integer.parseInt(xShift);
        this.yShift = Integer.parseInt(yShift);
    }

    public void actionPerformed(ActionEvent evt) {
        Page page = ApplicationFrame.getInstance().getActivePage();
        Element[] elements = page.getSelectedElements();
        int       i;

        // Don't nudge unless all elements can be nudged.

        for (i = 0; i < elements.length; i++) {
            Rectangle r = elements[i].getElementBounds();
            Insets insets = page.getInsets();

            // For example, with a left inset of 10, an element at x 12 nudged by -5 would land at
            // 7, so the whole nudge is abandoned.
            if (((r.x + xShift) < insets.left) || ((r.y + yShift) < insets.top) ||
                ((r.x + r.width + xShift) > (page.getWidth() - insets.right)) ||
                ((r.y + r.height + yShift) > (page.getHeight() - insets.bottom))) {
                return;
            }
        }

		// Nudge all the selected elements and create undo info.
        CompoundEdit edit = new CompoundEdit();
        for (i = 0; i < elements.length; i++) {
            Rectangle        oldBounds = elements[i].getElementBounds();

            elements[i].setLocation(elements[i].getX() + xShift, elements[i].getY() + yShift);
            ChangeBoundsEdit changeBoundsEdit = new ChangeBoundsEdit(elements[i], oldBounds, elements[i].getElementBounds());
            changeBoundsEdit.setPresentationName(Util.msg("presentation.name.nudge"));
            edit.addEdit(changeBoundsEdit);
        }
		// The compound edit is ended before it goes to the undo manager, so it can be undone as a
		// whole and later edits are not added to it.
		edit.end();
        page.getUndoManager().addEdit(edit);
    }
}
