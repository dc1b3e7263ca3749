/*
 * Handles the OK button of the navbar-creation dialog by checking the picked pages and the file
 * name, saving the navbar and then placing it where the user chose. actionPerformed reads the
 * dialog's shared fields (pickedPagesModel, navbarName, navbarPage) and branches on the dialog's
 * parent window and on whether navbarPage already has an asset. A new navbar goes through
 * SaveNavbarAsAction with a success Runnable that inserts it into the active page, reference pages
 * or all pages, or reopens it for editing. An existing navbar is saved in place and its page
 * window is re-activated instead.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.navbar.InsertNavbarToAllPagesAction;
import com.yahoo.sitebuilder.actions.navbar.InsertNavbarToAllRefPagesAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAsAction;
import com.yahoo.sitebuilder.dialogs.AddOnDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Class that implements <code>ActionListener</code> for the OK button panel.
 */ 	
class OkButtonListener implements ActionListener{
		/** Reference to parent */
		final CreateNewNavbarDialog dialog;
		OkButtonListener(CreateNewNavbarDialog dialog){
			this.dialog = dialog;
		}
		/**
		 * Any failed check shows a message and returns early, which leaves the dialog open; only
		 * the path that reaches the save call stops the timer and disposes the dialog.
		 */
		public void actionPerformed(ActionEvent ev) {
			dialog.updateButtons();
			
			Site site = ApplicationFrame.getInstance().getActiveSite();
			
			// A NavbarFrame parent needs at least one picked page, while any other parent needs
			// two or more, so a single row passes only in the NavbarFrame case.
			if(dialog.getParent() instanceof NavbarFrame) {
				if(dialog.pickedPagesModel.getRowCount() == 0) {
					JOptionPane.showMessageDialog(dialog, Util.msg("navbar.no.pages.added"));
					return;
				}  
			} else {
				if(dialog.pickedPagesModel.getRowCount() <= 1) {
					JOptionPane.showMessageDialog(dialog, Util.msg("navbar.atleast.two.pages.added"));
					return;
				}
			}
			String name = dialog.navbarName.getText();
			// Focus goes back to the name field so the user can retype the name straight away.
			if(name == null || name.equals("")) {				
				JOptionPane.showMessageDialog(Util.getActiveWindow(), 
						Util.msg("navbar.empty.filename"), 
						Util.msg("invalid.filename.title"), JOptionPane.WARNING_MESSAGE);
				dialog.navbarName.requestFocus();
				return;
			}
			
			if(!Util.isFilenameValid(name)){
				JOptionPane.showMessageDialog(Util.getActiveWindow(), 
						Util.msg("invalid.navbarName.message", 
						new String[] { name }),
						Util.msg("invalid.filename.title"), 
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// A dot is allowed only when the name ends in ".nav": "menu.nav" passes, "menu.html"
			// is rejected, and "menu" passes and gets the suffix below.
			if(name.indexOf(".") != -1 && !name.endsWith(".nav")) {
				JOptionPane.showMessageDialog(Util.getActiveWindow(), 
						Util.msg("navbar.invalid.filename.message",
								new String[] { name }),
						Util.msg("invalid.filename.title"), 
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			if(!name.endsWith(".nav")) {
				name = new StringBuffer().append(name).append(".nav").toString();
			}
			
			// The target is the site's local path, then NAVBAR_PATH, then the name with its ".nav"
			// suffix.
			File file = new File(site.getLocalPath(), Site.NAVBAR_PATH);
			file = new File(file, name);
			
			boolean fileExists = false;
			// The overwrite prompt appears only for a navbar with no asset yet; an existing navbar
			// is confirmed separately below, and fileExists is passed on to saveNavbarAs.
			if(dialog.navbarPage.getNavbarAsset() == null && file != null && file.exists()) {
				
				int ok = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
						Util.msg("save.as.file.exists", new Object[] {
						file }), Util.msg("warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (ok != JOptionPane.OK_OPTION) {					
					return;
				}
				fileExists = true;
			}
			
			final Properties addToPage;
			// A NavbarFrame parent always gets only the EDIT flag; other parents take the flags
			// chosen in AddToPageDialog, whose null result means cancel.
			if(dialog.navbarPage.getNavbarAsset() == null) {
				if(dialog.getParent() instanceof NavbarFrame) {
					addToPage = new Properties();
					addToPage.put(CreateNewNavbarDialog.EDIT, "");
					
				} else {
					addToPage = dialog.new AddToPageDialog(dialog, !(dialog.getParent() instanceof NavbarFrame)).result;
				}
				
				// cancel pressed
				if(addToPage == null) {
					return;
				}
			} else {
				int ok = JOptionPane.showConfirmDialog(Util.getActiveWindow(), 
						Util.msg("navbar.confirm.update", 
								new Object[] {
							dialog.navbarPage.getNavbarAsset().getName()
									}),
						Util.msg("warning"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if(ok != JOptionPane.YES_OPTION) {
					return;
				} 
				// Edit mode leaves addToPage null. successAction reads it and does nothing when it
				// is null.
				addToPage = null;
			}
			
			final NavbarPage navbarPageFinal = dialog.navbarPage;
						
			// Only the saveNavbarAs calls receive this Runnable; the update branch passes
			// reactivatePage instead, so no page insertion happens there.
			final Runnable successAction =  new Runnable() { 
				public void run() {
					if(addToPage == null) {
						return;
					}
					if(addToPage.get(CreateNewNavbarDialog.CURRENT_PAGE) != null) {
						// The navbar is made non-editable before cloning, so the inserted
						// element's copy is also non-editable.
						navbarPageFinal.setEditable(false);
						// Clone in order for navbarPageFinal to be used in refpage/allpage
						NavbarElement element = new NavbarElement((NavbarPage) navbarPageFinal.clone());
						Page htmlPage = ApplicationFrame.getInstance().getActivePage();
						
						if(htmlPage == null) {
							// No active page: the navbar is only saved to the site.
						} else {
							// Listening is paused so the removals and insert are not recorded one
							// by one; a single InsertEdit is added instead, and the finally block
							// restarts listening even if insertion throws.
							htmlPage.stopUndoListening();
							try {
								Point location = null;
								// Iterating from the end keeps the indices still to visit valid
								// after remove(i); if several placeholders exist, location ends up
								// from the lowest-index one.
								for(int i = htmlPage.getComponentCount() - 1; i >= 0; i--) {
									if(htmlPage.getComponent(i) instanceof NavbarPlaceholderElement) {
										location = ((Element) htmlPage.getComponent(i)).getElementLocation();
										htmlPage.remove(i);
									}
								}
								// Without a placeholder, insertNavbar chooses the position;
								// otherwise the navbar takes the placeholder's spot.
								if(location == null) {
									htmlPage.insertNavbar(element);
								} else {
									htmlPage.insertElement(element, location.x, location.y, false);
								}
								htmlPage.validateElementLocations();
								htmlPage.getUndoManager().addEdit(new InsertEdit(htmlPage,
											new Element[] { element }, null, new int[] {
												htmlPage.getPosition(element) }));
							} finally {
								htmlPage.getUndoManager().addEdit(htmlPage.startUndoListening());
							}
						} 
					} 
					// These flags are checked independently, so one save can insert into the
					// current page, reference pages and all pages together.
					if(addToPage.get(CreateNewNavbarDialog.ALL_REF_PAGES) != null) {
						InsertNavbarToAllRefPagesAction.insertToAllRefPages(navbarPageFinal, dialog);	
					}
					if(addToPage.get(CreateNewNavbarDialog.ALL_PAGES) != null) {
						InsertNavbarToAllPagesAction.insertToAllPages(navbarPageFinal, dialog);	
					}
					if(addToPage.get(CreateNewNavbarDialog.EDIT) != null) {
						// Editing re-enables the navbar and opens NavbarFrame with a callback that
						// looks up the asset by its relative path.
						navbarPageFinal.setEditable(true);
						NavbarFrame.show(ApplicationFrame.getInstance().getActiveSite(), new Runnable() {
							public void run() {
								ApplicationFrame.getInstance().getActiveSite()
								 	.getAsset(navbarPageFinal.getNavbarAsset().getRelativePath());								
							}
						});
					}
					ApplicationFrame.getInstance().getSiteTree().select(navbarPageFinal.getNavbarAsset());

					// The add-on selection is set only when the dialog came from AddOnDialog and
					// cleared otherwise.
					if(dialog.getParent() instanceof AddOnDialog) {
						AddOnDialog.getInstance().setSelectedNavbarAsset(navbarPageFinal.getNavbarAsset());
					} else {
						AddOnDialog.getInstance().setSelectedNavbarAsset(null);
					}
					
				}
			};
			// Use different action depending on available information.
			if(dialog.getParent() instanceof NavbarFrame) {
				// Saves from NavbarFrame are tagged with the builder editor type, and saves from
				// other windows with the dialog editor type.
				dialog.navbarPage.setEditorType(NavbarPage.NAVBAR_BUILDER_EDITOR);		
				NavbarPage newPage = (NavbarPage) dialog.navbarPage.clone();
				SaveNavbarAsAction.saveNavbarAs((NavbarFrame) dialog.getParent(), 
						site.getRelativePathFor(file), dialog.navbarPage, fileExists, successAction, null);
			} else if(dialog.navbarPage.getNavbarAsset() == null) {
				dialog.navbarPage.setEditorType(NavbarPage.NAVBAR_DIALOG_EDITOR);
				// The owner for the save is the page window when there is one, otherwise the
				// application frame.
				if(dialog.getParent() instanceof SiteBuilderPageWindow) {
					SaveNavbarAsAction.saveNavbarAs((SiteBuilderPageWindow) dialog.getParent(), 
							site.getRelativePathFor(file), dialog.navbarPage, fileExists, successAction, null);	
				} else {
					SaveNavbarAsAction.saveNavbarAs(ApplicationFrame.getInstance(), 
							site.getRelativePathFor(file), dialog.navbarPage, fileExists, successAction, null);	
				}
			} else {
				// After saving, re-activates the open page whose asset was active before.
				final Page activePage = ((SiteBuilderPageWindow) dialog.getParent()).getActivePage();
				final Runnable reactivatePage = new Runnable() {
					public void run() {					
						final Page[] pages = ((SiteBuilderPageWindow) dialog.getParent()).getOpenPages();
						for(int i = 0; i < pages.length; i++) {
							
							// Assets are compared by reference, so the page window is re-activated
							// only if the same asset object is still open.
							if(pages[i].getPageAsset() == activePage.getPageAsset()) {
								((SiteBuilderPageWindow) dialog.getParent()).setActivePage(pages[i]);
								break;
							}
						}				
					}
				};
				// The same Runnable is passed for both callbacks, so the previously active page is
				// restored in either case.
				SaveNavbarAction.saveNavbarPage((SiteBuilderPageWindow) dialog.getParent(), dialog.navbarPage, true, 
						reactivatePage, reactivatePage);				
			}
			
			// These run straight after the save call is issued.
			dialog.strokePhaseTimer.stop();
			dialog.dispose();
			
		}
}
