package com.yahoo.sitebuilder.io;

/**
 * Filter out unwanted server files.
 */
public interface ServerFileFilter {
    /**
     * Return true to keep the file; ServerFile.filter calls this once per entry.
     */
    public boolean accept(ServerFile serverPath);
}
