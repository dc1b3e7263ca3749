/*
 * Places a navbar placeholder on a page. The constructor fills a NavbarPage with buttons whose
 * labels come from message keys and covers it with a translucent glass pane holding a label. In
 * debug mode it also binds keys that edit layout, gap, font and button text. initialInsert asks
 * for three button images and stores them as page defaults with undo listening paused.
 * showPropertiesDialog opens the create-navbar dialog on a copy built by createNavbarPage once at
 * least two visible pages exist. publish writes the settings as a marker comment, followed by a
 * preview table wrapped in exclude markers. setDataFrom copies settings while listenToResize holds
 * back glass-pane rebuilding.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class NavbarPlaceholderElement extends NavbarElement
{
    /**
     * Only setDataFrom clears this, and it sets it back before returning. While it is cleared,
     * resizes do not reach the superclass or rebuild the glass pane.
     */
    private boolean listenToResize = true;
    
    /**
     * Create a navbar widget.
     */
    public NavbarPlaceholderElement()
    {
        NavbarPage navbarPage = new NavbarPage();
        navbarPage.setTheme(null);
        // The button count comes from a message string, and parseInt throws NumberFormatException
        // if it is not numeric. A count of 3 reads the keys navbar.placeholder.button.1.text
        // through navbar.placeholder.button.3.text.
        int buttonCount = Integer.parseInt(Util.msg("navbar.placeholder.button.count"));
        for (int i = 1; i <= buttonCount; i++) {
            String text = Util.msg("navbar.placeholder.button."+i+".text");
            navbarPage.add(createButton(text));
        }
        navbarPage.setGap(12);
        navbarPage.setDefaultFontFamily("Arial");
        navbarPage.setDefaultFontSize(12);
        setNavbarPage(navbarPage);
        // The glass pane must be built after setNavbarPage, because createGlassPane reads the
        // page's column layout.
        setGlassPane(createGlassPane());
        // These bindings go into the component's default input map, so they fire only while this
        // element has keyboard focus.
        if (Util.isDebugMode()) {
            Action orientationToggle = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    // Flips the orientation: ROW_LAYOUT becomes COLUMN_LAYOUT, and any other value
                    // becomes ROW_LAYOUT.
                    getNavbarPage().setColumnLayout
                        (getNavbarPage().getColumnLayout() == NavbarPage.ROW_LAYOUT
                            ? NavbarPage.COLUMN_LAYOUT : NavbarPage.ROW_LAYOUT);
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "orientation");
            getActionMap().put("orientation", orientationToggle);
            Action gapIncrease = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    // The gap has no upper bound here.
                    getNavbarPage().setGap(getNavbarPage().getGap()+1);
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control DOWN"), "gapUp");
            getInputMap().put(KeyStroke.getKeyStroke("control RIGHT"), "gapUp");
            getActionMap().put("gapUp", gapIncrease);
            Action gapDecrease = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    // Clamped at zero, so pressing the key at gap 0 leaves the gap at 0.
                    getNavbarPage().setGap(Math.max(0, getNavbarPage().getGap()-1));
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control UP"), "gapDown");
            getInputMap().put(KeyStroke.getKeyStroke("control LEFT"), "gapDown");
            getActionMap().put("gapDown", gapDecrease);
            Action boldToggle = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    getNavbarPage().setBold(!getNavbarPage().isBold());
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control B"), "bold");
            getActionMap().put("bold", boldToggle);
            Action italicToggle = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    getNavbarPage().setItalic(!getNavbarPage().isItalic());
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control I"), "italic");
            getActionMap().put("italic", italicToggle);
            Action underlineToggle = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    getNavbarPage().setUnderline(!getNavbarPage().isUnderline());
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control U"), "underline");
            getActionMap().put("underline", underlineToggle);
            Action fontNameEdit = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    String family = JOptionPane.showInputDialog(Util.getActiveWindow(), "Font name:");
                    // showInputDialog returns null on cancel, which leaves the family unchanged.
                    // An empty string is still applied.
                    if (family != null) {
                        getNavbarPage().setDefaultFontFamily(family);
                    }
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control F"), "fontFamily");
            getActionMap().put("fontFamily", fontNameEdit);
            Action fontSizeEdit = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    String size = JOptionPane.showInputDialog(Util.getActiveWindow(), "Font size:");
                    if (size != null) {
                        // Non-numeric input makes parseInt throw NumberFormatException, and
                        // nothing here catches it.
                        getNavbarPage().setDefaultFontSize(Integer.parseInt(size));
                    }
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control S"), "fontSize");
            getActionMap().put("fontSize", fontSizeEdit);
            Action fontColorEdit = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    Color color = Util.showColorChooser(Util.getActiveWindow(), "Font Color", getNavbarPage().getTextColor());
                    if (color != null) {
                        getNavbarPage().setTextColor(color);
                    }
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control C"), "fontColor");
            getActionMap().put("fontColor", fontColorEdit);
            Action textEditor = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    MapPropertySet propertySet = new MapPropertySet();
                    propertySet.setProperty("text", getText());
                    XMLLayout layout = XMLLayout.parse("<textArea id='text' columns='60' rows='8'/>", propertySet);
                    // Round-trips through getText and setText, so closing the dialog rebuilds
                    // every button from the edited lines.
                    setText(layout.showDialog(Util.getActiveWindow(), "Button Text").get("text"));
                }
            };
            getInputMap().put(KeyStroke.getKeyStroke("control T"), "text");
            getActionMap().put("text", textEditor);
        }
    }

    public String getText()
    {
        StringBuffer result = new StringBuffer();
        NavbarPage page = getNavbarPage();
        for (int i = 0; i < page.getComponentCount(); i++) {
            // Components that are not NavbarButtons are skipped and add nothing to the text.
            if (page.getComponent(i) instanceof NavbarButton) {
                // The lazy pattern strips each markup tag separately, so "<b>Home</b>" becomes
                // "Home".
                result.append(((NavbarButton)page.getComponent(i)).getText().replaceAll("<.*?>", ""));
                result.append('\n');
            }
        }
        // trim removes the trailing newline. A page without buttons yields an empty string.
        return result.toString().trim();
    }

    public void setText(String text)
    {
        NavbarPage page = getNavbarPage();
        // Splits on newlines or pipes and drops the whitespace around them, so "Home |
        // About\nContact" gives three lines. An empty string still yields one element, so it
        // produces one empty button.
        String[] lines = text.split("\\s*(\\n|\\|)\\s*");
        // Removes every child component, not only buttons, before the new buttons are added.
        while (page.getComponentCount() > 0) {
            page.remove(0);
        }
        for (int i = 0; i < lines.length; i++) {
            page.add(createButton(lines[i]));
        }
        // Asks Swing to lay the page out again after its children changed.
        revalidate();
    }

    /** {@inheritDoc} */
    protected JComponent createGlassPane()
    {
        // The panel is non-opaque, so Swing does not fill its background. paint fills it with the
        // translucent background first and then draws the label on top.
        JPanel glassPane = new JPanel(new GridBagLayout()) {
            public void paint(Graphics g) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paint(g);
            }
        };
        String text = Util.msg("navbar.placeholder.overlay.text");
        // The label is centred in HTML only in column layout. This is why navbarPageResized
        // rebuilds the pane after layout changes.
        if (getNavbarPage().getColumnLayout() == NavbarPage.COLUMN_LAYOUT) {
            text = "<html><center>"+text+"</center></html>";
        }
        JLabel label = new JLabel(text);
        label.setBackground(new Color(192, 192, 255));
        label.setOpaque(true);
        label.setBorder(BorderFactory.createCompoundBorder
                (BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(0, 2, 0, 1)));
        // Default GridBagConstraints place the single label in the middle of the pane.
        glassPane.add(label, new GridBagConstraints());
        glassPane.setOpaque(false);
        // An alpha of 96 out of 255 lets the buttons underneath show through the tint.
        glassPane.setBackground(new Color(192, 192, 255, 96));
        return glassPane;
    }

    /** {@inheritDoc} */
    protected String getPopupMenuKey() {
        return "menu.context.navbarPlaceholder.actions";
    }

    /**
     * Creates a button using the page's default images.
     * @return a navbar button
     */
    private NavbarButton createButton(String text)
    {
        NavbarButton button = new NavbarButton();
        button.setText(text);
        button.setXTextMargin(10);
        NavbarPage page = getNavbarPage();
        // Without a page, the button keeps no default images.
        if (page != null) {
            button.setActiveImageAsset(page.getDefaultActiveImage());
            button.setInactiveImageAsset(page.getDefaultInactiveImage());
            button.setMouseOverImageAsset(page.getDefaultMouseOverImage());
        }
        return button;
    }


    public void initialInsert()
    {
        Page page = getPage();
        assert page != null : "page is null (parent="+getParent()+")";
        // Undo listening is paused so that setting the three default images is not recorded as
        // edits. The finally block restarts it even if a dialog or cast throws.
        page.stopUndoListening();
        try {
            Site site = ApplicationFrame.getInstance().getActiveSite();
            // The chooser opens in clipart/buttons under the site's local path and is reused for
            // all three prompts.
            JFileChooser imageChooser = new SiteBuilderFileChooser(new File(site.getLocalPath(), "clipart"+File.separator+"buttons"));
            imageChooser.setDialogTitle("Inactive Image");
            int result = imageChooser.showOpenDialog(Util.getActiveWindow());
            ImageAsset image;
            if (result == JFileChooser.APPROVE_OPTION) {
                image = (ImageAsset)site.getRelativePathAsset(imageChooser.getSelectedFile());
            }
            else {
                // Cancelling the inactive prompt falls back to the site's clear-pixel asset.
                image = (ImageAsset)site.getAsset(Site.CLEAR_PIXEL_PATH);
            }
            getNavbarPage().setDefaultInactiveImage(image);
            imageChooser.setDialogTitle("Active Image");
            result = imageChooser.showOpenDialog(Util.getActiveWindow());
            // Cancelling here keeps the previous value of image. For example, choosing A for
            // inactive and then cancelling both later prompts makes A the active and mouseover
            // image too.
            if (result == JFileChooser.APPROVE_OPTION) {
                image = (ImageAsset)site.getRelativePathAsset(imageChooser.getSelectedFile());
            }
            getNavbarPage().setDefaultActiveImage(image);
            imageChooser.setDialogTitle("Mouseover Image");
            result = imageChooser.showOpenDialog(Util.getActiveWindow());
            if (result == JFileChooser.APPROVE_OPTION) {
                image = (ImageAsset)site.getRelativePathAsset(imageChooser.getSelectedFile());
            }
            getNavbarPage().setDefaultMouseOverImage(image);
        }
        finally {
            page.startUndoListening();
        }
    }

    /** {@inheritDoc} */
    public NavbarPage createNavbarPage()
    {
        NavbarPage navbarPage = getNavbarPage();
        NavbarPage newPage = new NavbarPage();
        newPage.setXMargin(navbarPage.getXMargin());
        newPage.setYMargin(navbarPage.getYMargin());
        newPage.setXTextMargin(navbarPage.getXTextMargin());
        newPage.setYTextMargin(navbarPage.getYTextMargin());
        // The new page gets one fresh button from createNavbarPage, not copies of the
        // placeholder's buttons. The default images are set after the button is added.
        NavbarButton button = newPage.createNavbarButton();
        newPage.add(button);
        newPage.setDefaultActiveImage(navbarPage.getDefaultActiveImage());
        newPage.setDefaultInactiveImage(navbarPage.getDefaultInactiveImage());
        newPage.setDefaultMouseOverImage(navbarPage.getDefaultMouseOverImage());
        newPage.setGap(navbarPage.getGap());
        newPage.setColumnLayout(navbarPage.getColumnLayout());
        newPage.setDefaultFontFamily(navbarPage.getDefaultFontFamily());
        newPage.setDefaultFontSize(navbarPage.getDefaultFontSize());
        newPage.setTextColor(navbarPage.getTextColor());
        newPage.setBold(navbarPage.isBold());
        newPage.setItalic(navbarPage.isItalic());
        newPage.setUnderline(navbarPage.isUnderline());
        return newPage;
    }

    /** {@inheritDoc} */
    public boolean showPropertiesDialog()
    {
        Asset[] allAssets = ApplicationFrame.getInstance().getActiveSite().getAssets();
        int pageCount = 0;
        // Counts visible page assets and stops scanning once the count passes 2, since only
        // reaching 2 matters.
        for (int i = 0; i < allAssets.length; i++) {
            if (allAssets[i] instanceof PageAsset && !allAssets[i].isHidden()) {
                pageCount++;
                if (pageCount > 2) {
                    break;
                }
            }
        }
        // For example, a site with one visible page gets the warning and false, and the dialog is
        // not shown.
        if (pageCount >= 2) {
            CreateNewNavbarDialog.showDialog(ApplicationFrame.getInstance(), createNavbarPage());
            return true;
        }
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                Util.msg("navbar.not.enough.page.warning"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /** {@inheritDoc} */
    public Object clone()
    {
        try {
            // Builds the copy through the runtime class's no-argument constructor, so it gets
            // fresh default buttons before the data is copied. Any reflective failure is rethrown
            // as RuntimeException.
            Element result = (Element)getClass().newInstance();
            result.setDataFrom(this);
            return result;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    public void setDataFrom(Element src)
    {
        // Resize notifications are muted while the size and layout settings below change one by
        // one. The flag is reset at the end.
        listenToResize  = false;
        // The source must be a NavbarElement. Its page is cloned and settings are read from the
        // clone, but the source's buttons are not copied into this page.
        NavbarPage srcNavbarPage = (NavbarPage)((NavbarElement)src).getNavbarPage().clone();
        NavbarPage navbarPage = getNavbarPage();
        // Both minimum and preferred size take the source page's current size, so this page is
        // laid out at the same dimensions.
        navbarPage.setMinimumSize(srcNavbarPage.getSize());
        navbarPage.setPreferredSize(srcNavbarPage.getSize());
        navbarPage.setDefaultActiveImage(srcNavbarPage.getDefaultActiveImage());
        navbarPage.setDefaultInactiveImage(srcNavbarPage.getDefaultInactiveImage());
        navbarPage.setDefaultMouseOverImage(srcNavbarPage.getDefaultMouseOverImage());
        navbarPage.setXMargin(srcNavbarPage.getXMargin());
        navbarPage.setYMargin(srcNavbarPage.getYMargin());
        navbarPage.setXTextMargin(srcNavbarPage.getXTextMargin());
        navbarPage.setYTextMargin(srcNavbarPage.getYTextMargin());
        navbarPage.setGap(srcNavbarPage.getGap());
        navbarPage.setColumnLayout(srcNavbarPage.getColumnLayout());
        navbarPage.setDefaultFontFamily(srcNavbarPage.getDefaultFontFamily());
        navbarPage.setDefaultFontSize(srcNavbarPage.getDefaultFontSize());
        navbarPage.setTextColor(srcNavbarPage.getTextColor());
        navbarPage.setBold(srcNavbarPage.isBold());
        navbarPage.setItalic(srcNavbarPage.isItalic());
        navbarPage.setUnderline(srcNavbarPage.isUnderline());
        setSelected(src.isSelected());
        // Copies the element bounds after every page setting has been applied.
        setElementBounds(src.getElementBounds());
        listenToResize = true;
    }

    /**
     * {@inheritDoc}
     */
    protected void navbarPageResized()
    {
        // While listening, every resize also rebuilds the glass pane, so the overlay label matches
        // the current row or column layout.
        if (listenToResize) {
            super.navbarPageResized();
            setGlassPane(createGlassPane());
        }
    }

    public void publish(PublishContext context, PrintWriter out)
    {
        NavbarPage navbarPage = getNavbarPage();
        // Each setting is written as an indented key=value line inside a single comment. The three
        // image lines appear only for images that are set.
        out.print("<!--$navbarPlaceholder");
        if (navbarPage.getDefaultActiveImage() != null) {
            out.print("    active="+navbarPage.getDefaultActiveImage().getAssetID()+"\n");
        }
        if (navbarPage.getDefaultInactiveImage() != null) {
            out.print("    inactive="+navbarPage.getDefaultInactiveImage().getAssetID()+"\n");
        }
        if (navbarPage.getDefaultMouseOverImage() != null) {
            out.print("    mouseover="+navbarPage.getDefaultMouseOverImage().getAssetID()+"\n");
        }
        // The pipe-joined text matches the separators setText splits on, so "Home\nAbout" is
        // written as text=Home|About. ROW_LAYOUT is published as horizontal, and every other
        // layout as vertical.
        out.print(
                "    text="+getText().replace('\n', '|')+"\n"+
                "    bold="+navbarPage.isBold()+"\n"+
                "    italic="+navbarPage.isItalic()+"\n"+
                "    underline="+navbarPage.isUnderline()+"\n"+
                "    font="+navbarPage.getDefaultFontFamily()+"\n"+
                "    fontcolor="+Util.hexSix(navbarPage.getTextColor())+"\n"+
                "    fontsize="+navbarPage.getDefaultFontSize()+"\n"+
                "    spacing="+navbarPage.getGap()+"\n"+
                "    orientation="+(navbarPage.getColumnLayout() == NavbarPage.ROW_LAYOUT ? "horizontal" : "vertical")+"$-->");
        // The preview table takes the element's current width and height and sits between exclude
        // markers.
        out.print("<!--$begin exclude$--><table border=1 width="+getWidth()+" height="+getHeight()+"><tr><td align=center bgcolor=\"#ccccff\"><font face=\"Arial\" size=\"-1\">" +
                Util.msg("navbar.placeholder.text") + "</td></tr></table><!--$end exclude$-->");
    }
}
