/*
 * Picks picture files for a link chooser. It builds a file chooser with image filters and a
 * preview panel, starting in the remembered picture folder. If no folder is remembered, or the
 * remembered one no longer exists, it starts in the active site's local image folder instead. A
 * previously selected file is preselected, and shown in the preview when it is a regular file.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.dialogs.PictureDialog;

import java.io.File;

import javax.swing.JFileChooser;

public class ImageChooser extends LinkChooser.FileChooser {

    private String title;

    /**
     * @param title the title of the file chooser; must not be null or empty
     */
    public ImageChooser(String title) {
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("invalid title: "+title);
        }
        this.title = title;
    }

    protected JFileChooser createFileChooser() {
        File selectedFile = getSelectedFile();
        JFileChooser result = createImageFileChooser(getDefaultPath(), title);
        if (selectedFile != null) {
            result.setSelectedFile(selectedFile);
        }
        if (selectedFile != null && selectedFile.isFile()) {
            ((ImagePreview) result.getAccessory()).setFile(selectedFile);
        }
        return result;
    }

    /**
     * A file chooser for pictures, starting in the given folder, with image filters and a
     * preview.
     */
    public static JFileChooser createImageFileChooser(File path, String title) {
        // The chooser opens in the given folder.
        JFileChooser result = new SiteBuilderFileChooser(path);
        PictureDialog.addImageFileFilters(result);
        result.setDialogTitle(title);
        result.setApproveButtonText(Util.msg("ok"));
        // add a preview panel
        result.setAccessory(new ImagePreview(result, Util.msg("preview"), Util.msg("loading")));
        return result;
    }

    protected File getDefaultPath() {
        File path = Preferences.getFile(Preferences.KEY_PICTURE_PATH);
        // Falls back when the preference is unset or points to a path that does not exist.
        return path == null || !path.exists()? ApplicationFrame.getInstance().getActiveSite().getLocalImagePath(): path;
    }

    protected void setDefaultPath(File file) {
        // Saves the folder under the picture path key so later choosers start there.
        Preferences.setFile(Preferences.KEY_PICTURE_PATH, file);
    }

}
