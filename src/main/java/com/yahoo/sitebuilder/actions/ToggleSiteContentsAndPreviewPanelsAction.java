package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * <p>
 * Action to toggle the display of the site contents panel and production preview panel of Site Builder.
 * </p>
 */
public class ToggleSiteContentsAndPreviewPanelsAction extends AbstractSiteToggleAction {

  public ToggleSiteContentsAndPreviewPanelsAction(SiteBuilderWindow application, String id) {
    // The initial state looks only at the east panel. setEnabled and the listeners below use
    // bothPanelsAreShowing(), which also requires both panes to be open.
    super(application, id);

    // Set the initial state of the action.
    updateState(isEnabled(),
                !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3));
        
    // Listen for any changes to the east panel and
    // update our state accordingly.    
    ApplicationFrame.getInstance().getMainPanel().getSidePanel(
        3).addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("eastPanelMinimized")) {
          // A change to any of the three flags recomputes the state from all three, so the order
          // of the events does not matter.
          updateState(isEnabled(), bothPanelsAreShowing());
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
            updateState(isEnabled(), bothPanelsAreShowing());
          }
        }
      }
    );

    // Listen for any changes to the preview panel and
    // update our state accordingly.
    ApplicationFrame.getInstance().getMainPanel().getSidePanel(
        3).getTitledPane(1).addPropertyChangeListener(
      new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          if (e.getPropertyName().equals("minimized")) {
            updateState(isEnabled(), bothPanelsAreShowing());
          }
        }
      }
    );
  }

  /**
   * This is true only when the east panel and both panes 0 and 1 are not minimized. If any one of
   * them is minimized, it is false.
   */
  private boolean bothPanelsAreShowing() {
    boolean bothPanelsShowing = false;
    
    // Test to see if any panels are minimized.
    if (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3) &&
        !ApplicationFrame.getInstance().getMainPanel().getSidePanel(
            3).getTitledPane(0).isMinimized() &&
        !ApplicationFrame.getInstance().getMainPanel().getSidePanel(
            3).getTitledPane(1).isMinimized()) {
      bothPanelsShowing = true;
    }
    
    return bothPanelsShowing;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setEnabled(boolean newValue) {
    super.setEnabled(newValue);

    // This checks the east panel flag and both panes.
    updateState(newValue, bothPanelsAreShowing());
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
   * Show or hide both the site contents panel and the production preview.
   * </p>
   *
   * @param e the event that triggered this action
   */
  public void actionPerformed(ActionEvent e) {
    // Minimize or maximize both the site contents panel and
    // the production preview according to the state of the action.
    final boolean newState = getState();
    // The east panel's minimized flag is set to the action state. getState() here returns the same
    // value as newState.
    ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, getState());
    // When the panel is restored (state false), both panes are also restored, so the panel never
    // reappears with its panes collapsed. When the panel is minimized, the pane flags are left
    // unchanged.
    if (!newState) {
      ApplicationFrame.getInstance().getMainPanel()
                      .setMinimized(ApplicationFrame.getInstance()
                          .getMainPanel()
                          .getSidePanel(3)
                          .getTitledPane(0), newState);
      // Pane 1 is handled the same way as pane 0.
      ApplicationFrame.getInstance().getMainPanel()
                      .setMinimized(ApplicationFrame.getInstance()
                          .getMainPanel()
                          .getSidePanel(3)
                          .getTitledPane(1), newState);
    }
  }
}
