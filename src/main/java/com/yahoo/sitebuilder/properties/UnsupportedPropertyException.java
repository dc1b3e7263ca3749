package com.yahoo.sitebuilder.properties;

/**
 * Thrown when a <code>PropertySet</code> is asked for a property that it
 * does not support.
 */
public class UnsupportedPropertyException
    extends PropertySetException
{
    /**
     * Constructor
     * @param propertyName the name of the unsupported property
     */
    public UnsupportedPropertyException(String propertyName) {
        // The message is the bare property name.
        super(propertyName);
    }
}
