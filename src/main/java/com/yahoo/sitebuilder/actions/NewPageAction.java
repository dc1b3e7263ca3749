/*
 * Passes a Runnable that opens the new-page dialog to the frame's ensureSiteOpened. It fills two
 * callback positions along with a null, the localized no-site message and a context key, so the
 * dialog opens only if that method runs one of the callbacks.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.NewPageDialog;

import java.awt.event.ActionEvent;

public class NewPageAction extends AbstractAction {

    public NewPageAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        Runnable showPageDialog = new Runnable() {
            public void run() {
                NewPageDialog.show(applicationFrame);
            }
        };
        applicationFrame.ensureSiteOpened(applicationFrame, showPageDialog, null, showPageDialog, Util.msg("no.site.message"), "context.no.site.open.warning");
    }

}
