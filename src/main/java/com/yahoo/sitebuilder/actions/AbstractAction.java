/*
 * Base for the application's Swing actions. The constructor reads action.<key>.* messages and
 * fills the standard Action properties (name, mnemonic, accelerator, tooltip, long description,
 * icon) plus two extra keys, SHORT_NAME and MNEMONIC_INDEX. The platform's menu shortcut modifier
 * is resolved once in a static block and substituted into accelerator strings at the <menu> token.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public abstract class AbstractAction extends javax.swing.AbstractAction {
    public static String SHORT_NAME = "Short Name";

    public static String MNEMONIC_INDEX = "Mnemonic Index";

    public static DataFlavor ACTION_DATA_FLAVOR = ObjectTransferable.getDataFlavor(Action.class);

    public SiteBuilderWindow window;

    private static String shortcutKey;
    static {
        // The toolkit's shortcut mask is mapped to the modifier word KeyStroke.getKeyStroke
        // expects, for example CTRL_MASK to "control". Any mask not listed also falls back to
        // "control".
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        switch (mask) {
            case KeyEvent.SHIFT_MASK:
                shortcutKey = "shift";
                break;
            case KeyEvent.CTRL_MASK:
                shortcutKey = "control";
                break;
            case KeyEvent.META_MASK:
                shortcutKey = "meta";
                break;
            case KeyEvent.ALT_MASK:
                shortcutKey = "alt";
                break;
            default:
                shortcutKey = "control";
        }
    }

    public AbstractAction(SiteBuilderWindow window, String key){
        this.window = window;

        String name = Util.msg("action." + key + ".name");
        // LabelInfo splits the raw name message into display text, a mnemonic key and the
        // mnemonic's index, which are then stored as three separate properties.
        LabelInfo labelInfo = LabelInfo.parse(name);

        putValue(Action.NAME, labelInfo.getText());
        putValue(SHORT_NAME, Util.optMsg("action." + key + ".short.name"));
        putValue(Action.MNEMONIC_KEY, new Integer(labelInfo.getMnemonic()));
        putValue(MNEMONIC_INDEX, new Integer(labelInfo.getMnemonicIndex()));

        String accelerator = Util.optMsg("action." + key + ".keystroke");
        if(accelerator != null){
            // Only a keystroke message that exists is passed through Util.changestr with the
            // <menu> token and shortcutKey, so a stored accelerator need not name a specific
            // modifier.
            accelerator = Util.changestr("<menu>", accelerator, shortcutKey);
        }
        // With no keystroke message the accelerator is still null here, and
        // KeyStroke.getKeyStroke(null) returns null, so ACCELERATOR_KEY is set to null.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));

        String tooltip = Util.optMsg("action." + key + ".tooltip");
        // Falls back to the name text after LabelInfo parsing.
        if (tooltip == null) {
            tooltip = labelInfo.getText();
        }
        putValue(Action.SHORT_DESCRIPTION, tooltip);

        putValue(Action.LONG_DESCRIPTION, Util.optMsg("action." + key + ".description"));

        // The icon property is set only when an icon message exists. Otherwise SMALL_ICON is left
        // unset rather than put as null.
        String iconKey = Util.optMsg("action." + key + ".icon");
        if(iconKey != null){
            putValue(Action.SMALL_ICON, Util.getIcon(iconKey));
        }
    }
}
