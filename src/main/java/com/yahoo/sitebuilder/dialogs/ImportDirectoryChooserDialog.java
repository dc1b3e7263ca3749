/*
 * A modal dialog lets the user pick a remote server directory under a fixed root and a directory
 * of the active local site. Each choice is shown in a highlighted label with a Browse button that
 * opens a nested chooser. The constructor builds a two-row GridBag layout plus an OK/Cancel panel.
 * The browse listeners pass chosen values to setSelectedRemotePath and setSelectedLocalPath, which
 * refresh the labels and resize the window. OK sets result to true and disposes, unless the store
 * manager's store ID differs from the current web site's, in which case a three-way warning
 * decides. Callers read getResult and the two selections after the dialog closes.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * This dialog allows the user to chose a local asset and a remote server file for
 * the import operation.
 */
public class ImportDirectoryChooserDialog extends ModalDialog {
    /**
     * Minimum width the two setters enforce, though the screen width still caps it.
     */
    private static final int DEFAULT_WIDTH = 450;

    /**
     * Stays false unless OK passes the store check or the user answers yes to the warning.
     */
    private boolean result;
    /** Selected local asset. */
    private String selectedLocalPath;
    /** JLabel to display the selected local asset. */
    private JLabel selectedLocalPathLabel;
    /** Root of the remote server directories. */
    private ServerFile root;
    /** Selected remote server path. */
    private ServerFile selectedRemotePath;
    /** JLabel to display the remote server path. */
    private JLabel selectedRemotePathLabel;

