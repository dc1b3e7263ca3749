/*
 * Inserts the media assets selected in an asset window into the active page as centered media
 * elements, all as one undoable step. Each element comes from MediaElementFactory and is inserted
 * and recorded as an InsertEdit while undo listening is paused. Elements whose configureMediaType
 * returns true are also gathered and shown together in one dialog after every insert is done.
 * Non-media assets are skipped.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class InsertMediaAssetAction extends AbstractPageAction {

    SiteBuilderAssetWindow srcWindow;

    public InsertMediaAssetAction(SiteBuilderWindow sw, String commandString) {
        // Binds to sw only if it is a page window, otherwise to the application frame; sw is kept
        // as the asset source and must be a SiteBuilderAssetWindow.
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
                // Build list of MediaElements to dump in the list dialog
                ArrayList ambiguousList = new ArrayList();

                for (int i = 0; i < assets.length; i++) {
                    if (assets[i] instanceof MediaAsset) {
                        MediaElement el = MediaElementFactory
                                .createMediaElement((MediaAsset) assets[i]);

                        // The element is inserted whether or not it joins the list; the list only
                        // decides what the dialog shows.
                        if (el.configureMediaType()) {
                            ambiguousList.add(el);
                        }

                        page.insertElementCentered(el, false);
                        // The position is read after insertion, so the edit restores the element
                        // to where it landed.
                        page.getUndoManager().addEdit(
                                new InsertEdit(page, new Element[] { el }, null,
                                        new int[] { page.getPosition(el) }));
                    }
                }

                if (ambiguousList.size() > 0) {
                    MediaElement.displayAmbiguousDialog(ambiguousList);
                }

                // Validated once after all inserts.
                page.validateElementLocations();
            } finally {
                // Resume undo listening and record the collected edit
                page.getUndoManager().addEdit(page.startUndoListening());
            }

            // Bring the target window back to the front
            ((Window) window).toFront();
        }
    }

    /**
     * @param asset an Asset
     * @return the extension portion of the file name passed or ""
     */
    private String getExtension(Asset asset) {
        // Only a LocalAsset has a local path; any other asset kind yields an empty string.
        if (asset instanceof LocalAsset) {
            return Util.getExtension(((LocalAsset) asset).getLocalPath());
        }

        return "";
    }

}
