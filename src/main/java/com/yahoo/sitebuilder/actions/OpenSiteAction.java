package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Opens the folder of an existing site.
 */
public class OpenSiteAction extends AbstractAction {

    public OpenSiteAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        openSite(null, true);
    }

    /**
     * Closes the current site (asking first if showWarning is set), lets the user choose the
     * folder of a site and opens it. afterAction runs on the opening thread once the site is
     * active.
     */
    public void openSite(final Runnable afterAction, boolean showWarning) {
        ((CloseSiteAction) Util.getAction(window, "closeSite")).closeSite(showWarning, new Runnable() {
            public void run() {
                // Closing may end on a publishing thread.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        File path = Preferences.getFile(Preferences.KEY_SITE_PATH);
                        JFileChooser chooser = new SiteBuilderFileChooser(path != null ? path.getParentFile() : Util.getDefaultSiteDirectory());
                        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        chooser.setDialogTitle(Util.msg("open.site.dialog.title"));
                        if (chooser.showOpenDialog(ApplicationFrame.getInstance()) == JFileChooser.APPROVE_OPTION) {
                            NewSiteAction.newSite(chooser.getSelectedFile(), afterAction);
                        }
                    }
                });
            }
        });
    }
}
