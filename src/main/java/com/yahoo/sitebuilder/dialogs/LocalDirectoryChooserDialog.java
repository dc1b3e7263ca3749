package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog for selecting a site directory. By default, this dialog selects the root (i.e. the root level of your site).
 * The current implementation limits selectable directories to only those found on the local computer.
 * The selected path may be retrieved using the {@link #getSelectedPath()} method.
 */
public class LocalDirectoryChooserDialog extends ModalDialog {
    /** Whether the selection was committed (true) as opposed to cancelled (false). */
    private boolean result;
    /** The currently selected directory path to return. */
    private String selectedPath;
    /** Holds a label to show currently chosen path. */
    private JLabel selectedPathLabel;

    /**
     * Show a local directory chooser dialog.
     * @param parent the parent frame.
     * @param title the title of the dialog.
     * @param treeLabel the label of the tree.
     * @param pathLabel the label of the path below the tree.
     * @return the chosen path.
     */
    public static String show(Frame parent, String title, String treeLabel, String pathLabel, String helpTopic) {
	// "/" starts the chooser at the site root.
	return show(parent, title, treeLabel, pathLabel, helpTopic, "/");
    }

    /**
     * Show a local directory chooser dialog.
     * @param parent the parent frame.
     * @param title the title of the dialog.
     * @param treeLabel the label of the tree.
     * @param pathLabel the label of the path below the tree.
     * @param defaultRelativePath initial path
     * @return the chosen path.
     */
    public static String show(Frame parent, String title, String treeLabel, String pathLabel, String helpTopic, String defaultRelativePath) {
        LocalDirectoryChooserDialog dialog = new LocalDirectoryChooserDialog(parent, title, treeLabel, pathLabel, helpTopic, defaultRelativePath);
        dialog.setVisible(true);
        // Returns null when the dialog was cancelled or closed, otherwise the last directory path
        // chosen in the tree.
        return dialog.result ? dialog.getSelectedPath() : null;
    }

    /**
     * Show a local directory chooser dialog.
     * @param parent the parent dialog.
     * @param title the title of the dialog.
     * @param treeLabel the label of the tree.
     * @param pathLabel the label of the path below the tree.
     * @return the chosen path.
     */
    public static String show(Dialog parent, String title, String treeLabel, String pathLabel, String helpTopic) {
	return show(parent, title, treeLabel, pathLabel, helpTopic, "/");
    }

    /**
     * Show a local directory chooser dialog.
     * @param parent the parent dialog.
     * @param title the title of the dialog.
     * @param treeLabel the label of the tree.
     * @param pathLabel the label of the path below the tree.
     * @param defaultRelativePath initial path
     * @return the chosen path.
     */
    public static String show(Dialog parent, String title, String treeLabel, String pathLabel, String helpTopic, String defaultRelativePath) {
        LocalDirectoryChooserDialog dialog = new LocalDirectoryChooserDialog(parent, title, treeLabel, pathLabel, helpTopic, defaultRelativePath);
        dialog.setVisible(true);
        return dialog.result ? dialog.getSelectedPath() : null;
    }

    /**
     * Private: instances are created only through the static show methods, which read result after
     * the modal dialog returns.
     */
    private LocalDirectoryChooserDialog(Frame parent, String title, String treeLabel, String pathLabel, String helpTopic, String defaultRelativePath) {
        super(parent, title);
        init(treeLabel, pathLabel, helpTopic, defaultRelativePath);
    }

    /**
     * Create a local dir chooser dialog.
     * @param parent the owner of this dialog.
     * @param title the title for the dialog window.
     * @param treeLabel the tree label text.
     * @param pathLabel the path label text.
     */
    private LocalDirectoryChooserDialog(Dialog parent, String title, String treeLabel, String pathLabel, String helpTopic, String defaultRelativePath) {
        super(parent, title);
        init(treeLabel, pathLabel, helpTopic, defaultRelativePath);
    }

    private void init(String treeLabelText, String pathLabelText, String helpTopic, String defaultRelativePath) {
        setResizable(false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
	c.insets = new Insets(6, 6, 6, 6);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        JLabel treeLabel = new AdvancedLabel(treeLabelText);
        pane.add(treeLabel, c);

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        JTree tree = buildTree();
        tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    // The lead path is null when the selection is cleared; the label and path are
                    // then left as they were.
                    TreePath path = e.getNewLeadSelectionPath();
                    if(path != null) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                        Object userObject = node.getUserObject();
                        String text = null;
                        // Nodes holding anything other than a LocalDirectoryAsset blank the label
                        // but leave selectedPath as it was.
                        if(userObject instanceof LocalDirectoryAsset) {
                            selectedPath = ((LocalDirectoryAsset)userObject).getRelativePath();
                            text = ((LocalDirectoryAsset)userObject).getLocalPath().getPath();
                        }
                        selectedPathLabel.setText(text);
                    }
                }
            });
        treeLabel.setLabelFor(tree);
        // Fixed preferred size of 400x180, so the packed, non-resizable dialog does not grow with
        // the tree; larger trees scroll instead.
        pane.add(new JScrollPane(tree) {
                public Dimension getPreferredSize() {
                    return new Dimension(400, 180);
                }}, c);

        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        pane.add(new JLabel(pathLabelText), c);

        selectedPathLabel = new JLabel();
        selectedPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(9, 6, 6, 6);
        pane.add(selectedPathLabel, c);

        c.anchor = Util.getButtonAlignment();
        OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    result = true;
                    dispose();
                }
            }, helpTopic);

        pane.add(buttonPanel, c);

        // Must run after selectedPathLabel exists, because the selection listener writes to it.
        // Selecting the initial path (or row 0 when it is not in the tree) makes OK without any
        // tree interaction return that entry.
        TreePath initialPath = findPath(tree, defaultRelativePath);
        if(initialPath != null) {
            tree.setSelectionPath(initialPath);
            tree.scrollPathToVisible(initialPath);
        } else {
            tree.setSelectionRow(0);
        }
    }

    private static TreePath findPath(JTree tree, String relativePath) {
        Object root = tree.getModel().getRoot();
        if(!(root instanceof DefaultMutableTreeNode)) return null;
        Enumeration e = ((DefaultMutableTreeNode)root).breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            Object next = e.nextElement();
            if(!(next instanceof DefaultMutableTreeNode)) continue;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)next;
            Object userObject = node.getUserObject();
            if(userObject instanceof LocalDirectoryAsset
               && ((LocalDirectoryAsset)userObject).getRelativePath().equals(relativePath)) {
                return new TreePath(node.getPath());
            }
        }
        return null;
    }

    /**
     * @return model JTree using LocalDirectoryAsset Nodes.
     */
    public JTree buildTree() {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // The site asset at "/" must be a LocalDirectoryAsset, or this cast fails.
        final LocalDirectoryAsset root = (LocalDirectoryAsset)site.getAsset("/");
        RelativePathTree tree = new RelativePathTree(root) {
                public String getText(Object userObject) {
                    if(userObject instanceof LocalDirectoryAsset) {
                        // The root shows its full local path; every other directory shows only its
                        // own name.
                        if(userObject == root) return root.getLocalPath().getPath();
                        return ((LocalDirectoryAsset)userObject).getLocalPath().getName();
                    }
                    return super.getText(userObject);
                }
                public Icon getIcon(Object userObject) {
                    return UIManager.getIcon("Tree.closedIcon");
                }
            };
        Asset[] assets = site.getAssets();
        for(int i = 0; i < assets.length; i++) {
            if(assets[i] instanceof LocalDirectoryAsset) {
                LocalDirectoryAsset dir = (LocalDirectoryAsset)assets[i];
                // A length of 1 or less skips "/", which is already the tree root. Hidden
                // directories are left out of the tree.
                if(dir.getRelativePath().length() > 1 && !dir.isHidden()) {
                    tree.addNode(assets[i], dir.getRelativePath());
                }
            }
        }
        // Opens the root so the first level of directories is visible.
        tree.expandRow(0);
        return tree;
    }

    /**
     * Return the currently selected directory.
     * @return the current selection.
     */
    public String getSelectedPath() {
        return selectedPath;
    }
}
