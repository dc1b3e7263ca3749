package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

/**
 * Action that handles setting the vertical alignment of text to be top-justified
 */
public class TopJustifyAction extends AbstractVerticalAlignmentAction {
	//-------------------------------------------------------------------------
	// Constructor

	/**
	 * Constructor: create a new action.
	 *
	 * @param window  The parent window for this action.
	 * @param name    The name of this action.
	 */
	public TopJustifyAction(SiteBuilderWindow window, String name) {
		// 1 is the top alignment value
		super(window, name, 1);
	}
}
