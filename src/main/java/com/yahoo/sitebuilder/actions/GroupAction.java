/*
 * Merges the selected elements of the active page into a GroupElement sized to their combined
 * bounds, moving each child into the group's coordinates. The group is added to the page, selected
 * and focused, and a GroupEdit is recorded for undo. group is static and takes the group instance
 * as an argument, so a caller can supply its own GroupElement.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.undo.GroupEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

public class GroupAction extends AbstractMultipleElementAction{
    // Creates a new instance of GroupAction
    public GroupAction(SiteBuilderWindow window, String action){
        super(window, action);
    }

    public void actionPerformed(ActionEvent actionEvent){
        group(new GroupElement());
    }

    public static void group(GroupElement group){
        Page activePage = ApplicationFrame.getInstance().getActivePage();
        Element[] elements = activePage.getSelectedElements();
        // Bounds (10,10,50,20) and (40,30,30,30) union to (10,10,60,50).
        Rectangle bounds = elements[0].getElementBounds();
        for(int i = 1 ; i < elements.length ; ++i)
            bounds = bounds.union(elements[i].getElementBounds());
        group.setBorder(103);
        group.setElementBounds(bounds);
        // Walking backwards adds children to the group in reverse selection order.
        for(int i = elements.length - 1 ; i >= 0 ; --i){
            elements[i].setSelected(false);
            elements[i].setBorder(103);
            // A child at (40,30) in a group at (10,10) moves to (30,20) relative to the group.
            elements[i].setLocation(elements[i].getElementX() - bounds.x,
                        elements[i].getElementY() - bounds.y);
            group.addElement(elements[i]);
        }        
        activePage.add(group);
        group.setSelected(true);
        group.requestFocus();

        GroupEdit groupEdit = new GroupEdit(activePage, group);
        activePage.getUndoManager().addEdit(groupEdit);
    }
}
