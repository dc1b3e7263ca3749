package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * A skeletal <code>Filestore</code> implementation.
 *
 */
abstract class AbstractFilestore implements Filestore {

    /**
     * Fixed at construction; getName is final, so subclasses cannot report a different name.
     */
    private String name;


    /**
     * Constructs an <code>AbstractFilestore</code> with the specified name.
     * @param name
     */
    public AbstractFilestore(String name) {
        this.name = name;
    }


    @Override
    public final String getName() {
        return name;
    }


    // the following methods should be overridden as appropriate


    @Override
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        // Default for every command: throw with the same result code and the command's name.
        // Subclasses override only the commands they support.
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the init command");
    }


    /**
     * Convenience method that gets a property using the
     * <code>Map</code> values returned by {@link Filestore#init(ServerFile)}.
     * @param path the path to use with the <code>init()</code> command
     * @param key the property key
     * @return the property value corresponding to <code>key</code>
     * @see Filestore#init(ServerFile)
     */
    @Override
    public final String getProperty(ServerFile path, String key) throws FilestoreException {
        // init runs again on every lookup and nothing is cached here. A key absent from init's map
        // yields null.
        return init(path).get(key);
    }


    /**
     * Convenience method that gets a property using the
     * <code>Map</code> values returned by {@link Filestore#init(ServerFile)}.
     * @param key the property key
     * @return the property value corresponding to <code>key</code>
     * @see Filestore#init(ServerFile)
     */
    @Override
    public final String getProperty(String key) throws FilestoreException {
        // The default path is the root of this filestore, in the form "@name:/".
        return getProperty(new ServerFile("@" + getName() + ":/"), key);
    }


    @Override
    public InputStream read(ServerFile path) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the read command");
    }


    @Override
    public void write(ServerFile path, InputStream data, long size, boolean noclobber, ProgressTracker progress) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the write command");
    }


    @Override
    public ServerFile[] list(ServerFile path, boolean recur_flag, Set<String> verOpts) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the list command");
    }


    @Override
    public void delete(ServerFile path, boolean recur_flag) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the delete command");
    }


    @Override
    public void set_attrib(ServerFile path, Map<String, String> properties) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the set_attrib command");
    }


    @Override
    public Map<String, String> get_attrib(ServerFile path, Set<String> filter) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the get_attrib command");
    }


    @Override
    public void mkdir(ServerFile path) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the mkdir command");
    }


    @Override
    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the mklink command");
    }


    @Override
    public void copy(ServerFile path, ServerFile destpath, boolean recur_flag, boolean noclobber_flag) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the copy command");
    }


    @Override
    public void move(ServerFile path, ServerFile destpath, boolean recur_flag, boolean noclobber_flag) throws FilestoreException {
        throw new FilestoreException(ServerFile.RESULT_NOT_IMPLEMENTED, "The filestore '" + getName() + "' does not implement the move command");
    }


    /**
     * Convenience method that gets the URL prefix for the filestore
     * using this <code>Filestore</code>'s {@link Filestore#init(ServerFile)}
     * command.
     * @return the URL prefix for this <code>Filestore</code>
     * or <code>null</code>
     */
    public String getURLPrefix() throws FilestoreException {
        // Null when init's map has no such key. A store that does not override init throws
        // instead.
        return getProperty("URLPREFIX"/* TODO Eliminate use of magic string */);
    }


    @Override
    public URL getURL(ServerFile file) throws FilestoreException {
        try {
            // A FilestoreException from init is itself an IOException, so the catch below also
            // catches it and rethrows it with the new code.
            String prefix = getURLPrefix();
            // No prefix means no URL, and this is not an error.
            if (prefix == null) {
                return null;
            }
            if (!prefix.endsWith("/")) {
                prefix += "/";
            }
            return new URL(prefix + URLEncoder.encode(file.getLocalPath().substring(1), "utf8").replaceAll("%2[Ff]", "/").replace("+", "%20"));
        } catch (IOException ioe) {
            // The caller sees only this code; the original code survives only inside the message
            // text.
            throw new FilestoreException(ServerFile.RESULT_BAD_FILE_NAME, ioe.toString());
        }
    }


    /**
     * Stores without a cache need not override this.
     */
    @Override
    public void flushCache() {
    }
    // default - do nothing


}
