/*
 * A modal dialog wraps a NewLinkChooser to edit a Link, and can be owned by a Frame or a Dialog;
 * both constructors delegate to init. On OK, a local HREF first triggers a confirmation. Only
 * after that does the handler store the chooser's link, set result to true and dispose. In every
 * other case the passed-in link and a false result remain.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.NewLinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * This dialog provides a panel for specifying a link's type.
 * The selected link object may be retrieved using the {@link #getSelectedLink()} method.
 * If {@link #getResult()} returns false, the user
 * cancelled out of the dialog.
 */
public class LinkDialog extends ModalDialog {

    private boolean result = false;
    private Link selectedLink;
    private JComboBox target;

    public LinkDialog(Frame parent, Link defaultValue, String productId) {
        super(parent, Util.msg("link.dialog.title"));
        init(defaultValue, productId);
    }

    public LinkDialog(Dialog parent, Link defaultValue, String productId) {
        super(parent, Util.msg("link.dialog.title"));
        init(defaultValue, productId);
    }

    private void init(Link defaultValue, String productId) {
        // Seeding with the default means getSelectedLink returns the original link when the user
        // cancels.
        this.selectedLink = defaultValue;

        setResizable(false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        final NewLinkChooser chooser = new NewLinkChooser(Util.msg("link.dialog.link.type.label"), defaultValue, "", productId, false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(chooser, c);

        OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(chooser.isSelectedHREFLocal()) {
                        // This local variable hides the field, which is why the field is written
                        // through LinkDialog.this below. Any answer but OK returns early and keeps
                        // the dialog open for further editing.
                        int result = JOptionPane.showConfirmDialog(LinkDialog.this, Util.msg("link.local.file.message"),
                                                                   Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
                        if(result != JOptionPane.OK_OPTION) {
                            return;
                        }
                    }
                    LinkDialog.this.result = true;
                    // The link is read from the chooser only on OK, so edits made before a cancel
                    // are discarded.
                    LinkDialog.this.selectedLink = chooser.getSelectedLink();
                    LinkDialog.this.dispose();
                }
            }, "context.link.dialog");

        c.insets = new Insets(12, 3, 3, 3);
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        pane.add(buttons, c);

        chooser.requestFocus();
    }

    public void updateSize() {
        pack();
        // Adds 80 pixels to the packed width before centering on the parent.
        setSize(getWidth() + 80, getHeight());
        setLocationRelativeTo(getParent());
    }

    public Link getSelectedLink() {
        return selectedLink;
    }

    public boolean getResult() {
        return result;
    }
}
