package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSingleElementAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;

import java.awt.event.ActionEvent;

/**
 * Tells the NavbarButton to edit itself. NavbarButton.setEditMode(true).
 * 
 */
public class NavbarButtonEditAction extends AbstractSingleElementAction {

    /**
     * Primary constructor.
     *
     * @param window the SiteBuilderPageWindow used in
     * @param key    the ResourceManager key
     */
    public NavbarButtonEditAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Executes the action when triggered.
     */
    public void actionPerformed(ActionEvent e) {
        // Requires a SiteBuilderPageWindow whose active page is a NavbarPage.
        NavbarPage page = (NavbarPage)((SiteBuilderPageWindow)window).getActivePage();
        Element[] elements = page.getSelectedElements();
        
        // Only the first selected element is checked. If it is not a NavbarButton, nothing
        // happens.
        if(elements[0] instanceof NavbarButton){
        	NavbarButton element = (NavbarButton)elements[0];
        	element.setEditMode(true);
        }
    }

}
