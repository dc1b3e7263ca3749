package com.yahoo.sitebuilder.properties;

/**
 * A PropertySet is a collection of properties that can be gotten or set.
 * The properties are returned by types.  Subclasses of <code>PropertySet</code>
 * may represent properties in a variety of storage mechanisms
 * (bundles, HashMaps, GlobalSettings, etc).
 */
public interface PropertySet {
    /**
     * A property that is internally represented by a String.
     * This property can be set to any valid String, and it
     * will always be internally represented by a String. 
     */
    public static final int TYPE_STRING = 0;

    /**
     * A property that is internally represented by a String that
     * represents the name of an Asset.  In other words, it is
     * possible to make a call to getProperty() and get a
     * String that represents the name of an Asset.
     */
    public static final int TYPE_ASSET = 1;
    
    /**
     * Gets the value of the specified property.
     *
     * @param key the key of the property to retrieve.
     * @return the value of the specified property.
     */
    public String getProperty(String key);
    
    /**
     * Sets the value of the specified property.
     * If a property with the specified name does not exist, it will be
     * created.
     *
     * @param key the key of the property to set.
     * @param value the value to set.  It may be null.  Subclasses may impose
     * other restrictions on the value for different property names or types.
     * @throws InvalidPropertyValueException if the given value is not valid for
     * that property.
     * @throws ReadOnlyPropertyException if the value of the given property is set to be read-only.
     * @throws UnsupportedPropertyException if the given property is not available.
     */
    public void setProperty(String key, String value);

    /**
     * Get the type of the given property.  This method must be implemented for
     * all of the property types that it supports (ie the types it declares as
     * valid).  The return value must be one of the types declared as constants
     * in this interface.
     *
     * @param name The name of the property for which the type is being retrieved.
     * @return The type of the property.  Types for base cases are declared
     * in <code>PropertySet</code>.  Implementations of this method are free to
     * declare additional types if they so choose.
     */
    public int getType(String name);
}
