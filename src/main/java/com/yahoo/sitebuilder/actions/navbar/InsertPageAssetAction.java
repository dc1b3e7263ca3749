/*
 * Action that inserts the assets selected in the navbar frame into the active navbar page at the
 * origin and then revalidates element positions. The edits collected during the insertion are
 * handed to the undo manager.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;

import java.awt.event.ActionEvent;

/**
 * Inserts PageAssets (shown in the navbar window) to the currently active NavbarPage
 * 
 */
public class InsertPageAssetAction extends AbstractPageAction {
	
	/**
	 * constructor
	 */
	public InsertPageAssetAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}

	/**
	 * When called, inserts any selected assets.
	 */
	public void actionPerformed(ActionEvent e) {
		NavbarPage page = (NavbarPage)getActivePage();
		// Without an active navbar page the action does nothing.
		if(page == null){
			return;
		}
		Asset[] selected = NavbarFrame.getInstance().getSelectedAssets();
		if(selected != null){
			// Listening is paused around the insertion, and the finally block resumes it and adds
			// the collected edit even if the insertion throws.
			page.stopUndoListening();
			try {
				page.insertAssets(selected, 0, 0, true);
				page.validateElementLocations();
			}finally {
				page.getUndoManager().addEdit(page.startUndoListening());
			}
		}
		
	}

}
