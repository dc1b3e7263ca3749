/*
 * Imports a store's product catalog and its product images from the store server into the active
 * site's local folders, then refreshes the store elements on the open pages. The interactive path
 * runs actionPerformed, then importStore, then ImportThread. It checks the connection, sign-in and
 * account, lets the user pick a store, and downloads on a background thread while a modal progress
 * dialog blocks the caller. The static importStoreCatalog repeats the download for the store
 * already recorded in the current website. Both paths download the catalog first, reload it
 * through StoreManager, collect image URLs with getAllCatalogImages, and then run the same loop
 * again over the image list. Preferences hold the shared state (store ID, store user name, website
 * and publish timestamp), which is read to decide whether images must be fetched again and written
 * once a download ends.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.DifferentWebsiteDialog;
import com.yahoo.sitebuilder.dialogs.ProgressDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.ImportStoreChooserDialog;
import com.yahoo.sitebuilder.store.StoreCategory;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Action whose displayed label changes once a raw store catalog exists locally; the key given to
 * the constructor selects the message resources for both label variants.
 */
public class ImportStoreAction extends AbstractAction {
	
    /**
     * Kept so setActionName can rebuild message keys such as "action.<key>.name" each time the
     * label has to change.
     */
    private String key;
    
    public ImportStoreAction(SiteBuilderWindow w, String key) {
        super(w, key);
        this.key = key;
    }
    
    /**
     * Chooses the label from whether StoreManager reports a raw catalog: if one exists it uses
     * "action.<key>.secondary.name", otherwise "action.<key>.name". LabelInfo splits the message
     * into text, mnemonic and mnemonic index, which are stored as the action's values. Any
     * exception is swallowed, so a missing message leaves the previous label in place.
     * ImportThread calls this again after a successful import so the label switches to the
     * secondary form.
     */
    public void setActionName() {
        try {
            LabelInfo labelInfo;
            if (StoreManager.getInstance().isRawStoreCatalogExists()) {
                labelInfo = LabelInfo.parse(Util.msg("action." + key + ".secondary.name"));
            }
            else {
                labelInfo = LabelInfo.parse(Util.msg("action." + key + ".name"));
            }
            putValue(NAME, labelInfo.getText());
            putValue(MNEMONIC_KEY, new Integer(labelInfo.getMnemonic()));
            putValue(MNEMONIC_INDEX, new Integer(labelInfo.getMnemonicIndex()));
        } catch (Exception ex) {}
    }
    
    /**
     * Creates the directory and any missing ancestors by recursing to the parent first, so each
     * new ancestor is created and registered as a site asset before its child. Recursion stops at
     * the first ancestor that already exists, and an existing directory returns at once without
     * registering anything. For example, with images existing and images/a missing, the call for
     * images/a recurses to images, returns, then creates a and adds it as an asset.
     */
    public static void createDir(Site site, File dir) {
        if (dir.exists()) {
            return;
        }
        createDir(site, dir.getParentFile());
        dir.mkdir();
        // Add asset
        site.addAsset(dir);
    }


    /**
     * Thread which downloads files from server.
     * Pass in a URL to load, and a progress meter to update with progress
     */
    class ImportThread extends Thread {
        /**
         * Progress dialog shared with the thread that shows it; the import disposes it before
         * returning, which is what releases the blocked setVisible call in importStore.
         */
        private ProgressDialog dialog;
        /**
         * Set by importStore once the modal progress dialog returns, and read only at the top of
         * each file iteration, so a stop takes effect between files and never in the middle of a
         * transfer.
         */
        volatile boolean die;
        /**
         * Starts as the folder for the catalog and is replaced by the store image folder when the
         * loop switches to images; a trailing slash is stripped in run.
         */
        private String localPath;
        private ServerFile remotePath;
        private FilestoreFactory.WebSite store;
        /**
         * Runs after the confirmation message of a successful import; may be null.
         */
        private Runnable afterAction;
        /**
         * Runs on each aborted path, whether the user cancelled or an error occurred; may be null.
         */
        private Runnable failAction;
        
        public ImportThread(ProgressDialog dialog,
                            String localPath,
                            ServerFile remotePath,
                            Runnable afterAction,
                            Runnable failAction,
                            FilestoreFactory.WebSite store) {
            this.dialog = dialog;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.afterAction = afterAction;
            this.failAction = failAction;
            this.store = store;
        }
        
