package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.prefs.BackingStoreException;

/**
 * Static utility class to assist with the permanent storage of
 * end-user preferences.  Uses the java.util.prefs package.
 */
public class Preferences {
    /** Node in preference database where our preferences are stored. */
    private static java.util.prefs.Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(Preferences.preferencesClass == null ? (Preferences.preferencesClass = loadClass("com.yahoo.sitebuilder.Preferences")) : Preferences.preferencesClass);

    /** Key whether or not to show the welcome page at startup. */
    public static final Key KEY_SHOW_WELCOME = new Key("ApplicationFrame.showWelcome", Key.BOOLEAN, "1");

    /** Key whether or not to show the tip of the day at startup. */
    public static final Key KEY_SHOW_TIP_OF_THE_DAY = new Key("ApplicationFrame.showTipOfTheDay", Key.BOOLEAN, "1");

    /** Key for the bounding rectangle of the application frame. */
    public static final Key KEY_FRAME_BOUNDS = new Key("ApplicationFrame.bounds", Key.RECTANGLE, "10, 10, 620, 440");

    /**
     * Navbar frame bounds, with the same default and "x, y, width, height" format as
     * KEY_FRAME_BOUNDS.
     */
    public static final Key KEY_NAVBAR_FRAME_BOUNDS = new Key("NavbarFrame.bounds", Key.RECTANGLE, "10, 10, 620, 440");

    /** Key indicating if the application frame is maximized or not. */
    public static final Key KEY_FRAME_MAXIMIZED = new Key("ApplicationFrame.maximized", Key.BOOLEAN, "1");
    /**
     * Unlike the application frame, the navbar frame defaults to not maximized.
     */
    public static final Key KEY_NAVBAR_FRAME_MAXIMIZED = new Key("NavbarFrame.maximized", Key.BOOLEAN, "0");

    /** Key for the preferred look-and-feel. */
    public static final Key KEY_LOOK_AND_FEEL = new Key("ApplicationFrame.lookAndFeel", Key.INTEGER, String.valueOf(1041));

    /** Key for the main divider location. */
    public static final Key KEY_MAIN_DIVIDER_LOCATION = new Key("ApplicationFrame.main.divider.location", Key.INTEGER, "0");

    /**
     * Navbar main divider location, an INTEGER key with default 0.
     */
    public static final Key KEY_NAVBAR_MAIN_DIVIDER_LOCATION = new Key("NavbarFrame.main.divider.location", Key.INTEGER, "0");

    /** Key for the secondary divider location. */
    public static final Key KEY_SECONDARY_DIVIDER_LOCATION = new Key("ApplicationFrame.secondary.divider.location", Key.INTEGER, "0");

    /**
     * Navbar secondary divider location, an INTEGER key with default 0.
     */
    public static final Key KEY_NAVBAR_SECONDARY_DIVIDER_LOCATION = new Key("NavbarFrame.secondary.divider.location", Key.INTEGER, "0");

    /**
     * The default "0" reads as false.
     */
    public static final Key KEY_PAGES_MAXIMIZED = new Key("ApplicationFrame.pages.maximized", Key.BOOLEAN, "0");

    /**
     * Family is a STRING key; style and size are INTEGER keys and must be read with getInt.
     */
    public static final Key KEY_BASE_FONT_FAMILY = new Key("ApplicationFrame.baseFont.family", Key.STRING, "Dialog");
    public static final Key KEY_BASE_FONT_STYLE = new Key("ApplicationFrame.baseFont.style", Key.INTEGER, "0");
    public static final Key KEY_BASE_FONT_SIZE = new Key("ApplicationFrame.baseFont.size", Key.INTEGER, "12");

