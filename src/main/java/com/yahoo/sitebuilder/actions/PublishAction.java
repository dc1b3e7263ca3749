/*
 * Publishes the active site's assets to the remote web host, starting from actionPerformed and
 * going through publishSite. publishSite checks on the event thread that all pages are saved. It
 * then starts a background thread that checks the connection and sign-in and asks for local and
 * remote folders. After that it either runs a PublishThread behind a modal PublishDialog or shows
 * an upgrade message. PublishThread gathers assets with getPublishAssets, lets the user repair
 * broken links, uploads each asset with up to three attempts, rebuilds message data and records
 * the publish in Preferences. The worker and the Cancel button share the static currentFile and
 * the dialog's cancelled flag under the PublishAction.class lock.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.dialogs.DifferentWebsiteDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.dialogs.PublishDirectoryChooserDialog;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.Message;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Publishes a site to geocities server
 */
public class PublishAction extends AbstractSiteAction {
	
	/**
	 * The asynchronous upload for the asset now being published. It is static, so all instances
	 * share it. PublishThread assigns it and the Cancel button reads it, both while holding the
	 * PublishAction.class lock.
	 */
	private static AsynchronousAction currentFile = null;

	public PublishAction(SiteBuilderWindow window, String key) {
		super(window,key);
	}
	
	/**
	 * Returns all the assets that need to be published.
	 */
	private Asset[] getPublishAssets(Site site, PublishContext context, boolean publishAllFiles, Component errorParent) throws IOException {
		// Works in two passes: first collect candidates, then drop up-to-date or unpublishable
		// ones, then sort.
		Asset[] allAssets = site.getAssets();
		Set resultSet = new HashSet();
		// A trailing slash is added so the prefix test below matches whole folders: with root
		// "/docs/", an asset "/docsold/a.html" is not taken, though a bare "/docs" prefix would
		// match it.
		String localRoot = context.getLocalRootPath();
		if(!localRoot.endsWith("/")) {
			localRoot = localRoot + "/";
		}
		
		for(int i = 0; i < allAssets.length; i++) {
			Asset asset = allAssets[i];
			// Only path-based assets are limited to the chosen local root; other asset kinds are
			// never skipped here.
			if(asset instanceof RelativePathAsset && !((RelativePathAsset)asset).getRelativePath().startsWith(localRoot)) {
				continue;
			}
			
			// A visible local asset whose file is gone is reported and left out. Hidden local
			// assets skip this test and fall through to the other branches.
			if(asset instanceof LocalAsset && !asset.isHidden() && !((LocalAsset)asset).getLocalPath().exists()) {
				Util.reportException(new FileNotFoundException(((LocalAsset)asset).getLocalPath().getPath()));
			} else if(asset instanceof PageAsset && asset.isPublishable()) {
				resultSet.add(asset);
				// Dependencies are added only for page types other than TYPE_HTML. They enter the
				// set even when not publishable themselves; the second pass decides.
				if(((PageAsset)asset).getType() != Importer.TYPE_HTML) {
					Asset[] dependencies = asset.getDependencies(context, errorParent);
					if(dependencies != null) {
						resultSet.addAll(Arrays.asList(dependencies));
					}
				}
			} else if(!asset.isSystem()) {
				// Any other non-system asset is added whether or not it is publishable; the second
				// pass removes unpublishable ones.
				resultSet.add(asset);
			}
		}
		
		// Now filter out results that are up-to-date.  Do this afterwards because a page might
		// not need publishing, but it may be a dependency of one that does.
		resultSet.remove(null);
		for(Iterator i = resultSet.iterator(); i.hasNext(); ) {
			Asset asset = (Asset)i.next();
			if(!asset.isPublishable()) {
				i.remove();
			} else if(!publishAllFiles) {
				// With a recorded publish date, a local asset is dropped when that date is not
				// older than its file. For example, published at 5000 ms and modified at 4000 ms
				// means it is dropped; modified at 6000 ms means it stays. A non-local asset is
				// dropped whenever any date exists. Without a date the asset always stays.
				Date publishDate = asset.getLastPublishDate(ApplicationFrame.getInstance().getMemberName(), context);
				if(publishDate != null) {
					if(asset instanceof LocalAsset) {
						long modTime = asset.getLocalPath().lastModified();
						if(publishDate.getTime() >= modTime) {
							i.remove();
						}
					} else {
						i.remove();
					}
				}
			}
		}
		
		Asset[] result = (Asset[])resultSet.toArray(new Asset[resultSet.size()]);
		// HashSet order is arbitrary, so sorting by descriptor gives a stable upload order and a
		// stable order for the progress messages.
		Arrays.sort(result, new Comparator<Asset>() {
			public int compare(Asset a, Asset b) {
				return a.getDescriptor().compareTo(b.getDescriptor());
			}
		});
		return result;
	}
	
