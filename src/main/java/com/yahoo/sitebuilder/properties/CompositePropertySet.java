package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A PropertySet that passes through to a set of underlying PropertySets.
 */
public class CompositePropertySet
    implements MutableTypePropertySet
{
    /**
     * A Map of key prefixes to PropertySets.  The null key represents a base
     * (non-prefixed) PropertySet.
     */
    private Map<String, PropertySet> propertySets;

    /**
     * Create a CompositePropertySet.  With no property sets.
     */
    public CompositePropertySet() {
	// HashMap accepts a null key, which is how the base property set is stored alongside the
	// prefixed ones.
	propertySets = new HashMap<String, PropertySet>();
    }

    /**
     * Set the base (non-prefixed) property set.  Property names without a
     * registered prefix operate on it.  The "prefix" is null.
     */
    public void setBasePropertySet(PropertySet ps) {
	// Replaces any base set given earlier.
	propertySets.put(null, ps);
    }

    /**
     * Add a PropertySet to this CompositePropertySet.  If the given property set is set for a prefix
     * of "xxxx", then for commands on a property name like "xxxx.Yyyy", it will operate on the given
     * PropertySet with the property name "Yyyy".  Likewise, setting the value of "xxxx.ppp" will
     * set the value of property "ppp" in the given PropertySet.
     *
     * @param prefix The prefix to use for the property set.  This prefix must end with a period.
     * It should be something like "prefix.".
     */
    public void addPropertySet(String prefix, PropertySet propertySet) {
	if (prefix == null) {
	    throw new NullPointerException();
	}
	if (!prefix.endsWith(".")) {
	    throw new IllegalArgumentException("prefix must end with a period ('.')");
	}
	// Registering the same prefix again replaces the earlier property set.
	propertySets.put(prefix, propertySet);
    }

    /**
     * Determine which property set a property name would correspond to.  If the
     * property doesn't have a prefix, then it will match with the base property set.
     *
     * @return the matching prefix, or null if no prefixed PropertySet matches
     * (meaning the base property set applies)
     */
    protected String findPropertySetPrefix(String key) {
	// HashMap iteration order is unspecified, so if two prefixes overlap (say "a." and "a.b."),
	// either one may match a key like "a.b.c".
	for (Iterator i = propertySets.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry)i.next();
	    String prefix = (String)e.getKey();
	    if (prefix != null && key.startsWith(prefix)) {
		return prefix;
	    }
	}

	return null;
    }

    /**
     * Gets the value of the specified property.
     */
    public String getProperty(String key) {
	if (key == null) {
	    throw new NullPointerException();
	}
	String prefix = findPropertySetPrefix(key);
	if (prefix != null) {
	    // Strips the prefix, e.g. prefix "page." turns key "page.title" into "title".
	    key = key.substring(prefix.length());
	}
	// An unprefixed key with no base set registered finds null here and throws
	// NullPointerException.
	return propertySets.get(prefix).getProperty(key);
    }
    
    /**
     * Sets the value of the specified property.
     */
    public void setProperty(String key, String value) {
	if (key == null) {
	    throw new NullPointerException();
	}
	String prefix = findPropertySetPrefix(key);
	if (prefix != null) {
	    key = key.substring(prefix.length());
	}
	propertySets.get(prefix).setProperty(key, value);
    }

    /**
     * Get the type of the specified property.
     */
    public int getType(String key) {
	if (key == null) {
	    throw new NullPointerException();
	}
	String prefix = findPropertySetPrefix(key);
	if (prefix != null) {
	    key = key.substring(prefix.length());
	}
	return propertySets.get(prefix).getType(key);

    }

    /**
     * Set the type of the specified property.
     * @throws ClassCastException if the underlying PropertySet is not a MutableTypePropertySet
     */
    public void setType(String key, int type) {
	if (key == null) {
	    throw new NullPointerException();
	}
	String prefix = findPropertySetPrefix(key);
	if (prefix != null) {
	    key = key.substring(prefix.length());
	}
	PropertySet ps = propertySets.get(prefix);
	// The map may hold plain PropertySets, and only MutableTypePropertySets can record a type.
	if (ps instanceof MutableTypePropertySet) {
	    ((MutableTypePropertySet)ps).setType(key, type);
	} else {
	    throw new ClassCastException("attempting to set type on non-mutable-type property");
	}

    }

    public String toString() {
	return getClass().getName() + propertySets.toString();
    }
}
