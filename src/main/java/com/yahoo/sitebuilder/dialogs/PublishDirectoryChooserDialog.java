/*
 * Lets the user pick a local site directory and a remote server directory to publish to, and
 * choose between publishing only modified files or all files. The constructor builds a grid-bag
 * form with two path labels, each with a browse button that opens a chooser dialog and feeds its
 * answer to the matching setter. Both setters update the label and resize the dialog to its
 * preferred width, with a floor of DEFAULT_WIDTH and a ceiling of the screen width. After the
 * dialog closes, callers read getResult and the getters to learn what was chosen.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Preferences;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Class that allows the user to select both the local directory for publish and the remote
 * directory to publish to at the same time.
 */
public class PublishDirectoryChooserDialog extends ModalDialog {
    /**
     * Minimum dialog width used by the setters. For example, a preferred width of 380 on a
     * 1280-pixel screen becomes min(1280, max(380, 450)) = 450.
     */
    private static final int DEFAULT_WIDTH = 450;

    /**
     * Whether or not the OK button was pressed.
     */
    private boolean result;

    /**
     * The local path to be published from.
     */
    private String selectedLocalPath;
    /**
     * Shows the local file-system path of the asset named by selectedLocalPath, not the
     * site-relative path itself.
     */
    private JLabel selectedLocalPathLabel;

    /**
     * The root of the directory hierarchy to allow selection of.
     */
    private ServerFile root;

    /**
     * The selected remote path.
     */
    private ServerFile selectedRemotePath;
    /**
     * Shows the URL of selectedRemotePath, or no text when no URL could be obtained.
     */
    private JLabel selectedRemotePathLabel;

    /**
     * Radio button to only push changed files.
     */
    private JRadioButton modifiedOnly;

    /**
     * Radio button to publish all files.
     */
    private JRadioButton allFiles;

    /**
     * The Ok and Cancel buttons.
     */
    private OKCancelButtonPanel buttonPanel;

    /**
     * Throws FilestoreException because the remote path's URL is read here outside any try block,
     * unlike in setSelectedRemotePath.
     */
    public PublishDirectoryChooserDialog(Frame parent, String title,
            String defaultLocalRelativePath, ServerFile root, String defaultRemoteRelativePath)
            throws FilestoreException {
        super(parent, title);
        this.root = root;
        // The initial remote path is built under root; getRelativeRemotePath later expects root's
        // path to be a prefix of it.
        selectedRemotePath = new ServerFile(root, defaultRemoteRelativePath);
        setResizable(false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(3, 3, 3, 3);

        pane.add(new JLabel(Util.msg("publish.local.directory.label")), c);

        selectedLocalPath = defaultLocalRelativePath;
        // The default path must name a directory asset in the active site, otherwise the cast
        // throws ClassCastException.
        LocalDirectoryAsset localPath = (LocalDirectoryAsset) ApplicationFrame.getInstance()
                .getActiveSite().getAsset(defaultLocalRelativePath);
        selectedLocalPathLabel = new JLabel(localPath.getLocalPath().toString(), JLabel.LEFT);
        selectedLocalPathLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        selectedLocalPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"),
                Color.BLUE));

        // The single constraints object is reused for every row, so each field changed here stays
        // in effect for later components until it is reset.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        pane.add(selectedLocalPathLabel, c);
        c.weightx = 0;
        // REMAINDER ends the row after the browse button; gridwidth is set back to 1 below so the
        // next label starts a new row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton chooseLocalButton = new JButton(Util.msg("browse"));
        chooseLocalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts on the current local selection; a null answer leaves the
                // selection unchanged.
                String result = LocalDirectoryChooserDialog.show(PublishDirectoryChooserDialog.this,
                        Util.msg("publish.local.directory.chooser.title"),
                        Util.msg("publish.local.directory.chooser.tree.label"),
                        Util.msg("publish.local.directory.chooser.selected.label"),
                        "context.publish.directory.chooser.dialog", selectedLocalPath);

