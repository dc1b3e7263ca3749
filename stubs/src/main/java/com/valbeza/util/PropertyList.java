/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Properties whose values may themselves be property lists, in text form: the form
 * Properties.store writes.
 */
public class PropertyList extends Properties
{
    /** Adds the properties of a property list in text form. */
    public void fromString(String text)
    {
        try
        {
            load(new StringReader(text));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the property list held in the property key; empty if there is none. */
    public PropertyList getPropertyListProperty(String key)
    {
        PropertyList list = new PropertyList();
        String text = getProperty(key);
        if (text != null)
            list.fromString(text);
        return list;
    }

    /** @return whether the property is "true"; false if it is not set. */
    public boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    /** @return whether the property is "true"; the default if it is not set. */
    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Sets the property to "true" or "false". */
    public void setBooleanProperty(String key, boolean value)
    {
        setProperty(key, String.valueOf(value));
    }
}
