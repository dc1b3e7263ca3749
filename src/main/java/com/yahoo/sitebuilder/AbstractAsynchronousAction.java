/*
 * Runs an action on its own thread so callers can wait for it, poll whether it has finished, and
 * cancel it; after a cancel, getResult hides any stored result and returns null.
 */
package com.yahoo.sitebuilder;

public abstract class AbstractAsynchronousAction extends Thread implements AsynchronousAction {

    private volatile boolean die;
    private Object result;

    public void waitFor() throws InterruptedException {
        join();
    }

    protected final boolean cancelled() {
        return die;
    }

    public void cancel() {
        // Subclasses can veto cancellation by returning false here.
        if (showCancelWarning()) {
            die = true;
        }
    }

    protected boolean showCancelWarning() {
        return true;
    }

    public boolean isComplete() {
        return !isAlive();
    }

    protected void setResult(Object obj) {
        result = obj;
    }

    public Object getResult() {
        return die ? null : result;
    }

}
