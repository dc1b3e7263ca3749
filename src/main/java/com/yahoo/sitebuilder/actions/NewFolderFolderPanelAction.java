/*
 * Creates a folder from the folder panel of the file manager that owns the action. The constructor
 * rejects any other window type, so the cast in actionPerformed cannot fail.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.filemanager.FileManager;

import java.awt.event.ActionEvent;

public class NewFolderFolderPanelAction extends AbstractAction {
    public NewFolderFolderPanelAction(SiteBuilderWindow window, String id) {
        super(window, id);

        if (!(window instanceof FileManager)) {
            throw new IllegalArgumentException("window must be a FileManager");
        }
    }

    public void actionPerformed(ActionEvent evt) {
        FileManager w = (FileManager)window;

        w.createFolderFolderPanel();
    }
}
