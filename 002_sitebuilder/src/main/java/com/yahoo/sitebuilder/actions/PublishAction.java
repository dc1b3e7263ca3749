/*
 * Publishes the active site to the hosting service. actionPerformed waits on the check that all
 * pages are saved, then checks that the user is online and signed in. A chooser dialog, opened at
 * the folders used last time, asks for a local folder and a remote folder. It then shows a modal
 * PublishDialog and runs a PublishThread, which picks the assets with getPublishAssets and uploads
 * them one at a time with up to three tries each, updating the dialog's bars through the event
 * queue. The static currentFile, guarded by the lock on PublishAction.class, lets Cancel stop the
 * running upload, and the thread's die flag tells the thread that the dialog has closed.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.dialogs.PublishDirectoryChooserDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PublishAction extends AbstractSiteAction
{
        public PublishAction(SiteBuilderWindow window, String key)
        {
                super(window, key);
        }

        /**
         * Collects the assets to upload for the chosen local root, sorted by descriptor.
         * Non-system assets under the root are taken, and each non-system page also brings its
         * dependencies, which are not tested against the root or the system flag. Assets that are
         * not publishable are dropped. Unless publishAllFiles is set, assets already published are
         * dropped too: a local file only if its last publish is no older than its modification
         * time, any other asset whenever it has a publish date.
         */
        private Asset[] getPublishAssets(Site site, PublishContext context, boolean publishAllFiles, Component errorParent) throws IOException
        {
                Asset[] allAssets = site.getAssets();
                Set resultSet = new HashSet();
                String localRoot = context.getLocalRootPath();

                // The trailing slash limits the prefix test to whole folders: root /docs becomes
                // /docs/, so /docs2/a.html does not match.
                if (!localRoot.endsWith("/"))
                {
                        localRoot = localRoot + "/";
                }

                for (int i=0; i<allAssets.length; i++)
                {
                        Asset asset = allAssets[i];

                        // Assets that have no relative path are never excluded by this test.
                        if (asset instanceof RelativePathAsset && !((RelativePathAsset)asset).getRelativePath().startsWith(localRoot))
                        {
                                continue;
                        }

                        // A system page is skipped entirely, like any other system asset, and its
                        // dependencies are not looked at.
                        if (asset instanceof PageAsset && !asset.isSystem())
                        {
                                resultSet.add(asset);

                                Asset[] dependencies = asset.getDependencies(context, errorParent);
                                // A page may report null when it has no dependencies.
                                if (dependencies != null)
                                {
                                        resultSet.addAll(Arrays.asList(dependencies));
                                }
                        }
                        else if (!asset.isSystem())
                        {
                                resultSet.add(asset);
                        }
                }

                // A null can only come in through a dependency array, because a null in allAssets
                // would already have failed at isSystem above. Dropping it keeps the loop below
                // from calling methods on it, and the set already holds each shared dependency
                // only once.
                resultSet.remove(null);

                Iterator i = resultSet.iterator();

                while (i.hasNext())
                {
                        Asset asset = (Asset)i.next();

                        if (!asset.isPublishable())
                        {
                                i.remove();
                        }
                        else if (!publishAllFiles)
                        {
                                Date publishDate = asset.getLastPublishDate(ApplicationFrame.getInstance().getMemberName(), context);

                                if (publishDate != null)
                                {
                                        if (asset instanceof LocalAsset)
                                        {
                                                long modTime = asset.getLocalPath().lastModified();

                                                // For example, with a publish at 10:00 and a last
                                                // change at 9:50 the file is dropped, while a change
                                                // at 10:05 keeps it. An asset with no publish date
                                                // is always kept.
                                                if (publishDate.getTime() >= modTime)
                                                {
                                                        i.remove();
                                                }
                                        }
                                        else
                                        {
                                                i.remove();
                                        }
                                }
                        }
                }

                Asset[] result = (Asset[])resultSet.toArray(new Asset[resultSet.size()]);

                // Sorting by descriptor gives a fixed upload order, which is also the order the
                // progress dialog shows.
                Arrays.sort(result, new Comparator<Asset>()
                        {
                                public int compare(Asset a, Asset b)
                                {
                                        return a.getDescriptor().compareTo(b.getDescriptor());
                                }
                        });

                return result;
        }

        /**
         * The upload in progress, or the last one started. The worker thread assigns it and the
         * Cancel button reads it, both while holding the lock on PublishAction.class.
         */
        private static AsynchronousAction currentFile = null;

        public void actionPerformed(ActionEvent e)
        {
                final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

                // All publish steps run in this callback, which is handed to checkAllPagesSaved.
                applicationFrame.checkAllPagesSaved(applicationFrame,
                                new Runnable() 
                                {
                                        public void run()
                                        {
                                                // This default context is used only for the sign-in
                                                // check; it is replaced once the folders are chosen.
                                                PublishContext context = PublishContext.createGeoCitiesContext();

                                                // Nothing further happens unless both the online
                                                // check and the sign-in check pass.
                                                if (applicationFrame.checkOnline(applicationFrame) && context.checkSignIn())
                                                {
                                                        String localRoot = null;
                                                        ServerFile remoteRoot = null;
                                                        boolean publishAllFiles = false;

                                                        try
                                                        {
                                                                ServerFile root = new ServerFile("@geocities/sitebuilder:/");
                                                                String relativeLocalPath = Preferences.get(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH);
                                                                // The last local folder is reused only if it still
                                                                // names a local directory asset of the active site;
                                                                // otherwise the chooser opens at the site root.
                                                                RelativePathAsset asset = applicationFrame.getActiveSite().getAsset(relativeLocalPath);

                                                                if (asset == null || !(asset instanceof LocalDirectoryAsset))
                                                                {
                                                                        relativeLocalPath = "/";
                                                                }

                                                                String relativeRemotePath = Preferences.get(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH);
                                                                ServerFile dest = root;

                                                                // A remote path that cannot be built, or one that no
                                                                // longer exists, falls back to the service root with
                                                                // an empty relative path.
                                                                try
                                                                {
                                                                        dest = new ServerFile(root, relativeRemotePath);
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                        relativeRemotePath = "";
                                                                }

                                                                if (!dest.exists())
                                                                {
                                                                        dest = root;
                                                                        relativeRemotePath = "";
                                                                }

                                                                PublishDirectoryChooserDialog dialog =
                                                                        new PublishDirectoryChooserDialog(ApplicationFrame.getInstance(),
                                                                                        Util.msg(
                                                                                                        "publish.directory.chooser.title"),
                                                                                        relativeLocalPath, root, relativeRemotePath);
                                                                dialog.setVisible(true);

                                                                // A false result leaves localRoot null, so the
                                                                // method returns below; a FilestoreException does
                                                                // the same after it is reported.
                                                                if (dialog.getResult())
                                                                {
                                                                        localRoot = dialog.getSelectedLocalPath();
                                                                        remoteRoot = dialog.getSelectedRemotePath();

                                                                        // Checked only when assertions are enabled.
                                                                        assert
                                                                                remoteRoot.getPath().startsWith(
                                                                                                root.getPath())
                                                                                : "root is not a prefix of selectedPath";
                                                                        publishAllFiles = dialog.getPublishAllFiles();
                                                                }
                                                        }
                                                        catch (FilestoreException ex)
                                                        {
                                                                Util.reportException(ex);
                                                        }

                                                        if (localRoot == null)
                                                        {
                                                                return;
                                                        }

                                                        // The real context joins the chosen local root with
                                                        // the remote root's local path.
                                                        context = PublishContext.createGeoCitiesContext(localRoot, remoteRoot.getLocalPath());

                                                        // Built before the thread so the thread can update
                                                        // it from its first step.
                                                        PublishDialog publishDialog = new PublishDialog(context);

                                                        // Start publishing in a separate thread.
                                                        final PublishThread publishThread =
                                                                new PublishThread(ApplicationFrame.getInstance().getActiveSite(),
                                                                                context, publishAllFiles, publishDialog);
                                                        // Started from the event queue so it runs once the modal dialog is showing.
                                                        SwingUtilities.invokeLater(new Runnable()
                                                        {
                                                                public void run()
                                                                {
                                                                        publishThread.start();
                                                                }
                                                        });

                                                        // Allow the publish progress dialog to modally block until done.
                                                        publishDialog.setVisible(true);

                                                        // Notify the publish thread that the dialog has closed.
                                                        publishThread.die = true;
                                                }
                                        }
                                }
                        );
        }

        /**
         * Modal progress window with a heading naming the destination URL, one bar counting
         * finished assets, one bar for the current file, a label naming that file, and Cancel. The
         * worker thread changes these fields only through SwingUtilities.invokeLater.
         */
        private class PublishDialog extends ModalDialog
        {
                JProgressBar cumulativeProgressBar;
                JProgressBar fileProgressBar;
                JLabel message;
                private PublishContext context;

                public PublishDialog(final PublishContext context)
                {
                        super(ApplicationFrame.getInstance(), Util.msg("publish.progress.title"));

                        setResizable(false);

                        this.context = context;

                        JPanel p = new JPanel(new GridBagLayout());
                        GridBagConstraints c = new GridBagConstraints();

                        // Used in the heading when the remote root's URL cannot be read.
                        Object url = Util.msg("web.hosting.service");

                        try
                        {
                                url = context.getRemoteRootPath().getURL();
                        }
                        catch (FilestoreException e)
                        {
                        }

                        JLabel label = new JLabel(Util.msg("publish.progress.message", new Object[]{url}));
                        c.gridwidth = GridBagConstraints.REMAINDER;
                        c.anchor = GridBagConstraints.WEST;
                        c.insets = new Insets(6, 6, 6, 6);
                        p.add(label, c);

                        // Its maximum is reset to the asset count once the list is known.
                        cumulativeProgressBar = new JProgressBar(0, 100);
                        c.insets = new Insets(3, 6, 3, 6);
                        c.fill = GridBagConstraints.BOTH;
                        p.add(cumulativeProgressBar, c);

                        fileProgressBar = new JProgressBar(0, 100);
                        c.insets = new Insets(3, 6, 0, 6);
                        p.add(fileProgressBar, c);

                        message = new JLabel(" ");
                        c.insets = new Insets(3, 6, 3, 6);
                        // Setting minimum, preferred and maximum to the same size keeps the label
                        // 250 pixels wide whatever descriptor it shows, so the non-resizable
                        // dialog keeps its layout as files go by.
                        message.setMinimumSize(
                                new Dimension(250, message.getPreferredSize().height));
                        message.setPreferredSize(message.getMinimumSize());
                        message.setMaximumSize(message.getMinimumSize());
                        p.add(message, c);


                        JButton cancel = new JButton(Util.msg("cancel"));

                        cancel.addActionListener(
                                new ActionListener()
                                {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                                // Holding the lock means the worker cannot swap
                                                // currentFile while it is being cancelled. dispose
                                                // lets setVisible return in actionPerformed, which
                                                // sets the thread's die flag, so the worker stops
                                                // before the next asset.
                                                synchronized (PublishAction.class)
                                                {
                                                        if (currentFile != null)
                                                        {
                                                                currentFile.cancel();
                                                        }
                                                        dispose();
                                                }
                                        }
                                }
                        );

                        c.insets = new Insets(12, 6, 6, 6);
                        c.anchor = GridBagConstraints.CENTER;
                        c.fill = GridBagConstraints.NONE;
                        p.add(cancel, c);

                        getContentPane().add(p);
                }

                public void setVisible(boolean visible)
                {
                        if (visible)
                        {
                                cumulativeProgressBar.requestFocus();
                        }

                        super.setVisible(visible);
                }
        }

        /**
         * Worker that runs the upload loop and reports back to the dialog.
         */
        private class PublishThread extends Thread
        {
                private Site site;
                private PublishContext context;
                private boolean publishAllFiles;
                private PublishDialog dialog;

                /**
                 * Set on the event thread once the modal dialog closes, whether through Cancel, an
                 * error or success; volatile so the worker sees the change. It is read under the
                 * class lock before each asset.
                 */
                private volatile boolean die;

                public PublishThread(Site site, PublishContext context, boolean publishAllFiles, PublishDialog dialog)
                {
                        super("Publish");
                        this.site = site;
                        this.context = context;
                        this.publishAllFiles = publishAllFiles;
                        this.dialog = dialog;
                }

                /**
                 * Lists the assets, then uploads them in order, each with its own ProgressTracker
                 * feeding the file bar. After each asset, whether it succeeded or the user chose
                 * to go on after an error, the overall bar moves to its index plus one. Any
                 * throwable that escapes closes the dialog, is reported and ends the publish,
                 * including a RuntimeException wrapped around an unexpected upload result.
                 */
                public void run()
                {
                        try
                        {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                        public void run()
                                        {
                                                dialog.message.setText(Util.msg("publish.progress.wait"));
                                        }
                                });

                                // Clean up extraneous files before publishing.
                                site.cleanAutoDeletes();

                                // Passing the dialog gives dependency lookups a parent for error
                                // messages.
                                final Asset[] assets = getPublishAssets(site, context, publishAllFiles, dialog);

                                SwingUtilities.invokeLater(new Runnable()
                                {
                                        public void run()
                                        {
                                                // With 12 assets the bar runs from 0 to 12 and
                                                // reaches 12 after the last one.
                                                dialog.cumulativeProgressBar.setMaximum(assets.length);
                                        }
                                });

                                for (int i = 0; i < assets.length; i++)
                                {
                                        ProgressTracker progress = new ProgressTracker();

                                        synchronized (PublishAction.class)
                                        {
                                                // If die is already set at the first asset, the
                                                // dialog closed before anything was sent, so the
                                                // thread stops quietly; a stop after that tells the
                                                // user the publish was cancelled.
                                                if (die)
                                                {
                                                        if (i > 0)
                                                        {
                                                                JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                                                                        Util.msg("publish.cancelled.message"),
                                                                        Util.msg("publish.cancelled.title"),
                                                                        JOptionPane.WARNING_MESSAGE);
                                                        }
                                                        return;
                                                }
                                        }

                                        final int index = i;

                                        javax.swing.SwingUtilities.invokeLater
                                                (
                                                        new Runnable()
                                                        {
                                                                public void run()
                                                                {
                                                                        dialog.message.setText(context.getDescriptor(assets[index]));
                                                                }
                                                        }
                                                );

                                        try
                                        {
                                                progress.addChangeListener
                                                        (
                                                                new ChangeListener()
                                                                {
                                                                        public void stateChanged(ChangeEvent e)
                                                                        {
                                                                                // Read when the change is reported and copied into
                                                                                // finals, so the event-thread update shows the
                                                                                // values of this change.
                                                                                final int value = progress.getCurrentValue();
                                                                                final int maximum = progress.getMaximum();

                                                                                SwingUtilities.invokeLater(new Runnable()
                                                                                {
                                                                                        public void run()
                                                                                        {
                                                                                                dialog.fileProgressBar.setValue(value);
                                                                                                dialog.fileProgressBar.setMaximum(maximum);
                                                                                        }
                                                                                });
                                                                        }
                                                                }
                                                        );

                                                SwingUtilities.invokeLater(new Runnable()
                                                {
                                                        public void run()
                                                        {
                                                                dialog.fileProgressBar.setValue(0);
                                                        }
                                                });

                                                // Left in place only if all three tries are
                                                // interrupted. It then counts as a failure and,
                                                // wrapped in a RuntimeException, ends the publish
                                                // through the outer catch.
                                                Object result = new RuntimeException("no publish result");

                                                // Try up to three times, but don't try again after a
                                                // file name error (39) or a full disk error (35).

                                                for (int retry = 0; retry < 3; ++retry)
                                                {
                                                        synchronized (PublishAction.class)
                                                        {
                                                                // A fresh upload action for each try, stored under
                                                                // the lock so Cancel reaches the current one.
                                                                currentFile = assets[i].getPublishAction(context, dialog, progress);
                                                        }

                                                        currentFile.start();

                                                        try
                                                        {
                                                                currentFile.waitFor();

                                                                result = currentFile.getResult();

                                                                // Stops retrying on success, meaning any result that
                                                                // is not a Throwable, or on result code 39 or 35.
                                                                // Any other Throwable is printed and the next try
                                                                // starts, and after three failures the last result
                                                                // is used.
                                                                if (!(result instanceof Throwable) || result instanceof FilestoreException && (
                                                                                        ((FilestoreException)result).getResultCode() == 39 || ((FilestoreException)result).getResultCode() == 35))
                                                                {
                                                                        break;
                                                                }

                                                                ((Throwable)result).printStackTrace();
                                                        }
                                                        catch (InterruptedException e)
                                                        {
                                                                // An interrupted wait uses up a try.
                                                                continue;
                                                        }
                                                }

                                                // Publish and filestore failures are thrown to the
                                                // catches below, which ask the user what to do; any
                                                // other Throwable leaves the asset loop entirely.
                                                if (result instanceof PublishException)
                                                {
                                                        throw (PublishException)result;
                                                }
                                                else if (result instanceof FilestoreException)
                                                {
                                                        throw (FilestoreException)result;
                                                }
                                                else if (result instanceof Throwable)
                                                {
                                                        throw new RuntimeException((Throwable)result);
                                                }
                                        }
                                        catch (FilestoreException e)
                                        {
                                                e.printStackTrace();

                                                String message = "publish.error.generic.message";

                                                // Codes 39 and 35 pick their own messages; every
                                                // other code gets the generic one.
                                                if (e.getResultCode() == 39)
                                                {
                                                        message = "publish.error.filename.message";
                                                }
                                                else if (e.getResultCode() == 35)
                                                {
                                                        message = "publish.error.disk.full.message";
                                                }

                                                // OK skips this asset and goes on with the next one;
                                                // any other answer closes the dialog, tells the user
                                                // the publish was cancelled, and stops.
                                                if (JOptionPane.showConfirmDialog(dialog, Util.createEditorPane(Util.msg(message, new Object[]{assets[i].getDescriptor()})), Util.msg("error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION)
                                                {
                                                        dialog.dispose();

                                                        JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), Util.msg("publish.cancelled.message"), Util.msg("publish.cancelled.title"), JOptionPane.WARNING_MESSAGE);

                                                        return;
                                                }
                                        }
                                        catch (PublishException e)
                                        {
                                                e.printStackTrace();

                                                String message = "publish.error.generic.message";

                                                // Same choice as above, with the generic message
                                                // shown as plain text.
                                                if (JOptionPane.showConfirmDialog(dialog,
                                                                                Util.msg(message, new Object[]{assets[i].getDescriptor()}),
                                                                                Util.msg("error"),
                                                                                JOptionPane.OK_CANCEL_OPTION,
                                                                                JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION)
                                                {
                                                        dialog.dispose();

                                                        JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                                                                        Util.msg("publish.cancelled.message"),
                                                                        Util.msg("publish.cancelled.title"),
                                                                        JOptionPane.WARNING_MESSAGE);
                                                        return;
                                                }
                                        }

                                        javax.swing.SwingUtilities.invokeLater(
                                                        new Runnable()
                                                        {
                                                                public void run()
                                                                {
                                                                        dialog.cumulativeProgressBar.setValue(index + 1);
                                                                }
                                                        }
                                                        );
                                }

                                // Reached once the loop finishes, including when some assets
                                // failed and the user chose to go on.
                                site.setModified(false);

                                JPanel message = new JPanel(new GridBagLayout());
                                GridBagConstraints c = new GridBagConstraints();

                                c.gridwidth = GridBagConstraints.REMAINDER;
                                c.anchor = GridBagConstraints.WEST;
                                message.add(new JLabel(Util.msg("publish.success.message")), c);

                                c.insets = new Insets(0, 0, 6, 0);
                                // The success message links to the remote root's URL.
                                message.add(new LinkLabel(context.getRemoteRootPath().getURL()), c);

                                JOptionPane.showMessageDialog(dialog, message, Util.msg("publish.success.title"), JOptionPane.INFORMATION_MESSAGE);

                                dialog.dispose();

                                // The saved folders seed the chooser next time. The remote path is
                                // stored without its first character, so a local path /a/b is
                                // saved as a/b, which actionPerformed then resolves against the
                                // service root.
                                Preferences.setLong(Preferences.KEY_LAST_PUBLISH_TIME, System.currentTimeMillis());
                                Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH, context.getLocalRootPath());
                                Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, context.getRemoteRootPath().getLocalPath().substring(1));
                                Preferences.setBoolean(Preferences.KEY_LAST_PUBLISH_ALL_FILES, publishAllFiles);
                        }
                        catch (Throwable ex)
                        {
                                // Any failure closes the dialog first and is then reported.
                                dialog.dispose();
                                Util.reportException(ex);
                        }
                }
        }
}
