/*
 * Runs one server-file write as a task, streaming the data into the file, then reports success or
 * failure to an optional listener through ServerFileManager.complete, tagged as a write command.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.InputStream;

class WriteRunnable implements Runnable {

	ServerFile path;
	InputStream data;
	long length;
	ServerFileListener listener;
	ProgressTracker progress;
	
	public WriteRunnable(ServerFile path, InputStream data, long length, ServerFileListener listener, ProgressTracker progress) {
		this.path = path;
		this.data = data;
		this.length = length;
		this.listener = listener;
		this.progress = progress;
	}
	
	public void run() {
		// Failures are never rethrown; with no listener they go unreported.
		try {
			// Success is reported only after this call returns without throwing.
			path.write(data, length, false, progress);
			if (listener != null)
				ServerFileManager.complete(listener, path, ServerFile.COMMAND_WRITE, ServerFile.RESULT_SUCCESS, null);
		} catch(FilestoreException ex) {
			// The filestore exception supplies its own result code.
			if (listener != null)
				ServerFileManager.complete(listener, path, ServerFile.COMMAND_WRITE, ex.getResultCode(), ex);
		} catch(Throwable fe) {
			// Any other throwable is reported as a remote error.
			if (listener != null)
				ServerFileManager.complete(listener, path, ServerFile.COMMAND_WRITE, ServerFile.RESULT_REMOTE_ERROR, fe);
		}
	}
}
