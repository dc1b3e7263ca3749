package com.yahoo.sitebuilder.properties;

/**
 * A base class for exceptions raised by PropertySets, indicating a problem while
 * setting a value.
 */
public abstract class PropertySetException
    extends RuntimeException
{
    /**
     * Constructor
     * @param message the exception message
     */
    public PropertySetException(String message) {
        // Unchecked, so PropertySet methods can throw the subclasses without declaring them.
        super(message);
    }
}
