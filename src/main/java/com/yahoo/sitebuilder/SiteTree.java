/*
 * Shows a site's assets as a sorted Swing tree and keeps it in step with the site. Assets are
 * loaded when a site is set and added or removed as the site reports changes. A weak map from each
 * shown object to its tree path lets callers select, rename or find an asset's row. Mouse handling
 * tracks an active directory and keeps multi-selections for dragging. It also opens context menus,
 * clicks link rows, and runs double-click actions. Renaming goes through an inline cell editor
 * that checks the file name before asking the site to rename the file.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.TreeUI;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The JTree that displays the current site's directory layout.
 */
public class SiteTree extends JTree implements Draggable {
    /**
     * Name of the bound property fired by setActiveDirectory; listeners can register for it
     * through addPropertyChangeListener.
     */
    public static final String ACTIVE_DIRECTORY_PROPERTY = "activeDirectory";

    /**
     * Maps each user object placed in the tree to its path; filled by SiteTreeModel.addNode and
     * read by getTreePath. Weak keys let entries go once an asset is no longer referenced
     * elsewhere.
     */
    private Map<Object, TreePath> treePaths;
    /**
     * Site currently shown, or null; its change listener is attached only while it is the current
     * site.
     */
    private Site site;
    /**
     * Folder drawn with the open-folder icon; it follows the lead selection on mouse release and
     * falls back to the root when removed.
     */
    private DirectoryAsset activeDirectory;
    /**
     * When true, only DirectoryAssets are added, both on setSite and on later site changes.
     */
    private boolean foldersOnly;
    /**
     * Enables the download-link rows that SiteTreeModel.addNode appends under the clipart and
     * sounds folders.
     */
    private boolean showDownloadLinks;
    /**
     * Set on a plain left press and cleared on release.
     */
    private boolean mouseDown;