    /**
     * Colour defaults come from message text and must parse as three comma-separated integers,
     * since getColor parses the default without catching errors.
     */
    public static final Key KEY_COLOR_PRIMARY1 = new Key("ApplicationFrame.color.primary1", Key.COLOR, Util.msg("theme.default.primary1"));
    public static final Key KEY_COLOR_PRIMARY2 = new Key("ApplicationFrame.color.primary2", Key.COLOR, Util.msg("theme.default.primary2"));
    public static final Key KEY_COLOR_PRIMARY3 = new Key("ApplicationFrame.color.primary3", Key.COLOR, Util.msg("theme.default.primary3"));
    public static final Key KEY_COLOR_BLACK = new Key("ApplicationFrame.color.black", Key.COLOR, Util.msg("theme.default.black"));

    public static final Key KEY_COLOR_SECONDARY1 = new Key("ApplicationFrame.color.secondary1", Key.COLOR, Util.msg("theme.default.secondary1"));
    public static final Key KEY_COLOR_SECONDARY2 = new Key("ApplicationFrame.color.secondary2", Key.COLOR, Util.msg("theme.default.secondary2"));
    public static final Key KEY_COLOR_SECONDARY3 = new Key("ApplicationFrame.color.secondary3", Key.COLOR, Util.msg("theme.default.secondary3"));
    public static final Key KEY_COLOR_WHITE = new Key("ApplicationFrame.color.white", Key.COLOR, Util.msg("theme.default.white"));

    /**
     * Both grid flags default to off.
     */
    public static final Key KEY_GRID_ENABLED = new Key("ApplicationFrame.gridEnabled", Key.BOOLEAN, "0");
    public static final Key KEY_GRID_VISIBLE = new Key("ApplicationFrame.gridVisible", Key.BOOLEAN, "0");
    /**
     * Grid size is read with getInt and defaults to 15.
     */
    public static final Key KEY_GRID_SIZE = new Key("ApplicationFrame.gridSize", Key.INTEGER, "15");

    /** Key for the username used during logins. */
    public static final Key KEY_USERNAME = new Key("SignInAction.username", Key.STRING);

    /** Key for the current path to the source site. */
    public static final Key KEY_SITE_PATH = new Key("ApplicationFrame.site.path", Key.FILE);

    /**
     * A FILE key with no default, so getFile returns null until it is set.
     */
    public static final Key KEY_NAVBAR_SITE_PATH = new Key("NavbarFrame.site.path", Key.FILE);

    /** Key for the current path to the last open page. */
    public static final Key KEY_PAGE_PATH = new Key("OpenAction.page.path", Key.FILE);

    /** Key for the current path to the last picture added. */
    public static final Key KEY_PICTURE_PATH = new Key("PictureElement.path", Key.FILE);

    /** Key for the current path to the last sound added. */
    public static final Key KEY_SOUND_PATH = new Key("BackgroundSoundElement.path", Key.FILE);

    /** Key for the current path to the last file added (mainly used from LinkChooser). */
    public static final Key KEY_FILE_PATH = new Key("LinkChooser.FileChooser.path", Key.FILE);

    /** Key for the local path used for the last publication. */
    public static final Key KEY_LAST_PUBLISH_LOCAL_PATH = new Key("PublishAction.localPath", Key.STRING, "/");

    /** Key for the remote path used for the last publication. */
    public static final Key KEY_LAST_PUBLISH_REMOTE_PATH = new Key("PublishAction.remotePath", Key.STRING, "");

    /** Key indicating whether all files were published in the last publication. */
    public static final Key KEY_LAST_PUBLISH_ALL_FILES = new Key("PublishAction.allFiles", Key.BOOLEAN, "0");

    /** Key specifying the time of the last publication. */
    public static final Key KEY_LAST_PUBLISH_TIME = new Key("PublishAction.time", Key.LONG, "0");

    /** Key specifying how many pages are open currently. */
    public static final Key KEY_OPEN_PAGE_COUNT = new Key("ApplicationFrame.open.page.count", Key.INTEGER, "0");

    /**
     * Navbar counterpart of KEY_OPEN_PAGE_COUNT, default 0.
     */
    public static final Key KEY_OPEN_NAVBAR_PAGE_COUNT = new Key("NavbarFrame.open.page.count", Key.INTEGER, "0");

