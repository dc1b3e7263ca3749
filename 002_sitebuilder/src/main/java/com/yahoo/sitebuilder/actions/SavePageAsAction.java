package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SaveAsDialog;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SavePageAsAction extends AbstractPageAction {
	public SavePageAsAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}
    
    public void actionPerformed(ActionEvent evt) {
    	savePageAs(getWindow(), getActivePage(), null, null);
    }

    /**
     * Makes the page the active page, asks the user for a file name with the
     * "Save As..." dialog and then saves the page there.
     *
     * @param window the window showing the page
     * @param page the page to save
     * @param afterAction run after a successful save, may be null
     * @param failedAction run when the save fails or is cancelled, may be null
     */
    public void savePageAs(final SiteBuilderPageWindow window, final Page page,
    		final Runnable afterAction, final Runnable failedAction) {
        
    	// Set the active page (and wait for it to complete) before the save.
    	// Also, put up the watch cursor.
    	
        Util.invokeAndWait(new Runnable() {
        	public void run() {
                window.waitCursorUp();
                window.setActivePage(page);
        	}
        });

        // The dialog, publishing and file write run on this separate thread. The wait cursor
        // raised above is lowered only in this thread's outer finally block.
        new Thread() {
        	public void run() {
        		Writer writer = null;

        		try {
        			File saveFile =showSavePageAsDialog(page);
        			if (saveFile != null) {
        				// Both paths are made canonical so the prefix test below compares the same
        				// spelling of each path, with ".." and links resolved.
        				saveFile = saveFile.getCanonicalFile();
        				String relativePath = null;
        				Site site =ApplicationFrame.getInstance().getActiveSite();

        				File localPath =site.getLocalPath().getCanonicalFile();
						// The trailing separator stops a sibling folder such as "site2" from
						// matching "site". A file outside the site leaves relativePath null, so it
						// is written without being tied to an asset.
						if (saveFile.getPath().startsWith(localPath + File.separator)) {
							// For example, site /home/u/site and file /home/u/site/a/b.html give
							// "/a/b.html". The leading slash is kept, and on Windows backslashes
							// become "/".
							relativePath = Util.changestr(File.separator,	saveFile.getPath().substring(localPath.getPath().length()),"/");
						}

        				boolean retry;
        				do {
        					retry = false;
        					try {

        						// Get the asset associated with this file, and disconnect
        						// the page from the old asset and connect it to the new one.
        						if (relativePath != null) {
        							Object asset = site.getAsset(relativePath);
        							if (asset == null) {
        								asset =site.createPageAsset(relativePath);
        							}
        							if (asset instanceof PageAsset) {
        								// If another open page already uses that asset, the break
        								// leaves the loop without writing, after running
        								// failedAction.
        								if (page.getPageAsset() != asset && ((PageAsset)asset).isOpen()) {
        									JOptionPane.showMessageDialog(	Util.getActiveWindow(),
        													Util.msg("save.as.file.already.open", new Object[]{saveFile}),
        													Util.msg("warning"),
        													JOptionPane.WARNING_MESSAGE);
        									if (failedAction != null) {
        										failedAction.run();
        									}
        									break;
        								}

        								page.setPageAsset((PageAsset) asset);
        							}
        						}

        						// Now publish the page to the file.
        						StringWriter stringWriter = new StringWriter();
        						// The page is published into memory first, so a publishing failure
        						// such as OverlapException happens before FileWriter opens and
        						// truncates the file.
        						PublishContext pctx =PublishContext.createLocalContext();
        						PublishingEngine.publishPage(pctx, page, stringWriter);
        						writer = new FileWriter(saveFile);
        						writer.write(stringWriter.toString());

        						// The file this page came from has been updated, so
        						// should no longer be marked as modified.
        						SwingUtilities.invokeLater(new Runnable() {
        							public void run() {
        								ApplicationFrame.getInstance().getActiveSite().setModified(true);
        								page.setModified(false);
        							}
        						});

        						//create thumbnail
        						SavePageAction.createThumbnail(page);

        						// afterAction runs on this background thread, not on the event
        						// thread.
        						if (afterAction != null) {
        							afterAction.run();
        						}

        					} catch (OverlapException ex) {
        						page.reportOverlapException(ex);
        						if (failedAction != null) {
        							failedAction.run();
        						}
        						break;
        					} catch (IOException ex) {
        						// A true result repeats the whole attempt: asset lookup, publish
        						// and write.
        						retry = SavePageAction.reportSaveException((Component) window, saveFile.toString(), ex);
        						if (!retry && failedAction != null) {
        							failedAction.run();
        						}

        					} finally {
        						// The writer is closed after every attempt so that a retry opens a
        						// fresh one.
        						try {
        							if (writer != null) {
        								writer.close();
        							}
        						} catch (IOException ex) {
        							Util.reportException(ex);
        						}
        					}

        				} while (retry);
        			} else if (failedAction != null) {
        				failedAction.run();
        			}
        		} catch (Exception ex) {
        			// Other exceptions are reported, and failedAction is not run for them.
        			Util.reportException(ex);
        		} finally {    // Set the cursor back to what it used to be
        			// This runs on every path, including cancel, so the wait cursor raised at the
        			// start is always lowered.
        			window.waitCursorDown();
        			try {
        				if (writer != null) {
        					writer.close();
        				}
        			} catch (IOException ex) {
        				Util.reportException(ex);
        			}
        		}
        	}
        }.start();
    }

    /**
     * Shows the "Save As..." dialog and returns the file the user
     * selected or null if the user backed out.
     * 
     * @param page the page we're saving
     * @return file the user selected
     */
    private File showSavePageAsDialog(Page page) {
		Site site = ApplicationFrame.getInstance().getActiveSite();
    	File site_path = site.getLocalPath();
    	File page_path = null;
    	PageAsset asset = page.getPageAsset();
    	if (asset != null) {
    		page_path = asset.getLocalPath();
    	}
    	// A page with no asset, or whose asset has no local path, starts the dialog in the site
    	// folder.
    	if (page_path == null) {
    		page_path = site_path;
    	}
    	
    	// A page without a file of its own may become the site's index page
    	if (asset == null && site.getAsset("/index.html") == null) {
    		File index = new File(site_path, "index.html");
    		int rsp = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
    				Util.msg("save.as.no.index"), Util.msg("save.as"),
    				JOptionPane.YES_NO_CANCEL_OPTION);
    		if (rsp == JOptionPane.YES_OPTION) {
    			return index;
    		} else if (rsp == JOptionPane.NO_OPTION) {
    			// Do nothing, continue with showing regular "Save As..." dialog
    		} else {
    			return null;
    		}
    	}

    	return SaveAsDialog.show(page_path);
    }
}
