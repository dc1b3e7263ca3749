package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SoftCache;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.WeakCache;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A reference to a file on a remote server.  Note that this does <i>not</i>
 * provide direct access to bits or information about a file on the server; 
 * rather, it provides a tangible representation of the file's location.
 */
public final class ServerFile implements Cloneable {
	/**
	 * TYPE_UNKNOWN means attributes have not been fetched yet. getAttributes keeps refetching
	 * while the type stays unknown, including when the filestore reports a type code not listed
	 * here.
	 */
	static final int			TYPE_UNKNOWN			= 0;
	public static final int 	TYPE_FILE				= 1;
	public static final int 	TYPE_DIRECTORY			= 2;
	public static final int 	TYPE_LINK				= 3;

	/**
	 * Result codes are grouped by range: 10s for success, 30s for client errors, 50s for internal
	 * errors, and 99 on its own.
	 */
	public static final int		RESULT_SUCCESS									= 10;
	public static final int 	RESULT_PARTIAL_SUCCESS							= 11;
	public static final int 	RESULT_SUCCESS_WARNING							= 12;
	public static final int 	RESULT_CLIENT_ERROR								= 30;
	public static final int 	RESULT_UNAUTHENTICATED							= RESULT_CLIENT_ERROR + 2;
	public static final int 	RESULT_PERMISSION_DENIED						= RESULT_CLIENT_ERROR + 3;
	public static final int 	RESULT_NOT_FOUND								= RESULT_CLIENT_ERROR + 4;
	public static final int 	RESULT_DISK_FULL								= RESULT_CLIENT_ERROR + 5;
	public static final int 	RESULT_NOT_EMPTY								= RESULT_CLIENT_ERROR + 6;
	public static final int 	RESULT_WRONG_FILE_TYPE							= RESULT_CLIENT_ERROR + 7;
	public static final int 	RESULT_FILE_EXISTS								= RESULT_CLIENT_ERROR + 8;
	public static final int 	RESULT_BAD_FILE_NAME							= RESULT_CLIENT_ERROR + 9;
	public static final int 	RESULT_LOGIN_EXPIRED							= RESULT_CLIENT_ERROR + 10;
	public static final int 	RESULT_NO_SUCH_USER								= RESULT_CLIENT_ERROR + 11;
	public static final int 	RESULT_NO_SUCH_FILESTORE						= RESULT_CLIENT_ERROR + 12;

	public static final int 	RESULT_INTERNAL_ERROR							= 50;
	public static final int 	RESULT_NOT_IMPLEMENTED							= RESULT_INTERNAL_ERROR + 1;
	public static final int 	RESULT_REMOTE_ERROR								= RESULT_INTERNAL_ERROR + 2;

	public static final int		RESULT_UPGRADE_REQUIRED			= 99;

	public static final String ATTRIBUTE_DATE				= "date";
	public static final String ATTRIBUTE_SIZE				= "size";
	public static final String ATTRIBUTE_PB_FTYPE			= "pb_ftype";
	static final String ATTRIBUTE_ALTNAME			= "altname";
	/**
	 * A filestore's get_attrib must return this pseudo-attribute holding one of the TYPECODE
	 * values. refreshAttributes turns it into the type field and strips it from the map.
	 */
	static final String ATTRIBUTE_TYPECODE			= "{TYPE}";

	static final String TYPECODE_FILE				= "f";
	static final String TYPECODE_DIRECTORY			= "d";
	static final String TYPECODE_LINK				= "l";
	static final String TYPECODE_UNKNOWN			= "<Unknown>";

	// TODO: these should be specified in Filestore
	public static final String KEY_MEMBERNAME		= "MEMBERNAME";
	public static final String KEY_EMAIL			= "EMAIL";
	public static final String KEY_USAGE			= "USAGE";
	public static final String KEY_QUOTA			= "QUOTA";
	public static final String KEY_MOVED_IN			= "MOVED_IN";
	public	static final String KEY_URLPREFIX		= "URLPREFIX";

	/**
	 * Key holding the result code of a server response.
	 */  
	static final String KEY_RESULT					= "RESULT";

	static final String KEY_ALTNAME					= "ALTNAME";

	/*====================================================
	 * Commands
	 *======================================================*/
	public static final int COMMAND_READ = 1;
	public static final int COMMAND_WRITE = 2;
	public static final int COMMAND_LIST = 3;
	public static final int COMMAND_READ_IMAGE = 4;

