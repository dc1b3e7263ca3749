package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A MutableTypePropertySet that stores property values in a Map.
 */
public class MutableTypeMapPropertySet
    extends MapPropertySet
    implements MutableTypePropertySet
{
    /**
     * A map storing the type for each property.
     */
    private Map types;

    /**
     * Constructor.  Initializes backing Maps to HashMaps.
     */
    public MutableTypeMapPropertySet() {
	super();
	types = new HashMap();
    }

    /**
     * Constructor.
     * @param propertyMap The map for storing this PropertySet's property values.
     */
    public MutableTypeMapPropertySet(Map propertyMap) {
	super(propertyMap);
	types = new HashMap();
    }

    /**
     * Get the type of the given property.
     * @return The type of the the given property.  The return value is one of
     * the types declared in PropertySet.
     * @see PropertySet
     */
    public int getType(String key) {
	// Types are kept apart from values, so a property can have a type without having a value.
	Integer type = (Integer)types.get(key);
	if (type == null) {
	    return TYPE_STRING;
	} else {
	    return type.intValue();
	}
    }

    /**
     * Set the type of the given property.
     */
    public void setType(String key, int type) {
	// TYPE_STRING is stored as an absent entry, which getType reads back as TYPE_STRING. The map
	// then holds only non-default types.
	if (type == TYPE_STRING) {
	    types.remove(key);
	} else {
	    types.put(key, new Integer(type));
	}
    }

    public String toString() {
	// Prints only the types map, not the property values.
	return types.toString();
    }
}
