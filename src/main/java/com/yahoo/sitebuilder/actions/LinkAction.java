/*
 * Opens a link dialog for the selected elements of the active container and applies the chosen
 * link to each of them, recording undo edits. When no selected element can take a link directly,
 * control passes to the "insertLink" action instead. Text elements get the link as a character
 * attribute over their whole document through setLinkForRange, while other linkable elements
 * receive it through setLink. Page undo listening is stopped around the changes and restarted in a
 * finally block, so the per-element ChangeLinkEdits and the edit returned on restart both reach
 * the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.OldLinkDialog;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.ChangeLinkEdit;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class LinkAction extends AbstractElementContainerAction {
    /**
     * Filled by loadClass the first time actionPerformed needs it, then reused on later calls.
     */
    static Class storeProductElementClass;

    public LinkAction(SiteBuilderWindow parent, String key) {
        super(parent, key);
    }

    //  Applies a Link to the specified range of the StyledDocument.  If the Link is not null,
    //  the range's foreground color is set to the active page's text color.
    //  Passing in a null Link will cause the Link to be removed from the range.
    static void setLinkForRange(final StyledDocument document, final Link link, int start, int end) {
        //  Bound the start and end of the range
        start = Math.max(0, start);
        // For a 10-character document, a start of -3 and an end of 50 are clamped to 0 and 10.
        end = Math.min(document.getLength(), end);

        //  Process each character element in the range
        javax.swing.text.Element element = document.getCharacterElement(start);
        // Walks consecutive character runs. Each run that starts before end is updated, and the
        // walk stops at the first run that begins at or past end.
        while(end > element.getStartOffset()) {
            // Starts from a copy of the run's attributes so its existing styling survives, because
            // setCharacterAttributes below is called with replace set to true.
            SimpleAttributeSet attributes = new SimpleAttributeSet(element.getAttributes());

            //  Add the link attribute to the character element's set
            if(link != null) {
                //  The link color comes from the text color of the active page
                attributes.addAttribute(StyleConstants.Foreground, ApplicationFrame.getInstance().getActivePage().getTextColor());
                attributes.addAttribute("TextElement.linkURL", link);
            } else {
                attributes.removeAttribute("TextElement.linkURL");
            }

            // Clips the run to the requested range: a run covering 0–20 with start 5 and end 12
            // gives offset 5 and length 7.
            int offset = Math.max(start, element.getStartOffset());
            int length = Math.min(end, element.getEndOffset()) - offset;
            document.setCharacterAttributes(offset, length, attributes, true);

            // Moves on to the run that begins where the current run ends.
            element = document.getCharacterElement(element.getEndOffset());
        }
    }

    public void actionPerformed(ActionEvent ev) {
        Page page = getActivePage();
        com.yahoo.sitebuilder.elements.Element selected[] = getActiveElementContainer().getSelectedElements();

        boolean hasLinkable = false;
        for(int i = 0; i < selected.length; i++) {
            // A text element in edit mode, or any element that is not linkable, does not count
            // toward hasLinkable.
            if((selected[i] instanceof TextElement && selected[i].isEditMode()) || !selected[i].isLinkable()) {
                continue;
            }
            hasLinkable = true;
            break;
        }
        if(!hasLinkable) {
            // The event is handed unchanged to the "insertLink" action, and this action does
            // nothing more.
            ApplicationFrame.getInstance().getAction("insertLink").actionPerformed(ev);
            return;
        }

        // The dialog is prefilled only when every selected element carries an equal link. One
        // mismatch, or a null link on the first element, leaves oldLink null.
        Link oldLink = ((Linkable)selected[0]).getLink();
        if(oldLink != null) {
            for(int i = 1; i < selected.length; i++) {
                Linkable thisButton = (Linkable) selected[i];
                if (!oldLink.equals(thisButton.getLink())) {
                    oldLink = null;
                    break;
                }
            }
        }
        // The product id is only passed to the dialog when every selected element is a store element
        boolean haveNonStoreTags=false;
        // The first element that is not a StoreElement sets the flag and ends the scan.
        for(int i = 0; i < selected.length; i++) {
            Linkable thisButton = (Linkable) selected[i];
            if (!(selected[i] instanceof StoreElement)) {
                haveNonStoreTags=true;
                break;
            }
        }

        // searches for a StoreProductElement in the parent hierarchy.
        ElementContainer targetElementContainer = getActiveElementContainer();
        // getAncestorOfClass climbs the Swing parent chain from the container and returns the
        // enclosing StoreProductElement, or null if there is none. The class object is loaded by
        // name once and cached in the static field.
        StoreProductElement storeProductElement = (StoreProductElement) javax.swing.SwingUtilities.getAncestorOfClass(
            storeProductElementClass == null? (storeProductElementClass = loadClass("com.yahoo.sitebuilder.elements.StoreProductElement")) : storeProductElementClass, (Component) targetElementContainer);

        OldLinkDialog dlg;
        if((storeProductElement != null) && !haveNonStoreTags) {
            dlg = new OldLinkDialog(ApplicationFrame.getInstance(), oldLink, storeProductElement.getProductId());
        }
        else {
            dlg = new OldLinkDialog(ApplicationFrame.getInstance(), oldLink, null);
        }
        dlg.setVisible(true);
        // A cancelled dialog returns before undo listening is stopped, so nothing is changed or
        // recorded.
        if(!dlg.getResult()) {
            return;
        }

        if(page != null) {
            page.stopUndoListening();
        }
        // The finally block restarts listening and adds the returned edit even if applying a link
        // throws.
        try {
            for(int i = 0; i < selected.length; i++) {
                Linkable linkable = (Linkable) selected[i];
                Link newLink = dlg.getSelectedLink();
                Link previousLink = linkable.getLink();
                if(linkable instanceof TextElement) {
                    // Edit mode is turned on for the attribute change and then turned off,
                    // whatever state the element was in before.
                    selected[i].setEditMode(true);
                    StyledDocument document = ((TextElement) selected[i]).getDocument();
                    setLinkForRange(document, newLink, 0, document.getLength());
                    selected[i].setEditMode(false);
                } else {
                    linkable.setLink(newLink);
                }
                if(page != null) {
                    page.getUndoManager().addEdit(new ChangeLinkEdit(linkable, previousLink, newLink));
                }
            }
        } finally {
            if(page != null) {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * original as its cause, so callers need no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(ex));
        }
    }
}
