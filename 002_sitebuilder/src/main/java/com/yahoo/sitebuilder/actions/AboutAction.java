/*
 * Builds and shows the About dialog: a title row with the large application icon and an
 * antialiased title, a separator, a credits panel that scrolls upward inside a fixed-height
 * viewport, and an OK button. The credits come from numbered message pairs, read until the first
 * missing title. A Swing timer drives the scrolling. The dialog's own addNotify and removeNotify
 * start and stop that timer, so it runs only while the dialog is displayed.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Displays the About dialog with the application title and scrolling credits.
 */
public class AboutAction extends AbstractAction
{
    public AboutAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e)
    {
        JPanel credits = new JPanel(new GridBagLayout());
        JViewport viewport = new JViewport();
        Timer scrollTimer;
        // Every 70 ms the view moves down one pixel. Once the position passes the credits panel's
        // height it jumps back to 0, where the blank spacer is showing again, so the credits loop
        // forever.
        scrollTimer = new Timer(70, new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                Point p = viewport.getViewPosition();

                if(p.y > credits.getHeight())
                    p.y = 0;
                else
                    p.y++;
                viewport.setViewPosition(p);
            }

        });

        ModalDialog aboutDialog = new ModalDialog(ApplicationFrame.getInstance(), Util.msg("about.dialog.title"))
        {

            // Starting and stopping the timer is tied to the dialog gaining and losing its native
            // peer, so closing the dialog also ends the timer's ticks.
            public void addNotify()
            {
                super.addNotify();
                scrollTimer.start();
            }

            public void removeNotify()
            {
                scrollTimer.stop();
                super.removeNotify();
            }

        }
;
        Container pane = aboutDialog.getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        JPanel titlePanel = new JPanel(new GridBagLayout());
        c.insets = new Insets(6, 40, 6, 6);
        // 18 is GridBagConstraints.NORTHWEST, and gridwidth 0 (REMAINDER) further on ends a row.
        // The single constraints object is reused, so each later add inherits whatever fields were
        // last set on it.
        c.anchor = 18;
        titlePanel.add(new JLabel(new ImageIcon(Util.getImage(Util.msg("application.icon.large")))), c);
        AdvancedLabel title = new AdvancedLabel(Util.msg("about.dialog.application.title"));
        title.setAntialiased(true);
        c.insets = new Insets(6, 6, 6, 40);
        titlePanel.add(title, c);
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = 0;
        pane.add(titlePanel, c);
        c.insets = new Insets(3, 6, 3, 6);
        pane.add(new JSeparator(), c);
        JLabel lineTitle;
        c.gridwidth = 0;
        JPanel spacer = new JPanel();
        // The 125-pixel blank spacer sits above the credits and also sets the viewport's height.
        // As a result the credits start just out of view and scroll in from the bottom.
        spacer.setMinimumSize(new Dimension(0, 125));
        spacer.setPreferredSize(spacer.getMinimumSize());
        credits.add(spacer, c);
        int i = 1;
        do
        {
            // Reads about.dialog.1.title, about.dialog.2.title and so on, and a missing title ends
            // the loop. The matching .text entry is read with msg and so must exist whenever its
            // title does. With titles 1 and 2 present and 3 absent, two rows are added.
            String lineTitleText = Util.optMsg((new StringBuilder()).append("about.dialog.").append(i).append(".title").toString());
            if(lineTitleText == null)
                break;
            // The first row gets no top inset so it sits directly under the spacer, while later
            // rows get 6 pixels of separation.
            c.insets = new Insets(i != 1 ? 6 : 0, 40, 6, 6);
            c.gridwidth = 1;
            lineTitle = new JLabel(lineTitleText);
            credits.add(lineTitle, c);
            c.insets = new Insets(i != 1 ? 6 : 0, 6, 6, 40);
            c.gridwidth = 0;
            lineTitle = new JLabel(Util.msg((new StringBuilder()).append("about.dialog.").append(i).append(".text").toString()));
            credits.add(lineTitle, c);
            i++;
        } while(true);
        viewport.setView(credits);
        // The width follows the credits' preferred width and the height equals the spacer's, so
        // exactly one viewport height of blank space precedes the text.
        viewport.setPreferredSize(new Dimension(credits.getPreferredSize().width, spacer.getPreferredSize().height));
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        // fill 1 is BOTH and both weights are 1, so the viewport absorbs any extra space in the
        // dialog.
        c.fill = 1;
        pane.add(viewport, c);
        Action cancelAction = new CancelAction(aboutDialog);
        JRootPane rootPane = aboutDialog.getRootPane();
        // Input map 2 is WHEN_IN_FOCUSED_WINDOW, so Escape fires the same CancelAction as the OK
        // button from anywhere in the dialog. Making OK the default button below also lets Enter
        // trigger it.
        rootPane.getInputMap(2).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        rootPane.getActionMap().put("cancel", cancelAction);
        JButton ok = new JButton(Util.msg("ok"));
        ok.addActionListener(cancelAction);
        c.anchor = 10;
        c.insets = new Insets(12, 6, 6, 6);
        // fill 0 (NONE) with anchor 10 (CENTER) keeps the button at its preferred size, centred in
        // its row.
        c.fill = 0;
        pane.add(ok, c);
        rootPane.setDefaultButton(ok);
        aboutDialog.setVisible(true);
    }

}
