/*
 * Shows a modal error dialog that pairs a message with a text report built from a throwable,
 * system properties, runtime memory figures, application state and several preferences. The public
 * show methods do their work inside Util.invokeAndWait and pick the constructor that matches the
 * parent window's type. Both constructors go through init, which builds the report once and lays
 * out the icon, the message, a hidden details panel and the button row. The send button writes
 * that same report string to a server file and disposes the dialog, while one cancel action serves
 * both the cancel button and the Escape key.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class ExceptionDialog extends ModalDialog {
    /**
     * Private constructor for a Frame owner; show picks it when the parent is a Frame and falls
     * back to it with the application frame for any other non-Dialog parent.
     */
    private ExceptionDialog(Frame parent, String message, Throwable exception, boolean allowReporting) {
        super(parent, Util.msg("error"));

        init(message, exception, allowReporting);
    }

    /**
     * Private constructor for a Dialog owner, so the error window can sit on top of another
     * dialog.
     */
    private ExceptionDialog(Dialog parent, String message, Throwable exception, boolean allowReporting) {
        super(parent, Util.msg("error"));

        init(message, exception, allowReporting);
    }

    /**
     * Prints the stack trace into an in-memory stream and closes it so everything is flushed
     * before the bytes are read. It then appends one padded "label: value" line per item and the
     * trace text. Used memory is total minus free, so a 64 MB heap with 20 MB free is reported as
     * 44 MB, in bytes. "Site Open" prints true or false.
     */
    private String generateReport(Throwable exception) {
        ByteArrayOutputStream stackTrace = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(stackTrace);
        exception.printStackTrace(printStream);
        printStream.close();

        return new StringBuffer()
            .append("---Error Report Generated ").append(new Date()).append("---\n")
            .append("Version:          ").append(Util.getVersionDescriptor()).append("\n")
            .append("OS Name:          ").append(System.getProperty("os.name")).append("\n")
            .append("OS Arch:          ").append(System.getProperty("os.arch")).append("\n")
            .append("OS Version:       ").append(System.getProperty("os.version")).append("\n")
            .append("Java Home:        ").append(System.getProperty("java.home")).append("\n")
            .append("Heap Size:        ").append(Runtime.getRuntime().totalMemory()).append(" bytes\n")
            .append("Used Memory:      ").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).append(" bytes\n")
            .append("Site Open:        ").append(ApplicationFrame.getInstance().getActiveSite() != null).append("\n")
            .append("Open Pages:       ").append(ApplicationFrame.getInstance().getOpenPages().length).append("\n")
            .append("Look And Feel:    ").append(Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL)).append("\n")
            .append("Snap to Grid:     ").append(Preferences.getBoolean(Preferences.KEY_GRID_ENABLED)).append("\n")
            .append("Auto Spell Check: ").append(Preferences.getBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK)).append("\n")
            .append("Autosave:         ").append(Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED)).append("\n")
            .append("\n")
            .append(new String(stackTrace.toByteArray()))
            .append("---End Error Report---")
            .toString();
    }

    private void init(String message, Throwable exception, boolean allowReporting) {
        // The report is built once and kept in a final local, so the text shown in the details
        // area and the text sent are the same string, timestamp included.
        final String report = generateReport(exception);

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // The icon cell is anchored north so it stays at the top when the message is taller. The
        // REMAINDER width set next ends the first row after the message.
        c.insets = new Insets(12, 12, 12, 6);
        c.anchor = GridBagConstraints.NORTH;
        pane.add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), c);

        c.insets = new Insets(12, 6, 12, 12);
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(Util.createEditorPane(message), c);

        final JPanel details = new JPanel(new BorderLayout());
        details.setBorder(BorderFactory.createTitledBorder(Util.msg("internal.error.report")));
        JTextArea text = new JTextArea(report);
        text.setEditable(false);
        JScrollPane sp = new JScrollPane(text);
        // A preferred width of 1 leaves the width to the wider rows, since the BOTH fill set below
        // stretches the panel across. Only the 125-pixel height is fixed.
        sp.setPreferredSize(new Dimension(1, 125));
        details.add(sp);
        // The details start hidden. The details button toggles them.
        details.setVisible(false);

        // gridwidth is still REMAINDER from the message row, so the details panel takes a full row
        // of its own.
        c.insets = new Insets(0, 12, 12, 12);
        c.fill = GridBagConstraints.BOTH;
        pane.add(details, c);

        final CancelAction cancelAction = new CancelAction(this);

        // One row with any number of equal-width columns holds two or three buttons, depending on
        // allowReporting.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 6, 6));
        JButton sendButton = new JButton();
        LabelInfo.configureButton(sendButton, Util.msg("internal.error.send"));
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is disposed even when sending fails, because sendErrorReport catches
                // the IOException itself.
                sendErrorReport(report);
                dispose();
            }
        });

        if (allowReporting) {
            buttonPanel.add(sendButton);
        }

        final JButton detailsButton = new JButton();
        LabelInfo.configureButton(detailsButton, Util.msg("internal.error.show.report"));
        detailsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // After flipping visibility, the label is swapped to match the new state. pack()
                // then resizes the dialog so the panel's 125 pixels are added or removed.
                details.setVisible(!details.isVisible());
                if (details.isVisible()) {
                    LabelInfo.configureButton(detailsButton, Util.msg("internal.error.hide.report"));
                } else {
                    LabelInfo.configureButton(detailsButton, Util.msg("internal.error.show.report"));
                }
                pack();
            }
        });
        Insets margin = detailsButton.getMargin();
        margin.left = 2;
        margin.right = 2;
        // Left and right margins of 2 are applied only when Util.useButtonMargins() is true.
        if (Util.useButtonMargins()) {
            detailsButton.setMargin(margin);
        }

        buttonPanel.add(detailsButton);

        JButton cancel = new JButton(cancelAction);
        // With reporting allowed, this button is the "do not send" choice; otherwise it is a plain
        // close button.
        LabelInfo.configureButton(cancel, (allowReporting) ? Util.msg("internal.error.do.not.send") : Util.msg("close"));

        buttonPanel.add(cancel);

        // With fill NONE, the button row keeps its preferred size and sits centred under the north
        // anchor set earlier.
        c.fill = GridBagConstraints.NONE;
        pane.add(buttonPanel, c);

        JRootPane rootPane = getRootPane();
        // Enter triggers the send button.
        rootPane.setDefaultButton(sendButton);

        // Bind the ESCAPE key to the cancel action.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        // The "cancel" key links the Escape entry in the input map to the same CancelAction
        // instance the cancel button uses.
        rootPane.getActionMap().put("cancel", cancelAction);
    }

    /** Sends the specified error report to the server error log. */
    private static void sendErrorReport(String report) {
        try {
            // The report is sent as UTF-8 bytes. A failure is only printed to the error stream,
            // and the user is not told.
            new ServerFile("@sitebuilder/errorlog:/").write(report.getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Shows the general error message with the report of the exception, which may be sent. */
    public static void show(Window parent, Throwable exception) {
        // Uses the general internal-error message and always offers sending.
        show(parent, Util.msg("internal.error.message"), exception, true);
    }

    /** Convenience method for showing a modal error dialog. */
    public static void show(final Window parent, final String message, final Throwable exception, final boolean allowReporting) {
        // A null parent, or any parent that is neither a Frame nor a Dialog, falls through to the
        // application frame as owner.
        Util.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (parent instanceof Frame) {
                    new ExceptionDialog((Frame) parent, message, exception, allowReporting).setVisible(true);
                } else if (parent instanceof Dialog) {
                    new ExceptionDialog((Dialog) parent, message, exception, allowReporting).setVisible(true);
                } else {
                    new ExceptionDialog(ApplicationFrame.getInstance(), message, exception, allowReporting).setVisible(true);
                }
            }
        });
    }
}
