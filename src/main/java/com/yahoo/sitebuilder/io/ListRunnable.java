package com.yahoo.sitebuilder.io;

/**
 * A <code>Runnable</code> that calls a list command on a given path
 * and reports the result to a given <code>ServerFileListener</code>
 * through the <code>ServerFileManager</code> when it is complete.
 *
 */
class ListRunnable implements Runnable {

    ServerFile path;
    ServerFileListener listener;


    /**
     * Constructs a <code>ListRunnable</code> for the specified path
     * and <code>ServerFileListener</code>.
     * @param path the <code>ServerFile</code> whose descendants to list
     * @param listener the <code>ServerFileListener</code> that will be called
     *        back when the list operation has completed
     */
    public ListRunnable(ServerFile path, ServerFileListener listener) {
        this.path = path;
        this.listener = listener;
    }


    public void run() {
        try {
            // Runs on the caller's worker thread. Success passes the fixed code 10 together with
            // the listing.
            ServerFileManager.complete(listener, path, ServerFile.COMMAND_LIST, ServerFile.RESULT_SUCCESS, path.list());
        } catch (FilestoreException fse) {
            // Failure passes the exception's own result code and the exception itself. Runtime
            // exceptions are not caught, so the listener is never called for them.
            ServerFileManager.complete(listener, path, ServerFile.COMMAND_LIST, fse.getResultCode(), fse);
        }
    }


}
