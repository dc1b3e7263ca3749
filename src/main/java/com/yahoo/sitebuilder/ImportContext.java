package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

/**
 * Describes where an import takes place: locally or from GeoCities.
 */
public class ImportContext {
    static final int LOCAL_IMPORT = 0;
    static final int GEOCITIES_IMPORT = 1;
    
    private int type;
    /**
     * Local contexts keep these "/" defaults for both paths.
     */
    private String localRootPath = "/";
    private String remoteRootPath = "/";
    private PageAsset currentPageAsset;

    /**
     * Private constructor
     */
    private ImportContext(int type) {
        this.type = type;
    }

    /**
     * Create a local import context.
     */
    public static ImportContext createLocalContext() {
        return new ImportContext(LOCAL_IMPORT);
    }

    /**
     * Create a GeoCities import context.
     */
    public static ImportContext createGeoCitiesContext() {
        return createGeoCitiesContext("/", "/");
    }

    /**
     * Create a GeoCities import context with an initial path (both local and remote).
     */
    public static ImportContext createGeoCitiesContext(String localRootPath, String remoteRootPath) {
        ImportContext result = new ImportContext(GEOCITIES_IMPORT);
        result.localRootPath = localRootPath;
        result.remoteRootPath = remoteRootPath;
        return result;
    }

    /**
     * Get the active site.
     */
    public Site getSite() {
        // Looked up at each call, so it follows whichever site is active at that moment.
        return ApplicationFrame.getInstance().getActiveSite();
    }

    /**
     * Get the currently active page.
     */
    public PageAsset getCurrentPageAsset() {
        return currentPageAsset;
    }

    /**
     * Sets the currently active page.
     */
    public void setCurrentPageAsset(PageAsset currentPageAsset) {
        this.currentPageAsset = currentPageAsset;
    }

    /**
     * Is this a local or GeoCities import context?
     */
    public boolean isLocal() {
        return type == LOCAL_IMPORT;
    }

    /**
     * Returns the local path.
     */
    public String getLocalRootPath() {
        return localRootPath;
    }

    /**
     * Returns the equivalent directory on the server.
     */
    public ServerFile getRemoteRootPath() {
        // A local import maps to the active site's local directory and ignores remoteRootPath. A
        // GeoCities import builds a server path from remoteRootPath, and if construction throws,
        // the error is reported and null is returned.
        switch (type) {
            case LOCAL_IMPORT:
                return ServerFile.wrap(getSite().getLocalPath());
            case GEOCITIES_IMPORT:
            try {
                return new ServerFile("@geocities/sitebuilder:" + remoteRootPath);
            } catch (Exception e) {
                Util.reportException(e);
                return null;
            }
            default: return null;
        }
    }

    /**
     * Gets a string representation of this object.
     */
    public String toString() {
        switch (type) {
            case LOCAL_IMPORT:
                return "ImportContext[LOCAL_IMPORT," + localRootPath + "," + remoteRootPath + "]";
            case GEOCITIES_IMPORT:
                return "ImportContext[GEOCITIES_IMPORT," +localRootPath + "," + remoteRootPath + "]";
            default:
                return "ImportContext[error: invalid type]";
        }
    }
}
