package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

/**
 * An implementation of a remote Filestore.
 */
class RemoteFilestore extends AbstractFilestore {
    /** An optional, alternate URL prefix to use instead of the one returned by init() - or null to not use the alternate. */
    private String urlPrefix;

    /** The base URL for accessing the remote Filestore. */
    private String baseURL;

    /** Contains a cache of the properties returned by init(). */
    private Map<String, String> properties;

    /**
     * Creates a new RemoteFilestore with the specified name and base URL.
     * 
     * @param name The name to use in <code>ServerFile</code>s.
     * @param baseURL The base URL to use when accessing the remote filestore.
     */
    public RemoteFilestore(String name, String baseURL) {
        super(name);
        this.baseURL = baseURL;
    }

    /**
     * Returns the base URL for the remote Filestore.
     * 
     * @return The base URL for the remote Filestore.
     */
    public String getBaseURL() {
        return baseURL;
    }

    /**
     * Sets an alternate URL prefix to use for this RemoteFilestore.
     * 
     * @param urlPrefix A URL prefix to use - or null to clear the alternate prefix.
     */
    public void setURLPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    /**
     * {@inheritDoc}
     */
    public String getURLPrefix() throws FilestoreException {
        // A non-null alternate prefix takes precedence over the prefix from the superclass.
        if (urlPrefix != null) {
            return urlPrefix;
        }
        else {
            return super.getURLPrefix();
        }
    }

