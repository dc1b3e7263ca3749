/*
 * Inserts a navbar element, built from a given navbar asset, into the element container that was
 * active when the action fired; the action's menu name is the asset's descriptor.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InsertNavbarAction extends AbstractPageAction {
    private NavbarAsset navbar;

    public InsertNavbarAction(SiteBuilderWindow sw, NavbarAsset navbar) {
        super(sw, "insertNavbar");
        this.navbar = navbar;
        this.putValue(AbstractAction.NAME, navbar.getDescriptor());
    }

    public void actionPerformed(ActionEvent ae) {
        ElementContainer container = ApplicationFrame.getInstance().getActiveElementContainer();
        // The container is captured at click time in a final variable, so the navbar goes there
        // even if focus moves while it loads.
        final ElementContainer latch = container;
        final NavbarElement el = new NavbarElement();
        // Insert the navbar once it has finished loading
        el.loadNavbar(navbar, new Runnable() {
            public void run() {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        latch.insertNavbar(el);
                    }
                });
            }
        });
    }

}