        /**
         * Downloads the catalog file, reloads the catalog, and decides whether images need
         * fetching. If they do, it reuses the same loop over the image URLs. On completion it
         * saves the store details to Preferences, refreshes the open pages and reports how many
         * files were handled.
         */
        public void run() {
            try {
				dialog.getMessage().setText(Util.msg("import.progress.wait"));
                ApplicationFrame appFrame = ApplicationFrame.getInstance();
                PublishContext context = PublishContext.createLocalContext();
                boolean overWriteAll = false;
                Site site = appFrame.getActiveSite();
                ServerFile sf = remotePath;
                dialog.getProgressBar().setMaximum(100);
                
                // Stripping one trailing slash keeps the later join to a single separator: a path
                // "dir/" plus "/catalog.xml" becomes "dir/catalog.xml" rather than
                // "dir//catalog.xml".
                if (localPath.endsWith("/"))
                    localPath = localPath.substring(0, localPath.length() - 1);
                
                // Counts files handled, including any the user chose to skip. It drives the
                // progress bar and is the number shown in the final confirmation.
                int i = 0;
                // The array first holds only the catalog file; once the catalog is read it is
                // replaced by the list of image files.
                ServerFile[] files = {sf};
                // Attempt to load web files
                for (int count = 0; count < files.length; count++) {
                    ServerFile file = files[count];
                    try {
                        //now write to local directory, overwriting asset
                        if (die) {
                            dialog.dispose();
                            if (failAction != null)
                                failAction.run();
                            return;
                        }
                        String fileName = file.getName();
                        // Server names are normalised to start with "/" so they append cleanly to
                        // localPath.
                        if (!fileName.startsWith("/"))
                            fileName = "/" + fileName;

                        fileName = localPath + fileName;
                        // Sometimes the asset is missing from the file ... that's ok,
                        // we are about to fill it in.
                        Asset eindex = site.getAsset(fileName);

                        dialog.getMessage().setText(file.getName());
                        // The site-relative name uses "/" separators; Util.changestr converts them
                        // to the platform separator before resolving against the site's local
                        // folder.
                        File localFile =
                            new File(site.getLocalPath(), Util.changestr("/", fileName, File.separator));
                        
                        //Create all parent directories
                        createDir(site, localFile.getParentFile());
                        
                        // Retry loop for one file. Each failed attempt increments trys, and the
                        // failure seen with trys at 2 (the third attempt) prompts the user. A
                        // permission-denied result ends the import on the first attempt with no
                        // retries.
                        int trys = 0;
                        while (true) {
                            try {
                                // Nested finally blocks close the output before the input, and
                                // close the input even when the output file cannot be opened.
                                InputStream from = file.getInputStream();
                                try {
                                    OutputStream to = new FileOutputStream(localFile);
                                    try {
                                        Util.send(from, to);
                                    } finally {
                                        to.close();
                                    }
                                } finally {
                                    from.close();
                                }
                                break;
                            } catch (FilestoreException fex) {
                                fex.printStackTrace();
                                // Permission denied means the store's catalog cannot be read, so
                                // the export message with the store link is shown and the whole
                                // import is abandoned.
                                if (fex.getResultCode() == ServerFile.RESULT_PERMISSION_DENIED) {
                                    String exportLink = getExportStoreLink();
                                    JEditorPane msg = Util.createEditorPane(Util.msg("store.export.text", new Object[]{exportLink} ),
                                            UIManager.getFont("Label.font"));
                                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                            msg,
                                            Util.msg("warning"),
                                            JOptionPane.WARNING_MESSAGE) ;
                                    dialog.dispose();
                                    if (failAction != null)
                                        failAction.run();
                                    return;
                                }
                                if (trys == 2) {
                                    // Give user option to continue/cancel.
                                    int r;
                                    try {
                                        // Identity comparison with sf singles out the catalog. Its
                                        // failure is fatal: the user only sees an error, and r is
                                        // forced to CANCEL_OPTION so the abort branch below runs.
                                        if (file == sf) {
                                            // Fatal error, the download of the top URL failed
                                            JOptionPane.showMessageDialog(dialog,
                                                                          Util.msg("import.store.catalog.error"),
                                                                          Util.msg("error"),
                                                                          JOptionPane.ERROR_MESSAGE);
                                            r = JOptionPane.CANCEL_OPTION;
                                        }
                                        else {
                                            LabelInfo labelInfo = LabelInfo.parse(Util.msg("continue"));
                                            Object[] options = {labelInfo.getText(), Util.msg("cancel")};
                                            // showOptionDialog returns the index of the chosen
                                            // option: 0 for Continue, and 1 for Cancel, which
                                            // equals JOptionPane.NO_OPTION.
                                            r = JOptionPane.showOptionDialog(Util.getActiveWindow(),
                                                                             Util.msg("import.store.error.generic", new Object[] { file.getName() }),
                                                                             Util.msg("warning"),
                                                                             JOptionPane.DEFAULT_OPTION,
                                                                             JOptionPane.WARNING_MESSAGE,
                                                                             null, options, options[0]);
                                        }
                                    } catch (Exception ex) {
                                        Util.reportException(ex);
                                        dialog.dispose();
                                        if (failAction != null)
                                            failAction.run();
                                        return;
                                    }
                                    // Any other result breaks out of the retry loop, and
                                    // processing of this file continues with the steps below.
                                    if (r == JOptionPane.NO_OPTION || r == JOptionPane.CANCEL_OPTION) {
                                        dialog.dispose();
                                        if (failAction != null)
                                            failAction.run();
                                        return;
                                    }
                                    else
                                        break;
                                }
                                fex.printStackTrace();
                            }
                            trys++;
                        }
                        // Add asset
                        site.addAsset(localFile);
                        // Only the first iteration's file is the same object as sf, so this block
                        // runs once, right after the catalog is saved.
                        if (file == sf) {
                            // This is the main catalog file.
                            // If the catalog or the store changed, the old images
                            // are replaced with freshly downloaded ones.
                            if (StoreManager.getInstance().reloadCatalog(true) != true) {
                                dialog.dispose();
                                if (failAction != null)
                                    failAction.run();
                                return;
                            }

                            // The previous timestamp is read here, before it is overwritten at the
                            // end of a successful run, so it can be compared with the freshly
                            // loaded one.
                            String oldTimeStamp = Preferences.get(Preferences.KEY_STORE_PUBLISH_TIMESTAMP);
                            String newTimeStamp = StoreManager.getInstance().getTimeStamp();
                            StoreCategory rootCategory = StoreManager.getInstance().getProducts();
                            // A catalog without a product tree gets the export message, while an
                            // empty tree gets the no-category warning. Either case ends the import
                            // before any image work.
                            if (rootCategory == null) {
                                String exportLink = getExportStoreLink();
                                JEditorPane msg = Util.createEditorPane(Util.msg("store.export.text", new Object[]{exportLink} ),
                                        UIManager.getFont("Label.font"));
                                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                        msg,
                                        Util.msg("warning"),
                                        JOptionPane.WARNING_MESSAGE) ;
                                dialog.dispose();
                                if (failAction != null)
                                    failAction.run();
                                return;
                            }
                            if (rootCategory.getChildCount() == 0) {
                                StoreManager.showNoCategoryWarning();
                                dialog.dispose();
                                if (failAction != null)
                                    failAction.run();
                                return;
                            }
                            ArrayList urlFiles = new ArrayList();
                            // The boolean result says whether the catalog contained the
                            // error-image marker, which triggers the warning shown below.
                            boolean reportTimeout = getAllCatalogImages(rootCategory,
                                                                        urlFiles
                                                   );
                            // Images are fetched again if any of these holds: the old timestamp is
                            // missing or empty, the new one is missing or empty, the saved store
                            // ID differs from the chosen store, the number of entries in the image
                            // folder differs from the number of image URLs, or the old timestamp
                            // sorts before the new one under String.compareTo. For example, a
                            // missing image folder gives getImageCount -1, which never equals a
                            // list size, so images are downloaded. When none of these holds, the
                            // loop simply ends after the catalog.
                            if ((oldTimeStamp == null)
                                || oldTimeStamp.equals("")
                                || newTimeStamp == null
                                || newTimeStamp.equals("")
                                || !Preferences.get(Preferences.KEY_SITE_STORE).equals(store.getStoreID())
                                || getImageCount() != urlFiles.size()
                                || oldTimeStamp.compareTo(newTimeStamp) < 0) {
                                // Old image files and their assets are removed before the new set
                                // is downloaded, so the folder holds only the current catalog's
                                // images.
                                cleanUpOldImages();
                                // Download the images too.
                                if (reportTimeout) {
                                    LabelInfo labelInfo = LabelInfo.parse(Util.msg("continue"));
                                    Object[] options = {labelInfo.getText(), Util.msg("cancel")};
                                    int result =
                                        JOptionPane.showOptionDialog(Util.getActiveWindow(),
                                                                     Util.msg("import.store.image.error"),
                                                                     Util.msg("warning"),
                                                                     JOptionPane.DEFAULT_OPTION,
                                                                     JOptionPane.WARNING_MESSAGE,
                                                                     null, options, options[0]);
                                    if (result == JOptionPane.NO_OPTION) {
                                        // Cancel.
                                        dialog.dispose();
                                        if (failAction != null)
                                            failAction.run();
                                        return;
                                    }
                                }
                                // Download all images.
                                files = new ServerFile[urlFiles.size()];
                                files = (ServerFile[]) urlFiles.toArray(files);
                                localPath = Site.STORE_IMAGE_PATH;
                                count = -1;
                                dialog.getProgressBar().setMaximum(files.length + 1);
                            }
                        }
                    }
                    catch (IOException ioex) {
                        ioex.printStackTrace();
                        try {
                            int result = JOptionPane.showConfirmDialog(dialog,
                                                                       Util.msg("import.error.generic", new Object[] {file.getURL()}),
                                                                       Util.msg("error"),
                                                                       JOptionPane.YES_NO_OPTION,
                                                                       JOptionPane.ERROR_MESSAGE);
                            if (result != JOptionPane.YES_OPTION) {
                                dialog.dispose();
                                if (failAction != null)
                                    failAction.run();
                                return;
                            }
                        }
                        catch (FilestoreException fex) {
                            Util.reportException(fex);
                            dialog.dispose();
                            if (failAction != null)
                                failAction.run();
                            return;
                        }
                    } catch (Exception ex) {
                        dialog.dispose();
                        if (failAction != null)
                            failAction.run();
                        Util.reportException(ex);
                        return;
                    }
                    // Advanced once per handled file, including files skipped after an error.
                    dialog.getProgressBar().setValue(++i);
                }


