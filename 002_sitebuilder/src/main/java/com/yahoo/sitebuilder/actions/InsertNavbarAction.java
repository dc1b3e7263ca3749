/*
 * Inserts a navbar element built from the given NavbarAsset into the active page. The insertion is
 * handed to loadNavbar as a callback and runs through Util.invokeAndWait.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

/*
** The InsertNavbarAction action class is responsible for inserting a navbar
** into the active Page.
*/
public class InsertNavbarAction extends AbstractPageAction {

    private NavbarAsset navbar;

    /**
     * Creates a new InsertNavbarAction.
     */
    public InsertNavbarAction(SiteBuilderWindow window, final NavbarAsset navbar) {
    	super(window, "insertNavbar");
    	this.navbar = navbar;
        // The action's displayed name becomes the navbar's descriptor instead of the insertNavbar
        // name passed to super.
        putValue("Name", navbar.getDescriptor());
    }


    public void actionPerformed(ActionEvent e) {
	// The page is captured here and used later when the callback runs.
	final Page page = getActivePage();
        final NavbarElement element = new NavbarElement();
        element.loadNavbar(navbar, new Runnable() {
                public void run() {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            page.insertNavbar(element);
                        }
                    });
                }
            });
    }
}
