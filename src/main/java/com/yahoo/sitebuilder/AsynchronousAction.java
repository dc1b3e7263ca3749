/*
 * Contract for a background action that can be started, awaited, cancelled and queried.
 */
package com.yahoo.sitebuilder;

public interface AsynchronousAction {
    void start();
    void waitFor() throws InterruptedException;
    void cancel();
    boolean isComplete();
    Object getResult();
}
