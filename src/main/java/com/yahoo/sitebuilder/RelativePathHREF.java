/*
 * Turns a stored site path into a link relative to the page being published. getLinkString asks
 * the PublishContext for the current page's path and trims it to its directory. It then either
 * strips that directory from the target or passes both paths to computeRelativePath, which climbs
 * with "../" and descends the target's remaining segments. Equality and hashing rest on the stored
 * path alone.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.PageAsset;

import java.util.StringTokenizer;

/**
 * HREF implementation that calculates relative HREFs from the current page
 * being published to its target path. If the target path already starts with
 * the current page's directory, the remainder of the path is used directly.
 */
public class RelativePathHREF implements HREF {
    /**
     * Target path as given to the constructor. It is returned unchanged when there is no publish
     * context; otherwise it is compared against the current page's directory.
     */
    protected String relativePath;
    
    public RelativePathHREF(String relativePath) {
        this.relativePath = relativePath;
    }
    
    /**
     * Skips the leading segments the two paths share, adds one "../" for each publish segment
     * left, then appends the target's remaining segments joined by "/". For example, "/a/b/" and
     * "/a/c/d.html" give "../c/d.html". A path with no segments, such as "/", makes the first
     * nextToken throw NoSuchElementException.
     */
    public static String computeRelativePath(String publishPath, String targetPath) {
    	StringTokenizer publishPathTokenizer = new StringTokenizer(publishPath, "/");
    	StringTokenizer targetPathTokenizer = new StringTokenizer(targetPath, "/");
    	StringBuffer relativePathBuffer = new StringBuffer();
    	
    	String publishSubPath = publishPathTokenizer.nextToken();
    	String targetSubPath = targetPathTokenizer.nextToken();
    	
    	// The loop stops once either tokenizer runs out, so a shared last segment is stepped out
    	// of and back into: "/a/b/" and "/a/b" give "../b".
    	while (publishSubPath != null &&
    			publishSubPath.equals(targetSubPath) &&
    			publishPathTokenizer.hasMoreTokens() &&
    			targetPathTokenizer.hasMoreTokens()) {
    		publishSubPath = publishPathTokenizer.nextToken();
    		targetSubPath = targetPathTokenizer.nextToken();
    	}
    	
    	while (publishSubPath != null) {
    		relativePathBuffer.append("../");
    		if (publishPathTokenizer.hasMoreTokens()) {
    			publishSubPath = publishPathTokenizer.nextToken();
    		} else {
    			publishSubPath = null;
    		}
    	}
    	
    	while (targetSubPath != null) {
    		relativePathBuffer.append(targetSubPath);
    		if (targetPathTokenizer.hasMoreTokens()) {
    			relativePathBuffer.append("/");
    			targetSubPath = targetPathTokenizer.nextToken();
    		} else {
    			targetSubPath = null;
    		}
    	}
    	
    	return relativePathBuffer.toString();
    }
    
    public String getLinkString(PublishContext context) {
        try {
            String targetRelativePath = relativePath;
            if (context == null) {
                return targetRelativePath;
            }
            PageAsset currentPage = context.getCurrentPageAsset();
            String currentRelativePath = 
            	currentPage != null ? context.getRelativePath(currentPage) : "/";
            
            assert(currentRelativePath.startsWith("/")) :
            	"publishPath does not begin with slash: '" + currentRelativePath + "'";
            
            // Keeps everything up to the last slash, so "/a/b/page.html" becomes "/a/b/" and "/"
            // stays "/".
            currentRelativePath = currentRelativePath.substring(0, 
            		currentRelativePath.lastIndexOf("/") + 1);
            
            // A target inside that directory needs only the rest of its path: "/a/b/img/x.png"
            // becomes "img/x.png".
            if (targetRelativePath.startsWith(currentRelativePath)) {
            	targetRelativePath = targetRelativePath.substring(currentRelativePath.length());
            } else {
            	targetRelativePath = computeRelativePath(currentRelativePath, targetRelativePath);
            }
            return targetRelativePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object o) {
        return( o != null &&
                o.getClass() == this.getClass() &&
                ((RelativePathHREF) o).relativePath.equals(this.relativePath));
    }
    
    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        return this.relativePath.hashCode();
    }
    
    public Object clone() {
    	try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
    }
}