	/**
	 * All three caches are keyed by ServerFile, which compares by path string, so any instance
	 * with the same path hits the same entry. Images under MAX_CACHEABLE_IMAGE_SIZE go to
	 * imageCache and larger ones to largeImageCache.
	 */
	static SoftCache<ServerFile, Image>		imageCache			= new SoftCache(20);
	static SoftCache<ServerFile, Dimension>	imageSizeCache		= new SoftCache();
	static WeakCache<ServerFile, Image>		largeImageCache		= new WeakCache();

	/**
	 * Sentinel stored in imageCache after a failed load. It is compared by identity, so it must
	 * never be handed out as a real image.
	 */
	static Image FAILED = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	/**
	 * This is a pixel count, not a byte count. 700x700 = 490000 is kept in imageCache, while
	 * 800x800 = 640000 goes to largeImageCache.
	 */
	private static final int MAX_CACHEABLE_IMAGE_SIZE = 500000;

	/**
	 * Loaded lazily through classForName. It also serves as a monitor, so ImageIO calls from
	 * getImage and getImageSize never overlap.
	 */
	static Class imageIOClass;

	private String path;
	private String userId;
	private String filestoreName;
	private String localPath;
	Map<String, String> attributes;
	int type;

	/**
	 * Create a server file reference from the given path.  
	 * @param path the path of the server file to reference, e.g.
	 * <code>myuser@geocities:/somefile.txt</code> (to refer to a file on a
	 * geocities account managed by user <code>myuser</code>).
	 * @throws FilestoreException if the form of the given path is invalid.
	 */
	public ServerFile(String path) throws FilestoreException {
		this(path, null, null, null);
	}

	/**
	 * Create a server file reference from the given path.
	 * @param path the path of the server file to reference.
	 * @param defaultFilestore the default filestore with which to reference
	 * this file <b>if the given path does not include a filestore reference</b>.
	 * @throws FilestoreException if the form of the given path is invalid. 
	 */
	public ServerFile(String path, String defaultFilestore) throws FilestoreException {
		this(path, defaultFilestore, null, null);
	}

	/**
	 * Create a server file reference from the given path.
	 * @param path the path of the server file to reference.
	 * @param defaultFilestore the default filestore with which to reference
	 * this file <b>if the given path does not include a filestore reference</b>.
	 * @param defaultUserId the userid to associate with this file if the
	 * given path does not include one
	 * @throws FilestoreException if the form of the given path is invalid. 
	 */
	public ServerFile(String path, String defaultFilestore, String defaultUserId) throws FilestoreException {
		this(path, defaultFilestore, defaultUserId, null);
	}

	/**
	 * Resolves path against parent and inherits its filestore, user id and local path. A path
	 * containing ':' supplies its own instead. The leading-slash check can only run after the
	 * delegating constructor, so an absolute path is fully parsed before it is rejected.
	 */
	public ServerFile(ServerFile parent, String path) throws FilestoreException {
		this(path, parent.getFilestoreName(), parent.getUserId(), parent.getLocalPath());
		if (path.startsWith("/"))
		{
			throw new IllegalArgumentException("Relative paths may not begin with a '/' (" + parent + ", " + path + ")");
		}
	}

	ServerFile(String path, String defaultFilestore, String defaultUserId, String parentPath) throws FilestoreException {
		this(path, defaultFilestore, defaultUserId, parentPath, TYPE_UNKNOWN, null);
	}

