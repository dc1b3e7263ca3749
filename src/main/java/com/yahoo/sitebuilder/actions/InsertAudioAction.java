/*
 * Supplies the audio-specific hooks for the shared media insertion flow in InsertMediaAction:
 * which file filters the chooser offers and which media type the created element gets.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import javax.swing.JFileChooser;

public class InsertAudioAction extends InsertMediaAction {
    public InsertAudioAction(SiteBuilderWindow parent, String commandString) {
        super(parent, commandString);
    }

    /**
     * Adds one filter per supported audio format, then a combined "audio" filter last.
     */
    protected void addMediaFileFilters(JFileChooser jfc) {
        for (int i = 0; i < MediaElement.SUPPORTED_AUDIO_FORMATS.length; i++) {
            jfc.addChoosableFileFilter(MediaElement.SUPPORTED_AUDIO_FORMATS[i].getFileFilter());
        }
        jfc.addChoosableFileFilter(ExtensionFilter.getFilter("audio"));
    }

    protected void setMediaType(MediaElement me) {
        // Every element inserted through this action gets media type AUDIO.
        me.setMediaType(MediaElement.AUDIO);
    }
}
