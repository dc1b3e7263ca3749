/*
 * Plays every selected asset that is a sound, in selection order, and ignores other selected
 * assets; an IOException is reported.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class PlaySoundAssetAction extends AbstractAction
{
        public PlaySoundAssetAction(SiteBuilderWindow window, String key)
        {
                super(window, key);
        }

        public void actionPerformed(ActionEvent e)
        {
                // The window must be a SiteBuilderAssetWindow for this cast.
                Asset[] s = ((SiteBuilderAssetWindow)window).getSelectedAssets();
                if (s != null)
                {
                        try
                        {
                                // The try surrounds the whole loop, so an IOException on one sound
                                // also stops the sounds after it from playing.
                                for (int i=0; i<s.length; i++)
                                {
                                        if (s[i] instanceof SoundAsset)
                                        {
                                                ((SoundAsset)s[i]).getSound().play(false);
                                        }
                                }
                        }
                        catch (IOException ex)
                        {
                                Util.reportException(ex);
                        }
                }
        }
}