    /** Key specifying whether or not to show the import warning. */
    public static final Key KEY_SHOW_IMPORT_WARNING = new Key("ImportSiteAction.showWarning", Key.BOOLEAN, "1");

    /** Key specifying whether or not to show the preview warning. */
    public static final Key KEY_SHOW_PREVIEW_WARNING = new Key("PreviewAction.showWarning", Key.BOOLEAN, "1");

    /**
     * Per-page key names are built from this prefix. KEY_OPEN_PAGE_COUNT and
     * OPEN_PAGE_BOUNDS_PREFIX also start with it.
     */
    public static final String OPEN_PAGE_PREFIX = "ApplicationFrame.open.page.";

    /**
     * KEY_OPEN_NAVBAR_PAGE_COUNT also starts with this prefix.
     */
    public static final String OPEN_NAVBAR_PAGE_PREFIX = "NavbarFrame.open.page.";

    public static final String OPEN_PAGE_BOUNDS_PREFIX = "ApplicationFrame.open.page.bounds.";

    // Key for the navbar image link state
    public static final Key KEY_NAVBAR_IMAGE = new Key("NavbarFrame.image.link", Key.INTEGER, "-1");

    /**
     * Defaults to "1", which reads as true.
     */
    public static final Key KEY_NAVBAR_WIZARD_SHOW = new Key("NavbarFrame.wizard.show", Key.BOOLEAN, "1");

    /**
     * Defaults to "1", which reads as true.
     */
    public static final Key KEY_SHOW_DUPLICATE_WARNING = new Key("NavbarFrame.duplicate.files.warning", Key.BOOLEAN, "1");

    /** Key whether element borders are drawn (also the dashed guides of borderless table cells). */
    public static final Key KEY_ELEMENT_BORDERS = new Key("Element.borders", Key.BOOLEAN, "1");

    /** Key whether element borders are animated. */
    public static final Key KEY_ANIMATE_BORDERS = new Key("Element.animateBorders", Key.BOOLEAN, "1");

    /** Key whether the pages open at exit are opened again at startup. */
    public static final Key KEY_LOAD_PAGES_ON_STARTUP = new Key("ApplicationFrame.loadPagesOnStartup", Key.BOOLEAN, "1");

    /** Key whether the sign-in uses a secure socket. */
    public static final Key KEY_USE_SSL = new Key("SignInAction.useSSL", Key.BOOLEAN, "0");

    /** Key whether open pages are saved automatically. */
    public static final Key KEY_AUTOSAVE_ENABLED = new Key("AutoSavePagesAction.enabled", Key.BOOLEAN, "1");

    /** Key for the auto save interval in minutes (1 to 300). */
    public static final Key KEY_AUTOSAVE_INTERVAL = new Key("AutoSavePagesAction.interval", Key.INTEGER, "10");

    /** Key whether text is spell checked while it is typed. */
    public static final Key KEY_ENABLE_AUTO_SPELLCHECK = new Key("AutoSpellCheckEnabledAction.enabled", Key.BOOLEAN, "0");

    /** Key for the current path to the last media file added. */
    public static final Key KEY_MEDIA_PATH = new Key("MediaElement.path", Key.FILE);

    /** Key for the local path used for the last import. */
    public static final Key KEY_LAST_IMPORT_LOCAL_PATH = new Key("ImportSiteAction.localPath", Key.STRING, "/");

    /** Key for the remote path used for the last import. */
    public static final Key KEY_LAST_IMPORT_REMOTE_PATH = new Key("ImportSiteAction.remotePath", Key.STRING, "");

    /** Key whether the last signed-in user has a publishable web site. */
    public static final Key KEY_LAST_USERNAME_HAS_SB_ACCESS = new Key("SignInAction.lastUsernameHasAccess", Key.BOOLEAN, "0");

