package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * <p>
 * Action to toggle the display of the site contents panel of Site Builder.
 * </p>
 */
public class ToggleSiteContentsPanelAction extends AbstractSiteToggleAction {

  public ToggleSiteContentsPanelAction(SiteBuilderWindow application, String id) {
    super(application, id);

    // Set the initial state of the action.
    updateState(isEnabled(),
                !ApplicationFrame.getInstance().getMainPanel()
                    .getSidePanel(3)
                    .getTitledPane(0)
                    .isMinimized());
    
    // Listen for any changes to the east panel and
    // update our state accordingly.
    ApplicationFrame.getInstance().getMainPanel().getSidePanel(
        3).addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("eastPanelMinimized")) {
          // A disabled action stays unchecked even when the east panel is restored.
          if (isEnabled()) {
            final boolean minimized = ((Boolean) e.getNewValue()).booleanValue();
            if (minimized) {
              // Here minimized is true, so this always sets the state to false.
              setState(!minimized);
            } else {
              // Once the east panel is restored, the state follows the site contents pane's own
              // flag.
              setState(!ApplicationFrame.getInstance().getMainPanel()
                  .getSidePanel(3)
                  .getTitledPane(0)
                  .isMinimized());
            }
          } else {
            setState(false);
          }
        }
      }
    });

    // Listen for any changes to the site contents panel and
    // update our state accordingly.
    ApplicationFrame.getInstance().getMainPanel().getSidePanel(
        3).getTitledPane(0).addPropertyChangeListener(
      new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          if (e.getPropertyName().equals("minimized")) {
            final boolean minimized = ((Boolean) e.getNewValue()).booleanValue();
            // This follows only pane 0's flag. It does not check whether the east panel is
            // minimized.
            updateState(isEnabled(), !minimized);
          }
        }
      }
    );
  }

  /**
   * {@inheritDoc}
   */
  public void setEnabled(boolean newValue) {
    super.setEnabled(newValue);
    // The superclass is updated first so that isEnabled() agrees with newValue in the listeners.
    updateState(newValue,
                !ApplicationFrame.getInstance()
                    .getMainPanel()
                    .getSidePanel(3)
                    .getTitledPane(0)
                    .isMinimized());
  }

  private void updateState(boolean enabled, boolean showing) {
    if (enabled) {
      setState(showing);
    } else {
      setState(false);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setState(boolean newValue) {
    super.setState(newValue);
  }

  /**
   * <p>
   * Show or hide the site contents panel.
   * </p>
   *
   * @param e the event that triggered this action
   */
  public void actionPerformed(ActionEvent e) {
    // Minimize or maximize the site contents panel according
    // to the state of the action.
    final boolean newState = getState();
    
    // While the east panel is visible, only pane 0's flag is set, to the action state. While it is
    // minimized, a true state does nothing.
    if (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)) {
      ApplicationFrame.getInstance().getMainPanel()
                      .setMinimized(ApplicationFrame.getInstance()
                          .getMainPanel()
                          .getSidePanel(3)
                          .getTitledPane(0), newState);
    } else if (!newState) {
      // The east panel is restored first so that the restored pane is actually visible.
      ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, false);
      ApplicationFrame.getInstance().getMainPanel()
                      .setMinimized(ApplicationFrame.getInstance()
                          .getMainPanel()
                          .getSidePanel(3)
                          .getTitledPane(0), newState);
    }
  }
}
