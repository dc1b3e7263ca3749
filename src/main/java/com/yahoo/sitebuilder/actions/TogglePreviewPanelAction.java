package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * <p>
 * Action to toggle the display of the preview panel of Site Builder.
 * </p>
 */
public class TogglePreviewPanelAction extends AbstractSiteToggleAction {

  public TogglePreviewPanelAction(SiteBuilderWindow application, String id) {
    super(application, id);

    // Set the initial state of the action.
    updateState(isEnabled(), !ApplicationFrame.getInstance().getMainPanel()
                                    .getSidePanel(3)
                                    .getTitledPane(1)
                                    .isMinimized());

    // Listen for any changes to the east panel and
    // update our state accordingly.
    ApplicationFrame.getInstance().getMainPanel().getSidePanel(
        3).addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // The listener reacts only to "eastPanelMinimized" and expects its new value to be a
        // Boolean. When the east panel is minimized, the action shows unchecked. When the panel is
        // restored, the state follows the preview pane's own flag again.
        if (e.getPropertyName().equals("eastPanelMinimized")) {
          final boolean minimized = ((Boolean) e.getNewValue()).booleanValue();
          if (isEnabled()) {
            if (minimized) {
              // Here minimized is true, so this always sets the state to false.
              setState(!minimized);
            } else {
              setState(!ApplicationFrame.getInstance().getMainPanel()
                  .getSidePanel(3)
                  .getTitledPane(1)
                  .isMinimized());
            }
          } else {
            // A disabled action always reports unchecked, whatever the panels show.
            setState(false);
          }
        }
      }
    });

    // Listen for any changes to the preview panel and
    // update our state accordingly.
    ApplicationFrame.getInstance().getMainPanel().getSidePanel(
        3).getTitledPane(1).addPropertyChangeListener(
      new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          if (e.getPropertyName().equals("minimized")) {
            final boolean minimized = ((Boolean) e.getNewValue()).booleanValue();
            // This follows only the preview pane's own minimized flag. It does not check the east
            // panel.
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
    // The superclass is updated first so that isEnabled() agrees with newValue. Re-enabling takes
    // the state from the preview pane's flag again.
    updateState(newValue,
                !ApplicationFrame.getInstance().getMainPanel()
                    .getSidePanel(3)
                    .getTitledPane(1)
                    .isMinimized());
  }

  /**
   * Disabled always means unchecked, and the showing argument is ignored then.
   */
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
   * Show or hide the production preview.
   * </p>
   *
   * @param e the event that triggered this action
   */
  public void actionPerformed(ActionEvent e) {
    // Minimize or maximize the production preview according
    // to the state of the action.
    final boolean newState = getState();
    
    // While the east panel is visible, only the preview pane's minimized flag is set, to the
    // action state. While the panel is minimized, only a false state acts; a true state changes
    // nothing.
    if (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)) {
      ApplicationFrame.getInstance().getMainPanel()
                      .setMinimized(ApplicationFrame.getInstance()
                          .getMainPanel()
                          .getSidePanel(3)
                          .getTitledPane(1), newState);
    } else if (!newState) {
      // The east panel is restored before the pane. Otherwise the pane would be restored inside a
      // panel that is still hidden.
      ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, false);
      ApplicationFrame.getInstance().getMainPanel()
                      .setMinimized(ApplicationFrame.getInstance()
                          .getMainPanel()
                          .getSidePanel(3)
                          .getTitledPane(1), newState);
    }
  }
}
