package com.yahoo.sitebuilder.properties;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.media.MediaPlayer;
import com.yahoo.sitebuilder.site.ExternalAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PropertySet that wraps an arbitrary object to implement property get/sets using
 * get*() and set*() methods.  The data accessed (via getters/setters) is the current
 * data in the object.  This class also implements MutableTypePropertySet, but the
 * type information is stored locally.
 */
public class ReflectivePropertySet
    implements MutableTypePropertySet
{
    /**
     * The object that this PropertySet modifies.
     */
    private Object src;

    /**
     * A Map from property names to associated "get" Methods.
     */
    private Map<String, Method> getters;

    /**
     * A Map from property names to associated "set" Methods.
     */
    private Map<String, Method> setters;

    /**
     * A Map from property names to Integer values representing its type.
     * If a property is not in this Map, then it is TYPE_STRING.
     */
    private Map<String, Integer> types;

    
    /**
     * Create a new ReflectivePropertySet.
     *
     * @param src The object whose properties will be manipulated by this PropertySet.
     *
     * @param properties An array of property names.  These names should not start
     * with "get", "set", or "is" (case-sensitive).  They should use "Java" casing
     * (ie "aProperty" vs "AProperty").  They must map to appropriate methods
     * when "get" and "set" are put in front of them.  If there is no appropriate
     * "set" method, it implies a read-only property.  Booleans can also use
     * the "is" prefix without a "get" prefix.  It is an error to pass names of
     * properties that have no public getter.
     */
    public ReflectivePropertySet(Object src, String[] properties) {
	this.src = src;

	getters = new HashMap<String, Method>();
	setters = new HashMap<String, Method>();
	types = new HashMap<String, Integer>();

	// All getters and setters are resolved once here, and later calls only read the maps. A null
	// src throws NullPointerException at this point.
	Class clazz = src.getClass();
	for (int i = 0; i < properties.length; i++) {
            // Only the first character is upper-cased, e.g. "aProperty" gives "getAProperty". An
            // empty name throws StringIndexOutOfBoundsException.
            String propertyName = Character.toUpperCase(properties[i].charAt(0)) + properties[i].substring(1);
            String getMethodName = "get" + propertyName;
	    Method getMethod;
	    try {
		// Get the getter method.
		getMethod = clazz.getMethod(getMethodName);
		if (!Modifier.isPublic(getMethod.getModifiers())) {
		    throw new IllegalArgumentException("get method is not public: " + getMethodName);
		}
		// Keyed by the name exactly as passed in, not the capitalised form.
		getters.put(properties[i], getMethod);
	    } catch (NoSuchMethodException e) {
                // Try to find a method in the format "isMyVariable", for a boolean getter.
                String isMethodName = "is" + propertyName;
		// The "is" form is tried only when no "get" method exists, so a "get" method wins when
		// both are present.
		try {
		    getMethod = clazz.getMethod(isMethodName);
                    if (!Modifier.isPublic(getMethod.getModifiers())) {
                        throw new IllegalArgumentException("get method is not public: " + isMethodName);
                    }
                    getters.put(properties[i], getMethod);
		} catch (NoSuchMethodException ex) {
                    throw new IllegalArgumentException("unable to find method " + getMethodName + " (or " + isMethodName + ") in " + src.getClass());
                }
	    }

	    // Try to find the setter.
	    try {
                String setMethodName = "set" + propertyName;
                // The setter must take exactly the getter's return type. With int getSize(), a
                // setSize(Integer) is not found and the property becomes read-only.
                Method setMethod = clazz.getMethod(setMethodName, new Class[] { getMethod.getReturnType() });
		if (Modifier.isPublic(setMethod.getModifiers())) {
		    setters.put(properties[i], setMethod);
		}
	    } catch (NoSuchMethodException e) {
		// That's OK.  It just means that this is a read-only property.
	    }
	}
    }

    /**
     * Utility function to convert a piece of valid Java data into a string.
     *
     * @param o the data to be converted into a string.
     */
    public static String convertToString(Object o) {
        // Null becomes the empty string, not "null".
        if (o == null) {
            return "";
        }
        if (o instanceof Color) {
            return Util.hexSix((Color)o);
        } else if (o instanceof RelativePathAsset) {
            // Drops the leading "/", e.g. "/img/a.gif" becomes "img/a.gif". convertStringToType
            // adds it back before looking up the asset.
            return ((RelativePathAsset)o).getRelativePath().substring(1);
        } else if (o instanceof ExternalAsset) {
            return ((ExternalAsset)o).getDescriptor();
        } else if (o instanceof Link) {
            Link link = (Link)o;
            // Written as "Link[href,target]", with a null target written as empty. The pattern
            // used on reading splits at the first comma and stops at "]", so an href with a comma
            // or a target with "]" does not read back as written.
            return "Link[" + link.getHREF().getLinkString(null)+ "," + (link.getTarget() != null ? link.getTarget() : "") + "]";
        } else if (o instanceof HREF) {
            return ((HREF)o).getLinkString(null);
        } else if (o instanceof Date) {
            // Milliseconds since the epoch, read back with Long.parseLong in convertStringToType.
            return String.valueOf(((Date)o).getTime());
        } else if (o instanceof MediaPlayer) {
            return o.toString();
        } else {
            return String.valueOf(o);
        }
    }

    /**
     * Utility function to convert a piece of String data into its equivalent Object of
     * the given type.
     *
     * @param key the name of the property whose value is converted.
     * @param raw the String that contains the value that we want to convert for our key.
     * @param type the Class that we will convert the String value into.
     */
    public static Object convertStringToType(String key, String raw, Class type) {
	// The property value arrives as a String, but the property itself
	// may be a Link/Color/Date/etc.
	try {
	    // Classes are compared by identity, so each branch names both the primitive and the
	    // wrapper, since a getter may return either. The cached Class fields are filled on first
	    // use. A null raw returns null whatever the type.
	    if (raw == null || type == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
		return raw;
	    } else if (type == boolean.class || type == (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")))) {
		return Util.parseBooleanProperty(key, raw) ? Boolean.TRUE : Boolean.FALSE;
	    } else if (type == char.class || type == (characterClass != null ? characterClass : (characterClass = loadClass("java.lang.Character")))) {
		// Surrounding whitespace is dropped, so " x " gives 'x', but a lone space trims to nothing
		// and is rejected.
		raw = raw.trim();
		if (raw.length() == 1) {
		    return new Character(raw.charAt(0));
		} else {
		    throw new InvalidPropertyValueException(key, raw);
		}
	    } else if (type == byte.class || type == (byteClass != null ? byteClass : (byteClass = loadClass("java.lang.Byte")))) {
		// Out-of-range or malformed numbers, e.g. "200" for a byte, raise NumberFormatException,
		// which is turned into InvalidPropertyValueException below.
		return Byte.valueOf(raw);
	    } else if (type == short.class || type == (shortClass != null ? shortClass : (shortClass = loadClass("java.lang.Short")))) {
		return Short.valueOf(raw);
	    } else if (type == int.class || type == (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")))) {
		return Integer.valueOf(raw);
	    } else if (type == long.class || type == (longClass != null ? longClass : (longClass = loadClass("java.lang.Long")))) {
		return Long.valueOf(raw);
	    } else if (type == float.class || type == (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")))) {
		return Float.valueOf(raw);
	    } else if (type == double.class || type == (doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double")))) {
		return Double.valueOf(raw);
	    } else if (type == (colorClass != null ? colorClass : (colorClass = loadClass("java.awt.Color")))) {
		return Util.parseColor(raw, Color.BLUE);
	    } else if (type == (linkClass != null ? linkClass : (linkClass = loadClass("com.yahoo.sitebuilder.Link")))) {
		if (raw == null || raw.length() == 0) {
		    return null;
		}
		// "Link[/a.html,_blank]" gives href "/a.html" and target "_blank". An empty target gives
		// "" rather than null.
		Matcher m = Pattern.compile("Link\\[([^,]*),([^\\]]*)\\]").matcher(raw);
		if (m.matches()) {
		    return new Link(Importer.createHREF(null, m.group(1)), m.group(2));
		} else {
		    throw new InvalidPropertyValueException(key, raw);
		}
	    } else if (type == (hrefClass != null ? hrefClass : (hrefClass = loadClass("com.yahoo.sitebuilder.HREF")))) {
		if (raw == null || raw.length() == 0) {
		    return null;
		} else {
		    return Importer.createHREF(null, raw);
		}
	    } else if (type == (assetClass != null ? assetClass : (assetClass = loadClass("com.yahoo.sitebuilder.site.Asset"))) ||
		       type == (imageAssetClass != null ? imageAssetClass : (imageAssetClass = loadClass("com.yahoo.sitebuilder.site.ImageAsset"))) ||
		       type == (soundAssetClass != null ? soundAssetClass : (soundAssetClass = loadClass("com.yahoo.sitebuilder.site.SoundAsset"))) ||
		       type == (directoryAssetClass != null ? directoryAssetClass : (directoryAssetClass = loadClass("com.yahoo.sitebuilder.site.DirectoryAsset"))) ||
		       type == (mediaAssetClass != null ? mediaAssetClass : (mediaAssetClass = loadClass("com.yahoo.sitebuilder.site.MediaAsset")))) {
		if (raw == null || raw.length() == 0) {
		    return null;
		}
		// Asset paths are looked up rooted, e.g. "img/a.gif" becomes "/img/a.gif".
		if (!raw.startsWith("/")) {
		    // It's not properly rooted.
		    raw = "/" + raw;
		}

		// Needs an active site. A site asset is used only when it is an instance of the requested
		// type.
		RelativePathAsset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(raw);
		if (asset != null && type.isInstance(asset)) {
		    return asset;
		}

		// Falls back to an external asset built from the unrooted path. If that does not fit the
		// requested type, the property is set to null.
		ExternalAsset result = new ExternalAsset(ApplicationFrame.getInstance().getActiveSite(), raw.substring(1));
		if (type.isInstance(result)) {
		    return result;
		} else {
		    return null;
		}
	    } else if (type == (dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date")))) {
		// A non-numeric value raises NumberFormatException, which is turned into
		// InvalidPropertyValueException below.
		return new Date(Long.parseLong(raw));
	    } else if (type == (mediaPlayerClass != null ? mediaPlayerClass : (mediaPlayerClass = loadClass("com.yahoo.sitebuilder.media.MediaPlayer"))) ||
		       type == (realMediaPlayerClass != null ? realMediaPlayerClass : (realMediaPlayerClass = loadClass("com.yahoo.sitebuilder.media.RealMediaPlayer"))) ||
		       type == (windowMediaPlayerClass != null ? windowMediaPlayerClass : (windowMediaPlayerClass = loadClass("com.yahoo.sitebuilder.media.WindowMediaPlayer"))) ||
		       type == (quickTimePlayerClass != null ? quickTimePlayerClass : (quickTimePlayerClass = loadClass("com.yahoo.sitebuilder.media.QuickTimePlayer")))) {
		if (raw == null || raw.length() == 0) {
		    return null;
		}
		try {
		    // The text is taken as a class name with a public static no-argument getInstance().
		    // Any failure is reported and yields null instead of throwing.
		    Class clazz = Class.forName(raw);
		    Method method = clazz.getMethod("getInstance");
		    return (MediaPlayer)method.invoke(null);
		} catch (Exception ex) {
		    Util.reportException(ex);
		    return null;
		}
	    } else {
                // Subclasses of the listed types also land here, because the checks use identity,
                // not assignability.
                throw new RuntimeException("unsupported datatype: " + type);
	    }
	} catch (NumberFormatException e) {
	    // Only number parsing failures are translated. Other exceptions propagate unchanged.
	    throw new InvalidPropertyValueException(key, raw);
	}
    }

    /**
     * Gets the value of the specified property.
     * @param key The name of the property whose value we want to get.
     * @return the value of the specified property.
     * @throws NullPointerException if the key parameter is null.
     * @throws UnsupportedPropertyException if the property specified is unknown or
     * unsupported.
     */
    public String getProperty(String key) {
	if (key == null) {
	    throw new NullPointerException();
	}
	// Look up the method.
	Method getMethod = getters.get(key);
	if (getMethod == null) {
	    throw new UnsupportedPropertyException(key);
	}

	try {
	    // An exception thrown by the getter arrives as InvocationTargetException and is rethrown
	    // wrapped in RuntimeException.
	    return convertToString(getMethod.invoke(src));
	} catch (IllegalAccessException e) {
	    throw new InternalError("can't happen: " + e);
	} catch (InvocationTargetException e) {
	    throw new RuntimeException(e);
	}
    }
    
    /**
     * Sets the value of the specified property.
     * @param key The name of the property whose value we want to set.
     * @param value The new value of the specified property.
     * @throws NullPointerException if the key parameter is null.
     * @throws UnsupportedPropertyException if the property specified is unknown or
     * unsupported.
     * @throws ReadOnlyPropertyException if the property has no setter.
     */
    public void setProperty(String key, String value) {
	if (key == null) {
	    throw new NullPointerException();
	}

	// Get the getter, to get the type of the property.
	Method getMethod = getters.get(key);
	// An unknown key is reported as unsupported before the read-only check, so it never yields
	// ReadOnlyPropertyException.
	if (getMethod == null) {
	    throw new UnsupportedPropertyException(key);
	}
	
	// Look up the method.
	Method setMethod = setters.get(key);
	if (setMethod == null) {
	    throw new ReadOnlyPropertyException(key);
	}

	try {
	    // Convert the value.
	    Object convertedValue = convertStringToType(key, value, getMethod.getReturnType());

	    // Set the value.
	    setMethod.invoke(src, new Object[] { convertedValue });
	} catch (IllegalAccessException e) {
	    throw new InternalError("can't happen: " + e);
	} catch (InvocationTargetException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Get the type of the given property.
     */
    public int getType(String name) {
	// Types here are only local labels, independent of the wrapped object and of the getters'
	// return types.
	Integer type = types.get(name);
	if (type == null) {
	    return TYPE_STRING;
	} else {
	    return type.intValue();
	}
    }

    /**
     * Set the type of the given property.
     */
    public void setType(String name, int type) {
	if (type == TYPE_STRING) {
	    types.remove(name);
	} else {
	    types.put(name, new Integer(type));
	}
    }

    static private Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error, so it passes the NumberFormatException handler in
            // convertStringToType.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * A cache of the result of preloading of the Class object for "java.lang.String".
     */
    static private Class stringClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Boolean".
     */
    static private Class booleanClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Character".
     */
    static private Class characterClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Byte".
     */
    static private Class byteClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Short".
     */
    static private Class shortClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Integer".
     */
    static private Class integerClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Long".
     */
    static private Class longClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Float".
     */
    static private Class floatClass;

    /**
     * A cache of the result of preloading of the Class object for "java.lang.Double".
     */
    static private Class doubleClass;

    /**
     * A cache of the result of preloading of the Class object for "java.awt.Color".
     */
    static private Class colorClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.Link".
     */
    static private Class linkClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.HREF".
     */
    static private Class hrefClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.site.Asset".
     */
    static private Class assetClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.site.ImageAsset".
     */
    static private Class imageAssetClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.site.SoundAsset".
     */
    static private Class soundAssetClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.site.DirectoryAsset".
     */
    static private Class directoryAssetClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.site.MediaAsset".
     */
    static private Class mediaAssetClass;

    /**
     * A cache of the result of preloading of the Class object for "java.util.Date".
     */
    static private Class dateClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.media.MediaPlayer".
     */
    static private Class mediaPlayerClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.media.RealMediaPlayer".
     */
    static private Class realMediaPlayerClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.media.WindowMediaPlayer".
     */
    static private Class windowMediaPlayerClass;

    /**
     * A cache of the result of preloading of the Class object for "com.yahoo.sitebuilder.media.QuickTimePlayer".
     */
    static private Class quickTimePlayerClass;
}
