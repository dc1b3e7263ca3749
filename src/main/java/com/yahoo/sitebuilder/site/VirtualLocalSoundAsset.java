package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Sound;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.IOException;
import java.net.URL;

/**
 * Virtual Local sound asset.
 */
class VirtualLocalSoundAsset extends VirtualLocalAsset implements SoundAsset {
    /**
     * Create a new Virtual Local sound asset.
     * 
     * @param site
     *          the site
     * @param relativePath
     *          relative path
     */
    public VirtualLocalSoundAsset(Site site, String relativePath) {
        // Delegates with no actual path.
        this(site, relativePath, null);
    }

    /**
     * Create a new Virtual Local sound asset.
     * 
     * @param site
     *          the site
     * @param relativePath
     *          relative path
     * @param actualPath
     *          the actual path
     */
    public VirtualLocalSoundAsset(final Site site, final String relativePath, final URL actualPath) {
        super(site, relativePath, actualPath);
    }

    /**
     * @return true if this is a system asset.
     */
    public boolean isSystem() {
        // Every virtual local sound asset reports itself as a system asset, whatever its path.
        return true;
    }

    /**
     * @return the sound in this asset
     * @throws IOException
     *           if an I/O error occurs
     */
    public Sound getSound() throws IOException {
        // One clip is created per getSound call and shared by the returned Sound, so play and stop
        // always act on that same clip.
        final AudioClip clip = Applet.newAudioClip(this.actualPath);
        return new Sound() {
            public void play(boolean loop) {
                // With loop set, the clip repeats until stop is called; otherwise it plays once.
                if (loop) {
                    clip.loop();
                } else {
                    clip.play();
                }
            }

            public void stop() {
                clip.stop();
            }
        };
    }

    /**
     * @return the translation key for the popup menu for the asset.
     * @param frame
     *          the frame from which the menu is opened.
     */
    public String getPopupMenuKey(final SiteBuilderWindow frame) {
        String result;

        if (frame instanceof NavbarFrame) {
            result = "menu.context.navbarFrame.virtualSoundAsset.actions";
        } else if (frame instanceof FileManager) {
            // File manager frames return the inherited key instead of a virtual sound menu key.
            return super.getPopupMenuKey(frame);
        } else {
            result = "menu.context.virtualSoundAsset.actions";
        }

        return result;
    }
}
