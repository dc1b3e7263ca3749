/*
 * Sets up a file chooser for picking a sound file, titled with the caller's text and filtered to
 * MIDI, WAV and a combined sounds filter. The starting folder is the last selected file if there
 * is one, else the saved sound-path preference, else the active site's local sound folder.
 * setDefaultPath writes that preference.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ExtensionFilter;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A specialization of LinkChooser for audio.
 */
public class SoundChooser extends LinkChooser.FileChooser {
	private String title;
	
	public SoundChooser(String title) {
		// Rejecting a null or empty title here means the dialog created later always has one.
		if (title == null || title.length() == 0) {
			throw new IllegalArgumentException("invalid title: " + title);
		}
		
		this.title = title;
	}
	
	protected JFileChooser createFileChooser() {
		File path = getSelectedFile();
		
		if (path == null) {
			path = getDefaultPath();
		}
		
    	JFileChooser fc = new SiteBuilderFileChooser(path);
    	fc.addChoosableFileFilter(ExtensionFilter.getFilter("midi"));
    	fc.addChoosableFileFilter(ExtensionFilter.getFilter("wav"));
    	fc.addChoosableFileFilter(ExtensionFilter.getFilter("sounds"));
		fc.setDialogTitle(title);
		fc.setApproveButtonText(Util.msg("ok"));
		return fc;
	}

	protected File getDefaultPath() {
		File path = Preferences.getFile(Preferences.KEY_SOUND_PATH);

		// A saved path that no longer exists on disk is treated the same as no preference.
		if (path == null || !path.exists()) {
			path = ApplicationFrame.getInstance().getActiveSite().getLocalSoundPath();
		}
		return path;
	}
	
	protected void setDefaultPath(File path) {
		Preferences.setFile(Preferences.KEY_SOUND_PATH, path);
	}
}
