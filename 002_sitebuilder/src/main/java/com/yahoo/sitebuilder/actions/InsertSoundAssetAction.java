/*
 * Inserts a background sound element into the active page for the first sound asset among the
 * assets selected in the application frame, and records the insertion for undo. Non-sound assets
 * are skipped, and if none of the selected assets is a sound asset, the application frame is
 * brought to the front instead.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.SoundAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

public class InsertSoundAssetAction extends AbstractPageAction {
    public InsertSoundAssetAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent evt) {
        Page    page         = getActivePage();
        if(page == null) {
            return;
        }
        Asset[] selected     = ApplicationFrame.getInstance().getSelectedAssets();

        if (selected == null) {
            return;
        }

        BackgroundSoundElement elem;
        int j;

        for (j = 0; j < selected.length; j++) {
            if (selected[j] instanceof SoundAsset) {
                elem = new BackgroundSoundElement((SoundAsset)selected[j], false);
                page.insert(elem, 0, 0, false);
                // The position is read back from the page after the insert, not assumed to be 0,
                // so the edit holds where the element actually ended up.
                page.getUndoManager().addEdit(new InsertEdit(page, new Element[] { elem }, null, new int[] { page.getPosition(elem) } ));
                // At most one sound is inserted: the method returns at the first match, so any
                // further selected sounds are ignored.
                return;
            }
        }
        ApplicationFrame.getInstance().toFront();
    }
}
