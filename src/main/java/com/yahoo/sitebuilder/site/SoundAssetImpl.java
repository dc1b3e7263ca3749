package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Sound;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.IOException;

/**
 * A sound file of the site. It is a media asset too, as the audio file choosers offer sound files.
 */
class SoundAssetImpl extends LocalAsset implements SoundAsset, MediaAsset {

	public SoundAssetImpl(Site site, String relativePath) {
		super(site, relativePath);
	}

	public Sound getSound() throws IOException {
		// Each call loads its own clip, and the returned Sound controls only that clip.
		final AudioClip clip = Applet.newAudioClip(getLocalPath().toURL());

		return new Sound() {
			public void play(boolean loop) {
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

	public String getPopupMenuKey(SiteBuilderWindow window) {
		if (window instanceof NavbarFrame){
			return "menu.context.navbarFrame.soundAsset.actions";
		} else {
			return "menu.context.soundAsset.actions";
		}
	}
}
