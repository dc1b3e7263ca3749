/*
 * Performs one read as a task and hands the outcome to ServerFileManager.complete: the opened
 * stream on success, otherwise the exception with its own result code, or the remote-error code
 * for anything else thrown.
 */
package com.yahoo.sitebuilder.io;

/** Opens a file's input stream and reports it to the listener. */
class ReadRunnable implements Runnable
{	ServerFile path;
	ServerFileListener listener;
	public ReadRunnable(ServerFile path,
	 ServerFileListener listener)
	{	this.path = path;
		this.listener = listener;
	}

	public void run()
	{	try
		{	ServerFileManager.complete(listener, path, ServerFile.COMMAND_READ, ServerFile.RESULT_SUCCESS, path.getInputStream());
		} catch (FilestoreException e)
		{	ServerFileManager.complete(listener, path, ServerFile.COMMAND_READ, e.getResultCode(), e);
		} catch (Throwable e)
		{	ServerFileManager.complete(listener, path, ServerFile.COMMAND_READ, ServerFile.RESULT_REMOTE_ERROR, e);
		}
	}
}
