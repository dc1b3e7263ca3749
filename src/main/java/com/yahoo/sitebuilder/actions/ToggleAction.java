package com.yahoo.sitebuilder.actions;

import javax.swing.event.ChangeListener;

/**
 * Interface to indicate that an action is a toggling action.
 */
public interface ToggleAction {
	/** A toggle action that is checkbox based */
	public static final int TYPE_CHECK_BOX = 'N';

	/** A toggle action that is radio button based */
	public static final int TYPE_RADIO_BUTTON = 'O';

	/**
	 * Adds a change listener to this toggle action.
	 *
	 * @param listener a change listener
	 */
	public void addChangeListener(ChangeListener listener);

	/**
	 * Removes a change listener to this toggle action.
	 *
	 * @param listener a change listener
	 */
	public void removeChangeListener(ChangeListener listener);

	/**
	 * Queries the state of this toggle action.
	 *
	 * @return the selected state of this toggle action
	 */
	public boolean getState();

	/**
	 * Gets the type of this toggle action.
	 *
	 * @return one of <code>TYPE_CHECK_BOX</code> or <code>TYPE_RADIO_BUTTON</code>
	 */
	public int getType();
}
