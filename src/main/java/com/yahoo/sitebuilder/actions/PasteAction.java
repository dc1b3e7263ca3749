package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

/**
 * Implements Edit -> Paste: inserts the clipboard contents (elements cut or copied, assets, files,
 * URLs, or text for a text element being edited) into the active element container.
 */
public class PasteAction extends AbstractElementContainerAction {

    public PasteAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void actionPerformed(ActionEvent e) {
        Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
        // An empty clipboard has no contents.
        if (contents != null) {
            getActiveElementContainer().insert(contents);
        }
    }
}
