/*
 * Shows an editor for a navbar page's properties, built by the parent dialog from the markup
 * layout passed to its constructor and backed by a property set that reflects on the page. The
 * constructor looks up the generated controls by id and wires listeners, so that editing images,
 * font, style boxes, margins, gap or color switches the theme combo box to its last entry, Custom.
 * Picking a theme directory instead fills those controls from the theme's image files and optional
 * messages. The ignoreThemeUpdate flag is shared by these paths: it is raised while a theme is
 * applied, so the control changes that follow do not flip the theme back to Custom. Baseline
 * margin, gap and color values, recorded after each theme load, let updateSelectedTheme tell a
 * real edit from an unchanged value, and isInputValid checks that gap and both margins are whole
 * numbers from 0 to 1000.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;

/**
 * The dialog box for modifying the properties of a navbar
 * @see com.yahoo.sitebuilder.NavbarPage
 */
public class NavbarPropertiesDialog extends PropertySetDialog {
    /**
     * When true, setCustomTheme, updateSelectedTheme and the color button's chooser hook do
     * nothing; the theme listener raises it while copying theme settings into the controls and
     * lowers it again in a finally block.
     */
    private boolean ignoreThemeUpdate = true;

    /**
     * Baselines for the two margins and the gap, recorded at the end of construction and after
     * each theme is applied; updateSelectedTheme compares the live field values against them to
     * decide whether the user has moved away from the theme.
     */
    private int xTextMarginValue = 0;
    private int yTextMarginValue = 0;
    private int prevGapValue = 0;
    /**
     * Baseline text color, set from the button at the end of construction and whenever a theme
     * supplies a color; it must be non-null before updateSelectedTheme runs, because that method
     * calls equals on it.
     */
    private Color textColorValue;
    /**
     * Kept as a field because updateSelectedTheme and the theme listener both read it; it is the
     * ThemeColorButton that processColorButton creates for the textColor id.
     */
    private ColorButton textColor;

    /**
     * These three fields are read by updateSelectedTheme and by the theme listener; isInputValid
     * looks the same controls up again by id.
     */
    private JFormattedTextField xTextMarginField;
    private JFormattedTextField yTextMarginField;
    private JFormattedTextField gapField;

    /**
     * Display the "Navbar Properties" dialog box.
     */
    public static void show(final NavbarPage page) {
        // The constructor builds every control and attaches every listener, so the dialog is
        // complete before setVisible displays it.
        final NavbarPropertiesDialog dialog = new NavbarPropertiesDialog(page);
        dialog.setVisible(true);
    }


