package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A Map-based implementation of a <code>PropertySet</code>.
 */
public class MapPropertySet
    implements PropertySet
{
    /**
     * The Map storing this PropertySets properties.
     */
    private Map map;

    /**
     * Default constructor.
     */
    public MapPropertySet() {
	// The default HashMap accepts null values, so setProperty(key, null) stores null.
	this(new HashMap());
    }

    /**
     * Constructor.
     * @param map the Map used to store the properties of this PropertySet.
     */
    public MapPropertySet(Map map) {
	if (map == null) {
	    throw new NullPointerException();
	}
	// The given map is kept, not copied, so changes made through either side show up in the other.
	this.map = map;
    }
	    
    /**
     * Gets the value of the specified property.
     */
    public String getProperty(String key) {
	if (key == null) {
	    throw new NullPointerException();
	}
        // A missing key and a key stored with a null value both return null.
        return (String)map.get(key);
    }
    
    /**
     * Sets the value of the specified property.
     */
    public void setProperty(String key, String value) {
	if (key == null) {
	    throw new NullPointerException();
	}
        map.put(key, value);
    }

    /**
     * Get the type of the given property.  This will always return TYPE_STRING, as
     * this implementation does not support multiple types.
     */
    public int getType(String key) {
	// The key is not checked here, so a null key returns TYPE_STRING instead of throwing.
	return TYPE_STRING;
    }

    public String toString() {
	return getClass().getName() + map.toString();
    }
}
