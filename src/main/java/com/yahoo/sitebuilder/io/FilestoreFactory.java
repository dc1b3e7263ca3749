package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides <code>Filestore</code>s by filestore name.
 *
 */
public class FilestoreFactory {

    /**
     * Maps filestore names to instances. It is declared before the static block so it already
     * exists when init runs.
     */
    private static final Hashtable filestores = new Hashtable();
    /**
     * The default site's description "error" is the marker that makes setCurrentWebSite skip
     * setting URL prefixes.
     */
    private static WebSite currentWebSite = new WebSite("us", "error");
    private static Set<WebSite> availableWebSites = new TreeSet<WebSite>(Arrays.asList(currentWebSite));


    static {
        // Runs once on class load, so the message lookups for every server URL happen at that
        // time.
        init();
    }


    private FilestoreFactory() {
    }


    private static void init() {
        filestores.put("local", new LocalFilestore("local"));
        // The URL prefix of this and the next store is set later from the current web site's
        // description.
        filestores.put("geocities", new RemoteFilestore("geocities", Util.msg("server.filestore.url")));
        filestores.put("geocities/sitebuilder", new RemoteFilestore("geocities/sitebuilder", Util.msg("server.filestore.url")));
        RemoteFilestore content = new RemoteFilestore("sitebuilder/content", Util.msg("server.filestore.url"));
        // This prefix comes from the messages, so every rebuild sets it again.
        content.setURLPrefix(Util.msg("server.content.url"));
        filestores.put("sitebuilder/content", content);
        filestores.put("sitebuilder/errorlog", new RemoteFilestore("sitebuilder/errorlog", Util.msg("server.filestore.url")));
        filestores.put("store", new RemoteFilestore("store", Util.msg("server.filestore.url")));
        filestores.put("url", new URLFilestore("url"));
    }


    /**
     * Causes each <code>Filestore</code> to remove cached references.
     */
    public static void flushCaches() {
        // Replaces every registered instance with a new one. Settings made on the old instances,
        // such as URL prefixes, are lost, and callers that still hold old instances keep them.
        init();
    }


    /**
     * Represents a web site.
     */
    public static class WebSite implements Comparable<WebSite> {
        private String siteCode;
        private String description;
        private String storeID;
        private String serviceLevel;
        private boolean publishable;


        WebSite(String siteCode, String description) {
            this.siteCode = siteCode;
            this.description = description;
        }


        WebSite(String siteCode, String description, String[] params) {
            this(siteCode, description);
            // params must have at least three elements; params[0] is not read.
            serviceLevel = params[2];
            // Publishable when the comma-separated list in params[1] contains the exact token
            // "SB". For example, "XX, SB" splits into "XX" and "SB".
            publishable = Arrays.asList(params[1].split("\\s*,\\s*")).indexOf("SB") != -1;
            // A fourth element is optional; without it the store ID is "".
            storeID = params.length > 3 ? params[3] : ""/* TODO Eliminate use of magic string */;
        }


        /**
         * Gets this web site's string code, such as <code>us</code>.
         * @return the site code
         */
        public String getSiteCode() {
            return siteCode;
        }


        /**
         * @return ID of the store associated with this web site, or ""
         */
        public String getStoreID() {
            return storeID;
        }


        /**
         * @return the service level associated with this web site
         */
        public String getServiceLevel() {
            return serviceLevel;
        }


        /**
         * Gets this web site's description.
         * @return the description
         */
        public String getDescription() {
            return description;
        }


        /**
         * @return <code>true</code> if this web site is publishable; <code>false</code> otherwise
         */
        public boolean isPublishable() {
            return publishable;
        }


        @Override
        public int compareTo(WebSite webSite) {
            // Ordering and TreeSet equality use only the site code, so two sites with the same
            // code count as one.
            return getSiteCode().compareTo(webSite.getSiteCode());
        }


        @Override
        public String toString() {
            String desc = getDescription();
            if (desc != null && desc.startsWith("http://")) {
                desc = desc.substring("http://".length());
            }
            return desc;
        }
    }


    /**
     * @return the types of web sites available to the current user
     */
    public static Set<WebSite> getAvailableWebSites() {
        return availableWebSites;
    }


    /**
     * Sets the types of web sites available to the current user.
     * The first <code>WebSite</code> encountered in <code>availableWebSites</code>
     * is set as the current web site.
     * @param availableWebSites the types of web sites available to the current user
     */
    public static void setAvailableWebSites(Set<WebSite> availableWebSites) {
        FilestoreFactory.availableWebSites = availableWebSites;
        // Only the first element in iteration order becomes current; for a TreeSet that is the
        // smallest site code. An empty set leaves the current site unchanged.
        for (Iterator i = availableWebSites.iterator(); i.hasNext();) {
            setCurrentWebSite((WebSite) i.next());
            break;
        }
    }


    /**
     * Sets the current web site to be used by <code>Filestore</code>s that
     * use an URL to locate their files.
     * @param currentWebSite the current web site
     */
    public static void setCurrentWebSite(WebSite currentWebSite) {
        // Must come first: flushing rebuilds the stores, and the prefixes set below are applied to
        // the new instances.
        FilestoreFactory.flushCaches();
        FilestoreFactory.currentWebSite = currentWebSite;
        // The description doubles as the URL prefix, except for the "error" marker site.
        if (!currentWebSite.getDescription().equals("error"/* TODO Eliminate usage of magic string */)) {
            try {
                ((RemoteFilestore) FilestoreFactory.getFilestore(null, "geocities")).setURLPrefix(currentWebSite.getDescription());
                ((RemoteFilestore) FilestoreFactory.getFilestore(null, "geocities/sitebuilder")).setURLPrefix(currentWebSite.getDescription());
            } catch (FilestoreException fse) {
                // A failure is reported, but the current site stays switched.
                Util.reportException(fse);
            }
        }
    }


    /**
     * @return the current web site
     */
    public static WebSite getCurrentWebSite() {
        return currentWebSite;
    }


    /**
     * Gets the <code>Filestore</code> corresponding to the specified filestore name.
     * @param user the current user
     * @param filestoreName the name of the filestore
     * @return the corresponding <code>Filestore</code>
     * @throws FilestoreException if the specified filestore cannot be found
     */
    public static Filestore getFilestore(String user, String filestoreName) throws FilestoreException {
        // A null name is rejected explicitly and is not treated as an unknown filestore.
        if (filestoreName == null) throw new NullPointerException("filestoreName == null");

        Filestore filestore = (Filestore) filestores.get(filestoreName);
        if (filestore == null) {
            // Any name not registered in init fails here.
            throw new FilestoreException(ServerFile.RESULT_NO_SUCH_FILESTORE, "Unsupported filestore: " + filestoreName);
        }
        return filestore;
    }


}