    private NavbarPropertiesDialog(NavbarPage page) {
        // The parent dialog receives the owning frame, a localized title, the property set from
        // getPropertySet, the layout markup whose ids name the controls used below, and a context
        // key; {$message.…} placeholders in the markup name keys that the property set serves
        // under its message. prefix.
        super(NavbarFrame.getInstance(),
                Util.msg("navbar.properties.dialog.title"),
                getPropertySet(page),
                    "      <table>" +
                    "        <row>" +
                    "          <cell insets=\"3,6,3,6\">" +
                    "            <label labelFor=\"theme\">{$message.navbar.properties.dialog.theme}</label>" +
                    "          </cell>" +
                    "          <cell>" +
                    "            <theme id=\"theme\"/>" +
                    "          </cell>" +
                    "        </row>" +
                    "        <row>" +
                    "          <cell>" +
                    "            <table title=\"{$message.navbar.properties.dialog.navbar.button.image}\">" +
                    "              <row>" +
                    "                <cell>" +
                    "                  <label labelFor=\"defaultInactiveImage\">{$message.navbar.properties.dialog.defaultInactiveImage}</label>" +
                    "                </cell>" +
                    "              <cell>" +
                    "                <imageChooser id=\"defaultInactiveImage\"/> " +
                    "               </cell>" +
                    "            </row>" +
                    "            <row>" +
                    "              <cell>" +
                    "                <label labelFor=\"defaultActiveImage\">{$message.navbar.properties.dialog.defaultActiveImage}</label>" +
                    "              </cell>" +
                    "              <cell>" +
                    "                <imageChooser id=\"defaultActiveImage\"/> " +
                    "               </cell>" +
                    "            </row>" +
                    "            <row>" +
                    "              <cell>" +
                    "                <label labelFor=\"defaultMouseOverImage\">{$message.navbar.properties.dialog.defaultMouseOverImage}</label>" +
                    "              </cell>" +
                    "              <cell>" +
                    "                <imageChooser id=\"defaultMouseOverImage\"/> " +
                    "               </cell>" +
                    "            </row>" +
                    "          </table>" +
                    "        </cell>" +
                    "        </row>" +
                    "        <row>" +
                    "          <cell fill=\"horizontal\">" +
                    "            <table title=\"{$message.navbar.properties.dialog.layout}\">" +
                    "              <row>" +
                    "                <cell>" +
                    "                  <radioButton id=\"columnLayout\">" +
                    "                    <item> <text>{$message.navbar.properties.dialog.vertical.layout}</text> <value>1</value> </item>" +
                    "                    <item> <text>{$message.navbar.properties.dialog.horizontal.layout}</text> <value>0</value> </item> " +
                    "                   </radioButton>" +
                    "                </cell>" +
                    "              </row>" +
                    "            </table>" +
                    "          </cell>" +
                    "        </row>" +
                    "        <row>" +
                    "          <cell fill=\"horizontal\" weightx=\"1\" anchor=\"northwest\">" +
                    "            <table title=\"{$message.navbar.properties.dialog.navbar.button.font}\">" +
                    "        <row>" +
                    "          <cell>" +
                    "            <label labelFor=\"defaultFontFamily\">{$message.preferences.font.label}</label>" +
                    "          </cell>" +
                    "          <cell fill=\"horizontal\" weightx=\"0.5\">" +
                    "            <fontFamily id=\"defaultFontFamily\"/>" +
                    "          </cell>" +
                    "          <cell insets=\"3,12,3,6\">" +
                    "            <label labelFor=\"defaultFontSize\">{$message.navbar.properties.dialog.size}</label>" +
                    "          </cell>" +
                    "          <cell weightx=\"0.25\" fill=\"horizontal\">" +
                    "            <fontSize id=\"defaultFontSize\">" +
                    "                    <item value =\"8\"/>" +
                    "                    <item value =\"10\"/>" +
                    "                    <item value =\"12\"/>" +
                    "                    <item value =\"14\"/>" +
                    "                    <item value =\"16\"/>" +
                    "                    <item value =\"18\"/>" +
                    "                    <item value =\"20\"/>" +
                    "                    <item value =\"22\"/>" +
                    "                    <item value =\"36\"/>" +
                    "                    <item value =\"48\"/>" +
                    "            </fontSize> " +
                    "          </cell>" +
                    "        </row>" +
                    "        <row>" +
                    "          <cell insets=\"3,3,3,3\" colspan=\"4\">" +
                    "            <table>" +
                    "              <row> " +
                    "                 <cell insets=\"3,0,3,6\">" +
                    "                  <label labelFor=\"textColor\">{$message.navbar.properties.dialog.color}</label>" +
                    "                </cell>" +
                    "                <cell>" +
                    "                  <colorButton id=\"textColor\" title=\"{$message.text.color.dialog.title}\"/>" +
                    "                </cell>" +
                    "                <cell insets=\"3,24,3,0\">" +
                    "                  <label labelFor=\"bold\">{$message.navbar.properties.dialog.bold}</label>" +
                    "                </cell>" +
                    "                <cell insets=\"3,3,3,6\">" +
                    "                  <checkBox id=\"bold\"/>" +
                    "                </cell>" +
                    "                <cell insets=\"3,3,3,0\">" +
                    "                  <label labelFor=\"italic\">{$message.navbar.properties.dialog.italic}</label>" +
                    "                </cell>" +
                    "                <cell insets=\"3,3,3,6\">" +
                    "                  <checkBox id=\"italic\"/>" +
                    "                </cell>" +
                    "                <cell insets=\"3,3,3,0\">" +
                    "                  <label labelFor=\"underline\">{$message.navbar.properties.dialog.underline}</label>" +
                    "                </cell>" +
                    "                <cell insets=\"3,3,3,6\">" +
                    "                  <checkBox id=\"underline\"/>" +
                    "                </cell>" +
                    "                <cell/>" +
                    "                </row>" +
                    "              </table> " +
                    "             </cell> " +
                    "           </row>" +
                    "        </table>" +
                    "        </cell>" +
                    "        </row>" +
                    "        <row>" +
                    "          <cell insets=\"3,6,3,6\">" +
                    "            <label labelFor=\"xTextMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
                    "          </cell>" +
                    "          <cell>" +
                    "            <integerField id=\"xTextMargin\" default=\"3\"/> " +
                    "           </cell>" +
                    "          <cell>" +
                    "            <label labelFor=\"gap\">{$message.navbar.properties.dialog.gap}</label>" +
                    "          </cell>" +
                    "          <cell>" +
                    "            <integerField id=\"gap\"/>" +
                    "          </cell>" +
                    "        </row>" +
                    "        <row>" +
                    "          <cell insets=\"3,6,3,6\">" +
                    "            <label labelFor=\"yTextMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
                    "          </cell>" +
                    "          <cell>" +
                    "            <integerField id=\"yTextMargin\" default=\"3\"/> " +
                    "           </cell>" +
                    "        </row>" +
                    "</table>",
            "context.navbar.edit");

            // Lowering the flag here lets the listeners attached below react to user edits.
            ignoreThemeUpdate = false;

            // The superclass fills components while it builds the layout, keyed by each element's
            // id attribute, so these casts depend on the element types in the markup above.
            final ImageChooser activeImage = (ImageChooser)components.get("defaultActiveImage");
            final ImageChooser inactiveImage = (ImageChooser)components.get("defaultInactiveImage");
            final ImageChooser mouseOverImage = (ImageChooser)components.get("defaultMouseOverImage");
            final JComboBox fontFamily = (JComboBox)components.get("defaultFontFamily");
            final JComboBox fontSize = (JComboBox)components.get("defaultFontSize");
            this.textColor = (ColorButton)components.get("textColor");
            xTextMarginField = (JFormattedTextField)components.get("xTextMargin");
            yTextMarginField = (JFormattedTextField)components.get("yTextMargin");
            gapField = (JFormattedTextField)components.get("gap");
            final JCheckBox bold = (JCheckBox)components.get("bold");
            final JCheckBox italic = (JCheckBox)components.get("italic");
            final JCheckBox underline = (JCheckBox)components.get("underline");

        // Any change to font family or size switches straight to Custom, with no comparison
        // against the theme's values.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ex) {
                setCustomTheme();
            }
        };
        fontFamily.addActionListener(actionListener);
        fontSize.addActionListener(actionListener);

        // Toggling bold, italic or underline also switches straight to Custom.
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
              setCustomTheme();
            }
        };

        bold.addChangeListener(changeListener);
        italic.addChangeListener(changeListener);
        underline.addChangeListener(changeListener);

        // Listen for theme changes.
        final JComboBox theme = (JComboBox)components.get("theme");
        // Applying a theme changes many controls, and each change would normally trigger
        // setCustomTheme; the flag set just below suppresses that until the finally block clears
        // it.
        theme.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ignoreThemeUpdate = true;
                try {
                    // Only a theme directory is applied; choosing the Custom entry, which is a
                    // String, leaves every control as it is.
                    if (theme.getSelectedItem() instanceof DirectoryAsset) {
                        DirectoryAsset themeDir = (DirectoryAsset)theme.getSelectedItem();
                        RelativePathAsset[] images = themeDir.list();
                        for (int i = 0; i < images.length; i++) {
                            // An image matches when its lowercased name begins with the localized
                            // base name plus a dot: if the message were "active", a file named
                            // Active.gif would match. If several files match, the last one listed
                            // wins.
                            if(images[i] instanceof ImageAsset &&
                               images[i].getName().toLowerCase().startsWith(Util.msg("navbar.theme.active.image.name").toLowerCase() + ".")) {

                                //set the active image
                                activeImage.setSelectedHREF(Importer.createHREF(null, images[i].getRelativePath()));
                            }

                            if(images[i] instanceof ImageAsset &&
                               images[i].getName().toLowerCase().startsWith(Util.msg("navbar.theme.inactive.image.name").toLowerCase() + ".")) {

                                //set the inactive image
                                inactiveImage.setSelectedHREF(Importer.createHREF(null, images[i].getRelativePath()));
                            }

                            if(images[i] instanceof ImageAsset &&
                               images[i].getName().toLowerCase().startsWith(Util.msg("navbar.theme.mouseover.image.name").toLowerCase() + ".")) {

                                //set the mouse over image
                                mouseOverImage.setSelectedHREF(Importer.createHREF(null, images[i].getRelativePath()));
                            }
                        }


                        // Each setting below is looked up in an optional message keyed by the
                        // theme directory's name, for example navbar.<name>.font; a missing or
                        // empty message leaves that control unchanged, except for the gap and the
                        // margins.
                        String themeName = themeDir.getName();
                        String themeFont = Util.optMsg("navbar." + themeName + ".font");
                        try {
                            // The color message is read as a base-16 RGB value, so "FF0000" gives
                            // red; a value that fails to parse is ignored and the previous color
                            // and baseline stay.
                            String defaultColor = Util.optMsg("navbar." + themeName + ".color");
                            if(defaultColor != null && !defaultColor.equals("")) {
                                textColor.setColor(new Color(Integer.parseInt(Util.optMsg("navbar." + themeName + ".color"), 16)));
                                textColorValue = textColor.getColor();
                            }
                        }
                        catch (NumberFormatException ex) {
                            //do nothing here
                        }
                        if(themeFont != null && !themeFont.equals("")) {
                            fontFamily.setSelectedItem(themeFont);
                        }
                        try {
                            String defaultSize = Util.optMsg("navbar." + themeName + ".size");
                            if(defaultSize != null && !defaultSize.equals("")) {
                                // The size is selected as an Integer to match the font size
                                // combo's items; text that is not a number is skipped by the catch
                                // below.
                                fontSize.setSelectedItem(new Integer(defaultSize));
                            }
                        }
                        catch (NumberFormatException ex) {
                            //do nothing here
                        }

                        // When the spacing message is missing, empty or not a number, the gap
                        // falls back to 0.
                        String gapValue = Util.optMsg("navbar." + themeName + ".spacing");
                        if(gapValue != null && !gapValue.equals("")) {
                            try {
                                gapField.setValue(new Integer(gapValue));
                            }
                            catch (NumberFormatException ex) {
                                gapField.setValue(new Integer(0));
                            }
                        } else {
                            gapField.setValue(new Integer(0));
                        }
                        // After the field is set, its value becomes the new gap baseline, so later
                        // document events only count as edits when the value differs from it.
                        prevGapValue = ((Integer)gapField.getValue()).intValue();

                        // A missing or unparsable x margin falls back to 3, matching the default
                        // in the layout markup.
                        String xMarginValue = Util.optMsg("navbar." + themeName + ".xTextMargin");
                        if(xMarginValue != null && !xMarginValue.equals("")) {
                            try {
                                xTextMarginField.setValue(new Integer(xMarginValue));
                            }
                            catch (NumberFormatException ex) {
                               xTextMarginField.setValue(new Integer(3));
                            }
                        } else {
                            xTextMarginField.setValue(new Integer(3));
                        }
                        xTextMarginValue = ((Integer)xTextMarginField.getValue()).intValue();

                        // A missing or unparsable y margin falls back to 0, even though the layout
                        // markup gives this field a default of 3.
                        String yMarginValue = Util.optMsg("navbar." + themeName + ".yTextMargin");
                        if(yMarginValue != null && !yMarginValue.equals("")) {
                            try {
                                yTextMarginField.setValue(new Integer(yMarginValue));
                            }
                            catch (NumberFormatException ex) {
                                yTextMarginField.setValue(new Integer(0));
                            }
                        } else {
                            yTextMarginField.setValue(new Integer(0));
                        }
                        yTextMarginValue = ((Integer)yTextMarginField.getValue()).intValue();

                        String boldStr = Util.optMsg("navbar." + themeName + ".bold");
                        // Boolean(String) is true only for "true" in any letter case, so a missing
                        // message (null) or any other text clears the box.
                        bold.setSelected((new Boolean(boldStr)).booleanValue());

                        String italicStr = Util.optMsg("navbar." + themeName + ".italic");
                        italic.setSelected((new Boolean(italicStr)).booleanValue());

                        String underlineStr = Util.optMsg("navbar." + themeName + ".underline");
                        underline.setSelected((new Boolean(underlineStr)).booleanValue());

                    }
                }
                finally {
                    // Lowering the flag in finally means an exception while applying a theme
                    // cannot leave later edits ignored.
                    ignoreThemeUpdate = false;
                }
            }
        });


        // Listen for changes to the images. If they change then set the theme to Custom
        DocumentListener listener = new DocumentListener() {
            // Changes to any of the three image choosers switch the theme to Custom at once.
            public void changedUpdate(DocumentEvent e) {
                setCustomTheme();
            }

            public void insertUpdate(DocumentEvent e) {
                setCustomTheme();
            }

            public void removeUpdate(DocumentEvent e) {
                setCustomTheme();
            }
        };

        // The margin and gap fields use updateSelectedTheme instead, so an event that leaves the
        // value equal to its baseline does not leave the theme.
        DocumentListener listenerTwo = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                updateSelectedTheme();
            }

            public void insertUpdate(DocumentEvent e) {
                updateSelectedTheme();
            }

            public void removeUpdate(DocumentEvent e) {
                updateSelectedTheme();
            }
        };

        activeImage.addDocumentListener(listener);
        inactiveImage.addDocumentListener(listener);
        mouseOverImage.addDocumentListener(listener);
        xTextMarginField.getDocument().addDocumentListener(listenerTwo);
        yTextMarginField.getDocument().addDocumentListener(listenerTwo);
        gapField.getDocument().addDocumentListener(listenerTwo);
        // These baselines cover the values loaded from the page, before any theme is chosen; the
        // casts expect Integer values in the fields at this point.
        xTextMarginValue = ((Integer)xTextMarginField.getValue()).intValue();
        yTextMarginValue = ((Integer)yTextMarginField.getValue()).intValue();
        prevGapValue = ((Integer)gapField.getValue()).intValue();
        textColorValue = textColor.getColor();
    }

    /**
     * Handles the custom theme element and passes every other tag to the parent dialog's
     * processing.
     */
    protected JComponent process(Element element) {
        String tagName = element.getTagName();
        if (tagName.equals("theme")) {
            return processTheme(element);
        }
        return super.process(element);
    }


    /**
     * A color button that, after its chooser closes, checks whether the chosen color differs from
     * the theme baseline, so choosing a new color moves the dialog to Custom.
     */
    private class ThemeColorButton extends ColorButton {
        public ThemeColorButton(Color color) {
            super(color);
        }

        public void showColorChooser() {
            super.showColorChooser();
            if(!ignoreThemeUpdate) {
                updateSelectedTheme();
            }
        }
    };

    /**
     * Custom is always the last combo item, because processTheme appends it after the theme
     * directories. Selecting it fires the theme listener, which finds a String and changes
     * nothing.
     */
    protected void setCustomTheme() {
        if(!ignoreThemeUpdate) {
            final JComboBox theme = (JComboBox)components.get("theme");
            theme.setSelectedIndex(theme.getItemCount() - 1);
        }
    }


    /**
     * Reads each field's value as an Integer or a Long, the two numeric forms handled here;
     * anything else, such as null, counts as 0. If any reading differs from its baseline, or the
     * color differs, the theme becomes Custom. For example, a theme that set the gap to 5 stays
     * selected while the gap still reads 5; once it reads 6 the dialog switches to Custom.
     */
    protected void updateSelectedTheme() {
        if(!ignoreThemeUpdate) {
            int oldXTextMargin = 0;
            if(xTextMarginField.getValue() instanceof Integer) {
                oldXTextMargin = ((Integer)xTextMarginField.getValue()).intValue();
            }
            else if(xTextMarginField.getValue() instanceof Long) {
                oldXTextMargin = ((Long)xTextMarginField.getValue()).intValue();
            }
            int oldYTextMargin = 0;
            if(yTextMarginField.getValue() instanceof Integer) {
                oldYTextMargin = ((Integer)yTextMarginField.getValue()).intValue();
            }
            else if(yTextMarginField.getValue() instanceof Long) {
                oldYTextMargin = ((Long)yTextMarginField.getValue()).intValue();
            }
            int oldGap = 0;
            if(gapField.getValue() instanceof Integer) {
                oldGap = ((Integer)gapField.getValue()).intValue();
            }
            else if(gapField.getValue() instanceof Long) {
                oldGap = ((Long)gapField.getValue()).intValue();
            }
            if(xTextMarginValue != oldXTextMargin || yTextMarginValue != oldYTextMargin || prevGapValue != oldGap ||
               !textColorValue.equals(textColor.getColor())) {
                setCustomTheme();
            }
        }
    }


    /**
     * Replaces the parent's color button handling so the textColor control is a ThemeColorButton,
     * letting color choices take part in theme tracking.
     */
    protected JComponent processColorButton(final Element element) {
        String id = element.getAttribute("id");
        // A stored value is read as base-16 RGB, so "0000FF" gives blue; with no stored value the
        // page's default text color is used.
        Color currentValue = Page.DEFAULT_TEXT_COLOR;
        if (id != null && propertySet.getProperty(id) != null) {
            String value = propertySet.getProperty(id);
            currentValue = new Color(Integer.parseInt(value, 16));
        }
        String title = element.getAttribute("title");
        final ThemeColorButton result = new ThemeColorButton(currentValue);
        result.setTitle(title);
        if (id != null) {
            components.put(id, result);
            // On save, the chosen color is written back under the same id as a six-digit hex
            // string from Util.hexSix.
            propertyContainers.add(new PropertyContainer() {
                public Properties getProperties() throws PropertySetException {
                    Properties prop = new Properties();
                    prop.setProperty(id, Util.hexSix(result.getColor()));
                    return prop;
                }
            });
        }
        return result;
    }

    /**
     * Builds the theme combo box from the subdirectories of the site asset at the localized theme
     * path, then appends the localized Custom name as the last item, which setCustomTheme relies
     * on.
     */
    protected JComponent processTheme(final Element element) {
        String id = element.getAttribute("id");
        String currentValue = Util.msg("theme.custom.name");
        // With no stored theme, currentValue stays the Custom name, no directory matches it, and
        // the Custom entry is selected below.
        if (id != null && propertySet.getProperty(id) != null) {
            currentValue = String.valueOf(propertySet.getProperty(id));
        }

        Object selected = null;
        final JComboBox result = new JComboBox();
        Site site = ApplicationFrame.getInstance().getActiveSite();
        Asset asset = site.getAsset(Util.msg("navbar.theme.path"));
        // If that asset is missing or not a directory, the combo box holds only the Custom entry.
        if (asset instanceof DirectoryAsset) {
            DirectoryAsset dir = (DirectoryAsset) asset;
            RelativePathAsset[] themes = dir.list();
            for (int i = 0; i < themes.length; i++) {
                if (themes[i] instanceof DirectoryAsset) {
                    DirectoryAsset dirasset = (DirectoryAsset) themes[i];
                    result.addItem(themes[i]);
                    // Stored theme values are relative paths without their first character, so a
                    // directory with relative path "/t/blue" matches a stored value of "t/blue";
                    // plain files in the theme folder are skipped.
                    if (dirasset.getRelativePath().substring(1).equals(currentValue)) {
                        selected = dirasset;
                    }
                }
            }
        }
        result.addItem (Util.msg("theme.custom.name"));
        if (selected != null) {
            result.setSelectedItem(selected);
        }
        else {
            // No directory matched the stored value, so the dialog opens on Custom.
            result.setSelectedIndex(result.getItemCount() - 1);
        }

        if (id != null) {
            components.put(id, result);
            propertyContainers.add(new PropertyContainer() {
                public Properties getProperties() throws PropertySetException {
                    Properties prop = new Properties();
                    // A theme directory is saved as its relative path minus its first character,
                    // and Custom as the empty string.
                    if (result.getSelectedItem() instanceof DirectoryAsset) {
                        DirectoryAsset asset = (DirectoryAsset) result.getSelectedItem();
                        prop.setProperty(id, asset.getRelativePath().substring(1));
                    }
                    else {
                        prop.setProperty(id, "");
                    }
                    return prop;
                }
            });
        }
        return result;
    }

    /**
     * Exposes the listed page properties by reflection as the base set, and adds the localized
     * message set under the message. prefix, so layout placeholders and page values are served by
     * one composite property set.
     */
    public static PropertySet getPropertySet(Page page) {
        PropertySet pageProperties = new ReflectivePropertySet(page,
                new String[] {
                          "gap",
                          "columnLayout",
                          "xTextMargin",
                          "yTextMargin",
                          "defaultActiveImage",
                          "defaultInactiveImage",
                          "defaultMouseOverImage",
                          "theme",
                          "defaultFontFamily",
                          "defaultFontSize",
                          "textColor",
                          "bold",
                          "italic",
                          "underline"
                          });
        CompositePropertySet result = new CompositePropertySet();
        result.setBasePropertySet(pageProperties);
        result.addPropertySet("message.", Util.getMessagePropertySet());
        return result;
    }

    /**
     * Sorts "theme" before every other key and orders the rest by natural string order: keys bold,
     * theme, gap come out as theme, bold, gap. The cast to Comparable expects keys such as
     * Strings.
     */
    public Comparator getPropertyKeyComparator() {
        return new Comparator() {
            public int compare(Object a, Object b) {
                if (b.equals(a)) {
                    return 0;
                }
                if (b.equals("theme")) {
                    return 1;
                }
                if (a.equals("theme")) {
                    return -1;
                }
                return ((Comparable)a).compareTo(b);
            }
        };
    }


    /**
     *Overriding method from PropertySetDialog class to validate gap, xTextMargin and yTextMargin fields
     *in the dialog
     */
    protected boolean isInputValid() {
        // Looked up again by id, so these locals hide the fields of the same name.
        JFormattedTextField xTextMarginField = (JFormattedTextField)components.get("xTextMargin");
        JFormattedTextField yTextMarginField = (JFormattedTextField)components.get("yTextMargin");
        JFormattedTextField gapField = (JFormattedTextField)components.get("gap");

        int temp = 0;
        // A formatted field holds a Long or an Integer only when its text parsed as a number; any
        // other value means the entry is empty or invalid.
        Object obj = gapField.getValue();

        if(obj instanceof Long) {
            temp = ((Long)obj).intValue();
        }
        else if(obj instanceof Integer) {
            temp = ((Integer)obj).intValue();
        }
        else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("enter.number.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            gapField.requestFocus();
            return false;

        }

        // The accepted range is 0 to 1000 inclusive: 1000 passes and 1001 or -1 fails.
        if(temp < 0 || temp > 1000) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("enter.number.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            gapField.requestFocus();
            return false;
        }

        // The x margin is checked the same way as the gap; the fields are checked in the order
        // gap, x margin, y margin, and only the first failure is reported and focused.
        obj = xTextMarginField.getValue();
        temp = 0;

        if(obj instanceof Long) {
            temp = ((Long)obj).intValue();
        }
        else if(obj instanceof Integer) {
            temp = ((Integer)obj).intValue();
        }
        else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("enter.number.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            xTextMarginField.requestFocus();
            return false;
        }

        if(temp < 0 || temp > 1000) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("enter.number.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            xTextMarginField.requestFocus();
            return false;
        }

        // The y margin gets the same number and range checks; reaching the end means all three
        // fields passed.
        obj = yTextMarginField.getValue();
        temp = 0;

        if(obj instanceof Long) {
            temp = ((Long)obj).intValue();
        }
        else if(obj instanceof Integer) {
            temp = ((Integer)obj).intValue();
        }
        else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("enter.number.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            yTextMarginField.requestFocus();
            return false;

        }

        if(temp < 0 || temp > 1000) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("enter.number.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            yTextMarginField.requestFocus();
            return false;
        }

        return true;
    }

}
