/*
 * Collects the application's static helpers around one lazily loaded message table. The first
 * optMsg call loads the messages and both color tables, and the color lookups, the menu builders
 * and most other methods read text and settings from it through optMsg and msg. Menus, popups and
 * toolbars are built from message keys. Each item comes from a per-window Action cache, whose
 * entries are created by reflection from "action.<key>.action" messages. Static maps keep one
 * popup, font chooser and size chooser per window, and a registry records which windows are
 * showing. Work that must touch Swing runs through invokeAndWait, which runs inline on the event
 * thread and otherwise blocks until that thread has run it. The file also has stand-alone helpers
 * for stream and properties I/O, image loading and scaling, HTML escaping and geometry.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.BoldAction;
import com.yahoo.sitebuilder.actions.InsertNavbarAction;
import com.yahoo.sitebuilder.actions.ToggleAction;
import com.yahoo.sitebuilder.actions.UnimplementedAction;
import com.yahoo.sitebuilder.dialogs.AddOnDialog;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.properties.UnsupportedPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.PropertySetEdit;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.MenuItemUI;
import javax.swing.plaf.basic.BasicColorChooserUI;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * This class contains a number of utility methods used by various
 * SiteBuilder classes.  It is a final class with a private
 * constructor and all its methods are static.
 */

public final class Util {
    // ************************************************************************
    // Public Constants
    // ************************************************************************

    public static final int THUMBNAIL_WIDTH = 150;
    /**
     * The bounding box used by the one-argument computeThumbnailSize and createThumbnail: 150 wide
     * by 175 high. Images keep their aspect ratio inside it, so usually only one side reaches its
     * limit.
     */
    public static final int THUMBNAIL_HEIGHT = 175;

    // ************************************************************************
    // Private Constants
    // ************************************************************************

    private static final int BUFFER_SIZE = 4096;

    /**
     * In createDragIcon each stacked icon is shifted this many pixels right and down from the icon
     * before it.
     */
    private static final int DRAG_ICON_OFFSET = 6;
    /**
     * Opacity of the first, frontmost drag icon. Each following icon loses DRAG_ALPHA_DELTA, so
     * with six icons the last is drawn at .8 - 5 * .15 = .05 and is barely visible.
     */
    private static final float DRAG_INITIAL_ALPHA = .8f;
    private static final float DRAG_ALPHA_DELTA = .15f;
    /**
     * createDragIcon keeps only the first this many icons; its truncation uses the literal 6,
     * which matches this value.
     */
    private static final int DRAG_MAX_ICON_COUNT = 6;

    // ************************************************************************
    // Private Data
    // ************************************************************************

    private static Properties messages;
    /**
     * Maps lowercase color names to color values for parseColor. It is null until loadMessages has
     * run.
     */
    private static Properties netscapeColors;
    /**
     * Maps lowercase six-digit hex strings to display names. While it is null, getColorName
     * returns null.
     */
    private static Properties colorNames;
    /**
     * Set only through setCookies and returned as it stands by getCookies.
     */
    private static String cookies;

    // ************************************************************************
    // Private Constructors
    // ************************************************************************

    // no instances
    private Util() {
    }

    // ************************************************************************
    // Public Methods
    // ************************************************************************

    public static String getColorDescriptor(Color color) {
        // For a color whose hex has a name entry the result looks like "#FF0000  (name)", with two
        // spaces before the parenthesis. Without a name it is just the hash and six uppercase
        // digits.
        String colorName = getColorName(color);
        return "#" + hexSix(color) + (colorName != null ? ("  (" + colorName + ")") : "");
    }

    /**
     * Returns null in two cases: the names table is not loaded yet, or the entry is missing or
     * empty. Callers therefore see a single "no name" result.
     */
    public static String getColorName(Color color) {
        if (colorNames == null) {
            return null;
        }
        // hexSix returns uppercase digits but the table is keyed in lowercase, so the key is
        // lowered before the lookup.
        String result = colorNames.getProperty(hexSix(color).toLowerCase());
        return (result != null && result.length() > 0) ? result : null;
    }

    public static String hexSix(Color color) {
        // getRGB carries alpha in the top 8 bits. Masking with 0xffffff drops it, so an opaque
        // color gives six digits and not eight.
        String hex = Integer.toHexString(color.getRGB() & 0xffffff);
        // toHexString omits leading zeros, so the prefix pads the result back to six digits. For
        // RGB 0,0,255 the hex is "ff", padded to "0000ff" and returned as "0000FF".
        hex = ("000000".substring(0, 6 - hex.length())) + hex;
        return hex.toUpperCase();
    }

    /**
     * Parse an HTML color given in one of the formats "RRGGBB",
     * "#RRGGBB" or as a color name defined in netscape-colors.properties.
     * @param hexSix a string representing the hexadecimal value, with
     *               optional leading "#" character
     * @param defaultColor the color to use if hexSix cannot be parsed
     */
    public static Color parseColor(String hexSix, Color defaultColor) {
        // A null argument throws here, and surrounding blanks are ignored. Precondition:
        // netscapeColors must already be loaded, which the first optMsg or msg call does.
        hexSix = hexSix.trim();

        // The name lookup comes first and ignores case. A found table value replaces the input, so
        // that value may itself start with '#', which the next step strips.
        String color = netscapeColors.getProperty(hexSix.toLowerCase());
        if (color != null) {
            hexSix = color;
        }

        if (hexSix.startsWith("#")) {
            hexSix = hexSix.substring(1);
        }

        // Exactly six hex digits are required. Three-digit shorthand such as "fff", an unknown
        // name or an empty string all return defaultColor, which may itself be null.
        if (!hexSix.matches("[a-fA-F0-9]{6}")) {
            return defaultColor;
        }

        // Each pair of digits is one channel: "1A2B3C" gives red 26, green 43 and blue 60.
        int red = Integer.parseInt(hexSix.substring(0, 2), 16);
        int green = Integer.parseInt(hexSix.substring(2, 4), 16);
        int blue = Integer.parseInt(hexSix.substring(4, 6), 16);
        return new Color(red, green, blue);
    }

    /**
     * Replaces every non-overlapping occurrence of pattern in dest, scanning left to right. For
     * example, pattern "aa" in "aaa" with replacement "b" gives "ba", because the second match
     * would have to start inside the first.
     */
    public static final String changestr(String pattern, String dest,
                                         String replacement) {
        int p = 0;
        int p2 = 0;
        StringBuffer result = new StringBuffer();

        // p marks the start of text not yet copied. Each match copies the gap before it, then the
        // replacement, and the search resumes just past the match.
        while ((p2 = dest.indexOf(pattern, p)) != -1) {
            result.append(dest.substring(p, p2));
            result.append(replacement);
            p = p2 + pattern.length();
        }

        // Copies what follows the last match, or all of dest when nothing matched.
        result.append(dest.substring(p));

        return result.toString();
    }

    /**
     * Matches {key} references whose key holds no whitespace. The reluctant quantifier stops at
     * the first closing brace, so "{a}{b}" gives two matches. MessageFormat placeholders such as
     * {0} match too. They are left as they stand when no message has that key, so msg(key,
     * variables) can still fill them.
     */
    private static Pattern braces = Pattern.compile("\\{(\\S+?)\\}");

