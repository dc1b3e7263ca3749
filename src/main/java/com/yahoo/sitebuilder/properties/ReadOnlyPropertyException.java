package com.yahoo.sitebuilder.properties;

/**
 * An exception indicating an attempt to set a read-only property.
 */
public class ReadOnlyPropertyException
    extends PropertySetException
{
    /**
     * Constructor
     * @param propertyName the name of the property that we are trying to set
     */
    public ReadOnlyPropertyException(String propertyName) {
        // The message is the bare property name.
        super(propertyName);
    }
}