    /** Keys whether or not to show the font, reload, store insert and control panel browser warnings. */
    public static final Key KEY_SHOW_FONT_WARNING = new Key("SavePageAction.showFontWarning", Key.BOOLEAN, "1");
    public static final Key KEY_SHOW_RELOAD_WARNING = new Key("PublishAction.showReloadWarning", Key.BOOLEAN, "1");
    public static final Key KEY_SHOW_STORE_INSERT_INFO = new Key("ImportStoreAction.showInsertInfo", Key.BOOLEAN, "1");
    public static final Key KEY_SHOW_WHCP_BROWSER_WARNING = new Key("WHControlPanelAction.showBrowserWarning", Key.BOOLEAN, "1");

    /**
     * Store catalog imported into the site: store ID, web site, catalog time stamp and the user
     * who imported it. Empty when none, since callers compare the values with equals.
     */
    public static final Key KEY_SITE_STORE = new Key("ImportStoreAction.store", Key.STRING, "");
    public static final Key KEY_SITE_STORE_WEBSITE = new Key("ImportStoreAction.website", Key.STRING, "");
    public static final Key KEY_STORE_PUBLISH_TIMESTAMP = new Key("ImportStoreAction.timestamp", Key.STRING, "");
    public static final Key KEY_STORE_USERNAME = new Key("ImportStoreAction.username", Key.STRING, "");

    /** Keys for the template category and template last chosen in a wizard. */
    public static final Key KEY_TEMPLATE_CATEGORY = new Key("CreateSiteAction.templateCategory", Key.STRING, "");
    public static final Key KEY_TEMPLATE = new Key("CreateSiteAction.template", Key.STRING, "");

    /** Key for the number of downloaded messages stored under "MessageManager.message.<i>". */
    public static final Key KEY_DOWNLOADED_MESSAGE_COUNT = new Key("MessageManager.message.count", Key.INTEGER, "0");

    /** Key for the spell check dictionary. */
    public static final Key KEY_SPELL_LANGUAGE = new Key("SpellChecker.language", Key.STRING, "en_US");

    /** Spell checker options; every key has a default because the checker reads them on every word. */
    public static final Key KEY_SPELL_IGNORE_CASE = new Key("SpellChecker.ignoreCase", Key.BOOLEAN, "0");
    public static final Key KEY_SPELL_IGNORE_MIXED_CASE_WORDS = new Key("SpellChecker.ignoreMixedCase", Key.BOOLEAN, "0");
    public static final Key KEY_SPELL_IGNORE_WORDS_WITH_DIGITS = new Key("SpellChecker.ignoreDigits", Key.BOOLEAN, "1");
    public static final Key KEY_SPELL_IGNORE_URL = new Key("SpellChecker.ignoreURL", Key.BOOLEAN, "1");
    public static final Key KEY_SPELL_IGNORE_DUPLICATES = new Key("SpellChecker.ignoreDuplicates", Key.BOOLEAN, "0");
    public static final Key KEY_SPELL_CHECK_PUNCTUATION = new Key("SpellChecker.checkPunctuation", Key.BOOLEAN, "0");
    public static final Key KEY_SPELL_ENABLE_AUTO_REPLACE = new Key("SpellChecker.autoReplace", Key.BOOLEAN, "1");
    public static final Key KEY_SPELL_ALLOW_COMPOUND_WORDS = new Key("SpellChecker.allowCompound", Key.BOOLEAN, "0");
    public static final Key KEY_SPELL_ALLOW_GENERAL_PREFIXES = new Key("SpellChecker.allowPrefixes", Key.BOOLEAN, "0");
    public static final Key KEY_SPELL_ALLOW_FILE_EXTENSIONS = new Key("SpellChecker.allowFileExtensions", Key.BOOLEAN, "1");
    public static final Key KEY_SPELL_SUGGESTION_FORCE = new Key("SpellChecker.suggestionForce", Key.INTEGER, "3");

    /** Key for the most recently saved pages, most recent first (read with getFileArray). */
    public static final Key KEY_RECENT_PAGES = new Key("ApplicationFrame.recentPages", Key.STRING_ARRAY);

