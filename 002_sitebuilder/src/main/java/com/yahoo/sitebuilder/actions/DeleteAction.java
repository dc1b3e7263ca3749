/*
 * Removes the selected elements from the active page and records one undoable DeleteEdit for them.
 * Any exception along the way is reported through Util.reportException rather than propagated.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.SwingUtilities;

public class DeleteAction extends AbstractElementAction{
    public DeleteAction(SiteBuilderWindow window, String key){
        super(window, key);
    }

    public void actionPerformed(ActionEvent actionEvent){
        assert SwingUtilities.isEventDispatchThread();

        try{
            Page activePage = getActivePage();
            Element[] elements = activePage.getSelectedElements();
            // Arrays.asList is backed by the array, so this reverses the elements array itself,
            // and the positions and the edit follow that reversed order.
            Collections.reverse(Arrays.asList(elements));
            int[] positions = new int[elements.length];

            // All positions are read before any element is removed, so each index refers to the
            // page as it was before the delete.
            for (int i = 0; i < elements.length; i++){
                positions[i] = activePage.getPosition(elements[i]);
            }

            for (int i = 0; i < elements.length; i++){
                elements[i].setSelected(false);
                activePage.remove(elements[i]);
            }

            // The edit is built from the same elements and positions arrays, index for index.
            activePage.getUndoManager().addEdit(new DeleteEdit(activePage, elements, positions));
            activePage.revalidate();
            activePage.delayedRequestFocus();
        } catch(Exception e){
            Util.reportException(e);
        }
    }
}
