/*
 * Runs a site import from GeoCities in two phases: importSite(Runnable) shows the warning and
 * sign-in and store-account checks, then, on the event thread, makes sure a site is open and lets
 * the user pick a local and a remote directory. importSite(String, ServerFile, Runnable) then
 * starts an ImportThread behind a ProgressDialog. The thread downloads every plain file under the
 * remote directory into the active site, rebuilds navbar thumbnails, and re-parses and republishes
 * HTML pages. It can also pull in the store catalog when an imported page holds store elements.
 * The dialog and the thread share the volatile die flag, which the dialog side sets once show
 * returns.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.DifferentWebsiteDialog;
import com.yahoo.sitebuilder.dialogs.ImportDirectoryChooserDialog;
import com.yahoo.sitebuilder.dialogs.ProgressDialog;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreViewCartElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalAsset;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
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
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Site Action for importing a web site.
 */
public class ImportSiteAction extends AbstractAction {
	
	/**
	 * Creates a new ImportSiteAction for the specified window.
	 */
	public ImportSiteAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	
	/**
	 * Creates the given directory if it does not exist; also creates any parent directories as needed.
	 */
	public static void createDir(Site site, java.io.File f) {
		// Recursion creates the missing ancestors first, so mkdir always runs with an existing
		// parent. Each newly created directory is registered with the site, from the outermost
		// down; a directory that already exists stops the recursion and is not registered again.
		if (f.exists()) return;
		createDir(site, f.getParentFile());
		f.mkdir();
		site.addAsset(f);
	}
	
	/**
	 * Runs the import off the event thread, in the application's thread group, with no
	 * after-action.
	 */
	public void actionPerformed(ActionEvent e) {
		new Thread(ApplicationFrame.THREAD_GROUP, "ImportSite") {
			public void run() {
				importSite(null);
			}
		}.start();
	}

	/**
	 * Blocks in dialog.show() while the worker thread runs, then sets die so that the worker, if
	 * it is still going, stops at its next per-file check.
	 */
	public void importSite(String localPath, final ServerFile remotePath, final Runnable afterAction) {
		Window activeWindow = Util.getActiveWindow();
		// The progress dialog is owned by the active window, which is cast to Dialog whenever it
		// is not a Frame.
		ProgressDialog dialog = (activeWindow instanceof Frame) ? new ProgressDialog((Frame)activeWindow) : new ProgressDialog((Dialog)activeWindow);
		ImportThread thread = new ImportThread(dialog, localPath, remotePath, afterAction);
		thread.start();
		dialog.show();
		thread.die = true;
	}

