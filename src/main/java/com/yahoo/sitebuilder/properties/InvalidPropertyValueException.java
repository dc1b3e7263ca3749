package com.yahoo.sitebuilder.properties;

/*
 * Thrown when a <code>PropertySet</code> is asked to set a property to an
 * invalid value.
 */
public class InvalidPropertyValueException
    extends PropertySetException
{
    /**
     * Constructor
     * @param propertyName the name of the property that we are trying to set
     * @param value the invalid value that we are trying to set the property to.
     */
    public InvalidPropertyValueException(String propertyName, String value) {
        // The message reads "name: value", e.g. "count: abc". A null value appears as "null".
        super(propertyName + ": " + value);
    }
}
