/*
 * Closes every open page of a window one at a time, chaining each close to the next through
 * success callbacks and the event queue. Thumbnail updates on the application frame are switched
 * off for the whole run. They are switched back on whether the chain finishes or a close fails,
 * and the preview pane is then refreshed. The caller's afterAction runs only after the last page
 * closes. failedAction runs when a close fails, and the remaining pages stay open.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * This class closes all open pages in a SiteBuilderWindow.
 *
 */
public class CloseAllPagesAction extends AbstractPageAction {

	/**
	 * Creates this action.
	 */
	public CloseAllPagesAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Handles the action by closing all pages.
	 */
	public void actionPerformed(ActionEvent e) {
		closeAllPages(getWindow());
	}
	
	private static void closePage(final SiteBuilderPageWindow window, final Page[] pages, final int index, final Runnable afterAction, final Runnable failedAction) {
		// For the last page the success callback is the final afterAction. Otherwise it queues the
		// close of the next index with invokeLater, so with three pages the order is 0, 1, 2, then
		// afterAction.
		final Runnable runnable = index == pages.length - 1 ? afterAction : new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						closePage(window, pages, index + 1, afterAction, failedAction);
					}
				});
			}
		};
		ClosePageAction action = (ClosePageAction)Util.getAction(window, "closePage");
		// On failure the chain stops here: failedAction runs, then waitCursorDown is called on the
		// window.
		ClosePageAction.closePage(window, pages[index], runnable, new Runnable() {
			public void run() {
				if (failedAction != null) failedAction.run();
				window.waitCursorDown();
			}
		});
	}
	
	public static void closeAllPages(SiteBuilderPageWindow window) {
		closeAllPages(window, null, null);
	}
	
	public static void closeAllPages(SiteBuilderPageWindow window, Runnable afterAction, Runnable failedAction) {
		ApplicationFrame.getInstance().updateThumbnails = false;
		final Runnable realAfterAction = new Runnable() {
			public void run() {
				ApplicationFrame.getInstance().updateThumbnails = true;
				Util.invokeAndWait(new Runnable() {
					public void run() {
						ApplicationFrame.getInstance().updatePreviewPane(0);
					}
				});
				if (afterAction != null) afterAction.run();
			}
		};
		final Runnable realFailedAction = new Runnable() {
			public void run() {
				ApplicationFrame.getInstance().updateThumbnails = true;
				Util.invokeAndWait(new Runnable() {
					public void run() {
						ApplicationFrame.getInstance().updatePreviewPane(0);
					}
				});
				if (failedAction != null) failedAction.run();
			}
		};
		final Page[] pages = window.getOpenPages();
		if (pages != null && pages.length > 0) {
			closePage(window, pages, 0, realAfterAction, realFailedAction);
		} else {
			ApplicationFrame.getInstance().updateThumbnails = true;
			if (afterAction != null) afterAction.run();
		}
	}
}
