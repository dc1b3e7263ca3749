/*
 * Base flow for inserting one media file, picked in a file chooser, into the active element
 * container. Subclasses supply the chooser's file filters and the media type given to the new
 * element. The chosen file is imported into the active site, wrapped in a media element by the
 * factory and inserted centered, with an InsertEdit recorded while undo listening is paused. The
 * chosen file's folder is stored in preferences and becomes the chooser's starting folder next
 * time.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Base class for actions inserting a media element
 * chosen with a file chooser.
 */

public abstract class InsertMediaAction extends AbstractElementContainerAction {

    public InsertMediaAction(SiteBuilderWindow parent, String commandString) {
        super(parent, commandString);
    }

    private static File getDefaultPath() {
        // Falls back to the active site's local folder when no folder is stored or the stored one
        // no longer exists.
        File file = Preferences.getFile(Preferences.KEY_MEDIA_PATH);

        if (file == null || !file.exists()) {
            file = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
        }
        return file;
    }

    private static void setDefaultPath(File file) {
        Preferences.setFile(Preferences.KEY_MEDIA_PATH, file);
    }

    /**
     * Subclass hook, called once per action before the chooser is shown.
     */
    abstract void addMediaFileFilters(JFileChooser jfc);

    /**
     * Subclass hook, called on each created element just before it is inserted.
     */
    abstract void setMediaType(MediaElement me);

    public void actionPerformed(ActionEvent ae) {
        SiteBuilderFileChooser jfc = new SiteBuilderFileChooser(getDefaultPath());
        jfc.setMultiSelectionEnabled(false);
        addMediaFileFilters(jfc);

        if (jfc.showDialog(Util.getActiveWindow(), "Insert") == JFileChooser.APPROVE_OPTION) {
            Page activePage = getActivePage();
            // Suppress undo information while doing the composite edit.
            activePage.stopUndoListening();
            try {
                // Read after the dialog closes, so the container active at that moment receives
                // the element.
                ElementContainer activeContainer = getActiveElementContainer();

                File file = jfc.getSelectedFile();
                File defaultDir = file;
                if (file == null || file.isDirectory()) {
                    // Returning here still passes through the finally block, so undo listening
                    // resumes.
                    return;
                }
                defaultDir = file.getParentFile();
                setDefaultPath(defaultDir);

                MediaAsset imageAsset = ApplicationFrame.getInstance().getActiveSite()
                        .importMediaAsset(file, null);

                // A null asset means the import failed; the user gets a warning naming the file,
                // and nothing is inserted.
                if (imageAsset != null) {
                    MediaElement el = MediaElementFactory.createMediaElement(imageAsset);
                    setMediaType(el);
                    activeContainer.insertElementCentered(el, false);
                    activePage
                            .getUndoManager()
                            .addEdit(
                                    new InsertEdit(activeContainer, new Element[] { el }, null,
                                            new int[] { activeContainer.getElementPosition(el) }));
                } else {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg(
                            "media.error.dialog", new File[] { file }), Util.msg("error"),
                            JOptionPane.WARNING_MESSAGE);
                }
            } finally {
                // Resume undo listening and record the collected edit
                activePage.getUndoManager().addEdit(activePage.startUndoListening());
            }
        }
    }
}
