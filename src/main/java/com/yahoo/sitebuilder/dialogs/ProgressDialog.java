package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The progress bar dialog.
 */
public class ProgressDialog extends ModalDialog {

    /**
     * The progress bar.
     */
    JProgressBar progressBar;

    /**
     * The message label shown below the progress bar.
     */
    JLabel message;

    /**
     * Create a progress dialog with default message.
     * 
     * @param parent
     *            The window to make modal.
     */
    public ProgressDialog(Frame parent) {
        // Both short constructors use the same default message. The title always comes from
        // import.progress.title.
        this(parent, Util.msg("import.progress.message"));
    }

    /**
     * Create a progress dialog with default message.
     * 
     * @param parent
     *            The window to make modal.
     */
    public ProgressDialog(Dialog parent) {
        this(parent, Util.msg("import.progress.message"));
    }

    /**
     * Create a progress dialog.
     * 
     * @param parent
     *            The window to make modal.
     * @param messageToDisplay
     *            The message to be displayed.
     */
    public ProgressDialog(Frame parent, String messageToDisplay) {
        super(parent, Util.msg("import.progress.title"));
        init(messageToDisplay);
    }

    /**
     * Create a progress dialog.
     * 
     * @param parent
     *            The window to make modal.
     * @param messageToDisplay
     *            The message to be displayed.
     */
    public ProgressDialog(Dialog parent, String messageToDisplay) {
        super(parent, Util.msg("import.progress.title"));
        init(messageToDisplay);
    }

    /**
     * Initialize the dialog, creating progress bar, etc.
     * 
     * @param messageToDisplay
     *            The message to be displayed.
     */
    private void init(String messageToDisplay) {
        setResizable(false);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        JLabel label = new JLabel(messageToDisplay);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 6, 6);

        p.add(label, c);

        // Range 0 to 100, so callers report percentages. A value of 37 fills 37% of the bar. The
        // default model clamps values outside the range.
        progressBar = new JProgressBar(0, 100);
        c.insets = new Insets(3, 6, 0, 6);
        c.fill = GridBagConstraints.BOTH;
        p.add(progressBar, c);

        // A single space gives the label a one-line preferred height before any text is set, and
        // that height is frozen below.
        this.message = new JLabel(" ");
        c.insets = new Insets(3, 6, 3, 6);
        // Minimum, preferred and maximum are all pinned to 250 pixels wide. Changing the message
        // text later does not resize the dialog; longer text is cut short by JLabel.
        this.message
                .setMinimumSize(new Dimension(250, this.message.getPreferredSize().height));
        this.message.setPreferredSize(this.message.getMinimumSize());
        this.message.setMaximumSize(this.message.getMinimumSize());
        p.add(this.message, c);

        JButton cancel = new JButton(Util.msg("cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only disposes the dialog. Nothing here stops whatever work is updating
                // the bar.
                dispose();
            }
        });
        c.insets = new Insets(12, 6, 6, 6);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        p.add(cancel, c);

        getContentPane().add(p);
    }

    /**
     * Set the visibility of this dialog.
     * 
     * @param visible Set the dialog's visibility.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // Focus is requested before the call below. For a modal dialog that call does not
            // return until the dialog is hidden.
            progressBar.requestFocus();
        }

        super.setVisible(visible);
    }

    /**
     * Get the progress bar for this dialog.
     */
    public JProgressBar getProgressBar() {
        // Returns the live component, so updates show immediately. As with any Swing component,
        // they belong on the event dispatch thread.
        return progressBar;
    }

    /**
     * Get the message being displayed.
     */
    public JLabel getMessage() {
        return message;
    }
}
