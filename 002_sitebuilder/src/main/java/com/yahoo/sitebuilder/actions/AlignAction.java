/*
 * Enables a multi-element align command only for a selection of two or more elements that contains
 * no page effect. When used, it opens the align dialog on the active page's current selection.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.AlignDialog;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.event.ActionEvent;

public class AlignAction extends AbstractMultipleElementAction {
    
    public AlignAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Reads the selection from the application frame's active page at the moment of the click,
        // not from the array last passed to selectedElementsChanged.
        Element[] elements = ApplicationFrame.getInstance().getActivePage().getSelectedElements();
        AlignDialog.show(elements);
    }

    public void selectedElementsChanged(Element[] elements) {
        boolean enabled = true;
        if (elements == null || elements.length <= 1) {
            // The action is applicable to a group of elements.
            enabled = false;
        } else {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].isPageEffect()) {
                    // The action is not applicable to page Effects.
                    enabled = false;
                    break;
                }
            }
        }
        setEnabled(enabled);
    }
}