	/**
	 * Fix broken links in spans
	 */
	private boolean fixBrokenLinks(Element element) {
		// Depth-first: children are handled before the element itself, and the flags are OR'd so
		// one stripped link anywhere makes the result true. A link counts as broken when it is a
		// StaticHREF whose link string has no colon.
		boolean result = false;
		if(element != null) {
			for(int i = 0; i < element.getElementCount(); i++) {
				result |= fixBrokenLinks(element.getElement(i));
			}
			
			if("content".equals(element.getName())) {
				AttributeSet attributes = element.getAttributes();
				Link link = (Link)attributes.getAttribute("TextElement.linkURL");
				if(link != null) {
					HREF href = link.getHREF();
					if(href instanceof StaticHREF && href.getLinkString(null).indexOf(":") == -1) {
						// remove this link
						result = true;
						// The copy without the link key is applied with replace set to true, so
						// the run's attributes are swapped wholesale. Merging would leave the old
						// link attribute in place.
						SimpleAttributeSet newAttributes = new SimpleAttributeSet(attributes);
						newAttributes.removeAttribute("TextElement.linkURL");
						((StyledDocument)element.getDocument()).setCharacterAttributes(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), newAttributes, true);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Fix broken links in a text element.
	 */
	public boolean fixBrokenLinks(TextElement text) {
		// Starts the recursive scan at the root of the text element's own document, so edits land
		// in that element.
		Element root = text.getDocument().getDefaultRootElement();
		return fixBrokenLinks(root);
	}
	
	/**
	 * Fixes all broken links on a page.
	 * Returns true if publishing should continue.
	 */
	public boolean checkForBrokenLinks(PageAsset asset) throws IOException {
		int type = asset.getType();
		// Page types TYPE_HTML and TYPE_SITEBUILDER_MODIFIED are never checked.
		if(type == Importer.TYPE_HTML || type == Importer.TYPE_SITEBUILDER_MODIFIED) {
			return true;
		}
		boolean broken = false;
		// Links are stripped from the object returned by clone(). That same object is what gets
		// saved if the user agrees, so the loaded page is only replaced through savePage.
		Page page = (Page)asset.getPage(false, false, null).clone();
		com.yahoo.sitebuilder.elements.Element[] elements = page.getElements();
		for(int i = 0; i < elements.length; i++) {
			if(elements[i] instanceof TextElement) {
				broken |= fixBrokenLinks((TextElement)elements[i]);
			} else if(elements[i].isLinkable()) {
				Link link = ((Linkable)elements[i]).getLink();
				if(link != null) {
					HREF href = link.getHREF();
					if(href instanceof StaticHREF && href.getLinkString(null).indexOf(":") == -1) {
						broken = true;
						((Linkable)elements[i]).setLink(null);
					}
				}
			}
		}
		if(broken) {
			// Cancel stops the whole publish by returning false. No publishes the page unchanged.
			// Yes saves the repaired copy and blocks until the save finishes or is cancelled.
			int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("page.broken.link", new String[] { asset.getRelativePath().substring(1) }), Util.msg("broken.link.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if(result == JOptionPane.CANCEL_OPTION) {
				return false;
			}
			if(result == JOptionPane.NO_OPTION) {
				return true;
			}
			assert(result == JOptionPane.YES_OPTION);
			// A fresh String object rather than a literal, so no other code that locks on an
			// interned "lock" shares this monitor. The lock is held across savePage, and wait()
			// releases it. A callback running on another thread therefore cannot notify before
			// this thread is waiting.
			final Object lock = new String("lock");
			final boolean[] cancelled = new boolean[1]; 
			synchronized(lock) {
				SavePageAction.savePage(ApplicationFrame.getInstance(), page, new Runnable() {
					public void run() {
						synchronized(lock) {
							lock.notify();
						}
					}
				}, new Runnable() {
					public void run() {
						synchronized(lock) {
							cancelled[0] = true;
							lock.notify();
						}
					}
				});
				try {
					// Continues after either callback; cancelling the save still returns true
					// below, so publishing goes on.
					lock.wait();
				} catch(InterruptedException ie) {
				}
			}
		}

		return true;
	}
	
	public boolean checkForBrokenLinks(NavbarAsset asset) throws IOException {
		// Only navbars edited through the dialog editor are checked; other navbars always pass.
		if(asset.getEditorType() != NavbarPage.NAVBAR_DIALOG_EDITOR) {
			return true;
		}
		boolean broken = false;
		// Prefers the navbar page already open in an editor, loads it from disk otherwise, and
		// then works on the clone.
		NavbarPage page = asset.getOpenedNavbarPage();
		if(page == null) {
			page = asset.loadNavbarPage(false);
		}
		page = (NavbarPage)page.clone();
		com.yahoo.sitebuilder.elements.Element[] elements = page.getElements();
		for(int i = 0; i < elements.length; i++) {
			if(elements[i] instanceof NavbarButton) {
				Link link = ((NavbarButton)elements[i]).getLink();
				// For navbars, a button with no link at all counts as broken and is removed from
				// the copy. This differs from pages, where only colon-less static links count.
				if(link == null) {
					broken = true;
					page.remove(elements[i]);
				}
			}
		}
		if(broken) {
			// Same three-way choice and wait as for pages, but the repaired copy is saved with
			// SaveNavbarAction.
			int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.broken.link", new String[] { asset.getRelativePath().substring(1) }), Util.msg("broken.link.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if(result == JOptionPane.CANCEL_OPTION) {
				return false;
			}
			if(result == JOptionPane.NO_OPTION) {
				return true;
			}
			assert(result == JOptionPane.YES_OPTION);
			final Object lock = new String("lock");
			final boolean[] cancelled = new boolean[1]; 
			synchronized(lock) {
				SaveNavbarAction.saveNavbarPage(ApplicationFrame.getInstance(), page, true, new Runnable() {
					public void run() {
						synchronized(lock) {
							lock.notify();
						}
					}
				}, new Runnable() {
					public void run() {
						synchronized(lock) {
							cancelled[0] = true;
							lock.notify();
						}
					}
				});
				try {
					lock.wait();
				} catch(InterruptedException ie) {
				}
			}
		}
		return true;
	}
	
	public boolean checkForBrokenLinks(Asset asset) throws IOException {
		// Hidden or unpublishable assets, and kinds other than pages and navbars, always pass.
		if(!asset.isHidden() && asset.isPublishable()) {
			if(asset instanceof PageAsset) {
				return checkForBrokenLinks((PageAsset)asset);
			} else if(asset instanceof NavbarAsset) {
				return checkForBrokenLinks((NavbarAsset)asset);
			}
		}
		return true;
	}
	
	public boolean checkForBrokenLinks(Asset[] assets) {
		try {
			// Stops at the first asset whose prompt was cancelled. An IOException is reported and
			// treated as "continue", so publishing is not blocked by a failed check.
			for(int i = 0; i < assets.length; i++) {
				if(!checkForBrokenLinks(assets[i])) {
					return false;
				}
			}
			return true;
		} catch(IOException ioe) {
			Util.reportException(ioe);
			return true;
		}
	}

	public void publishSite(final Runnable afterAction) {
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
		// Blocks the caller until checkAllPagesSaved has run on the event thread. The publish
		// itself runs in its own thread, started only from the callback of that check.
		Util.invokeAndWait(new Runnable() {
			public void run() {
				applicationFrame.checkAllPagesSaved(applicationFrame, new Runnable() {
					public void run() {
						// The wait cursor raised here is always lowered by the finally block
						// below. afterAction runs only when the body ends without an early return,
						// so cancelling the chooser or failing a check skips it.
						ApplicationFrame.getInstance().waitCursorUp();
						Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "Publish") {
							public void run() {
								try {
									// This first context only serves the sign-in check; it is
									// replaced by one bound to the chosen folders before
									// publishing.
									PublishContext context = PublishContext.createGeoCitiesContext();
									if(applicationFrame.checkOnline(applicationFrame)&& context.checkSignIn()) {
										// If a store catalog exists and a non-empty store user
										// name differs from the site user name, the user must
										// confirm in DifferentWebsiteDialog; declining ends the
										// publish.
										if(StoreManager.getInstance().isRawStoreCatalogExists() && !Preferences.get(Preferences.KEY_USERNAME).equals(Preferences.get(Preferences.KEY_STORE_USERNAME)) && !Preferences.get(Preferences.KEY_STORE_USERNAME).equals("")) {
											JEditorPane message = Util.createEditorPane(Util.msg("store.change.user.publish.site", new Object[] { Preferences.get(Preferences.KEY_STORE_USERNAME) }), UIManager.getFont("Label.font"));
											if(!DifferentWebsiteDialog.show(ApplicationFrame.getInstance(), message, Preferences.get(Preferences.KEY_STORE_USERNAME))) {
												return;
											}
										}
										
										String localRoot = null;
										final ServerFile root;
										final ServerFile selectedPath;
										boolean publishAllFiles = false;
										try {
											root =  new ServerFile("@geocities/sitebuilder:/");
											// The last used local folder is reused only if it
											// still resolves to a local directory asset in the
											// active site; otherwise it falls back to "/".
											String relativeLocalPath = Preferences.get(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH);
											Asset local = applicationFrame.getActiveSite().getAsset(relativeLocalPath);
											if(local == null || !(local instanceof LocalDirectoryAsset)) {
												relativeLocalPath = "/";
											}
											String relativeRemotePath = Preferences.get(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH);
											ServerFile dest = root;
											// A remote path that cannot be built or no longer
											// exists falls back to the server root, with an empty
											// relative path.
											try {
												dest = new ServerFile(root, relativeRemotePath);
											} catch(Exception e) {
												relativeRemotePath = "";
											}
											if(!dest.exists()) {
												dest = root;
												relativeRemotePath = "";
											}
											PublishDirectoryChooserDialog dialog = new PublishDirectoryChooserDialog(ApplicationFrame.getInstance(), Util.msg("publish.directory.chooser.title"), relativeLocalPath, root, relativeRemotePath);
											dialog.setVisible(true);
											if(dialog.getResult()) {
												localRoot = dialog.getSelectedLocalPath();
												selectedPath = dialog.getSelectedRemotePath();
												// The chooser must return a remote folder inside
												// root; the context below is built from that
												// folder's local path.
												assert(selectedPath.getPath().startsWith(root.getPath())) : "root is not a prefix of selectedPath";
												publishAllFiles = dialog.getPublishAllFiles();
											} else {
												// the user cancelled the directory chooser
												return;
											}
										} catch(FilestoreException fe) {
											Util.reportException(fe);
											return;
										}
										
										if (localRoot != null) {
											// Sites that are not publishable go to the upgrade
											// message instead of publishing.
											if(FilestoreFactory.getCurrentWebSite().isPublishable()) {
												context = PublishContext.createGeoCitiesContext(
														localRoot, 
														selectedPath.getLocalPath());
												final PublishDialog publishDialog = new PublishDialog(context);
												final PublishThread publishThread = new PublishThread(ApplicationFrame.getInstance().getActiveSite(), context, publishAllFiles, publishDialog);
												// The worker starts before the modal dialog is
												// shown. setVisible blocks until the dialog is
												// disposed by Cancel, success or error. Setting die
												// afterwards tells a still-running worker to stop at
												// its next check.
												publishThread.start();
												publishDialog.setVisible(true);
												publishThread.die = true;
											} else {
												
												// the current web site can't be published; point the user to an upgrade
												String upsellURL = Util.msg("upsell.free");
												
												// figure out which upsell to use
												for(Iterator i = FilestoreFactory.getAvailableWebSites().iterator(); i.hasNext(); ) {
													String service = ((FilestoreFactory.WebSite)i.next()).getServiceLevel();
													if("pm0".equals(service) && upsellURL.equals(Util.msg("upsell.free"))) {
														upsellURL = Util.msg("upsell.geo.plus");
													}
													if("pm1".equals(service)) {
														if(upsellURL.equals(Util.msg("upsell.free"))) {
															upsellURL = Util.msg("upsell.geo.pro");
														} else if(upsellURL.equals(Util.msg("upsell.geo.plus"))) {
															upsellURL = Util.msg("upsell.geo.pro");
														} else {
															assert(upsellURL.equals(Util.msg("upsell.geo.pro")) || upsellURL.equals(Util.msg("upsell.geo.multiple.pro")));
															upsellURL = Util.msg("upsell.geo.multiple.pro");
														}
													}
												}
												
												// The chosen link text replaces the @UPSELL@ marker
												// in the message, which is shown as an editor pane.
												JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.createEditorPane(Util.changestr("@UPSELL@", Util.msg("upsell.message"), upsellURL)), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
											}
										} else {
											return;
										}
									}
								} finally {
									ApplicationFrame.getInstance().waitCursorDown();
								}
								if(afterAction != null) {
									afterAction.run();
								}
							}
						};
						thread.start();
					}
				});
			}
		});
	}
	
	public void actionPerformed(ActionEvent e) {
		publishSite(null);
	}

	// progress dialog shown while publishing
	class PublishDialog extends ModalDialog {
		/**
		 * Tracks assets done; PublishThread resets its maximum to the asset count.
		 */
		JProgressBar cumulativeProgressBar;
		/**
		 * Tracks bytes or steps of the current asset; its maximum follows the ProgressTracker of
		 * that upload.
		 */
		JProgressBar fileProgressBar;
		/**
		 * Shows the descriptor of the asset being published.
		 */
		JLabel message;
		private PublishContext context;
		/**
		 * Set by the Cancel button. Read and written while holding the PublishAction.class lock.
		 */
		boolean cancelled;
		
		public PublishDialog(PublishContext context) {
			super(ApplicationFrame.getInstance(), Util.msg("publish.progress.title"));
			setResizable(false);
			this.context = context;
			
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			// The generic service name is shown if the remote root URL cannot be resolved.
			Object url = Util.msg("web.hosting.service");
			try {
				url = context.getRemoteRootPath().getURL();
			} catch(FilestoreException fe) {
			}
			
			JLabel label = new JLabel(Util.msg("publish.progress.message", new Object[]{url}));
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(6,6,6,6);
			p.add(label, c);
			
			cumulativeProgressBar = new JProgressBar(0, 100);
			c.insets = new Insets(3,6,3,6);
			c.fill = GridBagConstraints.BOTH;
			p.add(cumulativeProgressBar, c);
			
			fileProgressBar = new JProgressBar(0, 100);
			c.insets = new Insets(3,6,0,6);
			p.add(fileProgressBar, c);
			
			message = new JLabel(" ");
			c.insets = new Insets(3,6,3,6);
			// Minimum, preferred and maximum width are all fixed at 250 pixels, so long
			// descriptors do not resize the dialog while publishing.
			message.setMinimumSize(new Dimension(250, message.getPreferredSize().height));
			message.setPreferredSize(message.getMinimumSize());
			message.setMaximumSize(message.getMinimumSize());
			p.add(message, c);
			
			JButton cancel = new JButton(Util.msg("cancel"));
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Holding the same lock as the worker makes setting the flag, cancelling the
					// running upload and disposing one atomic step. Disposing also ends the modal
					// wait in publishSite, which then sets die.
					synchronized(PublishAction.class) {
						cancelled = true;
						if(currentFile != null) {
							currentFile.cancel();
						}
						dispose();
					}
				}
			});
			c.insets = new Insets(12,6,6,6);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			p.add(cancel, c);
			getContentPane().add(p);
		}

		public void setVisible(boolean visible){
			if(visible) {
				cumulativeProgressBar.requestFocus();
			}
			super.setVisible(visible);
		}
	}
	