                //update the timestamp and merchant ID.
                Preferences.set(Preferences.KEY_SITE_STORE, store.getStoreID());
                Preferences.set(Preferences.KEY_STORE_USERNAME, Preferences.get(Preferences.KEY_USERNAME));
                Preferences.set(Preferences.KEY_SITE_STORE_WEBSITE, store.toString());
                
                // The timestamp is stored only when the reloaded catalog provides one; otherwise
                // the previous value stays.
                if(StoreManager.getInstance().getTimeStamp() != null)
                    Preferences.set(Preferences.KEY_STORE_PUBLISH_TIMESTAMP,
                                    StoreManager.getInstance().getTimeStamp()
                            );
                    
                // Page updates run on the event thread through invokeAndWait. Each open page has
                // its store elements refreshed, its element positions revalidated, and is marked
                // modified so the new data can be saved. All of this finishes before the
                // confirmation appears.
                Util.invokeAndWait(new Runnable() {
		    public void run() {
			Page[] pages = ApplicationFrame.getInstance().getOpenPages();
			for (int i=0; i<pages.length; i++) {
			    updateStoreElements(pages[i]);
			    pages[i].validateElementLocations();
			    pages[i].setModified(true);
			}
		    }
		});

                dialog.dispose();
                // Reports i, the number of files handled across the catalog and image passes.
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("import.confirmation.message",
                                                       new Object[] {new Integer(i)}),
                                              Util.msg("import.confirmation.title"),
                                              JOptionPane.INFORMATION_MESSAGE);

