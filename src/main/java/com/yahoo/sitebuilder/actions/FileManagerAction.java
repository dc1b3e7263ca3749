/*
 * Shows the file manager through a callback given to ensureSiteOpened, so the file manager is
 * opened from that step rather than here, tying it to there being an open site.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.filemanager.FileManager;

import java.awt.event.ActionEvent;

public class FileManagerAction extends AbstractAction {
    public FileManagerAction(SiteBuilderWindow parentWindow, String action) {
        super(parentWindow, action);
    }
    
    public void actionPerformed(ActionEvent actionEvent) {
        ApplicationFrame appFrame = ApplicationFrame.getInstance();
        // The application frame is both the receiver and the first argument of ensureSiteOpened.
        appFrame.ensureSiteOpened(appFrame, new Runnable() {
            public void run() {
                FileManager.showFileManager();
            }
        });
    }
    
}
