package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.awt.Image;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * An abstract base implementation of a filter <code>Filestore</code>.
 *
 */
abstract class FilterFilestore extends AbstractFilestore {

    /**
     * The parent store is kept by name and looked up on each call, so it follows any rebuild by
     * FilestoreFactory.flushCaches.
     */
    String parentFilestore;
    String basePath;


    /**
     * Constructs a <code>FilterFilestore</code> with the specified
     * name and parent filestore.
     * @param name the name of this <code>Filestore</code>
     * @param parent the parent <code>Filestore</code>
     */
    public FilterFilestore(String name, String parent) {
        // An empty base path passes paths through to the parent unchanged.
        this(name, parent, "");
    }


    /**
     * Constructs a <code>FilterFilestore</code> with the specified
     * name, parent filestore, and a base path.
     * <P>
     * The base path is prepended to each path prior to operating on the
     * parent filestore.
     * @param name the name of this <code>Filestore</code>
     * @param parentFilestore the parent <code>Filestore</code>
     * @param basePath the base path
     */
    public FilterFilestore(String name, String parentFilestore, String basePath) {
        super(name);
        this.parentFilestore = parentFilestore;
        this.basePath = basePath;
    }


    /**
     * Creates and returns a mapped file corresponding to the specified path.
     *
     * @param path the file to find in the parent filestore
     * @return the mapped file
     * @throws FilestoreException if the mapped file cannot be created
     */
    protected ServerFile getParentFile(ServerFile path) throws FilestoreException {
        // Example: base path "/users/x" and path "/a.html" map to "/users/x/a.html" in the parent
        // store. A new ServerFile is built on every call.
        return new ServerFile(basePath + path.getLocalPath(), parentFilestore);
    }


    @Override
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        return getParentFile(path).init();
    }


    @Override
    public InputStream read(ServerFile path) throws FilestoreException {
        return getParentFile(path).getInputStream();
    }


    public Image readImage(ServerFile path) throws FilestoreException {
        return getParentFile(path).getImage();
    }


    @Override
    public void write(ServerFile path, InputStream data, long requested, boolean noclobber, ProgressTracker progress) throws FilestoreException {
        ServerFile parentFile = getParentFile(path);
        parentFile.write(data, requested, noclobber, progress);
        // Runs after the parent write, so the caller's file gets the attributes that the write
        // produced.
        path.attributes = parentFile.attributes;
    }


    @Override
    public ServerFile[] list(ServerFile path, boolean recur, Set<String> verOpts) throws FilestoreException {
        ServerFile[] files = getParentFile(path).list(recur, verOpts);
        for (int i = 0; i < files.length; i++) {
            // Entries have the base path removed from the local path the parent reported and are
            // relabelled with this store's name.
            String localPath = files[i].getLocalPath();
            if (localPath.startsWith(basePath)) {
                localPath = localPath.substring(basePath.length());
            }
            files[i] = new ServerFile(localPath, getName(), null, null, files[i].getType(), files[i].getAttributes());
        }
        return files;
    }


    @Override
    public void set_attrib(ServerFile path, Map<String, String> properties) throws FilestoreException {
        getParentFile(path).setAttributes(properties);
    }


    @Override
    public Map<String, String> get_attrib(ServerFile path, Set<String> filter) throws FilestoreException {
        ServerFile file = getParentFile(path);
        Map result = file.getAttributes(filter);
        // "{TYPE}" is added to the filtered attributes, as CompositeFilestore also does.
        result.put("{TYPE}", file.getTypeCode());
        return result;
    }


    @Override
    public void delete(ServerFile path, boolean recur) throws FilestoreException {
        getParentFile(path).delete(recur);
    }


    @Override
    public void mkdir(ServerFile path) throws FilestoreException {
        getParentFile(path).mkdir();
    }


    @Override
    public void mklink(ServerFile file, ServerFile path) throws FilestoreException {
        // Only the source goes through the base path; the link target is passed on as given.
        getParentFile(file).mklink(path);
    }


    @Override
    public void copy(ServerFile path, ServerFile dest, boolean recur, boolean noclobber) throws FilestoreException {
        // The destination is not prefixed with basePath. The same holds for move.
        getParentFile(path).copy(dest, recur, noclobber);
    }


    @Override
    public void move(ServerFile path, ServerFile dest, boolean recur, boolean noclobber) throws FilestoreException {
        getParentFile(path).move(dest, recur, noclobber);
    }


    @Override
    public void flushCache() {
        try {
            // flushCache declares no exception, so a failed lookup of the parent is only printed.
            FilestoreFactory.getFilestore(null, parentFilestore).flushCache();
        } catch (FilestoreException fse) {
            fse.printStackTrace();
        }
    }


}
