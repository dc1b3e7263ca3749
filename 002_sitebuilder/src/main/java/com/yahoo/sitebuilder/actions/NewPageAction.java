/*
 * Once ensureSiteOpened has made sure a site is open, it runs the given Runnable, which shows the
 * template chooser and creates a page from the chosen template; a null template, as from a
 * cancelled chooser, creates nothing.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.TemplateChooserDialog;

import java.awt.event.ActionEvent;

public class NewPageAction extends AbstractAction {
    public NewPageAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent e) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

        applicationFrame.ensureSiteOpened(applicationFrame, new Runnable() {
                public void run() {
                    final TemplateChooserDialog.Template template = TemplateChooserDialog.show(applicationFrame);

                    if (template != null) {
                        template.create();
                    }
                }
            });
    }
}