	/**
	 * Accepted forms are 'user@store:/path', 'user:/path' (store from defaultFilestore), and
	 * '/path' or a relative path resolved against parentPath. For example, 'me@local:/foo/bar'
	 * gives userId 'me', filestoreName 'local' and localPath '/foo/bar'. Only the first ':'
	 * splits, so later colons stay in the local path.
	 */
	ServerFile(String path, String defaultFilestore, String defaultUserId, String parentPath, int type, Map<String, String> attributes) throws FilestoreException {
		int colonPos = path.indexOf(":");

		if (colonPos == -1)
		{
			// no user id or filestore given
			localPath = path;
		}
		else
		{
			// figure out whether there's a userid
			localPath = path.substring(colonPos + 1);
			int atPos = path.substring(0, colonPos).indexOf("@");
			if (atPos == -1)
			{
				// no '@', so everything before the ':' is the user id
				userId = path.substring(0, colonPos);
			}
			else
			{
				// user id before the '@', filestore name between the '@' and the ':'
				userId = path.substring(0, atPos);
				filestoreName = path.substring(atPos + 1, colonPos);
			}
		}

		// An empty local path, as in 'me@local:', refers to the parent itself.
		if (localPath.length() == 0 && parentPath != null)
		{
			localPath = parentPath;
		}

		// requirement: at this point, userId set to null indicates we'll use the default
		if (userId == null)
		{
			userId = defaultUserId;
		}

		if (filestoreName == null)
		{
			filestoreName = defaultFilestore;
			if (filestoreName == null)
			{
				throw new IllegalArgumentException("No filestore specified & defaultFilestore == null (path = '" + path + "')");
			}
		}

		// if it's not a url, should fix doubleslashes
		if (localPath.indexOf("://") == -1)
		{
			localPath = Util.changestr("//", localPath, "/");
		}

		// A relative path needs a parent. Root is special-cased so that 'x' under '/' becomes '/x'
		// rather than '//x'; under '/a' it becomes '/a/x'.
		if (!localPath.startsWith("/"))
		{
			if (parentPath == null)
			{
				throw new FilestoreException(RESULT_BAD_FILE_NAME, "Path must begin with a '/' (" + localPath + ")");
			}
			localPath = (parentPath.equals("/") ? "" : parentPath) + '/' + localPath;
		}

		// The canonical form always contains '@' and ':', e.g. '@local:/x' when there is no user
		// id. equals, hashCode, the cache keys and getLock all rely on this string. Re-parsing it,
		// as getParent does, yields an empty user id rather than null.
		this.path = (userId == null ? "" : userId) + '@' + filestoreName + ':' + localPath;

		this.type = type;
		// Once the type is known, getAttributes skips the fetch and reads this map directly, so a
		// known type requires a map.
		if (type != TYPE_UNKNOWN && attributes == null)
		{
			throw new NullPointerException("Attributes may not be null if type is known");
		}
		this.attributes = attributes;

		if (getPath().indexOf("FIXME") != -1)
		{
			throw new InternalError("FIXME in path");
		}
	}

	/**
	 * Get the path that refers to this file. 
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Get the portion of the path indicating where in the filestore
	 * this file is located.  For example, if the path is
	 * <code>me@local:/foo/subfolder/bar</code>, only
	 * <code>/foo/subfolder/bar</code> will be returned.
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * This is the path as the filestore sees it: 'me:/foo' with a user id, '/foo' without. The
	 * filestore name is dropped.
	 */
	String getFilestoreRelativePath() {
		if (userId == null)
		{
			return localPath;
		}
		return userId + ":" + localPath;
	}

	/**
	 * Get the short name for this file.  For example, if the
	 * path is <code>me@local:/foo/bar</code>, this will return
	 * <code>"bar"</code>.
	 */
	public String getName() {
		// Root '/' yields an empty name.
		return localPath.substring(localPath.lastIndexOf("/") + 1);
	}

