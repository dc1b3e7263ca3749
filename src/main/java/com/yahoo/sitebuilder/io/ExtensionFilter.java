/*
 * Accepts files by case-insensitive extension for Swing file choosers, java.io listings and
 * ServerFile listings. Directories always pass, and names starting with a dot are rejected.
 * Extensions are lowercased when the filter is built and compared with the lowercased suffix from
 * the last dot. getFilter builds a filter from message keys.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class ExtensionFilter extends FileFilter implements java.io.FileFilter, FilenameFilter, ServerFileFilter {
    /**
     * Backed by the array passed to the constructor through Arrays.asList, so it has a fixed size.
     */
    Collection<String> extensions;
    String description;


    /**
     * Constructs an <code>ExtensionFilter</code> for the specified extension.
     * @param extension the extension to filter (include the initial dot)
     */
    public ExtensionFilter(String extension) {
        this(new String[] { extension });
    }


    /**
     * Constructs an <code>ExtensionFilter</code> for the specified extension
     * and description.
     * @param extension the extension to filter (include the initial dot)
     */
    public ExtensionFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }


    /**
     * Constructs an <code>ExtensionFilter</code> for the specified extensions.
     */
    public ExtensionFilter(String[] extensions) {
        this(extensions, null);
    }


    /**
     * Constructs an <code>ExtensionFilter</code> for the specified extensions
     * and description.
     */
    public ExtensionFilter(String[] extensions, String description) {
        setDescription(description);
        // The caller's array is changed in place: ".GIF" becomes ".gif", and "GIF" throws
        // IllegalArgumentException. An empty array gives a filter that accepts only directories.
        for(int i=0; i<extensions.length; i++) {
            if (extensions != null) {
                if (!extensions[i].startsWith(".")) throw new IllegalArgumentException("extension must begin with a dot: '" + extensions[i] + "'");
                extensions[i] = extensions[i].toLowerCase();
            }
        }
        this.extensions = Arrays.asList(extensions);
    }


    protected String ext(String path) {
        // Returns null when there is no dot, which matches no stored extension; "photo.Tar.GZ"
        // gives ".gz".
        int index = path.indexOf(".");
        if (index != -1) {
            return path.substring(path.lastIndexOf(".")).toLowerCase();
        }
        return null;
    }


    @Override
    public boolean accept(ServerFile path) {
        try {
            // A non-directory must have a listed extension and a name not starting with '.', so
            // ".hidden.gif" is rejected. A FilestoreException is printed and treated as not
            // accepted.
            return path.getType() == ServerFile.TYPE_DIRECTORY || ((extensions.contains(ext(path.getPath())) && path.getName().charAt(0) != '.'));
        } catch (FilestoreException fe) {
            fe.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean accept(File parent, String name) {
        // Delegates to the File overload, so the directory test checks the file system.
        return accept(new File(parent, name));
    }


    @Override
    public boolean accept(File path) {
        return path.isDirectory() || ((extensions.contains(ext(path.getPath())) && path.getName().charAt(0) != '.'));
    }


    @Override
    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public static ExtensionFilter getFilter(String key) {
        String extensions = Util.msg("filter." + key + ".extensions");
        List extensionsList = new ArrayList();

        // Splits on both commas and spaces, so ".gif, .jpg" yields two extensions and empty tokens
        // are dropped; each token must start with a dot or the constructor throws.
        StringTokenizer st = new StringTokenizer(extensions, ", ");
        while (st.hasMoreTokens()) {
            String ext = st.nextToken();
            extensionsList.add(ext);
        }
        String description = Util.msg("filter." + key + ".description");
        return new ExtensionFilter((String[])extensionsList.toArray(new String[extensionsList.size()]), description);
    }


}
