/*
 * Copies either text or whole elements. A single text element in edit mode copies its selected
 * text through Swing's standard editor-kit copy action. Any other selection is placed on the
 * system clipboard as an ElementTransferable holding the selected elements.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;

public class CopyAction extends AbstractElementAction {
    
    public CopyAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        Element[] elements = page.getSelectedElements();
        if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode()) {
            (new DefaultEditorKit.CopyAction()).actionPerformed(e);
        } else {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ElementTransferable(elements), null);
        }
    }
}
