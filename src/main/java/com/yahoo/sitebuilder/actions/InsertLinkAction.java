/*
 * Inserts, changes or removes a link on the active page through a dialog. actionPerformed first
 * inspects the selection to pick the element to act on, any link it already has and a default link
 * text. It then opens InsertLinkDialog, which reads those values and the shared chooser. The
 * dialog's preview label opens the chosen target, and its create and remove buttons check the
 * choice before passing it to processLink. processLink edits a picture's link, sets or clears a
 * link on a text range, or inserts a new centered text element, with each button wrapping that
 * call in stopUndoListening and startUndoListening.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.NewLinkChooser;
import com.yahoo.sitebuilder.NewLinkChooser.FileChooser;
import com.yahoo.sitebuilder.NewLinkChooser.HREFChooser;
import com.yahoo.sitebuilder.NewLinkChooser.HttpChooser;
import com.yahoo.sitebuilder.NewLinkChooser.MailtoChooser;
import com.yahoo.sitebuilder.NewLinkChooser.OtherChooser;
import com.yahoo.sitebuilder.NewLinkChooser.PageChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.undo.ChangeLinkEdit;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.LabelUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * This action is responsible for adding a new link to the page.
 */
public class InsertLinkAction extends AbstractElementContainerAction
{
    /**
     * Set by actionPerformed just before the dialog is built, because init reads it to enable or
     * disable the remove button; true only when an existing link was found.
     */
    private boolean clearLinkEnabled = false;
    /**
     * Written by the chooser listener and the remove button to track whether a link is currently
     * chosen.
     */
    private boolean showLinked = false;

    /**
     * Created anew by each dialog's init and read by the dialog's listeners; the outer class only
     * declares it so both share one instance.
     */
    protected NewLinkChooser chooser;
    /**
     * When non-null, init preselects this chooser type in the new chooser; this class never
     * assigns it.
     */
    protected String defaultChooserType;

    /**
     * The single TextElement or PictureElement being linked, or null when the link should become a
     * new text element; it chooses both the dialog layout and the processLink branch.
     */
    Element selectedElement;

    /**
     * Text offered in the dialog's link text field; reset to empty on every call to
     * setDefaultsFromSelectedElement.
     */
    String defaultText = "";
    /**
     * Link already present on the selection, or null; it seeds the chooser and enables the remove
     * button.
     */
    Link defaultLink = null;

    public InsertLinkAction(SiteBuilderWindow window, String name)
    {
        super(window, name);
    }

    /**
     * Expands pos to the maximal run of characters carrying an equal "TextElement.linkURL"
     * attribute, returning {start, end} with end exclusive, or null when the character at pos has
     * no link. Example: a link on characters 4 to 9 and pos 6 walks start back to 4 and end
     * forward to 10, giving {4, 10}.
     */
    private int[] getLinkRange(StyledDocument doc, int pos)
    {
        int[] ret = null;
        int start, end;
        // Math.max guards a negative pos, since getCharacterElement is asked for the character at
        // that offset.
        javax.swing.text.Element e = doc.getCharacterElement(Math.max(0, pos));
        Link link = (Link)e.getAttributes().getAttribute("TextElement.linkURL");

        if (link != null) {
            // Walks left while the previous character's link equals this one; stops at 0 or at the
            // first character with a different or absent link.
            for (start = pos; start > 0 && link.equals
                     (doc.getCharacterElement(start-1).getAttributes().
                      getAttribute("TextElement.linkURL"));
                 start--) {
            }
            // Starts one past pos because pos itself is already known to carry the link, and stops
            // at the document length.
            for (end = pos + 1; end < doc.getLength() && link.equals
                     (doc.getCharacterElement(end).getAttributes().
                      getAttribute("TextElement.linkURL"));
                 end++) {
            }
            ret = new int[] { start, end };
        }
        return ret;
    }

