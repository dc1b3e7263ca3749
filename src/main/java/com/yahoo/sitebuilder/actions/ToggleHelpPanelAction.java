/*
 * A toggle for the west side panel whose state mirrors whether that panel is shown. A
 * westPanelMinimized listener keeps the state in sync, and triggering the action minimizes the
 * panel when the state reads true or expands it when false.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToggleHelpPanelAction extends AbstractToggleAction {
    public ToggleHelpPanelAction(SiteBuilderWindow window, String key) {
        super(window, key);
        setState(!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(7));
        //listen for properties changing (side panel 7 = west)
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(7).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("westPanelMinimized")) {
                    // The event's new value is the minimized flag, so the state is its negation,
                    // unboxed from a Boolean.
                    ToggleHelpPanelAction.this.setState(!(Boolean)e.getNewValue());
                }
            }
        });
    }

    public void setState(boolean state) {
        super.setState(state);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, getState());
    }

}
