package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * The UnimplementedAction is for buttons and menu items that are not
 * currently implemented.  The UnimplementedAction causes the corresponding tool
 * buttons and menu items to be disabled.
 */
public class UnimplementedAction extends AbstractAction {

    /**
     * Create an UnimplementedAction for the given window and name.
     */
    public UnimplementedAction(SiteBuilderWindow window, String name) {
	super(window, name);
	// Disabled at creation, so bound buttons and menu items appear disabled. Nothing in this class
	// enables it again.
	setEnabled(false);
    }

    /**
     * This should never actually be called because the UnimplementedAction
     * disables itself at creation time.
     */
    public void actionPerformed(ActionEvent e) {
	// No action to perform.
    }
}
