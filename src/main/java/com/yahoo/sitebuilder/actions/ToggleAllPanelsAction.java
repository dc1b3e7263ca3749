/*
 * A toggle that shows or minimizes the south, west and east side panels together. Its state is
 * true only while all three panels and the east panel's first two titled panes are expanded. A
 * listener on each of these recomputes the state whenever one of them reports a minimize change.
 * Triggering the action uses the current state as the minimize flag for all three panels, and when
 * restoring it also expands the two east panes.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToggleAllPanelsAction extends AbstractToggleAction {
    public ToggleAllPanelsAction(SiteBuilderWindow window, String key) {
        super(window, key);
        // The state is set from the current panels before any listener is attached, so it is
        // correct from the start.
        setState(allPanelsAreShowing());
        //listen for properties changing (side panels: 5 = south, 7 = west, 3 = east)
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(5).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("southPanelMinimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });
        // Each side panel fires its own property name, so every listener checks for the matching
        // name.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(7).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("westPanelMinimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("eastPanelMinimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });
        // The titled panes report plain "minimized" changes. They are watched too, because the
        // state depends on them.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(0).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("minimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(1).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if(e.getPropertyName().equals("minimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });
    }

    /**
     * Returns true only when none of the three panels and neither east titled pane is minimized.
     */
    private boolean allPanelsAreShowing() {
        boolean allPanelsShowing = false;
        if((!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(5)) && (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(7)) &&
                (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)) && (!ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(0).isMinimized()) &&
                (!ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(1).isMinimized())) {
            allPanelsShowing = true;
        }
        return allPanelsShowing;
    }

    public void setState(boolean state) {
        super.setState(state);
    }

    /**
     * When the state reads true, all three panels are minimized and the titled panes keep their
     * own settings. When it reads false, the panels are restored and the two east panes are also
     * expanded, so the state can become true again.
     */
    public void actionPerformed(ActionEvent e) {
        boolean minimize = getState();
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(5, minimize);
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, minimize);
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, minimize);
        if(!minimize) {
            ApplicationFrame.getInstance().getMainPanel().setMinimized(ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(0), minimize);
            ApplicationFrame.getInstance().getMainPanel().setMinimized(ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(1), minimize);
        }
    }
}
