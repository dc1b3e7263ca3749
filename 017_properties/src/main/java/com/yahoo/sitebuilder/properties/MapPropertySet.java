/*
 * Keeps string properties in a backing Map, either a fresh HashMap or one the caller passes in,
 * and reports type 0 for every name.
 */
package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Map;

public class MapPropertySet implements PropertySet {
    private Map map;

    public MapPropertySet() {
        this(new HashMap());
    }

    public MapPropertySet(Map map) {
        if (map == null)
            throw new NullPointerException();
        // The map is held as given, so later changes made through it show up in this set.
        this.map = map;
    }

    public String getProperty(String s) {
        if (s == null)
            throw new NullPointerException();
        // A missing key, or a key mapped to null, yields null.
        String result = (String)this.map.get(s);
        return result;
    }

    public void setProperty(String s, String value) {
        if (s == null)
            throw new NullPointerException();
        this.map.put(s, value);
    }
    
    public int getType(String name) {
        return 0;
    }
}
