/*
 * Pops up a menu, built once in the constructor from the key, under whichever button in the navbar
 * toolbar carries this action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ShowMenuAction extends AbstractPageAction {
	private JPopupMenu menu;

	public ShowMenuAction(SiteBuilderWindow window, String name, String key) {
		super(window, name);
		// A key of "insert" looks up "menu.insert.actions".
		menu =Util.getPopupMenu(window, "menu." + key + ".actions");
	}

    /**
     * Shows the popup menu below this action's toolbar button.
     */
	public void actionPerformed(ActionEvent evt) {
        JToolBar bar = NavbarFrame.getInstance().getToolBar();
		Component comp;

		for (int i = bar.getComponentCount() - 1; i >= 0; i--) {
			comp = bar.getComponent(i);
			if (comp instanceof JButton &&
				((JButton) comp).getAction() == this) {
				// The menu opens 2 pixels above the button's bottom edge; if no button holds this
				// action, nothing is shown.
				menu.show(comp, 0, comp.getSize().height - 2);
				break;
			}
		}
	}
}
