/*
 * Imports files from a GeoCities site folder into the open local site. importSite may show a
 * warning first, then checks that the user is online and signed in, that a site is open and that
 * all pages are saved. It then lets the user pick a remote folder and a local target, starts an
 * ImportThread and shows a modal ProgressDialog. The thread lists the remote folder, copies each
 * file to disk and registers it with the site through createDir and addAsset, then re-imports and
 * republishes each page. When the dialog closes, control returns to importSite, which sets the
 * thread's die flag so the copy loop stops before its next file.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ImportDirectoryChooserDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalAsset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/*
** The ImportSiteAction action class is responsible for importing a
** site from geocities.
*/

public class ImportSiteAction extends AbstractAction {

    public ImportSiteAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Creates dir and any missing ancestors, parent first through recursion, and registers each
     * new folder with the site through addAsset. An existing folder ends the recursion, so folders
     * already on disk are not added again. Example: if only /site exists, createDir(/site/a/b)
     * makes and adds /site/a, then /site/a/b.
     */
    public static void createDir (Site site, File dir) {
	if (dir.exists()) {
            return;
	}

	createDir(site, dir.getParentFile());
	dir.mkdir();
	site.addAsset(dir); 
    }

    public void actionPerformed(ActionEvent e) {
        // Menu and toolbar entry point, with nothing to run after the import.
        importSite(null);
    }

