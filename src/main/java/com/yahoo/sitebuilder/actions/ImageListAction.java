/*
 * Imports an image chosen by the user into the active site and uses it as the bullet image for
 * lists. Each selected text element gets an image-bullet list style, keeping the margin of an
 * existing bullet list at its paragraph. If no selected element is text, a new text element is
 * inserted in the center and styled instead. Undo listening on the page is paused while these
 * changes run, and the edit it collects is then added to the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyledDocument;

public class ImageListAction extends AbstractElementContainerAction {
    public ImageListAction(SiteBuilderWindow parent, String key) {
        super(parent, key);
    }

    public void actionPerformed(ActionEvent e) {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // The chooser starts in the clipart/bullets folder under the site's local path.
        JFileChooser chooser = ImageChooser.createImageFileChooser(
                new File(site.getLocalPath(),
                        "clipart" + File.separator + "bullets"),
                Util.msg("imagelist.chooser.title"));
        int ret = chooser.showOpenDialog(Util.getActiveWindow());
        // If the dialog ends any other way, such as a cancel, nothing is imported or changed.
        if (ret == JFileChooser.APPROVE_OPTION) {
            ImageAsset asset = site.importImageAsset(chooser.getSelectedFile(),
                    Util.getActiveWindow());
            Page page = getActivePage();
            // Listening must stop before any edit so the changes are gathered into the single edit
            // that startUndoListening returns at the end.
            page.stopUndoListening();
            ElementContainer ec = getActiveElementContainer();
            Element[] elements = ec.getSelectedElements();

            boolean doneStyling = false;
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] instanceof TextElement) {
                    doneStyling = true;
                    TextElement te = (TextElement)elements[i];
                    boolean originalEditMode = te.isEditMode();
                    // An element not already in edit mode is switched into it and fully selected,
                    // then switched back after styling.
                    if (!originalEditMode) {
                        te.setEditMode(true);
                        te.selectAll();
                    }
                    // Outside edit mode the position is 0, so the first paragraph is used;
                    // otherwise the paragraph at the selection start is used.
                    int pos = originalEditMode ? te.getTextPane()
                            .getSelectionStart() : 0;
                    StyledDocument doc = te.getDocument();
                    javax.swing.text.Element para =
                            doc.getParagraphElement(pos);
                    javax.swing.text.Element leaf =
                            doc.getCharacterElement(para.getStartOffset());

                    // Keep the margin of an existing bullet list, if any
                    TextElement.ListStyle orig = null;
                    // The list style is read only when the paragraph's first leaf is a bullet.
                    if ("TextElement.bullet".equals(leaf.getName())) {
                        AttributeSet as = leaf.getAttributes();
                        orig = (TextElement.ListStyle)as.getAttribute(
                                "TextElement.listStyle");
                    }

                    TextElement.ListStyle style =
                            new TextElement.ListStyle(asset,
                                    orig != null ? orig.getMargin() : null);
                    BulletedListAction.setListStyle((TextElement)elements[i],
                            style);
                    if (!originalEditMode) {
                        te.setEditMode(false);
                    }
                }
            }
            // This also runs when the selection is empty.
            if (!doneStyling) {
                TextElement te = new TextElement();
                ec.insertElementCentered(te);
                te.setEditMode(true);
                BulletedListAction.setListStyle(te,
                        new TextElement.ListStyle(asset));
                // The insert edit is recorded only if insertion gave the element a parent, and its
                // position is read after locations are validated.
                if (te.getParent() != null) {
                    ec.validateElementLocations();
                    page.getUndoManager().addEdit(
                            new InsertEdit(ec, new Element[] { te }, null,
                                    new int[]{ ec.getElementPosition(te) }));
                }
            }
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }
}
