/*
 * Adds the image assets selected in an asset window to the active page. Images under
 * /clipart/backgrounds replace the page background, and every other image becomes a centered
 * PictureElement. Undo listening is paused for the batch and each change is recorded as its own
 * edit. Element locations are validated once at the end, and the action's window is brought to the
 * front.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.undo.BackgroundImageEdit;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Window;
import java.awt.event.ActionEvent;

/*
** The InsertImageAssetAction action class is responsible for inserting
** the selected ImageAsset into the selected Page as a PictureElement.
*/
public class InsertImageAssetAction extends AbstractPageAction {
	
    /**
     * Asset window whose selection is inserted. It can differ from the action's window, which is
     * the application frame unless the source is a page window.
     */
    SiteBuilderAssetWindow srcWindow;

    /**
     * Creates a new InsertImageAssetAction.
     */
    public InsertImageAssetAction(SiteBuilderWindow window, String name) {
    	// A page window acts on its own page, while any other window goes through the application
    	// frame to find the active page. The window must also be a SiteBuilderAssetWindow, or the
    	// cast throws ClassCastException.
    	super((window instanceof SiteBuilderPageWindow) ? window : ApplicationFrame.getInstance(), name);
    	this.srcWindow = (SiteBuilderAssetWindow)window;
    }

    public void actionPerformed(ActionEvent e) {
	Page page = getActivePage();
        if (page == null) {
            return;  // no active page
        }
    	Asset[] assets = srcWindow.getSelectedAssets();

    	// A null selection does nothing, and non-image assets in the selection are ignored.
    	if (assets != null) {
            page.stopUndoListening();
            try {
            	for (int i = 0; i < assets.length; i++) {
                    if (assets[i] instanceof ImageAsset) {
                        if ((assets[i] instanceof RelativePathAsset)
                            && ((RelativePathAsset)(assets[i])).getRelativePath().startsWith("/clipart/backgrounds")) {
                            // The previous background is kept so BackgroundImageEdit can restore
                            // it.
                            ImageAsset oldBackground = page.getBackgroundImageAsset();
                            page.setBackgroundImageAsset((ImageAsset)(assets[i]));
                            page.getUndoManager().addEdit(new BackgroundImageEdit(page, oldBackground,
                                                                                  page.getBackgroundImageAsset()));
                        } else {
                            PictureElement newElement = new PictureElement((ImageAsset)assets[i]);
                            page.insertCentered(newElement, false);
                            page.getUndoManager().addEdit(new InsertEdit(page,
                                                                         new Element[] { newElement },
                                                                         null,
                                                                         new int[] { page.getPosition(newElement) }));
                        }
                    }
            	}
                // Validated once after all inserts rather than after each element.
                page.validateElementLocations();
            } finally {
                // Resumes listening on every exit and records the edit it returns.
                page.getUndoManager().addEdit(page.startUndoListening());
            }
            ((Window) window).toFront();
    	}
    }
}
