package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.StaticTemplate;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.wizards.WizardXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Creates a new site and performs the necessary arrangements to activate it in
 * the editor. Then, if requested by the user, a new page is created from a
 * template, with a navigation bar. <p>
 *
 * If there is an error creating the site, this action interrupts the wizard,
 * giving an error message, and stays on the same step.
 */
public class CreateSiteAction extends WizardStepAction {

    /**
     * Constructor. See <code>WizardStepAction#WizardStepAction</code>.
     */
    public CreateSiteAction(XMLLayout xmlContext, Element el) {
        super(xmlContext, el);
    }

    /**
     * Performs the task to create a site and (optionally) a page. <p>
     *
     * If there is an error while creating the site (error due to an invalid
     * site name or directory), this method will give an error message dialog,
     * and remain on the same step.
     */
    public void actionPerformed(ActionEvent ev) {
        final Map values = getXMLContext().getValues();
        Map messages = getMessageMap();

        // Validation runs with warnDirNotExists false, so no confirmation is asked here. It
        // removes every directory it created for its checks, so the directories are created again
        // below.
        if (!CreateSiteAction.isDirectoryValid(values, messages, false)) {
            return;
        }

        // A missing defaultSiteDirectory value would give a null path string here.
        // isDirectoryValid above already rejects null or empty values.
        File parent = new File((String) values.get("defaultSiteDirectory"));
        if (parent == null) {
            JOptionPane.showMessageDialog(
                Util.getActiveWindow(),
                MessageFormat.format((String) messages.get("mkdir.error.generic"),
                    new String[] {parent.getAbsolutePath()}),
                Util.msg("error"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            if (parent != null) {
                // The canonical form resolves ".", ".." and symbolic links, so the dialogs and the
                // site path below use the real location.
                parent = parent.getCanonicalFile();
            }
        } catch (IOException la) {
            la.printStackTrace();
            JOptionPane.showMessageDialog (Util.getActiveWindow(),
                                           Util.msg("newSite.dir.not.valid"),
                                           Util.msg("error"),
                                           JOptionPane.ERROR_MESSAGE);
            return;
        }
        // This may be missing again because isDirectoryValid deletes what it made. mkdirs creates
        // the whole missing chain at once.
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                JOptionPane.showMessageDialog
                    (Util.getActiveWindow(),
                     MessageFormat.format
                     ((String) messages.get("mkdir.error.generic"),
                      new String [] { parent.getAbsolutePath() }),
                     Util.msg("error"),
                     JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        File siteParent = null;
        try {
            siteParent = new File(parent, (String) values.get("siteName"));
            if (siteParent != null) {
                siteParent = siteParent.getCanonicalFile();
            }
        } catch (IOException la) {
            la.printStackTrace();
            JOptionPane.showMessageDialog (Util.getActiveWindow(),
                                           Util.msg("newSite.dir.not.valid"),
                                           Util.msg("error"),
                                           JOptionPane.ERROR_MESSAGE);
            return;
        }
        // An existing empty site directory is reused. A plain file with the site name throws
        // instead of showing a dialog.
        if (siteParent.exists()) {
            if (!siteParent.isDirectory()) {
                throw new IllegalArgumentException
                    ("the path " + siteParent
                     + " is a file, not a directory");
            }
        } else {
            // mkdir is enough here because the parent directory is known to exist at this point.
            if (!siteParent.mkdir()) {
                JOptionPane.showMessageDialog
                    (Util.getActiveWindow(),
                     MessageFormat.format
                     ((String) messages.get("mkdir.error.generic"),
                      new String [] { siteParent.getAbsolutePath() }),
                     Util.msg("error"),
                     JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // The wizard moves on and the toolbar and menus are enabled before any page exists. Pages
        // are only built inside the Runnable below.
        showNextStep();
        Util.enableAllToolBarItems
            (ApplicationFrame.getInstance().getToolBar());
        Util.enableAllMenuItems(ApplicationFrame.getInstance().getJMenuBar());

        final WizardXMLHandler.TemplatePicker picker
            = (WizardXMLHandler.TemplatePicker) getXMLContext().getComponent("templateKey");

        // Page creation is wrapped in this Runnable and handed to newSite together with the site
        // directory. Any exception inside it, including a bad wizard value, is reported rather
        // than thrown.
        Runnable createSite = new Runnable() {
                public void run() {
                    try {
                        WizardPanel panel
                            = (WizardPanel) getXMLContext().getRootComponent();
                        // The after action is read before the pages are built and run only after
                        // they are built.
                        Runnable afterAction = panel.getAfterAction();
                        // A missing pageType value throws here and ends up in the catch below.
                        if (((String) values.get("pageType")).equals("blank")) {
                            createBlankPage();
                        } else {
                            createMultiplePages(values);

                            // save the user's template selection
                            Preferences.set(
                                Preferences.KEY_TEMPLATE_CATEGORY,
                                picker.getSelectedTemplateCategory());
                            // When no template is selected, an empty string is stored instead of
                            // null.
                            String prefTemplate =
                                (picker.getSelectedTemplate() == null)
                                ? ""
                                : picker.getSelectedTemplate().toString();
                            Preferences.set(Preferences.KEY_TEMPLATE,
                                            prefTemplate);
                        }
                        if (afterAction != null) {
                            afterAction.run();
                        }
                    } catch (Exception la) {
                        Util.reportException(la);
                    }
                }
            };

        NewSiteAction.newSite(siteParent, createSite);
    }

    /**
     * Creates the page the user requested from a template but without any
     * navigation bar.
     */
    private void createBlankPage() {
        StaticTemplate pageTemplate
            = (StaticTemplate) TemplateFactory.getTemplate("blank");
        ArrayList pageTemplates = new ArrayList();
        pageTemplates.add(pageTemplate);

        create(null, pageTemplates);
    }

    /**
     * For the newly created site, create a set of pages based on the user's
     * request.
     * Possible page sets include a single page, a home page and some pages by
     * category, or an entire site.  In all the cases, new pages are specified
     * from a template, and optionally a new navigation bar is created.
     */
    private void createMultiplePages(Map values) {
        // pickedPages.count must be a decimal integer. A missing or non-numeric value throws
        // NumberFormatException.
        int pageCount = Integer.parseInt
            ((String) values.get("pickedPages.count"));

        String navbarName = null;
        if (((String) values.get("includeNavbar")).equals("true")) {
            // Only the last segment of the localized default name is kept, through getName(). The
            // site path is used only to build that name.
            File file = new File
                (ApplicationFrame.getInstance().getActiveSite().getLocalPath(),
                 (Site.NAVBAR_PATH + "/"
                  + Util.msg("navbar.default.name")).replace('/',
                                                           File.separatorChar));
            navbarName = file.getName();
        }

        String templateKey = (String) values.get("templateKey");

        ArrayList pageTemplates = new ArrayList();

        // Templates are read from pickedPages.0 up to pickedPages.(count-1). This order becomes
        // the page order and the navbar button order.
        for (int i = 0; i < pageCount; i++) {
            StaticTemplate pageTemplate
                = (StaticTemplate) TemplateFactory.getTemplateByName
                ((String) values.get("pickedPages." + i));
            pageTemplates.add(pageTemplate);
        }

        create(navbarName, pageTemplates);
    }

    /**
     * Creates a set of new pages from templates along with a navbar (when
     * requested). <p>
     *
     * Usually this methiod is passed a single template along with a
     * <code>null</code> navbarName when creating a blank page without an
     * associated navbar. In this case, the entire content publishing and site
     * updating is still done.
     *
     * @param navbarName name but not a path to a navigation bar asset name. If
     *          <code>null</code>, then a navbar element is not inserted in the
     *          newly created page.
     * @param pageTemplates a list of page templates;
     * @see NavbarPage
     */
    private void create(String navbarName,
                        ArrayList<StaticTemplate> pageTemplates) {

        // Create page assets for each template requested.
        // This is required before constructing the navbar.
        ArrayList pages = new ArrayList();
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // Each template gives one page. Its file name comes from the template's default file name
        // unless that file already exists in the site.
        for (int i = 0; i < pageTemplates.size(); i++) {
            Page page = pageTemplates.get(i).getPage();
            String defaultFileName =
                pageTemplates.get(i).getDefaultFileName();
            File f = new File(site.getLocalPath(), defaultFileName);
            if (f.exists()) {
                // The fallback name is the lowercased simple name with spaces turned into
                // underscores. For example, "About Us" becomes "about_us.html".
                defaultFileName =
                    pageTemplates.get(i).getSimpleName().toLowerCase();
                defaultFileName = defaultFileName.replaceAll(" ", "_");
                defaultFileName += ".html";
            }
            String virtualPath = "/" + defaultFileName;
            // An asset that already exists at this virtual path is reused. Otherwise an empty file
            // is written first, so the local file exists when the asset is created.
            Asset asset = site.getAsset(virtualPath);
            if (asset == null) {
                f = new File(site.getLocalPath(), defaultFileName);
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.close();
                } catch (IOException ioe) { }
                asset = site.createPageAsset(virtualPath);
            }
            // An existing asset that is not a PageAsset is not attached to the page.
            if (asset instanceof PageAsset) {
                page.setPageAsset((PageAsset) asset);
            }
            pages.add(page);
        }
        NavbarPage navbarPage = null;
        if (navbarName != null) {
            navbarPage = createNavbar(navbarName, (List) pages);
        }
        final NavbarPage navbar = navbarPage;

        for (int i = 0; i < pages.size(); i++) {
            final Page page = (Page) pages.get(i);

            if (navbar != null) {
                // Each page gets its own clone, because one AWT component can have only one
                // parent. The insert runs on the event thread, and this thread waits for it to
                // finish.
                Util.invokeAndWait(new Runnable() {
                        public void run() {
                            page.insertNavbar
                                (new NavbarElement((NavbarPage) navbar.clone()));
                        }
                    });
            } else {
                // If this page contains a navigation bar, make sure to
                // remove it.
                // Otherwise, it will appear in the newly created page.
                removeNavbar(page);
            }

            try {
                final File file = page.getPageAsset().getLocalPath();
                // The page is published into memory first. The file is opened only after
                // publishing succeeds.
                StringWriter sw = new StringWriter();
                PublishContext context = PublishContext.createLocalContext();
                PublishingEngine.publishPage(context, page, sw);
                final Writer fileWriter = new FileWriter(file);
                try {
                    fileWriter.write(sw.toString());
                } finally {
                    fileWriter.close();
                }

                // The editor is updated on the event thread. Any open page bound to the same asset
                // instance is closed, then the new page is added. The site is marked modified, and
                // the page is marked unmodified because it was just written.
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ApplicationFrame ui = ApplicationFrame.getInstance();
                            Page[] pages = ui.getOpenPages();
                            for (int i = 0; i < pages.length; i++) {
                                if (pages[i].getPageAsset()
                                    == page.getPageAsset()) {
                                    ui.removePage(pages[i]);
                                }
                            }
                            ui.addPage(page);
                            ui.getActiveSite().setModified(true);
                            page.setModified(false);
                        }
                    });
                SavePageAction.createThumbnail(page);
            } catch (Exception ex) {
                Util.reportException(ex);
            }
        }
    }

    /**
     * Removes the navbar placeholder element from the page if it happens to
     * have one. This will prevent the newly created page from displaying a
     * navigation bar that the user did not intend to have.
     */
    private void removeNavbar(Page page) {
        // Placeholders are found by type, wherever they are in the page's component list.
        for (int i = page.getComponentCount() - 1; i >= 0; i--) {
            if (page.getComponent(i) instanceof NavbarPlaceholderElement) {
                page.remove(page.getComponent(i));
            }
        }
    }

    /**
     * Creates a new <code>NavbarPage</code> containing pages for a set of page
     * assets specified by the user.
     *
     * @param navbarName new navigation bar name. If the name does not have the
     *          extension <code>.nav</code>, it will be added.
     *
     * @return a brand new navigation bar.
     */
    private NavbarPage createNavbar(String navbarName, List<Page> pages) {
        // For example, "main" becomes "main.nav".
        if (!navbarName.endsWith(".nav")) {
            navbarName = navbarName + ".nav";
        }

        // This relative virtual path is used only to look up an existing navbar asset. New assets
        // are created from the name alone.
        String navbarVirtualPath = "navigation_bars/" + navbarName;

        // pages must not be empty, or next() throws NoSuchElementException. Only the first page's
        // placeholder serves as the navbar source.
        Page firstPage = pages.iterator().next();

        for (int j = 0; j < firstPage.getComponentCount(); j++) {
            if (firstPage.getComponent(j) instanceof NavbarPlaceholderElement) {
                final NavbarPage navbarPage = ((NavbarPlaceholderElement) firstPage.getComponent
                              (j)).getNavbarPage();
                // The placeholder's navbar keeps its styling, but all of its existing buttons are
                // removed before new ones are added.
                while (navbarPage.getComponentCount() > 0) {
                    navbarPage.remove(0);
                }

                Iterator i = pages.iterator();
                while (i.hasNext()) {
                    Page page = (Page) i.next();

                    // Each page gets one button with the page title and the navbar's default font,
                    // style and color, linked to the page's asset.
                    NavbarButton button = navbarPage.createNavbarButton();
                    button.setText(page.getTitle());
                    button.setFont(new Font(navbarPage.getDefaultFontFamily(),
                                            Font.PLAIN,
                                            navbarPage.getDefaultFontSize()));
                    button.setBold(navbarPage.isBold());
                    button.setItalic(navbarPage.isItalic());
                    button.setUnderline(navbarPage.isUnderline());
                    button.setForeground(navbarPage.getTextColor());
                    button.setLinkAsset(page.getPageAsset());
                    navbarPage.add(button);
                }

                Site site = ApplicationFrame.getInstance().getActiveSite();
                NavbarAsset navbarAsset
                    = (NavbarAsset) site.getAsset(navbarVirtualPath);
                // An existing navbar at the same path is reused, so its asset is overwritten by
                // this save.
                if (navbarAsset == null) {
                    navbarAsset = site.createNavbarAsset(navbarName);
                }
                navbarPage.setNavbarAsset(navbarAsset);
                navbarAsset.setEditorType(NavbarPage.NAVBAR_DIALOG_EDITOR);

                navbarPage.invalidate();
                // A new Integer object is used, so this monitor is not shared with other code.
                final Integer lock = new Integer(0);
                // The lock is held from before saveNavbarPage is called until wait() releases it.
                // Because of this, a callback running on another thread cannot notify before this
                // thread is waiting.
                synchronized (lock) {
                    // lay out the navbar inside a temporary page before saving it
                    final Page dummy = new Page();
                    Util.createDummyPeers(dummy);
                    Util.invokeAndWait(new Runnable() {
                            public void run() {
                                dummy.add(navbarPage);
                                navbarPage.setSize(navbarPage.getPreferredSize());
                                navbarPage.validate();
                            }
                        });
                    dummy.remove(navbarPage);
                    Util.removeDummyPeers(dummy);

                    // wait until the navbar has been saved
                    SaveNavbarAction.saveNavbarPage
                        (ApplicationFrame.getInstance(), navbarPage, false,
                         new Runnable() {
                                 public void run() {
                                     synchronized (lock) {
                                         lock.notify();
                                     }
                                 }
                             }, null);
                    try {
                        // If the thread is interrupted, it stops waiting and the navbar is
                        // returned without any further check.
                        lock.wait();
                    } catch (InterruptedException x) {

                    }
                }

                return navbarPage;
            }
        }

        // This is reached only if the first page has no navbar placeholder.
        throw new IllegalArgumentException
            ("no navbar placeholder in " + pages.iterator().next());
    }

    /**
     * Returns a <code>Map</code> object containing messages used by this site
     * validation, keyed by accessor strings.
     * @see #isDirectoryValid(Map, Map)
     */
    private Map<String, String> getMessageMap() {
        // The short keys are the ones isDirectoryValid reads. The values are localized messages,
        // and some are MessageFormat patterns that take one path argument.
        Map result = new HashMap<String, String>();

        result.put
            ("empty.site.name", Util.msg("newSite.empty.site.name"));
        result.put
            ("empty.site.directory", Util.msg("newSite.empty.site.directory"));
        result.put
            ("directory.not.exists",
             Util.msg("newSite.site.directory.not.exists"));
        result.put
            ("directory.not.dir",
             Util.msg("newSite.site.directory.not.dir"));
        result.put
            ("directory.not.empty",
             Util.msg("newSite.directory.not.empty.step1"));
        result.put
            ("sitebuilder.subdirectory",
             Util.msg("newSite.directory.sitebuilder.directory"));
        result.put("mkdir.error.generic", Util.msg("mkdir.error.generic"));

        return result;
    }

    /**
     * Checks that given values are valid site parameters.
     * Equivalent to calling <code>isDirectoryValid(values, messages, true)</code>.
     */
    public static boolean isDirectoryValid(Map<String, String> values,
                                           Map<String, String> messages) {
        // This overload does ask for confirmation before creating a missing directory.
        return isDirectoryValid(values, messages, true);
    }

    /**
     * Checks that given values are valid site parameters.
     *
     * @param values values obtained from the site wizard;
     * @param messages messages obtained from the site wizard;
     * @param warnDirNotExists if <code>false</code>, we don't issue warnings.
     * This feature is used when the wizard is shown at initial step and
     * we don't know what the user wants to do. The valid cases then are:
     * blank page, single page, full site. So if the path doesn't exist we
     * don't know then to give the message to ask for creation.
     * @return false if either none or empty info provided, or the full name
     * of the site exists already, or the parent dir is created for this site.
     * @see #getMessageMap()
     */
    public static boolean isDirectoryValid(Map<String, String> values,
                                           Map<String, String> messages,
                                           boolean warnDirNotExists) {
        // Checks run in this order: empty name, empty directory, name syntax, directory syntax,
        // then the file system. Each failure shows one dialog and returns false.
        String siteName = values.get("siteName");
        if (siteName == null || siteName.equals(""))  {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          messages.get("empty.site.name"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String siteDir = values.get("defaultSiteDirectory");
        if (siteDir == null || siteDir.equals("")) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          messages.get("empty.site.directory"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // check that site name has valid path.
        Pattern pattern = Pattern.compile("([^\"/:*?<>|\\\\]+)");
        Matcher m = pattern.matcher(siteName);
        if (siteName.indexOf("..") > -1
            || siteName.startsWith(".")
            || !m.matches()) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                Util.msg("invalid.directory.name", new String[] { siteName }),
                Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // check that site directory has valid path; real directory existence
        // test below
        pattern = Pattern.compile("([^\"*?<>|]+)");
        m = pattern.matcher(siteDir);
        if (siteDir.indexOf("..") > -1
            || !m.matches()) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
            	Util.msg("invalid.directory.name", new String[] { siteDir }),
            	Util.msg("error"), JOptionPane.ERROR_MESSAGE);     
            return false; 
        }

        // check first if the site's parent directory exists
        ArrayList parentDirs = new ArrayList();
        File file = new File(siteDir);

        if (file == null) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("newSite.dir.not.valid"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            file = file.getCanonicalFile();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("newSite.dir.not.valid"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (!file.exists()) {
            if (warnDirNotExists) {
                // Any answer other than OK (0), including closing the dialog, cancels the check.
                if (JOptionPane.showConfirmDialog
                    (Util.getActiveWindow(),
                     MessageFormat.format(messages.get("directory.not.exists"),
                                          new String [] { file.getAbsolutePath() }),
                     Util.msg("warning"),
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.WARNING_MESSAGE) != 0) {
                    return false;
                }
            }

            // Each missing ancestor is recorded, up to the first one that exists, so the list
            // runs outermost first. That existing ancestor must be a directory.
            File parentDir = file;
            while (parentDir != null) {
                if (!parentDir.exists()) {
                    parentDirs.add(0, parentDir);
                    System.err.println ("parentDirs: " + parentDir);
                    parentDir = parentDir.getParentFile();
                } else {
                    if (!parentDir.isDirectory()) {
                        JOptionPane.showMessageDialog
                            (Util.getActiveWindow(),
                             MessageFormat.format
                             (messages.get("directory.not.dir"),
                              new String [] { parentDir.getAbsolutePath() }),
                             Util.msg("error"),
                             JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    break;
                }
            }
            file = new File(siteDir);
            if (!file.mkdirs()) {
                JOptionPane.showMessageDialog
                    (Util.getActiveWindow(),
                     MessageFormat.format
                     (messages.get("mkdir.error.generic"),
                      new String [] { file.getAbsolutePath() }),
                     Util.msg("error"),
                     JOptionPane.ERROR_MESSAGE);
                deleteDirs(parentDirs);
                return false;
            }
        }

        // check now if a site using siteName has been created in given path
        file = new File(file, siteName);

        if (file == null) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("newSite.dir.not.valid"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            file = file.getCanonicalFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("newSite.dir.not.valid"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // An existing site directory is accepted only if it is empty.
        if (file.exists()
            && file.isDirectory() && file.list() != null
            && file.list().length > 0) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          MessageFormat.format
                                          (messages.get("directory.not.empty"),
                                           new String [] { file.getAbsolutePath() }),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            deleteDirs(parentDirs);
            return false;
        }

        // Is there a file with the same name?
        if (file.exists() && !file.isDirectory()) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          messages.get("directory.not.dir"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            deleteDirs(parentDirs);
            return false;
        }

        // Create the site directory if it doesn't exist and add it to the list
        // of directories to remove if something goes wrong later.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              MessageFormat.format(messages.get("mkdir.error.generic"),
                                                                   new String [] {file.getAbsolutePath()}),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
                deleteDirs(parentDirs);
                return false;
            }
            parentDirs.add(file);
        }

        // Ensure the selected directory isn't inside an existing SiteBuilder
        // folder.
        File parent = file;
        while (parent != null) {
            File xmlFile = new File(parent, "site.xml");
            if (xmlFile.exists()) {
                JOptionPane.showMessageDialog
                    (Util.getActiveWindow(),
                     messages.get("sitebuilder.subdirectory"),
                     Util.msg("error"),
                     JOptionPane.ERROR_MESSAGE);
                deleteDirs(parentDirs);
                return false;
            }
            parent = parent.getParentFile();
        }

        // No preparation errors were encountered; tidy up and return success.
        deleteDirs(parentDirs);

        return true;
    }

    /**
     * Deletes the specified <code>File</code>s, last one first. A non-empty
     * directory is left in place.
     */
    private static void deleteDirs(ArrayList<File> parentDirs) {
        for (int i = parentDirs.size() - 1; i >= 0; i--) {
            parentDirs.get(i).delete();
        }
    }

}
