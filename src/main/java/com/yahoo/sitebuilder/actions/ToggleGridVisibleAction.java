package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The action associated with setting the show grid option.
 */
public class ToggleGridVisibleAction extends AbstractToggleAction {
	/**
	 * Constructor for this action.
	 *
	 * @param window  The parent window for this action.
	 * @param name    The name of this action
	 */
	public ToggleGridVisibleAction(SiteBuilderWindow window, String name) {
		super(window, name);
		setState(ApplicationFrame.getInstance().isGridVisible());

		// Keep the state in sync when the property changes elsewhere
		ApplicationFrame.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("gridVisible"))
					setState(((Boolean)e.getNewValue()).booleanValue());
			}
		});
	}

	/**
	 * Changes the currently selected status of this toggle action.
	 *
	 * @param state the selected state of this toggle action
	 */
	public void setState(boolean state) {
		super.setState(state);
	}

	/**
	 * Respond to the action by toggling the gridVisible property
	 * of the application frame.
	 */
	public void actionPerformed(ActionEvent e) {
		ApplicationFrame.getInstance().setGridVisible(getState() ? false : true);
	}
}
