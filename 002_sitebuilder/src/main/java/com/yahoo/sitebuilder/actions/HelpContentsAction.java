/*
 * Shows help by passing the action event to JavaHelp's CSH.DisplayHelpFromSource with the
 * application's help broker, which looks up the help to display from the event's source component.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.help.CSH;

public class HelpContentsAction extends AbstractAction {

    // Creates a new instance of HelpContentsAction
    public HelpContentsAction(SiteBuilderWindow parentWindow, String action) {
        super(parentWindow, action);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        ActionListener l = new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker());
        l.actionPerformed(actionEvent);
        
    }

}
