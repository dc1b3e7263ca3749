package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.AlignDialog;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.event.ActionEvent;

/**
 * AlignAction is responsible for showing the Align dialog.
 *
 */
public class AlignAction extends AbstractMultipleElementAction {

    public AlignAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
    }

    public void actionPerformed(ActionEvent e) {
        // Table cells are filtered out here just as in selectedElementsChanged, so the dialog gets
        // the same set that enabled the action.
        Element [] elements = DeleteAction.filterTableCells(getActiveElementContainer().getSelectedElements());
        AlignDialog.show(elements);
    }

    /**
     * Called when selected elements on the active element container change.
     * The action is enabled only if more than one element remains selected
     * after filtering out table cells and none of them is a page effect.
     *
     * @param elements the currently selected elements
     */
    public void selectedElementsChanged(Element[] elements) {
        boolean enabled = true;
        if (elements == null) {
            enabled = false;
        } else {
            elements = DeleteAction.filterTableCells(elements);
            // Aligning needs at least two elements left after filtering.
            if (elements.length <= 1) {
                enabled = false;
            } else {
                for(int i = 0; i < elements.length; i++) {
                    //if page effect don't enable actions
                    if (elements[i].isPageEffect()) {
                       enabled = false;
                       break;
                    }
                }
            }
        }
        setEnabled(enabled);
    }

}
