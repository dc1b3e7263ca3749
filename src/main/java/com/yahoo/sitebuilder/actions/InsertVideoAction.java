/*
 * Fills in the video-specific parts of a media insert action: the file filters offered in the
 * chooser, one per supported video format plus a combined one, and the VIDEO media type set on the
 * element.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import javax.swing.JFileChooser;

public class InsertVideoAction extends InsertMediaAction
{
    public InsertVideoAction(SiteBuilderWindow ownerWindow, String key)
    {
        super(ownerWindow, key);
    }

    protected void addMediaFileFilters(JFileChooser chooser)
    {
        // Adds one filter per supported video format, then a combined "video" filter last.
        for(int i = 0; i < MediaElement.SUPPORTED_VIDEO_FORMATS.length; i++)
            chooser.addChoosableFileFilter(MediaElement.SUPPORTED_VIDEO_FORMATS[i].getFileFilter());

        chooser.addChoosableFileFilter(ExtensionFilter.getFilter("video"));
    }

    /**
     * Sets only the media type on the given element; any other setup of the element is left to the
     * superclass.
     */
    protected void setMediaType(MediaElement media)
    {
        media.setMediaType(MediaElement.VIDEO);
    }
}