    /**
     * The remote default is resolved against root. The local default must name a
     * LocalDirectoryAsset of the active site, since it is cast to that type. FilestoreException
     * comes from building the ServerFile or reading its URL.
     */
    public ImportDirectoryChooserDialog(Frame parent, String title, String defaultLocalRelativePath, ServerFile root, String defaultRemoteRelativePath) throws FilestoreException  {
        super(parent, title);

        this.root = root;
        // Building the selection from root keeps root's path a prefix of it, which
        // getRelativeRemotePath relies on.
        this.selectedRemotePath = new ServerFile(root, defaultRemoteRelativePath);        

        setResizable(false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        pane.add(new JLabel(Util.msg("import.remote.directory.label")), c);

        URL url = selectedRemotePath.getURL();
        // A null URL leaves the label without text.
        selectedRemotePathLabel = new JLabel((url != null) ? url.toString() : null, SwingConstants.LEFT);
        selectedRemotePathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                                                             BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        selectedRemotePathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        pane.add(selectedRemotePathLabel, c);

        c.weightx = 0.0;
        // REMAINDER closes the row after the Browse button; gridwidth is reset to 1 afterwards so
        // the local row starts fresh.
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton chooseRemoteButton = new JButton(Util.msg("browse"));
        chooseRemoteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The nested chooser opens at the current selection relative to root. A null
                    // return means it was cancelled, so the selection is left as it was.
                    ServerFile result = RemoteDirectoryChooserDialog.show(ImportDirectoryChooserDialog.this,
                                                                          Util.msg("import.remote.directory.chooser.title"),
                                                                          Util.msg("import.remote.directory.chooser.tree.label"),
                                                                          Util.msg("import.remote.directory.chooser.selected.label"),
                                                                          "context.import.directory.chooser.dialog",
                                                                          root, getRelativeRemotePath());
                    if(result != null) {
                        setSelectedRemotePath(result);
                    }
                }
            });
        pane.add(chooseRemoteButton, c);

        c.gridwidth = 1;

        pane.add(new JLabel(Util.msg("import.local.directory.label")), c);

        this.selectedLocalPath = defaultLocalRelativePath;
        // The label shows the asset's local file system path, while selectedLocalPath keeps the
        // site-relative path.
        LocalDirectoryAsset localPath = (LocalDirectoryAsset)ApplicationFrame.getInstance().getActiveSite().getAsset(defaultLocalRelativePath);
        selectedLocalPathLabel = new JLabel(localPath.getLocalPath().toString(), SwingConstants.LEFT);
        selectedLocalPathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                                                             BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        selectedLocalPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        pane.add(selectedLocalPathLabel, c);


        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton chooseLocalButton = new JButton(Util.msg("browse"));
        chooseLocalButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String result = LocalDirectoryChooserDialog.show(ImportDirectoryChooserDialog.this,
                                                                     Util.msg("import.local.directory.chooser.title"),
                                                                     Util.msg("import.local.directory.chooser.tree.label"),
                                                                     Util.msg("import.local.directory.chooser.selected.label"),
                                                                     "context.import.directory.chooser.dialog",
                                                                     selectedLocalPath);
                    if(result != null) {
                        setSelectedLocalPath(result);
                    }
                }
            });
        pane.add(chooseLocalButton, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(6, 3, 6, 3);
        c.anchor = Util.getButtonAlignment();
        OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                   // OK proceeds at once when any of these holds: no raw store catalog exists, the
                   // current site's store ID is null or empty, the store manager's ID is empty, or
                   // both IDs are equal. For example, a store ID "A" against a site ID "B" falls
                   // through to the warning.
                   if (!StoreManager.getInstance().isRawStoreCatalogExists() ||
                	FilestoreFactory.getCurrentWebSite().getStoreID() == null || 
                	FilestoreFactory.getCurrentWebSite().getStoreID().equals("") ||
                	StoreManager.getInstance().getStoreID().equals("") || 
                	StoreManager.getInstance().getStoreID().equals( FilestoreFactory.getCurrentWebSite().getStoreID())) {
                        result = true;
                        dispose();
                    }
                    else
                    {
                    	// Three buttons; the third (change web site) gets the initial focus
                    	// through options[2].
                    	Object[] options = {
                                Util.msg("yes"), 
                                Util.msg("no"), 
                                Util.msg("store.change.website")
                                };
                           int choice= JOptionPane.showOptionDialog(
                                Util.getActiveWindow(),  
                                Util.msg("store.publish.different.website.warning",
                                         new Object[] { StoreManager.getInstance().getStoreWebSite(), 
                                                        FilestoreFactory.getCurrentWebSite().toString()}),
                                Util.msg("warning"),
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                options,
                                options[2]);
                           // YES_OPTION (0) is the first button and NO_OPTION (1) the second.
                           // Picking the third button (2) or closing the warning (-1) matches
                           // neither branch, so this dialog stays open with result unchanged.
                           if (choice == JOptionPane.YES_OPTION)
                           {
                              result = true;
                              dispose();
                           }
                           // Answering no also closes this dialog, but with result false, like a
                           // cancel.
                           if (choice==JOptionPane.NO_OPTION)
                           {
                              result=false;
                              dispose();	
                           }
                    }
                }
            }, "context.import.directory.chooser.dialog");

        pane.add(buttonPanel, c);
    }

    /**
     * Calling setSelectedRemotePath after pack applies the DEFAULT_WIDTH and screen-width clamp to
     * the packed size before centering.
     */
    public void updateSize() {
        pack();
        setSelectedRemotePath(selectedRemotePath);
        setLocationRelativeTo(getParent());
    }

    /**
     * Strips root's path from the selection. For example, root "/a" and selection "/a/b/c" give
     * "/b/c". The prefix is only checked when assertions are enabled.
     */
    private String getRelativeRemotePath() {
        assert(selectedRemotePath.getPath().startsWith(root.getPath())) : "root is not a prefix of selectedRemotePath";
        return selectedRemotePath.getPath().substring(root.getPath().length());
    }

    public boolean getResult() {
	return result;
    }
    
    public String getSelectedLocalPath() {
        return selectedLocalPath;
    }

    public ServerFile getSelectedRemotePath() {
        return selectedRemotePath;
    }

    /**
     * The path must name a LocalAsset of the active site because of the cast. The width becomes
     * max(preferred, 450) capped by the screen width. A preferred 300 gives 450, and a preferred
     * 2000 on a 1600-wide screen gives 1600. The window is resized and re-centered only when that
     * size differs from the current one.
     */
    public void setSelectedLocalPath(String selectedLocalPath) {
        this.selectedLocalPath = selectedLocalPath;
        selectedLocalPathLabel.setText(((LocalAsset)ApplicationFrame.getInstance().getActiveSite().getAsset(selectedLocalPath)).getLocalPath().getPath());
        Dimension preferredSize = getPreferredSize();
        preferredSize.width = Math.min(getToolkit().getScreenSize().width, Math.max(preferredSize.width, DEFAULT_WIDTH));
        if(!preferredSize.equals(getSize())) {
            setSize(preferredSize);
            validate();
            setLocationRelativeTo(getParent());
        }
    }

    /**
     * If getURL fails, the stack trace is printed and the label is cleared, but the new path is
     * still stored. Sizing follows the same clamp as setSelectedLocalPath.
     */
    public void setSelectedRemotePath(ServerFile selectedRemotePath) {
        this.selectedRemotePath = selectedRemotePath;
        URL url = null;
        try {
            url = selectedRemotePath.getURL();
        }
        catch(FilestoreException e) {
            e.printStackTrace();
        }
        selectedRemotePathLabel.setText((url != null) ? url.toString() : null);
        Dimension preferredSize = getPreferredSize();
        preferredSize.width = Math.min(getToolkit().getScreenSize().width, Math.max(preferredSize.width, DEFAULT_WIDTH));
        if(!preferredSize.equals(getSize())) {
            setSize(preferredSize);
            validate();
            setLocationRelativeTo(getParent());
        }
    }
}