    // Clear the tree selection when a page gets focus.
    private PropertyChangeListener focusListener = new PropertyChangeListener() {
        // Called when the permanent focus owner changes; a null new value, meaning focus left the
        // application, is ignored.
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getNewValue() != null) {
                // Checks the Page class directly and through ancestors, so focus on any component
                // inside a page clears the tree selection; an active rename edit is left alone.
                // The Page class is looked up once and cached in pageClass.
                if (!isEditing() && (e.getNewValue() instanceof Page ||
                    SwingUtilities.getAncestorOfClass(pageClass==null ?
                        (pageClass = classForName("com.yahoo.sitebuilder.Page")) : pageClass,
                        (Component)e.getNewValue()) != null)) {
                    clearSelection();
                }
            }
        }
    };

    /**
     * Applies a site's added and removed assets to the tree, always on the event dispatch thread.
     */
    private SiteChangeListener siteChangeListener = new SiteChangeListener() {
        public void siteChanged(final SiteChangeEvent e) {
            Runnable r = new Runnable() {
                public void run() {
                    // Removals are handled first so a folder removed and re-added in one event
                    // ends up present.
                    Asset[] removed = e.getRemoved();

                    // Removals are walked in reverse of Asset's natural order; when that order
                    // puts a folder ahead of its contents, the contents are removed first.
                    if (removed != null) {
                        // Sort it backwards
                        Arrays.sort(removed, Collections.reverseOrder());

                        for (int i = 0; i < removed.length; i++) {
                            // Removing the active folder moves the active directory to the site
                            // root before its node goes away.
                            if (removed[i] == activeDirectory) {
                                setActiveDirectory((DirectoryAsset)site.
                                    getAsset("/"));
                            }
                            if (removed[i] instanceof RelativePathAsset)
                                removeAsset((RelativePathAsset)removed[i]);
                        }
                    }

                    Asset[] added = e.getAdded();

                    // Additions are sorted ascending because addNode must find the parent folder's
                    // node already present; this holds when Asset's ordering puts a folder ahead
                    // of its contents.
                    if (added != null) {
                        // Sort it
                        Arrays.sort(added);

                        for (int i = 0; i < added.length; i++) {
                            // Same filter as setSite: hidden assets are skipped, and in
                            // folders-only mode so is anything that is not a DirectoryAsset.
                            if (added[i] instanceof RelativePathAsset &&
                                !added[i].isHidden() && (!foldersOnly ||
                                    ((added[i] instanceof RelativePathAsset) &&
                                        (added[i] instanceof DirectoryAsset))))
                                addAsset((RelativePathAsset)added[i]);
                        }
                    }

                    // Keeps the root row expanded after the children change.
                    expandRow(0);
                }
            };

            // Runs inline on the dispatch thread, otherwise blocks the notifying thread until the
            // tree update has finished; failures of that hand-off are reported, not thrown.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else {
                try {
                    SwingUtilities.invokeAndWait(r);
                } catch (Exception ex) {
                    Util.reportException(ex);
                }
            }
        }
    };

    private LinkLabel armed;
    private TreePath armedPath;

    public SiteTree(Site site) {
        this(site, false);
    }

    public SiteTree(Site site, boolean foldersOnly) {
        this(site, foldersOnly, false);
    }

    public SiteTree(Site site, boolean foldersOnly,
        boolean showDownloadLinks) {
        // Created before setModel and setSite, since both add nodes and the model records each
        // node's path here.
        treePaths = new WeakHashMap<Object, TreePath>();
        this.foldersOnly = foldersOnly;
        this.showDownloadLinks = showDownloadLinks;
        // The model must exist before setSite, which reads and clears its root.
        setModel(createModel());
        setEditable(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.
                DISCONTIGUOUS_TREE_SELECTION);
        setSite(site);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Register ourselves with the DragAndDropManager
        DragAndDropManager.registerDraggable(this);
        // Drops of files or assets onto a folder row are handled by the listener from
        // createDropTargetListener.
        setDropTarget(new DropTarget(this, createDropTargetListener()));
    }

    /**
     * The renderer and editor are rebuilt on every look-and-feel change so they pick up the new UI
     * defaults.
     */
    public void setUI(TreeUI ui) {
        super.setUI(ui);
        // Set before the editor because SiteTreeCellEditor's constructor reads getCellRenderer().
        setCellRenderer(createCellRenderer());
        setCellEditor(createCellEditor());
    }

    protected SiteTreeModel createModel() {
        // The placeholder root object is replaced by the site's root asset, or by an empty string,
        // in setSite.
        return new SiteTreeModel("error");
    }

    protected DefaultTreeCellRenderer createCellRenderer() {
        return new SiteTreeCellRenderer();
    }

    /**
     * After the inner editor accepts a name, the listener renames the file on disk and repoints
     * the editor at the renamed asset.
     */
    protected TreeCellEditor createCellEditor() {
        final SiteTreeCellEditor editor = new SiteTreeCellEditor();

        editor.addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                String newName = editor.getEditString();
                File result = renameAsset(editor.asset, newName);

                // A null result means the rename was refused or failed, and the editor keeps its
                // old asset.
                if (result != null)
                    editor.asset = ApplicationFrame.getInstance().
                        getActiveSite().getLocalAsset(result);
            }

            public void editingCanceled(ChangeEvent e) {
            }
        });

        return editor;
    }

    /**
     * Renames a local asset within its own folder and returns the new file, or null when the name
     * is invalid, the target exists, or an IOException occurs.
     */
    private File renameAsset(LocalAsset asset, String newName) {
        // An invalid name only shows a warning dialog and returns null.
        if (Util.isFilenameValid(newName)) {
            // Keep the old extension if the new filename doesn't have one.
            if ((newName.indexOf(".") == -1) &&
                    (asset.getName().indexOf(".") != -1))
                newName = newName + asset.getName().
                    substring(asset.getName().indexOf("."));

            // Rename it
            Site site = ApplicationFrame.getInstance().getActiveSite();
            // The new file always sits in the same parent directory as the old one.
            final File result = new File(asset.getLocalPath().getParentFile(),
                    newName);

            try {
                // Disallow overwrites
                if (!result.exists() && (site.getRelativePathAsset(result) == null)) {
                    // The rename is queued and then performed at once; afterwards the tree is
                    // expected to hold a node for the new file, which is then selected.
                    site.queueRename(asset, result);
                    site.performQueuedUpdates(Util.getActiveWindow());
                    setSelectionPath(getTreePath(site.getLocalAsset(result)));

                    return result;
                } else if (!asset.getLocalPath().getCanonicalFile().equals(result.getCanonicalFile())) {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("file.exists.message", new Object[] { result }),
                        Util.msg("file.exists.title"), JOptionPane.WARNING_MESSAGE);
                }
            } catch (IOException e) {
                Util.reportException(e);
            }
        } else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                Util.msg("invalid.filename.message", new String[] { newName }),
                Util.msg("invalid.filename.title"), JOptionPane.WARNING_MESSAGE);
        }

        return null;
    }

    /**
     * Both registrations run only while the tree is displayable and are undone in removeNotify.
     */
    public void addNotify() {
        super.addNotify();

        // Needed for the per-cell tooltips that the renderer sets.
        ToolTipManager.sharedInstance().registerComponent(this);

        // Clear the tree selection when a page gets focus.
        KeyboardFocusManager
            .getCurrentKeyboardFocusManager()
            .addPropertyChangeListener(
                "permanentFocusOwner", focusListener);
    }

    public void removeNotify() {
        ToolTipManager.sharedInstance().unregisterComponent(this);

        KeyboardFocusManager
            .getCurrentKeyboardFocusManager()
            .removePropertyChangeListener(
                "permanentFocusOwner", focusListener);

        // Listeners are removed before super.removeNotify, mirroring addNotify.
        super.removeNotify();
    }

    public void addAsset(RelativePathAsset asset) {
        // The root "/" has length 1 and is skipped, since it is already the model root's user
        // object.
        if (asset.getRelativePath().length() > 1) {
            ((SiteTreeModel)getModel()).addNode(asset, asset.getRelativePath());
        }
    }

    /**
     * A path with no node in the tree is ignored by removeNode.
     */
    public void removeAsset(RelativePathAsset asset) {
        ((SiteTreeModel)getModel()).removeNode(asset.getRelativePath());
    }

    void addNode(Object node, String path) {
        ((SiteTreeModel)getModel()).addNode(node, path);
    }

    /**
     * Programmatically select the specified asset.
     */
    public void select(Asset asset) {
        // Selects nothing when the asset has no recorded tree path.
        TreePath path = getTreePath(asset);
        setSelectionPath(path);
    }

    /**
     * Replaces the shown site: clears every node, moves the change listener to the new site, and
     * loads its visible assets in sorted order.
     */
    public void setSite(Site site) {
        // Remove all the nodes
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();

        // Children are removed from the last index down so the remaining indexes stay valid while
        // removing.
        for (int i = root.getChildCount() - 1; i >= 0; i--)
            model.removeNodeFromParent((DefaultMutableTreeNode)
                root.getChildAt(i));

        // The old site's assets equal the new site's of the same path, and the weak map would keep
        // them as keys, losing the new paths once the old site is gone.
        treePaths.clear();

        // Stops updates from the old site before the new one is attached.
        if (this.site != null)
            this.site.removeSiteChangeListener(siteChangeListener);

        if (site != null) {
            // The root node's user object becomes the site's "/" asset, so path lookups by
            // findParent start from it.
            root.setUserObject(site.getAsset("/"));

            // Add all the new nodes
            Asset[] assets = site.getAssets();

            // Sorted so that parent folders are added before their contents.
            Arrays.sort(assets);

            if (assets != null) {
                for (int i = 0; i < assets.length; i++) {
                    if ((assets[i] instanceof RelativePathAsset) &&
                        !assets[i].isHidden() && (!foldersOnly ||
                            (
                                (assets[i] instanceof RelativePathAsset) &&
                                (assets[i] instanceof DirectoryAsset))))
                        addAsset((RelativePathAsset)assets[i]);
                }
            }

            this.site = site;
            site.addSiteChangeListener(siteChangeListener);
        } else {
            // With no site the root shows an empty label and no listener is attached.
            root.setUserObject("");
            this.site = null;
        }

        expandRow(0);
    }

    public DirectoryAsset getActiveDirectory() {
        return activeDirectory;
    }

    /**
     * Fires a property change and repaints, since getIcon draws the active folder with the
     * open-folder icon.
     */
    public void setActiveDirectory(DirectoryAsset activeDirectory) {
        DirectoryAsset oldValue = this.activeDirectory;

        this.activeDirectory = activeDirectory;
        firePropertyChange("activeDirectory", oldValue, activeDirectory);
        repaint();
    }

    /**
     * Returns the assets behind all selected rows, skipping rows such as download links whose user
     * object is not an Asset; never null, empty when nothing is selected.
     */
    public Asset[] getSelectedAssets() {
        TreePath[] paths = getSelectionPaths();

        if (paths == null)
            return new Asset[0];
        else {
            List<Asset> result = new ArrayList<Asset>();

            for (int i = 0; i < paths.length; i++) {
                Object node = paths[i].getLastPathComponent();

                if (node instanceof DefaultMutableTreeNode) {
                    Object userObject =
                        ((DefaultMutableTreeNode)node).getUserObject();

                    if (userObject instanceof Asset)
                        result.add((Asset)userObject);
                }
            }

            return result.toArray(new Asset[result.size()]);
        }
    }

    /**
     * Returns one slash-joined path per selected row, built from the string form of every node
     * below the root; unlike getSelectedAssets it returns null when nothing is selected.
     */
    public String[] getSelectedRelativePaths() {
        TreePath[] paths = getSelectionPaths();

        if (paths == null)
            return null;
        else {
            String[] result = new String[paths.length];

            for (int i = 0; i < paths.length; i++) {
                // A selection of the root alone has no components past the root and stays "/".
                result[i] = "/";
                StringBuffer path = new StringBuffer();

                // Starts at index 1 to skip the root: root, "images", "logo.gif" becomes
                // "/images/logo.gif", assuming those nodes print as their names.
                for (int j = 1; j < paths[i].getPathCount(); j++) {
                    path.append('/');
                    path.append(paths[i].getPathComponent(j));
                    result[i] = path.toString();
                }
            }

            return result;
        }
    }

    /**
     * Context menu for several selected rows, built from the menu resource key for this window.
     */
    protected JPopupMenu getMultiSelectPopupMenu() {
        return Util.getPopupMenu(Util.getSiteBuilderWindow(this),
            "menu.context.siteTree.multiselect.actions");
    }

    /**
     * Show the multi-select context menu at the specified coordinates
     */
    public void showMultiSelectPopupMenu(Component parent, int x, int y) {
        JPopupMenu popup = getMultiSelectPopupMenu();

        popup.show(parent, x, y);
    }

    /**
     * Context menu used when the click is on empty space.
     */
    protected JPopupMenu getPopupMenu() {
        return Util.getPopupMenu(Util.getSiteBuilderWindow(this),
            "menu.context.siteTree.actions");
    }

    /**
     * Show the context menu for a right-click, etc.
     */
    public void showPopupMenu(Component parent, int x, int y) {
        JPopupMenu popup = getPopupMenu();

        popup.show(parent, x, y);
    }

    /**
     * Label for a node: the root asset shows the site folder's name, anything else its string
     * form.
     */
    public String getText(Object nodeObject) {
        if ((nodeObject instanceof RelativePathAsset) &&
                ((RelativePathAsset)nodeObject).getRelativePath().equals("/"))
            return ((RelativePathAsset)nodeObject).getSite().getLocalPath()
                   .getName();
        else
            return String.valueOf(nodeObject);
    }

    /**
     * Tooltip for pages, images and navbars; other nodes get null, which shows no tooltip.
     */
    public String getToolTipText(Object nodeObject) {
        if (nodeObject instanceof PageAsset)
            return Util.msg("site.tree.page.tooltip");
        else if (nodeObject instanceof ImageAsset)
            return Util.msg("site.tree.image.tooltip");
        else if (nodeObject instanceof NavbarAsset)
            return Util.msg("site.tree.navbar.tooltip");
        else
            return null;
    }

    /**
     * The active directory always gets the look-and-feel open-folder icon; other assets supply a
     * small icon, and non-assets get a zero-size icon.
     */
    public Icon getIcon(Object nodeObject) {
        if (nodeObject == getActiveDirectory())
            return UIManager.getIcon("Tree.openIcon");
        else if (nodeObject instanceof Asset)
            return ((Asset)nodeObject).getIcon(Asset.SMALL_ICON, Asset.QUALITY_FAST);
        else
            return EmptyIcon.ZERO_BY_ZERO;
    }

    /**
     * Layers link clicking, multi-selection drags, active-directory tracking, context menus and
     * double-click actions over the default tree mouse handling.
     */
    public void processMouseEvent(MouseEvent e) {
        // The modifiers must equal BUTTON1_MASK exactly, so a press with Shift or Ctrl held is not
        // treated as a plain left press.
        if ((e.getID() == MouseEvent.MOUSE_PRESSED) &&
                (e.getModifiers() == MouseEvent.BUTTON1_MASK)) {
            mouseDown = true;

            int row = getRowForLocation(e.getX(), e.getY());

            if (row != -1) {
                // Handle links
                TreePath path = getPathForRow(row);

                if (path != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path
                        .getLastPathComponent();
                    Object userObject = node.getUserObject();

                    // A link row is armed on press and clicked only if the release lands on the
                    // same link.
                    if (userObject instanceof LinkLabel) {
                        // It's a link label: arm it
                        armed = (LinkLabel)userObject;
                        armed.getModel().setArmed(true);
                        armedPath = path;

                        // Painted at once so the armed look shows before the release arrives.
                        paintImmediately(getPathBounds(armedPath));
                    }
                }
            }
        }

        if ((e.getID() == MouseEvent.MOUSE_PRESSED) &&
                (e.getModifiers() == MouseEvent.BUTTON1_MASK)) {
            int row = getRowForLocation(e.getX(), e.getY());

            // Pressing an already selected row would normally reduce the selection to that row;
            // the saved selection is restored afterwards so a multi-selection survives to be
            // dragged. A press on empty space gives row -1, which is never selected.
            if (isRowSelected(row)) {
                TreePath[] selected = getSelectionPaths();
                super.processMouseEvent(e);
                setSelectionPaths(selected);
                // The pressed row becomes the lead, which getGhostIconOffset uses for the drag
                // image.
                setLeadSelectionPath(getPathForRow(row));
            } else
                super.processMouseEvent(e);
        } else
            super.processMouseEvent(e);

        // On release the active directory follows the lead row: a folder becomes active itself, a
        // file makes its containing folder active.
        if (e.getID() == MouseEvent.MOUSE_RELEASED)
        {
            mouseDown = false;

            TreePath leadPath = getLeadSelectionPath();

            if (leadPath != null) {
                Object leadPathAsset = ((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject();

                if (!(leadPathAsset instanceof DirectoryAsset))
                	leadPathAsset = ((DefaultMutableTreeNode)leadPath.getPathComponent(leadPath.getPathCount() - 2)).getUserObject();

                if (getActiveDirectory() != leadPathAsset)
                	setActiveDirectory((DirectoryAsset)leadPathAsset);
            }

            // Disarms the link in all cases, but clicks it only when the release is over the same
            // link object.
            if (armed != null) {
                armed.getModel().setArmed(false);
                paintImmediately(getPathBounds(armedPath));

                TreePath releasePath = getPathForLocation(e.getX(), e.getY());

                if (releasePath != null) {
                    Object releaseObject = ((DefaultMutableTreeNode)
                        releasePath.getLastPathComponent()).getUserObject();

                    if (releaseObject == armed)
                        armed.doClick();
                }

                armed = null;
                armedPath = null;
            }
        }

        ApplicationFrame.getInstance();

        // Checked for every event type, because platforms differ in whether the press or the
        // release is the popup trigger.
        if (e.isPopupTrigger()) {
            TreePath selectionPath = getPathForLocation(e.getX(), e.getY());

            if (selectionPath != null) {
                Object asset =
                    ((DefaultMutableTreeNode)selectionPath.getLastPathComponent())
                    .getUserObject();

                // Select the clicked row if it isn't selected yet
                if (!isRowSelected(getRowForPath(selectionPath))) {
                    clearSelection();
                    addSelectionPath(selectionPath);
                }

                TreePath[] paths = getSelectionPaths();

                // A single selected asset shows its own menu and the method returns; several rows,
                // or one non-asset row, get the multi-select menu.
                if (paths.length == 1) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                    Object userObject = node.getUserObject();

                    if (userObject instanceof Asset) {
                        ((Asset)userObject).showPopupMenu(this, e.getX(),
                            e.getY());
                        return;
                    }
                }

                showMultiSelectPopupMenu(this, e.getX(), e.getY());
            } else {
                // A right-click on empty space clears the selection and shows the tree's own menu.
                clearSelection();
                showPopupMenu(this, e.getX(), e.getY());
            }
        }

        if (e.getID() == MouseEvent.MOUSE_CLICKED) {
            if (e.getClickCount() == 2) {
                TreePath selectionPath = getPathForLocation(e.getX(), e.getY());

                if (selectionPath != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                    Object userObject = node.getUserObject();
                    handleDoubleClick(userObject);
                }
            }
        }
    }

    /**
     * Row 0 is the root and is never collapsed, so the site's top level always stays visible.
     */
    public void collapseRow(int row) {
        if (row != 0)
            super.collapseRow(row);
    }

    /**
     * A path of length 1 is the root and is never collapsed.
     */
    public void collapsePath(TreePath path) {
        if (path.getPathCount() > 1)
            super.collapsePath(path);
    }

    /**
     * Only non-root rows whose user object is a renamable Asset can enter edit mode.
     */
    public boolean isPathEditable(TreePath path) {
        Object obj = ((DefaultMutableTreeNode)path.getLastPathComponent())
            .getUserObject();

        return (path.getPathCount() > 1) && (obj instanceof Asset) &&
        ((Asset)obj).isRenamable();
    }

    /**
     * Chooses a double-click action by asset type; other types, including folders, do nothing
     * here.
     */
    protected void handleDoubleClick(Object userObject) {
        if (userObject instanceof PageAsset)
            Util.getAction(Util.getSiteBuilderWindow(this),
                "openPageAsset").actionPerformed(null);
        else if (userObject instanceof NavbarAsset) {
            // Navbars are inserted into the active page only; with no page open the double-click
            // does nothing.
            final Page p = ApplicationFrame.getInstance().getActivePage();

            if (p != null) {
                final NavbarAsset navbar = (NavbarAsset)userObject;
                final NavbarElement element = new NavbarElement();

                // The navbar loads with a callback, and the insertion into the page is wrapped in
                // Util.invokeAndWait.
                element.loadNavbar(navbar, new Runnable() {
                        public void run() {
                            Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    p.insertNavbar(element);
                                }
                            });
                        }
                    });
            }
        } else if (userObject instanceof ImageAsset)
            Util.getAction(Util.getSiteBuilderWindow(this),
                "insertImageAsset").actionPerformed(null);
        else if (userObject instanceof SoundAsset)
            Util.getAction(Util.getSiteBuilderWindow(this),
                "insertSoundAsset").actionPerformed(null);
    }

    /**
     * @see Draggable
     */
    public Icon getGhostIcon() {
        // A drag that starts on an armed link disarms it, so the later release does not click the
        // link.
        if (armed != null) {
            armed.getModel().setArmed(false);
            paintImmediately(getPathBounds(armedPath));
            armed = null;
            armedPath = null;
        }

        TreePath[] selected = getSelectionPaths();

        // With no selection there is nothing to drag and no ghost icon.
        if (selected == null)
            return null;

        // One icon per selected row, in selection order, combined into one drag image.
        Icon[] icons = new Icon[selected.length];

        for (int i = 0; i < icons.length; i++)
            icons[i] = getIcon(((DefaultMutableTreeNode)
                    selected[i].getLastPathComponent()).getUserObject());

        return Util.createDragIcon(this, icons);
    }

    /**
     * @see Draggable
     */
    public Point getGhostIconOffset() {
        // Places the drag image at the lead row's top-left corner, or at the origin when there is
        // no lead row.
        int row = getLeadSelectionRow();

        if (row >= 0) {
            Rectangle bounds = getRowBounds(row);

            return new Point(bounds.x, bounds.y);
        } else
            return new Point(0, 0);
    }

    /**
     * @see Draggable
     */
    public Transferable getTransferable() {
        // Packs the selected assets as an asset array under the flavour that dragEnter accepts.
        return new ObjectTransferable(Asset.ASSET_ARRAY_DATA_FLAVOR,
            getSelectedAssets());
    }

    public TreePath getTreePath(Object userObject) {
        // Returns null for objects that were never added or were removed through removeNode.
        return treePaths.get(userObject);
    }

    /**
     * Drops are accepted only onto folder rows; during a drag the tree selection marks the folder
     * under the pointer.
     */
    public DropTargetListener createDropTargetListener() {
        return new DropTargetAdapter() {
                /* Implementation of DropTargetListener */
                public void dragEnter(DropTargetDragEvent e) {
                    // Accepts either a file list from the system or an asset array from inside the
                    // application, always as a copy.
                    if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))
                        e.rejectDrag();
                    else
                        e.acceptDrag(DnDConstants.ACTION_COPY);
                }

                public void dragOver(DropTargetDragEvent e) {
                    Point p = e.getLocation();
                    // Auto-scrolls by asking for a 60-by-60 square around the pointer: at (100,
                    // 200) the rectangle is (70, 170, 60, 60).
                    scrollRectToVisible(new Rectangle(p.x - 30, p.y - 30, 60, 60));

                    TreePath path = getPathForLocation(p.x, p.y);

                    // Hovering a folder selects it as the drop target; anything else clears the
                    // selection so drop sees nothing to use.
                    if ((path != null) &&
                        (((DefaultMutableTreeNode)path
                         .getLastPathComponent()).getUserObject() instanceof DirectoryAsset))
                        setSelectionPath(path);
                    else
                        setSelectionPath(null);
                }

                public void dragExit(DropTargetEvent e) {
                }

                public void drop(DropTargetDropEvent e) {
                    try {
                        // The target is the single folder selected by dragOver; any other
                        // selection makes the drop do nothing.
                        Asset[] selected = getSelectedAssets();

                        if ((selected != null) && (selected.length == 1) &&
                            (selected[0] instanceof DirectoryAsset))
                            FileManager.getInstance()
                                       .drop((DirectoryAsset)selected[0], e);
                    } finally {
                        // The hover selection is cleared whether or not the drop succeeded.
                        setSelectionPath(null);
                    }
                }
            };
    }

    /**
     * Starts inline editing only for exactly one renamable selected asset.
     */
    public void renameSelectedAsset() {
        Asset[] selected = getSelectedAssets();

        if ((selected != null) && (selected.length == 1) &&
                (selected[0].isRenamable()))
            startEditingAtPath(getTreePath(selected[0]));
    }

    /**
     * Creates a folder with the localized default name inside the selected folder, or inside the
     * root when nothing is selected, then starts renaming it.
     */
    public void createFolder() {
        Asset[] selected = getSelectedAssets();

        if ((selected == null) || (selected.length == 0))
            selected = new Asset[] { site.getAsset("/") };

        if ((selected != null) && (selected.length == 1)) {
            File newFolderPath = new File(selected[0].getLocalPath(), Util.msg("new.folder.name"));

            // A selected file stands for the folder that holds it.
            if (!newFolderPath.getParentFile().isDirectory())
                newFolderPath = new File(newFolderPath.getParentFile().getParentFile(), newFolderPath.getName());

            final File newFolder = newFolderPath;

            // Returns silently when mkdir fails, for example when a folder of that name already
            // exists.
            if (!newFolder.mkdir())
                return;
            site.addAsset(newFolder);
            // Runs later so the site's change event has added the node before it is selected, made
            // active and edited.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DirectoryAsset asset = (DirectoryAsset)site.getLocalAsset(newFolder);
                        setSelectionPath(getTreePath(asset));
                        setActiveDirectory(asset);
                        renameSelectedAsset();
                    }
                });
        }
    }

    /**
     * The look and feel reinstalls key bindings on every updateUI, so the select-all binding is
     * removed again each time.
     */
    public void updateUI() {
        super.updateUI();

        // Drop the tree's own select-all binding
        KeyStroke selectAll = KeyStroke.getKeyStroke("control A");
        Util.removeKeyStroke(this, selectAll);
    }

    protected class SiteTreeCellRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object userObject = node.getUserObject();

            // Component user objects, such as download links, are drawn as themselves and get no
            // label, tooltip or icon.
            if (userObject instanceof Component)
                return (Component)userObject;

            JLabel result = (JLabel)super.getTreeCellRendererComponent(tree,
                    SiteTree.this.getText(userObject), sel, expanded, leaf, row, hasFocus);

            result.setToolTipText(SiteTree.this.getToolTipText(userObject));

            Icon icon = SiteTree.this.getIcon(userObject);

            // A null icon keeps the default icon the base renderer chose.
            if (icon != null)
                result.setIcon(icon);

            return result;
        }
    }

    /**
     * Inline rename editor; it edits the name as text but reports the edited asset as its value.
     */
    protected class SiteTreeCellEditor extends DefaultTreeCellEditor {
        /**
         * Asset of the row being edited, set when editing starts and replaced with the renamed
         * asset after a successful rename.
         */
        private LocalAsset asset;
        /**
         * True while stopCellEditing runs, so the focus loss caused by its warning dialog does not
         * start a second stop.
         */
        private boolean inStop;
        /**
         * The same text field is reused for every edit, so the focus listener is attached only
         * once.
         */
        private boolean focusListenerAdded;

        public SiteTreeCellEditor() {
            super(SiteTree.this, (DefaultTreeCellRenderer)getCellRenderer());
        }

        public Component getTreeCellEditorComponent(JTree tree, Object value,
            boolean isSelected, boolean expanded, boolean leaf, int row) {
            // Assumes every editable row holds a LocalAsset; isPathEditable already limits editing
            // to renamable assets.
            asset = (LocalAsset)((DefaultMutableTreeNode)value).getUserObject();

            Container result = (Container)super.getTreeCellEditorComponent(tree,
                    value, isSelected, expanded, leaf, row);

            // Shows the asset's own icon next to the text field while editing.
            editingIcon = getIcon(asset);

            // The first child of the editing container is the text field made by
            // createTreeCellEditor.
            JComponent text = (JComponent)result.getComponent(0);

            // Rename when focus is lost without pressing enter
            if (!focusListenerAdded) {
                focusListenerAdded = true;
            text.addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        // Leaving the field commits the edit unless a stop is already in progress
                        // or editing has ended.
                        if (!inStop && tree.isEditing())
                            stopCellEditing();
                    }
                });
            }

            // Select the entire name if it is 'new folder', so that the user
            // can type a new name without having to delete the default
            // before.
            if (asset.getName().indexOf(Util.msg("new.folder.name")) != -1)
                 ((JTextComponent)text).selectAll();

            return result;
        }

        protected TreeCellEditor createTreeCellEditor() {
            Border aBorder = UIManager.getBorder("Tree.editorBorder");
            // Builds the inner text editor used by DefaultTreeCellEditor.
            DefaultCellEditor editor = new DefaultCellEditor(new DefaultTextField(aBorder)) {
                    public boolean shouldSelectCell(EventObject event) {
                        boolean		retValue = super.shouldSelectCell(event);
                        // Moves focus into the text field when editing starts so typing goes
                        // straight to it.
                        getComponent().requestFocus();
                        return retValue;
                    }

                    public boolean stopCellEditing() {
                        inStop = true;

                        try {
                            String newName = getEditString();

                            // An invalid name shows a warning and returns false, which keeps the
                            // editor open for correction.
                            if (Util.isFilenameValid(newName)) {
                                return super.stopCellEditing();
                            } else {
                                JOptionPane.showMessageDialog(Util
                                                              .getActiveWindow(),
                                                              Util.msg("invalid.filename.message",
                                                                       new String[] { newName }),
                                                                       Util.msg("invalid.filename.title"),
                                                                       JOptionPane.WARNING_MESSAGE);

                                return false;
                            }
                        } finally {
                            // Cleared in finally so a thrown exception cannot leave focus-loss
                            // commits blocked.
                            inStop = false;
                        }
                    }
                };

            // One click to edit
            editor.setClickCountToStart(1);

            return editor;
        }

        /**
         * Returns the asset rather than the typed text, so the edited node keeps an Asset as its
         * user object.
         */
        public Object getCellEditorValue() {
            return asset;
        }

        /**
         * The typed text, taken from the inner editor's value.
         */
        public String getEditString() {
            return (String)super.getCellEditorValue();
        }
    }

    /**
     * Tree model that keeps its nodes sorted and finds them by relative path.
     */
    protected class SiteTreeModel extends DefaultTreeModel {
        /**
         * Field initializers run after the super constructor, so getRoot here already returns the
         * root node.
         */
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();

        SiteTreeModel(Object rootNodeObject) {
            super(new DefaultMutableTreeNode(rootNodeObject));
        }

        /**
         * Hook for subclasses; the default ignores the path and wraps the object in a plain node.
         */
        protected DefaultMutableTreeNode createNode(String path, Object userObject) {
            return new DefaultMutableTreeNode(userObject);
        }

        /**
         * Orders siblings: same-class comparable objects by natural order, link rows last, folders
         * before other objects, then case-insensitively by string form.
         */
        protected Comparator<DefaultMutableTreeNode> getNodeComparator() {
            return new Comparator<DefaultMutableTreeNode>() {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    public int compare(DefaultMutableTreeNode aNode, DefaultMutableTreeNode bNode) {
                        Object a = aNode.getUserObject();
                        Object b = bNode.getUserObject();

                        // Same comparable class: use the natural order
                        // If class differs, sort folders before other files
                        if (a.getClass() == b.getClass() && a instanceof Comparable) {
                            // make comparison case insensitive for strings
                            if ( a instanceof String )
                                return String.CASE_INSENSITIVE_ORDER.compare((String)a, (String)b);
                            // Strings compare case-insensitively first, so "apple" sorts before
                            // "Banana".
                            return ((Comparable)a).compareTo(b);
                        }
                        else {
                            // Always put download links at the end
                            if (a instanceof LinkLabel)
                                return 1;
                            else if (b instanceof LinkLabel)
                                return -1;
                            else {
                                // Reached only when the classes differ or are not comparable: a
                                // DirectoryAsset sorts before a PageAsset whatever their names.
                                boolean aDir = (a instanceof DirectoryAsset);
                                boolean bDir = (b instanceof DirectoryAsset);

                                if (aDir != bDir)
                                    return (aDir) ? -1 : 1;
                                else
                                    return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a), String.valueOf(b));
                            }
                        }
                    }
                };
        }

        /**
         * Walks the tree along the folder part of a relative path and returns the node that should
         * hold its last segment, or null when a folder on the way has no node.
         */
        protected DefaultMutableTreeNode findParent(String path) {
            DefaultMutableTreeNode node = root;
            // Drops the last segment: "/images/icons/a.gif" becomes "/images/icons", while
            // "/a.gif" becomes "" and returns the root.
            path = path.substring(0, path.lastIndexOf("/"));
            StringBuffer partialPath = new StringBuffer("/");
            StringTokenizer st = new StringTokenizer(path, "/");

            while (st.hasMoreTokens()) {
                boolean found = false;
                String pathToken = st.nextToken();
                // Builds the full relative path one segment at a time, "/images" then
                // "/images/icons", and matches it against child assets' relative paths.
                partialPath.append(pathToken);

                for (int i = 0; i < node.getChildCount(); i++) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);

                    Object userObject = child.getUserObject();

                    if ((userObject instanceof RelativePathAsset) &&
                            ((RelativePathAsset)userObject).getRelativePath()
                             .equals(partialPath.toString())) {
                        found = true;
                        node = child;

                        break;
                    }
                }

                if (!found)
                    return null;

                partialPath.append("/");
            }

            return node;
        }

        /**
         * Appending a fake last segment makes findParent return the node for the path itself:
         * "/images" looks up "/images/dummy" and returns the images node.
         */
        private DefaultMutableTreeNode getNode(String path) {
            return findParent(path + "/dummy");
        }

        /**
         * Inserts a node at its sorted position under the node for the path's folder, records its
         * tree path, and may append a download link under it.
         */
        private void addNode(Object nodeObject, String path) {
            DefaultMutableTreeNode parent = findParent(path);
            DefaultMutableTreeNode child = createNode(path, nodeObject);

            assert parent != null : "parent of " + path + " is null";
            assert child != null : "child is null";
            assert findParent(path + "/dummy") == null : "node " + path +
            " is " + "already present in tree";

            int childCount = getChildCount(parent);
            int index = 0;

            // Stops at the first sibling the new node sorts before; it goes after equal siblings,
            // so among siblings "a", "c" a new "b" lands at index 1.
            for (; index < childCount; index++) {
                DefaultMutableTreeNode test = (DefaultMutableTreeNode)getChild(parent,
                        index);
                Object userObject = test.getUserObject();

                if ((userObject instanceof RelativePathAsset) &&
                        ((RelativePathAsset)userObject).getRelativePath()
                         .equals(path)) {
                    // Replacing
                    test.setUserObject(nodeObject);
                } else {
                    if (getNodeComparator().compare(child, test) < 0)
                        break;
                }
            }

            // Inserting
            assert child != null : "child is null";
            assert parent != null : "parent is null";
            assert (index >= 0) && (index <= getChildCount(parent)) : "index out of bounds";

            int oldChildCount = parent.getChildCount();

            insertNodeInto(child, parent, index);

            assert parent.getChildCount() == (oldChildCount + 1) : "node addition did not increase child count";

            // Records the path so getTreePath, select and renameSelectedAsset can find this
            // object's row.
            treePaths.put(nodeObject, new TreePath(child.getPath()));

            // Download links go only under "/clipart" and "/sounds", and only when both flags are
            // set.
            if (Util.HACK_DOWNLOAD_LINKS && showDownloadLinks &&
                    (path.equals("/clipart") || path.equals("/sounds"))) {
                String message = Util.msg("download.content.link.text");
                LinkLabel link = new LinkLabel(message);
                link.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
                link.setFont(new Font("Dialog", Font.PLAIN, 10));
                link.addActionListener(ApplicationFrame.getInstance()
                                                       .getAction("downloadNewContent"));
                // Added through the same path logic, so findParent finds the folder just inserted;
                // the comparator keeps the link after that folder's other children.
                addNode(link, path + "/" + message);
            }
        }

        /**
         * Removes the node for a relative path and its map entry; an unknown path is a no-op.
         */
        private void removeNode(String path) {
            DefaultMutableTreeNode node = getNode(path);

            if (node == null)
                return;

            treePaths.remove(node.getUserObject());

            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();

            removeNodeFromParent(node);
        }
    }

    /**
     * Page class, looked up once by the focus listener and cached here.
     */
    static Class pageClass;

    static Class siteTreeClass;

    /**
     * Loads a class by name, turning ClassNotFoundException into a NoClassDefFoundError that keeps
     * the original exception as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
