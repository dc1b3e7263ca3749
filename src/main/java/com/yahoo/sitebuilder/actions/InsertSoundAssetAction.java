/*
 * Inserts a background sound element into the active page from the first selected asset that is a
 * sound, and records the insertion as one undoable edit. If a page is open and the selection is
 * non-null but holds no sound asset, the application frame is brought to the front instead. With
 * no active page or a null selection, nothing happens.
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

public class InsertSoundAssetAction extends AbstractPageAction
{
    public InsertSoundAssetAction(SiteBuilderWindow ownerWindow, String key)
    {
        super(ownerWindow, key);
    }

    public void actionPerformed(ActionEvent e)
    {
        final Page page = getActivePage();
        if(page == null)
            return;
        Asset[] assets = ApplicationFrame.getInstance().getSelectedAssets();
        if(assets != null)
        {
            for(int i = 0; i < assets.length; i++)
                if(assets[i] instanceof SoundAsset)
                {
                    BackgroundSoundElement newSound = new BackgroundSoundElement((SoundAsset)assets[i], false);
                    page.insertElement(newSound, 0, 0, false);
                    // The position stored in the edit comes from page.getPosition, which is called
                    // only after insertElement has placed the element.
                    page.getUndoManager().addEdit(new InsertEdit(page, new Element[] {
                        newSound
                    }, null, (new int[] {
                        page.getPosition(newSound)
                    })));
                    // Only the first sound asset is inserted, and returning here also skips
                    // bringing the frame to the front.
                    return;
                }

            ApplicationFrame.getInstance().toFront();
        }
    }
}
