package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.NavbarElement;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/** Inserts active navbar to active site builder page. 
 *  
 */
public class InsertNavbarToPageAction extends AbstractHTMLPageAction {
	/**
	 * Constructor
	 * @param window The SiteBuilderWindow the action is to be used in
	 * @param key The ResourceManager key
	 */
    public InsertNavbarToPageAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Makes sure that the active navbar page has been saved, then
     * inserts it to the active page.
     */
    public void actionPerformed(ActionEvent e) {
    	try {
    		// Uses this action's window's active page, unlike InsertNavbarToAllRefPagesAction.
    		NavbarPage navbarPage = (NavbarPage)getActivePage();    		
    	        	
        	if(navbarPage == null){//no active navbar page
        		return;
        	}        	
        	if(navbarPage.isModifiedSinceLastSave()) {//if the navbar we are trying to draw has changed        		
        		int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.save.first", new String[]{navbarPage.getPageFileName()}), Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);
        		// Anything but OK aborts without saving or inserting.
        		if(result != JOptionPane.OK_OPTION) {        			
        			return;
        		}
        		SaveNavbarAction action = (SaveNavbarAction)Util.getAction(window, "saveNavbar");
        		// Insertion waits for the save callback, so the saved navbar is the one inserted.
        		SaveNavbarAction.saveNavbarPage((SiteBuilderPageWindow)window, navbarPage, true, new Runnable() {
        			public void run() {
                        Util.invokeAndWait(new Runnable() {
                            public void run() {//insert the navbar to the current page
                            	addNavbarToPage(navbarPage);
                            }
                        });
        			}
        		}, null);
        	}else {
        		addNavbarToPage(navbarPage);//else add the existing navbar in the memory
        	}
    	}catch(Exception ex) {
    		Util.reportException(ex);
    	}
    }
    
    /**
     * The target is the main frame's active page.
     */
    public static void addNavbarToPage(NavbarPage navbarPage){
    	Page page = ApplicationFrame.getInstance().getActivePage();
    	//add navbar element to the current page instance.
    	addNavbarToPage(navbarPage, page);  
    	
    }
    
    public static void addNavbarToPage(NavbarPage navbarPage, Page page){
    	// The element wraps a clone of the navbar page rather than the open page itself.
    	NavbarElement newElement = new NavbarElement( (NavbarPage)(navbarPage.clone()));    	    	          	    	    
    	page.insertNavbar(newElement); 
    }
    
    
}
