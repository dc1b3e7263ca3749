/*
 * Lets the user pick a link by kind: a site page, a file, a web address, a mail address, any other
 * text, or no link at all. Each kind is a Chooser that is also a component. The combo box holds
 * the choosers themselves and shows their toString labels, and its item listener swaps the
 * selected one into the panel beside the box. The outer getters ask only the selected chooser, so
 * text typed into a hidden kind is ignored. On construction the choosers are asked in turn whether
 * a default HREF is theirs, and the first that accepts it is selected and filled.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

public class LinkChooser extends JPanel {
    /**
     * Values for defaultType; only FILE_CHOOSER and HTTP_CHOOSER change the selection, because the
     * page chooser is already first and is selected by default.
     */
    public static final String PAGE_CHOOSER = "pageChooser";
    public static final String FILE_CHOOSER = "fileChooser";
    public static final String HTTP_CHOOSER = "httpChooser";

    protected JComboBox typeBox;
    /**
     * Target window of the default link, passed unchanged into getSelectedLink; null when the
     * chooser is built from an HREF alone.
     */
    private String target;

    public LinkChooser(HREF defaultValue) {
        this(defaultValue, "");
    }

    public LinkChooser(HREF defaultValue, String defaultType) {
        setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();

        final JPanel chooserPanel = new JPanel(new BorderLayout());
        // The order matters: the constructor tests isHREFMine in this order and picks indexes 1
        // and 2 for the file and web kinds.
        final Chooser[] choosers = createChoosers();
        typeBox = new JComboBox(choosers);
        typeBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The panel holds exactly one chooser at index 0, first added below, so
                    // removing index 0 takes out the old one before the new one goes in.
                    chooserPanel.remove(chooserPanel.getComponent(0));
                    chooserPanel.add((Component)e.getItem(), BorderLayout.CENTER);
                    chooserPanel.revalidate();
                    chooserPanel.repaint();
                }
            }
        });
        add(typeBox, c);
        
        c.insets = new Insets(0, 5, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        // A width of 180 and the combo box's height are fixed, so switching between choosers of
        // different sizes does not resize the row.
        chooserPanel.setMinimumSize(new Dimension(180, typeBox.getPreferredSize().height));
        chooserPanel.setPreferredSize(chooserPanel.getMinimumSize());
        chooserPanel.add((Component)typeBox.getSelectedItem(), BorderLayout.CENTER);
        add(chooserPanel, c);

        if (defaultValue != null) {
            for(int i = 0; i < choosers.length; i++) {
                if (choosers[i].isHREFMine(defaultValue)) {
                    // Selecting first fires the item listener, which shows this chooser before it
                    // is filled.
                    typeBox.setSelectedItem(choosers[i]);
                    choosers[i].setSelectedHREF(defaultValue);
                    return;
                }
            }
        } else if (defaultType != null && defaultType.length() > 0) {
            if (defaultType.equals(FILE_CHOOSER)) {
                typeBox.setSelectedItem(choosers[1]);
            } else if (defaultType.equals(HTTP_CHOOSER)) {
                typeBox.setSelectedItem(choosers[2]);
            }
        }
    }

    /**
     * A chooser for a link and its target window, with a label in front of the kind of link. The
     * target of the default link is kept; the product id is not used.
     */
    public LinkChooser(String label, Link defaultValue) {
        this(label, defaultValue, "", null);
    }

    public LinkChooser(String label, Link defaultValue, String defaultType, String productId) {
        // The HREF decides which chooser is shown; the target is kept aside because no chooser
        // edits it.
        this(defaultValue != null ? defaultValue.getHREF() : null, defaultType);
        target = (defaultValue != null) ? defaultValue.getTarget() : null;
        if (label != null && label.length() > 0) {
            JLabel typeLabel = new JLabel(label);
            typeLabel.setLabelFor(typeBox);
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 0, 5);
            // Index 0 puts the label in front of the combo box in the grid row.
            add(typeLabel, c, 0);
        }
    }

    /**
     * The kinds of link offered, in the order the constructor tries them on the default.
     */
    protected Chooser[] createChoosers() {
        return new Chooser[] {
            new PageChooser(),
            new FileChooser(),
            new HttpChooser(),
            new MailtoChooser(),
            new OtherChooser(),
            new NowhereChooser(),
        };
    }

    /**
     * The chosen link with the target of the default link, or null for no link.
     */
    public Link getSelectedLink() {
        HREF href = getSelectedHREF();
        return (href != null) ? new Link(href, target) : null;
    }

    /**
     * Gives the selected chooser focus.
     */
    public void requestFocus() {
        ((Component)typeBox.getSelectedItem()).requestFocus();
    }

    /**
     * Answers for the chooser currently shown.
     */
    public boolean isSelectedHREFLocal() {
        return ((Chooser)typeBox.getSelectedItem()).isSelectedHREFLocal();
    }
    
    public HREF getSelectedHREF() {
        return ((Chooser)typeBox.getSelectedItem()).getSelectedHREF();
    }

    /**
     * Each implementation is also a Component; the outer class casts it to one to show it and give
     * it focus.
     */
    public static interface Chooser {
        public boolean isHREFMine(HREF href);
        public boolean isSelectedHREFLocal();
        public HREF getSelectedHREF();
        public void setSelectedHREF(HREF href);
    }

    /**
     * Reuses the file text field and browse button, but also claims page assets and local .html
     * paths, and adds a preview and an html filter to the dialog.
     */
    public static class PageChooser extends FileChooser {
        public boolean isHREFMine(HREF href) {
            if (href != null) {
                // A page asset belongs here whatever its link string is.
                if (href instanceof AssetHREF && ((AssetHREF)href).getAsset() instanceof PageAsset) {
                    return true;
                }
                String s = href.getLinkString(PublishContext.createLocalContext());
                // Otherwise a string ending in .html with no colon, such as "news/today.html",
                // counts as a page, while a colon marks a scheme link and rejects it.
                return s.endsWith(".html") && s.indexOf(":") == -1;
            }
            return false;
        }

        protected JFileChooser createFileChooser() {
            JFileChooser chooser = super.createFileChooser();
            chooser.setAccessory(new PagePreview(chooser, Util.msg("preview"), Util.msg("loading")));
            chooser.addChoosableFileFilter(ExtensionFilter.getFilter("html"));
            return chooser;
        }
        
        public String toString() {
            return Util.msg("link.page");
        }
    }

    public static class FileChooser extends JPanel implements Chooser {
        private JTextField textField;

        public FileChooser() {
            super(new GridBagLayout());
        
            GridBagConstraints c = new GridBagConstraints();
        
            c.insets = new Insets(0, 0, 0, 3);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(textField = new JTextField(), c);

            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 0;
            JButton chooseButton = new JButton(Util.msg("browse"));
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JFileChooser chooser = createFileChooser();
                    // The dialog is parented to the enclosing Dialog, if there is one.
                    if (chooser.showOpenDialog((Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, FileChooser.this)) == JFileChooser.APPROVE_OPTION) {
                        try {
                            // A path inside the active site's folder becomes site-relative with
                            // forward slashes, and any other path stays absolute; with site folder
                            // C:\site and selection C:\site\img\a.gif the field gets img/a.gif.
                            String relative = chooser.getSelectedFile().getCanonicalPath();
                            String localPath = ApplicationFrame.getInstance().getActiveSite().getLocalPath().getCanonicalPath();
                            // The trailing separator keeps a sibling folder such as C:\site2 from
                            // matching the prefix C:\site.
                            if (!localPath.endsWith(File.separator)) {
                                localPath = localPath + File.separator;
                            }
                            if (relative.startsWith(localPath)) {
                                relative = Util.changestr(File.separator, relative.substring(localPath.length()), "/");
                            }
                            textField.setText(relative);
                            // The remembered folder becomes the start of the next dialog when the
                            // field is empty.
                            setDefaultPath(chooser.getSelectedFile().getParentFile());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            chooseButton.setMargin(new Insets(0, 3, 0, 3));
            add(chooseButton, c);
        }

        /**
         * The text field and button follow the chooser.
         */
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setEnabled(enabled);
            }
        }

        /**
         * Falls back to the site folder when the stored preference is unset or no longer exists.
         */
        protected File getDefaultPath() {
            File path = Preferences.getFile(Preferences.KEY_FILE_PATH);
            if (path == null || !path.exists()) {
                path = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
            }
            return path;
        }
        
        protected void setDefaultPath(File file) {
            Preferences.setFile(Preferences.KEY_FILE_PATH, file);
        }
        
        protected JFileChooser createFileChooser()
        {
            File selectedFile = getSelectedFile();
            // The dialog starts at the current entry if there is one, else at the default path.
            return new SiteBuilderFileChooser(selectedFile != null ? selectedFile : getDefaultPath());
        }        

        public void addDocumentListener(DocumentListener listener) {
            textField.getDocument().addDocumentListener(listener);
        }

        public void setEditable(boolean editable) {
            textField.setEditable(editable);
        }

        /**
         * A JTextArea with the given columns is measured only for its width, and the field keeps
         * its own height.
         */
        public void setColumns(int columns) {
            JTextArea dummy = new JTextArea();
            dummy.setColumns(columns);
            textField.setPreferredSize(new Dimension(dummy.getPreferredSize().width, textField.getPreferredSize().height));
            textField.setMinimumSize(textField.getPreferredSize());
        }

        public boolean isSelectedHREFLocal()
        {
            // Entries are read as site paths with a leading slash, so "img/a.gif" is looked up as
            // "/img/a.gif"; an entry naming no site asset counts as local, and an empty one does
            // not.
            String entry = textField.getText().trim();
            if (entry.length() > 0) {
                if (!entry.startsWith("/")) {
                    entry = "/" + entry;
                }
                Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(entry);
                return (asset == null);
            } else {
                return false;
            }
        }

        public File getSelectedFile()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0) {
                if (!entry.startsWith("/")) {
                    entry = "/" + entry;
                }
                Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(entry);
                if (asset != null) {
                    // A site asset gives its own local file, and any other entry gives a File for
                    // the slash-prefixed path.
                    return asset.getLocalPath();
                } else {
                    return new File(entry);
                }
            } else {
                return null;
            }
        }

        public HREF getSelectedHREF() {
            String entry = textField.getText().trim();
            if (entry.length() > 0) {
                if (!entry.startsWith("/")) {
                    entry = "/" + entry;
                }
                // A site asset yields its own HREF; any other entry becomes a file URL string, and
                // a malformed one yields null.
                Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(entry);
                if (asset != null) {
                    return asset.getHREF();
                } else {
                    try {
                        return new StaticHREF(new File(entry).toURL().toString());
                    } catch (MalformedURLException e) {
                        return null;
                    }
                }
            } else {
                return null;
            }
        }

        public void setSelectedHREF(HREF href) {
            if (href == null) {
                textField.setText("");
            } else if (href instanceof AssetHREF) {
                AssetHREF assetHREF = (AssetHREF)href;
                // The leading slash of the relative path is dropped, so the field matches what the
                // browse button writes.
                textField.setText(((RelativePathAsset)assetHREF.getAsset()).getRelativePath().substring(1));
            } else {
                textField.setText(href.getLinkString(null));
            }
            textField.setCaretPosition(0);
        }

        public boolean isHREFMine(HREF href) {
            if (href != null) {
                if (href instanceof AssetHREF) {
                    return true;
                } else {
                    // A non-asset link counts as a file only when its local link string has no
                    // colon, so scheme links fall through to later choosers.
                    return href.getLinkString(PublishContext.createLocalContext()).indexOf(":") == -1;
                }
            } else {
                return false;
            }
        }

        public void requestFocus() {
            textField.requestFocus();
        }

        public String toString() {
            return Util.msg("link.file");
        }
    }

    public static class HttpChooser extends JPanel implements Chooser {
        /**
         * Shown as a fixed label in front of the field; the field holds only what follows it.
         */
        private static final String PREFIX = "http://";

        private JTextField textField;
        
        public HttpChooser() {
            super(new GridBagLayout());
        
            GridBagConstraints c = new GridBagConstraints();
        
            c.insets = new Insets(0, 0, 0, 3);
            add(new JLabel(PREFIX), c);

            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(textField = new JTextField(), c);
        }

        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        public HREF getSelectedHREF()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0) {
                // The prefix is added only when it is missing, so an entry typed with or without
                // it yields the same prefixed string.
                if (!entry.startsWith(PREFIX)) {
                    entry = PREFIX + entry;
                }
                return new StaticHREF(entry);
            } else {
                return null;
            }
        }

        public void setSelectedHREF(HREF href) {
            if (isHREFMine(href)) {
                // Strips the prefix for display; an HREF that is not a web link leaves the field
                // unchanged.
                textField.setText(href.getLinkString(null).substring(PREFIX.length()));
                textField.setCaretPosition(0);
            }
        }

        public boolean isHREFMine(HREF href) {
            if (href != null) {
                return href.getLinkString(null).startsWith(PREFIX);
            } else {
                return false;
            }
        }

        public void requestFocus() {
            textField.requestFocus();
        }

        public String toString() {
            return Util.msg("link.http");
        }
    }

    public static class MailtoChooser extends JPanel implements Chooser {
        private static final String PREFIX = "mailto:";

        private JTextField textField;
        
        /**
         * The prefix argument is only label text and null omits the label; getSelectedHREF always
         * prepends PREFIX.
         */
        public MailtoChooser(String prefix) {
            super(new GridBagLayout());
        
            GridBagConstraints c = new GridBagConstraints();
        
            if (prefix != null) {
                c.insets = new Insets(0, 0, 0, 3);
                add(new JLabel(prefix), c);
            }

            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(textField = new JTextField(), c);
        }

        public MailtoChooser() {
            this(PREFIX);
        }

        /**
         * The label and text field follow the chooser.
         */
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setEnabled(enabled);
            }
        }
        
        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        public void setColumns(int columns) {
            textField.setColumns(columns);
            textField.setMinimumSize(textField.getPreferredSize());
        }

        public HREF getSelectedHREF()
        {
            String entry = textField.getText().trim();
            if (entry.length() > 0) {
                return new StaticHREF(PREFIX + entry);
            } else {
                return null;
            }
        }

        public void setSelectedHREF(HREF href) {
            if (isHREFMine(href)) {
                textField.setText(href.getLinkString(null).substring(PREFIX.length()));
                textField.setCaretPosition(0);
            }
        }

        public boolean isHREFMine(HREF href) {
            if (href != null) {
                String s = href.getLinkString(null);
                // A null link string is treated as not a mail link.
                return s != null && s.startsWith(PREFIX);
            } else {
                return false;
            }
        }

        public void requestFocus() {
            textField.requestFocus();
        }

        public String toString() {
            return Util.msg("link.mailto");
        }
    }

    /**
     * The chooser is itself the text field and serves as the catch-all kind.
     */
    public static class OtherChooser extends JTextField implements Chooser {
        public HREF getSelectedHREF()
        {
            String entry = getText().trim();
            if (entry.length() > 0) {
                return new StaticHREF(entry);
            } else {
                return null;
            }
        }

        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        /**
         * Accepts any non-null HREF, so it must stay after the specific choosers in
         * createChoosers, or it would claim their links first.
         */
        public boolean isHREFMine(HREF href) {
            if (href != null) {
                return true;
            } else {
                return false;
            }
        }

        public void setSelectedHREF(HREF href) {
            setText(href.getLinkString(null));
            setCaretPosition(0);
        }

        public void requestFocus() {
            super.requestFocus();
        }

        public String toString() {
            return Util.msg("link.other");
        }
    }

    /**
     * Stands for no link: it claims only a null HREF and returns null, so getSelectedLink gives
     * null.
     */
    public static class NowhereChooser extends AdvancedLabel implements Chooser {
        public NowhereChooser() {
            super(Util.msg("link.nowhere.message"));
            setAntialiased(true);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
        }

        public boolean isSelectedHREFLocal()
        {
            return false;
        }

        public HREF getSelectedHREF()
        {
            return null;
        }

        public boolean isHREFMine(HREF href) {
            if (href == null) {
                return true;
            } else {
                return false;
            }
        }

        public void setSelectedHREF(HREF href) {
        }

        public String toString() {
            return Util.msg("link.nowhere");
        }
    }
}
