/*
 * A toggle for the south side panel whose state is true only while the action is enabled and the
 * panel is expanded. The state is updated from the panel's southPanelMinimized events and
 * recomputed each time the enabled flag changes. Triggering the action minimizes the panel when
 * the state reads true, or expands it when false.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TogglePageEffectsPanelAction extends AbstractPageToggleAction {
    public TogglePageEffectsPanelAction(SiteBuilderWindow window, String key) {
        super(window, key);
        // side panel 5 = south
        updateState(isEnabled(), !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(5));
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(5).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("southPanelMinimized")) {
                    updateState(isEnabled(), !(Boolean)e.getNewValue());
                }
            }
        });
    }

    /**
     * Enabling rereads the panel's current state, and disabling forces the state to false.
     */
    public void setEnabled(boolean state) {
        super.setEnabled(state);
        updateState(state, !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(5));
    }

    /**
     * For example, enabled with the panel shown gives true, while disabled gives false whatever
     * the panel shows.
     */
    private void updateState(boolean enabled, boolean state) {
        if(enabled) {
            setState(state);
        }
        else {
            setState(false);
        }
    }

    public void setState(boolean state) {
        super.setState(state);
    }

    public void actionPerformed(ActionEvent e) {
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(5, getState());
    }
}
