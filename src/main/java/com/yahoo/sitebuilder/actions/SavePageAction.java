/*
 * Saves the active page to its file, after an optional warning about uncommon fonts. A PageSaver
 * thread publishes the page into a string, writes it to the page asset's local path, removes the
 * autosave asset, saves a thumbnail, and updates the recent-pages list and the modified flags. A
 * page with no asset is handed to the savePageAs action instead. Write failures go through
 * reportSaveException, where a Retry answer repeats the whole attempt. SavePageAsAction also calls
 * the static helpers. The wait cursor is raised before the work and lowered in a finally on
 * whichever path ends it.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The "Save page" action.
 *
 */
public class SavePageAction extends AbstractPageAction {

    public SavePageAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }
//=================
//Helpers
//=================    
    public static void createThumbnail(Page page) throws IOException {
        // Nothing happens when the page has no asset or creates no thumbnail image. An IOException
        // from saving the thumbnail goes to the caller.
        PageAsset passet = page.getPageAsset();
        if(passet != null) {
            BufferedImage thumbnailImage = page.createThumbnail();
            if(thumbnailImage != null) {
                passet.saveThumbnail(thumbnailImage);
            }
        }
    }
//====================
// Save Page Action
//====================    
    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Both callbacks are null, so nothing extra runs after success or failure.
        savePage(getWindow(), getActivePage(), null, null);
    }

    /**
     * Group 1 captures a font tag's face value. A quoted value may contain spaces, because the
     * lookbehind lets the first alternative match only right after a quote; an unquoted value
     * stops at whitespace or '>'. For <font size=2 face="Comic Sans MS"> group 1 is Comic Sans MS,
     * and for <font face=Verdana size=3> it is Verdana. The single matcher is reset for each text
     * and is reached only through gatherFonts from the synchronized showFontWarning.
     */
    private static Matcher matcher = Pattern.compile("<font[^>]+face=\"?((?<=\")[^\"]+|[^\"\\s>]+)\"?[^>]*>").matcher("");
    
    /**
     * Walks the element tree depth first. It adds every face name found in the text of text
     * elements that are not rendered as images, and it recurses into containers so that nested
     * text is counted.
     */
    private static void gatherFonts(Element e, Set<String> result) {
        if (e instanceof TextElement && !((TextElement)e).isRenderedAsImage()) {
            matcher.reset(((TextElement)e).getText());
            while (matcher.find())
                result.add(matcher.group(1));
        }
        if (e instanceof ElementContainer) {
            Element[] elements = ((ElementContainer)e).getElements();
            for (int i = 0; i < elements.length; i++)
                gatherFonts(elements[i], result);
        }
    }

    /**
     * Shows a warning listing the fonts used on the page that are not commonly available.
     * The "Don't show this warning again" box updates Preferences#KEY_SHOW_FONT_WARNING.
     *
     * @return true if no warning was needed or the dialog wasn't cancelled.
     */
    public static synchronized boolean showFontWarning(Page page) {
        // With the warning turned off, the check passes at once and no fonts are gathered.
        if (!Preferences.getBoolean(Preferences.KEY_SHOW_FONT_WARNING))
            return true;

        // The TreeSet drops duplicates and sorts the names, so each font is listed once in
        // alphabetical order. The page's default family is checked along with the fonts named in
        // text.
        Set fonts = new TreeSet();
        fonts.add(page.getDefaultFontFamily());
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++)
            gatherFonts(elements[i], fonts);
        // fonts that are not worth warning about
        fonts.remove("Arial");
        fonts.remove("Helvetica");
        fonts.remove("Courier");
        fonts.remove("Courier New");
        fonts.remove("Times New Roman");
        // The set is empty when every font used is one of the five just removed, for example a
        // page that uses only Arial and Courier New.
        if (fonts.isEmpty())
            return true;

        // The dialog body is a single column (REMAINDER): the top message, the scrollable font
        // list, the bottom message and the checkbox.
        JComponent message = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        message.add(new JLabel(Util.msg("font.warning.message.top")), c);
        StringBuffer text = new StringBuffer("<html>");
        // Each name is shown in its own face and is HTML-encoded both in the attribute and as
        // text.
        for (Iterator i = fonts.iterator(); i.hasNext();) {
            String font = (String)i.next();
            text.append("<font face=\"" + Util.htmlEncode(font) + "\">" +
                    Util.htmlEncode(font) + "</font><br>");
        }
        text.append("</html>");
        AdvancedLabel list = new AdvancedLabel(text.toString());
        list.setFont(new Font("SanSerif", Font.PLAIN, 16));
        list.setAntialiased(true);
        list.setVerticalAlignment(SwingConstants.TOP);
        list.setBackground(UIManager.getColor("TextArea.background"));
        list.setOpaque(true);
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new Dimension(300, 100));
        c.insets = new Insets(6, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        message.add(sp, c);
        c.insets = new Insets(12, 0, 0, 0);
        c.fill = GridBagConstraints.NONE;
        message.add(new JLabel(Util.msg("font.warning.message.bottom")), c);
        JCheckBox checkBox = new JCheckBox();
        LabelInfo.configureButton(checkBox, Util.msg("do.not.show.warning.again"));
        message.add(checkBox, c);
        int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), message,
                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // The checkbox is stored whichever button is pressed, so ticking it and then cancelling
        // still turns the warning off.
        Preferences.setBoolean(Preferences.KEY_SHOW_FONT_WARNING, !checkBox.isSelected());
        // Only OK returns true; Cancel or closing the dialog returns false.
        return result == JOptionPane.OK_OPTION;
    }


    public static void savePage(final SiteBuilderPageWindow window, final Page page,
            final Runnable afterAction, final Runnable failedAction) {
        // A cancelled warning ends the save without running either callback.
        if (!showFontWarning(page))
            return;
        window.waitCursorUp();
        PageAsset passet = page.getPageAsset();
        if (passet != null) {
            // On each loop pass the local path is read again. A Retry answer from
            // reportSaveException starts the whole publish-and-write over.
            new Thread(ApplicationFrame.THREAD_GROUP, "PageSaver") {
                public void run() {
                    try {
                        boolean retry;
                        do {
                            retry = false;
                            File localPath = passet.getLocalPath();
                            Writer out = null;
                            try {
                                PublishContext context = PublishContext.createLocalContext();
                                StringWriter buffer = new StringWriter();
                                // Opening the FileWriter truncates the file, so it happens only
                                // after the page text is complete in memory. A publish failure
                                // such as OverlapException therefore leaves the existing file
                                // untouched.
                                PublishingEngine.publishPage(context, page, buffer);        
                                out = new FileWriter(localPath);
                                out.write(buffer.toString());
                                out.close();
                                // The autosave asset is removed once the page has been written.
                                deleteAutosavePageAsset(page.getAutosavePageAsset());
                                
                                ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                
                                // An IOException from the thumbnail reaches the IOException
                                // handler below, so choosing Retry publishes and writes the page
                                // again.
                                createThumbnail(page);
                                Preferences.addFileToArray(Preferences.KEY_RECENT_PAGES, 5, localPath);
                                ApplicationFrame.getInstance().updateRecentFilesMenu();
                                // The flag changes are queued with invokeLater, and the page is
                                // marked unmodified only there.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                        page.setModified(false);
                                    }
                                });
                                // afterAction runs on this save thread, after the write and before
                                // the wait cursor is lowered.
                                if (afterAction != null)
                                    afterAction.run();
                            }
                            catch (OverlapException ex) {
                                // The overlap report goes through Util.invokeAndWait before
                                // failedAction runs. Nothing has been written to the file at this
                                // point.
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        page.reportOverlapException(ex);
                                    }

                                });
                                if (failedAction != null)
                                    failedAction.run();
                            }
                            catch (IOException ex) {
                                // Returns true only for Retry. Cancel runs failedAction and ends
                                // the loop.
                                retry = reportSaveException((Component) window, passet.getDisplayPath(), ex);
                                if (!retry && failedAction != null)
                                    failedAction.run();
                            }
                            finally {
                                try {
                                    if (out != null)
                                        out.close();
                                }
                                catch (IOException ex) {
                                    Util.reportException(ex);
                                }
                            }
                        }
                        while (retry);
                    }
                    catch (Exception ex) {
                        // Any other exception is reported and runs neither callback.
                        Util.reportException(ex);
                    }
                    finally {
                        // The cursor is lowered on every path out of the thread, failures
                        // included.
                        window.waitCursorDown();
                    }
                }

            }.start();
        }
        else {
            // Page has no asset yet: fall back to Save As
            try {
                // The savePageAs action registered for this window does the work, with its own
                // dialog, thread and wait cursor. The finally lowers the cursor raised above even
                // if the lookup or the call throws.
                SavePageAsAction savePageAs = (SavePageAsAction)Util.getAction(window, "savePageAs");
                savePageAs.savePageAs(window, page, afterAction, failedAction);
            }
            finally {
                window.waitCursorDown();
            }
        }
    }
    public static boolean reportSaveException(Component parent, String displayPath, IOException ex) {
        // Offers Retry by default.
        return reportSaveException(parent, displayPath, ex, true);
    }
    public static boolean reportSaveException(Component parent, String displayPath, IOException ex,
            boolean canRetry) {
        System.out.println("*** save exception:");
        ex.printStackTrace();
        String msg;
        // The message key is chosen by matching the exception text in this order: disk full,
        // access denied, mkdir failure, then generic. With canRetry the key gets a .retry suffix,
        // for example save.error.read.only.retry. toString always returns text even when
        // getMessage is null, so only the mkdir check needs a null guard.
        if (ex.toString().indexOf("not enough space") != -1)
            msg = Util.msg("save.error.disk.full" + (canRetry ? ".retry" : ""), new Object[] {
                displayPath
            });
        else if (ex.toString().indexOf("Access is denied") != -1)
            msg = Util.msg("save.error.read.only" + (canRetry ? ".retry" : ""), new Object[] {
                displayPath
            });
        else if (ex.getMessage() != null && ex.getMessage().startsWith("mkdir failed:")) {
            // The path after the prefix replaces displayPath. For "mkdir failed:C:\site\img" the
            // message names C:\site\img, not the page.
            displayPath = ex.getMessage().substring("mkdir failed:".length());
            msg = Util.msg("mkdir.error.generic" + (canRetry ? ".retry" : ""), new Object[] {
                displayPath
            });
        }
        else
            msg = Util.msg("save.error.generic" + (canRetry ? ".retry" : ""), new Object[] {
                displayPath
            });
        if (canRetry) {
            // With custom options the dialog returns the index of the chosen button. Retry is 0,
            // which equals OK_OPTION, so only Retry returns true; Cancel (1) or closing (-1)
            // returns false.
            int answer = JOptionPane.showOptionDialog(parent, msg, Util.msg("warning"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] {
                        Util.msg("retry"), Util.msg("cancel")
                    }, Util.msg("retry"));
            return answer == JOptionPane.OK_OPTION;
        }
        else {
            JOptionPane.showMessageDialog(parent, msg, Util.msg("warning"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }
    protected static void deleteAutosavePageAsset(PageAsset pageAsset) {
        if (pageAsset != null) {
            Site site = ApplicationFrame.getInstance().getActiveSite();
            if (site != null) {
                // With no active site nothing is removed and the autosave file is kept. The path
                // is read before the asset leaves the site, and the result of delete is ignored.
                File localPath = pageAsset.getLocalPath();
                site.removeAsset(pageAsset);
                localPath.delete(); // delete the autosave file
            }
        }
    }
}