    /**
    * Beginning of the import.  At the end of import, call "afterAction".
    */
    public void importSite(final Runnable afterAction) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        boolean showImportWarning = Preferences.getBoolean(
                Preferences.KEY_SHOW_IMPORT_WARNING);
        // The warning appears only while the preference is set, and ticking the check box turns it
        // off for later imports.
        if (showImportWarning) {
            final OptionPaneButton okButton =
                    new OptionPaneButton(Util.msg("ok"));
            Object[] buttons = new Object[] {
                    okButton,
                    new OptionPaneButton(Util.msg("cancel")),
                    new OptionPaneHelpButton("context.import.warning")
            };
            JComponent message = new JPanel(new BorderLayout());
            message.add(new JLabel(Util.msg("import.site.warning")));
            LabelInfo labelInfo =
                    LabelInfo.parse(Util.msg("do.not.show.warning.again"));
            JCheckBox doNotShowAgain = new JCheckBox(labelInfo.getText());
            doNotShowAgain.setMnemonic(labelInfo.getMnemonic());
            doNotShowAgain.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            doNotShowAgain.setBorder(BorderFactory.createEmptyBorder(10, 0, 2, 0));
            message.add(doNotShowAgain, BorderLayout.SOUTH);
            // Because buttons are passed as objects, the result is the index of the pressed
            // button. OK_OPTION (0) therefore matches okButton, the first entry, and closing the
            // window gives CLOSED_OPTION (-1).
            int result = JOptionPane.showOptionDialog(
                    applicationFrame,
                    message,
                    Util.msg("warning"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    buttons,
                    okButton);
            // Any result other than the OK index, including a closed window, leaves without
            // storing the check box choice.
            if (result != JOptionPane.OK_OPTION) {
                // Cancel
                return;
            }
            Preferences.setBoolean(Preferences.KEY_SHOW_IMPORT_WARNING,
                                   !doNotShowAgain.isSelected());
        }
        // Being online and signed in are both checked before any site or page state is touched,
        // and if either check fails nothing further happens.
        final PublishContext remoteContext = PublishContext.createGeoCitiesContext();
        if (applicationFrame.checkOnline(applicationFrame) &&
            remoteContext.checkSignIn()) {
            // Each stage runs only when the one before succeeds. ensureSiteOpened gets the message
            // key for the no-site case, and the inner block runs through Util.invokeAndWait and
            // checkAllPagesSaved before the chooser opens.
            applicationFrame.ensureSiteOpened(applicationFrame, new Runnable() {
                public void run() {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            applicationFrame.checkAllPagesSaved(applicationFrame, new Runnable() {
                                public void run() {
                                    try {
                                        // Root the chooser browses from. Creating it or the
                                        // chooser can throw FilestoreException, which is reported
                                        // and ends the action.
                                        ServerFile root = new ServerFile("@geocities/sitebuilder:/");

                                        ImportDirectoryChooserDialog chooser = new ImportDirectoryChooserDialog(applicationFrame, "Import Site","/", root, "");
                     // show local file chooser window here to get local dir
                                        chooser.setVisible(true);

                                        // The thread is started only when the chooser returns
                                        // true.
                                        if (chooser.getResult() != false){
                                             ProgressDialog progressDialog = new ProgressDialog();
                                             ImportThread importThread = new ImportThread(progressDialog, chooser.getSelectedLocalPath(), chooser.getSelectedRemotePath(), afterAction);
                                             importThread.start();
                                             // The thread starts before the modal dialog is shown.
                                             // setVisible blocks until the dialog is disposed,
                                             // either by Cancel or by the thread itself.
                                             progressDialog.setVisible(true);
                                             // The flag is set once the dialog has closed. The
                                             // thread checks it before each file, so after Cancel
                                             // it finishes the current file and then stops without
                                             // running afterAction.
                                             importThread.die = true;
                                        }
                                    } catch (FilestoreException ex) {
                                        Util.reportException(ex);
                                    }
                                }
                            });
                        }
                    });
                }
            }, Util.msg("import.no.site.open.message"));
        }
    }

    /**
     * This class shows a dialog while an import is going on.
     */ 
    class ProgressDialog extends ModalDialog {

        JProgressBar progressBar;
        JLabel message;

        /**
         * Stacks a title label, the progress bar, a one-line status label and a Cancel button in a
         * single column; REMAINDER puts each on its own row.
         */
        public ProgressDialog() {
            super(ApplicationFrame.getInstance(), Util.msg("import.progress.title"));
            setResizable(false);
            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            JLabel label = new JLabel(Util.msg("import.progress.message"));
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(6, 6, 6, 6);
            p.add(label, c);
            // This 0..100 range is replaced by the file count once the thread has listed the
            // files.
            progressBar = new JProgressBar(0, 100);
            c.insets = new Insets(3, 6, 0, 6);
            c.fill = GridBagConstraints.BOTH;
            p.add(progressBar, c);

            // A single space rather than empty text gives the label the preferred height of one
            // text line.
            message = new JLabel(" ");
            c.insets = new Insets(3, 6, 3, 6);
            message.setMinimumSize(new Dimension(250,
                message.getPreferredSize().height));  // don't shrink the dialog
                                                      // to rid the extra space
            message.setPreferredSize(message.getMinimumSize());
            // Minimum, preferred and maximum size share the 250-pixel width, so the long file
            // paths shown during import cannot widen the dialog.
            message.setMaximumSize(message.getMinimumSize());
            p.add(message, c);

            JButton cancel = new JButton(Util.msg("cancel"));
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Disposing ends the modal setVisible call in importSite, which then raises
                    // the thread's die flag.
                    dispose();
                }
            });
            c.insets = new Insets(12, 6, 6, 6);
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            p.add(cancel, c);
            getContentPane().add(p);
        }

        /**
         * Moves focus to the progress bar each time the dialog is shown.
         */
        public void setVisible(boolean visible) {
            if (visible) {
                progressBar.requestFocus();
            }
            super.setVisible(visible);
        }
    }

    /**
     * Does the copying off the event thread. Its fields are fixed at construction, except
     * localPath, which run trims, and die.
     */
    class ImportThread extends Thread {

        private ProgressDialog dialog;
        private String localPath;
        private ServerFile  remotePath;
        private Runnable afterAction;

        /**
         * Written by the event thread after the progress dialog closes and read by run before each
         * file. It is volatile so the worker sees the write.
         */
        volatile boolean die;

        public ImportThread(ProgressDialog dialog, String localPath,
                            ServerFile remotePath, Runnable afterAction) {
            this.dialog = dialog;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.afterAction = afterAction;
        }

        public void run() {
            try {
                dialog.message.setText(Util.msg("import.progress.wait"));
                 
                final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
                PublishContext localContext = PublishContext.createLocalContext();
                // Once the user picks Yes to all, later existing files are overwritten without
                // asking.
                boolean yesToAll = false;
                Site site = applicationFrame.getActiveSite();
                ServerFile root = remotePath;

                ServerFile files[];
                try {
                    // If listing fails, the user sees a server error, the dialog closes and
                    // afterAction is not run.
                    files = root.list(true);
                }
                catch (FilestoreException e) {
                    e.printStackTrace();
   
                    JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("server.error.message"),Util.msg("server.error.title"),JOptionPane.ERROR_MESSAGE);
                    dialog.dispose();
                    return;
                }
                // Non-HTML files sort first, so every other file is on disk before any page is
                // re-imported and published. Example: /index.html, /pics/b.gif and /a.css sort as
                // /a.css, /pics/b.gif, /index.html. Comparison ignores case, so two paths that
                // differ only in case compare equal and the set keeps just the first.
                SortedSet<ServerFile> sortedFiles = new TreeSet<ServerFile>(new Comparator<ServerFile>() {
                    public int compare(ServerFile o1, ServerFile o2) {
                        String path1 = o1.getPath().toLowerCase();
                        String path2 = o2.getPath().toLowerCase();

                        boolean html1 = path1.endsWith(".html") || path1.endsWith(".htm");
                        boolean html2 = path2.endsWith(".html") || path2.endsWith(".htm");

                        // non-HTML files sort before HTML files,
                        // each group by path

                        if (html1 != html2) {
                            return (html1 ? 1 : -1);
                        }
                        return path1.compareTo(path2);
                    }
                });
                for (int i = 0; i < files.length; i++) {
                    files[i].getPath();
                    try {
                        // Only entries whose type is 1 are imported. A failing type lookup is
                        // reported and that entry is left out.
                        if (files[i].getType() == 1) {
                            sortedFiles.add(files[i]);
                        }
                    } catch (IOException e) {
                        Util.reportException(e);
                    }
                }
                // One progress step per kept file.
                dialog.progressBar.setMaximum(sortedFiles.size());

                int imported = 0;
                // Trims one trailing slash, so joining it with a relative path that starts with
                // "/" gives a single slash.
                if (localPath.endsWith("/")){
                    localPath = localPath.substring(0,localPath.length()-1);
                }

                for (Iterator i = sortedFiles.iterator(); i.hasNext(); ) {
                    ServerFile file = (ServerFile)i.next();
                    try {
                        // Checked first, so a cancel takes effect before the next file is touched.
                        if (die) {
                            dialog.dispose();
                            return;
                        }
                        // Maps the remote path onto the local target. Example: root /home, file
                        // /home/img/a.gif and localPath /mysite give /img/a.gif, then
                        // /mysite/img/a.gif. With root /home/ the cut leaves img/a.gif and the
                        // slash is added back.
                        String relativePath = file.getPath().substring(
                            root.getPath().length());
                        if (!relativePath.startsWith("/")) {
                            relativePath = "/" + relativePath;
                        }
                        relativePath = localPath + relativePath;

                        RelativePathAsset asset = site.getAsset(relativePath);
                        // Paths already held by a VirtualLocalAsset are skipped and not counted.
                        if (asset != null && asset instanceof VirtualLocalAsset) {
                            continue;
                        }
                        dialog.message.setText(relativePath);
                        URL url = file.getURL();
                        // The site-relative path, passed through Util.changestr with the platform
                        // separator, is resolved under the site's local folder.
                        File localFile = new File(site.getLocalPath(), Util.changestr("/", relativePath, File.separator));
                        // Button indices are 0 Yes, 1 Yes to all, 2 No and 3 Cancel, with No as
                        // the default. Yes overwrites this file only, and No skips it without
                        // counting. Cancel, or closing the window (-1), ends the import without
                        // afterAction.
                        if (localFile.exists() && !yesToAll) {
                            final OptionPaneButton noButton =
                                    new OptionPaneButton(Util.msg("no.mnemonic"));
                            int result = JOptionPane.showOptionDialog(dialog,
                                    Util.msg("save.as.file.exists",
                                            new Object[] {localFile}),
                                    Util.msg("warning"),
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE,
                                    null,
                                    new Object[] {
                                            new OptionPaneButton(Util.msg("yes.mnemonic")),
                                            new OptionPaneButton(Util.msg("yes.to.all.mnemonic")),
                                            noButton,
                                            new OptionPaneButton(Util.msg("cancel"))
                                    },
                                    noButton);
                            if (result == 1) {
                                yesToAll = true;
                            } else if (result == 2) {
                                // No
                                continue;
                            } else if (result != 0) {
                                // Cancel
                                dialog.dispose();
                                return;
                            }
                        }
                        // Parent folders are created and registered before the file is opened for
                        // writing.
                        createDir(site, localFile.getParentFile());
                        // Up to three attempts. After a failed copy both streams are closed, and
                        // with retry at 0 or 1 the file is reopened and the copy starts again. A
                        // third failure rethrows to the per-file IOException handler below.
                        int retry = 0;
                        while (true) {
                            OutputStream out = new FileOutputStream(localFile);
                            InputStream in = null;
                            try {
                                in = file.getInputStream();
                                Util.send(in, out);
                                in.close();
                                out.close();
                            } catch (IOException e) {
                                try {
                                    if (in != null) {
                                        in.close();
                                    }
                                } catch (IOException ignored) {}
                                try {
                                    out.close();
                                } catch (IOException ignored) {}
                                if (retry == 2) {
                                    throw e;
                                }
                                e.printStackTrace();
                                retry++;
                                continue;
                            }
                            break;
                        }
                        // The file is registered first, so getLocalAsset can return its asset and
                        // tell whether it is a page.
                        site.addAsset(localFile);
                        Asset importedAsset = site.getLocalAsset(localFile);

                        // Only pages are re-imported and published; other files are done once
                        // copied.
                        if (importedAsset instanceof PageAsset) {
                            final PageAsset pageAsset = (PageAsset) importedAsset;
                            final boolean open = pageAsset.isOpen();
                            // An open page is removed from the window on the event thread before
                            // its file is rewritten. The newly imported page is added back
                            // afterwards.
                            if (open) {
                                final Page page = pageAsset.getPage(false, false, dialog);
                                assert page.isDisplayable() : "pageAsset is open, but pageAsset.getPage() did not return displayable page";
                                assert page.isOpen() : "pageAsset is open, but pageAsset.getPage() did not return open page";
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        applicationFrame.removePage(page);
                                    }
                                });
                            }
                            // Parses the copied HTML with a GeoCities import context built from
                            // the local target and the remote folder's local path, using the
                            // file's URL. A null page aborts the whole import without afterAction.
                            Page page = Importer.process(
                                    ImportContext.createGeoCitiesContext(
                                            localPath,
                                            remotePath.getLocalPath()),
                                    pageAsset.getLocalPath().getName(),
                                    new FileReader(pageAsset.getLocalPath()),
                                    url, false, false, false, dialog);
                            if (page == null) {
                                dialog.dispose();
                                return;
                            }
                            page.setPageAsset(pageAsset); 
                            if (open) {
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        applicationFrame.addPage(page);
                                    }
                                });
                            }
                            
                            // Publishing repeats while reportSaveException asks for a retry after
                            // an IOException.
                            boolean retryPublish;
                            do {
                                retryPublish = false;
                                Writer htmlOut = null;
                                            try {
                                                // A page that is not on screen gets dummy peers for
                                                // publishing and thumbnailing, and they are removed
                                                // afterwards.
                                                if (!page.isDisplayable()){
                                                 Util.createDummyPeers(page);
                                                }
                                                try {
                                                    // The page is rendered into memory first, so the
                                                    // file on disk is overwritten only once publishing
                                                    // has succeeded. An OverlapException is printed and
                                                    // leaves the copied file unchanged, and a thumbnail
                                                    // is still made.
                                                    StringWriter buffer = new StringWriter();
                                                    PublishingEngine.publishPage(localContext,
                                                                                page,
                                                                                buffer);
                                                    htmlOut = new FileWriter(localFile);
                                                    htmlOut.write(buffer.toString());
                                                    htmlOut.close();
                                                } catch (OverlapException e) {
                                                    e.printStackTrace();
                                                }
                                                // To make the thumbnail, Page must be published as if for
                                                // local viewing.
                                                SavePageAction.createThumbnail(page);
                                                Util.removeDummyPeers(page);                                                

                                            } catch (IOException e) {
                                                retryPublish = SavePageAction.reportSaveException(
                                                        dialog,
                                                        localFile.toString(),
                                                        e);
                                            } finally {
                                                // Closes the writer when an exception struck between
                                                // opening it and the close inside the try.
                                                try {
                                                    if (htmlOut != null) {
                                                        htmlOut.close();
                                                    }
                                                } catch (IOException e) {}
                                            }
                                } while (retryPublish);
                            }
                        } catch (IOException e) {
                            // An I/O failure on a file asks OK or Cancel. OK moves to the next
                            // file without counting this one. Cancel, or a failure getting the
                            // file's URL for the message, ends the import without afterAction.
                            System.err.println("Import Error:");
                            e.printStackTrace();
                            try {
                                if (JOptionPane.showConfirmDialog(dialog,Util.msg("import.error.generic",new Object[] {file.getURL()}) , Util.msg("error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION) {
                                    dialog.dispose();
                                    return;
                                }
                            } catch (FilestoreException f) {
                                Util.reportException(f);
                                dialog.dispose();
                                return;
                            }
                            continue;
                        } catch (Exception e) {
                             // Other exceptions close the progress dialog and are reported. The
                             // loop then carries on and counts the file.
                             dialog.dispose();
                             Util.reportException(e);
                        }
                        // Counts handled files and leaves out skipped ones. Example: 10 kept files
                        // with 2 answered No report 8.
                        dialog.progressBar.setValue(++imported);
                         }
                         // Reached only when the loop runs to its end. afterAction runs here on
                         // this worker thread, not on the event thread.
                         JOptionPane.showMessageDialog(dialog,
                             Util.msg("import.confirmation.message",
                                 new Object[] {new Integer(imported)}),
                                 Util.msg("import.confirmation.title"),
                                     JOptionPane.INFORMATION_MESSAGE);
                         dialog.dispose();
                         if (afterAction != null) {
                             afterAction.run();
                         }
                         return;
                } catch (Exception e) {
                         dialog.dispose();
                         Util.reportException(e);
                } catch (Error e) {
                         dialog.dispose();
                         throw e;
                }                                
            }

    }

}
