/*
 * Holds a stretching folder text field and a Browse button side by side in a GridBag layout. The
 * button opens a folders-only file chooser that starts at the folder currently typed. An approved
 * choice is written back into the field, and getSelectedFile later reads it from there.
 */
package com.yahoo.sitebuilder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A folder field with a Browse button, for picking the folder a new site goes in.
 */
public class SiteDirectoryChooser extends JPanel {
    private JTextField textField = new JTextField();

    /**
     * @param title the title of the folder chooser dialog
     */
    public SiteDirectoryChooser(final String title) {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 3);
        // Only the field has horizontal weight, so all extra width goes to it and the button keeps
        // its preferred size.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(textField, c);

        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 0;
        JButton chooseButton = new JButton(Util.msg("browse"));
        chooseButton.setMargin(new Insets(0, 3, 0, 3));
        chooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Passes the typed folder, or null when the field is blank.
                JFileChooser chooser = new SiteBuilderFileChooser(getSelectedFile());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle(title);
                chooser.setApproveButtonText(Util.msg("ok"));
                if (chooser.showOpenDialog(SiteDirectoryChooser.this) == JFileChooser.APPROVE_OPTION) {
                    setSelectedFile(chooser.getSelectedFile().getPath());
                }
            }
        });
        add(chooseButton, c);
    }

    public void setSelectedFile(String path) {
        textField.setText(path);
        // With the caret at 0, a long path shows its start rather than its end.
        textField.setCaretPosition(0);
    }

    /**
     * The folder entered, or null when the field is empty.
     */
    public File getSelectedFile() {
        String path = textField.getText().trim();
        // Text of only spaces counts as empty and gives null; otherwise the trimmed text becomes
        // the File.
        return path.length() > 0 ? new File(path) : null;
    }
}
