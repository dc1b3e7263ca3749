/*
 * Shows a save dialog whose whole content is one file chooser built by createFileChooser. The
 * chooser's approve listener checks the name, any extension rule for the type, that the file lies
 * inside the active site's folder, and whether to overwrite. Only then does it set the static
 * result flag and close the dialog. show resets that flag, shows the dialog, and then returns the
 * chosen file with ".html" or ".tms" added when the name has no dot, or null.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SaveAsDialog extends ModalDialog {
    /**
     * Values for the type argument; each picks the file filter, the selection mode and the
     * extension handling.
     */
    public static final int HTML_ONLY = 0;
    public static final int ALL_FILES = 1;
    public static final int DIRECTORIES = 2;
    public static final int MESSAGES_ONLY = 3;
    /**
     * Static because the listener is created in the static createFileChooser and has no instance
     * to write to. show and the overridden showDialog reset it to false.
     */
    private static boolean result;
    private File startPath;
    private JFileChooser chooser;

    private SaveAsDialog(File startPath, String title, String pathLabel, String approveText, int type) {
        // Owned by the active window when it is a Frame, otherwise by the application frame.
        super(Util.getActiveWindow() instanceof Frame ? (Frame)Util.getActiveWindow() : ApplicationFrame.getInstance(), title);
        setResizable(false);
        this.startPath = startPath;
        getContentPane().add(chooser = SaveAsDialog.createFileChooser(startPath, title, pathLabel, approveText, type));
        // A suggested file, which need not exist yet, opens its folder with its name filled in.
        if (!startPath.isDirectory()) {
            chooser.setSelectedFile(startPath);
        }
    }

    /**
     * Creates a File Chooser appropriate for saving a site-builder 'file'.
     */
    public static JFileChooser createFileChooser(File startPath, String title, String pathLabel, String approveText, int type) {
        // UIManager labels are read when the chooser builds its UI, so they are swapped in before
        // it is constructed and restored in the finally block for all later choosers.
        String oldFileLabel = UIManager.getString("FileChooser.fileNameLabelText");

        if (pathLabel != null) {
            UIManager.put("FileChooser.fileNameLabelText", pathLabel);
        }

        String oldAllFilesLabel = UIManager.getString("FileChooser.acceptAllFileFilterText");

        // For directory choosing, the accept-all filter is relabelled as directories.
        if (type == DIRECTORIES) {
            UIManager.put("FileChooser.acceptAllFileFilterText", Util.msg("directories"));
        }

        SiteBuilderFileChooser chooser;

        try {
            // This is the SiteBuilderFileChooser used in the SaveAs.
            chooser = new SiteBuilderFileChooser(startPath) {
                // The SaveAs fileChooser only sets the value of 'result' to true if ApproveSelection occurs,
                // ie. if the user hits the approve button instead of the 'Cancel' or 'X' buttons.
                public int showDialog(Component parent, String approveButtonText) {
                    SaveAsDialog.result = false;

                    // The approve listener below runs inside super.showDialog and is the only code
                    // that sets result to true.
                    int original = super.showDialog(parent, approveButtonText);

                    if (SaveAsDialog.result) {
                        // user hit the approve button
                        return original;
                    } else {
                        // user hit "Cancel" or "X"
                        return CANCEL_OPTION;
                    }
                }
            };

            chooser.setApproveButtonText(approveText);

            // ALL_FILES adds no filter and keeps the default selection mode.
            if (type == HTML_ONLY) {
                chooser.addChoosableFileFilter(ExtensionFilter.getFilter("html"));
            } else if (type == MESSAGES_ONLY) {
                chooser.addChoosableFileFilter(ExtensionFilter.getFilter("messages"));
            } else if (type == DIRECTORIES) {
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }

            // Adds a preview panel beside the file list.
            chooser.setAccessory(new ImagePreview(chooser, Util.msg("preview"), Util.msg("loading")));
            chooser.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Every other command, such as cancel, skips the checks and goes straight to
                    // disposing the window.
                    if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                        File file = chooser.getSelectedFile();

                        if (file != null) {
                            // Each rejected check warns and returns before dispose, so the chooser
                            // stays open for another try.
                            if (!Util.isFilenameValid(file.getName())) {
                                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("invalid.filename.message", new String[] { file.getName() }), Util.msg("invalid.filename.title"), JOptionPane.WARNING_MESSAGE);

                                return;
                            }

                            // Restraint the use of file extensions to dot-htm and dot-html for html files only.
                            String name = file.getName().toLowerCase();

                            // For HTML a name with a dot must end in .html or .htm, checked in
                            // lower case: "page.txt" is refused, while "Page.HTM" and "page"
                            // (which later gets ".html") pass.
                            if ((type == HTML_ONLY) && (name.indexOf(".") != -1) && (!name.endsWith(".html")) && (!name.endsWith(".htm"))) {
                                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("invalid.filename.html.extension.message", new String[] { file.getName() }), Util.msg("invalid.filename.html.extension.title"), JOptionPane.WARNING_MESSAGE);

                                return;
                            }

                            // Both paths are made canonical where possible, so links and ".."
                            // parts do not change the comparison below.
                            File site = ApplicationFrame.getInstance().getActiveSite().getLocalPath();

                            try {
                                file = file.getCanonicalFile();
                            } catch (IOException ex) {
                                // No canonical version
                            }

                            try {
                                site = site.getCanonicalFile();
                            } catch (IOException ex) {
                                // No canonical version
                            }

                            // The separator is appended so that for a site at /s/foo, /s/foo2/x is
                            // refused and the site folder itself is refused too, while /s/foo/x
                            // passes.
                            if (!file.getPath().startsWith(site.getPath() + File.separator)) {
                                JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), Util.msg("save.as.file.not.under.site", new Object[] { Util.getDisplayPath(file), Util.getDisplayPath(site) }), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);

                                return;
                            }

                            // Overwrite confirmation is asked for files only; an existing
                            // directory is accepted as is. A name without a dot is checked with
                            // the extension show() adds to it.
                            if ((name.indexOf(".") == -1) && ((type == HTML_ONLY) || (type == MESSAGES_ONLY))) {
                                // For example "index" becomes "index.html" for HTML and "notes"
                                // becomes "notes.tms" for messages.
                                file = new File(file + ((type == HTML_ONLY) ? ".html" : ".tms"));
                            }
                            if (file.exists() && (type != DIRECTORIES)) {
                            int option = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), Util.msg("save.as.file.exists", new Object[] { Util.getDisplayPath(file) }), Util.msg("warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                            // Declining the overwrite keeps the chooser open.
                            if (option != JOptionPane.YES_OPTION) {
                                return;
                            }
                            }

                            // All checks passed; show will read this flag after the dialog closes.
                            result = true;
                        }
                    }

                    // Disposes the dialog that holds the chooser, ending the wait in show.
                    SwingUtilities.getWindowAncestor(chooser).dispose();
                }
            });
        } finally {
            // Runs even when building the chooser throws, so the global labels are always put
            // back.
            UIManager.put("FileChooser.fileNameLabelText", oldFileLabel);
            UIManager.put("FileChooser.acceptAllFileFilterText", oldAllFilesLabel);
        }

        return chooser;
    }

    /**
     * Shows the dialog
     */
    public static File show(File startPath) {
        // Default: an HTML-only save with the standard title and button text.
        return show(startPath, Util.msg("save.as"), null, Util.msg("save"), HTML_ONLY);
    }

    /**
    * Returns the selected or entered path,
    * or <code>null</code> if no valid path was
    * specified.
    */
    public static File show(File startPath, String title, String pathLabel, String approveText, int type) {
        // Cleared first so a result left by an earlier dialog cannot leak into this one.
        result = false;

        final SaveAsDialog d = new SaveAsDialog(startPath, title, pathLabel, approveText, type);

        // result is read only after this call returns.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                d.setVisible(true);
            }
        });

        if (result) {
            // Adds the same extension the listener added for its overwrite check, so the returned
            // file is the one that was confirmed.
            File file = d.chooser.getSelectedFile();

            if ((file.getName().indexOf(".") == -1) && (type == HTML_ONLY)) {
                file = new File(file + ".html");
            } else if ((file.getName().indexOf(".") == -1) && (type == MESSAGES_ONLY)) {
                file = new File(file + ".tms");
            }

            return file;
        } else {
            return null;
        }
    }
}