    /**
     * Applies selLink according to the kind of selectedElement, with a null selLink meaning
     * remove. Callers run it between page.stopUndoListening and startUndoListening; only the
     * picture branch adds its own ChangeLinkEdit and only the new-element branch adds an
     * InsertEdit.
     */
    protected final void processLink(final Page page,
            final String desc, final Link selLink)
    {
        if (selectedElement instanceof PictureElement)
        {
            // The old link is captured before setLink so the ChangeLinkEdit can restore it on
            // undo.
            Link oldlink = ((PictureElement)selectedElement).getLink();
            ((PictureElement)selectedElement).setLink(selLink);
            page.getUndoManager().addEdit(new ChangeLinkEdit((PictureElement)selectedElement,
                    oldlink, selLink));
        }
        else if (selectedElement instanceof TextElement)
        {
            final TextElement telement = (TextElement) selectedElement;

            // The text pane's selection is only used for editing once the element is in edit mode,
            // so it is switched on first.
            if(selectedElement.isEditMode() == false)
                selectedElement.setEditMode(true);

            // Captured before replaceSelection, since after replacement the new text occupies
            // startpos to startpos + desc.length().
            int startpos = telement.getTextPane().getSelectionStart();

            try {
                // The selection is replaced only when its text differs from desc, so unchanged
                // text keeps its existing character attributes.
                if (!desc.equals(telement.getDocument().getText(startpos,
                                        telement.getTextPane().getSelectionEnd()-startpos))) {
                    telement.getTextPane().replaceSelection(desc);
                }
            } catch (BadLocationException ble) {
                ble.printStackTrace();
                assert (false);
            }

            // Sets the link over exactly the span of desc, which after the replacement above is
            // what the selection holds.
            LinkAction.setLinkForRange(telement.getDocument(), selLink,
                    startpos, startpos + desc.length());

            if (selLink == null) { // remove the link, and reset the text color
                // Removing a link leaves the text in link color, so the color of the neighboring
                // text is applied to the same span instead.
                Color c = getForegroundAroundSelection(telement, desc);
                StyledDocument doc = telement.getTextPane().getStyledDocument();
                SimpleAttributeSet sas = new SimpleAttributeSet();
                sas.addAttribute(StyleConstants.ColorConstants.Foreground, c);
                doc.setCharacterAttributes(startpos, desc.length(), sas, false);
            }

            // Focus is requested later on the event thread so it lands after the dialog has closed
            // and released focus.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    telement.getTextPane().requestFocus();
                }
            });
        }
        else
        {
            // No single text or picture element was selected, so a new text element carrying desc
            // and the link is built in the page's default font and placed in the center of the
            // active container.
            Element newElement = Util.createTextElementLink(desc, selLink,
                    page.getDefaultFontFamily(), page.getDefaultFontSize());
            ElementContainer activeContainer = getActiveElementContainer();
            activeContainer.insertElementCentered(newElement);
            activeContainer.validateElementLocations();
            // The recorded position is read after validateElementLocations, so undo removes the
            // element from where it ended up.
            page.getUndoManager().addEdit(new InsertEdit(activeContainer,
                    new Element[]{newElement}, null,
                    new int[]{activeContainer.getElementPosition(newElement)}));
        }
    }

    /**
     * Picks the color for text just unlinked: the foreground of the character before the
     * selection, otherwise the character just after it, otherwise the element's selection
     * foreground. Example: with text of length 5 and the selection covering 0 to 5, neither
     * neighbor exists, so the third case applies.
     */
    private Color getForegroundAroundSelection(TextElement element, String desc)
    {
        Color c = null;
        JTextPane textPane = element.getTextPane();
        int selectStart = textPane.getSelectionStart();
        int selectEnd = textPane.getSelectionEnd();
        int len = element.getTextPane().getText().length();
        if (selectStart > 0) {
            StyledDocument doc = textPane.getStyledDocument();
            c = doc.getForeground(
                    doc.getCharacterElement(selectStart-1).getAttributes());
        } else if (selectEnd < len) {
            StyledDocument doc = textPane.getStyledDocument();
            c = doc.getForeground(
                    doc.getCharacterElement(selectEnd).getAttributes());
        } else {
            c = element.getSelectionForeground();
        }
        return c;
    }

    /**
     * Fills selectedElement, defaultLink and defaultText from the active container's selection
     * before the dialog opens. For text it also changes the text pane's selection to the span that
     * processLink will later replace.
     */
    protected void setDefaultsFromSelectedElement()
    {
        Element[] selection;

        selectedElement = null;
        defaultLink = null;
        defaultText = "";

        ElementContainer activeContainer = getActiveElementContainer();
        selection = activeContainer.getSelectedElements();

        // Only a selection of exactly one text or picture element is acted on; anything else,
        // including several elements, leads to a new text element.
        if(selection.length == 1 && ((selection[0] instanceof TextElement)
                || (selection[0] instanceof PictureElement)))
        {
            selectedElement = selection[0];
        }

        if (selectedElement instanceof TextElement)
        {
            final TextElement telement = (TextElement) selectedElement;

            int startpos, endpos;
            startpos = telement.getTextPane().getSelectionStart();
            endpos = telement.getTextPane().getSelectionEnd();

            // Outside edit mode the pane's selection is ignored and the search starts from the
            // first character.
            if(selectedElement.isEditMode() == false) {
                startpos = endpos = 0;
            }

            defaultLink = (Link)telement.getDocument().
                    getCharacterElement(startpos).getAttributes().getAttribute(
                            "TextElement.linkURL");

            // With a caret and no link under it, the first linked character from the caret onward
            // becomes the target, so one dialog can edit the next link in the text.
            if (startpos==endpos && defaultLink==null) {
                // point selection. search rest of the text
                for (int i=startpos; i < telement.getDocument().getLength(); i++) {
                    defaultLink = (Link)telement.getDocument().
                            getCharacterElement(i).getAttributes().getAttribute(
                                    "TextElement.linkURL");
                    if (defaultLink != null) {
                        // found something
                        startpos = endpos = i;
                        break;
                    }
                }
            }
            // A caret on a linked character is widened to the whole link run and that run
            // selected; the length check keeps getLinkRange off the position past the last
            // character.
            if (startpos != telement.getDocument().getLength() && defaultLink != null
                    && startpos==endpos) {
                // no selection
                int[] range = getLinkRange(telement.getDocument(), startpos);
                assert (range!=null);
                if (range != null) {
                    startpos = range[0];
                    endpos = range[1];
                    telement.getTextPane().select(startpos,endpos);
                }
            }

            // A real range supplies its text as the default link text.
            if (startpos!=endpos) {
                try {
                    defaultText = telement.getDocument().getText(
                            startpos,
                            endpos - startpos);
                }
                catch (BadLocationException ble) {
                    ble.printStackTrace();
                    assert (false);
                }
            } else if ( defaultLink==null && !selectedElement.isEditMode())
            {
                // point selection, point link w/no range, stretch link span to cover element
                try {
                    defaultText = telement.getDocument().getText(0, telement.getDocument().getLength());
                    telement.getTextPane().select(0, telement.getDocument().getLength());
                }
                catch (BadLocationException ble) {
                    ble.printStackTrace();
                    assert (false);
                }
            }
            // Example: "\n\nHello\nWorld" gives boi 2 and eos 7, so the text becomes "Hello" and
            // characters startpos + 2 to startpos + 7 are selected.
            if (defaultLink==null && defaultText!=null) {
                // no link: skip leading newlines and the display token, keep only the first line
                int eos, boi;
                for (boi = 0; boi < defaultText.length() && defaultText.charAt(boi)=='\n'; boi++);

                if (defaultText.indexOf("\ue000") == boi) { boi++; }

                for (eos = boi; eos < defaultText.length() && defaultText.charAt(eos)!='\n'; eos++);


                defaultText = defaultText.substring(boi, eos);
                telement.getTextPane().select(startpos + boi, startpos + eos);
            }
        }
        else if (selectedElement instanceof PictureElement)
        {
            // For a picture only the current link is taken; defaultText stays empty because a
            // picture link has no text.
            defaultLink = ((Linkable)selectedElement).getLink();
        }
    }

    /**
     * Gathers the defaults, enables the remove button only when a link already exists, and shows
     * the dialog, which performs any change itself from its buttons.
     */
    public void actionPerformed(ActionEvent e)
    {
        setDefaultsFromSelectedElement();

        if (defaultLink != null) {
            clearLinkEnabled = true;
        } else {
            clearLinkEnabled = false;
        }

        InsertLinkDialog dialog = new InsertLinkDialog(ApplicationFrame.getInstance(),defaultText, defaultLink);
        dialog.setVisible(true);

        // Only pictures get their selection toggled after the dialog; text elements receive focus
        // from processLink instead.
        if (selectedElement instanceof PictureElement) {
            selectedElement.setSelected(false);
            selectedElement.setSelected(true); // deselect and select the picture again
        }
    }

