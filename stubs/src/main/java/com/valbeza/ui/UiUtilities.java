/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.ui;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Small user interface helpers. */
public class UiUtilities
{
    /** Puts the window in the middle of the screen. */
    public static void centerOnScreen(Window window)
    {
        window.setLocationRelativeTo(null);
    }

    /** Shows the text in the label. */
    public static void update(JLabel label, String text)
    {
        label.setText(text);
    }

    /** Tells the user something. */
    public static void note(String msg)
    {
        JOptionPane.showMessageDialog(null, msg);
    }

    /** Tells the user of an error. */
    public static void noteError(String msg)
    {
        JOptionPane.showMessageDialog(null, msg, null, JOptionPane.ERROR_MESSAGE);
    }

    /** Tells the user of an error, one line each. */
    public static void noteError(String[] lines)
    {
        JOptionPane.showMessageDialog(null, lines, null, JOptionPane.ERROR_MESSAGE);
    }

    /** Uses the system's look and feel. */
    public static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
        }
    }
}
