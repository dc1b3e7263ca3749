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
        // A null or empty title throws before anything is stored.
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("invalid title: "+title);
        }
        this.title = title;
    }

    protected JFileChooser createFileChooser() {
        File selectedFile = getSelectedFile();
        JFileChooser result = new SiteBuilderFileChooser(getDefaultPath());
        if (selectedFile != null) {
            result.setSelectedFile(selectedFile);
        }
        PictureDialog.addImageFileFilters(result);
        result.setDialogTitle(title);
        result.setApproveButtonText(Util.msg("ok"));
        // add a preview panel
        ImagePreview preview = new ImagePreview(result, Util.msg("preview"), Util.msg("loading"));
        // Only a regular file is previewed. A directory selection leaves the preview empty.
        if (selectedFile != null && selectedFile.isFile()) {
            result.setSelectedFile(selectedFile);
            preview.setFile(selectedFile);
        }
        result.setAccessory(preview);
        return result;
    }

    protected File getDefaultPath() {
        File path = Preferences.getFile(Preferences.KEY_PICTURE_PATH);
        // Falls back to the active site's local image path when no picture path is stored or the
        // stored one no longer exists.
        return path == null || !path.exists()? ApplicationFrame.getInstance().getActiveSite().getLocalImagePath(): path;
    }

    protected void setDefaultPath(File file) {
        // The stored path becomes the next getDefaultPath() result while it still exists.
        Preferences.setFile(Preferences.KEY_PICTURE_PATH, file);
    }

}