/**
 * This class is the dialog box that shows the user the actual link choosers.
 */
    private class InsertLinkDialog extends ModalDialog
    {
        /**
         * Created only when there is no selected element or it is a TextElement; every
         * setPreviewText call is guarded by that same condition, because setPreviewText reads this
         * field.
         */
        private JTextField linkTextField;
        /**
         * True while the preview shows " ..." after the text; it stops setPreviewText from
         * appending a second suffix in the near-limit case.
         */
        private boolean postfixedPreview = false;

        private LinkLabel preview;

        public InsertLinkDialog(Frame parent, String defaultText, Link defaultLink)
        {
            super(parent, Util.msg("link.dialog.title"));

            init(defaultText, defaultLink);
        }

        public InsertLinkDialog(Dialog parent, String defaultText, Link defaultLink)
        {
            super(parent, Util.msg("link.dialog.title"));

            init(defaultText, defaultLink);
        }

        /**
         * Builds every row in one GridBagLayout in order: chooser, optional text row, preview,
         * hint label, buttons. Several pack calls measure parts before their sizes are fixed.
         */
        private void init(String defaultText, Link defaultLink)
        {
            setResizable(false);
            Container pane = getContentPane();

            // --- UI ---

            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            // Initialize the link chooser
            chooser = new NewLinkChooser(Util.msg("link.dialog.link.type.label"),
                                        defaultLink, "", null, true);

            // Must run before the change listener is added, so preselecting a chooser type fires
            // no preview update.
            if (defaultChooserType!=null) {
                chooser.setSelectedChooser(defaultChooserType);
            }

             chooser.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The source is compared by identity with the chooser's link-type constant;
                    // switching type swaps the chooser's panel, so the dialog is repacked to its
                    // new size.
                    if ( e.getSource() == NewLinkChooser.CHANGED_LINK_TYPE_EVENT)
                        pack ();

                    if (chooser.getSelectedLink() == null) {
                        showLinked = false;
                    } else {
                        showLinked = true;
                    }

                    // Pictures show a thumbnail, not text, so only text and new-link cases refresh
                    // the preview text.
                    if (selectedElement==null || selectedElement instanceof TextElement) {
                        setPreviewText();
                    }
                }
             });

            c.gridwidth = GridBagConstraints.REMAINDER;      // end row
            c.insets = new Insets(0, 0, 0, 0); // external padding
            pane.add(chooser, c);

            if(selectedElement == null || selectedElement instanceof TextElement)
            {
                c.gridwidth = GridBagConstraints.RELATIVE;
                c.insets = new Insets(6, 6, 12, 6);
                // The label continues the chooser's step numbering; for example, if getCurrentStep
                // returns 2 the label reads "3. " followed by the text label.
                AdvancedLabel linkTextLabel = new
                        AdvancedLabel(chooser.getCurrentStep() + 1 + ". " + Util.msg("link.dialog.link.text.label"));
                pane.add(linkTextLabel, c);

                c.gridwidth = GridBagConstraints.REMAINDER;
                c.fill = GridBagConstraints.BOTH;

                linkTextField = new JTextField(defaultText);
                linkTextField.selectAll();
                linkTextField.getDocument().addDocumentListener(new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) { setPreviewText(); }
                    public void insertUpdate(DocumentEvent e) { setPreviewText(); }
                    public void removeUpdate(DocumentEvent e) { setPreviewText(); }
                });

                linkTextLabel.setLabelFor(linkTextField);
                pane.add(linkTextField, c);

                // Packing first gives the field a real height, which is then kept while its
                // minimum and preferred width are pinned to 100, so long default text does not
                // widen the dialog; fill BOTH can still stretch it.
                pack();
                linkTextField.setMinimumSize(new Dimension(100, linkTextField.getSize().height));
                linkTextField.setPreferredSize(linkTextField.getMinimumSize());
            }

            preview = new LinkLabel("")
            {
                public void paintComponent(Graphics gc)
                {
                    Graphics2D g2 = (Graphics2D) gc;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

                    super.paintComponent(g2);
                }
            };
            // Clicking the preview opens the chosen destination; no link means the required
            // message is shown instead.
            preview.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {

                        // Site pages are loaded on a background thread, since getPage may read
                        // from disk, and the preview is then opened on the event thread.
                        if (chooser.getSelectedChooser() instanceof PageChooser) {
                            if (chooser.getSelectedLink() == null) {
                                showHrefRequiredMessage();
                                return;
                            }

                            new Thread( ApplicationFrame.THREAD_GROUP, "InsertLink")
                            {
                                public void run()
                                {
                                    try {
                                        // The casts assume a page chooser's link holds an
                                        // AssetHREF whose asset is a PageAsset.
                                        final Page page  = ((PageAsset)((AssetHREF)chooser.getSelectedLink().getHREF()).getAsset()).getPage(true, false, InsertLinkDialog.this);
                                        final SiteBuilderPageWindow window = (SiteBuilderPageWindow)Util.getSiteBuilderWindow(InsertLinkDialog.this);

                                        // must get back on event dispatch thread
                                        SwingUtilities.invokeLater(new Runnable() {
                                          public void run()
                                          {
                                            PreviewAction.preview(window, page);
                                          }
                                        });
                                    } catch (IOException ioe) {
                                        JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                                Util.msg("link.href.malformed.page.message"),
                                                Util.msg("link.href.malformed.page.title"),
                                                JOptionPane.WARNING_MESSAGE);
                                    }
                                }
                            }.start();
                            return;
                        }

                        if (chooser.getSelectedLink() != null) {
                            // Non-page links go through java.net.URL, so a bad string reaches the
                            // MalformedURLException handler with a message for the chooser type.
                            URL url = new URL(chooser.getSelectedLink().getHREF().getLinkString(null));
                            Util.showDocument(url);
                        } else {
                            showHrefRequiredMessage();
                            return;
                        }

                    } catch (MalformedURLException mue) {
                        if (chooser.getSelectedChooser() instanceof HttpChooser) {
                            JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                Util.msg("link.href.malformed.url.message"),
                                Util.msg("link.href.malformed.url.title"),
                                JOptionPane.WARNING_MESSAGE);
                        } else if (chooser.getSelectedChooser() instanceof MailtoChooser) {
                            JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                Util.msg("link.href.malformed.mailto.message"),
                                Util.msg("link.href.malformed.mailto.title"),
                                JOptionPane.WARNING_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                Util.msg("link.href.malformed.other.message"),
                                Util.msg("link.href.malformed.other.title"),
                                JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (IOException ioe) {
                            JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                Util.msg("link.href.malformed.page.message"),
                                Util.msg("link.href.malformed.page.title"),
                                JOptionPane.WARNING_MESSAGE);
                    } catch (ClassCastException cce) {
                        JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                Util.msg("link.href.malformed.page.message"),
                                Util.msg("link.href.malformed.page.title"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            });

            JPanel previewPane = new JPanel(new FlowLayout());
            previewPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 3, 0, 0), BorderFactory.createTitledBorder(
                Util.msg("link.dialog.preview.label"))));
            previewPane.add(preview);

            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 0, 3);
            pane.add(previewPane, c);

            // give the empty preview a fixed height
            if (defaultText.equals("") && (selectedElement==null || selectedElement instanceof TextElement))
            {
                preview.setMinimumSize(new Dimension(preview.getPreferredSize().width, 19));
                preview.setPreferredSize(preview.getMinimumSize());
            }

            // The preview font copies the selected text's font so the preview matches what the
            // link will look like.
            if(selectedElement != null && selectedElement instanceof TextElement)
            {
                TextElement te = (TextElement)selectedElement;
                String family = te.getSelectionFontFamily();
                Font previewFont = null;

                if(family != null)
                {
                    int size = te.getSelectionFontSize();

                    // A negative size from getSelectionFontSize falls back to the size of the
                    // element's default text font.
                    if(size < 0)
                        size = te.getDefaultTextFont().getSize();

                    int style = Font.PLAIN;

                    // Bold and italic combine into one style; for example, both set gives
                    // Font.BOLD | Font.ITALIC.
                    if(te.getSelectionBold() && te.getSelectionItalic())
                        style = Font.BOLD | Font.ITALIC;
                    else if(te.getSelectionBold())
                        style = Font.BOLD;
                    else if(te.getSelectionItalic())
                        style = Font.ITALIC;

                    previewFont = new Font(family, style, size);
                    preview.setFont(previewFont);
                }
                else
                {
                    // Not notified of font change, use font @ caret
                    Font f = te.getTextPane().getStyledDocument().getFont(te.getTextPane().getInputAttributes());
                    Color color = te.getTextPane().getStyledDocument().getForeground(te.getTextPane().getInputAttributes());
                    preview.setFont(f);
                 }
                // With no default text the preview stays empty until the user types, which keeps
                // the fixed height set above.
                if (!defaultText.equals(""))
                    setPreviewText();
            }
            else if(selectedElement != null && selectedElement instanceof PictureElement)
            {
                // Packing first makes getWidth reflect the laid-out dialog, so the thumbnail is at
                // most 30 pixels narrower than the dialog and at most 100 pixels tall.
                pack();
                Image img = ((PictureElement)selectedElement).getImage();
                img = Util.createThumbnail(img, this.getWidth()-30, 100);
                preview.setIcon(new ImageIcon(img));
            }
            else
            {
                // With no element selected the new link will be a new text element, so the active
                // page's text font is used.
                preview.setFont(ApplicationFrame.getInstance().getActivePage().getTextFont());
            }

            // After packing, the preview pane's size is frozen, so the pack in setPreviewText does
            // not resize the pane as the text changes.
            pack();
            previewPane.setMinimumSize(previewPane.getSize());
            previewPane.setPreferredSize(previewPane.getMinimumSize());

            // Caps the preview's width at 100 pixels less than the dialog width, at its current
            // preferred height.
            preview.setMaximumSize(new Dimension(getWidth()-100, preview.getPreferredSize().height));

            AdvancedLabel clickPreviewLabel = new
                AdvancedLabel(Util.msg("link.dialog.click.preview.label"), SwingConstants.RIGHT)
            {
                // Overriding setUI re-applies the italic font, two points smaller than the base
                // preference size, and the other settings whenever a look and feel installs its
                // UI, which would otherwise reset them.
                public void setUI(LabelUI ui)
                {
                    super.setUI(ui);
                    setFont(new FontUIResource(
                        Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
                        Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
                        Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
                    setForeground(Color.BLACK);
                    setAntialiased(true);
                    setMaximumSize(getPreferredSize());
                    setOpaque(true);
                }
            };

            c.insets = new Insets(0, 0, 6, 12);
            c.anchor = GridBagConstraints.EAST;
            pane.add(clickPreviewLabel, c);

            // --- Button Panel ---
            c.insets = new Insets(6, 6, 3, 6);

            // The localized label supplies both the button text and its mnemonic and its position.
            LabelInfo labelInfo = LabelInfo.parse(Util.msg("link.dialog.remove.button.label"));
            JButton clearLink = new JButton(labelInfo.getText());
            clearLink.setMnemonic(labelInfo.getMnemonic());
            clearLink.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

            c.insets = new Insets(0, 0, 0, 9);
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            // Remove clears the chooser and unlinks the target by passing a null link to
            // processLink; for text the field's text is kept and reapplied with the neighboring
            // color.
            clearLink.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    chooser.clearSelectedHREF();
                    showLinked = false;

                    final Page page = getActivePage();
                    page.stopUndoListening();

                    try
                    {
                        if(selectedElement != null && selectedElement instanceof TextElement)
                            processLink(page, linkTextField.getText(), null);
                        else
                            processLink(page, "", null);

                        InsertLinkDialog.this.dispose();
                    }
                    finally
                    {
                        // Runs even when processLink throws, so undo listening always restarts and
                        // the changes collected since stopUndoListening are added as one undo
                        // entry.
                        page.getUndoManager().addEdit(page.startUndoListening());
                    }
                }
            });

            // Set here rather than in the listener, so with no existing link the button is
            // disabled for the dialog's whole life.
            clearLink.setEnabled(clearLinkEnabled);

            OKCancelButtonPanel buttons = new OKCancelButtonPanel(this,
                new ActionListener()
                {
                    // Checks the choice in order: a local destination must be an existing file if
                    // it comes from the file chooser, and the user must confirm the local link;
                    // then a link must be chosen; then web and mail links must parse as URLs. Each
                    // failure returns with the dialog still open.
                    public void actionPerformed(ActionEvent e)
                    {
                        final Page page = getActivePage();
                        page.stopUndoListening();

                        try
                        {
                            HREFChooser hrefChooser = chooser.getSelectedChooser();

                            if( chooser.isSelectedHREFLocal() ) {
                                if (hrefChooser instanceof FileChooser
                                        && (((FileChooser)hrefChooser).getSelectedFile() == null
                                        || ! ((FileChooser)hrefChooser).getSelectedFile().exists())) {
                                    JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                            Util.msg("link.file.not.exist.message"),
                                            Util.msg("warning"),
                                            JOptionPane.WARNING_MESSAGE);
                                    return;
                                }
                                // Any answer other than OK, including closing the prompt, aborts
                                // the insert.
                                int confirm = JOptionPane.showConfirmDialog(
                                        InsertLinkDialog.this,
                                        Util.msg("link.local.file.message"),
                                        Util.msg("warning"),
                                        JOptionPane.OK_CANCEL_OPTION);
                                if (confirm != JOptionPane.OK_OPTION) {
                                    return;
                                }
                            }

                            if (chooser.getSelectedLink() == null) {
                                showHrefRequiredMessage();
                                return;
                            }

                            try {
                                String selURLStr = chooser.getSelectedLink().getHREF().getLinkString(null);
                                // The URL is built only so a MalformedURLException can be caught;
                                // for choosers other than web and mail, a bad string is let
                                // through.
                                URL selURL = new URL(selURLStr);
                            } catch (MalformedURLException mure) {
                                // malformed web or mail link: prompt
                                if (hrefChooser instanceof HttpChooser) {
                                    JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                            Util.msg("link.href.malformed.url.message"),
                                            Util.msg("link.href.malformed.url.title"),
                                            JOptionPane.WARNING_MESSAGE);
                                    return;
                                } else if (hrefChooser instanceof MailtoChooser) {
                                    JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                            Util.msg("link.href.malformed.mailto.message"),
                                            Util.msg("link.href.malformed.mailto.title"),
                                            JOptionPane.WARNING_MESSAGE);
                                    return;
                                }
                            }

                            // A picture takes the link with no text; text and new elements require
                            // non-empty link text.
                            if(selectedElement != null && !(selectedElement instanceof TextElement))
                            {
                                processLink(page, "", chooser.getSelectedLink());
                                InsertLinkDialog.this.dispose();
                            }
                            else
                            {
                                String link_text = linkTextField.getText();
                                if (link_text.length()>0) {
                                    processLink(page, linkTextField.getText(), chooser.getSelectedLink());
                                    InsertLinkDialog.this.dispose();
                                } else {
                                    // With empty text, a warning is shown and the dialog stays
                                    // open with nothing changed.
                                    JOptionPane.showMessageDialog(InsertLinkDialog.this,
                                            Util.msg("link.text.required.message"),
                                            Util.msg("link.text.required.title"),
                                            JOptionPane.WARNING_MESSAGE);
                                }
                            }
                        }
                        finally
                        {
                            // Also runs on each early return above, so undo listening is always
                            // restarted after being stopped.
                            page.getUndoManager().addEdit(page.startUndoListening());
                        }
                    }
                },
                "context.link.dialog");

            // The remove button is inserted at index 1 of the button panel, and the OK button is
            // relabelled as the create button.
            buttons.addButton(clearLink, 1);
            buttons.getOKButton().setText(Util.msg("link.dialog.create.button.label"));

            c.insets = new Insets(12, 3, 3, 3);

            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.SOUTH;
            c.weighty = 1.0;
            c.gridheight = GridBagConstraints.REMAINDER;
            pane.add(buttons, c);

            // Initial focus goes to the chooser, not the text field.
            chooser.requestFocus();
        }

        /**
         * Shows the "destination required" warning naming the destination kind of the selected
         * chooser; the other chooser has its own message, and an unknown type gets an empty
         * message.
         */
        final void showHrefRequiredMessage()
        {
            String message = null;

            HREFChooser hrefChooser = chooser.getSelectedChooser();

            if (hrefChooser instanceof HttpChooser) {
                message = Util.msg("link.href.required.message",
                                    new Object[]{Util.msg("link.href.destination.url")});
            } else if (hrefChooser instanceof MailtoChooser) {
                message = Util.msg("link.href.required.message",
                                    new Object[]{Util.msg("link.href.destination.mailto")});
            } else if (hrefChooser instanceof PageChooser) {
                message = Util.msg("link.href.required.message",
                                    new Object[]{Util.msg("link.href.destination.page")});
            } else if (hrefChooser instanceof FileChooser) {
                message = Util.msg("link.href.required.message",
                                    new Object[]{Util.msg("link.href.destination.file")});
            } else if (hrefChooser instanceof OtherChooser) {
                message = Util.msg("link.href.required.other.message");
            } else {
                message = "";
            }

            JOptionPane.showMessageDialog( this, message,
                    Util.msg("link.href.required.title"), JOptionPane.WARNING_MESSAGE);

        }

        /**
         * Shows the link text in the preview, cut off with " ..." when wider than 350 pixels.
         */
        public final void setPreviewText()
        {
            FontMetrics metric = preview.getFontMetrics(preview.getFont());
            int width = metric.stringWidth(linkTextField.getText());

            if(width < 350)
            {
                preview.setText(linkTextField.getText());
                postfixedPreview = false;
            }
            else if((width - metric.getMaxAdvance()) >= 350)
            {
                int i = 0;
                char[] text = linkTextField.getText().toCharArray();
                width = 0;

                for(i = 0; i < text.length && width < 350; i++)
                    width += metric.charWidth(text[i]);

                preview.setText(linkTextField.getText().substring(0, i-1) + " ...");
                postfixedPreview = true;
            }
            else if(!postfixedPreview)
            {
                preview.setText(linkTextField.getText() + " ...");
                postfixedPreview = true;
            }

            // Non-empty text lets the preview size itself again; empty text freezes its current
            // height so the pane does not collapse.
            if(!linkTextField.getText().equals(""))
            {
                preview.setMinimumSize(null);
                preview.setPreferredSize(null);
            }
            else
            {
                preview.setMinimumSize(new Dimension(preview.getPreferredSize().width, preview.getHeight()));
                preview.setPreferredSize(preview.getMinimumSize());
            }

            // Repacks so the dialog follows the preview's new size.
            pack();
        }
    }
}
