/*
 * Routes each filestore operation to one of several mounted ServerFiles. mount records pairs of a
 * local path prefix and a target ServerFile, and resolve picks the longest matching prefix and
 * rewrites the path onto that mount's filestore. Most operations resolve and then delegate to the
 * resolved ServerFile. list and get_attrib also answer for paths that match no mount, so parent
 * directories of mount points can still be browsed.
 */
package com.yahoo.sitebuilder.io;

import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A <code>Filestore</code> that maps different directories to different
 * <code>Filestores</code>.
 *
 */
final class CompositeFilestore extends AbstractFilestore {

    /**
     * Each entry is an Object[2] of {String local path, ServerFile target}, kept in the order
     * mounted.
     */
    private List mounts = new ArrayList();


    /**
     * Constructs a <code>CompositeFilestore</code> with the specified name.
     * @param name the name of this <code>CompositeFilestore</code>
     */
    public CompositeFilestore(String name) {
        super(name);
    }


    /**
     * Mount a specified file in the <code>CompositeFilestore</code>.
     * @param localPath the local path to the mount directory
     * @param serverFile the <code>ServerFile</code> to be mounted
     */
    public void mount(String localPath, ServerFile serverFile) {
        // Duplicates are not checked; if two entries share a path, resolve keeps the earlier one,
        // because a later match must be strictly longer to replace it.
        mounts.add(new Object[] { localPath, serverFile });
    }


    /**
     * Resolves a <code>ServerFile</code> referring to a
     * <code>CompositeFilestore</code> to a <code>ServerFile</code> that
     * refers to a specific <code>Filestore</code>.
     * @param file the <code>ServerFile</code> to resolve
     * @return a <code>ServerFile</code> that refers to a specific
     *         <code>Filestore</code>
     * @throws FilestoreException if the file is not located in any mount
     */
    protected ServerFile resolve(ServerFile file) throws FilestoreException {
        Object[] match = null;
        for (int i = 0; i < mounts.size(); i++) {
            Object[] o = (Object[]) mounts.get(i);
            // A mount matches when the path equals it, lies beneath it, or the mount is "/", which
            // matches every path; the longest match wins. Mounts "/" and "/img" both match
            // "/img/a.gif", and "/img" is chosen, while "/imgs/x" matches only "/" because of the
            // added slash.
            if ((file.getLocalPath().equals(o[0]) || file.getLocalPath().startsWith(o[0] + "/") || o[0].equals("/")) && (match == null || o[0].toString().length() > match[0].toString().length())) {
                match = o;
            }
        }
        if (match == null) {
            throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "file " + file + " not located in mounts");
        }

