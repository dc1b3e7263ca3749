/*
 * Takes Runnables in FIFO order from the shared ServerFileManager.requestQueue, waiting on its
 * monitor while empty, and runs each outside the lock.
 */
package com.yahoo.sitebuilder.io;

class WorkerThread extends Thread {
	public WorkerThread(String name) {
		super(name);
	}
	
	public void run() {
		try {
			while (true) {
				Runnable r = null;
				synchronized(ServerFileManager.requestQueue) {
					while (r == null) {
						if (ServerFileManager.requestQueue.size() != 0) {
							r = (Runnable)ServerFileManager.requestQueue.elementAt(0);
							ServerFileManager.requestQueue.removeElementAt(0);
						} else {
							ServerFileManager.requestQueue.wait();
						}
					}
				}
				// Any exception from the task also exits the loop and reaches the finally block.
				r.run();
			}
		} catch (InterruptedException ex) {
		} finally {
			ServerFileManager.decrementThreadCount();
			System.out.println("*********** WORKERTHREAD EXITING");
		}
	}
}
