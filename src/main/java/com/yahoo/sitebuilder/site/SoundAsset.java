package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.Sound;

import java.io.IOException;

/**
 * SUPPORTED_EXTENSIONS lists accepted sound file types, each with its leading dot.
 */
public interface SoundAsset extends Asset {

	/**
	 * A static list of sound file types we accept.
	 */
	public static final String[] SUPPORTED_EXTENSIONS = { ".wav", ".mid", ".midi" };


	public abstract Sound getSound() throws IOException;
}
