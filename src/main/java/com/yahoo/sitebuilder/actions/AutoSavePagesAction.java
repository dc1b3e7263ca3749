package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AutoSavePagesAction is responsible for auto-saving the openPages.
 *
 */
public class AutoSavePagesAction extends AbstractToggleAction {

    /**
     * Thrown when another autoSave is in progress
     */
    private static class AutoSaveInProgressException extends Exception {
        public AutoSaveInProgressException() {
        }

        public AutoSaveInProgressException(String msg) {
            super(msg);
        }
    }

    /**
     * Timer used for autosaving
     */
    private static Timer autoSaveTimer;

    /**
     * Array of open pages available to be autoSaved
     */
    private static Page[] pages;

    /**
     * Is an autoSave in progress
     */
    private static volatile boolean autoSaveInProgress;

    /**
     * Whether an overlapping autosave has already been reported.
     * Set as soon as the first such failure is encountered.
     */
    private static boolean reportedAutoSaveFailure;

    /**
     * Constructor
     *
     * @param win the SiteBuilderWindow that this action will be associated with
     * @param n   the key for this action
     */
    public AutoSavePagesAction(SiteBuilderWindow win, String key) {
        super(win, key);
        // The initial state comes from the stored preference; if it is on, the timer starts at
        // construction.
        setState(Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED));
        if (getState()) {
            enableAutoSave();
        }
    }

    public void actionPerformed(ActionEvent e) {
        setState(!getState());
        // The preference must be written first, because enableAutoSave returns early unless it is
        // true.
        Preferences.setBoolean(Preferences.KEY_AUTOSAVE_ENABLED, getState());
        if (getState())
            enableAutoSave();
        else
            disableAutoSave();
    }

    /**
     * Enable the autosave feature.
     * Autosave is controlled by the autosave-enabled preference and the
     * autosave interval preference (in minutes).
     */
    public static void enableAutoSave() {
        if (!Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED))
            return;
        // Any existing timer is cancelled first, so enabling twice never leaves two timers
        // running.
        disableAutoSave();
        Util.checkPoint("enabling Auto Save: " + Preferences.getInt(Preferences.KEY_AUTOSAVE_INTERVAL));
        // A daemon timer, so it does not keep the JVM alive at exit.
        autoSaveTimer = new Timer(true);
        // The first run starts at once. The period is the interval preference in minutes converted
        // to milliseconds, e.g. 5 gives 300000 ms. A period of zero or less makes Timer.schedule
        // throw IllegalArgumentException.
        autoSaveTimer.schedule(new TimerTask() {
            public void run() {
                // Each tick starts its own thread, so a slow save does not hold up the timer
                // thread. Overlapping runs are then caught by autoSaveInProgress.
                new Thread(ApplicationFrame.THREAD_GROUP, "AutoSave") {
                    public void run() {
                        backupAllPages();
                    }
                }.start();
            }
        }, 0, Preferences.getInt(Preferences.KEY_AUTOSAVE_INTERVAL) * 60 * 1000);
    }

    /**
     * Disable the autosave feature.
     * Sets the timer to null.
     */
    public static void disableAutoSave() {
        if (autoSaveTimer != null) {
            Util.checkPoint("disabling Auto Save");
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
    }

    /**
     * Atomically marks an autosave as in progress.
     *
     * @return true if no other autosave was in progress
     */
    private static synchronized boolean startAutoSave() {
        if (autoSaveInProgress) {
            return false;
        }
        autoSaveInProgress = true;
        return true;
    }

    /**
     * Autosave all open pages.
     * If an autosave is triggered while another one is still running, it is
     * skipped and the overlap is reported once.
     */
    private static void backupAllPages() {
        if (startAutoSave()) {
            try {
                // The open pages are read on the event dispatch thread; the saving itself runs on
                // the autosave thread.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        pages = ApplicationFrame.getInstance().getOpenPages();
                    }
                });
                if (pages != null) {
                    for (int i = 0; i < pages.length; ++i) {
                        backupPage(pages[i]);
                    }
                }
            } finally {
                // Cleared in finally, so one failed run does not block every later autosave.
                autoSaveInProgress = false;
            }
        } else if (!reportedAutoSaveFailure) {
            // Only the first overlap is reported; this flag is never reset.
            reportedAutoSaveFailure = true;
            Util.reportException(new AutoSaveInProgressException());
        }
    }

    /**
     * Autosave the page to its autosave location.
     *
     * @param sourcePage source page that will be autosaved
     */
    private static void backupPage(Page sourcePage) {
        if (!sourcePage.isModifiedSinceLastSave()) {
            // if not changed don't backup
            return;
        }
        // backup
        Writer out = null;
        try {
            // The autosave asset is set on the clone, not on the open page.
            Page page = (Page) sourcePage.clone();
            PageAsset pa = page.getAutosavePageAsset();
            if (pa == null) {
                // no autosave location for this page
                return;
            }
            File path = pa.getLocalPath();
            page.setPageAsset(pa);
            // The page is published fully into memory before the file is opened, so a publishing
            // failure never opens or truncates the autosave file.
            StringWriter sb = new StringWriter();
            PublishContext publishContext = PublishContext.createLocalContext();
            PublishingEngine.publishPage(publishContext, page, sb);
            out = new FileWriter(path);
            out.write(sb.toString());
        } catch (OverlapException ex) {
            // overlapping objects are ignored for autosave
            return;
        } catch (Throwable t) {
            // Other failures are only printed, so one failing page does not stop the others.
            t.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Util.reportException(ex);
                }
            }
        }
    }
}
