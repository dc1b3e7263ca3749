/*
 * Action that inserts the navbar page active in the navbar frame into every page its buttons link
 * to. actionPerformed first asks the user to save a modified navbar and continues only through the
 * save callback. insertToAllRefPages then loads each distinct linked page on its own background
 * thread. A copy of the navbar is inserted into each page on the event thread.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Adds the active navbar to all pages its buttons link to.
 *  
 */
public class InsertNavbarToAllRefPagesAction extends AbstractPageAction {

	/**
	 * Constructor
	 * @param window The SiteBuilderWindow the action is to be used in
	 * @param key The ResourceManager key
	 */
    public InsertNavbarToAllRefPagesAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Makes sure that the active navbar page has been saved, then
     * inserts it to all linked pages.
     */
    public void actionPerformed(ActionEvent e) {
    	try{
    		NavbarPage navbarPage = (NavbarPage)NavbarFrame.getInstance().getActivePage();
    		if(navbarPage.isModifiedSinceLastSave()) {
        		// Cancelling or closing the dialog ends the action with no save and no insertion.
        		int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.save.first", new String[]{navbarPage.getPageFileName()}), Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);
        		if(result != JOptionPane.OK_OPTION) {
        			return;
        		}
        		SaveNavbarAction action = (SaveNavbarAction)Util.getAction(window, "saveNavbar");
        		// Insertion runs from the save callback, so it follows the save, and invokeAndWait
        		// moves it onto the event thread.
        		SaveNavbarAction.saveNavbarPage((SiteBuilderPageWindow)window, navbarPage, true, new Runnable() {
        			public void run() {
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                            	insertToAllRefPages(navbarPage, (Component)window);
                            }
                        });
        			}
        		}, null);
        	}else {
        		insertToAllRefPages(navbarPage, (Component)window);
        	}
    	}catch(Exception ex) {
    		Util.reportException(ex);
    	}
    }
    
    /** 
     * Inserts navbar to all linked pages. 
     * */
    public static void insertToAllRefPages(NavbarPage navbarPage, Component dialogParent){
    	navbarPage.getNavbarAsset();
    	ArrayList pageAssets = new ArrayList();
    	Element[] elements = navbarPage.getElements();
    	// Buttons linked to nothing or to a non-page asset are skipped, since instanceof is false
    	// for null.
    	for(int i=0; i< elements.length; i++){
    		if(elements[i] instanceof NavbarButton){
    			NavbarButton button = (NavbarButton)elements[i];
    			if(button.getLinkAsset() instanceof PageAsset){
    				final PageAsset pageAsset = (PageAsset) button.getLinkAsset();
    				// Duplicates are dropped so that a page linked by several buttons gets one
    				// navbar. For example, buttons linking to A, B and A start two threads.
    				if(!pageAssets.contains(pageAsset)){
    					pageAssets.add(pageAsset);
    					// Each page loads on its own thread, so pages finish in no fixed order.
    					new Thread(ApplicationFrame.THREAD_GROUP, "NavbarInserter") {
                            public void run() {
                            	try {
                            		final Page page = pageAsset.getPage(false, false, dialogParent);
                            		SwingUtilities.invokeLater(new Runnable() {
		                            	public void run() {
		                            		// A page that is not yet open is added to the main
		                            		// frame before the navbar copy is inserted into it.
		                            		if(!pageAsset.isOpen()){
		                            			ApplicationFrame.getInstance().addPage(page);
		                            		}
		                            		InsertNavbarToPageAction.addNavbarToPage(navbarPage, page);
		                            	}
			                        });
								} catch (IOException e) {
									// A load failure is reported and affects only this page, while
									// the other threads go on.
									Util.reportException(e);
								}                        	
                            }
                        }.start();
    					
    				}
    			}
    		}
    	}	
    }

}
