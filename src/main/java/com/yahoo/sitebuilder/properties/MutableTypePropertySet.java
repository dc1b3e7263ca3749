package com.yahoo.sitebuilder.properties;

/**
 * An extension of a PropertySet that can also note the types of individual
 * properties.
 *
 * The guaranteed types are declared as finals in <code>PropertySet</code>.
 * Implementations may support any or all of those types.  In addition,
 * extended types may be declared for use in special-purpose cases.
 */
public interface MutableTypePropertySet
    extends PropertySet
{
    /**
     * Set the type of the given property.  The type can be one of the types
     * declared in <code>PropertySet</code>.
     *
     * @param name The name of the property for which the type is being set.
     * @param type The type.  It should be one of the constants defined in
     * PropertySet.
     * @see PropertySet 
     */
    public void setType(String name, int type);
}
