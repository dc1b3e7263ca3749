/*
 * Runs a wrapped Runnable, rethrowing anything it throws unchanged to the caller.
 */
package com.yahoo.sitebuilder.io;

class WrappedRunnable implements Runnable {
	Runnable inner;
	
	public WrappedRunnable(Runnable inner) {
		this.inner = inner;
	}

	public void run() {
		try {
			inner.run();
		} catch (Throwable t) {
			throw t;
		}
	}
}