    // intialize message properties
    private static void loadMessages() {
        // Loads the three tables in order, and any failure is printed and swallowed. messages is
        // assigned before its load, so after a failure it is non-null, optMsg does not retry, and
        // lookups of the keys it lacks return null.
        try {
            messages = new Properties();
            loadResource(messages, "/resources/properties/messages.properties");
            netscapeColors = new Properties();
            loadResource(netscapeColors, "/resources/properties/netscape-colors.properties");
            colorNames = new Properties();
            loadResource(colorNames, "/resources/properties/colors.properties");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * try-with-resources closes the stream. A missing resource gives a null stream, which
     * Properties.load rejects with an exception that loadMessages catches.
     */
    private static void loadResource(Properties properties, String path) throws IOException {
        try (InputStream in = Util.class.getResourceAsStream(path)) {
            properties.load(in);
        }
    }

    /**
     * Tries to retrieve a message. If the message cannot be retrieved,
     * returns null.  Substitutes message references of the form {key}
     * if the corresponding values are defined, otherwise optMsg leaves
     * it alone.
     *
     * @param key The key of the message you want to retrieve.
     * @return the message or null if the message cannot be retrieved.
     */
    public static String optMsg(String key) {
        // The lazy load happens on the first call. This is also what loads the two color tables
        // that parseColor and getColorName need.
        if (messages == null) {
            loadMessages();
        }
        String raw = messages.getProperty(key);
        if (raw != null) {
            // Values are trimmed before substitution, so blanks at either end of a value in the
            // properties file never reach callers.
            raw = raw.trim();
            StringBuffer result = new StringBuffer();
            Matcher matcher = braces.matcher(raw);
            // Each reference is resolved by a recursive optMsg call, so references nest. If a =
            // "Hello {b}" and b = "world", optMsg("a") returns "Hello world", and b's own
            // references are expanded before it is inserted.
            for (boolean found = matcher.find(); found; found = matcher.find()) {
                String subsKey = matcher.group(1);
                String message = optMsg(subsKey);
                // A found value is quoted so that '$' and '\' in it are copied literally by
                // appendReplacement. An unknown reference is written back as "{key}", with each
                // '$' in the key escaped for the same reason.
                matcher.appendReplacement(result, message != null ? Matcher.quoteReplacement(message)
                        : ("{" + changestr("$", subsKey, "\\$") + "}"));
            }
            // Appends the text after the last reference; without this, everything after the final
            // match would be lost.
            matcher.appendTail(result);
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Retrieves a message. If the message cannot be retrieved, an
     * exception is thrown. Substitutes message references of the form
     * {key} if the corresponding values are defined, otherwise leaves
     * it alone.
     *
     * @param key The key of the message you want to retrieve.
     * @return the message.
     * @exception IllegalArgumentException if the message cannot be
     * retrieved.
     */
    public static String msg(String key) {
        // Turns a missing key into an exception. Callers of msg can therefore rely on a non-null,
        // trimmed and substituted string.
        String result = optMsg(key);
        if (result == null) {
            throw new IllegalArgumentException("message '" + key + "' not defined");
        } else {
            return result;
        }
    }

    /**
     * Retrieves a message and fills in the placeholders with the given
     * variables. If the message cannot be retrieved, an exception is
     * thrown.  See the {@link java.text.MessageFormat
     * java.text.MessageFormat} class for a description of the message
     * syntax.
     *
     * @param key The key of the message you want to retrieve.
     * @param variables an array of objects to insert into the message
     * @return the message.
     * @exception IllegalArgumentException if the message cannot be
     * retrieved.
     */
    public static String msg(String key, Object[] variables) {
        // The {key} substitution runs first, then MessageFormat fills the numbered placeholders:
        // "Open {0}?" with {"a.html"} gives "Open a.html?". MessageFormat treats single quotes as
        // escapes, so a literal apostrophe in such a message must be doubled.
        String pattern = msg(key);
        return MessageFormat.format(pattern, variables);
    }

    /**
     * Retrieves a message as a single character.  If the message
     * cannot be retrieved or cannot be converted to a single
     * character, an exception is thrown.
     *
     * @param key The key of the message you want to retrieve.
     * @return the message.
     * @exception IllegalArgumentException if the message cannot be
     * retrieved.
     */
    public static char msgChar(String key) {
        String msg = msg(key);
        // The value is already trimmed, so "x " passes as one character, while "" or "xy" fails.
        if (msg.length() != 1) {
            throw new IllegalArgumentException("expected exactly 1 character for key " + key);
        }
        return msg.charAt(0);
    }

    /**
     * Retrieves a message as an integer.  If the message cannot be
     * retrieved or cannot be parsed as an integer, an exception is
     * thrown.
     *
     * @param key The key of the message you want to retrieve.
     * @return the message.
     * @exception IllegalArgumentException if the message cannot be
     * retrieved.
     */
    public static int msgInt(String key) {
        String msg = msg(key);
        try {
            // Only base-10 integers parse. A value such as "0x10" or "1.5" is rethrown as an
            // IllegalArgumentException that names the key.
            return Integer.parseInt(msg);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected int for key " + key);
        }
    }

    /**
     * Retrieves a message as an integer.  If the message cannot be
     * retrieved or cannot be parsed as an integer, -1 is returned.
     *
     * @param key The key of the message you want to retrieve.
     * @return the message.
     */
    public static int optInt(String key) {
        // A missing message and an unparsable value both map to -1, so a message whose real value
        // is -1 cannot be told apart from them.
        try {
            return msgInt(key);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Converts a whitespace- or comma- delimited String into an array
     *
     * @param value A whitespace- or comma- delimited String
     *
     * @return the specified list as an array of Strings
     */
    public static String[] toStringArray(String value) {
        if (value == null) {
            return null;
        }

        // Commas, spaces and tabs all separate tokens, and runs of separators give no empty
        // entries: "a, b,,c" gives {"a","b","c"}. An empty or blank string gives an empty array.
        // Newlines are not separators.
        StringTokenizer p = new StringTokenizer(value, ", \t");
        // countTokens sizes the array up front, and the loop then fills exactly that many slots.
        String[] array = new String[p.countTokens()];
        int i = 0;

        while (p.hasMoreTokens()) {
            array[i] = p.nextToken();
            i++;
        }

        return array;
    }

    /**
     * Converts a whitespace- or comma- delimited String into an array
     *
     * @param val A whitespace- or comma- delimited String
     *
     * @return the specified list as an array of integers
     */
    public static int[] toIntArray(String val) {
        // Null passes through as null. A non-numeric token throws NumberFormatException out of
        // this method, which msgColor turns into an IllegalArgumentException.
        String[] sVals = Util.toStringArray(val);

        if (sVals == null) {
            return null;
        }

        int[] iVals = new int[sVals.length];

        for (int i = 0; i < sVals.length; i++) {
            iVals[i] = Integer.parseInt(sVals[i]);
        }

        return iVals;
    }

    /**
     * Retrieves a message as a color.  If the message cannot be
     * retrieved or cannot be converted to a color, an exception is
     * thrown.
     *
     * @param key The key of the message you want to retrieve.
     * @return the message.
     * @exception IllegalArgumentException if the message cannot be
     * retrieved.
     */
    public static Color msgColor(String key) {
        String msg = msg(key);
        try {
            // The value must be three numbers, for example "255, 128, 0" for orange. Color's own
            // constructor throws IllegalArgumentException for a component outside 0..255, and that
            // exception passes through unchanged.
            int[] value = toIntArray(msg);
            // Two or four numbers fail here. msg never returns null, so toIntArray never returns
            // null at this point.
            if (value.length != 3) {
                throw new IllegalArgumentException("expected three comma-separated numbers for key " + key);
            }
            return new Color(value[0], value[1], value[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("error parsing key " + key);
        }
    }

    /**
     * Create a property set representing the application messages and
     * local menu names.
     */
    public static PropertySet getMessagePropertySet() {
        // The returned set exposes messages read-only. getProperty throws
        // UnsupportedPropertyException for an unknown key. setProperty never changes anything and
        // throws one of two exceptions, depending on whether the key exists.
        return new PropertySet() {
            public String getProperty(String key) {
                String result = optMsg(key);
                if (result == null) {
                    throw new UnsupportedPropertyException(key);
                }
                return result;
            }

            public void setProperty(String key, String value) {
                if (optMsg(key) == null) {
                    throw new UnsupportedPropertyException(key);
                } else {
                    throw new ReadOnlyPropertyException(key);
                }
            }

            public int getType(String key) {
                // Reports type 0 for every key, known or not.
                return 0;
            }
        };
    }

    /**
     * Sets the given properties on the property set and returns an undoable edit that restores
     * the values they had before.
     */
    public static PropertySetEdit applyUndoableProperties(Map newValues, PropertySet propertySet) {
        // Reads the current value of each key before the first set, so the edit restores the state
        // from before the whole batch. If a setProperty call throws partway through, the keys
        // already set stay changed and no edit is returned.
        Map<String, String> oldValues = new HashMap<String, String>();
        for (Iterator i = newValues.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            oldValues.put(key, propertySet.getProperty(key));
        }
        for (Iterator i = newValues.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Keys and values are cast to String, so a map holding other types fails here with
            // ClassCastException, after the old values were read.
            propertySet.setProperty((String) e.getKey(), (String) e.getValue());
        }
        return new PropertySetEdit(propertySet, oldValues, newValues);
    }

    /**
     * Reads all bytes from <code>in</code> and writes them to
     * <code>out</code>.
     */
    public static void send(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of BUFFER_SIZE until read returns -1. Neither stream is closed or
        // flushed here; the caller owns both.
        byte[] buffer = new byte[BUFFER_SIZE];
        int c;
        while ((c = in.read(buffer)) > 0) {
            out.write(buffer, 0, c);
        }
    }

    /**
     * Reads all characters from <code>in</code> and writes them to
     * <code>out</code>.
     */
    public static void send(Reader in, Writer out) throws IOException {
        // The same loop as the byte version, for characters; the writer is not flushed.
        char[] buffer = new char[BUFFER_SIZE];
        int c;
        while ((c = in.read(buffer)) > 0) {
            out.write(buffer, 0, c);
        }
    }

    /**
     * Reads all bytes from <code>in</code> and returns them as an
     * array.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        // Reads to end of stream but leaves the stream open; the caller closes it.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        send(in, data);
        return data.toByteArray();
    }

    /**
     * Reads all characters from <code>in</code> and returns them as a
     * String.
     */
    public static String readFully(Reader in) throws IOException {
        StringWriter data = new StringWriter();
        send(in, data);
        return data.toString();
    }

    /**
     * Reads properties in the java.util.Properties format from <code>in</code>.
     */
    public static Map<String, String> loadProperties(InputStream in) throws IOException {
        // Properties.load reads ISO-8859-1 text with backslash-u escapes. Copying into a HashMap
        // gives callers a typed map, and later changes to it do not touch the Properties object.
        Properties properties = new Properties();
        properties.load(in);
        Map<String, String> result = new HashMap<String, String>();
        for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
            String key = (String) i.next();
            result.put(key, properties.getProperty(key));
        }
        return result;
    }

    /**
     * Writes the String entries of the map to <code>out</code> in the java.util.Properties
     * format, without the date comment, so that equal maps give equal output.
     */
    public static void storeProperties(Map properties, OutputStream out) throws IOException {
        // putAll copies the map into a fresh Properties object. store then writes it in the
        // table's own iteration order, which does not depend on the order in which the map was
        // filled.
        Properties result = new Properties();
        result.putAll(properties);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // store writes characters outside Latin-1 as backslash-u escapes, so decoding the buffer
        // as ISO-8859-1 and encoding it back loses nothing.
        result.store(buffer, null);
        String text = buffer.toString("ISO-8859-1");
        // With a null comment, the first line store writes is the date comment. Cutting through
        // the first '\n' removes it, including the '\r' before it when the line separator is
        // "\r\n".
        out.write(text.substring(text.indexOf('\n') + 1).getBytes("ISO-8859-1"));
    }

    /**
     * Returns a description of the versions of this client software
     * and the Java runtime system.
     */
    public static String getVersionDescriptor() {
        // Builds the application name, the application version and the Java runtime version,
        // joined by '/'. Both messages must exist, or msg throws.
        return msg("application.name") + "/" + msg("application.version") + "/"
                + System.getProperty("java.version");
    }

    /**
     * Waits for an image to be successfully read by the system.  Throws
     * an IOException if the image cannot be read or waiting is interrupted.
     */
    public static void waitFor(java.awt.Image image) throws IOException {
        // A BufferedImage already holds all its pixels in memory, so there is nothing to wait for.
        if (image instanceof BufferedImage) {
            return;
        }

        try {
            // MediaTracker needs a component only to observe image loading, so a throwaway Button
            // serves. waitForAll blocks until the toolkit has finished or failed loading.
            MediaTracker mt = new MediaTracker(new java.awt.Button());
            mt.addImage(image, 0);
            mt.waitForAll();
            if (mt.isErrorAny()) {
                // A failed load is raised as an IOException, which getImage reports before
                // returning null.
                throw new IOException("error reading image: " + image);
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted: " + e);
        }
    }

    /**
     * Loads an image from the given resource path.  If errors are
     * encountered, reports the error and returns null.
     */
    public static java.awt.Image getImage(String imagePath) {
        try {
            // A path that is not on the classpath returns null without any report; only failures
            // while loading are reported.
            URL imageURL = Util.class.getResource(imagePath);
            if (imageURL == null) {
                return null;
            }
            // Toolkit images load asynchronously. waitFor blocks until loading has finished or
            // failed, so the width and height are known for callers such as createThumbnail.
            Image image = Toolkit.getDefaultToolkit().getImage(imageURL);
            Util.waitFor(image);
            return image;
        } catch (Exception e) {
            Util.reportException(e);
            return null;
        }
    }

    /**
     * Precondition: the width and height must already be known, for example after waitFor, because
     * the BufferedImage constructor rejects the -1 sizes of an unloaded image. Any other kind of
     * image is drawn once into an ARGB copy, which keeps its transparency.
     */
    public static BufferedImage createBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        BufferedImage result = new BufferedImage(image.getWidth(null),
                image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = result.getGraphics();
        // With a null observer, a toolkit image is drawn only as far as its pixels are available
        // at this moment.
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * Loads an icon of the given name using the current value of the the
     * SiteBuilder.iconSet UIManager property to determine the set from
     * which the icon is loaded.  Returns null if an error is encountered.
     */
    public static Icon getIcon(String iconName) {
        // Reads the set name from the UIManager defaults on every call, so icons loaded after a
        // look-and-feel change come from that look and feel's set.
        return getIcon(iconName, UIManager.getString("SiteBuilder.iconSet"));
    }

    /**
     * Loads an icon of the given name from the given set.  Returns null if
     * an error is encountered.  If set is null, checks the toplevel icon
     * directory.
     */
    public static Icon getIcon(String iconName, String iconSet) {
        try {
            if (iconName == null) {
                return null;
            }
            // With set "large" and name "a.gif" the path is /resources/icons/large/a.gif. With no
            // set it is /resources/icons/a.gif.
            if (iconSet == null) {
                iconSet = "";
            } else {
                iconSet += "/";
            }
            // getImage already reports load failures itself; null here means the icon resource was
            // not found or could not be loaded.
            Image image = getImage("/resources/icons/" + iconSet + iconName);
            if (image == null) {
                return null;
            }
            return new ImageIcon(image);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prints an exception to stderr.
     */
    public static void logException(Throwable e) {
        e.printStackTrace();
    }

    public static String getCookies() {
        return cookies;
    }

    /**
     * Flushes the filestore caches first, then stores the new value for getCookies.
     */
    public static void setCookies(String cookies_) {
        FilestoreFactory.flushCaches();
        cookies = cookies_;
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".profile" gives "". A name without a dot
     * is returned whole.
     */
    public static String getSimpleName(File path) {
        String name = path.getName();
        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * Keeps the dot and the case: "photo.JPG" gives ".JPG" and "README" gives "". Together with
     * getSimpleName, it splits the name at the same dot.
     */
    public static String getExtension(File path) {
        String name = path.getName();
        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            name = name.substring(pos);
        } else {
            name = "";
        }
        return name;
    }

    /**
     * Scales an image.  Translucent toolkit and custom images as well as
     * binary and indexed images are scaled with Image.getScaledInstance().
     * Otherwise the image is drawn into a new, scaled BufferedImage.
     */
    public static java.awt.Image scale(java.awt.Image image, int width, int height, boolean interpolate) {
        // A toolkit image is sampled for one pixel to learn its color model before the scaling
        // method is chosen.
        if (!(image instanceof BufferedImage)) {
            // The colour model of a toolkit image is the one its producer delivers pixels in.
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, 1, 1, false);
            try {
                grabber.grabPixels();
            } catch (InterruptedException e) {
            }
            // The target for opaque images is TYPE_INT_RGB, which has no alpha channel, so a
            // translucent or bitmask toolkit image is scaled by the toolkit at SCALE_FAST to keep
            // its transparency.
            if (grabber.getColorModel().getTransparency() != ColorModel.OPAQUE) {
                return image.getScaledInstance(width, height, Image.SCALE_FAST);
            }
        }

        // Opaque toolkit images are redrawn into TYPE_INT_RGB, while buffered images keep their
        // own type, so the result stores pixels the same way as the source.
        int type = (image instanceof BufferedImage) ? ((BufferedImage) image).getType() : BufferedImage.TYPE_INT_RGB;

        switch (type) {
        // TYPE_CUSTOM cannot be passed to the BufferedImage constructor. An opaque custom image is
        // therefore redrawn as INT_RGB, and a translucent one goes to getScaledInstance.
        case BufferedImage.TYPE_CUSTOM:
            if (((BufferedImage) image).getColorModel().getTransparency() == ColorModel.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
                break;
            } else {
                return image.getScaledInstance(width, height, Image.SCALE_FAST);
            }
        // A new image of these types would get a default palette instead of the source's, so the
        // toolkit scales them and keeps the image's own colors.
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_INDEXED:
            return image.getScaledInstance(width, height, Image.SCALE_FAST);
        default:
            break;
        }

        BufferedImage result = new BufferedImage(width, height, type);
        Graphics2D g = result.createGraphics();
        // Quality rendering is requested only when interpolate is set; otherwise the renderer's
        // default is used.
        if (interpolate) {
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // The rotation of 1e-15 radians leaves positions unchanged to within rounding, but
            // makes the transform a general one instead of a plain scale.
            g.setTransform(AffineTransform.getRotateInstance(1e-15));
        }
        try {
            // A drawing failure is printed and the image drawn so far is still returned. With a
            // null observer, a toolkit image must already be loaded to be drawn completely.
            g.drawImage(image, 0, 0, width, height, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.dispose();
        return result;
    }

    /**
     * Figure out how big an asset clip of width and height will need
     * to be to fit into the THUMBNAIL dimensions.
     */
    public static Dimension computeThumbnailSize(int width, int height) {
        return computeThumbnailSize(width, height, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    /**
     * Uses the smaller of the two scale factors, so both sides fit and the aspect ratio is kept,
     * then lifts each side to at least 5 pixels. For 600x400 in 150x175: xScale 0.25, yScale
     * 0.4375, result 150x100. Small images scale up: 30x20 also gives 150x100. A 1000x10 banner
     * gives 150x1, lifted to 150x5.
     */
    public static Dimension computeThumbnailSize(int width, int height, int maxThumbnailWidth, int maxThumbnailHeight) {
        float xScale = (float) maxThumbnailWidth / width;
        float yScale = (float) maxThumbnailHeight / height;
        float scale = Math.min(xScale, yScale);
        return new Dimension(Math.max(5, (int) (width * scale)), Math.max(5, (int) (height * scale)));
    }

    /**
     * Scale a asset clip to THUMBNAIL dimensions.
     */
    public static java.awt.Image createThumbnail(java.awt.Image fullSize) {
        return createThumbnail(fullSize, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    public static java.awt.Image createThumbnail(java.awt.Image fullSize, int maxWidth, int maxHeight) {
        int width = fullSize.getWidth(null);
        int height = fullSize.getHeight(null);

        // Only width is compared, because both sides share one scale factor. A computed width
        // above the original means the image already fits and is returned as it is. An exact fit
        // is still redrawn at its own size.
        Dimension size = computeThumbnailSize(width, height, maxWidth, maxHeight);
        if (size.width > width) {
            // Don't scale up
            return fullSize;
        } else {
            // Depending on the source type, the result is either a new BufferedImage or a toolkit
            // scaled instance, as chosen in scale.
            return Util.scale(fullSize, size.width, size.height, true);
        }
    }

    /**
     * Opens and closes a connection to the URL in the server.online.url message. Any IOException
     * counts as offline, including an unknown host and a malformed URL, since
     * MalformedURLException is an IOException. It is synchronized, so concurrent checks run one
     * after another, each waiting for its own network round trip.
     */
    public synchronized static boolean isOnline() {
        try {
            URL url = new URL(msg("server.online.url"));
            url.openConnection().getInputStream().close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Passes the URL text to BrowserLauncher. A launch failure is shown through reportException,
     * not thrown to the caller.
     */
    public static void showDocument(java.net.URL url) {
        try {
            System.out.println("launching url: '" + url + "'");
            BrowserLauncher.openURL(url.toString());
        } catch (IOException e) {
            reportException(e);
        }
    }

    /**
     * Loads data from the given URL.  Handles http:, file:, resource:
     * (classpath resources) and jar: URLs that point to entries
     * in jar files.
     */
    public static InputStream loadURL(URL url) throws IllegalArgumentException {
        // Goes through the string form so that both overloads share one dispatch on the URL
        // prefix.
        return loadURL(url.toString());
    }

    /**
     * Loads data from the given URL.  Handles http:, file:, resource:
     * (classpath resources) and jar: URLs that point to entries
     * in jar files.
     */
    public static InputStream loadURL(String url) throws IllegalArgumentException {
        try {
            // resource: paths are resolved against this class, so a path without a leading slash
            // is relative to this class's package. A missing resource returns null instead of
            // throwing.
            if (url.startsWith("resource:")) {
                return Util.class.getResourceAsStream(url.substring("resource:".length()));
            } else if (url.startsWith("jar:file:/")) {
                // The archive path is the text between "jar:file:/" and the last '!', URL-decoded
                // and converted to local separators. For "jar:file:/C:/app/a.jar!/img/x.gif" the
                // archive is C:\app\a.jar and the entry is img/x.gif; the +2 skips "!/" because
                // zip entry names have no leading slash.
                ZipFile jar = new ZipFile(URLDecoder.decode(url.substring("jar:file:/".length(), url.lastIndexOf("!")))
                        .replace('/', File.separatorChar));
                String name = URLDecoder.decode(url.substring(url.lastIndexOf("!") + 2));
                // A missing entry closes the jar before the exception is thrown, so the archive is
                // not left open.
                ZipEntry entry = jar.getEntry(name);
                if (entry == null) {
                    jar.close();
                    throw new RuntimeException("jar entry '" + url + "' not found");
                } else {
                    try {
                        // The whole entry is copied into memory before the finally block closes
                        // the jar, because closing a ZipFile also closes the streams it opened.
                        return new ByteArrayInputStream(readFully(jar.getInputStream(entry)));
                    } finally {
                        jar.close();
                    }
                }
            } else {
                // Any other scheme, such as http: or file:, goes through the standard URL
                // handlers.
                return new URL(url).openStream();
            }
        } catch (IOException e) {
            // Each I/O failure, including a malformed URL, becomes an unchecked RuntimeException
            // whose message names the URL.
            throw new RuntimeException("error loading '" + url + "': " + e);
        }
    }

    /**
     * Returns the installation directory: the parent of the classes
     * directory, or the parent of the lib directory when running from a
     * jar file.
     *
     * @return a File representing the home directory, or null if it
     * cannot be determined.
     */
    public static File getHomeDirectory() {
        // Finds the location of this class's own .class file and derives the home directory from
        // it.
        URL util = Util.class.getResource("Util.class");
        File result = null;
        // A Unix path keeps the slash after "file:", which is its root; "/C:/..." loses it.
        int rootSlash = (File.separatorChar == '/') ? 1 : 0;
        try {
            if (util != null && util.toString().startsWith("file:/")) {
                // On Windows, "file:/C:/app/classes/com/yahoo/sitebuilder/Util.class" loses
                // "file:/" and becomes C:\app\classes\..., and the last \classes\ marks the home
                // C:\app. On Unix, rootSlash keeps the leading '/', giving a path such as
                // /opt/app.
                String path = URLDecoder.decode(util.toString().substring("file:/".length() - rootSlash).replace('/',
                        File.separatorChar), "utf-8");
                // lastIndexOf picks the innermost classes directory, so an install path that
                // itself contains a directory named classes still resolves to the right parent.
                int i = path.lastIndexOf(File.separatorChar + "classes" + File.separatorChar);
                if (i != -1) {
                    result = new File(path.substring(0, i));
                }
            } else if (util != null && util.toString().startsWith("jar:file:/")) {
                // For a jar the URL looks like "jar:file:/.../lib/x.jar!/com/...", and the last
                // lib directory before the jar marks the home. A jar that is not in a lib
                // directory leaves the result null.
                String path = URLDecoder.decode(util.toString().substring("jar:file:/".length() - rootSlash).replace('/',
                        File.separatorChar), "utf-8");
                int i = path.lastIndexOf(File.separatorChar + "lib" + File.separatorChar);
                if (i != -1) {
                    result = new File(path.substring(0, i));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch does not run in practice. It is
            // needed only because decode declares the checked exception.
            reportException(e);
        }

        // Null means neither layout was recognised, for example classes loaded from a directory
        // not named classes.
        return result;
    }

    /**
     * Returns the default site directory.
     */
    public static File getDefaultSiteDirectory() {
        // The default.site.directory message holds a relative path written with '/'. It is
        // converted to local separators, resolved under the home directory, and created together
        // with any missing parents.
        File home = getHomeDirectory();
        if (home != null) {
            File result = new File(home, msg("default.site.directory").replace('/', File.separatorChar));
            if (!result.exists()) {
                result.mkdirs();
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the installation directory, the same as getHomeDirectory().
     */
    public static File getInstallDirectory() {
        return getHomeDirectory();
    }

    /**
     * Returns the URL of a local file or directory.
     */
    public static URL fileToURL(File file) {
        // Going through toURI percent-encodes spaces and other special characters, which the
        // deprecated File.toURL does not. The checked exception is rethrown unchecked.
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Returns the path of a file as shown to the user: the display path of the active site's
     * asset for it, else the file path.
     */
    public static String getDisplayPath(File file) {
        // Requires the application frame to exist. The asset is looked up only for a file inside
        // the active site. With no site, a file outside it, or no asset for it, the plain file
        // path is shown.
        Site site = ApplicationFrame.getInstance().getActiveSite();
        RelativePathAsset asset = (site != null && site.isFileUnderSite(file)) ? site.getRelativePathAsset(file) : null;
        return (asset != null) ? asset.getDisplayPath() : file.getPath();
    }

    /**
     * Returns the operating system: 0 for Windows, 1 for Mac OS, 2 for any other.
     */
    public static int getOS() {
        // Matches on the start of os.name. A name starting with "Windows" gives 0, one starting
        // with "Mac" gives 1, and anything else, such as "Linux", gives 2.
        String os = System.getProperty("os.name");
        return os.startsWith("Windows") ? 0 : (os.startsWith("Mac") ? 1 : 2);
    }

    /**
     * Returns the GridBagConstraints anchor of a dialog's button row: right on Mac OS,
     * centered elsewhere.
     */
    public static int getButtonAlignment() {
        return (getOS() == 1) ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
    }

    /**
     * Returns whether buttons may be given smaller margins; not on Mac OS, whose buttons keep
     * their own.
     */
    public static boolean useButtonMargins() {
        return getOS() != 1;
    }

    /**
     * Ignores case and surrounding blanks: " TRUE " gives true. Any other text, including "yes" or
     * "1", throws InvalidPropertyValueException carrying the key and the value.
     */
    public static boolean parseBooleanProperty(String key, String value) {
        if (value.trim().toLowerCase().equals("true")) {
            return true;
        } else if (value.trim().toLowerCase().equals("false")) {
            return false;
        } else {
            throw new InvalidPropertyValueException(key, value);
        }
    }

    /**
     * In ASCII only the four markup characters are escaped. Everything from 128 up becomes a
     * decimal reference, e.g. 'é' gives "&#233;". Apostrophes are not escaped, and each half of a
     * surrogate pair is written separately.
     */
    public static String htmlEncode(String text) {
        // Works char by char and emits exactly one piece of output per char, so the result is pure
        // ASCII and nothing is dropped.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Control characters such as tab and newline pass through unchanged; only the four
            // markup characters are replaced.
            if (c < 128) {
                switch (c) {
                case '"':
                    result.append("&quot;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                default:
                    result.append(c);
                }
            } else {
                // For example, the euro sign U+20AC becomes "&#8364;". htmlDecode turns that back
                // into the same char.
                result.append("&#");
                result.append((int) c);
                result.append(";");
            }
        }
        return result.toString();
    }

    /**
     * Splits on '&' and ';', keeping the delimiters as tokens, and tracks in state whether an
     * entity is open (1) or not (0). "a &lt; b" gives the tokens "a ", "&", "lt", ";" and " b",
     * which decode to "a < b".
     */
    public static String htmlDecode(String encoded) {
        StringBuffer result = new StringBuffer();
        StringTokenizer st = new StringTokenizer(encoded, "&;", true);
        int state = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // '&' opens an entity, so the next text token is read as its name, not copied.
            if (token.equals("&")) {
                state = 1;
            } else if (token.equals(";")) {
                // A ';' outside an entity is ordinary text; inside one it ends the entity and is
                // not copied.
                if (state == 0) {
                    result.append(token);
                } else {
                    state = 0;
                }
            } else if (state == 0) {
                result.append(token);
            } else if (token.equals("quot")) {
                result.append('"');
            } else if (token.equals("amp")) {
                result.append('&');
            } else if (token.equals("lt")) {
                result.append('<');
            } else if (token.equals("gt")) {
                result.append('>');
            } else if (token.equals("nbsp")) {
                // &nbsp; decodes to an ordinary space.
                result.append(' ');
            } else if (token.startsWith("#")) {
                // Non-decimal references such as "&#x41;" are dropped silently; the cast keeps
                // only the low 16 bits.
                try {
                    // "&#233;" gives 'é', so the decimal references written by htmlEncode come
                    // back unchanged.
                    result.append((char) Integer.parseInt(token.substring(1)));
                } catch (NumberFormatException e) {
                }
            } else {
                // An unknown name is not treated as an entity: the '&' is put back and the token
                // is copied. A token never holds '&' or ';', so the recursive call only copies it.
                // "AT&T" therefore comes back unchanged.
                state = 0;
                result.append('&');
                result.append(htmlDecode(token));
            }
        }
        // A trailing '&' opened an entity that never got a name. It is restored here, so "a &"
        // stays "a &".
        if (state == 1) {
            result.append('&');
        }
        return result.toString();
    }

    /**
     * Returns the window or dialog that currently has the keyboard focus
     * (possibly null).
     */
    public static Window getActiveWindow() {
        // Runs on the event thread. Prefers the active modal dialog, then the focused window, then
        // the application frame. A window just closed can still be the focused one until the focus
        // moves on; it is passed over.
        final Window[] resultHolder = new Window[1];
        // The lookup runs inside invokeAndWait, so a caller on another thread blocks until it is
        // done.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                resultHolder[0] = ModalDialog.getActiveDialog();
                if (resultHolder[0] == null) {
                    resultHolder[0] = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                    if (resultHolder[0] == null || !resultHolder[0].isShowing()) {
                        resultHolder[0] = ApplicationFrame.getInstance();
                    }
                }
            }
        });
        // The one-element array carries the result out of the Runnable, because an anonymous class
        // can only read final locals.
        return resultHolder[0];
    }

    /**
     * Stacks the icons diagonally with the first one on top, each more transparent than the one
     * before. An empty array gives a blank 1x1 icon.
     */
    public static Icon createDragIcon(Component parent, Icon[] icons) {
        // Longer arrays are cut to their first six icons; shorter ones are used as they are.
        if (icons.length > DRAG_MAX_ICON_COUNT) {
            Icon[] newIcons = new Icon[6];
            System.arraycopy(icons, 0, newIcons, 0, newIcons.length);
            icons = newIcons;
        }

        // Starting at 1 keeps the image at least 1x1, since BufferedImage rejects a zero size.
        // This covers an empty icon array.
        int width = 1;
        int height = 1;

        int x = 0;
        int y = 0;
        for (int i = 0; i < icons.length; i++) {
            // The canvas grows to reach the far corner of each shifted icon, so two 32x32 icons
            // give a 38x38 image.
            width = Math.max(width, x + icons[i].getIconWidth());
            height = Math.max(height, y + icons[i].getIconHeight());
            x += DRAG_ICON_OFFSET;
            y += DRAG_ICON_OFFSET;
        }

        // The loop leaves x and y one step past the last icon; stepping back places them on it for
        // the painting pass.
        x -= DRAG_ICON_OFFSET;
        y -= DRAG_ICON_OFFSET;

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();

        // Painting goes backwards, so later icons lie underneath and the first icon ends on top.
        // Icon i is drawn at alpha .8 - .15 * i, so three icons get 0.8, 0.65 and 0.5.
        for (int i = icons.length - 1; i >= 0; i--) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, DRAG_INITIAL_ALPHA - i * DRAG_ALPHA_DELTA));
            icons[i].paintIcon(parent, g, x, y);
            x -= DRAG_ICON_OFFSET;
            y -= DRAG_ICON_OFFSET;
        }
        g.dispose();

        return new ImageIcon(result);
    }

    /**
     * Time of the previous checkPoint call, starting when the class loads. All callers share it.
     */
    static long lastTime = System.currentTimeMillis();

    /**
     * Prints the milliseconds since the previous call to stderr, as in "[42] - creating font
     * chooser", then resets the mark.
     */
    public static void checkPoint(String msg) {
        long now = System.currentTimeMillis();
        System.err.println("[" + (now - lastTime) + "] - " + msg);
        lastTime = now;
    }

    /**
     * A shared generator; randomColor draws each channel uniformly from 0 to 255.
     */
    public static final Random random = new Random();

    public static Color randomColor() {
        return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /**
     * Hidden frame used by createDummyPeers. Packing it makes the components added to it
     * displayable without showing them.
     */
    private static Frame dummyFrame = new Frame();
    private static int dummyComponentCount = 0;

    /**
     * Windows currently showing, each mapped to the listener that closes it.
     * SiteBuilderWindowListener keeps it current, and the close methods read it.
     */
    private static Map<SiteBuilderWindow, ActionListener> openWindows = new HashMap<SiteBuilderWindow, ActionListener>();

    /**
     * One popup per window and message key. This class never removes entries, and
     * updateLookAndFeel refreshes their UI.
     */
    private static Map<MenuKey, JPopupMenu> popupCache = new HashMap<MenuKey, JPopupMenu>();

    /**
     * Per-window action cache. Every menu item, popup entry and toolbar button for the same key in
     * one window shares one Action, so enabling or disabling that Action updates all of them.
     */
    private static Map<SiteBuilderWindow, Map<String, Action>> actions = new HashMap<SiteBuilderWindow, Map<String, Action>>();
    /**
     * One font chooser and one size chooser per window, built on first request. createToolBar
     * places these same instances.
     */
    private static Map<SiteBuilderWindow, JComboBox> fontchoosers = new HashMap<SiteBuilderWindow, JComboBox>();
    private static Map<SiteBuilderWindow, JComboBox> sizechoosers = new HashMap<SiteBuilderWindow, JComboBox>();

    /**
     * Builds the window's map and the action the first time they are needed, then returns the
     * cached instance. Actions are keyed by window object identity and key string.
     */
    public static Action getAction(SiteBuilderWindow window, String key) {
        Map<String, Action> windowActions = actions.get(window);
        if (windowActions == null) {
            windowActions = new HashMap<String, Action>();
            actions.put(window, windowActions);
        }
        Action result = windowActions.get(key);
        if (result == null) {
            result = createAction(window, key);
            windowActions.put(key, result);
        }
        return result;
    }

    /**
     * The message action.<key>.action names a class, optionally followed by extra string
     * arguments: "pkg.OpenAction, html" becomes new OpenAction(window, key, "html"). Without that
     * message the unimplemented action class is used.
     */
    private static Action createAction(SiteBuilderWindow window, String key) {
        String action = optMsg("action." + key + ".action");
        if (action == null) {
            action = "com.yahoo.sitebuilder.actions.UnimplementedAction";
        }
        List<Object> args = new ArrayList<Object>();
        StringTokenizer st = new StringTokenizer(action, ", \t");
        String className = st.nextToken();
        args.add(window);
        args.add(key);
        while (st.hasMoreTokens()) {
            args.add(st.nextToken());
        }
        try {
            // The constructor is looked up by exact parameter types, so the class must declare
            // (SiteBuilderWindow, String, ...) with one String per extra token. Any failure,
            // including one thrown inside the constructor, is reported and replaced by an
            // UnimplementedAction, so the menu is still built.
            Class clazz = Class.forName(className);
            Class[] classes = new Class[args.size()];
            // The first slot uses the SiteBuilderWindow type, not window.getClass(), so a single
            // constructor accepts every window implementation.
            classes[0] = SiteBuilderWindow.class;
            for (int i = 1; i < args.size(); i++) {
                classes[i] = args.get(i).getClass();
            }
            Constructor constructor = clazz.getConstructor(classes);
            return (Action) constructor.newInstance(args.toArray());
        } catch (Exception e) {
            reportException(e);
            return new UnimplementedAction(window, key);
        }
    }

    /**
     * Fixed to false, so createMenuBar skips debug menus and reportException shows no dialog for
     * an InterruptedException.
     */
    public static boolean isDebugMode() {
        return false;
    }

    public static JMenuBar createMenuBar(SiteBuilderWindow window, String menus) {
        boolean debugMode = isDebugMode();
        JMenuBar result = new JMenuBar();
        // The message lists top-level menu keys. Keys starting with "debug" are dropped outside
        // debug mode, and "$navbar" builds the navigation-bar menu through loadMenu.
        StringTokenizer st = new StringTokenizer(msg(menus), ", \t");
        while (st.hasMoreTokens()) {
            String menuKey = st.nextToken();
            if (!debugMode && menuKey.startsWith("debug")) {
                continue; // skip
            }
            result.add(loadMenu(window, menuKey));
        }
        return result;
    }

    /**
     * Returns a description of the first mnemonic used twice among the popup's buttons, or null
     * when each nonzero mnemonic appears once; 0 means no mnemonic and is ignored.
     */
    private static String checkMnemonics(JPopupMenu popup) {
        Set<Integer> mnemonics = new HashSet<Integer>();
        for (int i = 0; i < popup.getComponentCount(); i++) {
            Component c = popup.getComponent(i);
            if (c instanceof AbstractButton) {
                int mnemonic = ((AbstractButton) c).getMnemonic();
                if (mnemonic != 0) {
                    Integer mnemonicInteger = new Integer(mnemonic);
                    if (mnemonics.contains(mnemonicInteger)) {
                        return "the mnemonic key " + mnemonic + " ('" + ((char) mnemonic) + "') is duplicated on "
                                + ((AbstractButton) c).getText();
                    }
                    mnemonics.add(mnemonicInteger);
                }
            }
        }
        return null;
    }

    public static void fixPopupMenu(JPopupMenu popup) {
        // The check runs only with assertions enabled. When it fails, checkMnemonics runs a second
        // time just to build the message.
        assert checkMnemonics(popup) == null : checkMnemonics(popup);
        // First pass: find the widest and tallest icon among the items, so every item can be
        // padded to a common icon column and the labels line up.
        Dimension maxIconSize = new Dimension(0, 0);
        if (UIManager.getBoolean("MenuItem.displayIcon")) {
            for (int i = 0; i < popup.getComponentCount(); i++) {
                Component c = popup.getComponent(i);
                Icon icon = null;
                // A check box item contributes the look-and-feel check box icon, not its own,
                // because it paints that icon itself.
                if (c instanceof JCheckBoxMenuItem) {
                    icon = UIManager.getIcon("CheckBox.icon");
                    if (icon != null) {
                        // fudge factor on the check box icon width
                        maxIconSize.width = Math.max(maxIconSize.width, icon.getIconWidth() - 7);
                        maxIconSize.height = Math.max(maxIconSize.height, icon.getIconHeight());
                    }
                }
                // This is not an else-if of the check box test. A check box item also reaches the
                // later AbstractButton branch, so its own icon, if it has one, is measured as
                // well.
                if (c instanceof JRadioButtonMenuItem) {
                    icon = UIManager.getIcon("RadioButton.icon");
                    if (icon != null) {
                        // fudge factor on the radio button icon width
                        maxIconSize.width = Math.max(maxIconSize.width, icon.getIconWidth() - 7);
                        maxIconSize.height = Math.max(maxIconSize.height, icon.getIconHeight());
                    }
                } else if (c instanceof AbstractButton) {
                    icon = ((AbstractButton) c).getIcon();
                    if (icon != null) {
                        maxIconSize.width = Math.max(maxIconSize.width, icon.getIconWidth());
                        maxIconSize.height = Math.max(maxIconSize.height, icon.getIconHeight());
                    }
                }
            }
        }

        // Second pass: give each menu, and each plain item without a real icon, an EmptyIcon of
        // the common size, or no icon when nothing had one. Check box items keep their icons.
        for (int i = 0; i < popup.getComponentCount(); i++) {
            Component c = popup.getComponent(i);
            if (c instanceof JMenu) {
                JMenu m = (JMenu) c;
                // Sizes here are never negative, so a sum of zero means both sides are zero.
                if (maxIconSize.width + maxIconSize.height != 0) {
                    m.setIcon(new EmptyIcon(maxIconSize.width, maxIconSize.height));
                } else {
                    m.setIcon(null);
                }
            } else if (c instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) c;
                // Clears tooltips on menu items; Swing would otherwise show the action's short
                // description as a tooltip.
                menuItem.setToolTipText(null);

                // Only items with no icon or a filler icon are changed, so real icons survive
                // repeated calls. This matters because fixPopupMenu runs on every layout and every
                // show.
                if (!(menuItem instanceof JCheckBoxMenuItem)
                        && (menuItem.getIcon() == null || menuItem.getIcon() instanceof EmptyIcon)) {
                    // the check box menu item draws its own icons
                    if (maxIconSize.width + maxIconSize.height != 0) {
                        menuItem.setIcon(new EmptyIcon(maxIconSize.width, maxIconSize.height));
                    } else {
                        menuItem.setIcon(null);
                    }
                }
                Action action = menuItem.getAction();
                if (action != null) {
                    // MNEMONIC_INDEX on the action picks which occurrence of the mnemonic letter
                    // is underlined. With the label "Save As" and mnemonic A, index 5 underlines
                    // the capital A, not the 'a' at index 1.
                    Integer mnemonicIndex = (Integer) action.getValue(AbstractAction.MNEMONIC_INDEX);
                    if (mnemonicIndex != null) {
                        menuItem.setDisplayedMnemonicIndex(mnemonicIndex.intValue());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the menu on the event thread. It clears the menu, adds one item per navbar asset of
     * the active site in asset order, adds a separator when any was found, then adds the
     * create-new item and refreshes the add-on dialog's navbar panel.
     */
    private static void updateNavbarMenu(final SiteBuilderWindow window, final JMenu navbarMenu) {
        invokeAndWait(new Runnable() {
            public void run() {
                JPopupMenu popup = navbarMenu.getPopupMenu();
                // Removing index 0 until the popup is empty clears it without skipping items as
                // the indices shift.
                while (popup.getComponentCount() > 0) {
                    popup.remove(0);
                }

                Site site = ApplicationFrame.getInstance().getActiveSite();
                if (site != null) {
                    boolean found = false;
                    Asset[] assets = site.getAssets();
                    // iterates the site assets to get all navbars.
                    for (int i = 0; i < assets.length; i++) {
                        if (assets[i] instanceof NavbarAsset) {
                            // and adds a "Navigation Bar" menu entry for it.
                            JMenuItem navbarItem = new JMenuItem(new InsertNavbarAction(window, (NavbarAsset) assets[i]));
                            navbarItem.setToolTipText(null);
                            navbarMenu.add(navbarItem);
                            found = true;
                        }
                    }

                    if (found) {
                        navbarMenu.addSeparator();
                    }
                }

                // The create-new action comes from the per-window cache, so each rebuild reuses
                // the same Action and only the menu item is new.
                JMenuItem createNew = new JMenuItem(Util.getAction(window, "createNewNavbar"));
                createNew.setToolTipText(null);
                navbarMenu.add(createNew);

                AddOnDialog.getInstance().updateNavbarsPanel();
            }
        });
    }

    /**
     * Builds the menu once, then keeps it current with two listeners: one on the active site's
     * changes and one on the frame's activeSite property. Both are removed when the window closes.
     */
    public static JMenu createNavbarMenu(SiteBuilderWindow window) {
        LabelInfo labelInfo = LabelInfo.parse(msg("navbars.name.mnemonic"));
        final JMenu navbarMenu = new JMenu(labelInfo.getText());
        navbarMenu.setMnemonic(labelInfo.getMnemonic());
        navbarMenu.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        updateNavbarMenu(window, navbarMenu);

        // Rebuilds only when an added or removed asset is a navbar; other site changes leave the
        // menu as it is. A null array means nothing of that kind changed.
        final SiteChangeListener listener = new SiteChangeListener() {
            public void siteChanged(SiteChangeEvent e) {
                boolean updated = false;

                Asset[] added = e.getAdded();
                if (added != null) {
                    for (int i = 0; i < added.length; i++) {
                        if (added[i] instanceof NavbarAsset) {
                            updated = true;
                            break;
                        }
                    }
                }

                if (!updated) {
                    // Check whether a removed asset is a navbar asset to update the
                    // list:
                    Asset[] removed = e.getRemoved();
                    if (removed != null) {
                        for (int i = 0; i < removed.length; i++) {
                            if (removed[i] instanceof NavbarAsset) {
                                updated = true;
                                break;
                            }
                        }
                    }
                }

                if (updated) {
                    updateNavbarMenu(window, navbarMenu);
                }
            }
        };

        // Attaches the listener to the site that is active now; later switches are handled by
        // activeSiteListener below.
        ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        if (applicationFrame.getActiveSite() != null) {
            applicationFrame.getActiveSite().addSiteChangeListener(listener);
        }

        // On a site switch the listener moves from the old site to the new one, so only the active
        // site notifies this menu. The menu is rebuilt on every switch, also when the new site has
        // no navbars or there is no site.
        final PropertyChangeListener activeSiteListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getOldValue() != null) {
                    ((Site) e.getOldValue()).removeSiteChangeListener(listener);
                }
                if (e.getNewValue() != null) {
                    ((Site) e.getNewValue()).addSiteChangeListener(listener);
                }

                updateNavbarMenu(window, navbarMenu);
            }
        };
        applicationFrame.addPropertyChangeListener("activeSite", activeSiteListener);
        ((Window) window).addWindowListener(new WindowAdapter() {
            // windowClosed runs after the window is disposed. Unhooking here removes the frame's
            // and the active site's references to this menu's listeners. Only the active site is
            // unhooked, because it is the only one that holds the listener.
            public void windowClosed(WindowEvent e) {
                ApplicationFrame frame = ApplicationFrame.getInstance();
                frame.removePropertyChangeListener("activeSite", activeSiteListener);
                if (frame.getActiveSite() != null) {
                    frame.getActiveSite().removeSiteChangeListener(listener);
                }
            }
        });

        return navbarMenu;
    }

    /**
     * menu.<key>.name gives the label and its mnemonic, and menu.<key>.actions lists the items:
     * "-" is a separator, "[sub]" is a submenu built by a recursive call, and any other token is
     * an action key.
     */
    public static JMenu loadMenu(SiteBuilderWindow window, String menuKey) {
        if (menuKey.equals("$navbar")) {
            return createNavbarMenu(window);
        } else {
            LabelInfo labelInfo = LabelInfo.parse(msg("menu." + menuKey + ".name"));
            // fixPopupMenu runs before every layout, so icon padding and mnemonic indices are
            // applied again whenever items or the look and feel change.
            JMenu menu = new JMenu(labelInfo.getText()) {
                public void doLayout() {
                    fixPopupMenu(this.getPopupMenu());
                    super.doLayout();
                }
            };
            menu.setMnemonic(labelInfo.getMnemonic());
            menu.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            StringTokenizer items = new StringTokenizer(msg("menu." + menuKey + ".actions"), ", \t");
            while (items.hasMoreTokens()) {
                final String key = items.nextToken();
                if (key.equals("-")) {
                    menu.addSeparator();
                } else if (key.startsWith("[")) {
                    // Strips the brackets: "[format]" loads the menu whose key is "format".
                    menu.add(loadMenu(window, key.substring(1, key.length() - 1)));
                } else {
                    Action action = getAction(window, key);
                    // A toggle action gets a selectable item that a change listener keeps in step
                    // with the action; any other action gets a plain item.
                    if (action instanceof ToggleAction) {
                        final ToggleAction toggleAction = (ToggleAction) action;
                        JMenuItem item;
                        // A radio button type gets a radio item; every other toggle type gets a
                        // check box item.
                        if (toggleAction.getType() == ToggleAction.TYPE_RADIO_BUTTON) {
                            item = new JRadioButtonMenuItem(action) {
                                // setUI runs again on each look-and-feel change. The icon is
                                // reloaded from action.<key>.icon in the current icon set, or
                                // cleared when the look and feel hides menu icons. The disabled
                                // icon is cleared so that Swing derives a grey one from the new
                                // icon.
                                public void setUI(MenuItemUI ui) {
                                    super.setUI(ui);
                                    if (UIManager.getBoolean("MenuItem.displayIcon")) {
                                        setIcon(Util.getIcon(optMsg("action." + key + ".icon")));
                                    } else {
                                        setIcon(null);
                                    }
                                    setDisabledIcon(null);
                                }
                            };
                        } else {
                            item = new JCheckBoxMenuItem(action) {
                                public void setUI(MenuItemUI ui) {
                                    super.setUI(ui);
                                    if (UIManager.getBoolean("MenuItem.displayIcon")) {
                                        setIcon(Util.getIcon(optMsg("action." + key + ".icon")));
                                    } else {
                                        setIcon(null);
                                    }
                                    setDisabledIcon(null);
                                }
                            };
                        }
                        // The icon is cleared again after construction, because the item takes the
                        // Action's icon in setAction, which runs after the constructor's setUI.
                        if (!UIManager.getBoolean("MenuItem.displayIcon")) {
                            item.setIcon(null);
                        }
                        // Sets the starting state; from then on the listener below keeps the check
                        // mark following the action, whatever changes it.
                        item.setSelected(toggleAction.getState());
                        final JMenuItem finalItem = item;
                        toggleAction.addChangeListener(new ChangeListener() {
                            public void stateChanged(ChangeEvent e) {
                                finalItem.setSelected(toggleAction.getState());
                            }
                        });
                        // A window without a status bar listener returns null, and its items get
                        // no mouse listener.
                        MouseListener mouseListener = window.getStatusBarListener();
                        if (mouseListener != null) {
                            item.addMouseListener(mouseListener);
                        }
                        menu.add(item);
                    } else {
                        JMenuItem menuItem = new JMenuItem(action) {
                            public void setUI(MenuItemUI ui) {
                                super.setUI(ui);
                                if (UIManager.getBoolean("MenuItem.displayIcon")) {
                                    setIcon(Util.getIcon(optMsg("action." + key + ".icon")));
                                } else {
                                    setIcon(null);
                                }
                                setDisabledIcon(null);
                            }
                        };
                        if (!UIManager.getBoolean("MenuItem.displayIcon")) {
                            menuItem.setIcon(null);
                        }
                        MouseListener mouseListener = window.getStatusBarListener();
                        if (mouseListener != null) {
                            menuItem.addMouseListener(mouseListener);
                        }
                        menu.add(menuItem);
                    } // end else
                } // end else
            } // end while
            return menu;
        }
    }

    /**
     * Here the message at menuKey is itself the action list, unlike loadMenu, which appends
     * ".actions" to the key.
     */
    private static JPopupMenu loadPopupMenu(SiteBuilderWindow window, String menuKey) {
        return createPopupMenu(window, msg(menuKey));
    }

    /**
     * Creates a new popup menu from a list of action keys, separated like the value of a
     * "menu.*.actions" message.
     */
    public static JPopupMenu createPopupMenu(SiteBuilderWindow window, String actionList) {
        // Before each show, fixPopupMenu runs and the popup is laid out again, since the items or
        // the look and feel may have changed since the last show.
        JPopupMenu result = new JPopupMenu() {
            public void show(Component parent, int x, int y) {
                fixPopupMenu(this);
                doLayout();
                super.show(parent, x, y);
            }
        };
        StringTokenizer items = new StringTokenizer(actionList, ", \t");
        while (items.hasMoreTokens()) {
            final String key = items.nextToken();
            if (key.equals("-")) {
                result.addSeparator();
            } else if (key.startsWith("[")) {
                // A bracketed entry becomes a full JMenu submenu through loadMenu, which reads
                // menu.<name>.name and menu.<name>.actions.
                JMenu menu = loadMenu(window, key.substring(1, key.length() - 1));
                result.add(menu);
            } else {
                // Toggle actions get a plain item here, without the selectable item that loadMenu
                // builds for them.
                Action action = getAction(window, key);
                JMenuItem menuItem = new JMenuItem(action) {
                    public void setUI(MenuItemUI ui) {
                        super.setUI(ui);
                        if (UIManager.getBoolean("MenuItem.displayIcon")) {
                            setIcon(Util.getIcon(optMsg("action." + key + ".icon")));
                        } else {
                            setIcon(null);
                        }
                        setDisabledIcon(null);
                    }
                };
                if (!UIManager.getBoolean("MenuItem.displayIcon")) {
                    menuItem.setIcon(null);
                }
                menuItem.addMouseListener(window.getStatusBarListener());
                result.add(menuItem);
            }
        }
        return result;
    }

    /**
     * Built once per window and key and then shared, so every component attached for the same key
     * in one window uses the same popup instance.
     */
    public static JPopupMenu getPopupMenu(SiteBuilderWindow window, String menuKey) {
        MenuKey key = new MenuKey(window, menuKey);
        JPopupMenu result = popupCache.get(key);
        if (result == null) {
            result = loadPopupMenu(window, menuKey);
            popupCache.put(key, result);
        }
        return result;
    }

    /**
     * Shows the window's popup menu for the message key menuKey on the component's popup
     * trigger.
     */
    public static void attachPopupMenu(SiteBuilderWindow window, String menuKey, JComponent component) {
        // Swing shows the popup on the platform's popup trigger by itself, so no mouse listener is
        // needed for it.
        component.setComponentPopupMenu(getPopupMenu(window, menuKey));
    }

    /**
     * A toolbar button shows its icon alone when it has one, and otherwise the action's name. The
     * tooltip is the text of the action's short description.
     */
    public static AbstractButton createToolBarButton(SiteBuilderWindow window, String key, Font font) {
        AbstractButton result;
        Action action = getAction(window, key);
        if (action instanceof ToggleAction) {
            result = new JToggleButton(action) {
                // Text is suppressed while an icon is set, so an Action that changes its name does
                // not add a label next to the icon.
                public void setText(String text) {
                    if (getIcon() != null) {
                        super.setText(null);
                    } else {
                        super.setText(text);
                    }
                }

                // Reapplying the name after each icon change lets setText decide again. If the
                // icon is gone, for example when the set has no such icon, the name comes back.
                public void setIcon(Icon icon) {
                    super.setIcon(icon);
                    setText((String) action.getValue("Name"));
                }

                // Runs at creation and on look-and-feel changes, so the icon follows the current
                // icon set; the disabled icon is cleared so Swing derives it from the new icon.
                public void setUI(ButtonUI ui) {
                    super.setUI(ui);
                    setIcon(Util.getIcon(optMsg("action." + key + ".icon")));
                    setDisabledIcon(null);
                }
            };

            // The model reads selection from the action and ignores setSelected, so a click does
            // not flip the button by itself; the shown state changes only when the action's state
            // does.
            result.setModel(new ToggleActionButtonModel((ToggleAction) action));
        } else {

            result = new JButton(action) {
                public void setText(String text) {
                    if (getIcon() != null) {
                        super.setText(null);
                    } else {
                        super.setText(text);
                    }
                }

                public void setIcon(Icon icon) {
                    super.setIcon(icon);
                    setText((String) action.getValue("Name"));
                }

                public void setUI(ButtonUI ui) {
                    super.setUI(ui);
                    setIcon(Util.getIcon(optMsg("action." + key + ".icon")));
                    setDisabledIcon(null);
                }
            };
        }
        // The tooltip is the text part of the action's short description as LabelInfo parses it.
        result.setToolTipText(LabelInfo.parse((String) action.getValue("ShortDescription")).getText());
        // The mnemonic is cleared, so toolbar buttons take no Alt shortcuts of their own.
        result.setMnemonic(0);
        return result;
    }

    /**
     * Tokens from <key>.actions: "-" is a separator, "$fontChooser" and "$sizeChooser" insert the
     * window's shared combo boxes (the size chooser after a 4-pixel strut), and any other token
     * adds a button.
     */
    public static JToolBar createToolBar(SiteBuilderWindow window, String key, Font font) {
        JToolBar result = new JToolBar();
        result.setFloatable(false);
        result.setRollover(true);
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        StringTokenizer items = new StringTokenizer(msg(key + ".actions"), ", \t");
        while (items.hasMoreTokens()) {
            String actionKey = items.nextToken();
            if (actionKey.equals("-")) {
                result.addSeparator();
            } else if (actionKey.equals("$fontChooser")) {
                result.add(Util.getFontChooser(window));
            } else if (actionKey.equals("$sizeChooser")) {
                result.add(Box.createHorizontalStrut(4));
                result.add(Util.getSizeChooser(window));
            } else {
                AbstractButton button = Util.createToolBarButton(window, actionKey, font);
                button.addMouseListener(window.getStatusBarListener());
                // The buttons are not focusable, so clicking one does not take keyboard focus from
                // the component that has it.
                button.setFocusable(false);
                buttons.add(button);
                // One pixel at top and bottom and none at the sides keeps the buttons compact.
                button.setMargin(new Insets(1, 0, 1, 0));
                result.add(button);
            } // end else
        } // end while
        return result;
    }

    /**
     * Enables the toolbar's components again; a button follows the state of its action.
     */
    public static void enableAllToolBarItems(JToolBar toolBar) {
        for (int i = 0; i < toolBar.getComponentCount(); i++) {
            Component c = toolBar.getComponent(i);
            Action action = (c instanceof AbstractButton) ? ((AbstractButton) c).getAction() : null;
            // A button with an action takes the action's enabled state, not plain true, so a
            // disabled command stays disabled. Every other component, such as the combo boxes, is
            // enabled.
            c.setEnabled(action == null || action.isEnabled());
        }
    }

    /**
     * Enables every menu of the menu bar again.
     */
    public static void enableAllMenuItems(JMenuBar menuBar) {
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            // The bar also holds components that are not menus (getMenu gives null for them).
            if (menuBar.getMenu(i) != null) {
                menuBar.getMenu(i).setEnabled(true);
            }
        }
    }

    public static JEditorPane createEditorPane(String html) {
        return createEditorPane(html, null, null);
    }

    public static JEditorPane createEditorPane(String html, Font font) {
        return createEditorPane(html, font, null);
    }

    /**
     * A null font keeps the component's own font; a null listener opens activated links in the
     * browser.
     */
    public static JEditorPane createEditorPane(String html, Font font, HyperlinkListener listener) {
        // Builds a read-only HTML pane and applies the component's color, font family and size to
        // every paragraph, so unstyled text looks like the surrounding Swing text.
        JEditorPane result = new JEditorPane("text/html", html);
        if (font != null) {
            result.setFont(font);
        }
        StyledDocument document = (StyledDocument) result.getDocument();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttribute(StyleConstants.Foreground, result.getForeground());
        attributes.addAttribute(StyleConstants.FontFamily, result.getFont().getFamily());
        // The size is the font's point size as an Integer, as StyleConstants.FontSize expects.
        attributes.addAttribute(StyleConstants.FontSize, new Integer(result.getFont().getSize()));
        // With replace set to false, these attributes are merged into the existing paragraph
        // attributes instead of replacing them.
        document.setParagraphAttributes(0, document.getLength(), attributes, false);
        result.setMargin(new Insets(0, 0, 0, 0));
        // The HTML editor kit reports link clicks to hyperlink listeners only while the pane is
        // not editable.
        result.setEditable(false);
        // A null background makes the pane show its parent's color, so it blends into the dialog
        // it sits in.
        result.setBackground(null);
        result.addHyperlinkListener((listener != null) ? listener : new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    showDocument(e.getURL());
                }
            }
        });
        return result;
    }

    /**
     * Texts of success-with-warning results already shown, so each distinct warning appears once
     * per run.
     */
    private static Set<String> displayedWarnings = new HashSet<String>();

    /**
     * Picks a dialog by exception type on the event thread. In every case it then prints the trace
     * and the current stack to stderr.
     */
    public static void reportException(final Throwable e) {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                if (e instanceof FileNotFoundException) {
                    String message = e.getMessage();
                    String filename = message;
                    // When the message has the form "path (reason)", only the part before " (" is
                    // shown as the file name: "a.html (Access is denied)" shows "a.html".
                    int paren = message.indexOf(" (");
                    if (paren != -1) {
                        filename = message.substring(0, paren);
                    }
                    JOptionPane.showMessageDialog(Util.getActiveWindow(), Util
                            .msg("file.not.found", new Object[] { filename }), Util.msg("error"),
                            JOptionPane.ERROR_MESSAGE);
                } else if (e instanceof FilestoreException) {
                    FilestoreException f = (FilestoreException) e;
                    // Upgrade-required messages are shown as HTML, and the editor pane opens their
                    // links in the browser.
                    if (f.getResultCode() == ServerFile.RESULT_UPGRADE_REQUIRED) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.createEditorPane(f.getMessage()),
                                Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                    } else if (f.getResultCode() == ServerFile.RESULT_SUCCESS_WARNING) {
                        // Each warning text is shown only on its first occurrence; repeats are
                        // only printed.
                        String message = f.getMessage();
                        if (!displayedWarnings.contains(message)) {
                            displayedWarnings.add(message);
                            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.createEditorPane(message), Util
                                    .msg("warning"), JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else if (f.getResultCode() == ServerFile.RESULT_UNAUTHENTICATED) {
                        // Unauthenticated results get no dialog; only the stack trace is printed.
                        e.printStackTrace();
                    } else {
                        ExceptionDialog.show(Util.getActiveWindow(), e);
                    }
                } else if (Util.isDebugMode() || !(e instanceof InterruptedException)) {
                    // Every other exception gets the exception dialog, except InterruptedException
                    // while debug mode is off.
                    ExceptionDialog.show(Util.getActiveWindow(), e);
                }
            }
        });
        // The printing happens after any dialog has closed, because the dialogs are modal and
        // invokeAndWait waits for them.
        e.printStackTrace();
        // dumpStack adds the place reportException was called from, which the exception's own
        // trace does not show.
        Thread.dumpStack();
    }

    /**
     * Tells the user that a service needs an upgrade; links in the message open in the browser.
     */
    public static void showUpsellMessage(String title, String message) {
        JOptionPane.showMessageDialog(getActiveWindow(), createEditorPane(message), title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The filtered family list, built once by getFontFamilyNames and shared by all callers, so
     * callers must not modify the returned array.
     */
    private static String[] fontFamilyNames;

    public static boolean HACK_DOWNLOAD_LINKS = false;

    /**
     * One chooser per window, built on first request. The same component is returned each time, so
     * it can be in only one container at a time.
     */
    public static JComboBox getFontChooser(SiteBuilderWindow window) {
        JComboBox box = fontchoosers.get(window);
        if (box == null) {
            box = Util.createFontChooser(window);
            fontchoosers.put(window, box);
        }
        return box;
    }

    /**
     * Offers an empty entry and point sizes from 8 to 48. Choosing a size applies it to every
     * selected text element of the active page as one undoable edit.
     */
    private static JComboBox createSizeChooser(final SiteBuilderWindow window) {
        JComboBox result = new JComboBox() {
            // Preferred and maximum size are pinned to the minimum, so the box does not stretch in
            // the toolbar. This is redone in setUI because a new look and feel changes the
            // minimum.
            public void setUI(ComboBoxUI ui) {
                super.setUI(ui);
                Dimension minimumSize = getMinimumSize();
                setPreferredSize(minimumSize);
                setMaximumSize(minimumSize);
            }
        };
        result.addItem("");
        result.addItem("8");
        result.addItem("10");
        result.addItem("12");
        result.addItem("14");
        result.addItem("16");
        result.addItem("18");
        result.addItem("20");
        result.addItem("22");
        result.addItem("24");
        result.addItem("30");
        result.addItem("36");
        result.addItem("48");
        Dimension minimumSize = result.getMinimumSize();
        result.setPreferredSize(minimumSize);
        result.setMaximumSize(minimumSize);
        result.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // BoldAction.ignoreActionEvent suppresses exactly one following action event and
                // is reset here. The font chooser's listener checks the same flag, so whichever
                // listener fires first consumes it.
                if (BoldAction.ignoreActionEvent) {
                    BoldAction.ignoreActionEvent = false;
                    return;
                }
                String value = (String) ((JComboBox) e.getSource()).getSelectedItem();
                if (value.length() == 0) {
                    // fall back to the default HTML font size
                    value = String.valueOf(TextElement.sizeToPoints(3));
                    ((JComboBox) e.getSource()).setSelectedItem(value);
                }

                // The window must be a SiteBuilderPageWindow; any other window makes this cast
                // throw when a size is chosen.
                Page page = ((SiteBuilderPageWindow) window).getActivePage();
                if (page != null) {
                    Element[] elements = page.getSelectedElements();
                    if (elements != null) {
                        // Undo listening is paused during the changes, and the edit that
                        // startUndoListening returns is added once in finally. One undo then
                        // reverts the size on all selected elements, and listening resumes even if
                        // an element throws.
                        page.stopUndoListening();
                        try {
                            for (int i = 0; i < elements.length; i++) {
                                if (elements[i] instanceof TextElement) {
                                    TextElement text = (TextElement) elements[i];
                                    boolean editMode = text.isEditMode();
                                    // An element that is not being edited is switched into edit
                                    // mode with all its text selected, because the styled-editor
                                    // action changes only the selection. Afterwards the previous
                                    // mode is restored and the selection is cleared.
                                    if (!editMode) {
                                        text.setEditMode(true);
                                        text.selectAll();
                                    }
                                    // FontSizeAction finds its editor through the event's source,
                                    // so the event is built with the element's text pane as
                                    // source; the action's name is never used.
                                    new StyledEditorKit.FontSizeAction("foo", Integer.parseInt(value))
                                            .actionPerformed(new ActionEvent(text.getTextPane(), 0, null));
                                    if (!editMode) {
                                        text.setEditMode(false);
                                        text.selectNone();
                                    }
                                }
                            }
                        } finally {
                            page.getUndoManager().addEdit(page.startUndoListening());
                        }
                    }
                }
            }
        });
        result.setFocusable(false);
        // Index 3 is "12", since index 0 is the empty entry. Because the listener is already
        // attached, this selection also fires it once.
        result.setSelectedIndex(3);
        return result;
    }

    public static JComboBox getSizeChooser(SiteBuilderWindow window) {
        JComboBox box = sizechoosers.get(window);
        if (box == null) {
            box = Util.createSizeChooser(window);
            sizechoosers.put(window, box);
        }
        return box;
    }

    /**
     * Returns an empty combo box at once and fills it later. A background thread waits a second
     * and collects the font families, then the event thread adds the entries, picks the default
     * and attaches the listener.
     */
    protected static JComboBox createFontChooser(final SiteBuilderWindow window) {
        checkPoint("creating font chooser");
        final JComboBox result = new JComboBox() {
            public void setUI(ComboBoxUI ui) {
                super.setUI(ui);
                // Clearing the minimum size lets the UI compute a fresh one. The width is then
                // capped at 140 pixels, so long family names do not widen the toolbar, and the
                // height is taken from a one-item combo box to match an ordinary box.
                setMinimumSize(null);
                Dimension minimumSize = getMinimumSize();
                minimumSize.width = Math.min(minimumSize.width, 140);
                minimumSize.height = new JComboBox<String>(new String[] { "Workaround" }).getPreferredSize().height;
                setMinimumSize(minimumSize);
                setPreferredSize(minimumSize);
                setMaximumSize(minimumSize);
            }
        };

        Thread t = new Thread() {
            public void run() {
                try {
                    // Delays the font lookup by one second; an interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // getFontFamilyNames is synchronized and cached, so this call also fills the list
                // for every later caller.
                final String[] fonts = Util.getFontFamilyNames();
                // The items are added on the event thread, since the box may already be showing.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        result.addItem("");
                        String defaultValue = "";
                        for (int i = 0; i < fonts.length; i++) {
                            if (!isLogicalFontFamily(fonts[i])) {
                                result.addItem(fonts[i]);
                            }
                            // Each family whose name starts with "Times" is selected in turn, so
                            // the last such name is left selected and becomes the default; with
                            // none, the default stays empty.
                            if (fonts[i].startsWith("Times")) {
                                defaultValue = fonts[i];
                                result.setSelectedItem(fonts[i]);
                            }
                        }
                        final String finalDefault = defaultValue;

                        // Setting the same UI again reruns the size override above, now that the
                        // entries are in and the minimum size reflects them.
                        result.setUI(result.getUI());
                        // The listener is attached only after the initial selection, so filling
                        // the box does not change any page text.
                        result.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                if (BoldAction.ignoreActionEvent) {
                                    BoldAction.ignoreActionEvent = false;
                                    return;
                                }
                                String value = (String) ((JComboBox) e.getSource()).getSelectedItem();
                                // A real family is applied to the selected text elements the same
                                // way as the size chooser does it, as one undoable edit.
                                if (value.length() > 0) {
                                    Page page = ((SiteBuilderPageWindow) window).getActivePage();
                                    if (page != null) {
                                        Element[] elements = page.getSelectedElements();
                                        if (elements != null) {
                                            page.stopUndoListening();
                                            try {
                                                for (int i = 0; i < elements.length; i++) {
                                                    if (elements[i] instanceof TextElement) {
                                                        TextElement text = (TextElement) elements[i];
                                                        boolean editMode = text.isEditMode();
                                                        if (!editMode) {
                                                            text.setEditMode(true);
                                                            text.selectAll();
                                                        }
                                                        new StyledEditorKit.FontFamilyAction("foo", value)
                                                                .actionPerformed(new ActionEvent(text.getTextPane(), 0,
                                                                        null));
                                                        if (!editMode) {
                                                            text.setEditMode(false);
                                                            text.selectNone();
                                                        }
                                                    }
                                                }
                                            } finally {
                                                page.getUndoManager().addEdit(page.startUndoListening());
                                            }
                                        }
                                    }
                                } else {
                                    // Choosing the empty entry returns the box to the default
                                    // family. If there is a default, this handler is called again
                                    // with the same event, and since it reads the selection from
                                    // the event's source, it now applies that family.
                                    result.setSelectedItem(finalDefault);
                                    if (finalDefault.length() > 0) {
                                        actionPerformed(e);
                                    }
                                }
                            }
                        });
                        result.setFocusable(false);
                    }
                });
            }
        };
        t.start();
        checkPoint("done creating font chooser");
        return result;
    }

    /**
     * Java's logical family names, matched exactly and case-sensitively. "Default" is tested
     * alongside the five standard ones.
     */
    private static boolean isLogicalFontFamily(String family) {
        return family.equals("Dialog") || family.equals("DialogInput") || family.equals("SansSerif")
                || family.equals("Serif") || family.equals("Monospaced") || family.equals("Default");
    }

    /**
     * Creates a combo box of the font families, headed by an empty entry. Page fonts leave out
     * the logical families (Dialog, Serif...), which only the user interface uses.
     */
    public static JComboBox createFontChooser(boolean pageFonts) {
        JComboBox result = new JComboBox();
        result.addItem("");
        String[] fonts = getFontFamilyNames();
        for (int i = 0; i < fonts.length; i++) {
            // A user-interface chooser lists every family; a page chooser drops the logical ones.
            if (!pageFonts || !isLogicalFontFamily(fonts[i])) {
                result.addItem(fonts[i]);
            }
        }
        return result;
    }

    /**
     * Synchronized, so the background font thread and callers on the event thread share one list
     * built on first use.
     */
    public static synchronized String[] getFontFamilyNames() {
        if (fontFamilyNames == null) {
            String[] raw = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < raw.length; i++) {
                // skip unusual families that could cause problems
                if (!raw[i].equals("Marlett") && !raw[i].equals("Symbol") && raw[i].indexOf("dings") == -1
                        && raw[i].indexOf("ingbat") == -1) {
                    result.add(raw[i]);
                }
            }
            fontFamilyNames = result.toArray(new String[result.size()]);
        }
        return fontFamilyNames;
    }

    /**
     * Removes the stroke from the map and from every ancestor map, parents first; a binding left
     * in a parent map would still be found when the child map has none.
     */
    private static void removeKeyStroke(InputMap map, KeyStroke k) {
        if (map.getParent() != null) {
            removeKeyStroke(map.getParent(), k);
        }
        map.remove(k);
    }

    /**
     * Walks the whole component tree and clears the stroke from all three input-map conditions of
     * each JComponent.
     */
    public static void removeKeyStroke(Component c, KeyStroke k) {
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            removeKeyStroke(jc.getInputMap(JComponent.WHEN_FOCUSED), k);
            removeKeyStroke(jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), k);
            removeKeyStroke(jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), k);
        }
        if (c instanceof Container) {
            Container container = (Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                removeKeyStroke(container.getComponent(i), k);
            }
        }
    }

    /**
     * Returns the nearest enclosing SiteBuilderWindow, not counting c itself, or null when there
     * is none.
     */
    public static SiteBuilderWindow getSiteBuilderWindow(Component c) {
        return (SiteBuilderWindow) SwingUtilities.getAncestorOfClass(SiteBuilderWindow.class, c);
    }

    /**
     * Returns the outermost store product element that is or contains the component, or null.
     */
    public static StoreProductElement getTopLevelStoreProductElement(Component c) {
        StoreProductElement result = null;
        // The walk goes up to the root and keeps the last match, so with nested product elements
        // the outermost one is returned.
        for (; c != null; c = c.getParent()) {
            if (c instanceof StoreProductElement) {
                result = (StoreProductElement) c;
            }
        }
        return result;
    }

    /**
     * Returns whether the element is a form element that is no part of a store.
     */
    public static boolean isPlainFormElement(Element element) {
        return element.isFormElement() && !(element instanceof StoreElement) && !(element instanceof StoreProductElement);
    }

    /**
     * Precondition: text must be the element's text, since its length bounds the link range. The
     * link is applied only when asset is non-null. In both cases the element is then sized: first
     * to its preferred width for a 500-pixel limit plus the left margin, at a provisional height
     * of 30, and then to the height that width needs.
     */
    public static void setTextElementLink(String text, TextElement newText, Asset asset) {
        SimpleAttributeSet link = new SimpleAttributeSet();
        if (asset != null) {
            link.addAttribute("TextElement.linkURL", new Link(asset.getHREF()));
            newText.getDocument().setCharacterAttributes(0, text.length(), link, false);
        }
        // The provisional height of 30 only lets the width settle before the real height is
        // computed from that width.
        newText.setSize(newText.getPreferredElementWidth(500) + newText.getMargin().left, 30);
        newText.setSize(newText.getWidth(), newText.getElementHeightForWidth(newText.getWidth()));
    }

    /**
     * Creates a text element showing the text in the given font, linked to the given link, and
     * sized like setTextElementLink.
     */
    public static Element createTextElementLink(String text, Link link, String fontFamily, int fontSize) {
        TextElement result = new TextElement(text);
        result.setFontFamily(fontFamily);
        result.setFontSize(fontSize);
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttribute("TextElement.linkURL", link);
        result.getDocument().setCharacterAttributes(0, text.length(), attributes, false);
        result.setSize(result.getPreferredElementWidth(500) + result.getMargin().left, 30);
        result.setSize(result.getWidth(), result.getElementHeightForWidth(result.getWidth()));
        return result;
    }

    public static final int FALLBACK_WIDTH = 100;
    public static final int FALLBACK_HEIGHT = 100;

    /**
     * Accepts letters, digits, '-' and '_', with at most one dot followed by an extension.
     * "index.html" and "my-page" pass; "a.b.c", ".html", "a b.html" and "" fail.
     */
    public static boolean isFilenameValid(String name) {
        return name.matches("[A-Za-z0-9\\-_]+(\\.[A-Za-z0-9\\-_]+)?");
    }

    public static Frame getDummyFrame() {
        return dummyFrame;
    }

    /**
     * Adding an undisplayable component to the hidden frame and packing it makes the component
     * displayable without showing it. Components that are already displayable are left alone. The
     * component stays in the frame until removeDummyPeers takes it out.
     */
    public static void createDummyPeers(final Component c) {
        invokeAndWait(new Runnable() {
            public void run() {
                if (!c.isDisplayable()) {
                    dummyFrame.add(c);
                    dummyFrame.pack();
                    System.out.println("Dummy components in memory: " + dummyFrame.getComponentCount());
                }
            }
        });
    }

    /**
     * Throws at once for null. Removing a component that is not in the frame changes nothing, and
     * the count is printed only when something was removed.
     */
    public static void removeDummyPeers(final Component c) {
        if (c == null) {
            throw new NullPointerException();
        }
        invokeAndWait(new Runnable() {
            public void run() {
                int startCount = dummyFrame.getComponentCount();
                dummyFrame.remove(c);
                if (dummyFrame.getComponentCount() != startCount) {
                    System.out.println("Dummy components in memory: " + dummyFrame.getComponentCount());
                }
            }
        });
    }

    /**
     * On the event thread it runs r inline, because SwingUtilities.invokeAndWait rejects calls
     * from that thread. Elsewhere it blocks until the event thread has run r. An interrupt is
     * printed, and the call returns, possibly before r has run.
     */
    public static void invokeAndWait(final Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InvocationTargetException e) {
                // An exception thrown by r arrives wrapped; its cause is shown to the user through
                // reportException.
                reportException(e.getCause());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a copy of the registry's windows, so callers can close windows while going through
     * the array.
     */
    public synchronized static SiteBuilderWindow[] getSiteBuilderWindows() {
        return openWindows.keySet().toArray(new SiteBuilderWindow[openWindows.size()]);
    }

    /**
     * The default close action disposes the window.
     */
    public synchronized static void registerSiteBuilderWindow(final SiteBuilderWindow window) {
        registerSiteBuilderWindow(window, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((Window) window).dispose();
            }
        });
    }

    /**
     * Uses the window's cached action for that key as its close action.
     */
    public synchronized static void registerSiteBuilderWindow(SiteBuilderWindow window, String action) {
        registerSiteBuilderWindow(window, getAction(window, action));
    }

    /**
     * A window that is already showing is recorded now, because the componentShown event that
     * would add it has already passed. The listener then adds it on later shows and removes it
     * when it is hidden.
     */
    public synchronized static void registerSiteBuilderWindow(final SiteBuilderWindow window, ActionListener exitAction) {
        if (((Window) window).isShowing()) {
            openWindows.put(window, exitAction);
        }

        ((Window) window).addComponentListener(new SiteBuilderWindowListener(window, exitAction));
    }

    /**
     * Fires the registered close action with a null event and returns whether the window is now
     * hidden. An action that leaves the window open returns false. Only windows currently in
     * openWindows can be closed this way.
     */
    public synchronized static boolean closeSiteBuilderWindow(SiteBuilderWindow window) {
        openWindows.get(window).actionPerformed(null);
        return !((Window) window).isShowing();
    }

    /**
     * Stops at the first window that stays open and returns false; the remaining windows are not
     * tried.
     */
    public synchronized static boolean closeAllSiteBuilderWindows() {
        for (Iterator i = openWindows.keySet().iterator(); i.hasNext();) {
            SiteBuilderWindow window = (SiteBuilderWindow) i.next();
            boolean closed = closeSiteBuilderWindow(window);
            if (!closed) {
                return false;
            }
        }
        return true;
    }

    /**
     * One chooser shared by all showColorChooser calls; updateLookAndFeel replaces it.
     */
    private static JColorChooser colorChooser = createColorChooser();

    private static JColorChooser createColorChooser() {
        // updateUI always installs the custom UI instead of the look and feel's, so the swatch
        // panel is replaced again on every UI update.
        JColorChooser result = new JColorChooser(Color.white) {
            public void updateUI() {
                setUI(new SiteBuilderColorChooserUI());
            }
        };
        result.setPreviewPanel(new ColorChooserPreviewPanel());
        return result;
    }

    /**
     * Shows a modal dialog with the shared chooser and returns the chosen color. Only OK records a
     * color, so Cancel or the close button returns null.
     */
    public static Color showColorChooser(Component component, String title, Color initialColor) {
        colorChooser.setColor(initialColor);
        ((ColorChooserPreviewPanel) colorChooser.getPreviewPanel()).oldColor = initialColor;
        // A new tracker for each call, so a color chosen in an earlier dialog is never returned.
        ColorTracker ok = new ColorTracker(colorChooser);
        JDialog dialog = JColorChooser.createDialog(component, title, true, // modal
                colorChooser, ok, // OK button handler
                null); // no CANCEL button handler
        dialog.setTitle(title);
        // The close button hides the dialog and hiding disposes it, so each call's dialog is
        // released after use.
        dialog.addWindowListener(new Closer());
        dialog.addComponentListener(new DisposeOnClose());
        // Blocks here until the modal dialog is hidden.
        dialog.setVisible(true);
        return ok.getColor();
    }

    /**
     * Brings helpers that sit in no visible component tree up to date with the current look and
     * feel. The shared chooser is rebuilt, and each cached popup gets its UI updated.
     */
    static void updateLookAndFeel() {
        colorChooser = createColorChooser();

        for (Iterator i = popupCache.values().iterator(); i.hasNext();) {
            JPopupMenu menu = (JPopupMenu) i.next();
            SwingUtilities.updateComponentTreeUI((Component) menu);
        }
    }

    /**
     * Takes the larger value of each side: 100x20 and 80x30 give 100x30. Neither input is changed.
     */
    public static Dimension max(Dimension d1, Dimension d2) {
        return new Dimension(Math.max(d1.width, d2.width), Math.max(d1.height, d2.height));
    }

    /**
     * Returns whether all rows of the array have the same length.
     */
    public static boolean isRectangular(Object[][] array) {
        // An empty array or a single row counts as rectangular; every row is compared with the
        // first.
        for (int i = 1; i < array.length; i++) {
            if (array[i].length != array[0].length) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same check for int arrays.
     */
    public static boolean isRectangular(int[][] array) {
        for (int i = 1; i < array.length; i++) {
            if (array[i].length != array[0].length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the bounds moved, and shrunk where needed, to lie on the window's screen.
     */
    public static Rectangle correctOutOfBounds(Rectangle bounds, Window window) {
        // Clamps the size first, then the position, against the bounds of the screen the window is
        // on. With a 1920x1080 screen at 0,0: x 1800 and width 400 give x 1520, while width 2500
        // shrinks to 1920 and x becomes 0.
        Rectangle screen = window.getGraphicsConfiguration().getBounds();
        Rectangle result = new Rectangle(bounds);
        result.width = Math.min(result.width, screen.width);
        result.height = Math.min(result.height, screen.height);
        // The inner min keeps the right edge on screen and the outer max the left edge. Since the
        // size is already clamped, both can hold at once.
        result.x = Math.max(screen.x, Math.min(result.x, screen.x + screen.width - result.width));
        result.y = Math.max(screen.y, Math.min(result.y, screen.y + screen.height - result.height));
        return result;
    }

    /**
     * Four non-negative integers separated by commas, with blanks allowed around each, in the
     * order top, left, bottom, right that java.awt.Insets takes.
     */
    private static final Pattern INSETS_PATTERN = Pattern.compile("\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*");

    /**
     * Returns null for null and for any text that does not match, such as "1,2,3" or "-1,0,0,0";
     * "2, 4 ,2,4" parses. A number too large for an int throws NumberFormatException.
     */
    public static Insets parseInsets(String insets) {
        if (insets == null) {
            return null;
        }
        Matcher m = INSETS_PATTERN.matcher(insets);
        if (m.matches()) {
            int top = Integer.parseInt(m.group(1));
            int left = Integer.parseInt(m.group(2));
            int bottom = Integer.parseInt(m.group(3));
            int right = Integer.parseInt(m.group(4));

            return new Insets(top, left, bottom, right);
        }
        return null;
    }

    /**
     * Multiplies the HSB brightness by 1 + factor, capped at 1, keeping hue and saturation: 0.5
     * with factor 0.2 becomes 0.6. Black stays black, since its brightness is 0. The result is
     * opaque.
     */
    public static Color brighten(Color color, float factor) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hsb[2] = Math.min(1f, hsb[2] * (1f + factor));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    /**
     * Multiplies the brightness by 1 - factor: 0.5 with factor 0.2 becomes 0.4. The cap at 1
     * matters only for a negative factor.
     */
    public static Color darken(Color color, float factor) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hsb[2] = Math.min(1f, hsb[2] * (1f - factor));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    /**
     * Clears the drop target of the component and, recursively, of every descendant.
     */
    private static void doRemoveDropTargets(Component c) {
        c.setDropTarget(null);
        if (c instanceof Container) {
            Container container = (Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                doRemoveDropTargets(container.getComponent(i));
            }
        }
    }

    /**
     * Runs the removal on the event thread and waits for it to finish.
     */
    public static void removeDropTargets(final Component c) {
        invokeAndWait(new Runnable() {
            public void run() {
                doRemoveDropTargets(c);
            }
        });
    }

    /**
     * True on the event thread, or for a component that is not yet displayable; in both cases the
     * caller may work on the component directly.
     */
    public static boolean threadSafe(Component c) {
        return SwingUtilities.isEventDispatchThread() || !c.isDisplayable();
    }

    // ColorChooser customizers

    /**
     * Tracks changes in the specified JColorChooser.
     * We use this for obtaining the user's choice.
     */
    static class ColorTracker implements ActionListener, Serializable {
        /**
         * The chooser whose color is read when OK is pressed.
         */
        JColorChooser chooser;
        /**
         * Stays null until OK fires, and getColor reports null as "no choice".
         */
        Color color;

        public ColorTracker(JColorChooser c) {
            chooser = c;
        }

        /**
         * Registered only as the OK handler, so this runs only for OK.
         */
        public void actionPerformed(ActionEvent e) {
            color = chooser.getColor();
        }

        public Color getColor() {
            return color;
        }
    }

    /**
     * The listener used to close the dialog
     */
    static class Closer extends WindowAdapter implements Serializable {
        /**
         * Hides the dialog when its close button is used; DisposeOnClose then disposes it.
         */
        public void windowClosing(WindowEvent e) {
            Window w = e.getWindow();
            w.hide();
        }
    }

    static class DisposeOnClose extends ComponentAdapter implements Serializable {
        /**
         * Every way of hiding the dialog, whether OK, Cancel or the close button, disposes it, so
         * showColorChooser leaves no window behind.
         */
        public void componentHidden(ComponentEvent e) {
            Window w = (Window) e.getComponent();
            w.dispose();
        }
    }

    private static class SiteBuilderColorChooserUI extends BasicColorChooserUI {
        /**
         * Starts from the default panels and swaps the standard swatch panel for
         * SwatchColorChooserPanel at the same position. The match uses the class name because the
         * standard class is not public.
         */
        protected AbstractColorChooserPanel[] createDefaultChoosers() {
            List<AbstractColorChooserPanel> panels = new ArrayList<AbstractColorChooserPanel>(Arrays
                    .asList(ColorChooserComponentFactory.getDefaultChooserPanels()));
            for (ListIterator i = panels.listIterator(); i.hasNext();) {
                AbstractColorChooserPanel panel = (AbstractColorChooserPanel) i.next();
                if (panel.getClass().getName().equals("javax.swing.colorchooser.DefaultSwatchChooserPanel")) {
                    // ListIterator.add inserts where the removed panel stood, so the order of the
                    // tabs is kept.
                    i.remove();
                    i.add(new SwatchColorChooserPanel());
                }
            }
            return panels.toArray(new AbstractColorChooserPanel[panels.size()]);
        }
    }

    /**
     * Keeps openWindows in step with visibility: a shown window is recorded with its close action,
     * and a hidden one is removed.
     */
    private static class SiteBuilderWindowListener extends ComponentAdapter {
        private SiteBuilderWindow window;
        private ActionListener exitAction;

        public SiteBuilderWindowListener(SiteBuilderWindow window, ActionListener exitAction) {
            this.window = window;
            this.exitAction = exitAction;
        }

        public void componentShown(ComponentEvent e) {
            openWindows.put(window, exitAction);
        }

        public void componentHidden(ComponentEvent e) {
            openWindows.remove(window);
        }
    }

    /**
     * Key for popupCache made of window identity and message key. Two keys are equal only for the
     * same window object and equal key strings.
     */
    private static class MenuKey {
        SiteBuilderWindow window;
        String menuKey;

        public MenuKey(SiteBuilderWindow window, String menuKey) {
            this.window = window;
            this.menuKey = menuKey;
        }

        /**
         * Matches equals: the same window object and equal strings give the same hash.
         */
        public int hashCode() {
            return this.window.hashCode() ^ this.menuKey.hashCode();
        }

        public boolean equals(Object o) {
            // Only another MenuKey can be equal.
            if (o.getClass() != this.getClass()) {
                return false;
            }
            MenuKey key = (MenuKey) o;
            return this.window == key.window && this.menuKey.equals(key.menuKey);
        }
    }

    /**
     * A button model whose selection is read from the ToggleAction and never stored. setSelected
     * does nothing, and each state change of the action fires this model's change event so the
     * button repaints.
     */
    static class ToggleActionButtonModel extends DefaultButtonModel {
        private ToggleAction action;

        public ToggleActionButtonModel(ToggleAction action) {
            this.action = action;

            action.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    fireStateChanged();
                }
            });
        }

        public boolean isSelected() {
            // Reads the live state on every call, so the button always shows the action's current
            // state.
            return action.getState();
        }

        public void setSelected(boolean state) {
        }

        /**
         * Enabled follows the action. The null check is needed because DefaultButtonModel's
         * constructor calls isEnabled through setEnabled before action is assigned.
         */
        public boolean isEnabled() {
            if (action != null) {
                return ((Action) action).isEnabled();
            }
            return false;
        }
    }
}