                // Refreshes the label now that a raw catalog exists locally.
                ImportStoreAction.this.setActionName();

                if (afterAction != null)
                    afterAction.run();

            } catch (Exception ex) {
                dialog.dispose();
                Util.reportException(ex);
                if (failAction != null)
                    failAction.run();
                return;
            } catch (Error er) {
                dialog.dispose();
                if (failAction != null)
                    failAction.run();
                throw er;
            }
        }
    }
		
    /**
     * Recursively refreshes store content inside a container; a null container is ignored. Tables
     * are walked cell by cell, columns by x and rows by y, and each non-null cell is updated and
     * then has its element positions revalidated. Other containers are recursed into,
     * StoreCustomElement instances reload their data through updateData, and any other element is
     * left untouched.
     */
    private void updateStoreElements(ElementContainer container) {
	if (container == null)
	    return;
	Element elements[] = container.getElements();
	for (int i=0; i<elements.length; i++) {
	    if (elements[i] instanceof TableElement) {
		TableElement table = (TableElement)elements[i];
		for (int x=0; x<table.getColumnCount(); x++) {
		    for (int y=0; y<table.getRowCount(); y++) {
			if (table.getTableCell(x, y) != null) {
			    updateStoreElements(table.getTableCell(x, y));
			    table.getTableCell(x, y).validateElementLocations();
			}
		    }
		}
	    } else if (elements[i] instanceof ElementContainer) {
		updateStoreElements((ElementContainer)elements[i]);
	    } else if (elements[i] instanceof StoreCustomElement) {
		((StoreCustomElement)elements[i]).updateData();
	    }
	}
    }

    /**
     * Starts the import on a new thread in the application thread group, so the event thread that
     * delivered the action is not blocked. The success callback may show an information dialog
     * with a help button and a do-not-show-again box. No failure callback is passed.
     */
    public void actionPerformed(ActionEvent e) {
        new Thread(ApplicationFrame.THREAD_GROUP, "ImportStore" ) {
            public void run() {
                importStore(new Runnable() {
                        // This action runs after the import succeeds.
                        public void run() {
                            // The dialog appears only while this preference is true; its value is
                            // written back at the end of this block.
                            if (Preferences.getBoolean(Preferences.KEY_SHOW_STORE_INSERT_INFO)) {
                                OptionPaneButton ok = new OptionPaneButton(Util.msg("ok"));
                                Object[] options = {ok, new OptionPaneHelpButton("merchant")};
                                JComponent content = new JPanel(new GridBagLayout());
                                LabelInfo labelInfo = LabelInfo.parse(Util.msg("do.not.show.dialog.again"));
                                JCheckBox checkBox = new JCheckBox(labelInfo.getText());
                                checkBox.setMnemonic(labelInfo.getMnemonic());
                                checkBox.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
                                checkBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 2, 0));
                                GridBagConstraints cs = new GridBagConstraints();
                                cs.gridwidth = GridBagConstraints.REMAINDER;
                                cs.anchor = GridBagConstraints.NORTHWEST;
                                content.add(Util.createEditorPane(Util.msg("store.after.import.message"),
                                        UIManager.getFont("Label.font")),
                                            cs);
                                content.add(checkBox, cs);
                    
                                // The application frame is asked for focus so the information
                                // dialog opens over it.
                                ApplicationFrame.getInstance().requestFocus();
                                JOptionPane.showOptionDialog(Util.getActiveWindow(),
                                                             content,
                                                             Util.msg("store.after.import.dialog.title"),
                                                             JOptionPane.YES_NO_CANCEL_OPTION,
                                                             JOptionPane.INFORMATION_MESSAGE,
                                                             null, options, ok);
                                // The checkbox is inverted when stored: ticking "do not show
                                // again" saves false, which skips the dialog on the next import.
                                Preferences.setBoolean(Preferences.KEY_SHOW_STORE_INSERT_INFO, !checkBox.isSelected());
                            }
                        }}, null);
            }}.start();
    }
    
    /**
     * Runs the full interactive import. It checks the connection and sign-in, confirms a change of
     * store user, ensures a site is open, lets the user choose a store, and then starts an
     * ImportThread behind a modal progress dialog. Either callback may be null. afterAction runs
     * after success, failAction on cancellation or failure of these checks.
     */
    public void importStore(final Runnable afterAction, final Runnable failAction) {
        final ApplicationFrame appFrame = ApplicationFrame.getInstance();
        final Runnable process = new Runnable() {
                public void run() {
                    // Context used only for the sign-in check below.
                    PublishContext context = PublishContext.createGeoCitiesContext();

                    if (appFrame.checkOnline(appFrame) &&
                        context.checkSignIn()) {

                        // Check existing user id with the store catalog,
                        // if the user is different ask the user to continue
                        if (StoreManager.getInstance().isRawStoreCatalogExists() && 
                            !Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) &&
                            !Preferences.get(Preferences.KEY_STORE_USERNAME).equals("")) {
                            if(!displayDifferentUserDialog()){
                                if (failAction != null)
                                    failAction.run();
                                return;
                            }
                        }

                        Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    // The download steps run only if a site is open; otherwise the
                                    // given no-site message is used.
                                    appFrame.ensureSiteOpened(appFrame, // check to make sure a site is open
                                                              new Runnable() {// This runnable executes if a site is open
                                                                      public void run() {
                                                                          Util.invokeAndWait(new Runnable() {
                                                                                  public void run() {
                                                                                      try {
                                                                                          ServerFile s = new ServerFile("@geocities/sitebuilder:/");
                                                                                          
                                                                                          ImportStoreChooserDialog choice = null;
                                                                                          // The chooser and progress dialog need an owner, so
                                                                                          // the active window is cast to Frame or Dialog
                                                                                          // depending on its type.
                                                                                          if (Util.getActiveWindow() instanceof Frame) {
                                                                                              choice = new ImportStoreChooserDialog((Frame)Util.getActiveWindow(), Util.msg("import.store.chooser.dialog.title"));
                                                                                          }
                                                                                          else {
                                                                                              choice = new ImportStoreChooserDialog((Dialog)Util.getActiveWindow(), Util.msg("import.store.chooser.dialog.title"));
                                                                                          }
                                                                                          
                                                                                          // A cancelled chooser or an empty selection runs
                                                                                          // failAction and starts no download.
                                                                                          if (!choice.getResult() || choice.getSelectedStore() == null) {
                                                                                              // Chooser canceled or no store selected
                                                                                              if (failAction != null)
                                                                                                  failAction.run();
                                                                                              return;
                                                                                          }
                                                                                          FilestoreFactory.WebSite store = choice.getSelectedStore();

                                                                                          Window window = Util.getActiveWindow();
                                                                                          ProgressDialog dialog;
                    
                                                                                          if (window instanceof Frame) {
                                                                                              dialog = new ProgressDialog((Frame)window, Util.msg("import.store.progress.message"));
                                                                                          }
                                                                                          else {
                                                                                              dialog = new ProgressDialog((Dialog)window, Util.msg("import.store.progress.message"));
                                                                                          }
                    
                                                                                          // The catalog location on the store server is built
                                                                                          // from the chosen store's ID.
                                                                                          ServerFile from = new ServerFile("@store:/" + store.getStoreID() + "/catalog.xml");
                                                                                          
                                                                                          
                                                                                          // Import product catalog
                                                                                          ImportThread t = new ImportThread(dialog,
                                                                                                                            Site.AUTO_PATH,
                                                                                                                            from,
                                                                                                                            afterAction,
                                                                                                                            failAction,
                                                                                                                            store);
                                                                                          // The thread starts before the dialog is shown,
                                                                                          // because setVisible blocks until the dialog is
                                                                                          // disposed.
                                                                                          t.start();
                    
                                                                                          //this will block
                                                                                          dialog.setVisible(true);
                                                                                          // Reached when the dialog closes. If the thread
                                                                                          // disposed it after finishing, the flag has no
                                                                                          // effect. If the user closed it, the thread stops
                                                                                          // before its next file.
                                                                                          t.die = true;

                                                                                      } catch (FilestoreException ex) {
                                                                                          // A FilestoreException raised while building the
                                                                                          // server paths or dialogs is reported here.
                                                                                          Util.reportException(ex);
                                                                                      }
                                                                                  }
                                                                              }
                                                                              );
                                                                      }}
                            , Util.msg("import.no.site.open.message") );

                        } });
                    } else {
                        // Being offline, or failing to sign in, runs failAction and skips the
                        // whole import.
                        if (failAction != null)
                            failAction.run();
                    }
                }};
        
        // Make sure this runs outside of the event thread
        if (SwingUtilities.isEventDispatchThread())
            new Thread(process).start();
        else
            process.run();
    }

    /**
     * Returns the fixed address of the store site that is inserted into the export message.
     */
    private static String getExportStoreLink() {
        return "http://store.yahoo.com";
    }
    /**
     * Shows a dialog that names the previously stored store user, and returns
     * DifferentWebsiteDialog's result. importStore treats false as the user declining to continue.
     */
    final boolean displayDifferentUserDialog() {
        JEditorPane msg = Util.createEditorPane(Util.msg("store.change.user.import.catalog", new Object[] { Preferences.get(Preferences.KEY_STORE_USERNAME) } ),
                UIManager.getFont("Label.font"));
        if(Util.getActiveWindow() instanceof Frame) {
            return DifferentWebsiteDialog.show((Frame)Util.getActiveWindow(),
                    msg,
                    Preferences.get(Preferences.KEY_STORE_USERNAME)
            );
        }
        else {
            return DifferentWebsiteDialog.show((Dialog)Util.getActiveWindow(),
                    msg,
                    Preferences.get(Preferences.KEY_STORE_USERNAME)
            );
        }
    }
    
    // Downloads the catalog from the previously selected store site.
    //
    // Returns the number of file downloaded
    public static int importStoreCatalog(ProgressDialog dialog) throws FilestoreException {

        // Uses the website already current in FilestoreFactory. Without a store ID it returns 0
        // and changes nothing.
        FilestoreFactory.WebSite store = FilestoreFactory.getCurrentWebSite();
        
        if (store.getStoreID() == null || store.getStoreID().equals("")) {
            return 0;
        }
        ApplicationFrame appFrame = ApplicationFrame.getInstance();
        Site site = appFrame.getActiveSite();

        // Unlike ImportThread, this path records the store details before downloading, so they are
        // saved even if the download is later abandoned.
        Preferences.set(Preferences.KEY_SITE_STORE, store.getStoreID());
        Preferences.set(Preferences.KEY_STORE_USERNAME, Preferences.get(Preferences.KEY_USERNAME));
        Preferences.set(Preferences.KEY_SITE_STORE_WEBSITE, store.toString());
    
        ServerFile from = new ServerFile("@store:/" + store.getStoreID() + "/catalog.xml");
                                                                                          
        // The caller's progress bar may already hold earlier work; catalog and image steps are
        // counted on top of its previous maximum.
        int oldMax = dialog.getProgressBar().getMaximum();
        String localPath = Site.AUTO_PATH;
        ServerFile[] files = {from};
                
        for (int count = 0; count < files.length; count++) {
            ServerFile file = files[count];
            try {
                //now write to local directory, overwriting asset
                String fileName = file.getName();
                if (!fileName.startsWith("/"))
                    fileName = "/" + fileName;
                
                fileName = localPath + fileName;
                // Sometimes the asset is missing from the file ... that's ok,
                // we are about to fill it in.
                Asset eindex = site.getAsset(fileName);
                
                dialog.getMessage().setText(file.getName());
                File localFile =
                    new File(site.getLocalPath(), Util.changestr("/", fileName, File.separator));
                
                //Create all parent directories
                createDir(site, localFile.getParentFile());
                
                // Same retry scheme as ImportThread: up to three attempts, with a prompt on the
                // third failure, and an immediate stop on permission denied.
                int trys = 0;
                while (true) {
                    try {
                        InputStream in = file.getInputStream();
                        try {
                            OutputStream out = new FileOutputStream(localFile);
                            try {
                                Util.send(in, out);
                            } finally {
                                out.close();
                            }
                        } finally {
                            in.close();
                        }
                        break;
                    } catch (FilestoreException fex) {
                        if (fex.getResultCode() == ServerFile.RESULT_PERMISSION_DENIED) {
                            String exportLink = getExportStoreLink();
                            JEditorPane msg = Util.createEditorPane(Util.msg("store.export.text", new Object[] { exportLink } ),
                                    UIManager.getFont("Label.font"));
                            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                          msg,
                                                          Util.msg("warning"),
                                                          JOptionPane.WARNING_MESSAGE);
                            dialog.dispose();
                            // Returning count gives the index of the failing file within the
                            // current array, which is 0 when the catalog itself fails.
                            return count;
                        } 
                        if (trys == 2) {
                            // Give user option to continue/cancel.
                            int r;
                            if (file == from) {
                                // Fatal error, the download of the top URL failed
                                JOptionPane.showMessageDialog(dialog,
                                                              Util.msg("import.store.catalog.error"),
                                                              Util.msg("error"),
                                                              JOptionPane.ERROR_MESSAGE);
                                r = JOptionPane.CANCEL_OPTION;
                            }
                            else {
                                LabelInfo labelInfo = LabelInfo.parse(Util.msg("continue"));
                                Object[] options = {labelInfo.getText(), Util.msg("cancel")};
                                r = JOptionPane.showOptionDialog(Util.getActiveWindow(),
                                                                 Util.msg("import.store.error.generic", new Object[] { file.getName() }),
                                                                 Util.msg("warning"),
                                                                 JOptionPane.DEFAULT_OPTION,
                                                                 JOptionPane.WARNING_MESSAGE,
                                                                 null, options, options[0]);
                            }
                            if (r == JOptionPane.NO_OPTION || r == JOptionPane.CANCEL_OPTION) {
                                dialog.dispose();
                                return count;
                            }
                            else
                                break;
                        }
                    }
                    trys++;
                }
                // Add asset
                site.addAsset(localFile);
                // Runs once, for the catalog file. Here the catalog is reloaded with false, its
                // result is not checked, and old images are deleted without any timestamp
                // comparison.
                if (file == from) {
                    // This is the main catalog file.  Now we download the images
                    // as we load them.

                    StoreManager.getInstance().reloadCatalog(false);
                    cleanUpOldImages();
                    StoreCategory rootCategory = StoreManager.getInstance().getProducts();
                    // A missing product tree stops after the catalog; count is 0 at this point, so
                    // 0 is returned.
                    if (rootCategory == null) {
                        dialog.dispose();
                        return count;
                    } else {
                        ArrayList urlFiles = new ArrayList();
                        boolean reportTimeout = getAllCatalogImages(rootCategory,
                                                                    urlFiles
                                               );
                        // Only Cancel (index 1, equal to NO_OPTION) stops here, returning 0.
                        // Otherwise every collected image is downloaded.
                        if (reportTimeout) {
                            LabelInfo labelInfo = LabelInfo.parse(Util.msg("continue"));
                            Object[] options = {labelInfo.getText(), Util.msg("cancel")};
                            int result =
                                JOptionPane.showOptionDialog(Util.getActiveWindow(),
                                                             Util.msg("import.store.image.error"),
                                                             Util.msg("warning"),
                                                             JOptionPane.DEFAULT_OPTION,
                                                             JOptionPane.WARNING_MESSAGE,
                                                             null, options, options[0]);
                            if (result == JOptionPane.NO_OPTION) {
                                // Cancel.
                                dialog.dispose();
                                return count;
                            }
                        }
                        // Download all images.
                        files = new ServerFile[urlFiles.size()];
                        files = (ServerFile[]) urlFiles.toArray(files);
                        localPath = Site.STORE_IMAGE_PATH;
                        // Restarts the loop at index 0 over the images, and extends the maximum to
                        // oldMax plus image count plus one.
                        count = -1;
                        dialog.getProgressBar().setMaximum(oldMax + files.length + 1);
                    }
                }
            }
            catch (IOException ioex) {
                // Stop at the first failed download
                return count;
            }
            // With images loaded, the catalog pass ends with count at -1 and sets the value to
            // oldMax - 1. Image k then sets oldMax + k; for example, 3 images give oldMax,
            // oldMax+1 and oldMax+2 against a maximum of oldMax+4.
            dialog.getProgressBar().setValue(oldMax + count);
        }
        
        //update the timestamp
        if (StoreManager.getInstance().getTimeStamp() != null) {
            Preferences.set(Preferences.KEY_STORE_PUBLISH_TIMESTAMP,
                            StoreManager.getInstance().getTimeStamp()
                    );
        }
        // Counts the images plus the catalog: 3 images return 4.
        return files.length + 1;
    }
    
    /**
     * Deletes every LocalAsset listed under the store image folder, both the file on disk and its
     * site asset entry. Entries of other types are left as they are, and nothing happens unless
     * that folder is a LocalDirectoryAsset.
     */
    private static void cleanUpOldImages() {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // There appears to be a directory of images, delete them all.
        Asset e = site.getAsset(Site.STORE_IMAGE_PATH);
        if (e instanceof LocalDirectoryAsset) {
            LocalDirectoryAsset d = (LocalDirectoryAsset) e;
            RelativePathAsset[] images = d.list();
            for (int t=0; t<images.length; t++) {
                if (images[t] instanceof LocalAsset) {
                    ((LocalAsset)images[t]).getLocalPath().delete();
                    site.removeAsset(images[t]);
                }
            }
        }
    }
    
    private static boolean getAllCatalogImages(StoreCategory cat, ArrayList result) {
        String[] urls = cat.getAllImages();
        boolean reportTimeout = false;
        for (int t = 0; t < urls.length; t++) {
            try {
                if(urls[t].equals(Util.msg("store.error.image"))) {
                    if (!reportTimeout) {
                        reportTimeout = true;
                        result.add(new ServerFile("@url:/" + Util.msg("store.image.url") + urls[t]));
                    }
                }
                else {
                    result.add(new ServerFile("@url:/" + urls[t]));                    
                }
            } catch (FilestoreException fex) {
                fex.printStackTrace();
            }
        }
        return reportTimeout;
    }
    
    /**
     * Counts the entries, files and subfolders alike, that are present on disk in the site's store
     * image folder. It returns -1 when the folder is missing or is not a directory, so the
     * comparison in ImportThread then always calls for a download.
     */
    private int getImageCount() {
        File f = new File(ApplicationFrame.getInstance().getActiveSite().getLocalPath(), Site.STORE_IMAGE_PATH);
        if(f.exists() && f.isDirectory()) {
            return f.listFiles().length;
        }
        return -1;
    }
    
}