	/**
	 * Shows a warning about the import, then shows the 'import site'
	 * dialog.
	 * @param afterAction Is run after a successful import.
	 */
	public void importSite(final Runnable afterAction) {
		// Gates run in order: the optional warning, the online check, sign-in, then the
		// store-account check; any refusal returns before anything is scheduled on the event
		// thread.
		final ApplicationFrame frame = ApplicationFrame.getInstance();
		OptionPaneButton importButton;
		Object[] options;
		
		if (Preferences.getBoolean(Preferences.KEY_SHOW_IMPORT_WARNING)) {
			importButton = new OptionPaneButton(Util.msg("ok"));
			options = new Object[] {
				importButton,
				new OptionPaneButton(Util.msg("cancel")),
				new OptionPaneHelpButton("context.import.warning")
				};

			JPanel msgPane = new JPanel(new BorderLayout());
			msgPane.add(new JLabel(Util.msg("import.site.warning")));
			LabelInfo cbInfo = LabelInfo.parse(Util.msg("do.not.show.warning.again"));
			JCheckBox cb = new JCheckBox(cbInfo.getText());
			cb.setMnemonic(cbInfo.getMnemonic());
			cb.setDisplayedMnemonicIndex(cbInfo.getMnemonicIndex());
			cb.setBorder(BorderFactory.createEmptyBorder(10, 0, 2, 0));
			msgPane.add(cb, BorderLayout.SOUTH);
			
			int response = JOptionPane.showOptionDialog(
				frame,
				msgPane,
				Util.msg("warning"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				importButton);
			// The OK button is option 0, which equals YES_OPTION; Cancel, Help or closing the
			// dialog gives another value and ends the import.
			if (response != JOptionPane.YES_OPTION) {
				return;
			}
			
			// Saved only after OK, as the inverse of the checkbox, so a ticked box turns the
			// warning off for later imports.
			Preferences.setBoolean(Preferences.KEY_SHOW_IMPORT_WARNING, !cb.isSelected());
		}
		
		final PublishContext ctx = PublishContext.createGeoCitiesContext();
		if (!frame.checkOnline(frame)) return;
		if (!ctx.checkSignIn()) return;
		// Asks for confirmation only when a raw store catalog exists and a non-empty store
		// username differs from the signed-in username; declining ends the import.
		if (StoreManager.getInstance().isRawStoreCatalogExists() && !Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) && !Preferences.get(Preferences.KEY_STORE_USERNAME).equals("")) {
			String username = Preferences.get(Preferences.KEY_STORE_USERNAME);
			JEditorPane text = Util.createEditorPane(Util.msg("store.change.user.import.site", new Object[] {username}), UIManager.getFont("Label.font"));
			if (!DifferentWebsiteDialog.show(ApplicationFrame.getInstance(), text, Preferences.get(Preferences.KEY_STORE_USERNAME))) {
				return;
			}
		}
		
		// Continue on the event thread: make sure a site is open, then let the user
		// choose the directories to import.
		Runnable handle404_continueImport = new Runnable() {
			public void run() {
				Runnable continueImport = new Runnable() {
					public void run() {
						Util.invokeAndWait(new Runnable() {
							public void run() {
								frame.checkAllPagesSaved(frame,
									new Runnable() {
										public void run() {
											try {
												/*
												 * There are two paths below because the import dialog has two directory chooser widgets,
												 * one for a local directory, one for the remote (GeoCities) directory.
												 */

												// Get location to import into from site, if it exists. If not,
												// default it to the root directory.
												ServerFile serverRoot = new ServerFile("@geocities/sitebuilder:/");
												// The last local path is reused only if it still
												// names a LocalDirectoryAsset in the active site;
												// otherwise the chooser starts at "/".
												String localPath = Preferences.get(Preferences.KEY_LAST_IMPORT_LOCAL_PATH);
												Asset asset = frame.getActiveSite().getAsset(localPath);
												if (asset == null || !(asset instanceof LocalDirectoryAsset)) {
													localPath = "/";
												}
													// now try for remote path
													String remoteFilePath = Preferences.get(Preferences.KEY_LAST_IMPORT_REMOTE_PATH);
													ServerFile serverPath = serverRoot;
													try {
													// A remote path that cannot be built, or (below) one
													// that does not exist on the server, makes the
													// chooser start at the server root with an empty
													// relative path.
													serverPath = new ServerFile(serverRoot, remoteFilePath);
												} catch (Exception e) {
													remoteFilePath = "";
												}

												// if serverPath doesn't exist, default to root
												if (!serverPath.exists()) {
													serverPath = serverRoot;
													remoteFilePath = "";
												}
												ImportDirectoryChooserDialog dialog = new ImportDirectoryChooserDialog(
													frame,
													Util.msg("import.directory.chooser.title"),
													localPath,
													serverRoot,
													remoteFilePath
												);
												dialog.setVisible(true);

												// Only a confirmed choice starts the import; the
												// chosen paths are saved to preferences after that
												// call returns.
												if (dialog.getResult()) {
													ImportSiteAction.this.importSite(dialog.getSelectedLocalPath(), dialog.getSelectedRemotePath(), afterAction);
													Preferences.set(Preferences.KEY_LAST_IMPORT_LOCAL_PATH, dialog.getSelectedLocalPath());
													// The remote path is stored without its first
													// character, so "/docs" is saved as "docs", which is
													// the relative form passed back into new
													// ServerFile(serverRoot, ...).
													Preferences.set(Preferences.KEY_LAST_IMPORT_REMOTE_PATH, dialog.getSelectedRemotePath().getLocalPath().substring(1));
												}
											} catch (FilestoreException fse) {
												Util.reportException(fse);
											}
										}
									}
								);
							}
						});
					}
				};
				
				if (frame.getActiveSite() == null) {
					// no current site being edited....ask if they want to create a site or just open an existing one to replace it.
					OptionPaneButton createButton = new OptionPaneButton(Util.msg("no.site.create.new"));
					Object[] options = new Object[] {
							createButton,
							new OptionPaneButton(Util.msg("no.site.open.existing")),
							new OptionPaneButton(Util.msg("cancel.mnemonic")),
							new OptionPaneHelpButton("context.no.site.open.warning")
						};
					
					int result = JOptionPane.showOptionDialog(
						frame,
						Util.msg("import.no.site.open.message"),
						Util.msg("no.site.title"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						createButton
					);
					
					// The create button is option 0 and the open button option 1; both continue
					// the import once the new or opened site is ready, and any other choice drops
					// it.
					if (result == JOptionPane.YES_OPTION) {
						((NewSiteAction)Util.getAction(ApplicationFrame.getInstance(), "newSite")).newSiteOld(null, null, continueImport);
					} else if (result == JOptionPane.NO_OPTION) {
						((OpenSiteAction)Util.getAction(ApplicationFrame.getInstance(), "openSite")).openSite(continueImport, false);
					}
				} else {
					continueImport.run();
				}
			}
		};
		
		// The site check and directory chooser run later on the event thread, after this method
		// has returned to the calling thread.
		SwingUtilities.invokeLater(handle404_continueImport);
	}
	
	/**
	 * Depth-first search of the AWT component tree that returns true at the first StoreElement or
	 * StoreViewCartElement, including ones nested in child containers.
	 */
	private boolean findStoreTag(java.awt.Container container) {
		java.awt.Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof StoreElement || components[i] instanceof StoreViewCartElement) {
				return true;
			}
			else if (components[i] instanceof java.awt.Container) {
				if (findStoreTag((java.awt.Container)components[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	private class ImportThread extends Thread {
		private ProgressDialog dialog;
		/**
		 * Volatile because importSite sets it from the thread that showed the dialog while this
		 * thread reads it in its loop.
		 */
		private volatile boolean die;
		/**
		 * Trimmed of a trailing slash in run, so "/" becomes "" and "/site/" becomes "/site"
		 * before remote paths are appended.
		 */
		private String localPath;
		private ServerFile remotePath;
		private Runnable afterAction;
		
		public ImportThread(ProgressDialog dialog, String localPath, ServerFile remotePath, Runnable afterAction) {
			this.dialog = dialog;
			this.localPath = localPath;
			this.remotePath = remotePath;
			this.afterAction = afterAction;
		}

		public void run() {
			// Any Exception escaping the body closes the progress dialog and is reported; an Error
			// closes the dialog and is rethrown.
			try {
			dialog.getMessage().setText(Util.msg("import.progress.wait"));
			
			final ApplicationFrame frame = ApplicationFrame.getInstance();
			final PublishContext localCtx = PublishContext.createLocalContext();
			// Passed to updateLastPublishDate for each downloaded asset, tying the file to the
			// remote directory it came from.
			final PublishContext remoteCtx = PublishContext.createGeoCitiesContext(this.localPath, remotePath.getLocalPath());
			
			boolean yesToAll = false;
			
			Site currentSite = frame.getActiveSite();
			
			ServerFile root = remotePath;
			
			ServerFile[] files;
			try {
				// A listing failure shows a server error, closes the progress dialog and ends the
				// thread before any file is touched.
				files = root.list(true);
			} catch (FilestoreException filestoreException) {
				filestoreException.printStackTrace();
				JOptionPane.showMessageDialog (Util.getActiveWindow(),
														 Util.msg("server.error.message"),
														 Util.msg("server.error.title"),
														 JOptionPane.ERROR_MESSAGE);
				dialog.dispose();
				return;
			}
			
			// Sort other files first, then navbars, then HTML pages.
			SortedSet fileList = new TreeSet(new Comparator() {
				// Orders files as other files, then .nav files, then .html/.htm pages, each group
				// by lowercased path; e.g. "a.gif" < "menu.nav" < "index.html". Navbars and pages
				// therefore come after the files they may refer to.
				public int compare(Object o1, Object o2) {
					final ServerFile f1 = (ServerFile) o1;
					final ServerFile f2 = (ServerFile) o2;
					String path1 = f1.getPath().toLowerCase();
					String path2 = f2.getPath().toLowerCase();
					boolean nav1 = path1.endsWith(".nav");
					boolean nav2 = path2.endsWith(".nav");
					boolean html1 = path1.endsWith(".html") || path1.endsWith(".htm");
					boolean html2 = path2.endsWith(".html") || path2.endsWith(".htm");
					// sort .nav files before .html files
					if (nav1 && html2) return -1;
					if (html1 && nav2) return 1;
					
					// sort like file types together
					if (nav1 && nav2) return path1.compareTo(path2);
					// Here exactly one side is a .nav file and the other is neither .nav nor HTML,
					// so the navbar sorts after it; the HTML test below does the same for pages.
					if (nav1 != nav2) return nav1 ? 1 : -1;
					if (html1 != html2) return html1 ? 1 : -1;
					
					// sort like-named things consecutively
					return path1.compareTo(path2);
				}
			});

			for (int i = 0; i < files.length; i++) {
				final ServerFile f = files[i];
				f.getPath();
				try {
					// Only plain files (TYPE_FILE) are imported. An IOException on one entry
					// is reported and that entry is left out.
					boolean isPlainFile = f.getType() == ServerFile.TYPE_FILE;
					// The TreeSet drops an entry whose path equals an earlier one when lowercased,
					// so only one of two names that differ only in case is imported.
					if (isPlainFile) fileList.add(files[i]);
				} catch (IOException ioe) {
					Util.reportException(ioe);
				}
			}
			
			// Counts every listed plain file, including those skipped below, so the bar may not
			// reach its maximum.
			dialog.getProgressBar().setMaximum(fileList.size());
			
			if (this.localPath.endsWith("/")) {
				this.localPath = this.localPath.substring(0, this.localPath.length() - 1);
			}
			int count = 0;
			// Store tags are looked for only when no raw store catalog exists yet.
			boolean findStoreTags = !StoreManager.getInstance().isRawStoreCatalogExists();
			boolean storeTagFound = false;
			for (Iterator i = fileList.iterator(); i.hasNext(); ) {
				final ServerFile file = (ServerFile)i.next();
				final Asset virtualLocalAsset = currentSite.getAsset(file.getLocalPath());
				// System assets, files under Site.AUTO_PATH and the preview file are skipped
				// before any work and are not counted.
				if (virtualLocalAsset != null && virtualLocalAsset.isSystem()) continue;
				if (file.getLocalPath().startsWith(Site.AUTO_PATH)) continue;
				if (file.getLocalPath().equals("/temporarypreviewfile.html")) continue;
				try {
					// Checked before each file; a stop closes the dialog and skips the
					// confirmation, preferences and afterAction.
					if (die) {
						dialog.dispose();
						return;
					}
					
					String filePath = file.getPath();
					// Strips the remote root's path: with root "/docs" and file "/docs/a/b.html"
					// this gives "/a/b.html", which becomes "/site/a/b.html" below when the local
					// path is "/site".
					String relativePath = filePath.substring(root.getPath().length());
					if (!relativePath.startsWith("/")) relativePath = "/" + relativePath;
					Asset oldAsset = currentSite.getAsset(relativePath);
					
					// Uses the path before the local prefix is added; a VirtualLocalAsset there is
					// left in place and not counted.
					if (oldAsset != null && oldAsset instanceof VirtualLocalAsset) continue;
					
					relativePath = this.localPath + relativePath;
					dialog.getMessage().setText(relativePath);
					URL url = file.getURL();
	
					// The site-relative path is mapped onto the site's directory with the platform
					// separator.
					java.io.File localFile = new java.io.File(currentSite.getLocalPath(), Util.changestr("/", relativePath, java.io.File.separator));
					// Each existing file asks before it is overwritten until the user picks "yes
					// to all", which holds for the rest of the run.
					if (localFile.exists() && !yesToAll) {
						OptionPaneButton noButton = new OptionPaneButton(Util.msg("no.mnemonic"));
						int result = JOptionPane.showOptionDialog(
							dialog,
							Util.msg("save.as.file.exists", new Object[] {Util.getDisplayPath(localFile)}),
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
							noButton
						);
						// 0: yes, 1: yes to all, 2: no, anything else: cancel
						if (result == 1) {
							yesToAll = true;
						} else if (result == 2) {
							continue;
						} else if (result != 0) {
							// Cancel or closing the prompt ends the whole import without a
							// confirmation.
							dialog.dispose();
							return;
						}
					}
					
					// Makes the local parent directories and registers any new ones with the site
					// before the download opens the file.
					createDir(currentSite, localFile.getParentFile());
					// At most three attempts are made: failures with retries at 0 and 1 loop
					// again, and the third failure is rethrown to the error prompt below.
					int retries = 0;
	
					while (true) {
						// Each attempt reopens and truncates the local file, so a failed partial
						// download is overwritten by the next one.
						OutputStream fos = new FileOutputStream(localFile);
						InputStream is = null;
						try {
							is = file.getInputStream();
							Util.send(is, fos);
							is.close();
							fos.close();
							break;
						} catch (IOException e) {
							if (is != null) try { is.close(); } catch (IOException ignored) {}
							try { fos.close(); } catch (IOException ignored) {}
							if (retries == 2) throw e;  // retry 2 times, then report exception below
							e.printStackTrace();
							retries++;
						}
					}
					
					currentSite.addAsset( localFile );
					LocalAsset asset = currentSite.getLocalAsset(localFile);
					// Marks the fresh copy as published to the remote context so it is not seen as
					// locally changed.
					asset.updateLastPublishDate(remoteCtx);
					if (asset instanceof NavbarAsset) {
						final NavbarAsset navbarAsset = (NavbarAsset)asset;
						// The navbar is laid out on the event thread with temporary peers to
						// render its thumbnail; the peers are removed even if thumbnail creation
						// fails.
						final NavbarPage navbarPage = navbarAsset.loadNavbarPage(false);
						Util.invokeAndWait(new Runnable() {
							public void run() {
								try {
									Util.createDummyPeers(navbarPage);
									navbarPage.validate();  
									navbarAsset.saveThumbnail(navbarPage.createThumbnail());
								} catch (Exception e) {
									Util.reportException(e);
								} finally {
									Util.removeDummyPeers(navbarPage);
								}
							}
						});
					}
					if (asset instanceof PageAsset) {
						PageAsset pageAsset = (PageAsset)asset;
						int pageType = pageAsset.getType();
						boolean isOpen = pageAsset.isOpen();
						
						// An open page is removed from the frame before the new copy is parsed,
						// and the re-imported page is added back below.
						if (isOpen) {
							final Page oldPage = pageAsset.getPage(false, false, dialog);
							assert(oldPage.isDisplayable()) : "pageAsset is open, but pageAsset.getPage() did not return displayable page";
							assert(oldPage.isOpen()) : "pageAsset is open, but pageAsset.getPage() did not return open page";
							Util.invokeAndWait(new Runnable() {
								public void run() {
									frame.removePage(oldPage);
								}
							});
						}
						// For the remaining page types, the downloaded HTML is parsed with the
						// same GeoCities import context and republished over the downloaded file.
						if (pageType != 0 && pageType != 4) {
							final Page page = com.yahoo.sitebuilder.html.Importer.process(
								ImportContext.createGeoCitiesContext(this.localPath, remotePath.getLocalPath()),
								pageAsset.getLocalPath().getName(),
								new java.io.FileReader(pageAsset.getLocalPath()),
								url,
								false,
								false,
								false,
								dialog
							);
							// A null page from the importer ends the whole import at this point.
							if (page == null) {
								dialog.dispose();
								return;
							}
	
							page.setPageAsset(pageAsset);
							
							// Scanning stops once one page has shown a store element.
							if (findStoreTags && !storeTagFound) {
								storeTagFound = findStoreTag(page);
							}
							
							if (isOpen) {
								Util.invokeAndWait(new Runnable() {
									public void run() {
										frame.addPage(page);
									}
								});
							}
							boolean retry;
							
							// Repeats the local publish for as long as reportSaveException returns
							// true after an I/O error.
							do {
								retry = false;
								Writer fw = null;
								try {
									if (!page.isDisplayable()) {
										Util.createDummyPeers(page);
									}
									try {
										StringWriter sw = new StringWriter();
										// Publishing goes to memory first, so the file is opened
										// only after publishing succeeds and a publish failure
										// leaves the downloaded copy in place.
										PublishingEngine.publishPage(localCtx, page, sw);
										fw = new java.io.FileWriter(localFile);
										fw.write(sw.toString());
										fw.close();
									} catch (OverlapException e) {
										// An OverlapException skips writing the page but still
										// lets the thumbnail be made.
										e.printStackTrace();
									}
									SavePageAction.createThumbnail(page);
									Util.removeDummyPeers(page);
								} catch (IOException ioe) {
									// The returned flag decides whether the do-while publishes
									// again.
									retry = SavePageAction.reportSaveException(dialog, localFile.toString(), ioe);
								} finally {
									try {
										if (fw != null) fw.close();
									} catch (IOException ioe) {
										// Ignore...
									}
								}
							} while (retry);
						}
					}
				} catch (IOException e) {
					System.err.println("Import Error:");
					e.printStackTrace();
					
					try {
						OptionPaneButton okButton = new OptionPaneButton(Util.msg("ok"));
						Object[] options = new Object[] {
							okButton,
							new OptionPaneButton(Util.msg("cancel")),
							new OptionPaneHelpButton("context.error.contacting.server")
						};
						
						int response = JOptionPane.showOptionDialog(
							dialog,
							Util.msg("import.error.generic", new Object[] {file.getURL()}),
							Util.msg("error"),
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.ERROR_MESSAGE,
							null,
							options,
							okButton
						);
						
						// OK is option 0, which equals YES_OPTION; it moves on to the next file
						// without counting this one, and anything else ends the import.
						boolean retry = response == JOptionPane.YES_OPTION;
						if (!retry) {
							dialog.dispose();
							return;
						}
					} catch (FilestoreException fse) {
						Util.reportException(fse);
						dialog.dispose();
						return;
					}
					continue;
				} catch (Exception e) {
					// The progress dialog is closed and the error reported, but the loop goes on
					// to the next file.
					dialog.dispose();
					Util.reportException(e);
				}
				// Only files that reach this line are counted, so every continue above leaves both
				// the bar and the total unchanged.
				dialog.getProgressBar().setValue(++count);
			}
			
			// Adds the number of store items imported to the count shown in the confirmation.
			if (findStoreTags && storeTagFound) {
				count += ImportStoreAction.importStoreCatalog(dialog);
			}
			
			JOptionPane.showMessageDialog(
				dialog,
				Util.msg("import.confirmation.message", new Object[] {new Integer(count)}),
				Util.msg("import.confirmation.title"),
				JOptionPane.INFORMATION_MESSAGE);
			dialog.dispose();
			// The remote path is stored without its leading character, in the same form the
			// chooser expects.
			Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH, localPath);
			Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, remotePath.getLocalPath().substring(1));

			// Runs only after the full loop completed and the confirmation was shown.
			if (afterAction != null) afterAction.run();
			
			} catch (Exception e) { dialog.dispose(); Util.reportException(e); } catch (Error e) { dialog.dispose(); throw e; }
		}
	}	
}
