/*
 * Adds one navbar button to the active navbar page for each selected page asset in the navbar
 * frame, and skips other asset kinds. Undo listening is paused during the inserts, and each button
 * is recorded as its own InsertEdit. The edit that startUndoListening returns is also added.
 * Afterwards element locations are revalidated and the last button is scrolled into view.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

public class InsertPageAssetAction extends AbstractPageAction {
    public InsertPageAssetAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }
    
    public void actionPerformed(ActionEvent e) {
        NavbarPage page = (NavbarPage)getActivePage();
        if (page == null) {
            return;
        }
        
        Asset[] assets = NavbarFrame.getInstance().getSelectedAssets();
        if (assets != null) {
            // Listening is restarted in the finally block, so it resumes even if an insertion
            // throws.
            page.stopUndoListening();
            Rectangle lastRec = null;
            try {
                for (int i = 0; i < assets.length; i++) {
                	if(assets[i] instanceof PageAsset) {
                		NavbarButton element = page.createNavbarButton(assets[i]);
                        // insert at 0,0
					    page.insert(element, 0,0, false);
					    
					    // The position is read after the insert, so the edit stores the index the
					    // button actually took.
					    page.getUndoManager().addEdit(new InsertEdit(page, new Element[] {element}, null, new int[] {page.getPosition(element)}));
					    
					    lastRec = element.getBounds();
                	}
                }
                // Runs once, after every button has been placed at 0,0, rather than once per
                // button.
                page.validateElementLocations();
                // lastRec stays null when no selected asset was a page asset, so nothing is
                // scrolled.
                if(lastRec != null)
                    page.scrollRectToVisible(lastRec);
            } finally {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }
    
}
