package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.actions.OpenSiteAction;
import com.yahoo.sitebuilder.actions.SaveAllPagesAction;
import com.yahoo.sitebuilder.dialogs.TipOfTheDayDialog;
import com.yahoo.sitebuilder.dialogs.WelcomeDialog;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.messaging.MessagePanel;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.undo.CompoundEdit;

/**
 * The main window: menus, toolbars, the open pages in the centre, the site contents and preview at
 * the east, the active page's effects at the south and help at the west, and the status bar. There
 * is one, created on first use; main() starts the program with it.
 */
public class ApplicationFrame extends JFrame implements SiteBuilderPageWindow, SiteBuilderAssetWindow {

	/** The group of the program's worker threads. */
	public static final ThreadGroup THREAD_GROUP = new ThreadGroup("application");

	/** A border of no size, for components that need none. */
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

	private static final String[] NUDGE_ACTIONS = { "nudgeUp", "nudgeDown", "nudgeLeft", "nudgeRight" };

	private static ApplicationFrame instance;
	private static HelpSet helpSet;
	private static HelpBroker helpBroker;

	/** False while many pages are closed at once, so the preview is not rebuilt for each. */
	public boolean updateThumbnails = true;

	private final StatusBar statusBar = new StatusBar();
	private SiteTree siteTree;
	private AdvancedLabel siteThumbnail;
	private JSplitPane eastSplit;
	private JScrollPane pageEffects;
	private HelpPane helpPane;
	private DockPanel dockPanel;
	private JToolBar toolBar;
	private PageContainer pageContainer;
	private Component menuBarAccessory;
	private final List<Component> recentItems = new ArrayList<Component>();

	private Site site;
	private ElementContainer elementContainer;

	// nesting count of the wait cursor and the glass pane it replaced
	private int waitCount;
	private Component oldGlassPane;
	private Rectangle previousBounds;

	// elements being dragged together and their bounds when the drag started
	private Element[] dragElements;
	private Rectangle[] dragOrigins;
	private int dragX, dragY;

