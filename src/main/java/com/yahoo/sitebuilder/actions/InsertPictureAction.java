/*
 * Lets the user pick one or more image files, imports each into the active site and inserts it as
 * a centered picture element in the active element container. Undo listening is paused for the
 * batch, each insert adds its own InsertEdit, and the collected edit is recorded when listening
 * resumes. The chooser starts in the folder remembered in preferences and shows a preview
 * accessory.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Picture: insert specified picture files, selected
 * using a file chooser, to the page window contents
 */

public class InsertPictureAction extends AbstractElementContainerAction {

    public InsertPictureAction(SiteBuilderWindow parent, String commandString) {
        super(parent, commandString);
    }

    private static File getDefaultPath() {
        File file = Preferences.getFile(Preferences.KEY_PICTURE_PATH);

        if (file == null || !file.exists()) {
            // Falls back to the active site's local folder when no folder is stored or the stored
            // one has been removed.
            file = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
        }

        return file;
    }

    private static void setDefaultPath(File file) {
        Preferences.setFile(Preferences.KEY_PICTURE_PATH, file);
    }

    /**
     * Static and public, so it needs no action instance; adds one filter per supported image
     * format, then a combined "images" filter last.
     */
    public static void addImageFileFilters(JFileChooser jfc) {
        for (int i = 0; i < PictureElement.SUPPORTED_IMAGE_FORMATS.length; i++) {
            jfc.addChoosableFileFilter(PictureElement.SUPPORTED_IMAGE_FORMATS[i].getFileFilter());
        }
        jfc.addChoosableFileFilter(ExtensionFilter.getFilter("images"));
    }

    /**
     * Builds the preview panel shown beside the file list, with localized preview and loading
     * captions; subclasses may override it.
     */
    protected JComponent createAccessory(JFileChooser fc) {
        return new ImagePreview(fc, Util.msg("preview"), Util.msg("loading"));
    }

    public void actionPerformed(ActionEvent ae) {
        SiteBuilderFileChooser jfc = new SiteBuilderFileChooser(getDefaultPath());
        jfc.setMultiSelectionEnabled(true);
        addImageFileFilters(jfc);
        jfc.setAccessory(createAccessory(jfc));

        if (jfc.showDialog(Util.getActiveWindow(), "Insert") == JFileChooser.APPROVE_OPTION) {

            Page activePage = getActivePage();

            // Suppress undo information while doing the composite edit.
            activePage.stopUndoListening();
            try {
                // Read once after the dialog closes, so every selected file goes into the same
                // container.
                ElementContainer activeContainer = getActiveElementContainer();
                File[] files = jfc.getSelectedFiles();

                for (int ii = 0; ii < files.length; ii++) {
                    File file = files[ii];

                    File defaultDir = file;
                    if (file == null || file.isDirectory()) {
                        // A null or directory entry ends the whole loop, so later files are not
                        // inserted; the finally block still resumes undo listening.
                        return;
                    }
                    defaultDir = file.getParentFile();
                    // Saved for each file, so after a batch the last file's folder is the one
                    // remembered.
                    setDefaultPath(defaultDir);

                    ImageAsset imageAsset = ApplicationFrame.getInstance().getActiveSite()
                            .importImageAsset(file, null);

                    // A null asset means the import failed; a warning names that file, and the
                    // loop goes on with the next one.
                    if (imageAsset != null) {
                        PictureElement el = new PictureElement();
                        el.setImageAsset(imageAsset, true, PictureElement.SHOW_ERROR_ALWAYS);

                        activeContainer.insertElementCentered(el, false);

                        el.requestFocus();

                        activePage.getUndoManager().addEdit(
                                new InsertEdit(activeContainer, new Element[] { el }, null,
                                        new int[] { activeContainer.getElementPosition(el) }));
                    } else {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg(
                                "picture.error.dialog", new File[] { file }), Util.msg("error"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            } finally {
                // Resume undo listening and record the collected edit
                activePage.getUndoManager().addEdit(activePage.startUndoListening());
            }
        }
    }

}
