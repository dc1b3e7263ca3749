package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.TipOfTheDayDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * The action associated with showing the Tip of the Day / Tip of the Moment dialog box.
 */
public class TipOfTheDayAction extends AbstractAction {
	//-------------------------------------------------------------------------
	// Constructor

	/**
	 * Constructor: create a new action.
	 * @param window  The parent window for this action.
	 * @param name    The name of this action.
	 */
	public TipOfTheDayAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Show the tips dialog, if any tips are available.
	 */
	public void actionPerformed(ActionEvent e) {
		List tips = ApplicationFrame.getTips();
		if (tips != null) {
			TipOfTheDayDialog.show((Frame)window, tips, null);
		}
	}
}