	/**
	 * Forwards the page container's "activePage" events; the south panel shows the new page's
	 * effects and the page becomes the active element container.
	 */
	private PropertyChangeListener activePageListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals(ACTIVE_PAGE_PROPERTY)) {
				activePageChanged((Page) e.getOldValue(), (Page) e.getNewValue());
			}
		}
	};

	/**
	 * Shows the long description of a menu item's or button's action in the status bar, or the
	 * short one if it has none.
	 */
	private static MouseListener statusBarListener = new MouseAdapter() {
		public void mouseEntered(MouseEvent e) {
			Action action = ((AbstractButton) e.getSource()).getAction();
			if (action != null) {
				String description = (String) action.getValue(Action.LONG_DESCRIPTION);
				if (description == null) {
					description = (String) action.getValue(Action.SHORT_DESCRIPTION);
				}
				getInstance().setStatusBarMessage(LabelInfo.parse(description).getText());
			}
		}

		public void mouseExited(MouseEvent e) {
			getInstance().setStatusBarMessage(null);
		}
	};

	/**
	 * Starts the program: look and feel, the main window, the last site (and its pages), then the
	 * welcome and tip of the day dialogs.
	 */
	public static void main(String[] args) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		setLookAndFeel(Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL), false);
		Util.invokeAndWait(new Runnable() {
			public void run() {
				getInstance().setVisible(true);
			}
		});
		File sitePath = Preferences.getFile(Preferences.KEY_SITE_PATH);
		if (sitePath != null && sitePath.isDirectory()) {
			NewSiteAction.newSite(sitePath, !Preferences.getBoolean(Preferences.KEY_LOAD_PAGES_ON_STARTUP) ? null : new Runnable() {
				public void run() {
					getInstance().reopenPages();
				}
			});
		}
		final Runnable showTip = new Runnable() {
			public void run() {
				if (Preferences.getBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY) && getTips() != null) {
					TipOfTheDayDialog.show(getInstance(), getTips(), null);
				}
			}
		};
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (Preferences.getBoolean(Preferences.KEY_SHOW_WELCOME)) {
					WelcomeDialog.show(getInstance(), showTip);
				} else {
					showTip.run();
				}
			}
		});
	}

	/**
	 * Returns the main window, creating it (on the event thread) on first use.
	 */
	public static ApplicationFrame getInstance() {
		if (instance == null) {
			Util.invokeAndWait(new Runnable() {
				public void run() {
					if (instance == null) {
						new ApplicationFrame();
					}
				}
			});
		}
		return instance;
	}

	private ApplicationFrame() {
		// Set first: the actions, page containers and dialogs built below call getInstance().
		instance = this;
		updateTitle();
		String frameIcon = Util.optMsg("application.icon.small");
		if (frameIcon != null) {
			setIconImage(Util.getImage(frameIcon));
		}

		// east: site contents and preview
		siteTree = new SiteTree(null, false, true);
		siteTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				updatePreviewPane(100);
			}
		});
		JScrollPane treeScrollPane = new JScrollPane(siteTree);
		treeScrollPane.setBorder(EMPTY_BORDER);
		TitledPane[] eastPanes = {
			new TitledPane(Util.msg("site.tree.title"), treeScrollPane),
			new TitledPane(Util.msg("preview"), createThumbnail()) };
		eastSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, eastPanes[0], eastPanes[1]);
		eastSplit.setBorder(EMPTY_BORDER);
		eastSplit.setResizeWeight(DockPanel.SidePanel.PANE_WEIGHT);

		// south: the effects of the active page, white and without a horizontal scroll bar
		pageEffects = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		pageEffects.getViewport().setBackground(Color.WHITE);
		pageEffects.setBorder(EMPTY_BORDER);
		TitledPane southPane = new TitledPane(Util.msg("page.effects.title"), pageEffects);

		// west: help, and the messages below it
		helpPane = new HelpPane();
		TitledPane westPane = new TitledPane(Util.msg("help"), helpPane);
		JPanel west = new JPanel(new BorderLayout());
		west.add(westPane);
		west.add(new MessagePanel(), BorderLayout.SOUTH);

		dockPanel = new DockPanel(
			new DockPanel.SidePanel(SwingConstants.EAST, eastSplit, eastPanes, 200),
			new DockPanel.SidePanel(SwingConstants.SOUTH, southPane, new TitledPane[] { southPane }, 110),
			new DockPanel.SidePanel(SwingConstants.WEST, west, new TitledPane[] { westPane }, 260));
		if (Preferences.getInt(Preferences.KEY_MAIN_DIVIDER_LOCATION) > 0) {
			dockPanel.getSidePanel(SwingConstants.EAST).size = Preferences.getInt(Preferences.KEY_MAIN_DIVIDER_LOCATION);
		}

		// The toggle actions of the menus read the dock panel, so it is built first.
		setJMenuBar(Util.createMenuBar(this, "menus"));
		getJMenuBar().add(Box.createHorizontalGlue());
		Box toolBars = Box.createVerticalBox();
		toolBars.add(toolBar = Util.createToolBar(this, "toolbar", UIManager.getFont("Button.font")));
		toolBars.add(Util.createToolBar(this, "text.toolbar", UIManager.getFont("Button.font")));
		for (int i = 0; i < toolBars.getComponentCount(); i++) {
			((JComponent) toolBars.getComponent(i)).setAlignmentX(LEFT_ALIGNMENT);
		}

		setPageContainer(Preferences.getBoolean(Preferences.KEY_PAGES_MAXIMIZED)
			? (PageContainer) new PageTabbedPane(this, false) : PageTabbedPane.pageDesktopPane);

		getContentPane().add(toolBars, BorderLayout.NORTH);
		getContentPane().add(dockPanel, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// The nudge keys move the selected elements wherever the focus is in the frame; the page
		// scroll panes remove their own bindings of these keys.
		for (int i = 0; i < NUDGE_ACTIONS.length; i++) {
			Action action = getAction(NUDGE_ACTIONS[i]);
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), NUDGE_ACTIONS[i]);
			getRootPane().getActionMap().put(NUDGE_ACTIONS[i], action);
		}

		// Not registered with Util.registerSiteBuilderWindow: closing the site closes the windows
		// registered there.
		DragAndDropManager.registerWindow(this);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				componentMoved(e);
			}

			public void componentMoved(ComponentEvent e) {
				// The bounds before maximizing are the ones saved.
				if ((getExtendedState() & MAXIMIZED_BOTH) != MAXIMIZED_BOTH) {
					previousBounds = getBounds();
				}
			}
		});

		pack();
		previousBounds = Util.correctOutOfBounds(Preferences.getRectangle(Preferences.KEY_FRAME_BOUNDS), this);
		// Where the desktop cannot maximize windows, the window fills the screen instead. It is
		// placed once: a second move right after the first can leave it where the first put it.
		boolean fillScreen = Preferences.getBoolean(Preferences.KEY_FRAME_MAXIMIZED) && !getToolkit().isFrameStateSupported(MAXIMIZED_BOTH);
		setBounds(fillScreen ? getGraphicsConfiguration().getBounds() : previousBounds);
		if (Preferences.getBoolean(Preferences.KEY_FRAME_MAXIMIZED)) {
			setExtendedState(MAXIMIZED_BOTH);
		}
		if (Preferences.getInt(Preferences.KEY_SECONDARY_DIVIDER_LOCATION) > 0) {
			eastSplit.setDividerLocation(Preferences.getInt(Preferences.KEY_SECONDARY_DIVIDER_LOCATION));
		}
		updateRecentFilesMenu();
	}

	/**
	 * Closing is routed through the "exit" action.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			getAction("exit").actionPerformed(null);
		} else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * The preview label; its font and colours are set again on every look and feel change.
	 */
	private JComponent createThumbnail() {
		siteThumbnail = new AdvancedLabel(Util.msg("site.thumbnail.empty"), AdvancedLabel.CENTER) {
			public void setUI(LabelUI ui) {
				super.setUI(ui);
				setFont(new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
					Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
					Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
				setForeground(new Color(128, 128, 128));
				setAntialiased(true);
				setMinimumSize(new Dimension(0, 0));
				setPreferredSize(new Dimension(150, 175));
				setOpaque(true);
				setIcon(getIcon());
			}

			public void setIcon(Icon icon) {
				super.setIcon(icon);
				setBackground(UIManager.getColor(icon == null ? "window" : "control"));
			}

			public void setBounds(int x, int y, int width, int height) {
				super.setBounds(x, y, width, height);
				updatePreviewPane(500);
			}
		};
		return siteThumbnail;
	}

	/**
	 * Shows a thumbnail of the single selected site asset, or of the active page when nothing is
	 * selected. The thumbnail is built on a worker thread and shown only if the selection is
	 * still the same.
	 */
	public void updatePreviewPane(int delay) {
		final Asset[] selection = siteTree.getSelectedAssets();
		final Asset asset = selection != null && selection.length == 1 ? selection[0] : null;
		final Page page = getActivePage();

		new Thread(THREAD_GROUP, "Thumbnail") {
			public void run() {
				Icon icon = null;
				try {
					int width = Math.max(1, siteThumbnail.getWidth() - 8);
					int height = Math.max(1, siteThumbnail.getHeight() - 8);
					Image image = null;
					if (asset == null && page != null) {
						image = page.createThumbnail(width, height);
					} else if (asset instanceof PageAsset) {
						image = ((PageAsset) asset).getThumbnail(width, height);
					} else if (asset instanceof NavbarAsset) {
						image = ((NavbarAsset) asset).getThumbnail(width, height);
					} else if (asset instanceof ImageAsset && ((ImageAsset) asset).getImage() != null) {
						image = Util.createThumbnail(((ImageAsset) asset).getImage(), width, height);
					}
					if (image != null) {
						icon = new AdvancedImageIcon(image);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				final Icon finalIcon = icon;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Asset[] selection2 = siteTree.getSelectedAssets();
						if ((asset == null && (selection2 == null || selection2.length == 0))
								|| (selection2 != null && selection2.length == 1 && selection2[0] == asset)) {
							siteThumbnail.setIcon(finalIcon);
						} else {
							siteThumbnail.setIcon(null);
						}
						siteThumbnail.setText(siteThumbnail.getIcon() != null ? null
							: Util.msg(asset != null && !(asset instanceof DirectoryAsset) ? "site.thumbnail.error" : "site.thumbnail.empty"));
					}
				});
			}
		}.start();
	}

	/**
	 * Refreshes the preview after a page changed, unless thumbnails are switched off.
	 */
	public void updateSiteThumbnail() {
		if (updateThumbnails) {
			updatePreviewPane(0);
		}
	}

	private void updateTitle() {
		setTitle(site == null ? Util.msg("application.name")
			: Util.msg("frame.title.site", new Object[] { Util.msg("application.name"), site.getLocalPath() }));
	}

	//-- the main window's parts

	/** The panel with the page container and the side panels. */
	public DockPanel getMainPanel() {
		return dockPanel;
	}

	/** The help shown in the west side panel. */
	public HelpPane getHelpPane() {
		return helpPane;
	}

	/** The site contents shown in the east side panel. */
	public SiteTree getSiteTree() {
		return siteTree;
	}

	/** The main toolbar. */
	public JToolBar getToolBar() {
		return toolBar;
	}

	/**
	 * Returns the action of this window for the key.
	 */
	public Action getAction(String key) {
		return Util.getAction(this, key);
	}

	public MouseListener getStatusBarListener() {
		return statusBarListener;
	}

	/** Shows the message in the status bar (null for none). */
	public void setStatusBarMessage(String message) {
		statusBar.setStatusMessage(message);
	}

	/** Shows a mouse position in the status bar. */
	public void setStatusBarCoordinates(int x, int y) {
		statusBar.setCoordinates(x, y);
	}

	/** Shows an element's bounds in the status bar. */
	public void setStatusBarCoordinateBounds(int x, int y, int width, int height) {
		statusBar.setCoordinateBounds(x, y, width, height);
	}

	/** Clears the position shown in the status bar. */
	public void clearStatusBarCoordinates() {
		statusBar.clearCoordinates();
	}

	/**
	 * Shows the pages in the container (a PageDesktopPane or a PageTabbedPane) instead of the
	 * current one, moving the open pages into it.
	 */
	public void setPageContainer(PageContainer container) {
		if (container == pageContainer) {
			return;
		}
		Page active = getActivePage();
		Page[] pages = new Page[0];
		if (pageContainer != null) {
			pages = pageContainer.getPages();
			pageContainer.removePropertyChangeListener(activePageListener);
		}
		if (menuBarAccessory != null) {
			getJMenuBar().remove(menuBarAccessory);
		}
		pageContainer = container;
		// Shown first: a page frame can only be selected on a showing desktop.
		dockPanel.setCenter((Component) container);
		for (int i = 0; i < pages.length; i++) {
			container.addPage(pages[i]);
		}
		container.setActivePage(active);
		container.addPropertyChangeListener(activePageListener);
		menuBarAccessory = container.getMenuBarAccessory();
		if (menuBarAccessory != null) {
			getJMenuBar().add(menuBarAccessory);
		}
		getJMenuBar().revalidate();
		getJMenuBar().repaint();
		Preferences.setBoolean(Preferences.KEY_PAGES_MAXIMIZED, container instanceof PageTabbedPane);
		activePageChanged(active, getActivePage());
	}

	private void activePageChanged(Page oldPage, Page newPage) {
		pageEffects.setViewportView(newPage != null ? newPage.getPageEffectsPanel() : null);
		setActiveElementContainer(newPage);
		firePropertyChange(ACTIVE_PAGE_PROPERTY, oldPage, newPage);
		updatePreviewPane(100);
	}

	//-- pages

	/**
	 * Shows the page and makes it active; the edits made while it was built are not undoable.
	 */
	public void addPage(Page page) {
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		pageContainer.addPage(page);
		setActivePage(page);
		if (!page.isUndoListening()) {
			page.startUndoListening();
		}
	}

	public void removePage(Page page) {
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		pageContainer.removePage(page);
	}

	/**
	 * Returns the active page; none while the frame is built.
	 */
	public Page getActivePage() {
		return pageContainer != null ? pageContainer.getActivePage() : null;
	}

	/**
	 * The page also becomes the active element container.
	 */
	public void setActivePage(Page page) {
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		pageContainer.setActivePage(page);
		setActiveElementContainer(page);
	}

	/**
	 * Returns the open pages; none while the frame is built.
	 */
	public Page[] getOpenPages() {
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		return pageContainer != null ? pageContainer.getPages() : new Page[0];
	}

	/**
	 * Opens pages dropped on the page container.
	 */
	public DropTargetListener createDropTargetListener() {
		return new DropTargetAdapter() {
			public void dragEnter(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				} else {
					e.rejectDrag();
				}
			}

			public void drop(DropTargetDropEvent e) {
				if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
					e.acceptDrop(DnDConstants.ACTION_COPY);
					try {
						openPages((Asset[]) e.getTransferable().getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR));
						e.dropComplete(true);
					} catch (Exception ex) {
						Util.reportException(ex);
						e.dropComplete(false);
					}
				} else {
					e.rejectDrop();
				}
			}
		};
	}

	/**
	 * Opens the page assets among the assets, on a worker thread.
	 */
	public void openPages(final Asset[] assets) {
		new Thread(THREAD_GROUP, "PageOpener") {
			public void run() {
				for (int i = 0; i < assets.length; i++) {
					if (assets[i] instanceof PageAsset) {
						openPage((PageAsset) assets[i], null);
					}
				}
			}
		}.start();
	}

	/**
	 * Loads the page (on the calling worker thread) and adds it, on the desktop at the bounds if
	 * they are given.
	 */
	private void openPage(PageAsset asset, final Rectangle bounds) {
		try {
			final Page page = asset.getPage(true, true, this);
			if (page != null) {
				Util.invokeAndWait(new Runnable() {
					public void run() {
						addPage(page);
						if (bounds != null && pageContainer instanceof PageDesktopPane) {
							((PageDesktopPane) pageContainer).setPageBounds(page, bounds);
						}
					}
				});
			}
		} catch (IOException e) {
			Util.reportException(e);
		}
	}

	/**
	 * Opens the pages saved by saveFilePreferences (on the calling worker thread).
	 */
	private void reopenPages() {
		int count = Preferences.getInt(Preferences.KEY_OPEN_PAGE_COUNT);
		for (int i = 0; i < count && site != null; i++) {
			String path = Preferences.getDynamic(Preferences.OPEN_PAGE_PREFIX + i, null);
			Asset asset = path != null ? site.getAsset(path) : null;
			if (asset instanceof PageAsset) {
				openPage((PageAsset) asset, Preferences.getDynamicRectangle(Preferences.OPEN_PAGE_BOUNDS_PREFIX + i, null));
			}
		}
	}

	/**
	 * Rebuilds the recently saved pages at the end of the first menu, before its last separator
	 * and item; pages outside the active site are disabled.
	 */
	public void updateRecentFilesMenu() {
		Util.invokeAndWait(new Runnable() {
			public void run() {
				JPopupMenu menu = getJMenuBar().getMenu(0).getPopupMenu();
				for (int i = 0; i < recentItems.size(); i++) {
					menu.remove(recentItems.get(i));
				}
				recentItems.clear();
				File[] files = Preferences.getFileArray(Preferences.KEY_RECENT_PAGES);
				for (int i = 0; i < files.length; i++) {
					final Asset asset = site != null && site.isFileUnderSite(files[i]) ? site.getRelativePathAsset(files[i]) : null;
					JMenuItem item = new JMenuItem((i + 1) + " " + files[i].getName());
					item.setMnemonic('1' + i);
					item.setToolTipText(files[i].getPath());
					item.setEnabled(asset instanceof PageAsset);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							openPages(new Asset[] { asset });
						}
					});
					recentItems.add(item);
				}
				if (files.length > 0) {
					recentItems.add(new JPopupMenu.Separator());
				}
				int position = Math.max(0, menu.getComponentCount() - 2);
				for (int i = 0; i < recentItems.size(); i++) {
					menu.insert(recentItems.get(i), position + i);
				}
			}
		});
	}

	/**
	 * Removes the file from the recently saved pages.
	 */
	public void removeFromRecentFileHistory(File file) {
		List<File> files = new ArrayList<File>(Arrays.asList(Preferences.getFileArray(Preferences.KEY_RECENT_PAGES)));
		if (files.remove(file)) {
			Preferences.setFileArray(Preferences.KEY_RECENT_PAGES, files.toArray(new File[files.size()]));
			updateRecentFilesMenu();
		}
	}

	//-- site

	/**
	 * Returns the open site, or null.
	 */
	public Site getActiveSite() {
		return site;
	}

	/**
	 * Shows the site (null for none) in the window and fires "activeSite".
	 */
	public void setActiveSite(Site site) {
		Site oldSite = this.site;
		this.site = site;
		siteTree.setSite(site);
		updateTitle();
		firePropertyChange("activeSite", oldSite, site);
		updatePreviewPane(0);
		updateRecentFilesMenu();
	}

	/**
	 * Runs ifOpen when a site is open; otherwise offers to create or open one.
	 */
	public void ensureSiteOpened(Component parent, Runnable ifOpen) {
		ensureSiteOpened(parent, ifOpen, Util.msg("no.site.message"));
	}

	/**
	 * Runs ifOpen when a site is open; otherwise shows the message, offers to create or open a
	 * site and runs ifOpen once it is.
	 */
	public void ensureSiteOpened(Component parent, Runnable ifOpen, String message) {
		ensureSiteOpened(parent, ifOpen, ifOpen, ifOpen, message, "context.no.site.open.warning");
	}

	/**
	 * Runs ifOpen when a site is open. Otherwise shows the message with a help button for the
	 * help topic and offers to create a new site (then runs afterNew) or open one (then runs
	 * afterOpen); either runnable may be null.
	 */
	public void ensureSiteOpened(Component parent, Runnable ifOpen, Runnable afterNew, Runnable afterOpen,
			String message, String helpTopic) {
		if (getActiveSite() != null) {
			ifOpen.run();
			return;
		}
		OptionPaneButton createButton = new OptionPaneButton(Util.msg("no.site.create.new"));
		Object[] options = {
			createButton,
			new OptionPaneButton(Util.msg("no.site.open.existing")),
			new OptionPaneButton(Util.msg("cancel.mnemonic")),
			new OptionPaneHelpButton(helpTopic) };
		int result = JOptionPane.showOptionDialog(parent, message, Util.msg("no.site.title"),
			JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, createButton);
		if (result == JOptionPane.YES_OPTION) {
			((NewSiteAction) getAction("newSite")).newSite(null, null, onEventThread(afterNew));
		} else if (result == JOptionPane.NO_OPTION) {
			((OpenSiteAction) getAction("openSite")).openSite(onEventThread(afterOpen), false);
		}
	}

	/**
	 * The site actions run what follows on their worker threads; dialogs need the event thread.
	 */
	private static Runnable onEventThread(final Runnable runnable) {
		return runnable == null ? null : new Runnable() {
			public void run() {
				Util.invokeAndWait(runnable);
			}
		};
	}

	/**
	 * Returns whether the program can reach the Internet, telling the user if not. May be called
	 * from any thread.
	 */
	public boolean checkOnline(final Component parent) {
		if (Util.isOnline()) {
			return true;
		}
		Util.invokeAndWait(new Runnable() {
			public void run() {
				OptionPaneButton okButton = new OptionPaneButton(Util.msg("ok"));
				JOptionPane.showOptionDialog(parent, Util.msg("offline.message"), Util.msg("error"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
					new Object[] { okButton, new OptionPaneHelpButton("context.error.contacting.server") }, okButton);
			}
		});
		return false;
	}

	/**
	 * Runs the runnable (on the event thread) once no open page has unsaved changes; the user is
	 * asked to save the modified pages first.
	 */
	public void checkAllPagesSaved(Component parent, Runnable runnable) {
		Page[] pages = getOpenPages();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].isModifiedSinceLastSave()) {
				if (JOptionPane.showConfirmDialog(parent, Util.msg("pages.modified.save.message"), Util.msg("warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					((SaveAllPagesAction) getAction("saveAllPages")).saveAllPages(this, onEventThread(runnable));
				}
				return;
			}
		}
		runnable.run();
	}

	/**
	 * Returns whether a new site can be made in the folder, telling the user if not.
	 */
	public static boolean canCreateSite(File path) {
		File folder = path;
		while (folder != null && !folder.exists()) {
			folder = folder.getParentFile();
		}
		if (folder != null && folder.isDirectory() && folder.canWrite()) {
			return true;
		}
		JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("site.create.error", new Object[] { path }),
			Util.msg("error"), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Returns the name of the signed-in member.
	 */
	public String getMemberName() {
		return Preferences.get(Preferences.KEY_USERNAME);
	}

	/**
	 * The "system." variables of add-ons.
	 */
	public PropertySet getSystemPropertySet() {
		return new ReflectivePropertySet(this, new String[] { "memberName" });
	}

	//-- assets

	/**
	 * Returns the selection of the site contents when this window is active, of the file manager
	 * when it is, and none otherwise.
	 */
	public Asset[] getSelectedAssets() {
		Window activeWindow = Util.getActiveWindow();
		if (activeWindow == this) {
			return siteTree.getSelectedAssets();
		} else if (activeWindow instanceof FileManager) {
			return ((FileManager)activeWindow).getSelectedAssets();
		} else {
			return new Asset[0];
		}
	}

	public void renameSelectedAsset() {
		siteTree.renameSelectedAsset();
	}

	public void createFolder() {
		siteTree.createFolder();
	}

	//-- active element container

	/**
	 * @param elementContainer the ElementContainer that is active (can be null)
	 */
	public void setActiveElementContainer(ElementContainer elementContainer) {
		if (elementContainer != this.elementContainer) {
			if (elementContainer == null && getActivePage() != null) {
				return;
			}

			// select all parent elements
			if (elementContainer != null) {
				Element element = elementContainer instanceof Element ? (Element) elementContainer
					: (Element) SwingUtilities.getAncestorOfClass(Element.class, (Component) elementContainer);
				while (element != null) {
					if (!element.isSelected()) {
						element.setSelected(true);
					}
					element = (Element) SwingUtilities.getAncestorOfClass(Element.class, element);
				}
			}

			// notify containers that they have been disabled or enabled
			ElementContainer oldActive = this.elementContainer;
			this.elementContainer = elementContainer;
			if (oldActive != null) {
				oldActive.setActive(false);

				// deselect elements in the old active container that aren't in the new active subtree
				Element[] selection = oldActive.getSelectedElements();
				for (int i = 0; i < selection.length; i++) {
					if (elementContainer == null || !SwingUtilities.isDescendingFrom((Component) elementContainer, selection[i])) {
						selection[i].setSelected(false);
					}
				}
			}

			if (elementContainer != null) {
				elementContainer.setActive(true);
			}

			firePropertyChange("activeElementContainer", oldActive, elementContainer);
		}
	}

	public ElementContainer getActiveElementContainer() {
		return elementContainer;
	}

	//-- dragging the selected elements together

	/**
	 * Starts moving the selected elements of the active element container with the mouse.
	 */
	public void startDrag(Page page, Element pressed, int x, int y) {
		ElementContainer container = elementContainer != null ? elementContainer : page;
		dragElements = container.getSelectedElements();
		dragOrigins = new Rectangle[dragElements.length];
		for (int i = 0; i < dragElements.length; i++) {
			dragOrigins[i] = dragElements[i].getElementBounds();
		}
		dragX = dragY = 0;
	}

	/**
	 * Moves the dragged elements by the mouse movement (in pixels), snapping the first one to the
	 * grid and keeping all inside their container.
	 */
	public void drag(int dx, int dy) {
		dragX += dx;
		dragY += dy;
		if (dragElements.length == 0) {
			return;
		}
		int x = dragX, y = dragY;
		Rectangle first = dragOrigins[0];
		Page page = dragElements[0].getPage();
		if (isGridEnabled() && page != null) {
			x = page.getNearestXGridLine(first.x + x) - first.x;
			y = page.getNearestYGridLine(first.y + y) - first.y;
		}
		Container parent = dragElements[0].getParent();
		Insets insets = parent.getInsets();
		for (int i = 0; i < dragOrigins.length; i++) {
			x = Math.max(x, insets.left - dragOrigins[i].x);
			y = Math.max(y, insets.top - dragOrigins[i].y);
			x = Math.min(x, parent.getWidth() - insets.right - dragOrigins[i].x - dragOrigins[i].width);
			y = Math.min(y, parent.getHeight() - insets.bottom - dragOrigins[i].y - dragOrigins[i].height);
		}
		for (int i = 0; i < dragElements.length; i++) {
			dragElements[i].setElementLocation(dragOrigins[i].x + x, dragOrigins[i].y + y);
		}
		setStatusBarCoordinateBounds(first.x + x, first.y + y, first.width, first.height);
	}

	/**
	 * Ends the move, recording it as one undoable edit.
	 */
	public void endDrag() {
		CompoundEdit edit = new CompoundEdit();
		for (int i = 0; i < dragElements.length; i++) {
			if (!dragOrigins[i].equals(dragElements[i].getElementBounds())) {
				edit.addEdit(new ChangeBoundsEdit(dragElements[i], dragOrigins[i], dragElements[i].getElementBounds()));
			}
		}
		edit.end();
		if (edit.isSignificant() && dragElements[0].getPage() != null) {
			dragElements[0].getPage().getUndoManager().addEdit(edit);
		}
		dragElements = null;
		dragOrigins = null;
	}

	/** Returns whether elements are being dragged. */
	public boolean dragInProgress() {
		return dragElements != null;
	}

	//-- grid, kept in the preferences

	/** Whether elements snap to the grid (bound property "gridEnabled"). */
	public boolean isGridEnabled() {
		return Preferences.getBoolean(Preferences.KEY_GRID_ENABLED);
	}

	public void setGridEnabled(boolean enabled) {
		boolean old = isGridEnabled();
		Preferences.setBoolean(Preferences.KEY_GRID_ENABLED, enabled);
		firePropertyChange("gridEnabled", old, enabled);
	}

	/** Whether pages show the grid (bound property "gridVisible"). */
	public boolean isGridVisible() {
		return Preferences.getBoolean(Preferences.KEY_GRID_VISIBLE);
	}

	public void setGridVisible(boolean visible) {
		boolean old = isGridVisible();
		Preferences.setBoolean(Preferences.KEY_GRID_VISIBLE, visible);
		firePropertyChange("gridVisible", old, visible);
	}

	/** The distance of the grid lines in pixels (bound property "gridSize"). */
	public int getGridSize() {
		return Preferences.getInt(Preferences.KEY_GRID_SIZE);
	}

	public void setGridSize(int size) {
		int old = getGridSize();
		Preferences.setInt(Preferences.KEY_GRID_SIZE, size);
		firePropertyChange("gridSize", old, size);
	}

	//-- element borders

	private static boolean animateBorders() {
		return Preferences.getBoolean(Preferences.KEY_ANIMATE_BORDERS);
	}

	/**
	 * The border of an element that is not selected: a light dotted line if element borders are
	 * shown, else none.
	 */
	public static Border getDefaultBorder(Component c) {
		return Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS) ? new XORLineBorder(Color.LIGHT_GRAY, 1) : null;
	}

	/**
	 * The border of one of several selected elements; it marches if borders are animated.
	 */
	public static Border getSelectedBorder(Component c) {
		Color color = UIManager.getColor("Element.borderColor");
		return animateBorders() ? new XORLineBorder(color, 1) : new XORLineBorder(color, 1) {
			public void incrementPhase() {
			}
		};
	}

	/**
	 * The border of the only selected element, with resize handles.
	 */
	public static Border getResizeBorder(Component c) {
		return animateBorders() ? new ResizeBorder() : new ResizeBorder() {
			public void incrementPhase() {
			}
		};
	}

	/**
	 * The border of an element whose text is being edited.
	 */
	public static Border getEditBorder(Component c) {
		return animateBorders() ? new EditBorder() : new EditBorder() {
			public void incrementPhase() {
			}
		};
	}

	//-- wait cursor

	/**
	 * Calls nest: only the first installs a transparent glass pane that catches clicks and shows
	 * the wait cursor. May be called from any thread.
	 */
	public void waitCursorUp() {
		Util.invokeAndWait(new Runnable() {
			public void run() {
				waitCount++;
				if (waitCount == 1) {
					oldGlassPane = getGlassPane();
					JPanel glassPane = new JPanel();
					glassPane.setOpaque(false);
					glassPane.addMouseListener(new MouseAdapter() {});
					setGlassPane(glassPane);
					glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					glassPane.setVisible(true);
				}
			}
		});
	}

	public void waitCursorDown() {
		Util.invokeAndWait(new Runnable() {
			public void run() {
				waitCount = Math.max(0, waitCount - 1);
				if (waitCount == 0 && oldGlassPane != null) {
					setGlassPane(oldGlassPane);
					oldGlassPane.setVisible(false);
					oldGlassPane = null;
				}
			}
		});
	}

	//-- preferences

	/**
	 * Stores the open site and its open pages (with their places on the desktop), to be opened
	 * again at the next start.
	 */
	public void saveFilePreferences() {
		Preferences.setFile(Preferences.KEY_SITE_PATH, site != null ? site.getLocalPath() : null);
		Page[] pages = getOpenPages();
		int count = 0;
		for (int i = 0; i < pages.length; i++) {
			PageAsset asset = pages[i].getPageAsset();
			if (asset != null) {
				Preferences.setDynamic(Preferences.OPEN_PAGE_PREFIX + count, asset.getRelativePath());
				if (pageContainer instanceof PageDesktopPane) {
					Preferences.setDynamicRectangle(Preferences.OPEN_PAGE_BOUNDS_PREFIX + count,
						((PageDesktopPane) pageContainer).getPageBounds(pages[i]));
				}
				count++;
			}
		}
		Preferences.setInt(Preferences.KEY_OPEN_PAGE_COUNT, count);
	}

	/**
	 * Stores the window's bounds (those before maximizing, if it is), whether it is maximized and
	 * the sizes of the site panel and (unless one is minimized) its panes.
	 */
	public void saveWindowPreferences() {
		Preferences.setBoolean(Preferences.KEY_FRAME_MAXIMIZED, (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH);
		Preferences.setRectangle(Preferences.KEY_FRAME_BOUNDS, previousBounds);
		DockPanel.SidePanel east = dockPanel.getSidePanel(SwingConstants.EAST);
		Preferences.setInt(Preferences.KEY_MAIN_DIVIDER_LOCATION, east.isMinimized() ? east.size : east.getWidth());
		if (!east.getTitledPane(0).isMinimized() && !east.getTitledPane(1).isMinimized()) {
			Preferences.setInt(Preferences.KEY_SECONDARY_DIVIDER_LOCATION, eastSplit.getDividerLocation());
		}
	}

	//-- look and feel, help and tips

	/**
	 * Returns the look and feel used when none is chosen: 1040 (Metal) where that is the
	 * platform's own, else 1041.
	 */
	public static int getSystemDefaultLookAndFeel() {
		return UIManager.getSystemLookAndFeelClassName().equals(UIManager.getCrossPlatformLookAndFeelClassName()) ? 1040 : 1041;
	}

	/**
	 * Sets the look and feel: 1040 is Metal with the colours and font of the preferences, 1041 the
	 * platform's, 0 the default. Then sets the program's own UIManager keys.
	 * @param updateUI whether the open windows are updated to it
	 */
	public static void setLookAndFeel(int id, boolean updateUI) {
		try {
			if ((id == 0 ? getSystemDefaultLookAndFeel() : id) == 1040) {
				MetalLookAndFeel.setCurrentTheme(new SiteBuilderTheme());
				UIManager.setLookAndFeel(new MetalLookAndFeel());
			} else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		} catch (Exception e) {
			Util.reportException(e);
		}
		Font font = UIManager.getFont("Label.font");
		Object[] keys = {
			"MenuItem.displayIcon", Boolean.TRUE,
			"Document.icon", SiteBuilderMetalIcons.getDocumentIcon(),
			"Folder.icon", SiteBuilderMetalIcons.getFolderIcon(),
			"TitledPane.background1", UIManager.getColor("activeCaption"),
			"TitledPane.background2", UIManager.getColor("control"),
			"TitledPane.foreground", UIManager.getColor("activeCaptionText"),
			"TitledPane.gradientVertical", Boolean.TRUE,
			"TitledPane.antialiased", Boolean.TRUE,
			"TitledPane.font", font.deriveFont(Font.BOLD),
			"TitledPane.borderColor", UIManager.getColor("controlShadow"),
			"Page.border", BorderFactory.createLineBorder(UIManager.getColor("controlDkShadow")),
			"Page.overlapIndicator", Color.RED,
			"Page.marqueeColor", Color.BLACK,
			"Page.marquee", Color.BLACK,
			"Element.borderColor", Color.BLACK,
			"Element.IconView.antialiased", Boolean.TRUE,
			"Element.IconView.font", font.deriveFont(font.getSize2D() - 1) };
		for (int i = 0; i < keys.length; i += 2) {
			UIManager.put(keys[i], keys[i + 1]);
		}
		if (updateUI) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				SwingUtilities.updateComponentTreeUI(windows[i]);
			}
			Util.updateLookAndFeel();
		}
	}

	/**
	 * The program's help set, /resources/help/help.hs.
	 */
	public static synchronized HelpSet getHelpSet() {
		if (helpSet == null) {
			try {
				helpSet = new HelpSet(ApplicationFrame.class.getClassLoader(),
					ApplicationFrame.class.getResource("/resources/help/help.hs"));
			} catch (HelpSetException e) {
				Util.reportException(e);
			}
		}
		return helpSet;
	}

	/**
	 * Shows pages of the help set in a help window.
	 */
	public static synchronized HelpBroker getHelpBroker() {
		if (helpBroker == null) {
			helpBroker = getHelpSet().createHelpBroker();
		}
		return helpBroker;
	}

	/**
	 * The tips of the day, the messages "tip.1", "tip.2" and so on; null if there are none.
	 */
	public static List getTips() {
		List<String> tips = new ArrayList<String>();
		for (String tip; (tip = Util.optMsg("tip." + (tips.size() + 1))) != null;) {
			tips.add(tip);
		}
		return tips.isEmpty() ? null : tips;
	}
}