	class PublishThread extends Thread {
		private Site site;
		private PublishContext context;
		private boolean publishAllFiles;
		private PublishDialog dialog;
		/**
		 * Set by the thread that showed the dialog once it closes. The worker also reads it under
		 * the PublishAction.class lock before each asset and each attempt.
		 */
		volatile boolean die;
		
		public PublishThread(Site site, PublishContext context, boolean publishAllFiles, PublishDialog dialog) {
			super("Publish");
			this.site = site;
			this.context = context;
			this.publishAllFiles = publishAllFiles;
			this.dialog = dialog;
		}
		
		public void run() {
			try {
				// This first label update runs directly on the worker thread; later updates go
				// through invokeLater.
				dialog.message.setText(Util.msg("publish.progress.wait"));
				// Auto-deleted items are cleaned before the asset list is built, so the list
				// reflects the cleaned site.
				site.cleanAutoDeletes();
				final Asset[] assets = getPublishAssets(site, context, publishAllFiles, dialog);
				// If any broken-link prompt was cancelled, disposing the dialog releases the modal
				// wait and nothing is uploaded.
				if(!checkForBrokenLinks(assets)) {
					dialog.dispose();
					return;
				}
				// Each finished asset sets the bar to its index plus one, so with 4 assets it
				// shows 1, 2, 3 and then 4.
				dialog.cumulativeProgressBar.setMaximum(assets.length);
				for(int i = 0; i < assets.length; i++) {
					final ProgressTracker progress = new ProgressTracker();
					synchronized(PublishAction.class) {
						if(die) {
							// The cancellation notice is shown only if at least one asset was
							// already attempted.
							if(i > 0) {
								JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), Util.msg("publish.cancelled.message"), Util.msg("publish.cancelled.title"), JOptionPane.WARNING_MESSAGE);
							}
							return;
						}
					}
					final int index = i;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.message.setText(context.getDescriptor(assets[index]));
						}
					});
					try {
						// Tracker changes arrive on the upload's thread, so the values are read
						// there and applied to the bar on the event thread.
						progress.addChangeListener(new ChangeListener() {
							public void stateChanged(ChangeEvent e) {
								final int value = progress.getCurrentValue();
								final int maximum = progress.getMaximum();
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										dialog.fileProgressBar.setMaximum(maximum);
										dialog.fileProgressBar.setValue(value);
									}
								});
							}
						});
						dialog.fileProgressBar.setValue(0);
						
						// The seed is thrown as a RuntimeException if every attempt is interrupted
						// before a result is read.
						Object result = new RuntimeException("no publish result");
						// Up to three attempts. Success stops retrying. "Upgrade required" is
						// reported and ends the whole publish. A bad file name or a full disk
						// stops retrying and goes to the user prompt. Any other Throwable is
						// printed and retried, and after the third failure the last one is thrown.
						for(int retries = 0; retries < 3; retries++) {
							synchronized(PublishAction.class) {
								if(die || dialog.cancelled) {
									if(i > 0 || retries > 0) {
										JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), Util.msg("publish.cancelled.message"), Util.msg("publish.cancelled.title"), JOptionPane.WARNING_MESSAGE);
									}
									return;
								}
								// A new publish action is made for each attempt while holding the
								// lock, so Cancel always sees and cancels the one about to run.
								currentFile = assets[i].getPublishAction(context, dialog, progress);
							}
							currentFile.start();
							try {
								currentFile.waitFor();
								result = currentFile.getResult();
								if(!(result instanceof Throwable)) {
									break;
								} else if(result instanceof FilestoreException && ((FilestoreException)result).getResultCode() == ServerFile.RESULT_UPGRADE_REQUIRED) {
									Util.reportException((FilestoreException)result);
									dialog.dispose();
									return;
								} else if(result instanceof FilestoreException && (((FilestoreException)result).getResultCode() == ServerFile.RESULT_BAD_FILE_NAME || ((FilestoreException)result).getResultCode() == ServerFile.RESULT_DISK_FULL)) {
									break;
								}
								((Throwable)result).printStackTrace(); // only print retry exceptions; others are
								//     checked, and reported to the user
							} catch(InterruptedException ie) {
							}
						}
						// Publish and filestore errors reach the per-asset prompts below, and
						// IOExceptions are wrapped so they get the generic prompt. Any other
						// Throwable becomes a RuntimeException, which reaches the outer catch and
						// ends the publish.
						if(result instanceof PublishException) {
							throw (PublishException)result;
						} else if(result instanceof FilestoreException) {
							throw (FilestoreException)result;
						} else if(result instanceof IOException) {
							throw new PublishException((IOException)result);
						} else if(result instanceof Throwable) {
							throw new RuntimeException((Throwable)result);
						} // otherwise the file was published
					} catch(FilestoreException fe) {
						// ask the user if they would like to keep going
						fe.printStackTrace();
						// Bad file names and a full disk get their own message keys and no Help
						// button. For a full disk, a link in the message opens the
						// "whControlPanel" action.
						String message = "publish.error.generic.message";
						// special dialog for quota errors
						HyperlinkListener listener = null;
						boolean showHelp = true;
						if(fe.getResultCode() == ServerFile.RESULT_BAD_FILE_NAME) {
							message = "publish.error.filename.message";
							showHelp = false;
						} else if(fe.getResultCode() == ServerFile.RESULT_DISK_FULL) {
							message = "publish.error.disk.full.message";
							showHelp = false;
							listener = new HyperlinkListener() {
								public void hyperlinkUpdate(HyperlinkEvent e) {
									if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
										ApplicationFrame.getInstance().getAction("whControlPanel").actionPerformed(null);
									}
								}
							};
						}
						boolean result;
						if(showHelp) {
							OptionPaneButton okButton = new OptionPaneButton(Util.msg("ok"));
							Object[] buttons = new Object[] { okButton, new OptionPaneButton(Util.msg("cancel")), new OptionPaneHelpButton("context.error.contacting.server") };
							// Only the OK button counts as continuing; Cancel, Help or closing the
							// dialog all stop the publish.
							result = JOptionPane.showOptionDialog(dialog, Util.createEditorPane(Util.msg(message, new Object[] { assets[i].getDisplayPath() }), null, listener), Util.msg("error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, okButton) == JOptionPane.YES_OPTION;
						} else {
							result = JOptionPane.showConfirmDialog(dialog, Util.createEditorPane(Util.msg(message, new Object[] { assets[i].getDisplayPath() }), null, listener), Util.msg("error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
						}
						if(!result) {
							dialog.dispose();
							JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), Util.msg("publish.cancelled.message"), Util.msg("publish.cancelled.title"), JOptionPane.WARNING_MESSAGE);
							return;
						}
					} catch(PublishException pe) {
						// ask the user if they would like to keep going
						pe.printStackTrace();
						String message = "publish.error.generic.message";
						// Same choice as above, but with a plain text message and no special
						// cases.
						if(JOptionPane.showConfirmDialog(dialog, Util.msg(message, new Object[] { assets[i].getDisplayPath() }), Util.msg("error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION) {
							dialog.dispose();
							JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), Util.msg("publish.cancelled.message"), Util.msg("publish.cancelled.title"), JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					// increase the step by one
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.cumulativeProgressBar.setValue(index+1);
						}
					});
				}
				// collect the unexpired messages of all message assets
				List messages = new ArrayList(); // list of Message
				// Goes through every asset in the site, not just the published ones, and turns
				// each visible message page into a Message.
				Asset[] allAssets = site.getAssets();
				for(int i = 0; i < allAssets.length; i++) {
					if(!allAssets[i].isHidden() && allAssets[i] instanceof MessageAsset) {
						final MessagePage messagePage = (MessagePage)((PageAsset)allAssets[i]).getPage(false, false, null);
						// Temporary peers let the page lay out and paint; waitFor blocks until it
						// is ready, and the peers are removed once the message exists.
						Util.createDummyPeers(messagePage);
						messagePage.waitFor();
						// The page is painted into the message's picture, which is done on the event thread.
						final Message[] message = new Message[1];
						Util.invokeAndWait(new Runnable() {
							public void run() {
								message[0] = messagePage.createMessage();
							}
						});
						Util.removeDummyPeers(messagePage);
						// Expired messages are left out of the list.
						if(!message[0].isExpired()) {
							messages.add(message[0]);
						}
					}
				}
				
				// the messages account writes the collected messages to the server
				if(Preferences.get(Preferences.KEY_USERNAME).equals("sitebuilder_messages")) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(buffer);
					out.writeObject(messages);
					out.close();
					dialog.message.setText("Updating messages...");
					new ServerFile("@geocities:/sitebuilder/server_messages.bin").write(buffer.toByteArray());
					// wait 10 seconds after pushing messages
					try {
						Thread.sleep(10000L);
					} catch(InterruptedException ie) {
					}
					MessageManager.loadMessagesFromServer();
				}
				
				// The site is marked unmodified only after every asset was handled without the
				// publish being stopped.
				site.setModified(false);
				// show a completed window
				JPanel message = new JPanel(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.anchor = GridBagConstraints.WEST;
				message.add(new JLabel(Util.msg("publish.success.message")), c);
				c.insets = new Insets(0,0,6,0);
				
				// Clicking the site link may first show a reload hint. The hint is skipped from
				// then on once its checkbox is ticked, because the preference stores the checkbox
				// state inverted.
				LinkLabel link = new LinkLabel(context.getRemoteRootPath().getURL());
				link.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e){
						if(Preferences.getBoolean(Preferences.KEY_SHOW_RELOAD_WARNING)) {
							JCheckBox checkbox = new JCheckBox();
							LabelInfo.configureButton(checkbox, Util.msg("do.not.show.dialog.again"));
	
							checkbox.setBorder(BorderFactory.createEmptyBorder(12,0,0,0));
							Object[] message = new Object[] { Util.msg("publish.refresh.message"), checkbox };
							JOptionPane.showMessageDialog(Util.getActiveWindow(), message, Util.msg("publish.refresh.title"), JOptionPane.INFORMATION_MESSAGE);
							
							// store the state of the don't show checkbox for next time
							Preferences.setBoolean(Preferences.KEY_SHOW_RELOAD_WARNING, !checkbox.isSelected());
						}
					}
				});
				message.add(link, c);
				JOptionPane.showMessageDialog(dialog, message, Util.msg("publish.success.title"), JOptionPane.INFORMATION_MESSAGE);
				dialog.dispose();
				// Saved only on success, so the next chooser opens with these folders. The first
				// character of the remote path is dropped, matching the relative path that
				// publishSite joins to the server root.
				Preferences.setLong(Preferences.KEY_LAST_PUBLISH_TIME, System.currentTimeMillis());
				Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH, context.getLocalRootPath());
				Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, context.getRemoteRootPath().getLocalPath().substring(1));
				Preferences.setBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES, publishAllFiles);
			} catch(Throwable e) {
				// some unknown exception occurred.
				dialog.dispose();
				Util.reportException(e);
			}
		}
	}

}