    /**
     * Checks the result code of the specified remote Filestores result line.
     * 
     * @param value A remote Filestore result line.
     * @throws FilestoreException If the result code indicates an error.
     */
    private void checkResultCode(String value) throws FilestoreException {
        // A result value is a numeric code, optionally followed by a space and header text. For
        // example "12 note" gives code 12 and header "note"; "15" alone gives code 15 and an empty
        // header.
        int spacePos = value.indexOf(" ");
        if (spacePos == -1) {
            spacePos = value.length();
        }
        try {
            int resultCode = Integer.parseInt(value.substring(0, spacePos));
            String resultHeader = value.substring(spacePos).trim();

            // Code 99 is tested before the range check so that it is thrown with the server's own
            // text and no "Remote error:" prefix.
            if (resultCode == ServerFile.RESULT_UPGRADE_REQUIRED) {
                throw new FilestoreException(resultCode, resultHeader);
            }
            // Only codes 10 to 19 count as success. Code 12 is reported through Util but still
            // lets the operation go on.
            if (resultCode < 10 || resultCode > 19) {
                throw new FilestoreException(resultCode, "Remote error: " + resultHeader);
            }
            if (resultCode == ServerFile.RESULT_SUCCESS_WARNING) {
                Util.reportException(
                        new FilestoreException(resultCode, resultHeader)
                );
            }
        }
        catch (NumberFormatException e) {
            // A code that is not a number becomes result code 52. Every local protocol or I/O
            // failure in this class uses code 52.
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "NumberFormatException: " + value);
        }
    }

    /**
     * Checks the specified InputStream for a valid remote Filestore header.
     * 
     * @param in The InputStream whose data is to be checked for a valid remote Filestore header.
     * @throws FilestoreException If the specified InputStream does not have a valid remote Filestore header.
     */
    private void checkHeader(InputStream in) throws FilestoreException {
        // Header lines are "key=value" up to a blank line or end of stream. A line without '=' or
        // a missing RESULT fails with code 52, and the stream is closed in every case.
        try {
            DataInputStream reader = new DataInputStream(in);
            boolean resultSeen = false;
            String line;
            while ((line = reader.readLine()) != null && !line.trim().equals("")) {
                int equalsPos = line.indexOf("=");
                if (equalsPos == -1) {
                    throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "Malformed header line: " + line);
                }

                String key = line.substring(0, equalsPos);
                String value = line.substring(equalsPos + 1);
                if (key.equals("RESULT")) {
                    checkResultCode(value);
                    resultSeen = true;
                }
            }

            if (!resultSeen) {
                throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "No RESULT header");
            }

        }
        catch (FilestoreException e) {
            throw e;
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Converts a Java boolean to the remote Filestore's string version of a boolean.
     * 
     * @param b The boolean value to be converted.
     * @return A String containing the remote Filestore's string version of the specified boolean value.
     */
    private String booleanToString(boolean b) {
        // The store encodes booleans as "y" and "n", as used for .recur and .nc.
        return b ? "y" : "n";
    }

    /**
     * Checks the specified InputStream for a valid remote Filestore header and returns the contents.
     * 
     * @param in The InputStream whose data is to be checked and returned.
     * @return A Map containing the remote Filestore header information from the specified InputStream.
     * @throws FilestoreException If the specified InputStream does not have a valid remote Filestore header.
     */
    private Map<String, String> getHeader(InputStream in) throws FilestoreException {
        // Unlike checkHeader, this does not close the stream: read, list and get_attrib go on
        // reading the body from it after the blank line. A repeated key keeps its last value.
        try {
            DataInputStream data = new DataInputStream(in);
            boolean resultSeen = false;

            String line;
            Map header = new HashMap();
            while ((line = data.readLine()) != null && !line.trim().equals("")) {
                int equalsPos = line.indexOf("=");
                if (equalsPos == -1) {
                    throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "Malformed header line: " + line);
                }

                String key = line.substring(0, equalsPos);
                String value = line.substring(equalsPos + 1);
                if (key.equals("RESULT")) {
                    checkResultCode(value);
                    resultSeen = true;
                }

                header.put(key, value);
            }

            if (!resultSeen) {
                throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "No RESULT header");
            }

            return header;
        }
        catch (FilestoreException e) {
            throw e;
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
    }

    /**
     * Returns the user-agent identifier to use.
     * 
     * @return The user-agent identifier to use.
     */
    private String getUserAgent() {
        return Util.getVersionDescriptor();
    }

    /**
     * Opens a connected socket for the specified URL, using TLS for https URLs.
     * 
     * @param url The URL to connect to.
     * @return A connected socket.
     * @throws IOException If the connection cannot be established.
     */
    private static Socket openSocket(URL url) throws IOException {
        // With no port in the URL, 443 is used for https and 80 otherwise.
        boolean secure = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort();
        if (port == -1) {
            port = secure ? 443 : 80;
        }
        Socket s;
        if (secure) {
            SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            SSLParameters params = ssl.getSSLParameters();
            // Endpoint identification "HTTPS" makes the TLS handshake check the server certificate
            // against the host name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            s = ssl;
        }
        else {
            s = new Socket();
        }
        // Connecting times out after 20000 ms (20 s). Each blocking read on the socket afterwards
        // times out after 300000 ms (5 minutes).
        s.connect(new InetSocketAddress(url.getHost(), port), 20000);
        s.setSoTimeout(300000);
        return s;
    }

    /**
     * Wrap both components of an HTTP get request including the header.
     * A socket wrapped in a DataInputStream is returned and used to read the
     * contents of the method resource that was retrieved. 
     * 
     * @param command The command to download the file.
     * @return An InputStream that can be used to read the contents of the file.
     * @throws FilestoreException If there is an error.
     */
    protected InputStream doGet(String command) throws FilestoreException {
        return doGet(command, null);
    }

    /**
     * Wrap both components of an HTTP get request including the header.
     * A socket wrapped in a DataInputStream is returned and used to read the
     * contents of the method resource that was retrieved. 
     * 
     * @param command The command to download the file.
     * @param query The query string for the request.
     * @return An InputStream that can be used to read the contents of the file.
     * @throws FilestoreException If there is an error.
     */
    protected InputStream doGet(String command, String query) throws FilestoreException {
        URL url;
        Socket s = null;
        boolean ok = false;
        try {
            url = new URL(
                    getBaseURL()
                    + "/"
                    + command
                    + (query == null ? "?.ver=1.0" : "?.ver=1.0&" + query)
            );
            System.err.println("RemoteFilestore: " + FilestoreFactory.getCurrentWebSite().getSiteCode() + " -- " + url);
            String host = url.getHost();
            s = openSocket(url);

            OutputStream out = s.getOutputStream();
            // The request is HTTP/1.0, so the server closes the connection after the response and
            // the body can be read to end of stream.
            out.write(("GET " + url.getFile() + " HTTP/1.0\r\n").getBytes());
            out.write(("Host: " + host + "\r\n").getBytes());
            out.write(("User-Agent: " + getUserAgent() + "\r\n").getBytes());
            out.write(("X-Domain: " + FilestoreFactory.getCurrentWebSite().getSiteCode() + "\r\n").getBytes());
            // The blank line written after Cookie ends the request header; GET sends no body.
            out.write(("Cookie: " + Util.getCookies() + "\r\n\r\n").getBytes());

            InputStream in = s.getInputStream();
            DataInputStream din = new DataInputStream(in);
            String line = din.readLine();
            if (line == null) {
                throw new IOException("Bad HTTP Response");
            }
            StringTokenizer st = new StringTokenizer(line);
            // For a status line like "HTTP/1.0 200 OK", the second token "200" is the status code.
            // Any status other than 200 fails with code 52.
            st.nextToken();
            String code = st.nextToken();
            try {
                if ((Integer.parseInt(code)) != 200) {
                    throw new IOException("HTTP Response: " + line + " (" + url
                            + ")");
                }
            }
            catch (NumberFormatException e) {
                // A status code that is not a number is rethrown as an unchecked
                // NumberFormatException with the URL added, not as a FilestoreException.
                throw new NumberFormatException(
                        "first line of HTTP response (" + url + "): " + line);
            }
            // Response header lines are read up to the blank line, and lines without a colon are
            // skipped. X-Store-Response is checked here, so a store error can surface before any
            // body is read.
            while (line != null
                    && !(line.equals(""))) {
                line = din.readLine();
                if (line == null) {
                    throw new IOException("Bad HTTP Response");
                }

                int colonPos = line.indexOf(":");
                if (colonPos == -1) {
                    continue;
                }

                String key = line.substring(0, colonPos).trim();
                String value = line.substring(colonPos + 1).trim();
                if (key.equals("X-Store-Response")) {
                    checkResultCode(value);
                }

            }

            // The stream returned is positioned at the start of the body, which begins with the
            // store's own key=value header.
            ok = true;
            return din;
        }
        catch (FilestoreException e) {
            throw e;
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
        finally {
            if (!ok && s != null) {
                try {
                    s.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Wrap both components of an HTTP post request including the header.
     * A socket wrapped in a DataInputStream is returned and used to read the
     * contents of the method resource that was retrieved. 
     * 
     * @param command The command to upload the file.
     * @param query The query string for the post.
     * @param data The InputStream whose contents are to be uploaded.
     * @param length The length (in bytes) of the data to be uploaded.
     * @return A socket wrapped in a DataInputStream
     * @throws FilestoreException If there is an error.
     */
    protected InputStream doPost(String command, String query, InputStream data, long length) throws FilestoreException {
        return doPost(command, query, data, length, null, null);
    }

    /**
     * Wrap both components of an HTTP post request including the header.
     * A socket wrapped in a DataInputStream is returned and used to read the
     * contents of the method resource that was retrieved. 
     * 
     * @param command The command to upload the file.
     * @param query The query string for the post.
     * @param data The InputStream whose contents are to be uploaded.
     * @param length The length (in bytes) of the data to be uploaded.
     * @param extraHeaders Optional extra http headers or null for none. The data must already be properly encoded.
     * @param progress The optional progress tracker to use or null for no progress.
     * @return A socket wrapped in a DataInputStream.
     * @throws FilestoreException If there is an error.
     */
    protected InputStream doPost(String command, String query, InputStream data, long length, String extraHeaders, ProgressTracker progress)
            throws FilestoreException {
        Socket s = null;
        boolean ok = false;
        try {
            URL url = new URL(
                    getBaseURL()
                    + "/"
                    + command
                    + (query == null ? "?.ver=1.0" : "?.ver=1.0&" + query)
            );
            System.out.println("RemoteFilestore: " + url);
            String host = url.getHost();
            s = openSocket(url);

            OutputStream out = s.getOutputStream();
            out.write(("POST " + url.getFile() + " HTTP/1.0\r\n").getBytes());
            out.write(("Host: " + host + "\r\n").getBytes());
            out.write(("User-Agent: " + getUserAgent() + "\r\n").getBytes());
            out.write(("Cookie: " + Util.getCookies() + "\r\n").getBytes());
            out.write(("X-Domain: " + FilestoreFactory.getCurrentWebSite().getSiteCode() + "\r\n").getBytes());
            // Content-Length is the length argument, and the copy loop below sends exactly that
            // many bytes.
            out.write(("Content-Length: " + length + "\r\n").getBytes());

            if (extraHeaders != null) {
                // extraHeaders is written as raw bytes just before the terminating CRLF, so every
                // header in it must already end with "\r\n".
                out.write(extraHeaders.getBytes());
            }

            out.write('\r');
            out.write('\n');

            // The body is copied in 128-byte chunks, and the progress tracker is updated after
            // each chunk.
            byte buffer[] = new byte[128];
            long count = 0, size = length;
            if (progress != null) {
                progress.setMaximum((int) length);
            }
            try {
                while (count < size) {
                    int bytes = data.read(buffer);
                    if (bytes == -1) {
                        throw new IOException("Unexpected end of data");
                    }
                    out.write(buffer, 0, bytes);
                    count += bytes;
                    if (progress != null) {
                        progress.setCurrentValue((int) count);
                    }
                }
            }
            catch (java.io.IOException e) {
                // An IOException whose message contains "Socket closed" is only printed, and the
                // response is still read. Any other IOException ends the post with code 52.
                if (e.getMessage().indexOf("Socket closed") == -1) {
                    throw e;
                }
                else {
                    e.printStackTrace();
                }
            }

            InputStream in = s.getInputStream();

            DataInputStream din = new DataInputStream(in);
            String line = din.readLine();
            if (line == null) {
                throw new IOException("Bad HTTP Response");
            }
            StringTokenizer st = new StringTokenizer(line);
            st.nextToken();
            String code = st.nextToken();
            if ((Integer.parseInt(code)) != 200) {
                throw new IOException("HTTP Response: " + line + " (" + url
                        + ")");
            }
            // The HTTP response headers are discarded without looking at X-Store-Response. The
            // store's result comes from the body header, which callers check.
            while (line != null
                    && !(line.equals(""))
            ) {
                line = din.readLine();
            }

            // Only close the InputStream.  This will cause
            // the socket to be closed AND read, if necessary.
            ok = true;
            return din;
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
        finally {
            if (!ok && s != null) {
                try {
                    s.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * URLEncode a string.
     * 
     * @param raw Raw string to encode.
     * @return Encoded string.
     */
    private static String escape(String raw) {
        StringBuffer result = new StringBuffer(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Spaces and control characters, chars above 0x7f, ':', '%', '+' and the signs that
            // split a query ('&', '=', '#', '?') become "%" plus two hex digits.
            // Character.forDigit gives lowercase, so "a b:c" becomes "a%20b%3ac".
            if (c <= 0x20 || c > 0x7f || c == ':' || c == '%' || c == '+'
                || c == '&' || c == '=' || c == '#' || c == '?') {
                result.append('%');
                result.append(Character.forDigit(0x0f & (c >> 4), 16));
                result.append(Character.forDigit(0x0f & c, 16));
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        // Properties are fetched once and cached. The cache is cleared by flushCache() and by a
        // failed re-sign-in, and the next call then asks the server again.
        if (properties == null) {
            FilestoreFactory.WebSite oldWebSite = FilestoreFactory.getCurrentWebSite();
            // doGet sends the current site code in X-Domain, so a placeholder site is made current
            // for the init request. The real site is chosen from the response below.
            FilestoreFactory.setCurrentWebSite(new FilestoreFactory.WebSite("us", "error"));
            InputStream in = null;
            try {
                in = doGet("init", ".path=" + escape(path.toString()));
                properties = getHeader(in);
            }
            catch (FilestoreException e) {
                FilestoreFactory.setCurrentWebSite(oldWebSite);
                // Clearing the cookies when the header check fails means a later sign-in starts
                // with no stale session.
                if (in != null) {
                    Util.setCookies(null);
                }
                throw e;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
            System.out.println(properties);
            /* Filter out file attribs from property list. */
            properties.remove("RESULT");
            properties.remove("VER");

            Set webSites = new HashSet();
            boolean found = false;
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();

                String key = (String) e.getKey();
                if (!key.startsWith("GEO.SC.INFO.")) {
                    continue;
                }

                // A key "GEO.SC.INFO.<code>" defines one site. The value is split on '|' with
                // limit -1, so trailing empty fields are kept; for example "a|b,c|" gives ["a",
                // "b,c", ""].
                String siteCode = key.substring("GEO.SC.INFO.".length());
                String tokens[] = ((String) e.getValue()).split("\\|", -1);
                Set allowedActions = new HashSet(Arrays.asList(tokens[1].split(",")));
                FilestoreFactory.WebSite webSite = new FilestoreFactory.WebSite(siteCode, tokens[0], tokens);
                webSites.add(webSite);
                // A site whose code matches the one current before init stays current.
                if (siteCode.equals(oldWebSite.getSiteCode())) {
                    found = true;
                    FilestoreFactory.setCurrentWebSite(webSite);
                }
            }
            // With no match, the first site from the HashSet becomes current. HashSet order is
            // unspecified, so which site that is cannot be relied on.
            if (!found) {
                for (Iterator j = webSites.iterator(); j.hasNext();) {
                    FilestoreFactory.setCurrentWebSite((FilestoreFactory.WebSite) j.next());
                    break;
                }
            }
            // When the server lists no sites, a single "us" site is made from the URLPREFIX
            // property. That property is null if the server did not send it.
            if (webSites.isEmpty()) {
                FilestoreFactory.WebSite webSite = new FilestoreFactory.WebSite("us", properties.get("URLPREFIX"));
                webSites.add(webSite);
                FilestoreFactory.setCurrentWebSite(webSite);
            }
            FilestoreFactory.setAvailableWebSites(webSites);
        }


        return properties;
    }

    /**
     * Handles an expired cookie (result code 32) by re-running init(); if that fails,
     * asks the user to sign in again.
     *
     * @param e The exception to examine.
     * @return true if the user signed in again and the operation can be retried.
     */
    private boolean cookieExpiredResignin(FilestoreException e) {
        // The lock is on the class, so only one thread at a time re-runs init or shows the sign-in
        // dialog.
        synchronized (RemoteFilestore.class)
        {
            // Only result code 32 triggers re-sign-in; every other code returns false at once.
            if (e.getResultCode() == ServerFile.RESULT_UNAUTHENTICATED) {
                try {
                    System.err.println("** cookieExpiredResignin");
                    System.err.println("** running init()");
                    new ServerFile("@" + getName() + ":/").init();
                    System.err.println("** survived init()");
                }
                catch (FilestoreException ex) {
                    System.err.println("** failed init()");
                    // Clearing the cached properties and cookies forces the next init() to go back
                    // to the server.
                    properties = null;
                    Util.setCookies(null);
                    if (JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("signin.expired"), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                        System.err.println("** checkSignIn");
                        // true is returned only when the user pressed OK and the new sign-in
                        // succeeded. Callers retry only then, so each retry needs another sign-in
                        // by the user.
                        return PublishContext.createGeoCitiesContext().checkSignIn(false);

                    }
                }
            }
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public InputStream read(ServerFile path) throws FilestoreException {
        InputStream in = doGet("read", ".path=" + escape(path.toString()));
        try {
            /* Read and discard header info, then return file contents. */
            getHeader(in);
            return in;
        }
        catch (FilestoreException e) {
            try {
                in.close();
            }
            catch (IOException ex) {
            }
            if (cookieExpiredResignin(e)) {
                return read(path);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Checks whether the specified filename (or part of a filename) is valid.
     * Doesn't do anything yet.
     *
     * @param filename The filename or part of a filename to be check for validity.
     * @throws FilestoreException If the specified filename is not valid.
     */
    protected void checkFilename(String filename) throws FilestoreException {
        // Doesn't do anything yet.
    }

    /**
     * {@inheritDoc}
     */
    public void write(ServerFile path, InputStream data, long length, boolean nc, ProgressTracker progress) throws FilestoreException {
        checkFilename(path.getLocalPath());
        try {
            // checkHeader closes the response stream, which also closes the socket.
            checkHeader(doPost("write", ".path=" + escape(path.toString()) + "&.nc=" + booleanToString(nc), data, length, null, progress));
        }
        catch (FilestoreException e) {
            // The exception is always rethrown, even after a successful re-sign-in; by then doPost
            // has already read the data stream.
            cookieExpiredResignin(e);
            throw e;
        }
    }

    /**
     * Parsed a line of the list-command result.
     * 
     * @param line The line to be parsed.
     * @param parent The parent directory of the file being parsed (or in the case when getting file info, the file itself).
     * @return The parsed line.
     * @throws FilestoreException If there is a problem parsing the line.
     */
    private ServerFile parseListLine(String line, ServerFile parent) throws FilestoreException {
        // A list line is the local name, a field separator (char 1) and a one-letter type,
        // optionally followed by key/value pairs, each pair led by char 1 and split by char 2. For
        // example "a.html\1f\1size\2120" gives name "a.html", type "f" and info {size=120}.
        int delimiter = line.indexOf(1);
        String localName = line.substring(0, delimiter);
        String typecode;
        int delimiter2 = line.indexOf(1, delimiter + 1);
        if (delimiter2 == -1) {
            typecode = line.substring(delimiter + 1);
        }
        else {
            typecode = line.substring(delimiter + 1, delimiter2);
        }

        int i;
        // Type letters map to ServerFile type codes: "f" is 1, "d" is 2 and "l" is 3. Any other
        // letter fails the whole listing with code 52.
        if (typecode.equals("f")) {
            i = 1;
        }
        else if (typecode.equals("d")) {
            i = 2;
        }
        else if (typecode.equals("l")) {
            i = 3;
        }
        else {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "Unrecognized file type: " + typecode);
        }

        Map info = new HashMap();

        // The loop stops when there is no further separator or when the separator is the last
        // character, so a line ending in a bare char 1 adds no empty attribute. Each pass looks
        // for char 2 after the current separator and then for the next char 1 after that.
        while (delimiter2 != -1 && delimiter2 != line.length() - 1) {
            delimiter = line.indexOf(2, delimiter2);
            String key = line.substring(delimiter2 + 1, delimiter);
            delimiter2 = line.indexOf(1, delimiter);
            String value;
            if (delimiter2 == -1) {
                value = line.substring(delimiter + 1);
            }
            else {
                value = line.substring(delimiter + 1, delimiter2);
            }
            info.put(key, value);
        }

        return new ServerFile(localName, parent.getFilestoreName(), parent.getUserId(), parent.getLocalPath(), i, info);
    }

    /**
     * Creates a code from the specified attributes.
     * 
     * @param requestedAttributes The set of attributes to generate the code from; note that this can be null (ie nothing is selected).
     * @return The generated code.
     */
    private String attr(Set<String> requestedAttributes) {
        // Each requested name becomes "&.name=y"; for example {size} gives "&.size=y". null gives
        // "", so no attributes are requested.
        if (requestedAttributes == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();

        for (Iterator i = requestedAttributes.iterator(); i.hasNext();) {
            result.append("&.");
            result.append(i.next());
            result.append("=y");
        }
        return result.toString();
    }

    /**
     * Creates a code from the specified attributes.
     * 
     * @param attributes The map of attributes to generate the code from.
     * @return The generated code.
     */
    private String attr(Map<String, String> attributes) {
        // Each entry becomes "&key=value", with the key and value appended without escape(). For
        // example {".perm"="r"} gives "&.perm=r".
        StringBuffer result = new StringBuffer();
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            result.append('&');
            result.append((String) e.getKey());
            result.append('=');
            result.append((String) e.getValue());
        }
        return result.toString();
    }

    /**
     * Returns a list of filestore-specific filestore parameters to be passed when listing files.
     *
     * @return A list of Filestore-specific filestore parameters; never null.
     */
    public String getFilestoreParameters() {
        // This string is appended directly to list and get_attrib queries; here it adds nothing.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    public ServerFile[] list(ServerFile path, boolean recur, Set<String> requestedAttributes) throws FilestoreException {
        // getFilestoreParameters() and attr() are appended as given, so a non-empty filestore
        // parameter string must start with '&'.
        InputStream in = doGet("list", ".path=" + escape(path.toString()) + "&.recur=" + booleanToString(recur) + getFilestoreParameters() + attr(requestedAttributes));
        try {
            getHeader(in);

            List files = new ArrayList();
            DataInputStream data = new DataInputStream(in);
            String line;
            // Each line after the store header is one entry, parsed with the listed path as its
            // parent.
            while ((line = data.readLine()) != null) {
                files.add(
                    parseListLine(line, /* parent */path)
                );
            }

            return (ServerFile[]) files.toArray(new ServerFile[files.size()]);
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                return list(path, recur, requestedAttributes);
            }
            else {
                throw e;
            }
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
        finally {
            // The stream is closed on every exit, including before a retry's result is returned.
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void set_attrib(ServerFile path, Map<String, String> attributes) throws FilestoreException {
        try {
            checkHeader(doGet("set_attrib", ".path=" + escape(path.toString()) + attr(attributes)));
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                set_attrib(path, attributes);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> get_attrib(ServerFile path, Set<String> requestedAttributes) throws FilestoreException {
        InputStream in = doGet("get_attrib", ".path=" + escape(path.toString()) + attr(requestedAttributes) + getFilestoreParameters());
        try {
            getHeader(in);
        }
        catch (FilestoreException e) {
            try {
                in.close();
            }
            catch (IOException ex) {
            }
            if (cookieExpiredResignin(e)) {
                return get_attrib(path, requestedAttributes);
            }
            else {
                throw e;
            }
        }

        try {
            DataInputStream data = new DataInputStream(in);
            String line = data.readLine();

            // The single line describes the file itself, so it is parsed against the file's
            // parent, or against the file itself when it has no parent.
            ServerFile parent = path.getParent();
            if (parent == null) {
                parent = path;
            }

            ServerFile file = parseListLine(line, parent);
            Map result = file.getAttributes();
            if (result == null) {
                result = new HashMap();
            }
            // The type code is added under "{TYPE}" alongside the server's attributes.
            result.put(
                "{TYPE}",
                file.getTypeCode()
            );
            return result;
        }
        catch (FilestoreException e) {
            throw e;
        }
        catch (IOException e) {
            throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, e.toString());
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void delete(ServerFile path, boolean recur) throws FilestoreException {
        try {
            checkHeader(doGet("delete", ".path=" + escape(path.toString() + "&.recur=" + booleanToString(recur))));
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                delete(path, recur);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mkdir(ServerFile path) throws FilestoreException {
        checkFilename(path.getLocalPath());
        try {
            checkHeader(doGet("mkdir", ".path=" + escape(path.toString())));
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                mkdir(path);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mklink(ServerFile path, ServerFile destpath) throws FilestoreException {
        checkFilename(path.getLocalPath());
        try {
            checkHeader(doGet("mklink", ".path=" + escape(path.toString()) + "&.destpath=" + escape(destpath.toString())));
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                mklink(path, destpath);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void copy(ServerFile path, ServerFile destpath, boolean recur, boolean nc) throws FilestoreException {
        checkFilename(destpath.getLocalPath());
        try {
            checkHeader(doGet("copy", ".path=" + escape(path.toString()) + "&.destpath=" + escape(destpath.toString()) + "&.recur=" + booleanToString(recur) + "&.nc=" + booleanToString(nc)));
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                copy(path, destpath, recur, nc);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void move(ServerFile path, ServerFile destpath, boolean recur, boolean nc) throws FilestoreException {
        checkFilename(destpath.getLocalPath());
        try {
            checkHeader(doGet("move", ".path=" + escape(path.toString()) + "&.destpath=" + escape(destpath.toString()) + "&.recur=" + booleanToString(recur) + "&.nc=" + booleanToString(nc)));
        }
        catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                move(path, destpath, recur, nc);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Empties the cache.
     */
    public void flushCache() {
        // The next init() asks the server again and resets the current and available sites.
        properties = null;
    }

}
