/*
 * Lets the user pick a directory on a remote filestore, with a combo box to switch between the
 * available web sites. Opening the dialog, or picking another site, calls startList, which makes
 * that site current, shows a wait label and lists the root on a background thread. That thread
 * keeps only directories, builds a tree with buildTree and swaps it into the dialog on the event
 * thread, unless a newer listing has started since. Selecting a tree node stores its ServerFile
 * and shows its URL. The static show methods read result after setVisible returns and give back
 * the selection only when OK set it.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.io.ServerFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** A cross-platform dialog to allow selecting a remote server directory. */
public class RemoteDirectoryChooserDialog extends ModalDialog {
    
    /**
     * Set to true only by the OK listener in init; when it stays false, show returns null whatever
     * is selected.
     */
    private boolean result;
    /**
     * Written by the tree selection listener each time a ServerFile node is selected, including
     * the automatic selection of row 0 when a tree is shown.
     */
    private ServerFile selectedPath;
    private JLabel selectedPathLabel;
    private JLabel treeLabel;
    private JComponent treeContainer;  // Could be the tree or the please wait screen
    /**
     * startList increments this and each listing thread keeps its own copy; the event-thread swap
     * compares them. If a site is picked twice quickly, listings 2 and 3 run together, and when
     * listing 2 finishes last its tree is dropped.
     */
    private int listGeneration;  // Identifies the most recently started listing
    
    /**
     * Creates the dialog for choosing a remote directory.
     * @param parent The parent window.
     * @param title The title of this dialog.
     * @param treeLabel Text to display above the tree.
     * @param urlLabel Text to display above the URL display.
     * @param helpTopic to display when Help button is pressed.
     * @param root filestore root to list.
     */
    public static ServerFile show(Frame parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root) {
        // Same as the seven-argument form with an empty default path.
        return show(parent, title, treeLabel, urlLabel, helpTopic, root, "");
    }
    
    public static ServerFile show(Frame parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root, String defaultRelativePath) {
        RemoteDirectoryChooserDialog dialog = new RemoteDirectoryChooserDialog(parent, title, treeLabel, urlLabel, helpTopic, root, defaultRelativePath);
        dialog.setVisible(true);
        
        // result is read only after setVisible returns, so it reflects whether OK was pressed.
        if (dialog.result) {
            return dialog.getSelectedPath();
        } else {
            return null;
        }
    }
    
    public static ServerFile show(Dialog parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root) {
        return show(parent, title, treeLabel, urlLabel, helpTopic, root, "");
    }
    
    public static ServerFile show(Dialog parent, String title, String treeLabel, String urlLabel, String helpTopic, ServerFile root, String defaultRelativePath) {
        RemoteDirectoryChooserDialog dialog = new RemoteDirectoryChooserDialog(parent, title, treeLabel, urlLabel, helpTopic, root, defaultRelativePath);
        dialog.setVisible(true);
        
        if (dialog.result) {
            return dialog.getSelectedPath();
        } else {
            return null;
        }
    }
    
    /**
     * Both constructors differ only in the owner type passed to ModalDialog; all layout is done by
     * init.
     */
    private RemoteDirectoryChooserDialog(Frame parent, String title, String treeLabel, String urlLabel, String helpTopic, final ServerFile root, final String defaultPath) {
        super(parent, title);
        init(treeLabel, urlLabel, helpTopic, root, defaultPath);
    }
    
    private RemoteDirectoryChooserDialog(Dialog parent, String title, String treeLabel, String urlLabel, String helpTopic, final ServerFile root, final String defaultPath) {
        super(parent, title);
        init(treeLabel, urlLabel, helpTopic, root, defaultPath);
    }
    
