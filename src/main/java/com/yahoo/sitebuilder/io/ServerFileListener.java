package com.yahoo.sitebuilder.io;

/**
 * May be called on the requesting thread when a result is already cached, and on a worker thread
 * otherwise.
 */
public interface ServerFileListener {
    /**
     * Invoked when processing for a given path completes for
     * the given command.
     * @param path the path that was processed.
     * @param command the command that was performed.
     * @param result the result code for the command (e.g. whether the command
     * was successful or not).
     * @param message a message that depends on the outcome of the request,
     * e.g. an Exception if the request failed.
     */
    public void requestCompleted(ServerFile path, int command, int result, Object message);
}
