/*
 * Lets the user pick a navbar file from the active site and open it in the navbar editor.
 * actionPerformed hands a callback to ApplicationFrame.ensureSiteOpened. That callback runs
 * showOpenDialog, checks that the chosen file lies under the site's local folder and ends in .nav,
 * maps it to a site asset path and looks up the NavbarAsset. A background thread then shows any
 * warning dialog and schedules addNavbarPage on the Swing event thread. Rejected choices produce
 * warning dialogs, and exceptions go to Util.reportException.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OpenNavbarAction extends AbstractSiteAction {

    public OpenNavbarAction(SiteBuilderWindow window, String template) {
        super(window, template);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        final NavbarFrame navbarFrame = NavbarFrame.getInstance();
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        // The chooser and all validation run only inside this callback, which is passed to
        // ensureSiteOpened along with the active window.
        ApplicationFrame.getInstance().ensureSiteOpened(Util.getActiveWindow(), new Runnable() {
               public void run() {
                   // A null result means the dialog was cancelled, failed, or had no Frame or
                   // Dialog owner, and nothing further happens.
                   File path = showOpenDialog(Util.getActiveWindow());
                   try {
                       if (path != null) {
                           Site site = applicationFrame.getActiveSite();
                           String localPath = site.getLocalPath().getCanonicalPath();
                           // The trailing separator makes the prefix test below match whole folder
                           // names. With a site at /home/u/site, a file under /home/u/site2 does
                           // not pass.
                           if (!localPath.endsWith(File.separator))
                               localPath = localPath + File.separator;

                           // Canonical paths on both sides resolve links and relative parts, so
                           // the comparison is made on the real locations.
                           if (path.getCanonicalPath().startsWith(localPath)) {

                               // Example: site /home/u/site and file /home/u/site/navbars/top.nav
                               // give navbars/top.nav. The next line turns this into
                               // /navbars/top.nav, with each File.separator replaced by a forward
                               // slash.
                               String assetPath = path.getCanonicalPath().substring(localPath.length());
                               assetPath = "/" + Util.changestr(File.separator, assetPath, "/");

                               // Only ".nav" extensions are allowed.
                               String extension = Util.getExtension(path);
                               // The extension is lower-cased before the comparison, so TOP.NAV is
                               // accepted as well as top.nav.
                               if (extension.toLowerCase().equals(".nav")) {
                                   Asset asset = site.getAsset(assetPath);

                                   final NavbarAsset navbarAsset = (NavbarAsset)asset;

                                   // The confirmation dialog is shown from a separate thread in
                                   // the application thread group. The page itself is added only
                                   // on the Swing event thread, through invokeLater.
                                   new Thread(ApplicationFrame.THREAD_GROUP, "OpenNavbar") {
                                           public void run() {
                                               // For an editor type of 0 the user must first accept
                                               // the navbar.edit.advanced.warning message.
                                               // Cancelling leaves the asset unopened.
                                               if (navbarAsset.getEditorType() ==  0) {
                                                  int answer = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                                     Util.msg("navbar.edit.advanced.warning"),
                                                                     Util.msg("warning"),
                                                                     JOptionPane.OK_CANCEL_OPTION);
                                                  if (answer == JOptionPane.OK_OPTION) {
                                                       SwingUtilities.invokeLater(new Runnable() {
                                                               public void run() {
                                                                   navbarAsset.addNavbarPage();
                                                               }
                                                           });
                                                  }
                                               } else {
                                                  // Any other editor type opens the navbar page
                                                  // straight away, with no prompt.
                                                  SwingUtilities.invokeLater(new Runnable() {
                                                          public void run() {
                                                              navbarAsset.addNavbarPage();
                                                          }
                                                      });
                                               }
                                           }
                                       }.start();
                               } else {
                                   // Error dialogs are parented to the navbar window when one
                                   // exists, and otherwise to whichever window is active.
                                   if (NavbarFrame.getInstance() != null) {
                                       JOptionPane.showMessageDialog(NavbarFrame.getInstance(),
                                                                     Util.msg("navbar.invalid.navbar.filetype"),
                                                                     Util.msg("error"),
                                                                     JOptionPane.WARNING_MESSAGE);
                                   } else {
                                       JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                                     Util.msg("navbar.invalid.navbar.filetype"),
                                                                     Util.msg("error"),
                                                                     JOptionPane.WARNING_MESSAGE);
                                   }
                               }
                           } else {
                               // Reached when the file lies outside the site folder. The message
                               // includes the path the user picked.
                               if (NavbarFrame.getInstance() != null) {
                                   JOptionPane.showMessageDialog(NavbarFrame.getInstance(),
                                                                 Util.msg("navbar.invalid.directory",
                                                                          new String[] { path.getPath() }),
                                                                 Util.msg("error"),
                                                                 JOptionPane.WARNING_MESSAGE);
                               } else {
                                   JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                                 Util.msg("navbar.invalid.directory",
                                                                          new String[] { path.getPath() }),
                                                                 Util.msg("error"),
                                                                 JOptionPane.WARNING_MESSAGE);
                               }
                           }
                       }
                   } catch (Exception e) {
                       // Covers failures of the canonical-path lookups and anything thrown while
                       // validating. Nothing is opened in that case.
                       Util.reportException(e);
                   }
               }
           });
    }

    /**
     * Shows a navbar file chooser owned by w and returns the chosen file. It returns null on
     * cancel, on an owner that is neither a Frame nor a Dialog, or on any exception, which is
     * reported first.
     */
    static File showOpenDialog(Window w) {

        try {
            JFileChooser chooser;
            File path;

            path = null;
            // The chooser starts in the Site.NAVBAR_PATH folder beneath the active site's local
            // path.
            chooser = new SiteBuilderFileChooser(new File(ApplicationFrame.getInstance()
                                                          .getActiveSite().getLocalPath(), Site.NAVBAR_PATH));

            chooser.addChoosableFileFilter(ExtensionFilter.getFilter("navbar"));

            int returnValue;
            // The cast picks the owner type for the chooser. Any other kind of window aborts
            // without showing a dialog.
            if (w instanceof Frame) {
                returnValue = chooser.showOpenDialog((Frame)w);
            } else if (w instanceof Dialog) {
                returnValue = chooser.showOpenDialog((Dialog)w);
            } else {
                return null;
            }
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                path = chooser.getSelectedFile();
                // record the directory location
                if (path != null) {
                    // Only an approved, non-null selection records its parent folder.
                    setDefaultPath(path.getParentFile());
                }
            }
            return path;
        } catch (Exception ex) {
            Util.reportException(ex);
            return null;
        }
    }

    /**
     * Stores the folder under Preferences.KEY_PAGE_PATH.
     */
    private static void setDefaultPath(File path) {
        Preferences.setFile(Preferences.KEY_PAGE_PATH, path);
    }
}