    /**
     * Retrieves the raw byte data stored for the key, converts it to a string.
     *
     * @param   key     preference key
     * @return          raw String data
     */
    private synchronized static String getRaw(Key key) {
        // Values are kept as byte arrays in the platform default charset. The default is encoded
        // the same way, so a missing entry falls back to it. A key with no default yields null
        // when nothing is stored.
        byte[] byteDefaultValue = (key.defaultValue != null) ? key.defaultValue.getBytes() : null;
        byte[] byteValue = preferences.getByteArray(key.key, byteDefaultValue);
        return (byteValue != null) ? new String(byteValue) : null;
    }

    /**
     * Retrieves the String preference for the provided key.
     *
     * @param   key     preference key (must be of type String)
     * @return          String value for the key
     */
    public static String get(Key key) {
        // Every typed accessor rejects a key of another type with IllegalArgumentException before
        // touching storage.
        if (key.type != Key.STRING) {
            throw new IllegalArgumentException("expected key to be of type String");
        }
        return getRaw(key);
    }

    /**
     * Retrieves a String preference for a dynamic key value (as opposed
     * to one of the static constants declared above).
     *
     * @param   key     the string key
     * @param   defaultValue    the default value if none is found
     * @return          String value for the key
     */
    public static String getDynamic(String key, String defaultValue) {
        // Builds a throwaway STRING key. A null defaultValue makes this return null when the entry
        // is absent.
        return getRaw(new Key(key, Key.STRING, defaultValue));
    }

    /**
     * Retrieves the raw bytes stored under a dynamic key (as opposed to one
     * of the static constants declared above).
     *
     * @param   key     the string key
     * @param   defaultValue    the default value if none is found
     * @return          byte array for the key
     */
    public static byte[] getDynamicByteArray(String key, byte[] defaultValue) {
        return preferences.getByteArray(key, defaultValue);
    }

    /**
     * Retrieves a Rectangle preference for a dynamic key value (as opposed
     * to one of the static constants declared above).
     *
     * @param   key     the string key
     * @param   defaultValue    the default value if none is found
     * @return          Rectangle value for the key
     */
    public static Rectangle getDynamicRectangle(String key, Rectangle defaultValue) {
        int[] data = null;
        try {
            // A stored value that fails to parse is treated like a missing one, and the caller's
            // default is returned. The value must hold at least four numbers in x, y, width,
            // height order.
            data = Util.toIntArray(getDynamic(key, null));
        } catch (NumberFormatException e) {
        }
        return (data == null) ? defaultValue : new Rectangle(data[0], data[1], data[2], data[3]);
    }

    /**
     * Retrieves the int preference for the provided key.
     *
     * @param   key     preference key (type must be Integer)
     * @return          int value for the key
     */
    public static int getInt(Key key) {
        if (key.type != Key.INTEGER) {
            throw new IllegalArgumentException("expected key to be of type int");
        }
        try {
            // Integer.parseInt throws NumberFormatException on null as well as on bad text, so an
            // absent entry and a corrupt entry both fall back to the default. A key without a
            // default then throws from the second parse.
            return Integer.parseInt(getRaw(key));
        } catch (NumberFormatException e) {
            return Integer.parseInt(key.defaultValue);
        }
    }

    /**
     * Retrieves the long preference for the provided key.
     *
     * @param   key     preference key (type must be Long)
     * @return          long value for the key
     */
    public static long getLong(Key key) {
        if (key.type != Key.LONG) {
            throw new IllegalArgumentException("expected key to be of type long");
        }
        try {
            // Same fallback as getInt: null or bad text uses the default, and a key without a
            // default throws NumberFormatException.
            return Long.parseLong(getRaw(key));
        } catch (NumberFormatException e) {
            return Long.parseLong(key.defaultValue);
        }
    }

    /**
     * Retrieves the boolean preference for the provided key.
     *
     * @param   key     preference key (type must be Boolean)
     * @return          boolean value for the key
     */
    public static boolean getBoolean(Key key) {
        if (key.type != Key.BOOLEAN) {
            throw new IllegalArgumentException("expected key to be of type boolean");
        }
        String value = getRaw(key);
        // Only "1", ignoring surrounding whitespace, reads as true; any other stored text is
        // false. A BOOLEAN key with no default and no stored value throws NullPointerException
        // here.
        return value.trim().equals("1");
    }

