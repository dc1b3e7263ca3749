package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * This action creates a new navbar page and opens it in a navbar maker
 * page window.
 * 
 */
public class CreateNewNavbarAction extends AbstractPageAction {

    /**
     * Primary constructor.
     *
     * @param window the navbar creator window 
     * @param key the action key
     */
    public CreateNewNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Shows the create navbar dialog if the site has enough visible pages:
     * in the navbar maker frame at least 1 page has to be present, in any
     * other window at least 2 pages. Otherwise a warning is shown.
     */
    public void actionPerformed(ActionEvent e) {	    			
    	// Only PageAssets count, and hidden ones are skipped.
    	Site site = ApplicationFrame.getInstance().getActiveSite();
		Asset[] allAssets = site.getAssets();		
		int pageFound=0;
		for (int i=0; i<allAssets.length;i++){
			if(allAssets[i] instanceof PageAsset){
				Asset asset = allAssets[i];
				if(asset.isHidden()){
					continue;
				}else{					
					pageFound++;
					// Counting stops once past 2, since no check below needs more. With 10 visible
					// pages the loop ends at a count of 3.
					if(pageFound>2)
						break;
				}				
			}
		}
		if(window instanceof NavbarFrame){
			if(pageFound>0){
				// The cast requires the window to be a SiteBuilderPageWindow.
				CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow)window);
			}else{
				JOptionPane.showMessageDialog(Util.getActiveWindow(),Util.msg("navbar.no.html.page.warning"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
			}					
		}else{
			if(pageFound>=2){
				CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow)window);
			}else{
				JOptionPane.showMessageDialog(Util.getActiveWindow(),Util.msg("navbar.not.enough.page.warning"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);				
			}			
		}
		
	}
}
