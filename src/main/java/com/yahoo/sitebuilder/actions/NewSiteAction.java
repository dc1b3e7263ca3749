package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HelpPane;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SiteDirectoryChooserDialog;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MutableTypeMapPropertySet;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class NewSiteAction extends AbstractAction {
    public NewSiteAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent evt) {
        newSite(null, null, null);
    }

    /**
     * The new-site wizard's entry in the history of the help pane while the wizard is shown there.
     */
    private HelpPane.HelpLocation siteWizardHelpLocation;

    /**
     * With a message, asks first and stops unless OK. Then closes the current site and, once it is
     * closed, shows the new-site wizard in the help pane; afterAction runs once the wizard has made
     * the site and its pages.
     */
    public void newSite(String message, String title, final Runnable afterAction) {
        closeSite(message, title, new Runnable() {
            public void run() {
                // Closing may end on a publishing thread.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        showSiteWizard(afterAction);
                    }
                });
            }
        });
    }

    /**
     * Shows the wizard read from newSite.wizard.xml.path; the toolbar and menus stay disabled until
     * the wizard has made the site or is cancelled.
     */
    private void showSiteWizard(Runnable afterAction) {
        CompositePropertySet propertySet = new CompositePropertySet();
        propertySet.setBasePropertySet(new MutableTypeMapPropertySet());
        propertySet.addPropertySet("message.", Util.getMessagePropertySet());
        XMLLayout layout;
        try {
            String xml = Util.readFully(new InputStreamReader(Util.loadURL(Util.msg("newSite.wizard.xml.path")), "UTF-8"));
            layout = XMLLayout.parse(AddOnElement.replaceVariables(xml, propertySet), propertySet);
        } catch (IOException e) {
            Util.reportException(e);
            return;
        }
        ((WizardPanel) layout.getRootComponent()).setAfterAction(afterAction);

        ApplicationFrame frame = ApplicationFrame.getInstance();
        for (int i = 0; i < frame.getToolBar().getComponentCount(); i++) {
            frame.getToolBar().getComponent(i).setEnabled(false);
        }
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            if (frame.getJMenuBar().getMenu(i) != null) {
                frame.getJMenuBar().getMenu(i).setEnabled(false);
            }
        }
        siteWizardHelpLocation = frame.getHelpPane().showComponent(layout.getRootComponent());
        frame.getMainPanel().setPanelMinimized(SwingConstants.WEST, false);
    }

    /**
     * Forgets the wizard once it is finished or cancelled and the help pane shows a help page again.
     */
    public void disposeUI() {
        siteWizardHelpLocation = null;
    }

    /**
     * The wizard's entry in the help pane's history, which is dropped when the wizard ends.
     */
    public HelpPane.HelpLocation getSiteWizardHelpLocation() {
        return siteWizardHelpLocation;
    }

    /**
     * The simple form of newSite: asks for an empty directory for the new site instead of showing
     * the wizard.
     */
    public void newSiteOld(String message, String title, final Runnable afterAction) {
        closeSite(message, title, new Runnable() {
            public void run() {
                SiteDirectoryChooserDialog dialog = new SiteDirectoryChooserDialog(ApplicationFrame.getInstance(), Util.msg("create.new.site.dialog.title"), getDefaultPath());

                dialog.setVisible(true);

                if (dialog.getResult()) {
                    newSite(dialog.getSelectedPath(), afterAction);
                }
            }
        });
    }

    /**
     * With a message, asks first and stops unless OK. Then closes the current site and, once it is
     * closed, runs next.
     */
    private void closeSite(String message, String title, Runnable next) {

    	if (message != null)
    	{			
			int yesno = JOptionPane.showConfirmDialog(
					Util.getActiveWindow(), message, title,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

			// JOptionPane's OK_OPTION and YES_OPTION share the value 0, so this goes on only after
			// OK.
			if (yesno != JOptionPane.YES_OPTION) return;        		
    	}
    	            
        ((CloseSiteAction)Util.getAction(window, "closeSite")).closeSite(true, next);
    }

    /**
     * Opens the site on a new thread and hands UI changes back to the event thread. The wait
     * cursor is lowered in finally, even after a failure.
     */
    public static void newSite(final File path, final Runnable afterAction) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

        applicationFrame.waitCursorUp();

        new Thread() {
            public void run() {
                try {
                    final Site site = Site.openSite(path, ApplicationFrame.getInstance());

                    // Waits so the site is active before its index page is added or afterAction
                    // runs.
                    Util.invokeAndWait(new Runnable() {
                            public void run() {
                                applicationFrame.setActiveSite(site);
                            }
                        });

                    // Stored so getDefaultPath offers this directory next time.
                    Preferences.setFile(Preferences.KEY_SITE_PATH, path);

                    // For the default site directory, also open its index page.

                    if (path.equals(Util.getDefaultSiteDirectory())) {
                        RelativePathAsset asset = site.getAsset("/index.html");

                        if ((asset != null) && (asset instanceof PageAsset)) {
                            final Page page = ((PageAsset)asset).getPage(true, true, applicationFrame);

                            if (page != null) {
                                SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            applicationFrame.addPage(page);
                                        }
                                    });
                            }
                        }
                    }

                    if (afterAction != null) {
                        // Runs on the background thread, not the event thread.
                        afterAction.run();
                    }
                } catch (IOException e) {
                    // After an IOException afterAction is skipped, but the cursor is still
                    // restored.
                    Util.reportException(e);
                } finally {
                    applicationFrame.waitCursorDown();
                }
            }
        }.start();
    }

    /**
     * Falls back to the default site directory when nothing is stored or the stored directory no
     * longer exists.
     */
    private static File getDefaultPath() {
        File path = Preferences.getFile(Preferences.KEY_SITE_PATH);

        if ((path != null) && (!path.exists())) {
            path = null;
        }

        if (path == null) {
            path = Util.getDefaultSiteDirectory();
        }

        return path;
    }

    private static void setDefaultPath(File file) {
        Preferences.setFile(Preferences.KEY_SITE_PATH, file);
    }
}