        ServerFile mount = (ServerFile) match[1];
        // Example: path "/img/a.gif" under mount "/img" whose target's local path is "/pics/"
        // gives relative "a.gif" and medium path "/pics", joined below as "/pics/a.gif".
        String relative = file.getLocalPath().substring(match[0].toString().length());
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        String mediumPath = mount.getLocalPath();
        if (mediumPath.endsWith("/")) mediumPath = mediumPath.substring(0, mediumPath.length() - 1);
        // A slash is inserted only when there is a relative part or the base is empty, so a path
        // equal to the mount maps to the target itself, and a target of "/" (trimmed to "") still
        // yields "/" plus the relative part.
        mediumPath = mediumPath + ((mediumPath.length() == 0 || relative.length() > 0) ? "/" : "") + relative;
        // The rewritten file names the mount's filestore but keeps the caller's type and
        // attributes.
        return new ServerFile("@" + mount.getFilestoreName() + ":" + mediumPath, null, null, null, file.type, file.attributes);
    }


    @Override
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        // Throws RESULT_NOT_FOUND when the given path matches no mount, so property lookups depend
        // on a mount covering that path.
        ServerFile real = resolve(path);
        return real.init();
    }


    @Override
    public InputStream read(ServerFile path) throws FilestoreException {
        return resolve(path).getInputStream();
    }


    public Image readImage(ServerFile path) throws FilestoreException {
        return resolve(path).getImage();
    }


    public void write(ServerFile path, byte[] data, boolean noclobber_flag) throws FilestoreException {
        resolve(path).write(data, noclobber_flag);
    }


    @Override
    public ServerFile[] list(ServerFile path, boolean recur_flag, Set<String> verOpts) throws FilestoreException {
        ServerFile root;
        try {
            root = resolve(path);
        } catch (FilestoreException ioe) {
            // check for mount directories
            String localPath = path.getLocalPath();
            // The trailing slash keeps the prefix test on whole path segments, and leaving "/"
            // alone avoids producing "//".
            if (!localPath.equals("/"/* TODO Eliminate use of magic string */)) {
                localPath += "/";
            }
            List result = new ArrayList();

            for (int i = 0; i < mounts.size(); i++) {
                Object[] o = (Object[]) mounts.get(i);
                String mount = (String) o[0];
                if (mount.startsWith(localPath)) {
                    // Searching from one past the prefix finds the end of the next segment.
                    // Example: listing "/a" with mounts "/a/b/c" and "/a/x" yields "/a/b" and
                    // "/a/x".
                    int pos = mount.indexOf("/", localPath.length() + 1);
                    // Each synthesized entry is named under this composite filestore, with type
                    // code 2 and empty attributes.
                    result.add(new ServerFile("@" + getName() + ":" + localPath + mount.substring(localPath.length(), pos != -1 ? pos : mount.length()), null, null, null, 2, new HashMap()));
                }
            }

            ServerFile[] sf = new ServerFile[result.size()];
            for (int i = 0; i < sf.length; i++) {
                sf[i] = (ServerFile) result.get(i);
            }
            return sf;
        }
        ServerFile[] files = root.list(recur_flag, verOpts);
        for (int i = 0; i < files.length; i++) {
            Map properties = files[i].getAttributes();
            // Entries from the mounted store are relabelled into this composite's namespace as the
            // requested path plus the entry's name, keeping type and attributes.
            files[i] = new ServerFile(path.getLocalPath() + (path.getLocalPath().endsWith("/") ? "" : "/") + files[i].getName(), getName(), null, null, files[i].getType(), properties);
        }
        return files;
    }


    @Override
    public void delete(ServerFile path, boolean recur_flag) throws FilestoreException {
        resolve(path).delete(recur_flag);
    }


    @Override
    public void set_attrib(ServerFile path, Map<String, String> properties) throws FilestoreException {
        resolve(path).setAttributes(properties);
    }


    @Override
    public Map<String, String> get_attrib(ServerFile path, Set<String> filter) throws FilestoreException {
        ServerFile target;
        try {
            target = resolve(path);
        } catch (FilestoreException ioe) {
            // unresolvable paths are reported as directories
            Map result = new HashMap();
            // This map carries only the type key; the filter is not consulted here.
            result.put("{TYPE}", "d");
            return result;
        }
        Map result = target.getAttributes(filter);
        // The type key is added after filtering, so it is present whatever the filter asks for.
        result.put("{TYPE}", target.getTypeCode());
        return result;
    }


    @Override
    public void mkdir(ServerFile path) throws FilestoreException {
        resolve(path).mkdir();
    }


    @Override
    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException {
        resolve(path).mklink(destpath);
    }


    @Override
    public void copy(ServerFile path, ServerFile destpath, boolean recur_flag, boolean noclobber_flag) throws FilestoreException {
        resolve(path).copy(destpath, recur_flag, noclobber_flag);
    }


    @Override
    public void move(ServerFile path, ServerFile destpath, boolean recur_flag, boolean noclobber_flag) throws FilestoreException {
        resolve(path).move(destpath, recur_flag, noclobber_flag);
    }


    @Override
    public URL getURL(ServerFile path) throws FilestoreException {
        // The URL comes from the resolved file, not from this store's URLPREFIX property.
        return resolve(path).getURL();
    }


}