    /**
     * Retrieves the Rectangle preference for the provided key.
     *
     * @param   key     preference key (type must be Rectangle)
     * @return          Rectangle value for the key
     */
    public static Rectangle getRectangle(Key key) {
        if (key.type != Key.RECTANGLE) {
            throw new IllegalArgumentException("expected key to be of type Rectangle");
        }
        int[] data = null;
        try {
            // Unparseable stored text falls back to the default, which is parsed outside the try.
            // Example: "10, 10, 620, 440" gives x 10, y 10, width 620, height 440.
            data = Util.toIntArray(getRaw(key));
        } catch (NumberFormatException e) {
        }
        if (data == null) {
            data = Util.toIntArray(key.defaultValue);
        }
        return new Rectangle(data[0], data[1], data[2], data[3]);
    }

    /**
     * Retrieves the Color preference for the provided key.
     *
     * @param   key     preference key (type must be Color)
     * @return          Color value for the key
     */
    public static Color getColor(Key key) {
        if (key.type != Key.COLOR) {
            throw new IllegalArgumentException("expected key to be of type Color");
        }
        int[] data = null;
        try {
            // The value is stored as "red, green, blue", for example "255, 128, 0". Color rejects
            // components outside 0 to 255 with IllegalArgumentException, and that is not caught
            // here.
            data = Util.toIntArray(getRaw(key));
        } catch (NumberFormatException e) {
        }
        if (data == null) {
            data = Util.toIntArray(key.defaultValue);
        }
        return new Color(data[0], data[1], data[2]);
    }

    /**
     * Retrieves the File preference for the provided key.
     *
     * @param   key     preference key (type must be File)
     * @return          File value for the key
     */
    public static File getFile(Key key) {
        if (key.type != Key.FILE) {
            throw new IllegalArgumentException("expected key to be of type File");
        }
        String value = getRaw(key);
        // FILE keys declare no default, so null means nothing was stored.
        return (value != null) ? SiteBuilderFileChooser.virtualizeFileIfNecessary(new File(value)) : null;
    }

    /**
     * Stores the provided String preference value for the provided key.
     *
     * @param   key     preference key
     * @param   value   String value for the key
     */
    private static void setRaw(Key key, String value) {
        // Storing null deletes the entry, so a later read gets the key's default again.
        if (value != null) {
            preferences.putByteArray(key.key, value.getBytes());
        } else {
            remove(key);
        }
    }

    /**
     * Stores the String preference for the provided key.
     *
     * @param   key     preference key (must be of type String)
     * @param   value   String value for the key
     */
    public static void set(Key key, String value) {
        if (key.type != Key.STRING) {
            throw new IllegalArgumentException("expected key to be of type String");
        }
        setRaw(key, value);
    }

    /**
     * Removes the preference key value data, if present.
     *
     * @param key the key whose value is to be removed
     */
    public static void remove(Key key) {
        if (preferences.getByteArray(key.key, null) != null) {
            preferences.remove(key.key);
        }
    }

    /**
     * Sets a String preference for a dynamic key value (as opposed
     * to one of the static constants declared above).
     *
     * @param   key     the string key
     * @param   value    the value
     */
    public static void setDynamic(String key, String value) {
        set(new Key(key), value);
    }

    /**
     * Stores raw bytes under a dynamic key (as opposed to one of the static
     * constants declared above).
     *
     * @param   key     the string key
     * @param   value   the value
     */
    public static void setDynamicByteArray(String key, byte[] value) {
        preferences.putByteArray(key, value);
    }

