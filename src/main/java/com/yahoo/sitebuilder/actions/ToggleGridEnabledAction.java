package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The action associated with toggling whether the grid is enabled.
 */
public class ToggleGridEnabledAction extends AbstractToggleAction {
	/**
	 * Constructor for this action.
	 *
	 * @param window  The parent window for this action.
	 * @param name    The name of this action
	 */
	public ToggleGridEnabledAction(SiteBuilderWindow window, String name) {
		super(window, name);
		setState(ApplicationFrame.getInstance().isGridEnabled());

		// Keep the state in sync when the property changes elsewhere
		ApplicationFrame.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("gridEnabled"))
					setState(((Boolean)e.getNewValue()).booleanValue());
			}
		});
	}

	/**
	 * Respond to the action by toggling the gridEnabled property
	 * of the application frame.
	 */
	public void actionPerformed(ActionEvent e) {
		ApplicationFrame.getInstance().setGridEnabled(getState() ? false : true);
	}
}
