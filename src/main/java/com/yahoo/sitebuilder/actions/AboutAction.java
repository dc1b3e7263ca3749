/*
 * Builds and shows a modal about dialog with a title row, a separator, a credits panel that
 * scrolls inside a viewport, and an OK button. Credit rows come from numbered message keys, read
 * until the first missing one. A Swing timer moves the viewport one pixel per tick. The dialog's
 * addNotify and removeNotify start and stop that timer, so scrolling runs only while the dialog is
 * displayable.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class AboutAction extends AbstractAction {
    public AboutAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        final JPanel credits = new JPanel(new GridBagLayout());
        final JViewport viewport = new JViewport();
        // Every 70 ms the view position moves down one pixel. Once it passes the credits panel's
        // height, it wraps back to 0 and the scroll starts over from the blank spacer.
        final Timer scrollTimer = new Timer(70, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Point p = viewport.getViewPosition();
                if (p.y > credits.getHeight()) {
                    p.y = 0;
                }
                else {
                    p.y++;
                }
                viewport.setViewPosition(p);
            }
        });
        // The timer is tied to the dialog's addNotify and removeNotify so that it starts when the
        // dialog becomes displayable and stops when the dialog's native resources are released.
        ModalDialog aboutDialog = new ModalDialog(ApplicationFrame.getInstance(), Util.msg("about.dialog.title")) {
            public void addNotify() {
                super.addNotify();
                scrollTimer.start();
            }
            public void removeNotify() {
                scrollTimer.stop();
                super.removeNotify();
            }
        };
        Container pane = aboutDialog.getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        JPanel titlePanel = new JPanel(new GridBagLayout());
        c.insets = new Insets(6, 40, 6, 6);
        c.anchor = GridBagConstraints.NORTHWEST;
        titlePanel.add(new JLabel(new ImageIcon(Util.getImage(Util.msg("application.icon.large")))), c);
        AdvancedLabel title = new AdvancedLabel(Util.msg("about.dialog.application.title"));
        title.setAntialiased(true);
        c.insets = new Insets(6, 6, 6, 40);
        titlePanel.add(title, c);
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(titlePanel, c);
        c.insets = new Insets(3, 6, 3, 6);
        pane.add(new JSeparator(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The spacer is 125 pixels tall, and the viewport below is given the same height. At view
        // position 0 only blank space shows, so the first credit row scrolls in from the bottom
        // edge.
        JPanel spacer = new JPanel();
        spacer.setMinimumSize(new Dimension(0, 125));
        spacer.setPreferredSize(spacer.getMinimumSize());
        credits.add(spacer, c);
        // Titles are read as about.dialog.1.title, about.dialog.2.title and so on, each paired
        // with its .text key. The loop stops at the first missing title, so a gap in the numbering
        // hides every later entry. If entry 1 is missing, the credits hold only the spacer.
        int i = 1;
        while (true) {
            String lineTitleText = Util.optMsg("about.dialog." + i + ".title");
            if (lineTitleText == null) break;
            // The first row gets no top inset so it sits directly under the spacer, while later
            // rows get 6 pixels of space above them.
            c.insets = new Insets(i == 1 ? 0 : 6, 40, 6, 6);
            c.gridwidth = 1;
            JLabel lineTitle = new JLabel(lineTitleText);
            credits.add(lineTitle, c);
            c.insets = new Insets(i == 1 ? 0 : 6, 6, 6, 40);
            c.gridwidth = GridBagConstraints.REMAINDER;
            credits.add(Util.createEditorPane(Util.msg("about.dialog." + i + ".text")), c);
            i++;
        }
        viewport.setView(credits);
        // The width follows the credits' preferred width and the height the spacer's, so exactly
        // one spacer-height band of credits is visible at a time.
        viewport.setPreferredSize(new Dimension(credits.getPreferredSize().width, spacer.getPreferredSize().height));
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        pane.add(viewport, c);
        Action cancelAction = new CancelAction(aboutDialog);
        JRootPane rootPane = aboutDialog.getRootPane();
        // Escape and the OK button run the same CancelAction. Because OK is also the default
        // button, Enter closes the dialog too.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        rootPane.getActionMap().put("cancel", cancelAction);
        JButton ok = new JButton(Util.msg("ok"));
        ok.addActionListener(cancelAction);
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(12, 6, 6, 6);
        c.fill = GridBagConstraints.NONE;
        pane.add(ok, c);
        rootPane.setDefaultButton(ok);
        aboutDialog.setVisible(true);
    }
}
