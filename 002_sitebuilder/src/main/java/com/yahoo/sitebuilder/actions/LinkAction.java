/*
 * Sets or removes a link on the selected element after asking for an address in a link dialog.
 * Non-text linkable elements get the new HREF directly, together with a ChangeLinkEdit. Text
 * elements go through an inner styled-text action that stores the HREF as the
 * "TextElement.linkURL" character attribute, over a range found by getLinkRange and written by
 * setHREFForRange.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.LinkDialog;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.ChangeLinkEdit;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class LinkAction extends AbstractLinkableAction {
    /**
     * Works on the first selected element of the active page, which must be a TextElement;
     * actionPerformed below delegates here only in that case.
     */
    private Action textLinkAction = new StyledEditorKit.StyledTextAction("link") {
        public void actionPerformed(ActionEvent evt) {
            Page page = ApplicationFrame.getInstance().getActivePage();

            TextElement originalElement = (TextElement)page.getSelectedElements()[0];

            HREF oldhref = originalElement.getSelectionHREF();
            LinkDialog dialog = new LinkDialog(ApplicationFrame.getInstance(), oldhref);

            dialog.setVisible(true);

            // Nothing changes when the dialog closes without a result.
            if (dialog.getResult()) {
                page.stopUndoListening();

                try {
                    HREF href = dialog.getSelectedHREF();

                    JTextPane pane = originalElement.getTextPane();
                    getStyledEditorKit(pane);
                    StyledDocument doc = getStyledDocument(pane);

                    // An element not being edited is put into edit mode with all its text
                    // selected, so that the link covers its entire text.
                    boolean inEditMode = originalElement.isEditMode();

                    if (!inEditMode) {
                        originalElement.setEditMode(true);
                        originalElement.selectAll();
                    }

                    // now, if any text is currently selected, link dialog will set new link
                    // address for that exact text selection only;
                    // otherwise, link dialog will use the entire word under caret position.

                    int selectionStart = pane.getSelectionStart();
                    int selectionEnd   = pane.getSelectionEnd();

                    if (selectionStart == selectionEnd) {
                        int[] range = getLinkRange(doc, selectionStart);
                        setHREFForRange(doc, href, range[0], range[1]);
                    }
                    else {
                        setHREFForRange(doc, href, selectionStart, selectionEnd);
                    }

                    if (!inEditMode) {
                        originalElement.setEditMode(false);
                        originalElement.selectNone();
                    }

                    // The input attributes decide how text typed next is styled, so a new link
                    // carries on into typing and a removed link stops there.
                    MutableAttributeSet attrs = ((StyledEditorKit)pane.getEditorKit()).getInputAttributes();

                    if (href != null) {
                        attrs.addAttribute("TextElement.linkURL", href);
                    }
                    else {
                        attrs.removeAttribute("TextElement.linkURL");
                    }

                    originalElement.setEditMode(inEditMode);
                } finally {
                    // This sits in finally, so undo listening resumes and an edit is recorded even
                    // if setting the link throws.
                    page.getUndoManager().addEdit(page.startUndoListening());
                }
            }
        }
    };

    /**
     * Returns start and end, with end exclusive. If the character before pos has a link, the range
     * is the run of characters around pos with an equal HREF; otherwise it is the run of unlinked
     * characters above space. For example, with "go to site" and pos 7, start moves back to 6 and
     * end moves on to 10, giving 6 to 10.
     */
    private int[] getLinkRange(StyledDocument doc, int pos) {
        int start;
        int end;

        // Reads the character before pos because a caret at the end of a link sits just past it;
        // at pos 0 the first character is read instead.
        Element elem = doc.getCharacterElement(Math.max(0, pos - 1));

        HREF href = (HREF)elem.getAttributes().getAttribute("TextElement.linkURL");

        if (href != null) {
            start = pos;

            while ((start > 0) && (href.equals(doc.getCharacterElement(start - 1).getAttributes().getAttribute("TextElement.linkURL")))) {
                start--;
            }

            // The character at pos is included only when it carries the same link.
            end = pos;

            while ((end < doc.getLength()) && (href.equals(doc.getCharacterElement(end).getAttributes().getAttribute("TextElement.linkURL")))) {
                end++;
            }

            return new int[] { start, end };
        }
        else {
            try {
                String s = doc.getText(0, doc.getLength());

                start = pos;

                // Spaces, tabs, line breaks and other characters at or below space end the word,
                // and so does a character that already has a link, so an unlinked word never grows
                // into a neighbouring link.
                while ((start > 0) &&
                       (s.charAt(start - 1) > ' ') &&
                       (doc.getCharacterElement(start - 1).getAttributes().getAttribute("TextElement.linkURL") == null)) {
                    start--;
                }

                end = pos;

                while ((end < doc.getLength()) &&
                       (s.charAt(end) > ' ') &&
                       (doc.getCharacterElement(end).getAttributes().getAttribute("TextElement.linkURL") == null)) {
                    end++;
                }

                return new int[] { start, end };
            }
            catch (BadLocationException e) {
                // An empty range at 0 makes setHREFForRange change nothing.
                return new int[] { 0, 0 };
            }
        }
    }

    /**
     * Walks the character runs that overlap start to end and rewrites each overlap with a copy of
     * the run's own attributes plus or minus the link, so other styling in the run survives.
     * Setting a link also sets the foreground to the page's text color.
     */
    private void setHREFForRange(StyledDocument doc, HREF href, int start, int end) {
        start = Math.max(0, start);
        end   = Math.min(doc.getLength(), end);

        Element elem = doc.getCharacterElement(start);

        while (end > elem.getStartOffset()) {
            SimpleAttributeSet attrs = new SimpleAttributeSet(elem.getAttributes());

            if (href != null) {
                attrs.addAttribute(StyleConstants.Foreground, ApplicationFrame.getInstance().getActivePage().getTextColor());
                attrs.addAttribute("TextElement.linkURL", href);
            }
            else {
                attrs.removeAttribute("TextElement.linkURL");
            }

            // A run may begin before start or end after end, so each write is trimmed to the
            // overlap; for example, a run from 0 to 10 with a range from 4 to 7 writes 3
            // characters at offset 4.
            int pos = Math.max(start, elem.getStartOffset());

            doc.setCharacterAttributes(pos, Math.min(end, elem.getEndOffset()) - pos, attrs, true);

            // The next run starts at this run's end offset; the loop stops once a run starts at or
            // after end, so an empty range changes nothing.
            elem = doc.getCharacterElement(elem.getEndOffset());
        }
    }

    public LinkAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    /**
     * The first selected element is cast to Linkable. For a non-text element, the old and new HREF
     * go into a ChangeLinkEdit for undo.
     */
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();

        Linkable originalElement = (Linkable)page.getSelectedElements()[0];

        if (originalElement instanceof TextElement) {
            textLinkAction.actionPerformed(e);
        }
        else {
            HREF oldhref = originalElement.getHREF();
            LinkDialog dialog = new LinkDialog(ApplicationFrame.getInstance(), oldhref);

            dialog.setVisible(true);

            if (dialog.getResult()) {
                HREF newhref = dialog.getSelectedHREF();

                originalElement.setHREF(newhref);

                page.getUndoManager().addEdit(new ChangeLinkEdit(originalElement, oldhref, newhref));
            }
        }
    }
}
