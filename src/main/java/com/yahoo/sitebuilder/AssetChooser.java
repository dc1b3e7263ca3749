package com.yahoo.sitebuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser for site assets of any kind, with the file filters and the start folder
 * preference given by its user.
 */
public class AssetChooser extends LinkChooser.FileChooser {
    private String title;
    private List<FileFilter> filters = new ArrayList<FileFilter>();
    private Preferences.Key preferenceKey = Preferences.KEY_FILE_PATH;

    public AssetChooser(String title) {
        this.title = title;
    }

    public void addChoosableFileFilter(FileFilter filter) {
        filters.add(filter);
    }

    /**
     * Sets the preference that remembers the folder the chooser starts in.
     */
    public void setPreferenceKey(Preferences.Key preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    protected JFileChooser createFileChooser() {
        File selectedFile = getSelectedFile();
        JFileChooser result = new SiteBuilderFileChooser(selectedFile != null ? selectedFile : getDefaultPath());
        for (int i = 0; i < filters.size(); i++) {
            result.addChoosableFileFilter(filters.get(i));
        }
        result.setDialogTitle(title);
        result.setApproveButtonText(Util.msg("ok"));
        return result;
    }

    protected File getDefaultPath() {
        File path = Preferences.getFile(preferenceKey);
        return path == null || !path.exists() ? ApplicationFrame.getInstance().getActiveSite().getLocalPath() : path;
    }

    protected void setDefaultPath(File file) {
        Preferences.setFile(preferenceKey, file);
    }
}
