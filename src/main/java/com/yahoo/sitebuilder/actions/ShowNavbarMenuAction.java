/*
 * Pops up the navbar menu, built once in the constructor, under whichever application toolbar
 * button carries this action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ShowNavbarMenuAction extends AbstractPageAction {
	private JPopupMenu menu;

	public ShowNavbarMenuAction(SiteBuilderWindow window, String name) {
		super(window, name);
		menu =Util.createNavbarMenu(window).getPopupMenu();
	}

    /**
     * Shows the navbar popup menu below this action's toolbar button.
     */
	public void actionPerformed(ActionEvent evt) {
        JToolBar bar =ApplicationFrame.getInstance().getToolBar();
		Component comp;

		// Searches from the last toolbar component back and stops at the first button whose action
		// is this one; with no match, no menu appears.
		for (int i = bar.getComponentCount() - 1; i >= 0; i--) {
			comp = bar.getComponent(i);
			if (comp instanceof JButton &&
				((JButton) comp).getAction() == this) {
				// A y of the height minus 2 places the menu's top edge 2 pixels above the button's
				// bottom.
				menu.show(comp, 0, comp.getSize().height - 2);
				break;
			}
		}
	}
}
