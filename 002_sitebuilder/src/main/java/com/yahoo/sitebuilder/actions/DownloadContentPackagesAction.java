/*
 * Lets the user choose downloadable content packages from the server and install them. A
 * ContentPackage is built for each .zip in the server content listing that is not yet installed;
 * it holds the server entries under the matching folder and the properties read from its
 * package.properties. DownloadDialog loads these packages on a background thread and shows them in
 * a tree beside a column of checkboxes. Each checkbox sets its package's selected flag, and the
 * resulting change events refresh the count, size and time estimates. Pressing download closes the
 * dialog, installs the selected packages on another thread behind a progress dialog, reports
 * template and clipart counts, then runs the optional follow-up action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.CumulativeProgressDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class DownloadContentPackagesAction extends AbstractAction {
	/**
	 * One downloadable package: the server .zip entry plus the listing entries stored under its
	 * folder, with a selected flag that the dialog's checkboxes drive.
	 */
	static class ContentPackage {
		private ServerFile path;
		private int size;
		private URL url;
		private String name;
		private ServerFile[] contents;
		private Properties packageProperties;
		private Properties templateProperties;
		private Icon icon;
		private boolean selected;
		/**
		 * Set by install to the location returned by Site.installContentPackage.
		 */
		private File installedLocation;
		private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

		/**
		 * Starts with the default ContentPackage.gif icon and the last segment of the URL's file
		 * part as the name. It then loads every entry named package.properties into
		 * packageProperties, closing each stream even when loading fails.
		 */
		private ContentPackage(ServerFile path, ServerFile[] contents) throws IOException {
			this.path = path;
			url  = path.getURL();
			name = url.getFile();
			size = path.getSize();

			icon = Util.getIcon("ContentPackage.gif", null);
			name		= name.substring(name.lastIndexOf("/") + 1);
			this.contents = contents;

			packageProperties	     = new Properties();
			templateProperties = new Properties();
			for (int i = 0; i < contents.length; ++i) {
				if (contents[i].getName().equals("package.properties")) {
					InputStream in = contents[i].getInputStream();
					try {
						packageProperties.load(in);
					} finally {
						in.close();
					}
					// An icon.path value is appended to the package path minus its ".zip" suffix.
					// For example, a package at ".../Foo.zip" with icon.path "/icon.gif" loads
					// ".../Foo/icon.gif". If that load throws a FilestoreException, the default
					// icon stays.
					String iconPath = packageProperties.getProperty("icon.path");
					if (iconPath != null) {
						try {
							String zipPath = path.toString();
							iconPath = zipPath.substring(0, zipPath.length() - ".zip".length()) + iconPath;
							icon = new ImageIcon(new ServerFile(iconPath).getImage());
						} catch (FilestoreException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		public void install(ProgressTracker tracker) throws IOException {
			installedLocation = Site.installContentPackage(url, name, tracker);
		}

		public ServerFile getPath() {
			return path;
		}

		public String getName() {
			return name;
		}

		public Icon getIcon() {
			return icon;
		}

		public String getDescription() {
			return packageProperties.getProperty("description");
		}

		/**
		 * Size is shown in whole thousands of bytes, truncated: 250999 bytes becomes "250".
		 */
		public String getHTMLDescription() {
			return Util.msg("download.content.dialog.package.description",
				new String[] { packageProperties.getProperty("description"), String.valueOf(getSize()/1000) });
		}

		public int getSize() {
			return size;
		}

		public Properties getTemplateProperties() {
			return packageProperties;
		}

		public ServerFile[] getContents() {
			return contents;
		}

		/**
		 * Counts keys of the form template.<id>.name. For example, keys template.a.name,
		 * template.a.icon.path and template.b.name give 2.
		 */
		public int getTemplateCount() {
			int count = 0;
			Iterator iterator = getTemplateProperties().keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				if (key.startsWith("template.") && key.endsWith(".name")) {
					++count;
				}
			}

			return count;
		}

		/**
		 * Counts entries whose local path contains "/site/clipart/" and whose type is 1. If a
		 * FilestoreException is thrown, it is reported and the count reached so far is returned.
		 */
		public int getClipartCount() {
			int count = 0;

			try {
				for (int i = 0; i < contents.length; ++i) {
					if (contents[i].getLocalPath().indexOf("/site/clipart/") != -1 &&
					    contents[i].getType() == 1) {
						++count;
					}
				}
			} catch (FilestoreException e) {
				Util.reportException(e);
			}

			return count;
		}

		public boolean isSelected() {
			return selected;
		}

		/**
		 * Every change, even to the same value, notifies listeners. The dialog's selectionListener
		 * relies on this to recompute its totals.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
			fireChangeEvent();
		}

		public void addChangeListener(ChangeListener l) {
			changeListeners.add(l);
		}

		public void removeChangeListener(ChangeListener l) {
			changeListeners.remove(l);
		}

		/**
		 * Listeners are called from last added to first. One ChangeEvent is created lazily and
		 * shared, so none is allocated when no listener is registered.
		 */
		public void fireChangeEvent() {
			ChangeEvent e = null;
			for (int i = changeListeners.size() - 1; i >= 0; --i) {
				if (e == null) {
					e = new ChangeEvent(this);
				}
				changeListeners.get(i).stateChanged(e);
			}
		}

		public String toString() {
			return getHTMLDescription();
		}

		/**
		 * Lists the content root recursively, requesting the "size" property. Each .zip whose name
		 * is not reported installed by Site.isContentPackageInstalled becomes a package. Each zip
		 * rescans the whole listing for its contents, so the cost grows with the square of the
		 * entry count.
		 */
		public static ContentPackage[] getAvailableContentPackages() throws IOException {
			Set propertyNames = new HashSet();
			propertyNames.add("size");

			ServerFile[] list = new ServerFile("@sitebuilder/content:/").list(true, propertyNames);
			List result = new ArrayList();
			for (int i = 0; i < list.length; ++i) {
				if (list[i].getName().endsWith(".zip")) {
					String prefix = list[i].getLocalPath();
					// The name keeps its leading slash. For example, "/pkgs/Foo.zip" gives
					// "/Foo.zip", and the prefix then becomes "/pkgs/Foo/", which selects every
					// entry stored beneath that folder.
					String name   = prefix.substring(prefix.lastIndexOf("/"));
					ApplicationFrame.getInstance().getActiveSite();
					if (!Site.isContentPackageInstalled(name)) {
						prefix = prefix.substring(0, prefix.length() - ".zip".length()) + "/";
						List contents = new ArrayList();
						for (int j = 0; j < list.length; ++j) {
							if (list[j].getLocalPath().startsWith(prefix)) {
								contents.add(list[j]);
							}
						}

						result.add(new ContentPackage(list[i], (ServerFile[])contents.toArray(new ServerFile[contents.size()])));
					}
				}
			}

			return (ContentPackage[])result.toArray(new ContentPackage[result.size()]);
		}
	}

	/**
	 * Tree node for one template declared in a package's properties. It is shown by its name and
	 * previewed by its icon.
	 */
	private static class Template {
		private ContentPackage contentPackage;
		private String name;
		private ServerFile iconPath;

		/**
		 * Reads template.<id>.name and keeps only its last path segment. The icon is taken from
		 * "<package path without .zip>/resources/" plus template.<id>.icon.path. If building that
		 * ServerFile throws, iconPath stays null and selecting the node clears the preview.
		 */
		public Template(ContentPackage contentPackage, String id) {
			Properties properties = contentPackage.getTemplateProperties();
			name = properties.getProperty("template." + id + ".name");
			name = name.substring(name.lastIndexOf("/") + 1);

			String packagePath = contentPackage.getPath().toString();
			try {
				iconPath = new ServerFile(packagePath.substring(0, packagePath.length() - ".zip".length()) + "/resources/" +
				                          properties.getProperty("template." + id + ".icon.path"));
			} catch (FilestoreException e) {
				e.printStackTrace();
			}
		}

		public ServerFile getIconPath() {
			return iconPath;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Modal chooser. The fields are filled in the constructor on the event thread, except
	 * packages, which the loader thread assigns before handing UI work back through invokeLater.
	 */
	private static class DownloadDialog extends ModalDialog {
		private ContentPackage[] packages;
		private JPanel treeContainer;
		private ImagePreview preview;
		private JLabel selectedCount;
		private JLabel selectedSize;
		private JLabel selectedDSLDownloadTime;
		private JLabel selected56KDownloadTime;
		private OKCancelButtonPanel buttonPanel;
		/**
		 * Recomputes totals over all packages on any selection change. DSL time divides bytes by
		 * 80000 per second and modem time by 4000. For example, 4,000,000 bytes gives 50 seconds
		 * and 1000 seconds, shown as "50 seconds" and "17 minutes". The download button is enabled
		 * only while at least one package is selected.
		 */
		private ChangeListener selectionListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int count = 0, size = 0;
				for (int i = 0; i < packages.length; ++i) {
					if (packages[i].isSelected()) {
						++count;
						size += packages[i].getSize();
					}
				}

				selectedCount.setText(String.valueOf(count));
				selectedSize.setText(getSizeString(size));
				selectedDSLDownloadTime.setText(getTimeString(size / (8 * 10000)));	// 640kb/s DSL download
				selected56KDownloadTime.setText(getTimeString(size / (8 * 500)));	// 4KB/s 56K modem download

				buttonPanel.getOKButton().setEnabled(count > 0);
			}
		};
		/**
		 * Bytes of packages already installed in the current run; it is used to derive the
		 * per-package progress bar from the tracker's running total.
		 */
		int cumulativeByteCount;

		public DownloadDialog(Frame parent, final Runnable afterAction) {
			super(parent, Util.msg("download.content.dialog.title"));
			Container pane = getContentPane();
			// GridBag rows end at each component given REMAINDER. The tree spans two columns with
			// the preview beside it, and each statistics row pairs a bold label with its value.
			pane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			JLabel treeLabel = new AdvancedLabel(Util.msg("download.content.dialog.tree.label"));
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor    = GridBagConstraints.WEST;
			c.insets    = new Insets(6, 6, 0, 6);
			pane.add(treeLabel, c);

			// A fixed preferred size keeps the area stable while the wait label is replaced by the
			// tree.
			treeContainer = new JPanel(new BorderLayout()) {
				public Dimension getPreferredSize() {
					return new Dimension(350, 180);
				}
			};

			final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("signin.please.wait.dialog.message"), JLabel.CENTER);
			waitLabel.setAntialiased(true);
			waitLabel.setBackground(UIManager.getColor("window"));
			waitLabel.setOpaque(true);
			waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
			waitLabel.setBorder(BorderFactory.createEtchedBorder());
			treeContainer.add(waitLabel);
			c.insets    = new Insets(6, 6, 6, 0);
			c.gridwidth = 2;
			pane.add(treeContainer, c);

			preview   = new ImagePreview();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets    = new Insets(6, 0, 6, 6);
			pane.add(preview, c);

			// load the available packages in the background while the wait label is shown
			new Thread() {
				public void run() {
					try {
						packages = ContentPackage.getAvailableContentPackages();
					} catch(IOException ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(Util.getActiveWindow(),
						                              Util.msg("server.error.message"),
													  Util.msg("server.error.title"),
													  JOptionPane.ERROR_MESSAGE);
					}

					// UI changes go back to the event thread. If loading failed, packages stays
					// null and the wait label switches to the no-content message, as it does for
					// an empty list.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
					if (packages != null && packages.length > 0) {
						treeContainer.remove(waitLabel);
						for (int i = 0; i < packages.length; ++i) {
							packages[i].addChangeListener(selectionListener);
						}

						// The checkboxes sit in a null-layout panel used as the scroll pane's row
						// header, so they scroll vertically together with the tree rows;
						// createTree positions them.
						JViewport checkboxViewport = new JViewport();
						final JPanel checkboxes = new JPanel(null);
						checkboxes.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor("control")));
						checkboxes.setPreferredSize(new Dimension(30, 20));
						checkboxes.setBackground(UIManager.getColor("window"));
						checkboxViewport.setView(checkboxes);

						JScrollPane scrollPane = new JScrollPane(createTree(packages, checkboxes));
						scrollPane.setRowHeader(checkboxViewport);
						treeContainer.add(scrollPane);
						treeContainer.validate();
					} else {
						waitLabel.setText(Util.msg("download.content.dialog.no.content.available"));
						waitLabel.setFont(new Font("Dialog", Font.BOLD, 12));
					}
						}
					});
				}
			}.start();

			JLabel selectedCountLabel = new JLabel(Util.msg("download.content.dialog.selected.count.label"));
			selectedCountLabel.setFont(selectedCountLabel.getFont().deriveFont(Font.BOLD));
			c.insets = new Insets(0, 6, 3, 0);
			c.gridwidth = 1;
			pane.add(selectedCountLabel, c);
			selectedCount = new JLabel("0");
			c.gridwidth = GridBagConstraints.REMAINDER;
			pane.add(selectedCount, c);

			JLabel selectedSizeLabel = new JLabel(Util.msg("download.content.dialog.selected.size.label"));
			selectedSizeLabel.setFont(selectedSizeLabel.getFont().deriveFont(Font.BOLD));
			c.insets = new Insets(0, 6, 3, 0);
			c.gridwidth = 1;
			pane.add(selectedSizeLabel, c);
			selectedSize = new JLabel(getSizeString(0));
			c.gridwidth = GridBagConstraints.REMAINDER;
			pane.add(selectedSize, c);

			JLabel selectedDSLDownloadTimeLabel = new JLabel(Util.msg("download.content.dialog.selected.dsl.download.time.label"));
			selectedDSLDownloadTimeLabel.setFont(selectedDSLDownloadTimeLabel.getFont().deriveFont(Font.BOLD));
			c.insets = new Insets(0, 6, 3, 0);
			c.gridwidth = 1;
			pane.add(selectedDSLDownloadTimeLabel, c);
			selectedDSLDownloadTime = new JLabel(getTimeString(0));
			c.gridwidth = GridBagConstraints.REMAINDER;
			pane.add(selectedDSLDownloadTime, c);

			JLabel selected56KDownloadTimeLabel = new JLabel(Util.msg("download.content.dialog.selected.56K.download.time.label"));
			selected56KDownloadTimeLabel.setFont(selected56KDownloadTimeLabel.getFont().deriveFont(Font.BOLD));
			c.insets = new Insets(0, 6, 3, 0);
			c.gridwidth = 1;
			pane.add(selected56KDownloadTimeLabel, c);
			selected56KDownloadTime = new JLabel(getTimeString(0));
			c.gridwidth = GridBagConstraints.REMAINDER;
			pane.add(selected56KDownloadTime, c);

			// The OK handler disposes the dialog first and installs on a new thread, so the event
			// thread is free to paint progress. The wait cursor raised here is lowered in finally
			// whatever happens, and afterAction runs only if installing did not throw.
			buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ApplicationFrame.getInstance().waitCursorUp();
					dispose();

					new Thread(){
						public void run() {
							try {
								installSelectedContentPackages();
								if (afterAction != null) {
									afterAction.run();
								}
							} catch (IOException ex) {
								Util.reportException(ex);
							} finally {
								ApplicationFrame.getInstance().waitCursorDown();
							}

						}
					}.start();
				}
			}, "context.download.content.dialog");
			JButton okButton = buttonPanel.getOKButton();
			okButton.setText(Util.msg("download"));
			okButton.setEnabled(false);
			c.anchor    = GridBagConstraints.CENTER;
			c.insets    = new Insets(12, 6, 6, 6);
			pane.add(buttonPanel, c);
		}

		/**
		 * Sums the size and count of the selected packages and returns at once if there are none.
		 * It then installs each one in array order while a progress dialog tracks both the current
		 * package and the running total.
		 */
		private void installSelectedContentPackages() throws IOException {
			int		           cumulativeSize = 0;
			cumulativeByteCount = 0;
			int          installCount   = 0;
			if (packages != null) {
				for (int i = 0; i < packages.length; ++i) {
					if (packages[i].isSelected()) {
						cumulativeSize += packages[i].getSize();
						installCount++;
					}
				}
			}

			if (installCount == 0) {
				return;
			}

			final CumulativeProgressDialog dialog;
			// The progress dialog is owned by the active window, cast to Frame or otherwise to
			// Dialog. The cumulative bar is requested only when more than one package is
			// installed.
			if (Util.getActiveWindow() instanceof Frame) {
				dialog = new CumulativeProgressDialog((Frame)Util.getActiveWindow(),
				                                      Util.msg("download.content.progress.dialog.title"),
				                                      Util.msg("download.content.progress.dialog.message"),
				                                      installCount > 1);
			} else {
				dialog = new CumulativeProgressDialog((Dialog) Util.getActiveWindow(),
				                                      Util.msg("download.content.progress.dialog.title"),
				                                      Util.msg("download.content.progress.dialog.message"),
				                                      installCount > 1);
			}
			final JProgressBar cumulativeProgressBar = dialog.getCumulativeProgressBar();
			final JProgressBar currentFileProgressBar = dialog.getCurrentFileProgressBar();
			cumulativeProgressBar.setMaximum(cumulativeSize);

			// this is created first since current thread is blocking with
			// installing.
			new Thread() {
				public void run() {
					dialog.setVisible(true);
				}
			}.start();

			try {
				final ProgressTracker progressTracker = new ProgressTracker();
				// Tracker updates may arrive on the install thread, so the bars are set on the
				// event thread. The code treats the tracker's value as a running total: after a
				// 100000-byte package, a value of 130000 shows 30000 on the current bar and 130000
				// on the cumulative bar.
				progressTracker.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								currentFileProgressBar.setMaximum(progressTracker.getMaximum());
								int value = progressTracker.getCurrentValue();
								currentFileProgressBar.setValue(value - cumulativeByteCount);
								cumulativeProgressBar.setValue(value);
							}
						});
					}
				});

				System.out.println("downloading " + cumulativeSize + " bytes");

				for (int i = 0; i < packages.length; ++i) {
					if (packages[i].isSelected()) {
						final ContentPackage currentPackage = packages[i];
						progressTracker.setMaximum(currentPackage.getSize());
						// The current package's description is set on the event thread, and this
						// waits for it before that package's install begins.
						Util.invokeAndWait(new Runnable() {
							public void run() {
								dialog.setCurrentFileText(currentPackage.getDescription());
							}
						});
						packages[i].install(progressTracker);
						// Advanced only after install returns, so the per-package subtraction
						// above refers to packages that are fully done.
						cumulativeByteCount += packages[i].getSize();
					}
				}

				// Counts are summed after all installs, over the same selected packages, for the
				// success message.
				int templateCount = 0, clipartCount = 0;
				for (int i = 0; i < packages.length; ++i) {
					if (packages[i].isSelected()) {
						templateCount += packages[i].getTemplateCount();
						clipartCount  += packages[i].getClipartCount();
					}
				}

				JOptionPane.showMessageDialog(Util.getActiveWindow(),
				                              Util.msg("download.content.success.message",
				                                       new Integer[] { new Integer(templateCount), new Integer(clipartCount) }),
											  Util.msg("download.content.success.title"),
											  JOptionPane.INFORMATION_MESSAGE);
			} finally {
				// The progress dialog closes even when an install throws; the IOException then
				// propagates to the OK handler, which reports it.
				dialog.dispose();
			}
		}

		/**
		 * Thousands of bytes, truncated: 1999 gives "1K".
		 */
		private static String getSizeString(int size) {
			return (size / 1000) + "K";
		}

		/**
		 * Under a minute shows seconds, and under an hour shows minutes rounded to nearest by
		 * adding 30 first, so 89 gives 1 and 90 gives 2. Longer times show whole hours plus the
		 * rounded remaining minutes, so 3725 gives "1 hours, 2 minutes".
		 */
		private static String getTimeString(int timeSeconds) {
			if (timeSeconds < 60) {
				return timeSeconds + " " + Util.msg("seconds");
			} else if (timeSeconds < 60 * 60) {
				return (timeSeconds + 30) / 60 + " " + Util.msg("minutes");
			} else {
				return (timeSeconds / 3600) + " " + Util.msg("hours") + ", " + ((timeSeconds % 3600) + 30) / 60 + " " + Util.msg("minutes");
			}
		}

		/**
		 * Builds a RelativePathTree keyed by slash paths. Each package sits at "/<name>", its site
		 * resources below it, and its templates under a localized templates folder. Selection
		 * drives the image preview.
		 */
		private JTree createTree(ContentPackage[] packages, final JPanel checkboxes) {
			RelativePathTree result = new RelativePathTree(Util.msg("download.content.dialog.tree.root")) {
				public String getText(Object object) {
					if (object instanceof ServerFile) {
						return ((ServerFile)object).getName();
					}

					return super.getText(object);
				}

				public Icon getIcon(Object object) {
					if (object instanceof ContentPackage) {
						return ((ContentPackage)object).getIcon();
					}

					return super.getIcon(object);
				}

				public TreeCellRenderer createTreeCellRenderer() {
					return new RelativePathTreeCellRenderer(this) {
						// This allows us to intercept foreground property changes.
						protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
							if (propertyName == "foreground") {
								propertyName = "text";
							}

							super.firePropertyChange(propertyName, oldValue, newValue);
						}
					};
				}

				// Rebuilds the checkbox column on every layout pass, since expanding or collapsing
				// moves rows. The panel takes the tree's height, and one checkbox is placed,
				// centred, beside each row at depth two, which is a package node.
				public void doLayout() {
					super.doLayout();

					final int checkboxesWidth = checkboxes.getPreferredSize().width;
					checkboxes.setPreferredSize(new Dimension(checkboxesWidth, getPreferredSize().height));
					while (checkboxes.getComponentCount() > 0) {
						checkboxes.remove(0);
					}

					int rows = getRowCount();
					for (int i = 0; i < rows; ++i) {
						TreePath path = getPathForRow(i);
						if (path.getPathCount() == 2) { // only add to top level package nodes
							final ContentPackage contentPackage = (ContentPackage)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
							final JCheckBox      checkbox       = new JCheckBox();
							// The checkbox is initialised from the package before its listener is
							// attached, so setting it does not call back into setSelected.
							checkbox.setSelected(contentPackage.isSelected());
							checkbox.addChangeListener(new ChangeListener() {
								public void stateChanged(ChangeEvent e) {
									contentPackage.setSelected(checkbox.isSelected());
								}
							});
							checkbox.setBackground(null);
							checkbox.setSize(checkbox.getPreferredSize());
							Rectangle rowBounds = getRowBounds(i);
							checkbox.setLocation((checkboxesWidth  - checkbox.getWidth())  / 2,
							                     rowBounds.y + (rowBounds.height - checkbox.getHeight()) / 2);
							checkboxes.add(checkbox);
							checkboxes.repaint();
						}
					}
				}
			};
			// A row height of zero lets each row take its height from the renderer. getRowBounds
			// in doLayout then places the checkboxes to match.
			result.setRowHeight(0);

			for (int i = 0; i < packages.length; ++i) {
				result.addNode(packages[i], "/" + packages[i].getName());
				ServerFile[] contents = packages[i].getContents();
				for (int j = 0; j < contents.length; ++j) {
					String localPath = contents[j].getLocalPath();
					// Drops the first path segment, then keeps only non-type-2 entries under
					// "/resources/site/", re-rooted under the package node. For example,
					// "/Foo/resources/site/clipart/a.gif" becomes "/<package name>/clipart/a.gif".
					localPath = localPath.substring(localPath.indexOf("/", 1));
					try {
						if (contents[j].getType() != 2 && localPath.startsWith("/resources/site/")) {
							localPath = localPath.substring("/resources/site".length());
							localPath = "/" + packages[i].getName() + localPath;
							result.addNode(contents[j], localPath);
						}
					} catch (FilestoreException e) {
						Util.reportException(e);
					}
				}

				Iterator iterator = packages[i].getTemplateProperties().entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry e = (Map.Entry)iterator.next();
					// Each key ending in ".name" is treated as template.<id>.name. The id is cut
					// from between the prefix and the suffix, and the node path uses the full
					// property value.
					if (((String)e.getKey()).endsWith(".name")) {
						String id = (String)e.getKey();
						id = id.substring("template.".length(), id.length() - ".name".length());
						String value = (String)e.getValue();
						value.substring(value.lastIndexOf("/") + 1);

						Template template = new Template(packages[i], id);
						result.addNode(template, "/" + packages[i].getName() + "/" +
						                         Util.msg("download.content.dialog.templates.root") + "/" +
											     value);
					}
				}
			}

			// The root is expanded before being hidden, so the package nodes show as top-level
			// rows with their own handles.
			result.expandRow(0);
			result.setRootVisible(false);
			result.setShowsRootHandles(true);
			result.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					// Files preview as themselves and templates by their icon path. Any other
					// node, or no selection, clears the preview.
					TreePath path = e.getNewLeadSelectionPath();
					if (path != null) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
						Object object = node.getUserObject();
						if (object instanceof ServerFile) {
							preview.setImageFile((ServerFile)object);
							return;
						} else if (object instanceof Template) {
							preview.setImageFile(((Template)object).getIconPath());
							return;
						}
					}

					preview.setImageFile(null);
				}
			});
			return result;
		}
	}

	public DownloadContentPackagesAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}

	/**
	 * Opens the chooser only when checkOnline succeeds. afterAction, which may be null, runs after
	 * a successful install.
	 */
	public static void downloadContentPackages(final Runnable afterAction) {
		if (ApplicationFrame.getInstance().checkOnline(ApplicationFrame.getInstance())) {
			new DownloadDialog(ApplicationFrame.getInstance(), afterAction).setVisible(true);
		}
	}

	public void actionPerformed(ActionEvent event) {
		DownloadContentPackagesAction.downloadContentPackages(null);
	}
}
