/*
 * Inserts the image assets selected in an asset window into the active page as one undoable step.
 * Assets whose relative path lies under the clipart backgrounds folder replace the page
 * background. Other image assets become centered picture elements, and non-image assets are
 * skipped. Undo listening is paused around the loop, each change is recorded as its own edit, and
 * the collected edit is added when listening resumes.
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

public class InsertImageAssetAction extends AbstractPageAction {

    SiteBuilderAssetWindow srcWindow;

    public InsertImageAssetAction(SiteBuilderWindow sw, String commandString) {
        // The action binds to sw only when it is a page window and otherwise targets the
        // application frame; sw is still kept as the asset source and must be a
        // SiteBuilderAssetWindow, or the cast throws.
        super(sw instanceof SiteBuilderPageWindow ? sw : ApplicationFrame.getInstance(),
                commandString);
        srcWindow = (SiteBuilderAssetWindow) sw;
    }

    public void actionPerformed(ActionEvent ae) {
        Page page = getActivePage();
        if (page == null)
            return;

        Asset[] assets = srcWindow.getSelectedAssets();
        if (assets != null) {
            // Suppress undo information while doing this...
            page.stopUndoListening();
            try {
                for (int i = 0; i < assets.length; i++) {
                    if (assets[i] instanceof ImageAsset) {
                        // Special handling for background asset: change the asset for the page background
                        if ((assets[i] instanceof RelativePathAsset)
                                && ((RelativePathAsset) assets[i]).getRelativePath().startsWith(
                                        "/clipart/backgrounds")) {
                            // The old background is read before it is replaced, so the edit can
                            // restore it on undo.
                            ImageAsset oldAsset = page.getBackgroundImageAsset();
                            page.setBackgroundImageAsset((ImageAsset) assets[i]);

                            page.getUndoManager().addEdit(
                                    new BackgroundImageEdit(page, oldAsset, page
                                            .getBackgroundImageAsset()));
                        } else {
                            PictureElement el = new PictureElement((ImageAsset) assets[i]);
                            // The position is read after insertion, so the InsertEdit records
                            // where the element actually landed.
                            page.insertElementCentered(el, false);
                            page
                                    .getUndoManager()
                                    .addEdit(
                                            new InsertEdit(page, new Element[] { el }, null,
                                                    new int[] { page.getPosition(el) }));
                        }
                    }
                }
                // Locations are validated once after all inserts rather than once per element.
                page.validateElementLocations();
            } finally {
                // Resume undo listening and record the collected edit
                page.getUndoManager().addEdit(page.startUndoListening());
            }
            // Bring the target window back to the front
            ((Window) window).toFront();
        }
    }

}