	/**
	 * Get the short name for this file without its extension.
	 */
	public String getSimpleName() {
		String name = getName();

		// Only the last extension is removed: 'a.b.txt' gives 'a.b', and '.profile' gives an empty
		// string.
		if (name.indexOf(".") != -1)
		{
			name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	/**
	 * Get the parent of this file.  Note that this does <u>not</u>
	 * guarantee that the parent exists or is remotely accessible; 
	 * it simply gets the path of the parent.
	 * @return the parent .  This will be <code>null</code> if
	 * this file is <code>/</code>.
	 */
	public ServerFile getParent() {
		// A one-character local path can only be '/', because the constructor guarantees a leading
		// slash.
		if (localPath.length() == 1)
		{
			return null;
		}

		try
		{
			// A last slash beyond position 1 means the parent is not root, so '/a/b' gives '/a'.
			// Otherwise the slash is kept, so '/a' gives '/'. The parent is rebuilt from the full
			// path, so user and filestore carry over.
			if (getLocalPath().lastIndexOf("/") > 1)
			{
				return new ServerFile(getPath().substring(0, getPath().lastIndexOf("/")));
			}
			else
			{
				return new ServerFile(getPath().substring(0, getPath().lastIndexOf("/") + 1));
			}
		}
		catch (FilestoreException e)
		{
			// The prefix always ends in a local path starting with '/', so parsing it cannot fail
			// here.
			throw new InternalError(e.toString());
		}
	}


	/**
	 * Get the user associated with this file.
	 * @return the userid, or <code>null</code> if there is none. 
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Get the filestore associated with this file.
	 * @return the filestore name, e.g. <code>"local"</code>,
	 * <code>"geocities"</code> or <code>"url"</code>. 
	 */
	public String getFilestoreName() {
		return filestoreName;
	}

	/**
	 * Get the filestore associated with this path.
	 */
	Filestore getFilestore() throws FilestoreException {
		return FilestoreFactory.getFilestore(getUserId(), getFilestoreName());
	}

	/**
	 * Synchronously read the contents of this path as a stream.
	 * @return the input stream from which data may be read.
	 */
	public InputStream getInputStream() throws FilestoreException {
		return getFilestore().read(this);
	}

	/**
	 * Retrieve the contents of this path asynchronously.
	 * @param callback the callback to invoke when the read is complete.
	 * The given callback will be provided with the results of the action,
	 * consisting of a result code and a result message.
	 */
	public void getInputStream(ServerFileListener callback) {
		ServerFileManager.read(this, callback);
	}

	/**
	 * The path is interned so that every instance with the same path shares one monitor. Any other
	 * code that synchronizes on an equal interned string shares it too.
	 */
	Object getLock() {
		return getPath().intern();
	}

	/**
	 * Filestores are flushed first. If looking one up fails, the remaining filestores and the
	 * image caches are left as they are. largeImageCache is not cleared here.
	 */
	public static void flushCaches() {
		try {
			FilestoreFactory.getFilestore(null, "local").flushCache();
			FilestoreFactory.getFilestore(null, "geocities").flushCache();
			FilestoreFactory.getFilestore(null, "url").flushCache();
			imageCache.clear();
			imageSizeCache.clear();
		}
		catch (FilestoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the imageCache entry is touched; the cached size stays.
	 */
	public void removeFromCache() {
		synchronized(getLock()) {
			imageCache.put(this, null);
		}
	}

	/**
	 * A cached failure also counts as cached, while an image held only in largeImageCache does
	 * not.
	 */
	public boolean imageIsCached() {
		return (imageCache.get(this) != null);
	}

	/**
	 * Get the dimensions of the image at this location.
	 */
	public Dimension getImageSize() throws FilestoreException {
		Dimension result;

		synchronized(getLock()) {
			result = imageSizeCache.get(this);
			if (result != null)
				return result;
			
			ImageInputStream in = null;
			InputStream raw = null;

			try {
				Class ioClass;
				// This lazy load is unsynchronized, so two threads may both call classForName;
				// they get the same Class either way.
				if (imageIOClass == null) {
					ioClass = classForName("javax.imageio.ImageIO");
					imageIOClass = ioClass;
				}
				else {
					ioClass = imageIOClass;
				}
				synchronized(ioClass) {
					raw = getInputStream();
					in = ImageIO.createImageInputStream(raw);
					for (Iterator readers = ImageIO.getImageReaders(in); readers.hasNext();) {
						ImageReader reader = (ImageReader) readers.next();
						reader.setInput(in);
						result = new Dimension(reader.getWidth(0), reader.getHeight(0));
						imageSizeCache.put(this, result);
						break;
					}
				}
			}
			catch (Exception e) {
				throw new FilestoreException(RESULT_NOT_FOUND, e.toString());
			}
			finally {
				try {
					if (in != null)
						in.close();
				}
				catch (IOException e) {} // swallow
				try {
					if (raw != null)
						raw.close();
				}
				catch (IOException e) {} // swallow
			}
		}
		
		return result;
	}


	/**
	 * Get the image at this object's location.
	 * Note that the JDK documentation doesn't mention it,
	 * but the returned image may have
	 * a width/height of less than zero, indicating that
	 * the image is not complete.
	 */
	public Image getImage() throws FilestoreException {
		synchronized (getLock()) {
			Image img = imageCache.get(this);
			if (img == null)
				img = largeImageCache.get(this);

			if (img == FAILED) {
				return null;
			}

			if (img == null) {
				try {
					URL url = getURL();
					if (url == null)
						return null;
					else {
						String name = url.toString().toLowerCase();
						if (name.endsWith(".gif")) { //$NON-NLS-1$
							InputStream in = url.openConnection().getInputStream();
							
							try {
								img = Toolkit.getDefaultToolkit().createImage(Util.readFully(in));
								Util.waitFor(img);
							}
							finally {
								in.close();
							}
						}
						else if (name.matches(".*\\.jp(e|g|eg)")) { //$NON-NLS-1$
							img = Toolkit.getDefaultToolkit().createImage(url);
							Util.waitFor(img);
						}
						else {
							Class ioClass;
							if (imageIOClass == null) {
								ioClass = classForName("javax.imageio.ImageIO");
								imageIOClass = ioClass;
							}
							else {
								ioClass = imageIOClass;
							}
							synchronized(ioClass) {
								img = ImageIO.read(url);
							}
						}
					}
				}
				catch (Exception e) {
					throw new FilestoreException(RESULT_REMOTE_ERROR, this + ": " + e.toString());
				}
				catch (NoClassDefFoundError e) {
					throw new FilestoreException(RESULT_REMOTE_ERROR, this + ": " + e.toString());
				}
				// A failed or incomplete image is remembered as FAILED, so later calls return null
				// without retrying. This call still returns what it got, which may be null or have
				// a negative size.
				if (img == null || img.getWidth(null) < 0 || img.getHeight(null) < 0) {
					imageCache.put(this, FAILED);
				}
				else {
					this.imageSizeCache.put(this, new Dimension(img.getWidth(null), img.getHeight(null)));
					if (img.getWidth(null) * img.getHeight(null) < MAX_CACHEABLE_IMAGE_SIZE) {
						imageCache.put(this, img);
					}
					else {
						largeImageCache.put(this, img);
					}
				}

				System.out.println(imageCache.size() + " images in cache");
			}
			return img;
		}
	}

	/**
	 *  Asynchronously request the image.  This method is to be preferred
	 *  to a synchronous read (if possible) since the object is
	 *  generated and cached by a worker thread (as opposed to the
	 *  scenario where the caller of <code>getImage</code> is a Swing
	 *  component such as a file chooser, which uses
	 *  many images and would otherwise spawn a read in the AWT event
	 *  dispatch thread).
	 */
	public void getImage(ServerFileListener callback) {
		Image img;
		synchronized(getLock()) {
			img = imageCache.get(this);
			if (img == null)
				img = largeImageCache.get(this);

			if (img == null) {
				ServerFileManager.readImage(this, callback);
				return;
			}
			else if (img == FAILED) {
				ServerFileManager.complete(callback, this, COMMAND_READ_IMAGE, RESULT_REMOTE_ERROR, new Exception("cached error"));
				return;
			}
		}

		ServerFileManager.complete(callback, this, COMMAND_READ_IMAGE, RESULT_SUCCESS, img);
	}

	/**
	 * Write the given bytes to this file.  If the file exists already,
	 * overwrite it.
	 * @param bytes the bytes to write to the file.  For example, a
	 * plain text file may be written as
	 * <code>file.write("Hello, world!".getBytes())</code>;
	 */
	public void write(byte[] bytes) throws FilestoreException {
		write(bytes, false);
	}

	/**
	 * Write the given bytes to this file.
	 * @param bytes the bytes to write to the file.  For example, a
	 * plain text file may be written as
	 * <code>file.write("Hello, world!".getBytes())</code>;
	 * @param noclobber flag passed on to the filestore's write
	 */
	public void write(byte[] bytes, boolean noclobber) throws FilestoreException {
		write(bytes, noclobber, null);
	}
	
	/**
	 * Write the given bytes to this file.
	 * @param bytes the bytes to write to the file.  For example, a
	 * plain text file may be written as
	 * <code>file.write("Hello, world!".getBytes())</code>;
	 * @param noclobber flag passed on to the filestore's write
	 * @param progressTracker if non-null, provide feedback regarding the number
	 * of bytes that have been uploaded thus far.
	 */
	public void write(byte[] bytes, boolean noclobber, ProgressTracker progressTracker) throws FilestoreException {
	    // Empty content is rejected before the filestore is contacted. The stream overloads have
	    // no such check.
	    if (bytes.length == 0)
	    {
	        throw new FilestoreException(RESULT_CLIENT_ERROR, "cannot write a zero-byte file");
	    }
	    
	    getFilestore().write(this, new ByteArrayInputStream(bytes), bytes.length, noclobber, progressTracker);
	}

	/**
	 * Asynchronously write data to this file.
	 * @param data the input stream that refers to the data to be saved.
	 * Important caveat (if you're a control freak): the stream won't necessarily
	 * be <code>close()</code>d after being read.
	 */
	public ProgressTracker write(InputStream data, long length, ServerFileListener listener) {
		return ServerFileManager.write(this, data, length, listener);
	}

	/**
	 * Write data to this file.
	 * @param data the input stream that refers to the data to be
	 * saved.  Important caveat (if you care about the state of your stream):
	 * the stream won't necessarily be <code>close()</code>d after being read.
	 */
	public void write(InputStream data, long length) throws FilestoreException {
		write(data, length, false);
	}

	/**
	 * Write data to this file.
	 * @param data the input stream that refers to the data to be
	 * saved.  Important caveat (if you care about the state of your stream):
	 * the stream won't necessarily be <code>close()</code>d after being read.
	 * @param noclobber flag passed on to the filestore's write
	 */
	public void write(InputStream data, long length, boolean noclobber) throws FilestoreException {
		getFilestore().write(this, data, length, noclobber, null);
	}
	
	/**
	 * Write data to this file.
	 * @param data the input stream that refers to the data to be
	 * saved.  Important caveat (if you care about the state of your stream):
	 * the stream won't necessarily be <code>close()</code>d after being read.
	 * @param noclobber flag passed on to the filestore's write
	 */
	public void write(InputStream data, long length, boolean noclobber, ProgressTracker progressTracker) throws FilestoreException {
	    getFilestore().write(this, data, length, noclobber, progressTracker);
	}
	
	/**
	 * Return the files contained by this file.
	 */
	public ServerFile[] list() throws FilestoreException {
		return list(false);
	}

	/**
	 * Asynchronously determine the entries in this file; the callback
	 * is notified when the listing completes.
	 */
	public void list(ServerFileListener callback) {
		ServerFileManager.list(this, callback);
	}

	/**
	 * Return the files contained by this file, optionally
	 * recursively.
	 * @param recursive specifies that a full recursive listing should
	 * be obtained.  This can be quite slow.
	 */
	public ServerFile[] list(boolean recursive) throws FilestoreException {
		return list(recursive, null);
	}

	/**
	 * Return the files contained by this file, optionally
	 * recursively.
	 * @param recursive specifies that a full recursive listing should
	 * be obtained.  This can be quite slow.
	 * @param attributes a filter to find only relevant attributes; if this
	 * is <code>null</code>, all attributes will be retrieved.
	 */
	public ServerFile[] list(boolean recursive, Set attributes) throws FilestoreException {
		return getFilestore().list(this, recursive, attributes);
	}

	/**
	 * Delete this file.
	 */
	public void delete() throws FilestoreException {
		delete(false);
	}

	public void delete(boolean rumRecursively) throws FilestoreException {
		getFilestore().delete(this, rumRecursively);
	}

	/**
	 * Create a directory at this path.
	 */
	public void mkdir() throws FilestoreException {
		getFilestore().mkdir(this);
	}

	public void mklink(ServerFile destpath) throws FilestoreException {
		getFilestore().mklink(this, destpath);
	}

	/**
	 * Copy this file to another location.
	 * @param dest the destination.
	 */
	public void copy(ServerFile dest) throws FilestoreException {
		copy(dest, false, false);
	}

	/**
	 * Copy this file to another location.
	 * @param dest the destination.
	 * @param recursive if this parameter is <code>true</code> and this
	 * is a directory, copy it and its contents recursively.
	 */
	public void copy(ServerFile dest, boolean recursive) throws FilestoreException {
		copy(dest, recursive, false);
	}

	/**
	 * Copy this file to another location.
	 * @param dest the destination.
	 * @param recursive if this parameter is <code>true</code> and this
	 * is a directory, copy it and its contents recursively.
	 * @param noclobber flag passed on to the filestore's copy
	 */
	public void copy(ServerFile dest, boolean recursive, boolean noclobber) throws FilestoreException {
		getFilestore().copy(this, dest, recursive, noclobber);
	}

	/**
	 * Move this file to another location.
	 * @param dest the destination.
	 */
	public void move(ServerFile dest) throws FilestoreException {
		move(dest, false, false);
	}

	/**
	 * Move this file to another location.
	 * @param dest the destination.
	 * @param recursive if this parameter is <code>true</code> and this
	 * is a directory, move it and its contents recursively.
	 */
	public void move(ServerFile dest, boolean recursive) throws FilestoreException {
		move(dest, recursive, false);
	}

	/**
	 * Move this file to another location.
	 * @param dest the destination.
	 * @param recursive if this parameter is <code>true</code> and this
	 * is a directory, move it and its contents recursively.
	 * @param noclobber flag passed on to the filestore's move
	 */
	public void move(ServerFile dest, boolean recursive, boolean noclobber) throws FilestoreException {
		getFilestore().move(this, dest, recursive, noclobber);
	}

	/**
	 * Replaces the cached map wholesale rather than merging, so after a filtered refresh only what
	 * the filestore returned remains. A type code not listed leaves the type unchanged, so a
	 * still-unknown type causes the next getAttributes call to fetch again.
	 */
	private void refreshAttributes(Set attributes) throws FilestoreException {
		// get the props & update
		Map p = getFilestore().get_attrib(this, attributes);
		String type = (String) p.get(ATTRIBUTE_TYPECODE);
		if (type == null) {
			String msg = "'{TYPE}' not defined (attributes=" + p + ", path=" + this + ")!";
			throw new InternalError(msg);
		}

		if (type.equals(TYPECODE_FILE)) {
			this.type = TYPE_FILE;
		}
		else if (type.equals(TYPECODE_DIRECTORY)) {
			this.type = TYPE_DIRECTORY;
		}
		else if (type.equals(TYPECODE_LINK)) {
			this.type = TYPE_LINK;
		}

		// remove the special garbage
		p.remove(ATTRIBUTE_TYPECODE);

		this.attributes = p;
	}

	public void setAttributes(Map props) throws FilestoreException {
		getFilestore().set_attrib(this, props);
	}

	public Map<String, String> getAttributes() throws FilestoreException {
		return getAttributes(null);
	}

	/**
	 * @param attributes a filter to find only relevant attributes; if this is
	 * <code>null</code>, all attributes will be retrieved.
	 */
	public Map<String, String> getAttributes(Set attributes) throws FilestoreException {
		// Fetches when the type is still unknown or when a filter names keys not yet cached. With
		// a known type and no filter, the cached map is returned without contacting the filestore.
		if (type == TYPE_UNKNOWN || (attributes != null && !this.attributes.keySet().containsAll(attributes))) {
			// get the props & update
			this.refreshAttributes(attributes);
		}

		// This method never returns null.
		if (this.attributes == null) {
			System.out.println("attributes null for file " + this + " (type=" + type + ")");
			this.attributes = new HashMap<String, String>();
		}

		return this.attributes;
	}

	/**
	 * Initialize the given file according to its filestore
	 */
	public Map<String, String> init() throws FilestoreException {
        return getFilestore().init(this);
    }

	/**
	 * Existence means the attribute fetch succeeds. Once the type is known no fetch happens, so
	 * exists() keeps returning true for that instance even if the file goes away.
	 */
	void checkExistence() throws FilestoreException {
	    getAttributes();
	}

	public boolean exists() {
	    try {
	        checkExistence();
	        return true;
	    }
	    catch(FilestoreException e) {
	        return false;
	    }
	}
	
	/**
	 * Return the size of this ServerFile.  If possible, use cached values (i.e.
	 * from getAttributes) to get the size. 
	 * 
	 * @return if valid size is retrieved, return that value.
	 * @exception FilestoreException if no valid size value is available.
	 */
	public int getSize() throws FilestoreException {
	    Set attributes = new HashSet();
	    attributes.add(ServerFile.ATTRIBUTE_SIZE);
	    
	    // Any failure becomes RESULT_NOT_IMPLEMENTED, whether the value is missing, non-numeric,
	    // or above 2147483647.
	    try {
	        return Integer.parseInt(getAttributes(attributes).get(ServerFile.ATTRIBUTE_SIZE));
	    }
	    catch (Exception e) {
	        throw new FilestoreException(RESULT_NOT_IMPLEMENTED, "Unable to determine the size of this file");
	    }
	}

	
	/**
	 * Return the date of this ServerFile.  If possible, use cached values (i.e.
	 * from getAttributes) to get the date. 
	 * 
	 * @return if valid date is retrieved, return that value.
	 * @exception FilestoreException if no valid date value is available.
	 */
	public long getDate() throws FilestoreException {
	    Set attributes = new HashSet();
	    attributes.add(ServerFile.ATTRIBUTE_DATE);
	    
	    // The attribute holds seconds, and multiplying by 1000L gives milliseconds in long
	    // arithmetic, e.g. '1000000000' becomes 1000000000000. The value is still parsed as an
	    // int, so larger values fail.
	    try {
	        return Integer.parseInt(getAttributes(attributes).get(ServerFile.ATTRIBUTE_DATE)) * 1000L;
	    }
	    catch (Exception e) {
	        throw new FilestoreException(RESULT_NOT_IMPLEMENTED, "Unable to determine the date of this file");
	    }
	}
	
	/**
	 * Forces an attribute fetch if the type is not yet known.
	 */
	public int getType() throws FilestoreException {
		getAttributes();
		return type;
	}

	public String getTypeCode() throws FilestoreException {
		getAttributes();
		switch (type) {
			case TYPE_FILE:
				return TYPECODE_FILE;
			case TYPE_DIRECTORY:
				return TYPECODE_DIRECTORY;
			case TYPE_LINK:
				return TYPECODE_LINK;
			default:
				return TYPECODE_UNKNOWN;
		}
	}

	public String toString() {
		return this.getPath();
	}
	
	/**
	 * Get the URL pointing to this path.
	 * @return a URL pointing to this resource.  Note that it may not
	 * exist at the given location.  May be <code>null</code> if there
	 * is no such URL form.
	 */
	public URL getURL() throws FilestoreException {
		return getFilestore().getURL(this);
	}

	/**
	 * Keeps accepted entries in their original order; raw must not be null.
	 */
	public static ServerFile[] filter(ServerFile[] raw, ServerFileFilter filter) {
		List result = new ArrayList();
		for (int i = 0; i < raw.length; i++)
			if (filter.accept(raw[i]))
				result.add(raw[i]);
		return (ServerFile []) result.toArray(new ServerFile[result.size()]);
	}

	/**
	 * Identity is the path string alone; type and attributes are ignored, matching equals and the
	 * cache keys.
	 */
	public int hashCode() {
		return getPath().hashCode();
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof ServerFile) {
			ServerFile f = (ServerFile) o;
			return getPath().equals(f.getPath());
		}
		return false;
	}
	
	/**
	 * Guesses the type from a dot anywhere in the whole path. Any such path becomes a file with an
	 * empty attribute map, so no fetch happens. No default filestore is given, so the path must
	 * name one or IllegalArgumentException follows.
	 */
	private static ServerFile createServerFile(String path) throws FilestoreException {
	    return new ServerFile(path, null, null, null, path.indexOf(".") == -1 ? TYPE_UNKNOWN : TYPE_FILE, new HashMap());
	}
	
	/**
	 * FilestoreException is reported and turned into null. IllegalArgumentException from a path
	 * without a filestore still propagates.
	 */
	static ServerFile createSafe(String path) {
	    try {
	        return new ServerFile(path);
	    }
	    catch (FilestoreException e) {
	        Util.reportException(e);
	        return null;
	    }
	}
	
	/**
	 * The attribute map is copied so that edits through the clone's map do not affect the
	 * original.
	 */
	public Object clone() {
	    try {
	        ServerFile result = (ServerFile)super.clone();
	        if (attributes != null) result.attributes = new HashMap(attributes);
	        return result;
	    }
	    catch (CloneNotSupportedException e) {
	        throw new InternalError();
	    }
	}
	
	public static ServerFile wrap(File file) {
	    try {
	        if (file instanceof SiteBuilderFileChooser.VirtualFile) {
	            return ApplicationFrame.getInstance().getActiveSite().getRelativePathAsset(file).getBestPath();
	        }
	        
	        try {
	            file = file.getCanonicalFile();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }
	        return new ServerFile("@local:/" + Util.changestr(File.separator, file.getPath(), "/"));
	    }
	    catch (IOException e) {
	        Util.reportException(e);
	        return null;
	    }
	}
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, keeping the cause, so callers need
	 * not declare it.
	 */
	static Class classForName(String className) {
		try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
	}
}