    /**
     * Rows from top to bottom: tree label and site combo, the tree area that takes all spare
     * space, the URL caption and URL label, then the buttons.
     */
    private void init(String treeLabelText, String urlLabelText, String helpTopic, final ServerFile root, String defaultRelativePath) {
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        
        // Kept in a field so the listing thread can attach it to the tree with setLabelFor.
        treeLabel = new AdvancedLabel(treeLabelText);
        pane.add(treeLabel, c);
        
        c.gridwidth = GridBagConstraints.REMAINDER;
        final JComboBox siteComboBox = new JComboBox();
        Set webSites = FilestoreFactory.getAvailableWebSites();
        for (Iterator i = webSites.iterator(); i.hasNext();) {
            FilestoreFactory.WebSite webSite = (FilestoreFactory.WebSite)i.next();
            siteComboBox.addItem(webSite);
            // Matches by reference, so only the exact object returned by getCurrentWebSite is
            // preselected.
            if (webSite == FilestoreFactory.getCurrentWebSite()) {
                siteComboBox.setSelectedIndex(siteComboBox.getItemCount() - 1);
            }
        }
        pane.add(siteComboBox, c);
        // Registered only after the combo is filled, so adding items does not start listings. A
        // site change fires a deselect and a select event, so two listings may start; the
        // generation check shows only the later one.
        siteComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                FilestoreFactory.WebSite selected = (FilestoreFactory.WebSite) siteComboBox.getSelectedItem();
                if (selected != null) {
                    RemoteDirectoryChooserDialog.this.startList(root, selected);
                }
            }
        });
        
        
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        
        // A fixed preferred size keeps the dialog the same size whether the wait label or the tree
        // is shown.
        treeContainer = new JPanel(new BorderLayout()) {
            public Dimension getPreferredSize() {
                return new Dimension(400, 180);
            }
        };
        pane.add(treeContainer, c);
        FilestoreFactory.WebSite selected = (FilestoreFactory.WebSite) siteComboBox.getSelectedItem();
        // Falls back to the current site when the combo box has no selected item.
        startList(root, (selected != null) ? selected : FilestoreFactory.getCurrentWebSite());

        c.insets = new Insets(6, 3, 3, 3);
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        pane.add(new JLabel(urlLabelText), c);
        selectedPathLabel = new JLabel();
        // Colour comes from the message resources, with blue as the fallback.
        selectedPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(9, 3, 6, 3);
        pane.add(selectedPathLabel, c);
        
        c.anchor = Util.getButtonAlignment();
        // The OK listener sets result before dispose, so show sees it once setVisible returns.
        pane.add(new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = true;
                dispose();
            }
        }, helpTopic), c);
    }
    
    /**
     * Makes the site current before listing, then replaces the tree area with a wait label, and
     * lists and builds the tree on a new thread so the dialog stays responsive.
     */
    public void startList(final ServerFile root, FilestoreFactory.WebSite site) {
        FilestoreFactory.setCurrentWebSite(site);
        final int generation = ++listGeneration;
        // Clears the old tree or wait label, so that at most one child remains in the container.
        while(treeContainer.getComponentCount() > 0) {
            treeContainer.remove(0);
        }
        AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("signin.please.wait.dialog.message"), SwingConstants.CENTER);
        waitLabel.setAntialiased(true);
        waitLabel.setBackground(UIManager.getColor("window"));
        waitLabel.setOpaque(true);
        waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
        waitLabel.setBorder(BorderFactory.createEtchedBorder());
        treeContainer.add(waitLabel);
        // validate lays out the wait label at once.
        treeContainer.validate();
        Thread browseThread = new Thread(ApplicationFrame.THREAD_GROUP, "SiteLister") {
            public void run() {
                try {
                    ServerFile[] files = root.list(true);
                    // Entries whose type cannot be read are dropped along with the plain files.
                    files = ServerFile.filter(files, new ServerFileFilter() {
                        public boolean accept(ServerFile file) {
                            try {
                                return(file.getType() == ServerFile.TYPE_DIRECTORY);
                            } catch (FilestoreException e) {
                                return false;
                            }
                        }
                    });
                    final JTree tree = buildTree(root, files);
                    tree.addTreeSelectionListener(new TreeSelectionListener() {
                        public void valueChanged(TreeSelectionEvent e) {
                            // A null path means the selection was cleared; the URL label then
                            // keeps its old text.
                            TreePath path = e.getNewLeadSelectionPath();
                            if (path != null) {
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                                Object userObject = node.getUserObject();
                                // Stays null for nodes that hold no ServerFile or whose URL cannot
                                // be read, and the URL label is then blanked.
                                String text = null;
                                if (userObject instanceof ServerFile) {
                                    selectedPath = (ServerFile)userObject;

                                    try {
                                        text = ((ServerFile)userObject).getURL().toString();
                                    } catch (FilestoreException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                selectedPathLabel.setText(text);
                            }
                        }
                    });
                    treeLabel.setLabelFor(tree);
                    // The container swap runs on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // A newer startList has run, so this tree is stale and is discarded.
                            if (generation != listGeneration) {
                                return;
                            }
                            // Selecting row 0, the root, fires the listener above, so selectedPath
                            // and the URL label are filled before the tree appears.
                            tree.setSelectionRow(0);

                            // Bring in the tree control
                            treeContainer.remove(0);
                            // remove(0) took out the wait label, since startList leaves it as the
                            // only child.
                            treeContainer.add(new JScrollPane(tree));
                            treeContainer.validate();
                        }
                    });
                } catch (FilestoreException e) {
                    // On a listing failure the wait label stays in place and an error box is
                    // shown.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("server.error.message"), Util.msg("server.error.title"), JOptionPane.ERROR_MESSAGE);
                    
                }
            }
        };
        browseThread.start();

    }
    
    /**
     * Builds a single-selection tree under root. The root is shown by its URL and other nodes by
     * name, and files are added in sorted order.
     */
    public JTree buildTree(ServerFile root, ServerFile[] files) {
        RelativePathTree tree = new RelativePathTree(root) {
            public String getText(Object userObject) {
                if (userObject instanceof ServerFile) {
                    // If displaying the root web show its URL
                    if (userObject == root) {
                        try {
                            // Falls back to the plain path when the URL cannot be obtained.
                            return(root.getURL().toString());
                        } catch (FilestoreException e) {
                            return(root.getPath());
                        }
                    }
                    return(((ServerFile)userObject).getName());
                } else {
                    return super.getText(userObject);
                }
            }
            
            public Icon getIcon(Object userObject) {
                if (userObject instanceof ServerFile) {
                    try {
                        // Directories get the look-and-feel closed-folder icon; other ServerFiles
                        // and any failure get no icon.
                        return((((ServerFile)userObject).getType() != ServerFile.TYPE_DIRECTORY) ? null : UIManager.getIcon("Tree.closedIcon"));
                    } catch (FilestoreException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            }
        };
        
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        // Sort files to build the tree in the correct order.
        Arrays.sort(files, new Comparator() {
            // Compares local paths ignoring case.
            public int compare(Object obj1, Object obj2) {
                return String.CASE_INSENSITIVE_ORDER.compare(((ServerFile)obj1).getLocalPath(), ((ServerFile)obj2).getLocalPath());
            }
        });
        
        // A parent's path is a prefix of its children's, so it sorts first: "a", "a/b", "a/b/c"
        // are added in that order, each directory before those beneath it.
        for (int i = 0; i < files.length; i++) {
            tree.addNode(files[i], files[i].getLocalPath());
        }
        
        // Opens the root so its first level is visible.
        tree.expandRow(0);
        return tree;
    }
    
    /**
     * Last ServerFile selected in any tree shown by this dialog; may be null if none was selected.
     */
    public ServerFile getSelectedPath() {
        return selectedPath;
    }
}
