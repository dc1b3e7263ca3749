/*
 * Lets the user choose a local directory for a new site: a label shows the current path, and
 * Browse opens a nested dialog with a directory-only file chooser. Browse warns once before the
 * user leaves the default site directory. The chooser's approve listener asks about non-empty
 * folders and checks canCreateSite before taking the path. OK creates the directory, refuses a
 * non-empty folder unless Browse changed the path, then sets result and closes. setSelectedPath
 * updates the label and resizes the dialog within the screen width.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SavePageAction;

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
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A cross-platform directory chooser. */
public class SiteDirectoryChooserDialog extends ModalDialog {
    /** Dialog width. */
    private static final int DEFAULT_WIDTH = 450;
    
    /**
     * True only after OK has created or found a usable directory; getResult reports it.
     */
    private boolean result;
    private File selectedPath;
    private JLabel selectedPathLabel;
    /**
     * Cleared once the user accepts the Browse warning, so later Browse clicks skip it.
     */
    private boolean showWarning = true;
    /**
     * Set when Browse accepts a directory other than the default one, and never cleared. Once
     * set, OK no longer checks whether the directory is empty.
     */
    boolean pathChanged = false;
    
    /**
     * Constructor.
     * @param parent The owning frame.
     * @param title The title.
     * @param defaultPath The path to show initially.
     */
    public SiteDirectoryChooserDialog(final Frame parent, String title, File defaultPath) {
        // Not user-resizable; setSelectedPath sizes the dialog to fit the path.
        super(parent, title);
        setResizable(false);
        
        Container pane = getContentPane();
        
        pane.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        
        c.insets = new Insets(8, 8, 8, 3);
        pane.add(new JLabel(Util.msg("create.new.site.dialog.label")), c);  //$NON-NLS-1$
        
        // defaultPath must not be null, since its text is shown at once.
        selectedPath = defaultPath;
        selectedPathLabel = new JLabel(selectedPath.toString(), SwingConstants.LEFT);
        selectedPathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        selectedPathLabel.setForeground(Util.parseColor(Util.msg("color.highlight"), Color.BLUE));  //$NON-NLS-1$
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(8, 3, 8, 3);
        pane.add(selectedPathLabel, c);
        
        c.weightx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton chooseLocalButton = new JButton(Util.msg("browse"));  //$NON-NLS-1$
        
        chooseLocalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The warning appears only while the path is still the default site directory and
                // has not been accepted before.
                if (showWarning && (selectedPath.equals(Util.getDefaultSiteDirectory()))) {
                    int result =
                            JOptionPane.showConfirmDialog(
                            SiteDirectoryChooserDialog.this,
                            Util.msg("new.site.choose.warning"),  //$NON-NLS-1$
                            Util.msg("warning"), //$NON-NLS-1$
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    
                    // Anything but OK abandons Browse without opening the chooser.
                    if (result != JOptionPane.OK_OPTION) {
                        return;
                    }
                    
                    showWarning = false;
                }
                
                // Saved so the finally block can restore them once the nested dialog closes.
                String oldFileLabel = UIManager.getString("FileChooser.fileNameLabelText");  //$NON-NLS-1$
                String oldAllFilesLabel = UIManager.getString("FileChooser.acceptAllFileFilterText");  //$NON-NLS-1$
                
                UIManager.put("FileChooser.fileNameLabelText", Util.msg("directory.label"));  //$NON-NLS-1$ //$NON-NLS-2$
                UIManager.put("FileChooser.acceptAllFileFilterText", Util.msg("directories"));  //$NON-NLS-1$ //$NON-NLS-2$
                
                try {
                    // The nested dialog is owned by the active window, as a Frame when it is one,
                    // otherwise as a Dialog.
                    final JDialog newSiteDialog = (Util.getActiveWindow() instanceof Frame)
                    ? new ModalDialog((Frame)Util.getActiveWindow(), Util.msg("newSite.dialog.title"))
                    : new ModalDialog((Dialog)Util.getActiveWindow(), Util.msg("newSite.dialog.title"));  //$NON-NLS-1$
                    // The chooser opens at the current selection.
                    final JFileChooser chooser = new SiteBuilderFileChooser(selectedPath);
                    
                    chooser.setApproveButtonText(Util.msg("ok"));  //$NON-NLS-1$
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Other commands, such as cancel, only dispose the nested dialog.
                            if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                                File path = chooser.getSelectedFile();
                                
                                // Check to see if the directory is empty first.
                                File[] files = path.listFiles();
                                
                                // listFiles gives null for a non-directory or a read failure, and
                                // that counts as empty here.
                                if ((files != null) && (files.length != 0)) {
                                    int result = displayFolderNotEmptyDialog(SiteDirectoryChooserDialog.this,
                                        path,
                                        JOptionPane.OK_CANCEL_OPTION);
                                    
                                    // With OK_CANCEL_OPTION, OK keeps the chooser open for another
                                    // choice. Cancel closes the browse dialog without changing the
                                    // path.
                                    switch (result) {
                                        case JOptionPane.OK_OPTION:
                                            return;
                                            
                                        case JOptionPane.CANCEL_OPTION:
                                            
                                            // user hit CANCEL. Cancel new site.
                                            newSiteDialog.dispose();
                                            
                                            return;
                                            
                                        // Closing the question box with its close button lands
                                        // here, and the path is then checked and accepted as if it
                                        // were empty.
                                        default:
                                            break;
                                    }
                                }
                                
                                // A refused path returns before dispose, leaving the chooser open.
                                if (!ApplicationFrame.canCreateSite(path)) {
                                    return;
                                }
                                
                                // Set only for a path that passed the checks above.
                                if (!path.equals(Util.getDefaultSiteDirectory())) {
                                    pathChanged = true;
                                }
                                
                                // Updates the label and may resize and re-centre this dialog.
                                setSelectedPath(path);
                            }
                            
                            newSiteDialog.dispose();
                        }
                    });
                    newSiteDialog.getContentPane().add(chooser);
                    // The finally block restores the labels only after this nested dialog has been
                    // dismissed.
                    newSiteDialog.setVisible(true);
                } finally {
                    
                    // Restore old UIManager values for other operations.
                    UIManager.put("FileChooser.fileNameLabelText", oldFileLabel);  //$NON-NLS-1$
                    UIManager.put("FileChooser.acceptAllFileFilterText", oldAllFilesLabel);  //$NON-NLS-1$
                }
            }
        });
        c.insets = new Insets(8, 3, 8, 8);
        pane.add(chooseLocalButton, c);
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        c.insets = new Insets(6, 6, 6, 6);
        
        final OKCancelButtonPanel buttons =
                new OKCancelButtonPanel(
                this,
                new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no selection OK does nothing.
                File selected = getSelectedPath();
                
                if (selected != null) {
                    // The return value of mkdirs is not used; the exists and isDirectory test that
                    // follows decides success.
                    selected.mkdirs();
                    
                    if (!selected.exists() || !selected.isDirectory()) {
                        // Unable to create directory.
                        SavePageAction.reportSaveException(Util.getActiveWindow(), Util.getDisplayPath(selected), new IOException("mkdir failed:" + Util.getDisplayPath(selected)), false); //$NON-NLS-1$
                        
                        return;
                    }
                    
                    // A null listing counts as empty and is accepted.
                    String[] selectedList = selected.list();
                    
                    // Check to see if the directory is empty
                    if (!pathChanged && selectedList != null && selectedList.length > 0) {
                        // A non-empty folder reached without Browse is refused whatever the user
                        // answers, and this dialog stays open.
                        displayFolderNotEmptyDialog(SiteDirectoryChooserDialog.this,
                            selected,
                            JOptionPane.OK_CANCEL_OPTION);
                        
                        result = false;
                        
                        return;
                    }
                    
                    result = true;
                    
                    // Only reached with result set to true and a directory that exists.
                    SiteDirectoryChooserDialog.this.dispose();
                }
            }
        },
                "context.site.directory.chooser.dialog");  //$NON-NLS-1$
        pane.add(buttons, c);
        
        // Deferred so the focus request runs after the constructor has finished building the
        // dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                buttons.getOKButton().requestFocus();
            }
        });
    }
    
    /** Confirm action with user if locally not empty. */
    private int displayFolderNotEmptyDialog(JDialog parent, File path, int option) {
        // Returns the JOptionPane code of the button pressed, or CLOSED_OPTION when the box is
        // closed.
        return JOptionPane.showConfirmDialog(parent,
        Util.msg("newSite.directory.not.empty", new String[] {path.getPath()} ), //$NON-NLS-1$
        Util.msg("warning"), //$NON-NLS-1$
        option, JOptionPane.WARNING_MESSAGE);
    }
    
    /** Resize the dialog and adjust the size of the selected path label to fit the specified text, if any. */
    public void updateSize() {
        // pack sets the natural size, then setSelectedPath applies the width limits to it.
        pack(); // Resize dialog to fit new contents
        setSelectedPath(selectedPath); // In case dialog is being shown again
        setLocationRelativeTo(getParent());
    }
    
    /** Return whether or not Ok was clicked. */
    public boolean getResult() {
        return(result);
    }
    
    /** Get the selected path. */
    public File getSelectedPath() {
        return(selectedPath);
    }
    
    /** Set the selected path and update the path label. */
    public void setSelectedPath(File selectedPath) {
        this.selectedPath = selectedPath;
        selectedPathLabel.setText(selectedPath.toString());
        
        Dimension preferredSize = getPreferredSize();
        
        // Width is at least 450 but never more than the screen: a preferred 300 becomes 450, and
        // 2000 on a 1600-wide screen becomes 1600. Height stays as preferred.
        preferredSize.width = Math.min(getToolkit().getScreenSize().width, Math.max(preferredSize.width, DEFAULT_WIDTH));
        
        // Resizes and re-centres only when the size actually changes.
        if (!preferredSize.equals(getSize())) {
            setSize(preferredSize);
            validate();
            setLocationRelativeTo(getParent());
        }
    }
}
