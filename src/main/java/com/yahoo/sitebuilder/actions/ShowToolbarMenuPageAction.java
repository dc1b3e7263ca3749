/*
 * Page-action version of the toolbar popup. The menu is built once from the message key
 * menu.<key>.actions, and each activation scans the toolbar from its last component for the
 * JButton whose action is this object, then shows the menu under it.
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

/**
 * Shows a popup menu below the toolbar button bound to this page action.
 *
 */
public class ShowToolbarMenuPageAction extends AbstractPageAction {

    private JPopupMenu menu;

    public ShowToolbarMenuPageAction(SiteBuilderWindow window, String key) {
        super(window, key);
        this.menu = Util.createPopupMenu(window, Util.msg("menu." + key + ".actions"));
    }


    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        JToolBar toolbar = ApplicationFrame.getInstance().getToolBar();
        for (int i = toolbar.getComponentCount() - 1; i >= 0; i--) {
            Component c = toolbar.getComponent(i);
            if (c instanceof JButton && ((JButton) c).getAction() == this) {
                // The menu opens at the button's left edge, 2 pixels above its bottom. If no
                // button is found, the loop ends and nothing is shown.
                menu.show(c, 0, c.getSize().height - 2);
                break;
            }
        }
    }
}
