/*
 * Shows a popup menu under the toolbar button bound to this action. The menu is built once from
 * the window and the message key menu.<key>.actions, and each activation searches the toolbar for
 * the button that holds this action.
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
 * Shows a popup menu below the toolbar button bound to this action.
 */
public class ShowToolbarMenuAction extends AbstractAction {

    private JPopupMenu menu;

    public ShowToolbarMenuAction(SiteBuilderWindow window, String key) {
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
                // The menu is placed at the button's left edge, overlapping its last 2 pixels.
                // When no toolbar button uses this action, no menu is shown.
                menu.show(c, 0, c.getSize().height - 2);
                break;
            }
        }
    }
}
