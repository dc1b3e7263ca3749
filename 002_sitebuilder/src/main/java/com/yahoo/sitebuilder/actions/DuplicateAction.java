/*
 * Duplicates the selected elements of the active page, skipping one-per-page elements, shifting
 * each copy 15 pixels right and down and leaving only the copies selected. Undo listening is
 * suspended while the copies are added, so the whole duplication is recorded as a single
 * InsertEdit built from the copies and their final positions.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DuplicateAction extends AbstractElementAction{

    // Creates a new instance of DuplicateAction
    public DuplicateAction(SiteBuilderWindow window, String action){
        super(window, action);
    }

    public void actionPerformed(ActionEvent actionEvent){
        Page activePage = getActivePage();
        Element[] elements = activePage.getSelectedElements();
        // Arrays.asList is backed by the array, so this reverses the elements in place; together
        // with inserting each copy at index 0, the copies end up in the original order, e.g.
        // [A,B,C] becomes [C,B,A], then inserts give A',B',C'.
        Collections.reverse(Arrays.asList(elements));

        activePage.deselectAll();
        activePage.stopUndoListening();
        try{
            List elms = new ArrayList();
            for(int i = 0 ; i < elements.length ; ++i){
                // Skipped elements make elms shorter than elements, possibly empty.
                if(elements[i].isOnePerPage())
                    continue;
                Element element = (Element)elements[i].clone();
                // An element at (100,40) gets a copy at (115,55).
                element.setElementLocation(element.getElementX() + 15,element.getElementY() + 15);
                activePage.add(element,0);
                element.setSelected(true);
                elms.add(element);
            }
            activePage.validateElementLocations();

            // Positions are read only after every copy is inserted, so elsips[i] is the final
            // index of elms.get(i).
            var elsips = new int[elms.size()];
            for (int i=0;i<elsips.length;i++){
                elsips[i]=activePage.getPosition((Component)elms.get(i));
            }

            InsertEdit insertEdit = new InsertEdit(activePage,
                                          (Element[])elms.toArray(new Element[elms.size()]),
                                          null,elsips);
                                                   
            insertEdit.setPresentationName(Util.msg("presentation.name.duplicate"));
            activePage.getUndoManager().addEdit(insertEdit);
        }finally{
            // Runs in finally so listening resumes even if cloning throws, and the edit returned
            // by startUndoListening is recorded too.
            activePage.getUndoManager().addEdit(activePage.startUndoListening());
        }
    }
}
