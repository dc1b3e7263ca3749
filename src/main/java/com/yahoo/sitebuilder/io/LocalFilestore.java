/*
 * Carries out filestore operations on the local disk: each ServerFile's site-absolute local path
 * becomes a java.io.File by replacing slashes with the platform separator, and the leading slash
 * is dropped where that separator is not '/'. Failures reach callers as FilestoreException
 * carrying a ServerFile result code, not as IO exceptions. The recursive operations are built from
 * the one-level ones. Copy and delete walk the non-recursive list and call themselves for each
 * entry, and copying a file goes through read and write. Move falls back to copy and then delete
 * when a rename fails.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Supports file operations using the local filesystem.
  */
class LocalFilestore extends AbstractFilestore
{	private String name;

	LocalFilestore(String name)
	{ super(name);
	}

	/** Translates a site-absolute path (that is, a path local to the site
	  * with a leading slash) to a File using the platform's separator.
	  */
	private File getFile(ServerFile path)
	{	return new File(Util.changestr("/", path.getLocalPath().substring(File.separatorChar=='/'?0:1), File.separator));
	}

	/**
	 * The local disk needs no setup, so the path is ignored and an empty, mutable map is returned.
	 */
	public Map<String, String> init(ServerFile path) throws FilestoreException
	{	return new HashMap<String, String>();
	}

