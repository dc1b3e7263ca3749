/*
 * Moves the selected navbar element one or more slots in the page's element order, by shifts
 * parsed from the constructor strings. Column layout honours only the vertical shift and row
 * layout only the horizontal one. A shift on the other axis cancels the move. The change is
 * recorded as a ZOrderEdit.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSingleElementAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ZOrderEdit;

import java.awt.event.ActionEvent;

public class MoveAction extends AbstractSingleElementAction {
    int xShift, yShift;
    
    public MoveAction(SiteBuilderWindow window, String id, String xShift, String yShift) {
        super(window, id);
        // A string that is not a number throws NumberFormatException; the strings "0" and "-1"
        // give a one-step upward move.
        this.xShift = Integer.parseInt(xShift);
        this.yShift = Integer.parseInt(yShift);
    }
    
    public void actionPerformed(ActionEvent e) {
        NavbarPage page = (NavbarPage)((SiteBuilderPageWindow)window).getActivePage();

        int layout = page.getColumnLayout();
        // With any other layout value both checks are skipped, and xShift is used below.
        if (layout == NavbarPage.COLUMN_LAYOUT && xShift != 0) {
            return;
        }
        if (layout == NavbarPage.ROW_LAYOUT && yShift != 0) {
            return;
        }
        
        Element[] selected = page.getSelectedElements();
        Element element = selected[0];
    	
        int oldPos = page.getIndexOf(element);
        int newPos;
        if (layout == NavbarPage.COLUMN_LAYOUT) {
            newPos = oldPos + yShift;
        } else {
            newPos = oldPos + xShift;
        }
        
        // With 3 elements, moving index 2 by +1 gives 3, which is at least 3, so the move is
        // ignored.
        if (newPos < 0 || newPos >= page.getComponentCount()) {
            return;
        }
        
        page.setPosition(element, newPos);
        element.requestFocus();
        page.getUndoManager().addEdit(new ZOrderEdit(element, oldPos, newPos));
    }
}
