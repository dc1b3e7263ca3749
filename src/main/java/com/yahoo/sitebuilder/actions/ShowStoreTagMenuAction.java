/*
 * Store Tag toolbar button: a popup menu is built once in the constructor and shown under the
 * toolbar button whose action is this object.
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
 * The "Store Tag" action.
 *
 */
public class ShowStoreTagMenuAction extends AbstractPageAction {

    private JPopupMenu menu;

    public ShowStoreTagMenuAction(SiteBuilderWindow window, String key) {
        super(window, key);
        // The menu items come from the message key menu.<key>.actions, built from the key passed
        // in.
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
                // The menu appears at the button's left edge, 2 pixels above its bottom. If no
                // toolbar button uses this action, nothing is shown.
                menu.show(c, 0, c.getSize().height - 2);
                break;
            }
        }
    }
}
