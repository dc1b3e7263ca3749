package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;

import java.awt.Image;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs filestore requests on background workers fed from requestQueue. Cached image results are
 * delivered directly without queuing.
 */
class ServerFileManager {
    // stuff to handle the queue of requests
    static Vector requestQueue = new Vector();
    private static int pendingRequestCount;

    /**
     * Only one worker is started, so queued requests run one at a time and a slow read delays
     * every later request.
     */
    private static final int WORKER_THREAD_COUNT = 1;
    static int workerThreadCount;

    /**
     * Queue a listing of the given path; the given listener will be notified of completion.
     * @param path the path to list
     * @param listener the listener to be notified when the listing completes
     */
    public static void list ( ServerFile path, ServerFileListener listener )
    {
        enqueue(listener, new ListRunnable(path, listener));
    }

    /**
     * @param path the path to fetch
     * @param listener the listener to be notified when the read completes
     */
    public static void read(ServerFile path, ServerFileListener listener) {
        enqueue(listener, new ReadRunnable(path, listener));
    }

    /**
     * Retrieve an image at the given server path.
     * @param path the path to fetch
     * @param listener the listener to be notified when the image is read
     */
    public static void readImage(ServerFile path, ServerFileListener listener) {
        // Only imageCache is checked, so an image held only in largeImageCache is read again
        // through the queue.
        synchronized (path.getLock()) {
            Object o = ServerFile.imageCache.get(path);

            if (o == ServerFile.FAILED) {
                complete(listener, path, ServerFile.COMMAND_READ_IMAGE, ServerFile.RESULT_REMOTE_ERROR, new Exception("cached failure"));
                return;
            }

            Image img = (Image)o;

            if (img != null) {
                complete(listener, path, ServerFile.COMMAND_READ_IMAGE, ServerFile.RESULT_SUCCESS, img);
                return;
            }
        }

        enqueue(listener, new ReadImageRunnable(path, listener));
    }

    /**
     * Write the contents of the given stream to the given path.
     * @param path
     * @param data
     * @param listener
     * @return the tracker reporting the progress of the write
     */
    public static ProgressTracker write(ServerFile path, InputStream data, long length, ServerFileListener listener) {
        // The tracker is created before queuing so the caller can watch it while the write is
        // still waiting.
        ProgressTracker progressTracker = new ProgressTracker();
        enqueue(listener, new WriteRunnable(path, data, length, listener, progressTracker));
        return progressTracker;
    }

    /**
     * Class-level synchronization pairs with decrementThreadCount, so a worker that has exited is
     * replaced on the next enqueue. notifyAll wakes any worker waiting on the queue.
     */
    private static synchronized void enqueue(ServerFileListener listener, Runnable runnable) {
        // fire up new worker thread if necessary
        while (workerThreadCount < WORKER_THREAD_COUNT)
        {
            workerThreadCount++;
            new WorkerThread("WorkerThread-" + workerThreadCount).start();
        }

        // add the job & wake the workers
        synchronized (requestQueue) {
            requestQueue.addElement(new WrappedRunnable(runnable));
            requestQueue.notifyAll();
        }
    }

    static synchronized void decrementThreadCount() {
        workerThreadCount--;
    }

    /*====================================================
     * Utility methods
     *======================================================*/
    static void complete(ServerFileListener listener, ServerFile source, int command, int result, Object msg) {
        listener.requestCompleted(source, command, result, msg);
    }
}
