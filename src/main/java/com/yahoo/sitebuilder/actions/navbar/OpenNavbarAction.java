/*
 * Opens a navbar file that the user picks into the navbar editor window. actionPerformed makes
 * sure a site is open, then shows a file chooser that starts in the site's navbar folder. It
 * checks that the chosen file lies inside the site and has a .nav extension, looks up its asset by
 * site-relative path, and shows the navbar window with that asset added. When the asset's editor
 * type is the dialog editor, it asks for confirmation first. Errors appear in warning dialogs,
 * parented to the navbar window when one exists. reportOpenException is a separate Retry/Cancel
 * prompt that returns true for Retry.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OpenNavbarAction extends AbstractSiteAction {

    public OpenNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent ae) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

        // The chooser, path checks and asset lookup all run inside the callback given to
        // ensureSiteOpened, and all of them use the active site.
        ApplicationFrame.getInstance().ensureSiteOpened(Util.getActiveWindow(),
                new Runnable() {
                    public void run() {
                        // A null file means the chooser was cancelled or failed, and nothing else
                        // happens.
                        File path = showOpenDialog(Util.getActiveWindow());

                        try {
                            if (path != null) {
                                Site site = applicationFrame.getActiveSite();
                                String sitePath = site.getLocalPath().getCanonicalPath();

                                // The trailing separator stops a sibling folder with the same
                                // prefix from matching, and it makes the substring start after the
                                // separator.
                                if (! sitePath.endsWith(File.separator)) {
                                    sitePath = sitePath + File.separator;
                                }

                                if (path.getCanonicalPath().startsWith(sitePath)) {
                                    // For example, a site at /home/u/site and a file
                                    // /home/u/site/navbars/top.nav give navbars/top.nav. With the
                                    // "/" prefix added below, the site path becomes
                                    // /navbars/top.nav.
                                    String relativePath = path.getCanonicalPath().substring(sitePath.length());

                                    relativePath = "/" + Util.changestr(File.separator, relativePath, "/");

                                    String ext = Util.getExtension(path);

                                    // Passes only when Util.getExtension yields ".nav" in any
                                    // letter case, such as ".NAV".
                                    if (ext.toLowerCase().equals(".nav")) {
                                        final NavbarAsset navbarAsset =
                                                (NavbarAsset)  site.getAsset(relativePath);
                                        // The navbar window may have been closed meanwhile, so it
                                        // is shown (again) first and read only then.
                                        final Runnable addNavbar = new Runnable() {
                                            public void run() {
                                                NavbarFrame.getInstance().addNavbar(navbarAsset);
                                            }
                                        };

                                        // addNavbar is always posted to the event thread with
                                        // invokeLater, after any confirmation has been answered.
                                        SwingUtilities.invokeLater(new Runnable() {
                                            // This runs later on the event thread, outside the try
                                            // block, so its exceptions do not reach the catch
                                            // below.
                                            public void run() {
                                                // Navbars made with the dialog editor need the user
                                                // to confirm first; Cancel or closing the dialog
                                                // drops the open.
                                                if (navbarAsset.getEditorType() == NavbarPage.NAVBAR_DIALOG_EDITOR) {
                                                    int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                            Util.msg("navbar.edit.advanced.warning"),
                                                            Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);

                                                    if (result == JOptionPane.OK_OPTION) {
                                                        // Showing the window is posted as a further event,
                                                        // so it runs after the confirmation dialog has
                                                        // returned.
                                                        SwingUtilities.invokeLater(new Runnable() {
                                                            public void run() {
                                                                NavbarFrame.show(site, addNavbar);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    SwingUtilities.invokeLater(new Runnable() {
                                                        public void run() {
                                                            NavbarFrame.show(site, addNavbar);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        // Parents the error dialog to the navbar window when it
                                        // exists, otherwise to the active window.
                                        if (NavbarFrame.getInstance() != null) {
                                            JOptionPane.showMessageDialog(NavbarFrame.getInstance(),
                                                    Util.msg("navbar.invalid.navbar.filetype"), Util.msg("error"),
                                                    JOptionPane.WARNING_MESSAGE);
                                        } else {
                                            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                    Util.msg("navbar.invalid.navbar.filetype"), Util.msg("error"),
                                                    JOptionPane.WARNING_MESSAGE);
                                        }
                                    }
                                } else {
                                    // A file outside the site folder is rejected with a message
                                    // that names the chosen path.
                                    if (NavbarFrame.getInstance() != null) {
                                        JOptionPane.showMessageDialog(NavbarFrame.getInstance(),
                                                Util.msg("navbar.invalid.directory", new String[] {path.getPath()}),
                                                Util.msg("error"), JOptionPane.WARNING_MESSAGE);
                                    } else {
                                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                            Util.msg("navbar.invalid.directory", new String[] {path.getPath()}),
                                            Util.msg("error"), JOptionPane.WARNING_MESSAGE);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Failures in the path work, such as canonicalising, are reported here
                            // and nothing is opened.
                            Util.reportException(e);
                        }
                    }
                });
    }

    /**
     * Only Frame or Dialog parents can show the chooser; any other Window returns null without
     * showing it.
     */
    private static File showOpenDialog(Window parent) {
        File result = null;

        try {
            int status;
            JFileChooser chooser = new SiteBuilderFileChooser(new File(
                    ApplicationFrame.getInstance().getActiveSite().getLocalPath(),
                    Site.NAVBAR_PATH));
            chooser.addChoosableFileFilter(ExtensionFilter.getFilter("navbar"));

            if (parent instanceof Frame) {
                status = chooser.showOpenDialog((Frame) parent);
            } else if (parent instanceof Dialog) {
                status = chooser.showOpenDialog((Dialog) parent);
            } else {
                return null;
            }

            if (status == JFileChooser.APPROVE_OPTION) {
                result = chooser.getSelectedFile();

                if (result != null) {
                    // The folder of the chosen file is stored in preferences, not the file itself.
                    setDefaultPath(result.getParentFile());
                }
            }
        } catch (Exception e) {
            // Any failure while building or showing the chooser is reported and treated as a
            // cancel.
            Util.reportException(e);
            return null;
        }

        return result;
    }

    /**
     * Uses the stored folder when it still exists, otherwise the site's root folder.
     */
    private static File getDefaultPath() {
        File path = Preferences.getFile(Preferences.KEY_PAGE_PATH);
        if ((path == null) || !path.exists()) {
            path = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
        }

        return path;
    }

    private static void setDefaultPath(File file) {
        Preferences.setFile(Preferences.KEY_PAGE_PATH, file);
    }

    /**
     * Typed overload that forwards to the Window version, which checks the runtime type.
     */
    public static File showOpenDialog(Dialog parent) {
        return showOpenDialog((Window) parent);
    }

    /**
     * Typed overload for frames, forwarding the same way.
     */
    public static File showOpenDialog(Frame parent) {
        return showOpenDialog((Window) parent);
    }

    public static boolean reportOpenException(String displayPath,
            IOException e) {
        String message = Util.msg("open.error.generic",
                new Object[] { displayPath });

        // Custom options make Retry index 0 and Cancel index 1; closing the dialog returns -1.
        int result = JOptionPane.showOptionDialog(ApplicationFrame.getInstance(), message, // parent
                Util.msg("warning"), // title
                JOptionPane.OK_CANCEL_OPTION, // optionType
                JOptionPane.WARNING_MESSAGE, null, // icon
                new String[] { Util.msg("retry"), Util.msg("cancel") }, Util
                        .msg("retry"));

        // Only Retry gives true; Cancel or closing the dialog gives false.
        return result == 0;
    }
}
