/*
 * Lets the user place raw HTML on a page as a text element whose content is stored and published
 * unchanged, apart from substitutions made in preview. Inserting it opens a modal editor dialog,
 * and cancelling that first dialog removes the element again. Confirming replaces the text while
 * undo listening is paused, then records a single HTMLEdit. createGlassPane builds a translucent
 * overlay labelled with the element's display name. publish wraps the text in begin/end marker
 * comments, plus name markers when the element is named.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.undo.HTMLEdit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Element holding raw HTML code that is published as entered.
 */
public class HTMLCodeElement extends TextElement
{
    public HTMLCodeElement() {
		fixSize = false;
        setOverlappable(false);
    }

    protected JComponent createGlassPane() {
        JPanel result =
            new JPanel(new GridBagLayout()) {
                // The panel is non-opaque, so its semi-transparent background (alpha 160 of 255)
                // is filled by hand before the label is painted, giving a tinted overlay.
                public void paint(Graphics g) {
                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paint(g);
                }
            };
        JLabel label = new JLabel(getDisplayName());
        label.setBackground(new Color(192, 192, 255));
        label.setOpaque(true);
        label.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(0, 2, 0, 1)));
        result.add(label, new GridBagConstraints());
        result.setOpaque(false);
        result.setBackground(new Color(192, 192, 255, 160));
        return result;
    }

    public String getElementType() {
        return "HTML";
    }

    public void setEmptyAppearance(boolean empty) {
        // Always passes false, so the element never takes the empty appearance, whatever the
        // caller asks.
        super.setEmptyAppearance(false);
    }

    public void initialInsert() {
        // A cancelled first edit removes the element from its parent right after insertion.
        if (!showPropertiesDialog()) {
            getParent().remove(this);
        }
    }

    public Dimension getMinimumSize() {
        Insets i = getInsets();
        // The minimum is 4 pixels of content plus the insets; for example, insets of 1 on each
        // side give 6 x 6.
        return new Dimension(4 + i.left + i.right, 4 + i.top + i.bottom);
    }
    
    public String getText(PublishContext context) {
        // Ignores the publish context and returns the text pane's contents unchanged; setText
        // likewise ignores the base URL.
        return textPane.getText();
    }
    
    public void setText(String html, URL base) {
        textPane.setText(html);
    }

    private class HTMLDialog extends ModalDialog
    {
        /**
         * Set only by the OK action and false otherwise, which showPropertiesDialog treats as a
         * cancel.
         */
        boolean result;
        JTextArea textArea;
        
        public HTMLDialog() {
            super(ApplicationFrame.getInstance(), Util.msg("html.code.dialog.title"));
            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            JLabel message = new JLabel(Util.msg("html.code.dialog.message"));
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(6, 6, 6, 6);
            pane.add(message, c);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.EAST;
            pane.add(Util.createToolBar(ApplicationFrame.getInstance(),
                "textComponent.toolbar", null), c);
            
            // The editor starts from the element's current getText() value.
            textArea = new JTextArea(HTMLCodeElement.this.getText());
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            Util.attachPopupMenu(ApplicationFrame.getInstance(),
                "menu.context.textComponent.actions", textArea);
            
            c.weightx = c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.setMinimumSize(new Dimension(350, 250));
            scrollPane.setPreferredSize(scrollPane.getMinimumSize());
            pane.add(scrollPane, c);
            
            OKCancelButtonPanel buttons = new OKCancelButtonPanel(this,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        result = true;
                        dispose();
                    }
                }, "context.html.code.dialog");
            
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = Util.getButtonAlignment();
            pane.add(buttons, c);
        }
        
        public void setVisible(boolean visible) {
            if (visible) {
                // THIS HAS TO BE BEFORE super.setVisible() WHICH BLOCKS!
                textArea.requestFocus();
            }
            super.setVisible(visible);
        }
    }

    public boolean showPropertiesDialog() {
        HTMLDialog dialog = new HTMLDialog();
        // The modal dialog blocks here until it closes, so result and the text area are read only
        // after the user has finished.
        dialog.setVisible(true);
        if (dialog.result) {
            String oldHTML = getText();
            String newHTML = dialog.textArea.getText();
            // Undo listening is paused so the text change is recorded only as the single HTMLEdit
            // below. The finally block restores listening even if setText throws.
            getPage().stopUndoListening();
            try {
                setText(newHTML);
            } finally {
                getPage().startUndoListening();
            }
            getPage().getUndoManager().addEdit(
                new HTMLEdit(this, oldHTML, newHTML));
        }
        return dialog.result;
    }
    
    protected void textUpdated() {
        // do not sniff HTML code
    }
    
    protected String getPopupMenuKey() {
        return "menu.context.htmlCode.actions";
    }
    
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        setText(((HTMLCodeElement) src).getText());
    }

    public void publish(PublishContext context, PrintWriter out) {
        // Name markers wrap the html markers only when the element has a name.
        if (getName() != null) {
            out.print("<!--\u0024name " + getName() + "\u0024-->");
        }
        out.print("<!--\u0024begin html\u0024-->");
        String text = getText(context);
        // In preview only, matching comment blocks are replaced with localized notices. Both
        // patterns work within lines, since . does not match line breaks, so the counter block is
        // replaced only when it spans exactly three lines.
        if (context.isPreview()) {
            text = text.replaceAll("<!--#.*-->", Util.msg("html.code.publish.required"));
            text = text.replaceAll("<!-- begin geo counter -->\n.*\n<!-- end geo counter -->", Util.msg("html.code.publish.required.counter"));
        }
        out.print(text);
        out.print("<!--\u0024end html\u0024-->");
        if (getName() != null) {
            out.print("<!--\u0024end name\u0024-->");
        }
    }
}
