package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * ModalDialog (JDialog) is a JDialog subclass that provides a standard
 * set of behaviour:
 * <ul>
 *   <li>position the dialog relative to the parent window</li>
 *   <li>focus returns to the parent window when the dialog is closed</li>
 * </ul>
 * This class keeps track of the shown dialogs and of the currently
 * active ones.
 */
public class ModalDialog extends JDialog {
    /**
     * Dialogs currently showing, innermost on top. getActiveDialog reads the top.
     */
    private static Stack<ModalDialog> activeDialog = new Stack<ModalDialog>();
    // weak keys so dialogs that are no longer referenced can be collected
    private static WeakHashMap<ModalDialog, Object> allDialogs = new WeakHashMap<ModalDialog, Object>();

    private Dimension restoreSize;
    private Component oldGlassPane;
    private int waitCount;

    public ModalDialog(Frame parent, String title) {
        super(parent, title, true);
        setResizable(false);
    }

    /**
     * Creates a modal dialog owned by another dialog.
     */
    public ModalDialog(Dialog parent, String title) {
        super(parent, title, true);
        setResizable(false);
    }

    /**
     * Restores the size saved by hide(), adjusts size and location in
     * updateSize() and shows the dialog, keeping it on the active
     * dialog stack while it is visible.
     */
    public void show() {
        if(restoreSize != null) {
            setSize(restoreSize);
            restoreSize = null;
        }
        // Registered on every show; the weak keys let dialogs that are no longer referenced be
        // collected.
        allDialogs.put(this, null);
        Util.invokeAndWait(new Runnable() {
                public void run() {
                    updateSize();
                }
            });

        Window activeWindow = Util.getActiveWindow();
        activeDialog.push(this);
        try {
            assert(getParent() == activeWindow) :
                "active window is " + Util.getActiveWindow() +
                ", but trying to show with parent " + getParent();
            // For a modal dialog this blocks until it is hidden or disposed. The finally block
            // then takes it off the stack and returns focus to the parent, even if showing throws.
            super.show();
        }
        finally {
            // remove rather than pop, because hide may already have removed it and nested dialogs
            // may close out of order.
            activeDialog.remove(this);
            getParent().requestFocus();
        }
    }

    /**
     * Saves the current size for the next show() and shrinks the
     * dialog to 0x0 before hiding it.
     */
    public void hide() {
        // The size is saved so the next show restores it before updateSize runs.
        this.restoreSize = getSize();
        setSize(0, 0);
        super.hide();
        activeDialog.remove(this);
    }

    /**
     * after creating the components and before being made visible,
     * call this method to adjust most desired size and location.
     */
    public void updateSize() {
        // Only non-resizable dialogs are packed; resizable ones keep their current size.
        if(!isResizable()) pack();
        setLocationRelativeTo((getParent() != null) ? getParent() : null);
    }

    public static ModalDialog[] getAllResidentDialogs() {
        return allDialogs.keySet().toArray(new ModalDialog[allDialogs.size()]);
    }

    public static ModalDialog getActiveDialog() {
        return !activeDialog.empty() ? activeDialog.peek() : null;
    }

    /**
     * install a transparent glass pane with the mouse hourglass cursor
     * to block user interaction and at the same time keep the current
     * cursor location.
     */
    public void waitCursorUp() {
        Util.invokeAndWait(new Runnable() {
                public void run() {
                    // Calls nest: only the first installs the glass pane, and each call needs a
                    // matching waitCursorDown.
                    waitCount++;
                    if(waitCount == 1) {
                        oldGlassPane = getGlassPane();
                        JPanel glassPane = new JPanel();
                        glassPane.setOpaque(false);
                        // The empty listener makes the glass pane take mouse events, so the
                        // components underneath get no clicks while it is up.
                        glassPane.addMouseListener(new MouseAdapter() {});
                        setGlassPane(glassPane);
                        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        glassPane.setVisible(true);
                    }
                }
            });
    }

    /**
     * Removes one level of wait cursor; when none are left, the previous
     * glass pane is put back and hidden, allowing mouse interaction again.
     */
    public void waitCursorDown() {
        Util.invokeAndWait(new Runnable() {
        public void run() {
            // Clamped at zero, so extra waitCursorDown calls never make the count negative.
            waitCount = Math.max(0, waitCount - 1);
            if(waitCount == 0 && oldGlassPane != null) {
                setGlassPane(oldGlassPane);
                // The previous glass pane is put back hidden, so it no longer covers the content.
                oldGlassPane.setVisible(false);
                oldGlassPane = null;
            }
        }
        });
    }
}
