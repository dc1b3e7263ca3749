/*
 * Loads one file's image off the caller's thread, waits until it is ready, and stores the image
 * and its width and height in ServerFile's shared static caches while holding the path's lock. The
 * listener is then told the outcome for the read-image command. A filestore error also stores
 * FAILED in the image cache; any other throwable is only reported, as a remote error.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.awt.Dimension;
import java.awt.Image;

/** Loads an image and caches it along with its size. */
class ReadImageRunnable implements Runnable
{	ServerFile path;
	ServerFileListener listener;
	public ReadImageRunnable(ServerFile path,
 	 ServerFileListener listener)
	{	this.path = path;
		this.listener = listener;
	}

	public void run()
	{	try
		{	Image img;
			// Holding the path's lock keeps loading and both cache entries together.
			synchronized (path.getLock())
			{	img = path.getImage();
				if (img == null) throw new FilestoreException(ServerFile.RESULT_REMOTE_ERROR, "path.getImage() returned null");
				// Sizes are read after this wait because AWT's getWidth and getHeight with a null
				// observer return -1 until they are known.
				Util.waitFor(img);
				ServerFile.imageCache.put(path, img);
				ServerFile.imageSizeCache.put(path, new Dimension(img.getWidth(null), img.getHeight(null)));
				System.out.println(ServerFile.imageCache.size()+" images in cache");
			}
			// Called outside the lock, so the listener cannot hold the path's lock while it runs.
			ServerFileManager.complete(listener, path, ServerFile.COMMAND_READ_IMAGE, ServerFile.RESULT_SUCCESS, img);
		} catch (FilestoreException e)
		{	ServerFile.imageCache.put(path, ServerFile.FAILED);
			System.out.println(ServerFile.imageCache.size()+" images in cache");
			ServerFileManager.complete(listener, path, ServerFile.COMMAND_READ_IMAGE, e.getResultCode(), e);
		} catch (Throwable e)
		{	ServerFileManager.complete(listener, path, ServerFile.COMMAND_READ_IMAGE, ServerFile.RESULT_REMOTE_ERROR, e);
		}
	}
}
