/*
 * Fills the standard Swing action properties from message resources keyed "action.<key>.…". The
 * required name is parsed by LabelInfo into display text and mnemonic, and the short name,
 * keystroke, long description and icon are optional lookups. The window is kept in a public field
 * for subclasses. A data flavor for javax.swing.Action objects is built once, when the class
 * loads.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;

import java.awt.datatransfer.DataFlavor;

import javax.swing.KeyStroke;

/**
 * Base class for actions whose name, mnemonic, keystroke, descriptions and
 * icon are read from the message resources under "action.&lt;key&gt;".
 */
public abstract class AbstractAction extends javax.swing.AbstractAction
{
    /**
     * Custom property keys stored alongside the standard Action keys. MNEMONIC_INDEX holds the
     * mnemonic position that LabelInfo reports for the name.
     */
    public static String SHORT_NAME = "Short Name";
    public static String MNEMONIC_INDEX = "Mnemonic Index";
    public static DataFlavor ACTION_DATA_FLAVOR;
    public SiteBuilderWindow window;

    public AbstractAction(SiteBuilderWindow window, String key)
    {
        this.window = window;
        String name = Util.msg((new StringBuilder()).append("action.").append(key).append(".name").toString());
        LabelInfo labelInfo = LabelInfo.parse(name);
        // The text from LabelInfo serves as both the name and the tooltip (ShortDescription).
        putValue("Name", labelInfo.getText());
        putValue(SHORT_NAME, Util.optMsg((new StringBuilder()).append("action.").append(key).append(".short.name").toString()));
        putValue("MnemonicKey", new Integer(labelInfo.getMnemonic()));
        putValue(MNEMONIC_INDEX, new Integer(labelInfo.getMnemonicIndex()));
        // KeyStroke.getKeyStroke returns null for a null or unparsable string, so a missing
        // keystroke entry leaves the action with no accelerator.
        putValue("AcceleratorKey", KeyStroke.getKeyStroke(Util.optMsg((new StringBuilder()).append("action.").append(key).append(".keystroke").toString())));
        putValue("ShortDescription", labelInfo.getText());
        putValue("LongDescription", Util.optMsg((new StringBuilder()).append("action.").append(key).append(".description").toString()));
        String iconKey = Util.optMsg((new StringBuilder()).append("action.").append(key).append(".icon").toString());
        // When the icon entry is absent, SmallIcon is left unset rather than set to null.
        if(iconKey != null)
            putValue("SmallIcon", Util.getIcon(iconKey));
    }

        static 
    {
         ACTION_DATA_FLAVOR = ObjectTransferable.getDataFlavor(com.yahoo.sitebuilder.actions.AbstractAction.actionClass != null ? com.yahoo.sitebuilder.actions.AbstractAction.actionClass : (com.yahoo.sitebuilder.actions.AbstractAction.actionClass = com.yahoo.sitebuilder.actions.AbstractAction.loadClass("javax.swing.Action")));
    }
        static Class actionClass;
        /**
         * Resolves a class by name. A ClassNotFoundException is rethrown as NoClassDefFoundError
         * with the original exception attached as its cause.
         */
        static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