    /**
     * Sets a Rectangle preference for a dynamic key value (as opposed
     * to one of the static constants declared above).
     *
     * @param   key     the string key
     * @param   rect     the value
     */
    public static void setDynamicRectangle(String key, Rectangle rect) {
        // Writes the same "x, y, width, height" text as setRectangle, so getDynamicRectangle can
        // read it. No type check is made because the key is built here as STRING.
        setRaw(new Key(key), new StringBuffer().append(rect.x).append(", ").append(rect.y).append(", ").append(rect.width).append(", ").append(rect.height).toString());
    }

    /**
     * Stores the boolean preference for the provided key.
     *
     * @param   key     preference key (type must be Boolean)
     * @param   value   boolean value for the key
     */
    public static void setBoolean(Key key, boolean value) {
        if (key.type != Key.BOOLEAN) {
            throw new IllegalArgumentException("expected key to be of type boolean");
        }
        setRaw(key, value ? "1" : "0");
    }

    /**
     * Stores the int preference for the provided key.
     *
     * @param   key     preference key (type must be Integer)
     * @param   value   int value for the key
     */
    public static void setInt(Key key, int value) {
        if (key.type != Key.INTEGER) {
            throw new IllegalArgumentException("expected key to be of type int");
        }
        setRaw(key, String.valueOf(value));
    }

    /**
     * Stores the long preference for the provided key.
     *
     * @param   key     preference key (type must be Long)
     * @param   value   long value for the key
     */
    public static void setLong(Key key, long value) {
        if (key.type != Key.LONG) {
            throw new IllegalArgumentException("expected key to be of type long");
        }
        setRaw(key, String.valueOf(value));
    }

    /**
     * Stores the Rectangle preference for the provided key.
     *
     * @param   key     preference key (type must be Rectangle)
     * @param   rect    Rectangle value for the key
     */
    public static void setRectangle(Key key, Rectangle rect) {
        if (key.type != Key.RECTANGLE) {
            throw new IllegalArgumentException("expected key to be of type Rectangle");
        }
        setRaw(key, new StringBuffer().append(rect.x).append(", ").append(rect.y).append(", ").append(rect.width).append(", ").append(rect.height).toString());
    }

    /**
     * Stores the Color preference for the provided key.
     *
     * @param   key     preference key (type must be Color)
     * @param   color   Color value for the key
     */
    public static void setColor(Key key, Color color) {
        if (key.type != Key.COLOR) {
            throw new IllegalArgumentException("expected key to be of type Color");
        }
        // Alpha is dropped and only red, green and blue are written, so a translucent colour reads
        // back opaque.
        String value = new StringBuffer().append(color.getRed()).append(", ").append(color.getGreen()).append(", ").append(color.getBlue()).toString();
        setRaw(key, value);
    }

    /**
     * Stores the File preference for the provided key.  Note
     * that only the file path is stored, though the settings
     * will persist across different sessions.
     *
     * @param   key     preference key (type must be File)
     * @param   file    File value for the key
     */
    public static void setFile(Key key, File file) {
        if (key.type != Key.FILE) {
            throw new IllegalArgumentException("expected key to be of type File");
        }
        // A null file removes the entry. Only the path string is kept.
        setRaw(key, (file != null) ? file.getPath() : null);
    }

