package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.DefaultEditorKit;

/**
 * Implements a cut.  If the user is editing a single
 * TextElement then a text cut is performed.  Otherwise a cut
 * of the selected elements is done.
 */
public class CutAction extends AbstractElementAction{

    public CutAction(SiteBuilderWindow window, String key){
        super(window, key);
    }

    public void actionPerformed(ActionEvent event){
        Page activePage = this.getActivePage();
        Element[] elements = activePage.getSelectedElements();

        // A TextElement in edit mode gets Swing's text cut, which works on the focused text
        // component, not on page elements.
        if (elements.length == 1 && (Object) elements[0] instanceof TextElement &&
            ((TextElement)(Object)elements[0]).isEditMode()){
            Action cutAction = new DefaultEditorKit.CutAction();
            cutAction.actionPerformed(event);
        }
        else {
            // Cut the selected elements.
            Toolkit.getDefaultToolkit().
                getSystemClipboard().
                setContents(new ElementTransferable(elements), null);

            // Deselect all before removing the elements.
            activePage.deselectAll();

            // Remove the selected elements from the page.
            int[] positions = new int[elements.length];

            // Positions are all read before any removal, so each is the position in the unchanged
            // page; DeleteEdit uses them to restore the elements on undo.
            for (int i = 0; i < elements.length; i++){
                positions[i] = activePage.getPosition(elements[i]);
            }

            for (int i = 0; i < elements.length; i++){
                elements[i].setSelected(false);
                activePage.remove(elements[i]);
            }

            DeleteEdit edit = new DeleteEdit(activePage, elements, positions);
            // Labels the edit as a cut in the undo history rather than with DeleteEdit's own name.
            edit.setPresentationName(Util.msg("presentation.name.cut"));
            activePage.getUndoManager().addEdit(edit);
            activePage.revalidate();
            activePage.delayedRequestFocus();
        }
    }
}
