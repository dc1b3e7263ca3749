/*
 * Serves paths whose local part is a slash followed by a full URL. Reads go straight to a URL
 * connection and images load through the AWT toolkit. Attributes are built locally with no network
 * call.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class URLFilestore extends AbstractFilestore {
    public URLFilestore(String name) {
    	super(name);
    }

    public Map<String, String>init(ServerFile path) throws FilestoreException {
        return new HashMap<String, String>(); /* init does nothing */
    }

    public URL getURL(ServerFile file) {
        try {
            // The ServerFile constructor guarantees a leading '/' and keeps any "//" when "://" is
            // present, so dropping one character leaves the URL text. On a malformed URL this
            // returns null, which getImage treats as no image.
            return new URL(file.getLocalPath().substring(1));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Image readImage(ServerFile file) throws FilestoreException {
        try {
            URL url = new URL(file.getLocalPath().substring(1));
            Image result = Toolkit.getDefaultToolkit().getImage(url);
            if (result == null) {
                throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "image == null: " + file);
            }
            Util.waitFor(result);
            return result;
        }
        catch (Exception e) {
            // This also catches the not-found exception above and rethrows it as
            // RESULT_INTERNAL_ERROR.
            throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, e.toString());
        }
    }

    public InputStream read(ServerFile file) throws FilestoreException {
        try {
            URL url = new URL(file.getLocalPath().substring(1));
            // The caller owns the returned stream and must close it.
            return url.openConnection().getInputStream();
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
    }

    public Map<String, String> get_attrib(ServerFile file, Set<String> attributes) throws FilestoreException {
        // The filter is ignored. The file typecode makes refreshAttributes set TYPE_FILE and then
        // strip that key, leaving only altname, so getSize and getDate throw.
        Map result = new HashMap();
        result.put(ServerFile.ATTRIBUTE_ALTNAME, file.getLocalPath().substring(1));
        result.put(ServerFile.ATTRIBUTE_TYPECODE, ServerFile.TYPECODE_FILE);
        return result;
    }
}