                if (result != null) {
                    setSelectedLocalPath(result);
                }
            }
        });
        pane.add(chooseLocalButton, c);
        c.gridwidth = 1;
        pane.add(new JLabel(Util.msg("publish.remote.directory.label")), c);

        URL url;
        url = selectedRemotePath.getURL();
        selectedRemotePathLabel = new JLabel(url != null ? url.toString() : null, JLabel.LEFT);
        selectedRemotePathLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        selectedRemotePathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"),
                Color.BLUE));

        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        pane.add(selectedRemotePathLabel, c);
        c.weightx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton chooseRemoteButton = new JButton(Util.msg("browse"));
        chooseRemoteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // The chooser is rooted at root and opened on the current selection expressed
                // relative to it.
                ServerFile result = RemoteDirectoryChooserDialog.show(
                        PublishDirectoryChooserDialog.this,
                        Util.msg("publish.remote.directory.chooser.title"),
                        Util.msg("publish.remote.directory.chooser.tree.label"),
                        Util.msg("publish.remote.directory.chooser.selected.label"),
                        "context.publish.directory.chooser.dialog", root, getRelativeRemotePath());

                if (result != null) {
                    setSelectedRemotePath(result);
                }
            }
        });
        pane.add(chooseRemoteButton, c);

        // The group keeps the two radio buttons mutually exclusive; both read the same preference,
        // so exactly one of them starts selected.
        ButtonGroup publishFiles = new ButtonGroup();

        LabelInfo labelInfo = LabelInfo.parse(Util.msg("publish.modified.files.only"));
        modifiedOnly = new JRadioButton(labelInfo.getText());
        modifiedOnly.setMnemonic(labelInfo.getMnemonic());
        modifiedOnly.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        if (!Preferences.getBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES)) {
            modifiedOnly.setSelected(true);
        }

        publishFiles.add(modifiedOnly);
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(3, 3, 0, 3);
        c.anchor = GridBagConstraints.WEST;
        pane.add(modifiedOnly, c);

        labelInfo = LabelInfo.parse(Util.msg("publish.all.files"));
        allFiles = new JRadioButton(labelInfo.getText());
        allFiles.setMnemonic(labelInfo.getMnemonic());
        allFiles.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        if (Preferences.getBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES)) {
            allFiles.setSelected(true);
        }

        publishFiles.add(allFiles);
        c.insets = new Insets(0, 3, 3, 3);
        pane.add(allFiles, c);

        c.insets = new Insets(6, 3, 6, 3);
        c.anchor = Util.getButtonAlignment();

        buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A warning is shown only when the store ID is neither null nor empty, and the
                // current web site has a store ID that differs from it.
                FilestoreFactory.WebSite currentSite = FilestoreFactory.getCurrentWebSite();
                // check to see if there is a store id and whether it matches the one currently
                // active
                if ((StoreManager.getInstance().getStoreID() != null && !StoreManager
                        .getInstance().getStoreID().equals(""))
                        && (currentSite.getStoreID() != null && !StoreManager.getInstance()
                                .getStoreID().equals(currentSite.getStoreID()))) {

                    Object[] options = { Util.msg("yes"), Util.msg("no"),
                            Util.msg("store.change.website") };

                    // The three options are returned by index, with the third one preselected as
                    // the default.
                    int choice = JOptionPane.showOptionDialog(Util.getActiveWindow(),
                            Util.msg("store.publish.different.website.warning", new Object[] {
                                    StoreManager.getInstance().getStoreWebSite(),
                                    FilestoreFactory.getCurrentWebSite().toString() }),
                            Util.msg("warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2]);

                    // Yes (index 0) confirms the publish and No (index 1) closes with a false
                    // result; the third option or closing the prompt leaves this dialog open and
                    // result unchanged.
                    if (choice == JOptionPane.YES_OPTION) {
                        result = true;
                        dispose();
                    }
                    if (choice == JOptionPane.NO_OPTION) {
                        result = false;
                        dispose();
                    }
                } else {
                    // No store conflict, so OK confirms directly.
                    result = true;
                    dispose();
                }

            }
        }, "context.publish.directory.chooser.dialog");
        pane.add(buttonPanel, c);
    }

    /**
     * Forces a size update, used to take into account localized text.
     */
    public void updateSize() {
        // After packing, re-applying the current remote path runs the width rule in the setter, so
        // the dialog is never narrower than DEFAULT_WIDTH or wider than the screen.
        pack();
        setSelectedRemotePath(selectedRemotePath);
        setLocationRelativeTo(getParent());
    }

    /**
     * Forces the focus onto the Ok button.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // The focus request is queued instead of made now so it runs once the dialog is
            // showing; for a modal dialog super.setVisible does not return until the dialog
            // closes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    buttonPanel.getOKButton().requestFocus();
                }
            });
        }

        super.setVisible(visible);
    }

    /**
     * Return the relative path
     * 
     * @return the remote path
     */
    private String getRelativeRemotePath() {
        // The assertion is checked only when assertions are enabled. With root path "/site" and
        // selected path "/site/docs", the result is "/docs".
        assert selectedRemotePath.getPath().startsWith(root.getPath()) : "root is not a prefix of selectedRemotePath";
        return selectedRemotePath.getPath().substring(root.getPath().length());
    }

    /**
     * @return Whether or not the user select Ok
     */
    public boolean getResult() {
        // Stays false unless OK was confirmed, either with no store conflict or by answering Yes
        // to the warning.
        return result;
    }

    /**
     * @return the selected local path.
     */
    public String getSelectedLocalPath() {
        return selectedLocalPath;
    }

    /**
     * @return the selected remote path.
     */
    public ServerFile getSelectedRemotePath() {
        return selectedRemotePath;
    }

    /**
     * @return whether or not to publish all files.
     */
    public boolean getPublishAllFiles() {
        // Because the group is exclusive, false means modified-only publishing was chosen.
        return allFiles.isSelected();
    }

    /**
     * Set the local path for publish and update the display.
     * 
     * @param selectedLocalPath
     *            The new local path.
     */
    public void setSelectedLocalPath(String selectedLocalPath) {
        this.selectedLocalPath = selectedLocalPath;
        // The path must name a LocalAsset in the active site, otherwise the cast fails; the label
        // shows its local path.
        selectedLocalPathLabel.setText(((LocalAsset) ApplicationFrame.getInstance()
                .getActiveSite().getAsset(selectedLocalPath)).getLocalPath().getPath());
        // Only the width is adjusted; the height stays as the preferred height.
        Dimension preferredSize = getPreferredSize();
        preferredSize.width = Math.min(getToolkit().getScreenSize().width,
                Math.max(preferredSize.width, DEFAULT_WIDTH));
        // The dialog is resized, laid out again and re-centred only when the computed size
        // differs, which avoids moving it when nothing changed.
        if (!preferredSize.equals(getSize())) {
            setSize(preferredSize);
            validate();
            setLocationRelativeTo(getParent());
        }
    }

    /**
     * Set the remote path for publish, and update the display.
     * 
     * @param selectedRemotePath
     *            The new remote path.
     */
    public void setSelectedRemotePath(ServerFile selectedRemotePath) {
        this.selectedRemotePath = selectedRemotePath;
        URL url = null;
        // A lookup failure is only printed, and url stays null, so the label is cleared while the
        // new path is still stored.
        try {
            url = selectedRemotePath.getURL();
        } catch (FilestoreException e) {
            e.printStackTrace();
        }

        selectedRemotePathLabel.setText(url != null ? url.toString() : null);
        Dimension preferredSize = getPreferredSize();
        preferredSize.width = Math.min(getToolkit().getScreenSize().width,
                Math.max(preferredSize.width, DEFAULT_WIDTH));

        // Same resize rule as setSelectedLocalPath: for example, a preferred width of 900 on an
        // 800-pixel screen is capped at 800.
        if (!preferredSize.equals(getSize())) {
            setSize(preferredSize);
            validate();
            setLocationRelativeTo(getParent());
        }
    }
}
