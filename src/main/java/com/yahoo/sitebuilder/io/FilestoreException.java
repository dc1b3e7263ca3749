package com.yahoo.sitebuilder.io;

import java.io.IOException;
import java.util.Properties;

/**
 * Signals an I/O error involving a <code>Filestore</code>.
 *
 */
public class FilestoreException extends IOException {

    /**
     * A property key whose value corresponds to an invalid filename
     * abstracted from a <code>FilestoreException</code> generated during an
     * I/O operation.
     */
    public static final String KEY_INVALID_FILENAME = "Invalid";
    /**
     * A property key whose value corresponds to a suggested replacement
     * for an invalid filename abstracted from a <code>FilestoreException</code>
     * generated during an I/O operation.
     */
    public static final String KEY_FILENAME_SUGGESTION = "Suggestion";


    /**
     * Set by each thrower. The codes used in this package are fixed integers passed at each throw
     * site.
     */
    int resultCode;
    /**
     * May be null. getProperty and toString both allow for that.
     */
    Properties extra;


    /**
     * Constructs a <code>FilestoreException</code> with
     * the specified result code.
     * @param resultCode the result code
     * @param message the detail message
     */
    public FilestoreException(int resultCode, String message) {
        this(resultCode, message, null);
    }


    /**
     * Constructs a <code>FilestoreException</code> with
     * the specified result code.
     * @param resultCode the result code
     * @param message the detail message
     * @param extra any extra data to include in the exception
     */
    public FilestoreException(int resultCode, String message, Properties extra) {
        super(message);
        this.resultCode = resultCode;
        this.extra = extra;
    }


    /**
     * @return the  <code>FileStore</code> result code.
     */
    public int getResultCode() {
        return resultCode;
    }


    /**
     * Gets the <code>Properties</code> object containing any extra
     * data objects that distinguish this <code>FilestoreException</code> by
     * providing additional context.
     * @return any extra data objects for this
     * <code>FilestoreException</code>
     */
    public Properties getProperties() {
        return extra;
    }


    /**
     * Gets the property value for the specified key from this
     * <code>FilestoreException</code>'s context.
     * @param key the key
     * @return the corresponding property value
     */
    public String getProperty(String key) {
        // Null when there is no extra data or the key is absent.
        return (extra == null ? null : extra.getProperty(key));
    }


    public String toString() {
        // Gives "class name: code - message", followed by the extra properties only when they are
        // present.
        return getClass().getName() + ": " + getResultCode() + " - " + getMessage() + (extra == null ? "" : " " + extra);
    }


}
