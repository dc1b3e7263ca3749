/*
 * Closes the active site in stages, with optional success and failure callbacks passed through
 * each stage. First all site windows are closed and the user may be asked to confirm. Open pages
 * are closed next. Finally a modified site may be published before its XML is saved and the active
 * site is cleared. The shorter closeSite overloads pass null for the callbacks they omit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class closes the active site.
 *
 */
public class CloseSiteAction extends AbstractSiteAction {

	/**
	 * Creates this action.
	 */
	public CloseSiteAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Handles the action by closing the site.
	 */
	public void actionPerformed(ActionEvent e) {
		closeSite(true);
	}

	public void closeSite(final boolean showWarning) {
		closeSite(showWarning, null);
	}

    public void closeSite(final boolean showWarning, final Runnable afterAction) {
        closeSite(showWarning, afterAction, null);
    }
    
    /**
     * Must run on the event dispatch thread. With no active site there is nothing to close, so
     * afterAction runs at once. If closing the site windows fails, failedAction runs and nothing
     * else happens.
     */
    public void closeSite(final boolean showWarning, final Runnable afterAction, final Runnable failedAction) {
        assert SwingUtilities.isEventDispatchThread();
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        if (applicationFrame.getActiveSite() == null) {
            if (afterAction != null) {
                afterAction.run();
            }
            return;
        }
        if (!Util.closeAllSiteBuilderWindows()) {
            if (failedAction != null) {
                failedAction.run();
            }
            return;
        }
        
        // Final stage. It runs after the pages are closed, or directly when no warning is shown.
        // It reads the active site at that moment, before anything has cleared it.
        final Runnable compositeAfterAction = new Runnable() {
        	public void run() {
        		final Site site = applicationFrame.getActiveSite();
        		// Saves the site XML, clears the active site on the frame, then runs afterAction.
        		// The site reference was captured before clearing, so saving still works.
        		final Runnable closeSite = new Runnable() {
        			public void run() {
        				site.saveSiteXML();
        				Util.invokeAndWait(new Runnable() {
        					public void run() {
        						applicationFrame.setActiveSite(null);
        					}
        				});
        				if (afterAction != null) afterAction.run();
        			}
        		};
        		// A modified site prompts Yes/No/Cancel. Yes publishes the site with closeSite as
        		// the continuation, so closing happens only after publishing. No closes without
        		// publishing. Cancel, dismissing the dialog or any other result runs failedAction
        		// and leaves the site open.
        		if (site.isModified()) {
        			OptionPaneButton button = new OptionPaneButton(Util.msg("yes.mnemonic"));
        			int result = JOptionPane.showOptionDialog(
        					applicationFrame,
        					Util.msg("site.modified.message"),
        					Util.msg("site.modified.title"),
        					JOptionPane.YES_NO_CANCEL_OPTION,
        					JOptionPane.QUESTION_MESSAGE,
        					null,
        					new Object[] {
        							button,
        							new OptionPaneButton(Util.msg("no.mnemonic")),
        							new OptionPaneButton(Util.msg("cancel.mnemonic")),
        							new OptionPaneHelpButton("context.close.site.publish.now.dialog")},
        							button);
        			if (result == JOptionPane.YES_OPTION) {
        				((PublishAction)Util.getAction(applicationFrame, "publish")).publishSite(closeSite);
        				return;
        			} else if (result != JOptionPane.NO_OPTION) {
        				if (failedAction != null) failedAction.run();
        				return;
        			}
        		}
        		closeSite.run();
        	}
        };
        // The warning offers OK/Cancel with OK as the default. Any result other than OK, including
        // dismissing the dialog, runs failedAction and stops.
        if (showWarning) {
            Page[] pages = applicationFrame.getOpenPages();
            OptionPaneButton button = new OptionPaneButton(Util.msg("ok"));
            int result =
                JOptionPane.showOptionDialog(
                    applicationFrame,
                    Util.msg("closeSite.message"),
                    Util.msg("warning"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
					new Object[] {
                    	button,
                        new OptionPaneButton(Util.msg("cancel")),
                        new OptionPaneHelpButton("context.close.site.dialog")},
                    button);
            if (result != JOptionPane.OK_OPTION) {
                if (failedAction != null) {
                    failedAction.run();
                }
                return;
            }
            // Open pages are closed first, and compositeAfterAction continues the close once the
            // last one is gone. A failed page close runs failedAction instead.
            if (pages != null) {
                CloseAllPagesAction.closeAllPages(((SiteBuilderPageWindow) window), compositeAfterAction, failedAction);
            }        
        } else {
        	compositeAfterAction.run();
        }
    }
}
