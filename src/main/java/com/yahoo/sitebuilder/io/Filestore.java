package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * The interface to a filestore where assets are stored.
 *
 */
interface Filestore {

    /**
     * Command names. AbstractFilestore's unsupported-command messages use the same words as the
     * matching methods.
     */
    public static final String CMD_READ = "read";
    public static final String CMD_WRITE = "write";
    public static final String CMD_LIST = "list";
    public static final String CMD_DELETE = "delete";
    /**
     * Upload is the one command name with no method of the same name in this interface.
     */
    public static final String CMD_UPLOAD = "upload";
    public static final String CMD_COPY = "copy";
    public static final String CMD_MOVE = "move";
    public static final String CMD_MKDIR = "mkdir";
    public static final String CMD_SET_ATTRIB = "set_attrib";
    public static final String CMD_GET_ATTRIB = "get_attrib";
    /**
     * The map that init returns is where getProperty, and so AbstractFilestore.getURLPrefix, reads
     * its values.
     */
    public static final String CMD_INIT = "init";
    public static final String CMD_MKLINK = "mklink";

    /**
     * Argument names. All of them begin with a dot.
     */
    public static final String ARG_PATH = ".path";
    public static final String ARG_DESTPATH = ".destpath";
    public static final String ARG_URL = ".url";
    public static final String ARG_VER = ".ver";
    /**
     * Corresponds to the recur_flag parameters of list, delete, copy and move.
     */
    public static final String ARG_RECUR = ".recur";
    /**
     * Corresponds to the noclobber parameters of write, copy and move.
     */
    public static final String ARG_NOCLOBBER = ".nc";
    public static final String ARG_SIZE = ".size";
    public static final String ARG_DATE = ".date";
    /**
     * Unlike the others, this argument has no parameter of the same name in the methods below.
     */
    public static final String ARG_PB_ALLFILES = ".pb_allfiles";


    /**
     * Returns the name of this filestore.
     */
    public String getName();


    /**
     * Initialize the filestore.
     *
     * @return implementation-dependent
     */
    public Map<String, String> init(ServerFile path) throws FilestoreException;


    /**
     * Convenience method that gets a property using the
     * <code>Map</code> values returned by {@link Filestore#init(ServerFile)}.
     * @param path the path to use with the <code>init()</code> command
     * @param key the property key
     * @return the property value corresponding to <code>key</code>
     * @see Filestore#init(ServerFile)
     */
    public String getProperty(ServerFile path, String key) throws FilestoreException;


    /**
     * Convenience method that gets a property using the
     * <code>Map</code> values returned by {@link Filestore#init(ServerFile)}
     * using a default <code>ServerFile</code> path.
     * @param key the property key
     * @return the property value corresponding to <code>key</code>
     * @see Filestore#init(ServerFile)
     */
    public String getProperty(String key) throws FilestoreException;


    /**
     * Returns an <code>InputStream</code> for the specified
     * file in the filestore.
     *
     * @param path the path to the file
     * @throws FilestoreException if the file cannot be read
     */
    public InputStream read(ServerFile path) throws FilestoreException;


    /**
     * Write out the specified file.
     *
     * @param path        gives the remote filename to write to
     * @param requested   the number of bytes of data to write out.  0 if unknown
     * @param noclobber   if true, an existing file is not overwritten
     * @param data        the data to write out
     * @param progress    used to notify the Observer about the progress of the upload
     * @throws FilestoreException if the file cannot be written
     */
    public void write(ServerFile path, InputStream data, long requested, boolean noclobber, ProgressTracker progress) throws FilestoreException;


    /**
     * Returns a list of <code>ServerFile</code>s for each file under the
     * specified path in the filestore.
     *
     * @param path        the pathname of the desired file to list
     * @param recur_flag  true to recursively list all descended files
     * @param verOpts     the attribute(s) about the file(s) to return
     * @return an array of <code>ServerFile</code>s for each file under the
     *         specified path in the filestore
     * @throws FilestoreException if the files cannot be listed
     */
    public ServerFile[] list(ServerFile path, boolean recur_flag, Set<String> verOpts) throws FilestoreException;


    /**
     * Set the specified file attributes.
     *
     * @throws FilestoreException if the attributes cannot be set
     */
    public void set_attrib(ServerFile path, Map<String, String> properties) throws FilestoreException;


    /**
     * Get the specified file's attributes.
     *
     * @return Map    keys are attribute names and values attribute values.
     * @throws FilestoreException if the attributes cannot be read
     */
    public Map<String, String> get_attrib(ServerFile path, Set<String> filter) throws FilestoreException;


    /**
     * Deletes the specified file, optionally recursively.
     *
     * @throws FilestoreException if the file cannot be deleted
     */
    public void delete(ServerFile path, boolean recur_flag) throws FilestoreException;


    /**
     * Create a directory for the specified path.
     * @throws FilestoreException if the directory cannot be created
     */
    public void mkdir(ServerFile path) throws FilestoreException;


    /**
     * Makes a symbolic link of the specified path at the specified remote path.
     * @throws FilestoreException if the link cannot be created
     */
    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException;


    /**
     * Copy the specified source path to the specified remote path
     *
     * @param path    the source pathname
     * @param destpath    the destination pathname
     * @throws FilestoreException if the file cannot be copied
     */
    public void copy( ServerFile path, ServerFile destpath, boolean recur_flag, boolean noclobber_flag ) throws FilestoreException;

    /**
     * Move the specified source pathname to the specified remote path
     *
     * @param path    the source pathname
     * @param destpath    the destination pathname
     * @throws FilestoreException if the file cannot be moved
     */
    public void move( ServerFile path, ServerFile destpath, boolean recur_flag, boolean noclobber_flag ) throws FilestoreException;


    /**
     * Returns a <code>URL</code> for the specified <code>ServerFile</code>,
     * or <code>null</code> if none is available.
     * @param    path the file path of the file to access
     * @return  the <code>URL</code> for the file,
     *      or <code>null</code>
     */
    public URL getURL(ServerFile path) throws FilestoreException;


    /**
     * Flush any cache that this <code>Filestore</code> may maintain.
     */
    public void flushCache();
}
