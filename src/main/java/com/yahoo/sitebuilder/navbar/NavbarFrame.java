/*
 * A single navbar editing window: a site tree with a preview pane on the left, and a tabbed
 * container of open navbar pages on the right. Navbars arrive through addNavbar overloads that
 * first look for an already open page, then load on a background thread and finish on the event
 * dispatch thread in addNavbar(NavbarPage). Active-page property changes from the page container
 * keep the site tree selection and the active element container in step. Window bounds, divider
 * positions and the list of open navbars are saved to Preferences and restored from them, and a
 * background initializer thread reopens the navbars.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.AdvancedImageIcon;
import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PageContainer;
import com.yahoo.sitebuilder.PageTabbedPane;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.StatusBar;
import com.yahoo.sitebuilder.TitledPane;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.LabelUI;

/** A frame with a site tree for selecting the navbar to edit
	and a pagetabbedpane for editing the open navbars.
	*/
public class NavbarFrame
extends javax.swing.JFrame
implements SiteBuilderAssetWindow, SiteBuilderPageWindow {

	/**
	 * The page container fires its active-page changes under this name, and the frame re-fires
	 * them under the same name to its own listeners.
	 */
	public static final String ACTIVE_NAVBAR_PROPERTY = "activePage";

	private NavbarAsset navbar;
	private NavbarSiteTree siteTree;
	private AdvancedLabel siteThumbnail;

	private JSplitPane splitPane;
	private JSplitPane siteViewSplitPane;

	private Site site;

	private final PageContainer pageContainer;

	private StatusBar statusBar;


	//nesting count of the wait cursor and the glass pane it replaced
	private int waitCount;
	private Component oldGlassPane;

	private JToolBar jtoolbar;
	/**
	 * Set first thing in the constructor and cleared by dispose; the static show methods create
	 * the frame on demand, and the status bar listener reaches the frame through this field.
	 */
	private static NavbarFrame instance;
	private ElementContainer elementContainer;
	/**
	 * The last bounds seen while not maximized; they are saved as the frame bounds while maximized
	 * and restored by the resize listener when the frame leaves the maximized state.
	 */
	private java.awt.Rectangle previousBounds;
	/**
	 * Set true only when a maximized state is restored from preferences; the resize listener
	 * clears it on the first resize that is not maximized.
	 */
	private boolean previousMaximized;

	/**
	 * Registered on the page container and on the current active page. On each active-page change
	 * it moves its registration from the old page to the new one, re-fires the change, and selects
	 * the new page's navbar asset in the site tree, passing null when no page is active.
	 */
	private PropertyChangeListener activePageListener =
		new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e){
				if ( e.getPropertyName().equals(ACTIVE_NAVBAR_PROPERTY) ){
					Page oldPage=(Page)e.getOldValue();
					if ( oldPage != null ){
						oldPage.removePropertyChangeListener(this);
					}

					Page newPage=(Page)e.getNewValue();
					if ( newPage != null ){
						newPage.addPropertyChangeListener(this);
					}

					firePropertyChange(ACTIVE_NAVBAR_PROPERTY, oldPage, newPage);

					siteTree.select(newPage!=null ? ((NavbarPage)newPage).getNavbarAsset() : null);
				}

				if(!e.getPropertyName().equals(ACTIVE_NAVBAR_PROPERTY) &&
						e.getPropertyName().equals("modifiedSinceLastSave")) {
					// modification changes need no handling here
				}
			}
		};

	protected void processWindowEvent(WindowEvent e){
		//window closing goes through the exit action
		if ( e.getID() == WindowEvent.WINDOW_CLOSING ){
			// Closing is routed through the navbarExit action instead of the default close
			// handling, so that action decides what happens to the window.
			Util.getAction(this, "navbarExit").actionPerformed(null);
		} else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * Shared hover listener for buttons. On enter it shows the button action's long description in
	 * the status bar, or the short one when no long description is set. On exit it clears the
	 * message.
	 */
	protected static MouseListener statusBarListener=new MouseAdapter(){
		public void mouseEntered(MouseEvent e) {
			AbstractButton button = (AbstractButton)e.getSource();
			Action action = button.getAction();
			if (action != null) {
				String description = (String)action.getValue(Action.LONG_DESCRIPTION);
				if (description == null) {
					description = (String)action.getValue(Action.SHORT_DESCRIPTION);
				}
				NavbarFrame.getInstance().setStatusBarMessage(LabelInfo.parse(description).getText());
			}
		}

		public void mouseExited(MouseEvent e) {
			NavbarFrame.getInstance().setStatusBarMessage(null);
		}
	};

	public MouseListener getStatusBarListener(){
		return statusBarListener;
	}

	protected JMenuBar createMenuBar(){
		return Util.createMenuBar(this, "navbar.menus");
	}


	/**
	 * The instance is assigned before any component is built, so getInstance already returns this
	 * frame while the menus, toolbars and panes are created.
	 */
	private NavbarFrame (Site site) {
		super(Util.msg("navbar.title"));

		instance=this;

		this.site=site;

		setJMenuBar(createMenuBar());

		String frameIcon = Util.optMsg ( "navbar.icon.small" );
		if ( frameIcon != null )
			setIconImage(Util.getImage(frameIcon));

		JPanel toolbar = new JPanel ( new BorderLayout() );
		jtoolbar = createToolBar ();
		toolbar.add ( jtoolbar, BorderLayout.NORTH);

		JPanel texttoolbar = new JPanel ( new BorderLayout() );
		texttoolbar.add ( createTextToolBar(), BorderLayout.NORTH );

		splitPane = new JSplitPane();

		siteViewSplitPane = createSiteView();
		splitPane.setLeftComponent(siteViewSplitPane);

		pageContainer = new PageTabbedPane(this, true);

		pageContainer.addPropertyChangeListener(activePageListener);

		splitPane.setRightComponent ((Component)pageContainer);

		// A resize weight of 0 gives all extra width to the page tabs, so the site view keeps its
		// divider position.
		splitPane.setResizeWeight(0.0);

		int dividerLocation , dividerLocation2;

		// A stored location of zero or less counts as unset, and the split pane keeps its default
		// divider.
		dividerLocation = Preferences.getInt(Preferences.KEY_NAVBAR_MAIN_DIVIDER_LOCATION);
		if ( dividerLocation > 0 )
			splitPane.setDividerLocation( dividerLocation );

		// The layout nests this way: the outer panel holds the main tool bar at north and this
		// panel in its center, and this panel holds the text tool bar at north and the split pane
		// in its center.
		texttoolbar.add(splitPane, BorderLayout.CENTER);

		toolbar.add(texttoolbar);

		getContentPane().add(toolbar, BorderLayout.CENTER);

		//statusbar
		getContentPane().add(statusBar=new StatusBar(),BorderLayout.SOUTH);

		//register the accelerator keys of the element move actions
		Action moveUp=Util.getAction(this,"moveUp");
		Action moveDown=Util.getAction(this,"moveDown");
		Action moveLeft=Util.getAction(this,"moveLeft");
		Action moveRight=Util.getAction(this,"moveRight");
		// The move actions are bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so
		// their keys work wherever focus sits inside the frame. Each action's own ACCELERATOR_KEY
		// is the key stroke, and the action map resolves the same name back to the action.
		getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put((KeyStroke)moveUp.getValue(Action.ACCELERATOR_KEY), "moveUp");
		getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put((KeyStroke)moveDown.getValue(Action.ACCELERATOR_KEY), "moveDown");
		getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put((KeyStroke)moveLeft.getValue(Action.ACCELERATOR_KEY), "moveLeft");
		getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put((KeyStroke)moveRight.getValue(Action.ACCELERATOR_KEY), "moveRight");
		getRootPane().getActionMap()
			.put("moveUp", moveUp);
		getRootPane().getActionMap()
			.put("moveDown", moveDown);
		getRootPane().getActionMap()
			.put("moveLeft", moveLeft);
		getRootPane().getActionMap()
			.put("moveRight", moveRight);

		//make size preferred size
		pack();

		// This is read after pack so the split pane has its real height. With no stored value, the
		// divider sits at the pane height minus the tree pane's preferred height; for example, a
		// height of 600 and a preferred height of 400 put the divider at 200.
		dividerLocation2 = Preferences.getInt(Preferences.KEY_NAVBAR_SECONDARY_DIVIDER_LOCATION);
		if(dividerLocation2 <= 0) {
			dividerLocation2 = siteViewSplitPane.getHeight() -
					siteViewSplitPane.getTopComponent().getPreferredSize().height;
		}

		siteViewSplitPane.setDividerLocation(dividerLocation2);

		DragAndDropManager.registerWindow(this);

		Util.registerSiteBuilderWindow(this, "navbarExit");

		addComponentListener(componentListener);
	}

	/**
	 * While the frame is not maximized, every resize records its bounds. On the first such resize
	 * after a restored maximized state, the bounds saved before maximizing are put back first.
	 */
	private java.awt.event.ComponentListener componentListener =
		new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent e) {
				boolean maximized =
					((getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) == java.awt.Frame.MAXIMIZED_BOTH);
				if ( !maximized ) {
					if ( previousMaximized ) {
						e.getComponent().setBounds(previousBounds);
					}
					previousMaximized = false;
					previousBounds = e.getComponent().getBounds();
				}
			}
	};

	protected JSplitPane createSiteView() {
		JSplitPane result = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		result.setBorder(ApplicationFrame.EMPTY_BORDER);

		// The preview label reapplies its look in setUI, so a look-and-feel change keeps the gray
		// italic font two points below the base size and the 150x175 preferred size.
		siteThumbnail = new AdvancedLabel(Util.msg("site.thumbnail.empty"), AdvancedLabel.CENTER) {
			public void setUI (LabelUI ui) {
				super.setUI(ui);
				setFont(new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
					java.awt.Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
					Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
				setForeground(new Color(128,128,128));
				setAntialiased(true);
				setMinimumSize( new Dimension(0,0) );
				setPreferredSize(new Dimension(150,175));
				setMaximumSize(getPreferredSize());

				setOpaque(true);
				// Passing the current icon back through setIcon reapplies the background rule
				// after the UI reset.
				setIcon(getIcon());
			}

			// The background shows whether a preview exists: the window color when there is no
			// icon, the control color when one is shown.
			public void setIcon (Icon icon) {
				super.setIcon(icon);
				if ( icon == null ){
					setBackground(UIManager.getColor("window"));
				} else {
					setBackground(UIManager.getColor("control"));
				}
			}

			// Each change of bounds regenerates the preview, so the thumbnail is rendered at the
			// label's new size.
			public void setBounds(int x, int y, int width, int height) {
				super.setBounds(x, y, width, height);
				updatePreviewPane(500);
			}

		};

		// The tree is built from ApplicationFrame's active site.
		siteTree= new NavbarSiteTree(ApplicationFrame.getInstance().getActiveSite());

		siteTree.addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e){
				updatePreviewPane(100);
			}
		});


		JScrollPane sp = new JScrollPane(siteTree);
		sp.setBorder(ApplicationFrame.EMPTY_BORDER);
		result.add(new TitledPane(Util.msg("site.tree.title"), sp), "top");
		result.add(new TitledPane("Preview", siteThumbnail), "bottom");

		// A weight of 0.66 gives two thirds of any extra height to the tree and one third to the
		// preview.
		result.setResizeWeight(0.66f);

		return result;
	}

	/**
	 * Builds the thumbnail on a new thread and applies it on the event thread. Only a single
	 * selected asset is previewed. With no selection, or with several assets selected, the active
	 * page's own thumbnail is rendered when a page is open. Page, navbar and image assets each
	 * have their own thumbnail path, and other asset types get no icon.
	 */
	public void updatePreviewPane(int delay){
		final Asset [] selection = siteTree.getSelectedAssets();
		final Asset asset = selection != null && selection.length == 1 ? selection[0] : null;

		new Thread(ApplicationFrame.THREAD_GROUP,"NavbarThumbnail"){
			public void run(){
				Icon icon = null;

				try {
				  // An 8-pixel margin is taken off each side, and the size is never less than 1;
				  // for example, a 150x175 label yields a 142x167 thumbnail.
				  int width = Math.max(1, siteThumbnail.getWidth() - 8);
				  int height = Math.max(1, siteThumbnail.getHeight() - 8);

					if(asset==null && getActivePage() != null) {
						icon = new AdvancedImageIcon(getActivePage().createThumbnail(width, height));
					} else if(asset instanceof PageAsset) {
						Image image = ((PageAsset)asset).getThumbnail(width, height);
						if (image != null) {
							icon = new AdvancedImageIcon(image);
						}
					} else if (asset instanceof NavbarAsset) {
						Image image = ((NavbarAsset)asset).getThumbnail(width, height);
						if (image != null) {
							icon = new AdvancedImageIcon(image);
						}
					} else if (asset instanceof ImageAsset) {
						Image image = ((ImageAsset)asset).getImage();
						if (image != null) {
							icon = new AdvancedImageIcon(Util.createThumbnail(image, width, height));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				final Icon finalIcon  = icon;
				javax.swing.SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						// The selection is read again because it may have changed while the
						// thumbnail was built. The icon is kept only if the selection is still
						// empty for an active-page preview or is still exactly the same single
						// asset. Otherwise the icon is cleared, which also happens when several
						// assets are selected.
						Asset [] selection2 = siteTree.getSelectedAssets();

						if ((asset == null && (selection2 == null || selection2.length == 0))
								|| (selection2 != null && selection2.length == 1 && selection2[0] == asset)) {
							siteThumbnail.setIcon(finalIcon);
						} else {
							siteThumbnail.setIcon(null);
						}
						// An empty preview shows the error text for a selected asset that is not a
						// directory, and the empty text in every other case.
						if(siteThumbnail.getIcon() == null) {
							siteThumbnail.setText((asset != null) && !(asset instanceof DirectoryAsset) ? Util.msg("site.thumbnail.error")
							: Util.msg("site.thumbnail.empty"));
						} else if (siteThumbnail.getText() != null) {
							siteThumbnail.setText(null);
						}
					}
				});
			}
		}.start();


	}

	/**
	 * Refreshes the preview, as the open navbars changed.
	 */
	public void updateSiteThumbnail(){
		updatePreviewPane(0);
	}

	/**
	 * Must run on the event thread, because getOpenPages asserts it. An open page whose asset's
	 * local path equals the file is activated instead. Otherwise the navbar is loaded from the
	 * active site on a new thread and added on the event thread.
	 */
	public void addNavbar (File file) {
		//see if it's already open
		Page [] pages=getOpenPages();
		for (int i = 0; i < pages.length; i++) {
			NavbarAsset asset = ((NavbarPage)pages[i]).getNavbarAsset();
			if (asset != null && file.equals(asset.getLocalPath())) {
				//already open
				getInstance().setActivePage(pages [i]);
				return;
			}
		}

		final File finalFile=file;
		new Thread(new Runnable(){
				public void run(){
					Site site = ApplicationFrame.getInstance().getActiveSite();
					final NavbarPage page  = new NavbarAsset(site,site.getRelativePathFor(finalFile)).loadNavbarPage(true);

					Util.invokeAndWait(new Runnable(){public void run(){addNavbar(page);}});
				}
			}).start();
	}

	/**
	 * Open pages are matched by identity of the NavbarAsset object, not by path; if none matches,
	 * the page is loaded on a new thread.
	 */
	public void addNavbar (final NavbarAsset newAsset) {
		//see if it's already open
		Page [] pages=getOpenPages();
		for (int i = 0; i < pages.length; i++) {
			NavbarAsset asset = ((NavbarPage)pages[i]).getNavbarAsset();
			if (asset != null && asset == newAsset ) {
				//already open
				setActivePage(pages [i]);
				return;
			}
		}

		new Thread(new Runnable(){
				public void run(){
					final NavbarPage page  = newAsset.loadNavbarPage(true);

					// invokeAndWait holds the loader thread until the page has been added; a null
					// page is ignored by addNavbar(NavbarPage).
					Util.invokeAndWait(new Runnable(){
							public void run(){
								addNavbar(page);
							}
						});
				}
			}).start();
	}


	/**
	 * The final step of the other addNavbar overloads. It registers drag support, adds and
	 * activates the page, starts undo listening only once the page is in place, and then selects
	 * the page's asset in the tree.
	 */
	public void addNavbar(final NavbarPage navbar)
	{
		assert Util.threadSafe(this) : "must be called from event dispatch thread";

		if ( navbar != null ){
			navbar.registerDraggable();

			pageContainer.addPage((Page)navbar);
			setActivePage((Page)navbar);

			navbar.startUndoListening();

			siteTree.select(navbar.getNavbarAsset());
		}
	}

	private JToolBar createTextToolBar () {
		return Util.createToolBar(this, "navbar.text.toolbar",
			UIManager.getFont("Button.font"));
	}


	private JToolBar createToolBar () {
		return Util.createToolBar(this, "navbar.toolbar",
			UIManager.getFont("Button.font"));
	}

	public Page[] getOpenPages()
	{
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		return pageContainer.getPages();
	}

	public Page getActivePage()
	{
		return getActiveNavbar();
	}

	public NavbarPage getActiveNavbar()
	{
		return pageContainer != null ? (NavbarPage)pageContainer.getActivePage () : null;
	}

	/**
	 * Also makes the page the active element container, which selects its enclosing elements and
	 * deactivates the previous container.
	 */
	public void setActivePage (Page page) {
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		pageContainer.setActivePage( page );
		setActiveElementContainer( page );
	}

	public void removePage (Page page) {
		assert Util.threadSafe(this) : "must be called from event dispatch thread";
		pageContainer.removePage(page);
	}

	public void addPage (Page page) {
		throw new UnsupportedOperationException();
	}

	public DropTargetListener createDropTargetListener(){
		return new NavbarDropListener(this);
	}

	/**
	 * Returns the selection of whichever window is active: this frame's tree, the active
	 * FileManager's selection, or an empty array for any other window.
	 */
	public Asset [] getSelectedAssets () {
		Window activeWindow = Util.getActiveWindow();

		if ( activeWindow == this )
			return siteTree.getSelectedAssets();
		else if ( activeWindow instanceof FileManager )
			return ((FileManager)activeWindow).getSelectedAssets();
		else
			return new Asset[0];
	}

	public void setStatusBarMessage (String message) {
		statusBar.setStatusMessage(message);
	}

	public SiteTree getSiteTree () {
		return siteTree;
	}

	public void renameSelectedAsset(){
		getSiteTree().renameSelectedAsset();
	}

	public void createFolder(){
		getSiteTree().createFolder();
	}

	//preferences stuff below

	private void saveFilePreferences () {
		NavbarPage navbar;
		NavbarAsset file;
		// Open navbars are written under consecutive keys NavbarFrame.open.page.0, .1 and so on,
		// counting only pages that have an asset; three tabs where one has no asset store indices
		// 0 and 1 with a count of 2. loadPreferences reads the same keys back.
		int fileCount = 0;
		try {
			Preferences.setFile(Preferences.KEY_NAVBAR_SITE_PATH,
				ApplicationFrame.getInstance().getActiveSite() != null ?ApplicationFrame.getInstance().getActiveSite().getLocalPath():
				null);
			Page[] pages = getOpenPages();
			if (pages == null) {
				 pages = new NavbarPage[0];
			}
			for(int i = 0; i < pages.length; i++) {
				navbar = ((NavbarPage)pages[i]);
				file  = navbar.getNavbarAsset();
				if (file != null) {
					Preferences.setDynamic("NavbarFrame.open.page." + fileCount, file.getRelativePath());
					fileCount++;
				}
			}
			Preferences.setInt(Preferences.KEY_OPEN_NAVBAR_PAGE_COUNT, fileCount);
		} catch (Exception e) {
			Util.reportException(e);
		}
	}

	/**
	 * Bounds are restored on the calling event thread. A new thread then does one of two things
	 * through invokeAndWait. It reopens the saved navbars only when the saved site path equals the
	 * active site's path and no runnable was given. If a runnable was given, it runs the runnable
	 * instead.
	 */
	protected void loadPreferences(final Runnable runnable){
		assert Util.threadSafe(this) : "must be called from event dispatch thread";

		Rectangle bounds = null;

		if ( Preferences.getBoolean(Preferences.KEY_NAVBAR_FRAME_MAXIMIZED) ) {
			setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
			// While the frame is maximized, the saved bounds become previousBounds, so leaving the
			// maximized state returns to them.
			previousMaximized = true;
			previousBounds = Preferences.getRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS);
			previousBounds = Util.correctOutOfBounds(previousBounds, this);
		} else {
			previousMaximized = false;
			bounds = Preferences.getRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS);
			bounds = Util.correctOutOfBounds(bounds, this);
			setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		final File sitePath = Preferences.getFile(Preferences.KEY_NAVBAR_SITE_PATH);

		new Thread("NavbarInitializer"){
			public void run(){
				if (sitePath != null && ApplicationFrame.getInstance().getActiveSite() != null
						&& sitePath.equals(ApplicationFrame.getInstance().getActiveSite().getLocalPath())
						&& runnable == null) {
					//reopen the navbars that were open for this site
					int openFileCount = Preferences.getInt(Preferences.KEY_OPEN_NAVBAR_PAGE_COUNT);
					final Site site = ApplicationFrame.getInstance().getActiveSite();

					for (int i = 0; i < openFileCount; i++) {
						String relativePath = Preferences.getDynamic("NavbarFrame.open.page." + i, null);
						if (relativePath  != null) {
							Asset asset = site.getAsset(relativePath);

							if (asset != null && asset instanceof NavbarAsset) {

								final NavbarAsset pageAsset  = (NavbarAsset)asset;

								Util.invokeAndWait(new Runnable(){public void run(){addNavbar(pageAsset);}});
							}
						}
					}
				} else if (runnable != null) {
					Util.invokeAndWait(runnable);
				}
			}
		}.start();
	}

	private void saveWindowPreferences(){
		boolean maximized;
		//saves the size and window position
		try {
			// When the frame is maximized, the bounds from before maximizing are stored instead of
			// the current ones, so the next start has a normal size to return to.
			maximized = (getExtendedState() & this.MAXIMIZED_BOTH) == this.MAXIMIZED_BOTH;
			Preferences.setBoolean(Preferences.KEY_NAVBAR_FRAME_MAXIMIZED, maximized);
			if ( !maximized ) {
				Preferences.setRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS, getBounds());
			} else {
				Preferences.setRectangle(Preferences.KEY_NAVBAR_FRAME_BOUNDS, previousBounds);
			}
			Preferences.setInt(Preferences.KEY_NAVBAR_MAIN_DIVIDER_LOCATION,
			splitPane.getDividerLocation());
			Preferences.setInt(Preferences.KEY_NAVBAR_SECONDARY_DIVIDER_LOCATION,
			siteViewSplitPane.getDividerLocation());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//saves the open navbars and the window layout
	public void savePreferences() {
		// The file and window values are both set before the single flush.
		saveFilePreferences();
		saveWindowPreferences();
		Preferences.flush();
	}

	/**
		Loads the window preferences and shows the navbar window.
		@param task a task to run instead of reopening the saved navbars (can be null)
		*/
	public void show(final Runnable task) {
		// loadPreferences asserts Util.threadSafe; it is wrapped in Util.invokeAndWait and
		// finishes before setVisible, so the restored bounds apply before the frame appears.
		Util.invokeAndWait(new Runnable(){
			public void run() {
				loadPreferences(task);
			}
		});
		super.setVisible(true);
	}

	public static NavbarFrame getInstance(){
		return instance;
	}

	public void setVisible(boolean visible) {
		// Every show also raises and focuses the frame.
		super.setVisible(visible);
		if (visible) {
			toFront();
			requestFocus();
		}
	}

	public void dispose(){
		// Clearing the instance makes the next static show build a new frame.
		instance=null;
		super.dispose();
	}

	/**
	 * Calls can nest, and only the first call installs a transparent glass pane with the wait
	 * cursor. Its empty mouse listener makes the glass pane take mouse events over the frame
	 * beneath it. The replaced glass pane is kept for waitCursorDown.
	 */
	public void waitCursorUp(){
		Util.invokeAndWait(new Runnable(){
			public void run(){
				waitCount++;
				if ( waitCount == 1 ){
					oldGlassPane=getGlassPane();

					JPanel glassPane=new JPanel();
					glassPane.setOpaque(false);
					glassPane.addMouseListener(new MouseAdapter(){});
					setGlassPane(glassPane);
					glassPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
					glassPane.setVisible(true);
				}
			}
		});
	}


	public void waitCursorDown(){
		Util.invokeAndWait(new Runnable(){
			public void run(){
				// The count never goes below zero, so an extra down call has no effect. The old
				// glass pane comes back only at zero; for example, up, up, down keeps the wait
				// cursor, and a second down removes it.
				waitCount=Math.max(0,waitCount-1);
				if ( waitCount == 0 && oldGlassPane != null ){
					setGlassPane(oldGlassPane);
					oldGlassPane.setVisible(false);
					oldGlassPane=null;
				}
			}
		});
	}

	public static void show (Site site ) {
		show ( site, null );
	}

	/**
		Creates the navbar window if needed, shows it and brings it to the front.
		@param task a task to run; if the window is not yet showing, it replaces reopening the saved navbars (can be null)
		*/
	public static void show (Site site, final Runnable task) {
		// The frame is created lazily. If it is not showing, the task replaces reopening the saved
		// navbars; if it is already showing, the task runs directly. A minimized frame is
		// restored, and the frame is raised later on the event queue.
		if (getInstance()==null) {
			instance = new NavbarFrame (site);
		}

		if ( ! instance.isShowing() ){
			instance.show(task);
		} else if(task!=null){
			Util.invokeAndWait(task);
		}

		if ( getInstance().getExtendedState() == java.awt.Frame.ICONIFIED ){
			getInstance().setExtendedState(java.awt.Frame.NORMAL);
		}

		javax.swing.SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				getInstance().toFront();
			}
		});
	}

	public javax.swing.JToolBar getToolBar() {
		return jtoolbar;
	}

	/**
	@param elementContainer the ElementContainer that is active (can be null)
	*/
	public void setActiveElementContainer (ElementContainer elementContainer) {
		// Returns early when the container is unchanged. A null container is ignored while a page
		// is active, so the active page keeps its container.
		if (elementContainer != this.elementContainer) {
			if (elementContainer == null && getActivePage() != null) {
				return;
			}

			//select all parent elements
			if (elementContainer != null) {
				// Walks outward from the container through every enclosing Element and selects
				// each one, so the whole chain down to the active container is selected.
				Element element = elementContainer instanceof Element ? (Element)elementContainer :
					(Element)javax.swing.SwingUtilities.getAncestorOfClass(Element.class,
					(Component)elementContainer);
				while (element != null) {
					if (!element.isSelected()) {
						element.setSelected(true);
					}
					element = (Element)javax.swing.SwingUtilities.getAncestorOfClass(Element.class,element);
				}
			}

			//notify containers that they have been disabled or enabled
			ElementContainer oldactive=this.elementContainer;
			this.elementContainer = elementContainer;
			if (oldactive != null) oldactive.setActive(false);

			//deselect elements in the old active container that aren't in the newly active subtree
			if (oldactive != null) {
				Element [] selection = oldactive.getSelectedElements();
				for (int i = 0; i < selection.length; i++) {
					// An element selected in the old container stays selected only if the new
					// container lies inside it; for example, activating a child container keeps
					// its parent element selected.
					if (elementContainer == null || !SwingUtilities.isDescendingFrom((Component)elementContainer,selection[i]))
						selection[i].setSelected(false);
				}
			}

			if (elementContainer != null) {
				elementContainer.setActive(true);
			}

			// Listeners receive both the old and the new container, and either may be null.
			firePropertyChange("activeElementContainer",oldactive,elementContainer);
		}
	}

	public ElementContainer getActiveElementContainer () {
		return elementContainer;
	}
};