	public InputStream read(ServerFile path) throws FilestoreException
	{	try
		{	return new FileInputStream(getFile(path));
		} catch (FileNotFoundException e)
		{	if (getFile(path).isDirectory()) throw new FilestoreException(ServerFile.RESULT_WRONG_FILE_TYPE, "Can't read a directory - "+path);
			// FileInputStream reports a directory with FileNotFoundException too, so the directory
			// check just above is what separates the wrong-type code from the not-found code.
			throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "File not found - "+path);
		} catch (IOException e)
		{	if (getFile(path).isDirectory()) throw new FilestoreException(ServerFile.RESULT_WRONG_FILE_TYPE, "Can't read a directory"+path);
			// Any other IO error maps to the internal-error code, with the exception text as the
			// message.
			throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, e.toString());
		}
	}

	/**
	 * Copies at most size bytes of the stream into the file, which is replaced unless noclobber
	 * is set (code 38 if it exists). The stream is not closed.
	 */
	public void write(ServerFile path, InputStream data, long size, boolean noclobber, ProgressTracker progress) throws FilestoreException
	{	File f = getFile(path);
		// The existence check runs before the stream is opened; without noclobber,
		// FileOutputStream truncates any existing file.
		if (noclobber && f.exists()) throw new FilestoreException(ServerFile.RESULT_FILE_EXISTS, "The destination path exists: "+path);
		// The tracker's maximum is the requested byte count, and each chunk below moves its
		// current value to the running total.
		if (progress != null) progress.setMaximum((int)size);
		try
		{	OutputStream out = new FileOutputStream(f);
			try
			{	byte[] buffer = new byte[4096];
				long count = 0;
				// Each read asks only for the bytes still owed, so at most size bytes are copied;
				// for example, size 10000 reads 4096, 4096, then 1808. An early end of stream just
				// ends the loop and leaves a shorter file, with no error.
				for (int n; count < size && (n = data.read(buffer, 0, (int)Math.min(buffer.length, size-count))) != -1; )
				{	out.write(buffer, 0, n);
					count += n;
					if (progress != null) progress.setCurrentValue((int)count);
				}
			} finally
			{	out.close();
			}
		} catch (IOException e)
		{	throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, e.toString());
		}
	}

	/**
	 * A directory is copied only with recur set (code 37 otherwise), into an existing or new
	 * destination directory.
	 */
	public void copy(ServerFile path, ServerFile destpath, boolean recur, boolean noclobber) throws FilestoreException
	{	File f = getFile(path);
		if (f.isDirectory())
		{	if (!recur) throw new FilestoreException(ServerFile.RESULT_WRONG_FILE_TYPE, "Only files may be copied without recursion: "+path);
			// The destination directory is created only when absent, so copying onto an existing
			// directory merges into it; mkdir also needs the destination's parent to exist.
			if (!getFile(destpath).isDirectory()) mkdir(destpath);
			ServerFile[] files = list(path, false, null);
			// Each child keeps its name under destpath and is copied with recursion on, so
			// subdirectories are copied all the way down.
			for (int i=0; i<files.length; i++) copy(files[i], new ServerFile(destpath, files[i].getName()), true, noclobber);
		} else
		{	InputStream in = read(path);
			// The source length, taken up front, is the byte limit; write leaves the stream open,
			// so it is closed here, and close errors are ignored.
			try
			{	write(destpath, in, f.length(), noclobber, null);
			} finally
			{	try { in.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Renames the file or directory; where renaming fails, as across file systems, it is copied
	 * and then deleted.
	 */
	public void move(ServerFile path, ServerFile destpath, boolean recur, boolean noclobber) throws FilestoreException
	{	File f = getFile(path);
		if (!f.exists()) throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "File not found: "+path);
		// Both checks come first because renameTo only returns false and gives no reason.
		if (noclobber && getFile(destpath).exists()) throw new FilestoreException(ServerFile.RESULT_FILE_EXISTS, "The destination path exists: "+destpath);
		// When the rename fails, the source is copied and then deleted with the same recur flag;
		// if the copy throws, the source stays in place.
		if (!f.renameTo(getFile(destpath)))
		{	copy(path, destpath, recur, noclobber);
			delete(path, recur);
		}
	}

	public void mkdir(ServerFile path) throws FilestoreException
	{	File f = getFile(path);
		// Only one level is created: an existing path of any type gives the file-exists code, and
		// a missing parent gives not-found.
		if (f.exists()) throw new FilestoreException(ServerFile.RESULT_FILE_EXISTS, "The destination path exists: "+path);
		if (!f.getParentFile().exists()) throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "Path not found: "+f+" - "+f.getParentFile());
		if (!f.mkdir()) throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, "An unspecified error occurred attempting to create the destination directory: "+path);
	}

	public Map<String, String> get_attrib(ServerFile path, Set<String> requestedAttributes) throws FilestoreException
	{	Map<String, String> result = new HashMap<String, String>();
		File f = getFile(path);
		if (!f.exists()) throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "File not found: "+path);
		boolean isFile = f.isFile();
		// The {TYPE} key is always set: f for a regular file, d for a directory, and l for
		// anything else that exists.
		if (isFile) result.put("{TYPE}", "f");
		else
		if (f.isDirectory()) result.put("{TYPE}", "d");
		else result.put("{TYPE}", "l");
		// A null request returns only the type. For regular files, date is seconds since the epoch
		// (lastModified in milliseconds divided by 1000, so 1500 ms gives 1) and size is the
		// length in bytes; other names are ignored.
		if (requestedAttributes == null) return result;
		if (isFile)
		{	if (requestedAttributes.contains("date")) result.put("date", String.valueOf(f.lastModified()/1000));
			if (requestedAttributes.contains("size")) result.put("size", String.valueOf(f.length()));
		}
		return result;
	}

	public ServerFile[] list(ServerFile path, boolean recur, Set<String> requestedAttributes) throws FilestoreException
	{	if (recur)
		{	List<ServerFile> result = new ArrayList<ServerFile>();
			// Each entry precedes the contents of the directory entries it descends into.
			ServerFile[] files = list(path, false, requestedAttributes);
			for (int i=0; i<files.length; i++)
			{	result.add(files[i]);
				// Directories are descended into at once, so the order is depth-first: a
				// directory, then everything under it, then its next sibling.
				if (files[i].getType()==ServerFile.TYPE_DIRECTORY)
				{	ServerFile[] subdirFiles = list(files[i], true, requestedAttributes);
					for (int j=0; j<subdirFiles.length; j++)
					{	result.add(subdirFiles[j]);
						// Passing the limit aborts the whole listing with an exception rather than
						// cutting it short.
						if (result.size()>1000) throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, "Exceeded 1000 files in a single listing");
					}
				}
			}
			return result.toArray(new ServerFile[result.size()]);
		}
		File f = getFile(path);
		if (!f.exists()) throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "File not found: "+path+" ("+f+")");
		if (f.isFile()) throw new FilestoreException(ServerFile.RESULT_WRONG_FILE_TYPE, "Only directories may be listed");
		// listFiles returns null on an IO error, and that case is reported as an empty listing.
		File[] files = f.listFiles();
		if (files == null) return new ServerFile[0];
		ServerFile[] result = new ServerFile[files.length];
		// Each child is built from its own name plus the parent path's filestore name, user id and
		// local path, and then loads the requested attributes.
		for (int i=0; i<files.length; i++)
		{	result[i] = new ServerFile(files[i].getName(), path.getFilestoreName(), path.getUserId(), path.getLocalPath());
			result[i].getAttributes(requestedAttributes);
		}
		return result;
	}

	public void delete(ServerFile path, boolean recur) throws FilestoreException
	{	if (path.getLocalPath().equals("/")) throw new FilestoreException(ServerFile.RESULT_CLIENT_ERROR, "Cannot delete the root directory '/'");
		File f = getFile(path);
		if (!f.exists()) throw new FilestoreException(ServerFile.RESULT_NOT_FOUND, "File not found");
		if (f.isDirectory())
		{	if (recur)
			{	ServerFile[] files = list(path, false, null);
				// Children are deleted first, depth-first, because File.delete fails on a
				// non-empty directory.
				for (int i=0; i<files.length; i++) delete(files[i], true);
				if (!f.delete()) throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, "An unspecified error occurred attempting to delete: "+path);
			} else
			{	ServerFile[] files = list(path, false, null);
				// Without recur, only an empty directory may be removed; any entry gives the
				// not-empty code.
				if (files.length!=0) throw new FilestoreException(ServerFile.RESULT_NOT_EMPTY, "Directory not empty");
				if (!f.delete()) throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, "An unspecified error occurred attempting to delete: "+path);
			}
		} else
		{	if (!f.delete()) throw new FilestoreException(ServerFile.RESULT_INTERNAL_ERROR, "An unspecified error occurred attempting to delete: "+path);
		}
	}

	public void set_attrib(ServerFile path, Map<String, String> attributes) throws FilestoreException
	{	if (attributes.size() > 0) throw new FilestoreException(ServerFile.RESULT_PARTIAL_SUCCESS, "Unrecognized attributes: "+attributes);
	}

	public URL getURL(ServerFile path) throws FilestoreException
	{	return Util.fileToURL(getFile(path));
	}
}
