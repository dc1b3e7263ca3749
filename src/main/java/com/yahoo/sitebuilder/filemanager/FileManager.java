/*
 * Runs the single file-manager window, with a site tree on the left and a folder panel on the
 * right, both kept in step with the `path` field through `setPath` and the tree's
 * "activeDirectory" property. Site changes reported by the active site move the view to the
 * nearest folder that still exists. Drops onto a directory copy or move files on a worker thread
 * while a please-wait dialog is shown. The copy and move helpers walk directories recursively,
 * prompt before overwriting, and register new files with the site. The static `yesToAll` and
 * `cancelled` flags are shared by the GUI, the drop worker thread and the public `copy`/`move`
 * entry points, so each entry point resets them before it starts.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Highlightable;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FileManager extends JFrame implements SiteBuilderAssetWindow {
    /**
     * Created on the first `getInstance` call; `drop` reads its fields through this reference
     * rather than `this`.
     */
    private static FileManager instance;

    private DirectoryAsset path;
    private Site site;
    private SiteTree siteTree;
    private FolderPanel folderPanel;

    private SiteChangeListener siteChangeListener;
    /**
     * Cleared by `drop` for the duration of a drop, so site-change events caused by the copy or
     * move don't re-navigate the view halfway through; the finally block in `drop` restores it.
     */
    private volatile boolean listenToSiteUpdates = true;

    /**
     * Set by the "Yes to all" button (option index 1) so later overwrite prompts are skipped;
     * reset by each drop worker thread and by the public `copy`/`move` entry points.
     */
    private static boolean yesToAll;
    /**
     * Cleared when a drop starts and set once the please-wait dialog's `setVisible` returns, after
     * which `dropFile` and the directory loop in `doCopy` stop and return false.
     */
    private static volatile boolean cancelled; // modified by GUI and worker threads
    private static PleaseWaitDialog pleaseWaitDialog;

    public static void showFileManager() {
        // Creation, display and window registration all happen later on the event thread, so the
        // frame is only touched there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                FileManager instance = getInstance();
                instance.setVisible(true);
                instance.toFront();
                Util.registerSiteBuilderWindow(instance);
                DragAndDropManager.registerWindow(instance);
            }
        });
    }

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }

        return instance;
    }

    /**
     * Returns the tree selection when it is non-empty, otherwise the folder panel's selection,
     * which may itself be null or empty; the assertion states that at most one of the two views
     * has a selection.
     */
    public Asset[] getSelectedAssets() {
        Asset[] treeSelected = siteTree.getSelectedAssets();
        Asset[] folderSelected = folderPanel.getSelectedAssets();

      assert treeSelected == null || treeSelected.length == 0 || folderSelected == null || folderSelected.length == 0 :
          "selected assets in both tree and folder views";

        if (treeSelected != null && treeSelected.length > 0) {
            return treeSelected;
        }
        return folderSelected;
    }

    public void renameSelectedAsset() {
        Asset[] treeSelected = siteTree.getSelectedAssets();
        RelativePathAssetIconView[] folderSelected = folderPanel.getSelectedIconViews();

      assert treeSelected == null || treeSelected.length == 0 || folderSelected == null || folderSelected.length == 0 :
          "selected assets in both tree and folder views";

        // A rename starts only when exactly one asset is selected, with the tree taking priority;
        // a multiple or empty selection does nothing.
        if (treeSelected != null && treeSelected.length == 1) {
            siteTree.renameSelectedAsset();
        } else if (folderSelected != null && folderSelected.length == 1) {
            folderSelected[0].setEditMode(true);
        }
    }

    public void createFolder() {
        siteTree.createFolder();
    }

    public void createFolderFolderPanel() {
        folderPanel.createFolder();
    }

    private FileManager() {
        super(Util.msg("file.manager.title"));
        init();
    }

    public void waitCursorUp() {
        throw new UnsupportedOperationException();
    }

    public void waitCursorDown() {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans every asset of the active site for a visible relative-path asset at `path` or below
     * it. For example, "/a/b" matches "/a/b" and "/a/b/c.html" but not "/a/bc", because the prefix
     * test always ends in a slash.
     */
    private boolean pathExists(String path) {
        Asset[] allAssets = ApplicationFrame.getInstance().getActiveSite().getAssets();
        boolean found = false;
    
        for( int i = 0; i < allAssets.length; i++ ) {
            if (allAssets[i] instanceof RelativePathAsset && !allAssets[i].isHidden()) {
            String relativePath = ((RelativePathAsset)allAssets[i]).getRelativePath();
            if(relativePath.equals(path) || relativePath.startsWith(path.endsWith("/") ? path : path + "/") ) {
                found = true;
                break;
            }
            }
        }
    
        return found;
      }

    /**
     * The order of construction matters: the tree exists before `folderPanel`, `path` is set to
     * the root before the panel is built from `getPath()`, and `setSite` runs only once both views
     * exist.
     */
    private void init() {
        String frameIcon = Util.optMsg("application.icon.small");
        if (frameIcon != null) {
            setIconImage(Util.getImage(frameIcon));
        }

        JSplitPane splitPane = new JSplitPane();

        siteTree = new SiteTree(ApplicationFrame.getInstance().getActiveSite(), true) {
            public void clearSelection() {
                super.clearSelection();
                // `clearSelection` can run before `folderPanel` is assigned, hence the null check;
                // afterwards, clearing the tree also clears the folder panel so only one view
                // holds a selection.
                if (folderPanel != null) {
                    folderPanel.deselectAll();
                }
            }
        };
        // When the tree's active directory changes, the folder panel is cleared and pointed at the
        // new directory, and `path` follows it.
        siteTree.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("activeDirectory")) {
                    folderPanel.deselectAll();
                    DirectoryAsset path = (DirectoryAsset)e.getNewValue();
                    FileManager.this.path = path;
                    folderPanel.setPath(path);
                }
            }
        });

        JScrollPane scrollPane1 = new JScrollPane(siteTree);
        scrollPane1.setBorder(null);
        splitPane.add(scrollPane1, JSplitPane.LEFT);

        path = (DirectoryAsset) ApplicationFrame.getInstance().getActiveSite().getAsset("/");

        folderPanel = new FolderPanel(this, getPath());
        JScrollPane scrollPane2 = new JScrollPane(folderPanel);
        scrollPane2.setBorder(null);
        splitPane.add(scrollPane2, JSplitPane.RIGHT);

        splitPane.setDividerLocation(150);

        getContentPane().add(splitPane);

        // Registers the site-change listener and shows the root; the listener added next repeats
        // this whenever the application's "activeSite" property changes.
        setSite(ApplicationFrame.getInstance().getActiveSite());

        ApplicationFrame.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("activeSite")) {
                    setSite((Site)e.getNewValue());
                }
            }
        });

        // The Delete key works anywhere inside the window and runs the "deleteLocalAsset" action
        // obtained from `Util.getAction`.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");

        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put("delete", Util.getAction(this, "deleteLocalAsset"));

        setSize(400, 400);
    }

    private Site getSite() {
        return site;
    }

    /**
     * The old site's listener must be removed before a new one is added, which relies on
     * `getSiteChangeListener` returning the same instance each time. A null site hides the window.
     */
    private void setSite(Site site) {
        Site oldSite = getSite();
        if (oldSite != null) {
            oldSite.removeSiteChangeListener(getSiteChangeListener());
        }

        siteTree.setSite(site);
        this.site = site;

        if (site != null) {
            site.addSiteChangeListener(getSiteChangeListener());
            setPath((DirectoryAsset)site.getAsset("/"));
        } else {
            hide();
        }
    }

    protected SiteChangeListener getSiteChangeListener() {
        // Built once and cached, so the instance added to a site can later be removed from it.
        if (siteChangeListener == null) {
            siteChangeListener = new SiteChangeListener() {
                public void siteChanged(final SiteChangeEvent e) {
                    // Events are ignored while a drop is running or when no folder is shown; the
                    // rest of the work is deferred to the event thread.
                    if (listenToSiteUpdates && getPath() != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // walk up to the nearest directory that still exists
                                String path = getPath().getRelativePath();
                                // Climbs one level at a time until `pathExists` holds or the root
                                // is reached. For example, "/a/b/c" becomes "/a/b", then "/a",
                                // then "/"; `Math.max(1, ...)` keeps the root as "/" instead of an
                                // empty string.
                                while (path.length() > 1 && !pathExists(path)) {
                                    path = path.substring(0, Math.max(1, path.lastIndexOf("/", path.length() - 2)));
                                }
                                setPath((DirectoryAsset)e.getSite().getAsset(path));
                            }
                        });
                    }
                }
            };
        }

        return siteChangeListener;
    }

    /**
     * @return DirectoryAsset that folder panel is pointing at
     */
    public DirectoryAsset getPath() {
        return path;
    }

    /**
     * Set the path for the FolderPanel.  Updates folder tree as well.
     * @param path DirectoryAsset to set as active path
     */
    public void setPath(DirectoryAsset path) {
        this.path = path;

        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)siteTree.getModel().getRoot();
            // Walks the tree model one path segment at a time, matching each segment against a
            // child's `toString()`. When a segment has no matching child, the walk stays at the
            // deepest match, so the nearest ancestor gets selected.
            StringTokenizer st = new StringTokenizer(path.getRelativePath(), "/");
            while (st.hasMoreTokens()) {
                String pathToken = st.nextToken();
                for (int i = 0; i < node.getChildCount(); i++) {
                    if (pathToken.equals(node.getChildAt(i).toString())) {
                        node = (DefaultMutableTreeNode)node.getChildAt(i);
                        break;
                    }
                }
            }
            // Selects, activates, expands and scrolls to the node so the tree shows the folder the
            // panel is about to display.
            TreePath treePath = new TreePath(node.getPath());
            siteTree.setSelectionPath(treePath);
            siteTree.setActiveDirectory(path);
            siteTree.expandPath(treePath);
            siteTree.scrollPathToVisible(treePath);
        }

        // The folder panel is given a new directory only when it differs from the current one;
        // otherwise it is refreshed so its listing picks up site changes.
        if (!folderPanel.getPath().equals(path)) {
            folderPanel.setPath(path);
        } else {
            folderPanel.refresh();
        }
    }

    public void deselectTree() {
        siteTree.setSelectionPath(null);
    }

    public void deselectAll() {
        deselectTree();
        folderPanel.deselectAll();
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // Each time the window is shown it is centred on its parent.
            setLocationRelativeTo(getParent());
        }
        super.setVisible(visible);
    }

    /**
     * Called on the event thread by `drop`. It schedules a worker thread, then shows the
     * please-wait dialog; the worker disposes of the dialog when it finishes or fails.
     */
    private void dropFiles(DirectoryAsset path, final File[] files, final boolean copy) {
        cancelled = false;

        // The dialog is kept in a static field so the worker thread can dispose of it.
        pleaseWaitDialog = createPleaseWaitDialog(copy);

        final DirectoryAsset fpath = path;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Thread(ApplicationFrame.THREAD_GROUP, "FileManager Drop") {
                    public void run() {
                        yesToAll = false;
                        try {
                            // Maps the directory's site-relative path onto disk under the active
                            // site's local path. For example, "/images/icons" becomes "images" +
                            // separator + "icons" under that root, and "/" maps to the root
                            // itself.
                            File root = new File(ApplicationFrame.getInstance().getActiveSite().getLocalPath(),
                                    fpath.getRelativePath().substring(1).replace('/', File.separatorChar));
                            dropFiles(files, root, copy);
                        } finally {
                            pleaseWaitDialog.dispose();
                        }
                    }
                }.start();
            }
        });
        pleaseWaitDialog.setVisible(true);

        // From here on, any `dropFile` call still pending sees `cancelled` and returns false,
        // which stops the worker's loop.
        cancelled = true;
    }

    /**
     * @param copy true if files are to be copied
     * @return PleaseWaitDialog that is not visible, but will be used for the drop (for move or copy)
     */
    private PleaseWaitDialog createPleaseWaitDialog(boolean copy) {
        Window parent = Util.getActiveWindow();
        // The dialog needs a Frame owner; when the active window is not a Frame, the file
        // manager window is used instead.
        if (!(parent instanceof Frame)) {
            parent = this;
        }

        // The message key ends in "copying.files" or "moving.files", depending on `copy`.
        return new PleaseWaitDialog((Frame)parent, Util.msg("please.wait"),
            Util.msg("please.wait." + (copy ? "copying" : "moving") + ".files"));
    }

    /**
     * Stops at the first file whose copy or move returns false and reports that failure; skipped
     * files return true and do not stop the loop.
     */
    private boolean dropFiles(File[] files, File root, boolean copy) {
        for (int i = 0; i < files.length; i++) {
            if (!dropFile(files[i], root, copy)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Canonicalisation is best effort: on IOException the original path is kept, and the
     * comparisons below still run.
     */
    private boolean dropFile(File src, File destPath, boolean copy) {
        if (cancelled) {
            return false;
        }

        try {
            src = src.getCanonicalFile();
        } catch (IOException e) {
        }
        try {
            destPath = destPath.getCanonicalFile();
        } catch (IOException e) {
        }

        // A folder dropped onto itself or into its own subtree is skipped as a success. For
        // example, source "/s/a" with destination "/s/a/b" is skipped; the trailing separator in
        // the test keeps "/s/ab" from matching "/s/a".
        if (destPath.equals(src) || destPath.getPath().startsWith(src.getPath() + File.separator)) {
            return true;
        }

        File dest = new File(destPath, src.getName());

        // A file dropped into the folder that already holds it would be copied onto itself, so it
        // is skipped.
        if (src.equals(dest)) {
            return true;
        }

        if (copy) {
            return doCopy(src, dest);
        } else {
            return doMove(src, dest);
        }
    }

    public static boolean copy(File src, File dest) {
        return copy(src, dest, true);
    }

    public static boolean copy(File src, File dest, boolean showWarnings) {
        // With `showWarnings` false, `yesToAll` is set, so existing destinations are overwritten
        // without a prompt.
        yesToAll = !showWarnings;
        cancelled = false;
        return doCopy(src, dest);
    }

    private static boolean doCopy(File src, File dest) {
        return doCopy(src, dest, true);
    }

    /**
     * Returns false only on Cancel, a closed prompt, an aborted I/O retry or a cancelled directory
     * walk; No, skipped assets and open destination pages all return true, so the caller moves on
     * to the next file.
     */
    private static boolean doCopy(File src, File dest, boolean showOverwriteWarning) {
        Site site = ApplicationFrame.getInstance().getActiveSite();

        // Captured before anything is written, so only files that did not exist before are added
        // to the site afterwards.
        boolean destExists = dest.exists();

        if (showOverwriteWarning && !yesToAll && destExists) {
            OptionPaneButton noButton = new OptionPaneButton(Util.msg("no.mnemonic"));
            int result = JOptionPane.showOptionDialog(Util.getActiveWindow(),
                Util.msg("copy.file.exists", new Object[] { Util.getDisplayPath(dest)}),
                Util.msg("warning"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new Object[] {
                new OptionPaneButton(Util.msg("yes.mnemonic")), new OptionPaneButton(Util.msg("yes.to.all.mnemonic")),
                noButton, new OptionPaneButton(Util.msg("cancel")) }, noButton);

            // Options are indexed 0 Yes, 1 Yes to all, 2 No, 3 Cancel. Any other result, including
            // a closed dialog, counts as cancel.
            if (result == 1) {
                yesToAll = true;
            } else if (result == 2) {
                return true;
            } else if (result != 0) {
                return false;
            }
        }

        boolean copyable = true;

        // Files that `getLocalAsset` rejects with IllegalArgumentException keep `copyable` true
        // and are copied.
        try {
            Asset srcAsset = site.getLocalAsset(src);
            copyable = srcAsset.isCopyable();
        } catch (IllegalArgumentException e) {
        }

        // A directory that isn't copyable falls through to the else branch, where the same
        // `isCopyable` check returns true, so it is skipped rather than failing.
        if (src.isDirectory() && copyable) {
            // A plain file at the destination is deleted first so that a directory can be created
            // in its place.
            if (!dest.exists() || !dest.isDirectory()) {
                dest.delete(); // just in case it's a file...
                dest.mkdir();
                site.addAsset(dest);
            }
            File[] files = src.listFiles();
            // Children are copied with overwrite prompts enabled, and the walk stops on cancel or
            // on the first child that fails.
            for (int i = 0; i < files.length; i++) {
                if (cancelled || !doCopy(files[i], new File(dest, files[i].getName()))) {
                    return false;
                }
            }
        } else {
            // Repeats the copy only after an IOException for which `reportSaveException` returns
            // true; a successful copy leaves through `break`.
            while (true) {
                RelativePathAsset srcAsset = null;
                try {
                    srcAsset = site.getLocalAsset(src);
                    if (!(srcAsset.isCopyable())) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                }

                try {
                    if (dest.exists()) {
                        Asset asset = site.getLocalAsset(dest);
                        // A destination page that is currently open is not overwritten: a warning
                        // is shown and the file is skipped as a success.
                        if ((asset != null) && (asset instanceof com.yahoo.sitebuilder.site.PageAsset)
                                && ((com.yahoo.sitebuilder.site.PageAsset)asset).isOpen()) {
                            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                Util.msg("save.as.file.already.open", new Object[] { Util.getDisplayPath(dest)}),
                                Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                            return true;
                        }
                    }

                    FileInputStream in = new FileInputStream(src);
                    try {
                        // A page's thumbnail follows it into a thumbnail folder that may not exist yet.
                        dest.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(dest);
                        try {
                            Util.send(in, out);
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }

                    if (!destExists) {
                        ApplicationFrame.getInstance().getActiveSite().addAsset(dest);
                    }

                    // A page's thumbnail lives at THUMBNAIL_PATH plus the page path with dots
                    // turned into underscores and ".png" added. For example, "/docs/index.html"
                    // maps to "/docs/index_html.png" under THUMBNAIL_PATH.
                    if (srcAsset instanceof PageAsset) {
                        String srcRelativePath = srcAsset.getRelativePath().replace('.', '_');
                        srcRelativePath += ".png";

                        Asset thumbnailAsset = site.getAsset(Site.THUMBNAIL_PATH + srcRelativePath);
                        if (thumbnailAsset != null) {
                            String destRelativePath = site.getRelativePathFor(dest).replace('.', '_');
                            destRelativePath += ".png";

                            // The thumbnail is copied without an overwrite prompt, and its result
                            // is ignored, so a failed thumbnail copy doesn't fail the page.
                            doCopy(thumbnailAsset.getLocalPath(), new File(site.getLocalPath(),
                                    (Site.THUMBNAIL_PATH + destRelativePath)
                                    .replace('/', File.separatorChar)), false);
                        }
                    }

                    break;
                } catch (IOException e) {
                    // When `reportSaveException` returns false the copy is abandoned and false is
                    // returned; otherwise the loop tries again.
                    if (!SavePageAction.reportSaveException(Util.getActiveWindow(), dest.toString(), e)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Resets both shared flags, so the first existing destination always prompts.
     */
    public static boolean move(File src, File dest) {
        yesToAll = false;
        cancelled = false;
        return doMove(src, dest);
    }

    /**
     * Moves are not performed here: the site is asked to `queueRename` each movable asset, and the
     * work is done when its queued updates are performed, as `drop` does for a move.
     */
    private static boolean doMove(File src, File dest) {
        if (!yesToAll && dest.exists()) {
            OptionPaneButton noButton = new OptionPaneButton(Util.msg("no.mnemonic"));
            int result = JOptionPane.showOptionDialog(Util.getActiveWindow(),
                    Util.msg("move.file.exists", new Object[] { Util.getDisplayPath(dest) }),
                    Util.msg("warning"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                    new Object[] {
                            new OptionPaneButton(Util.msg("yes.mnemonic")),
                            new OptionPaneButton(Util.msg("yes.to.all.mnemonic")), noButton,
                            new OptionPaneButton(Util.msg("cancel")) }, noButton);

            if (result == 1) {
                yesToAll = true;
            } else if (result == 2) {
                return true;
            } else if (result != 0) {
                return false;
            }
        }

        Site site = ApplicationFrame.getInstance().getActiveSite();

        // The destination directory is created first and each child is moved into it in turn. The
        // children's results are not checked, so a No or Cancel on one child does not stop the
        // others.
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
                site.addAsset(dest);
            }

            File[] files = src.listFiles();
            for (int i = 0; i < files.length; i++) {
                doMove(files[i], new File(dest, files[i].getName()));
            }
        }

        // Files that `getLocalAsset` rejects with IllegalArgumentException are not queued, and the
        // method still returns true.
        try {
            LocalAsset srcAsset = site.getLocalAsset(src);

            if ((srcAsset != null) && srcAsset.isMovable()) {
                // Moving the site's root "/index.html" needs explicit confirmation; anything other
                // than OK aborts with false.
                if (srcAsset.getRelativePath().equals("/index.html")) {
                    int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                            Util.msg("move.index.warning"), Util.msg("warning"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (result != JOptionPane.OK_OPTION) {
                        return false;
                    }
                }

                site.queueRename(srcAsset, dest);

                if (srcAsset instanceof PageAsset) {
                    String srcRelativePath = srcAsset.getRelativePath().replace('.', '_');
                    srcRelativePath += ".png";

                    Asset thumbnailAsset = site.getAsset(Site.THUMBNAIL_PATH + srcRelativePath);
                    if (thumbnailAsset != null) {
                        String destRelativePath = site.getRelativePathFor(dest).replace('.', '_');
                        destRelativePath += ".png";

                        // The page's thumbnail is moved alongside it, using the same naming rule
                        // as in `doCopy`; this goes through `doMove` and may prompt for an
                        // overwrite.
                        doMove(thumbnailAsset.getLocalPath(),
                                new File(site.getLocalPath(), (Site.THUMBNAIL_PATH + destRelativePath)
                                .replace('/', File.separatorChar)));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
        }

        return true;
    }

    /**
     * Only local directories accept drops; anything else gets the virtual-folder warning.
     */
    public void drop(DirectoryAsset path, DropTargetDropEvent e) {
        if (!(path instanceof LocalDirectoryAsset)) {
            showVirtualFolderWarning(path);
            return;
        }

        boolean success = false;
        boolean completed = false;
        // Site-update handling stays off until the finally block, so the copy or move doesn't keep
        // re-navigating the view.
        instance.listenToSiteUpdates = false;
        try {
            // A list of files from outside the application is always copied. The drop is completed
            // before `dropFiles` runs, and `completed` stops the finally block from completing it
            // a second time.
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    List files = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    success = true;
                    completed = true;
                    e.dropComplete(success);
                    dropFiles(path, (File[])files.toArray(new File[files.size()]), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
                int action = e.getDropAction();
                // A link drop of assets is handled as a copy; every other action is passed to
                // `dropFiles`, which copies for COPY and moves otherwise.
                if (action == DnDConstants.ACTION_LINK) {
                    action = DnDConstants.ACTION_COPY;
                }
                e.acceptDrop(action);
                try {
                    Site site = ApplicationFrame.getInstance().getActiveSite();
                    Asset[] paths = (Asset[])e.getTransferable().getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR);
                    List files = new ArrayList();
                    for (int i = 0; i < paths.length; i++) {
                        // Only local, copyable assets are kept, so the others are left out of both
                        // copies and moves.
                        if ((paths[i] instanceof LocalAsset) && paths[i].isCopyable()) {
                            files.add(paths[i].getLocalPath());
                        }
                    }
                    success = true;
                    completed = true;
                    e.dropComplete(true);

                    dropFiles(path, (File[])files.toArray(new File[files.size()]),
                            action == DnDConstants.ACTION_COPY);

                    // Queued updates are performed only for moves, because `doMove` only queues
                    // renames.
                    if (action == DnDConstants.ACTION_MOVE) {
                        site.performQueuedUpdates(Util.getActiveWindow());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // make sure to reset listenToSiteUpdates to true, or
            // exceptions above will mean FileManager won't listen
            // to changes!
            instance.listenToSiteUpdates = true;
            // The folder panel is refreshed after every drop, and a drop that failed before
            // completion is completed here with `success` still false.
            instance.folderPanel.refresh();

            if (!completed) {
                e.dropComplete(success);
            }
        }
    }

    /**
     * Makes one listener per drop-target component. `component` must also be a `JComponent`,
     * because `dragOver` casts it in order to scroll.
     */
    public DropTargetListener createDropTargetListener(final DirectoryAsset path, final Highlightable component) {
        return new DropTargetAdapter() {
            public DirectoryAsset getPath() {
                return path;
            }

            // Only file lists and asset arrays are accepted; an accepted drag highlights the
            // component until it exits or drops.
            public void dragEnter(DropTargetDragEvent e) {
                if (!(e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))) {
                    e.rejectDrag();
                } else {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                    component.setHighlighted(true);
                }
            }

            public void dragOver(DropTargetDragEvent e) {
                // Keeps a 60×60 area around the pointer in view, from 30 pixels before it to 30
                // pixels after it on each axis, so dragging near an edge scrolls the component.
                Point p = e.getLocation();
                ((JComponent)component).scrollRectToVisible(new Rectangle(p.x - 30, p.y - 30, 60, 60));
            }

            public void dragExit(DropTargetEvent e) {
                component.setHighlighted(false);
            }

            // The highlight is cleared even when the drop throws.
            public void drop(DropTargetDropEvent e) {
                try {
                    FileManager.this.drop(path, e);
                } finally {
                    component.setHighlighted(false);
                }
            }
        };
    }

    /**
     * Not applicable to the file manager, so
     * throws UnsupportedOperationException
     * @param page ignored
     */
    public void removePage(Page page) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not applicable to the file manager, so
     * throws UnsupportedOperationException
     * @return will never return
     */
    public Page getActivePage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not applicable to the file manager, so
     * throws UnsupportedOperationException
     * @param page ignored
     */
    public void setActivePage(Page page) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not applicable to the file manager, so
     * throws UnsupportedOperationException
     * @return will never return
     */
    public Page[] getOpenPages() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return always returns empty MouseAdapter
     */
    public MouseListener getStatusBarListener() {
        return new MouseAdapter() {};
    }

    public SiteTree getSiteTree() {
        return siteTree;
    }

    /**
     * Names the folder by its display path in a warning dialog; it's used by `drop` for
     * directories that aren't local.
     */
    public static void showVirtualFolderWarning(DirectoryAsset path) {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
            Util.msg("folder.virtual.warning", new Object[] { path.getDisplayPath()}),
            Util.msg("error"),
                JOptionPane.WARNING_MESSAGE);
    }
}