    /**
     * Retrieves the list of files stored for the provided key, one path a line.
     *
     * @param   key     preference key (type must be String[])
     * @return          the files, an empty array if none
     */
    public static File[] getFileArray(Key key) {
        if (key.type != Key.STRING_ARRAY) {
            throw new IllegalArgumentException("expected key to be of type String[]");
        }
        String value = getRaw(key);
        String[] paths = (value == null || value.length() == 0) ? new String[0] : value.split("\n");
        File[] result = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            result[i] = new File(paths[i]);
        }
        return result;
    }

    /**
     * Stores the list of files for the provided key; an empty list removes the entry.
     *
     * @param   key     preference key (type must be String[])
     * @param   files   the files
     */
    public static void setFileArray(Key key, File[] files) {
        if (key.type != Key.STRING_ARRAY) {
            throw new IllegalArgumentException("expected key to be of type String[]");
        }
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < files.length; i++) {
            value.append(i > 0 ? "\n" : "").append(files[i].getPath());
        }
        setRaw(key, files.length > 0 ? value.toString() : null);
    }

    /**
     * Puts the file at the front of the list stored for the provided key,
     * removing an earlier entry for it and keeping at most max files.
     *
     * @param   key     preference key (type must be String[])
     * @param   max     the maximum number of files kept
     * @param   file    the file to add
     */
    public static void addFileToArray(Key key, int max, File file) {
        java.util.List<File> files = new java.util.ArrayList<File>(java.util.Arrays.asList(getFileArray(key)));
        files.remove(file);
        files.add(0, file);
        while (files.size() > max) {
            files.remove(max);
        }
        setFileArray(key, files.toArray(new File[files.size()]));
    }

    /**
     * Stores preferences out to the permanent storage.  Generally, calling
     * is not necessary, but the call will ensure that the changes are
     * immediately written to disk (e.g., in case a power outage causes a
     * system crash, or in response to a crash of the application).
     */
    public static void flush() {
        try {
            // A failed write is only printed, so callers cannot tell that the flush did not
            // happen.
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * These cache Class objects looked up by name. The fields have no initializer, so a value
     * stored earlier during static initialization is never reset here. The preferences node and
     * the Key type tags fill them on first use.
     */
    private static Class preferencesClass;
    private static Class stringClass;
    private static Class booleanClass;
    private static Class integerClass;
    private static Class longClass;
    private static Class colorClass;
    private static Class fontClass;
    private static Class imageClass;
    private static Class rectangleClass;
    private static Class intArrayClass;
    private static Class stringArrayClass;
    private static Class serverFileClass;
    private static Class fileClass;

    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError and keeps it as the
     * cause. This lets the lookup run inside static field initializers, which cannot throw checked
     * exceptions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            ncdfe.initCause(cnfe);
            throw ncdfe;
        }
    }

    /**
     * Inner class for tracking preferences.  Because Java
     * cannot assure that the constant KEY_x is of a specific
     * type (e.g., Boolean or int), it is necessary to create
     * a helper class to make the type assertions.
     */
    public static class Key {
        private String key;
        private String defaultValue;
        private Class type;

        /**
         * Getters and setters compare type tags by reference (key.type != Key.X), so each tag must
         * be this one shared Class object. Only STRING, BOOLEAN, INTEGER, LONG, RECTANGLE, COLOR,
         * FILE and STRING_ARRAY (a list of files) have typed accessors in this class.
         */
        private static final Class STRING = stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass;
        private static final Class BOOLEAN = booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass;
        private static final Class INTEGER = integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass;
        private static final Class LONG = longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass;
        private static final Class COLOR = colorClass == null ? (colorClass = loadClass("java.awt.Color")) : colorClass;
        private static final Class FONT = fontClass == null ? (fontClass = loadClass("java.awt.Font")) : fontClass;
        private static final Class IMAGE = imageClass == null ? (imageClass = loadClass("java.awt.Image")) : imageClass;
        private static final Class RECTANGLE = rectangleClass == null ? (rectangleClass = loadClass("java.awt.Rectangle")) : rectangleClass;
        private static final Class INT_ARRAY = intArrayClass == null ? (intArrayClass = loadClass("[I")) : intArrayClass;
        private static final Class STRING_ARRAY = stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass;
        private static final Class SERVERFILE = serverFileClass == null ? (serverFileClass = loadClass("com.yahoo.sitebuilder.io.ServerFile")) : serverFileClass;
        private static final Class FILE = fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass;

        /**
         * A STRING key with no default, which lets setDynamic pass the type check in set.
         */
        private Key(String key) {
            this(key, STRING);
        }

        private Key(String key, Class type) {
            this(key, type, null);
        }

        /**
         * A default must parse for its type. The int, long, rectangle and colour getters parse the
         * default without catching errors when they fall back to it.
         */
        private Key(String key, Class type, String defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public String toString() {
            return new StringBuffer().append("Key(").append(key).append(", ").append(type).append(")").toString();
        }
    }
}
