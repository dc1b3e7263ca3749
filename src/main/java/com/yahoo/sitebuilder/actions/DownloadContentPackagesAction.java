/*
 * Shows a dialog that lists the content packages on the server that are not yet installed, lets
 * the user check the ones to install, and installs them while showing progress.
 * downloadContentPackages first checks that the application is online, then opens a DownloadDialog
 * over the front window. init lays out the dialog and starts a thread that loads the package list.
 * Back on the event thread it builds the tree and a column of checkboxes with createTree. Checking
 * a box calls ContentPackage.setSelected, whose change event makes selectionListener recompute the
 * totals and enable the OK button. OK closes the dialog and starts a thread that runs
 * installSelectedContentPackages and then the caller's afterAction; the packages array and each
 * package's selected flag are the state these steps share.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.CumulativeProgressDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.TemplateFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Menu action that starts the content download flow on a background thread instead of the event
 * thread.
 */
public class DownloadContentPackagesAction extends AbstractAction {
    
    public DownloadContentPackagesAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }
    
    /**
     * Does nothing unless checkOnline returns true. The dialog's parent is the active window when
     * that is a Frame or a Dialog, otherwise the application frame. afterAction may be null; it
     * runs only after installSelectedContentPackages returns normally.
     */
    public static void downloadContentPackages(final Runnable afterAction) {
        if (ApplicationFrame.getInstance().checkOnline(ApplicationFrame.getInstance())) {
            Window activeWindow = Util.getActiveWindow();
        
            if (activeWindow instanceof Frame) {
                new DownloadDialog((Frame) activeWindow, afterAction).setVisible(true);
            } else if (activeWindow instanceof Dialog) {
                new DownloadDialog((Dialog) activeWindow, afterAction).setVisible(true);
            } else {
                new DownloadDialog(ApplicationFrame.getInstance(), afterAction).setVisible(true);
            }

        }
    }
    
    public void actionPerformed(ActionEvent e) {
        // Runs in the application's thread group, so the online check and the dialog construction
        // do not happen on the event thread that delivered the action; no afterAction is passed.
        new Thread(ApplicationFrame.THREAD_GROUP, "DownloadContentPackages") {
            public void run() {
                downloadContentPackages(null);
            }
        }.start();
    }
    
    
    /**
     * One downloadable zip on the server: its file listing, the key/value pairs from its
     * package.properties, an icon, and a selection flag that notifies its registered listeners
     * when it is set.
     */
    static class ContentPackage {
        private ServerFile path;
        private URL url;
        private String name;
        private int size;
        /**
         * Server entries found under the package's folder, plus the package.properties entry that
         * getAvailableContentPackages appends.
         */
        private ServerFile[] contents;
        /**
         * Starts empty, so lookups return null when no package.properties entry is present in
         * contents.
         */
        private Map<String, String> packageProperties;
        private Icon icon;
        private boolean selected;
        /**
         * Set by install to whatever Site.installContentPackage returns.
         */
        private File installedLocation;
        private List<ChangeListener> changeListeners = new ArrayList<>();
        
        /**
         * name is the last segment of the URL's file part, so a URL file ending in
         * "/content/resume.zip" gives "resume.zip". The icon defaults to ContentPackage.gif. Each
         * contents entry named package.properties is loaded, a later match replacing an earlier
         * one. The stream is closed in the finally block even when loading fails, and an
         * IOException from it ends construction.
         */
        private ContentPackage(ServerFile path, ServerFile[] contents) throws IOException {
            this.path = path;
            url = path.getURL();
            name = url.getFile();
            size = path.getSize();
            icon = Util.getIcon("ContentPackage.gif", null);
            name = name.substring(name.lastIndexOf("/") + 1);
            
            this.contents = contents;
            packageProperties = new HashMap<>();
            
            for (int i = 0; i < contents.length; i++) {
                if (contents[i].getName().equals("package.properties")) {
                    InputStream in = contents[i].getInputStream();
                    try {
                        packageProperties = Util.loadProperties(in);
                    } finally {
                        in.close();
                    }
                    
                    String iconPath = packageProperties.get("icon.path");
                    if (iconPath != null) {
                        try {
                            // The ".zip" suffix is cut from the package path and icon.path is
                            // appended as written: "/pkg.zip" with "/resources/i.gif" gives
                            // "/pkg/resources/i.gif". A FilestoreException only prints its trace,
                            // and the default icon stays.
                            String zipPath = path.toString();
                            iconPath = zipPath.substring(0, zipPath.length() - ".zip".length()) + iconPath;
                            icon = new ImageIcon(new ServerFile(iconPath).getImage());
                        } catch (FilestoreException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
        }
        
        /**
         * The tracker receives progress reports during the download; an IOException propagates to
         * installSelectedContentPackages, which handles it per package.
         */
        public void install(ProgressTracker tracker) throws IOException {
            installedLocation = Site.installContentPackage(url, name, tracker);
        }
        
        public ServerFile getPath() {
            return path;
        }
        
        public String getName() {
            return name;
        }
        
        public Icon getIcon() {
            return icon;
        }
        
        /**
         * Returns null when package.properties has no "description" key.
         */
        public String getDescription() {
            return packageProperties.get("description");
        }
        
        /**
         * The size is passed in whole thousands of bytes by integer division, so 123456 bytes
         * becomes "123".
         */
        public String getHTMLDescription() {
            return Util.msg("download.content.dialog.package.description",
                new String[] {
                    packageProperties.get("description"),
                    String.valueOf(getSize() / 1000)
                });
        }
        
        public int getSize() {
            return size;
        }
        
        public Map<String, String> getTemplateProperties() {
            return packageProperties;
        }
        
        public ServerFile[] getContents() {
            return contents;
        }
        
        /**
         * Counts distinct template groups among "template.*.name" entries whose value contains a
         * slash; values without a slash are ignored. The last segment is cut off. If what remains
         * still holds a slash, that remainder is the key, so "g/x/y" and "g/x/z" count once as
         * "g/x". Otherwise the full value is the key, so "a/b" and "a/c" count twice.
         */
        public int getTemplateCount() {
            int count = 0;
            Map templates = new HashMap();

            for (Iterator i = getTemplateProperties().entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                String key = (String) e.getKey();
                String value = (String) e.getValue();

                if (key.startsWith("template.") && key.endsWith(".name") && value.indexOf("/") != -1) {
                    value = value.substring(0, value.lastIndexOf("/"));
                    if (value.indexOf("/") != -1) {
                        templates.put(value, value);
                    } else {
                        templates.put((String) e.getValue(), value);
                    }
                }
                count++;
            }
            
            return templates.size();
        }
        
        /**
         * Counts plain-file entries whose local path contains "/site/clipart/". A
         * FilestoreException is reported, and the count reached so far is returned.
         */
        public int getClipartCount() {
            int count = 0;
        
            try {
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i].getLocalPath().indexOf("/site/clipart/") != -1
                            && contents[i].getType() == ServerFile.TYPE_FILE) {
                        count++;
                    }
                }
            } catch (FilestoreException e) {
                Util.reportException(e);
            }
        
            return count;
        }
        
        public boolean isSelected() {
            return selected;
        }
        
        /**
         * Fires the change event even when the value does not change, so listeners recompute on
         * every call.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            fireChangeEvent();
        }
        
        public void addChangeListener(ChangeListener l) {
            changeListeners.add(l);
        }
        
        public void removeChangeListener(ChangeListener l) {
            changeListeners.remove(l);
        }
        
        /**
         * Walks the listeners from last to first and creates the single shared event only when at
         * least one listener exists. A listener that removes itself during its callback therefore
         * does not cause another listener to be skipped.
         */
        public void fireChangeEvent() {
            ChangeEvent e = null;
            
            for (int i = changeListeners.size() - 1; i >= 0; i--) {
                if (e == null) {
                    e = new ChangeEvent(this);
                }
                changeListeners.get(i).stateChanged(e);
            }
        }
        
        /**
         * Gives the HTML description as the package's text wherever toString is used.
         */
        public String toString() {
            return getHTMLDescription();
        }
        
        /**
         * Lists the content root, asking for the "size" property, and keeps each ".zip" entry that
         * is not yet installed. The name checked for installation keeps its leading slash, for
         * example "/resume.zip". An IOException from any package's constructor aborts the whole
         * listing.
         */
        public static ContentPackage[] getAvailableContentPackages() throws IOException {
            Set properties = new HashSet();
            properties.add("size");

            ServerFile[] list = new ServerFile("@sitebuilder/content:/").list(true, properties);
            List result = new ArrayList();
            
            for (int i = 0; i < list.length; i++) {
                if (!list[i].getName().endsWith(".zip")) {
                    continue;
                }
                
                String prefix = list[i].getLocalPath();
                String name = prefix.substring(prefix.lastIndexOf("/"));
                ApplicationFrame.getInstance().getActiveSite();
                if (!Site.isContentPackageInstalled(name)) {
                    // "/resume.zip" becomes the prefix "/resume/", and the same listing is scanned
                    // for every entry under it, directories included.
                    prefix = prefix.substring(0, prefix.length() - ".zip".length()) + "/";
                    List contents = new ArrayList();
                    
                    for (int j = 0; j < list.length; j++) {
                        if (list[j].getLocalPath().startsWith(prefix)) {
                            contents.add(list[j]);
                        }
                    }
                    // Appended explicitly so the constructor reads this package.properties whether
                    // or not the listing returned it.
                    contents.add(new ServerFile("@sitebuilder/content:" + prefix + "resources/package.properties"));
                    
                    result.add(new ContentPackage(list[i], (ServerFile[]) contents.toArray(new ServerFile[contents.size()])));
                }
            }
            
            return (ContentPackage[]) result.toArray(new ContentPackage[result.size()]);
        }
    }
    
    /**
     * Tree entry for one template declared in a package's properties: the last segment of its name
     * is the label, and iconPath is the image shown when it is selected.
     */
    private static class Template {
        private ContentPackage contentPackage;
        private String name;
        private ServerFile iconPath;
        
        /**
         * id is the middle part of a "template.<id>.name" key. When no variants are listed,
         * resume.zip defaults to "default" and every other package to the six-page list. Only the
         * first parsed variant picks the icon file.
         */
        public Template(ContentPackage contentPackage, String id) {
            Map properties = contentPackage.getTemplateProperties();
            name = (String) properties.get("template." + id + ".name");
            name = name.substring(name.lastIndexOf("/") + 1);
            String variants = (String) properties.get("template." + id + ".variants");
            if (variants == null) {
                if (contentPackage.getName().equals("resume.zip")) {
                    variants = "default";
                } else {
                    variants = "home, services, aboutUs, contactUs, blank, productWizard";
                }
            }
            int variant = TemplateFactory.parseVariantString(variants)[0];
            // The icon path becomes the package path without ".zip", then "/resources/", then
            // icon.path: "/pkg.zip" with "shop.png" gives "/pkg/resources/shop.png". On a
            // FilestoreException iconPath stays null, and the preview is then cleared.
            String packagePath = contentPackage.getPath().toString();
            
            try {
                // For VARIANT_VERTICAL_BLANK, VARIANT_VERTICAL_HOME and VARIANT_DEFAULT the icon
                // path is used as given. For any other variant the variant number goes before the
                // extension. Example: "shop.png" with variant 3 becomes "shop - 3.png". Every
                // ".png" or ".jpg" in the value is rewritten.
                if (variant == TemplateFactory.VARIANT_VERTICAL_BLANK
                        || variant == TemplateFactory.VARIANT_VERTICAL_HOME
                        || variant == TemplateFactory.VARIANT_DEFAULT) {
                    iconPath = new ServerFile(
                            packagePath.substring(0, packagePath.length() - ".zip".length()) +
                            "/resources/" + (String) properties.get("template." + id + ".icon.path"));
                } else {
                    iconPath = new ServerFile(
                            packagePath.substring(0, packagePath.length() - ".zip".length()) +
                            "/resources/" + ((String) properties.get("template." + id + ".icon.path"))
                            .replaceAll("\\.png", " - " + variant + ".png")
                            .replaceAll("\\.jpg", " - " + variant + ".jpg"));
                }
            } catch (FilestoreException e) {
                e.printStackTrace();
            }
        }

        public ServerFile getIconPath() {
            return iconPath;
        }
        
        public String toString() {
            return name;
        }
    }
    
    /**
     * Dialog holding the package tree, an image preview, selection totals and the OK/Cancel
     * buttons; packages stays null until the lister thread loads it.
     */
    private static class DownloadDialog extends ModalDialog {
        private ContentPackage[] packages;
        private JPanel treeContainer;
        private JPanel checkboxes;
        private ImagePreview preview;
        private JLabel selectedCount;
        private JLabel selectedSize;
        private JLabel selectedDSLDownloadTime;
        private JLabel selected56KDownloadTime;
        /**
         * The check and uncheck buttons stay disabled until the checkbox panel exists, because
         * their handlers go through checkboxes.
         */
        private JButton checkAll;
        private JButton uncheckAll;
        private OKCancelButtonPanel buttonPanel;
        
        /**
         * Rebuilds the totals from all packages on every change. Download times divide the bytes
         * by 80000 for DSL and by 4000 for 56K: 2,000,000 bytes gives 25 seconds and 500 seconds,
         * and 500 seconds shows as 8 minutes. OK is enabled only while at least one package is
         * selected.
         */
        private ChangeListener selectionListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int count = 0;
                int size = 0;
                
                for (int i = 0; i < packages.length; i++) {
                    if (packages[i].isSelected()) {
                        count++;
                        size += packages[i].getSize();
                    }
                }
                
                selectedCount.setText(String.valueOf(count));
                selectedSize.setText(getSizeString(size));
                selectedDSLDownloadTime.setText(getTimeString(size / 80000));
                selected56KDownloadTime.setText(getTimeString(size / 4000));
                buttonPanel.getOKButton().setEnabled(count > 0);
            }
        };
        
        /**
         * The two constructors differ only in the parent type that ModalDialog accepts.
         */
        public DownloadDialog(Frame parent, Runnable afterAction) {
            super(parent, Util.msg("download.content.dialog.title"));
            init(afterAction);
        }
        
        public DownloadDialog(Dialog parent, Runnable afterAction) {
            super(parent, Util.msg("download.content.dialog.title"));
            init(afterAction);
        }
        
        /**
         * Lays out from top to bottom: the tree label, the tree area beside the preview, the check
         * buttons, four summary rows and the button panel. The lister thread starts last, so every
         * field its event-thread callback touches is already assigned.
         */
        private void init(final Runnable afterAction) {
            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            
            JLabel treeLabel = new AdvancedLabel(Util.msg("download.content.dialog.tree.label"));
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(6, 6, 0, 6);
            pane.add(treeLabel, c);
            
            // The preferred size is fixed at 350x180 whatever the child is, so swapping the wait
            // label for the scroll pane keeps the layout size.
            treeContainer = new JPanel(new BorderLayout()) {
                public Dimension getPreferredSize() {
                    return new Dimension(350, 180);
                }
            };
            
            final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("signin.please.wait.dialog.message"), SwingConstants.CENTER);
            waitLabel.setAntialiased(true);
            waitLabel.setBackground(UIManager.getColor("window"));
            waitLabel.setOpaque(true);
            waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
            waitLabel.setBorder(BorderFactory.createEtchedBorder());
            treeContainer.add(waitLabel);
            c.insets = new Insets(6, 6, 0, 0);
            c.gridwidth = 2;
            pane.add(treeContainer, c);
            
            preview = new ImagePreview();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(6, 0, 0, 6);
            pane.add(preview, c);
            
            // Loads the list off the event thread. On an IOException an error is shown and
            // packages stays null. The rest runs through invokeLater because it modifies Swing
            // components.
            final Thread lister = new Thread(ApplicationFrame.THREAD_GROUP, "PackageLister") {
                public void run() {
                    try {
                        packages = ContentPackage.getAvailableContentPackages();
                    }
                    catch(IOException ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("server.error.message"),
                                                      Util.msg("server.error.title"), JOptionPane.ERROR_MESSAGE);
                    }

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                    // With no packages the wait label stays and shows the no-content message; the
                    // tree and the check buttons are never created.
                    if (packages == null || packages.length <= 0) {
                        waitLabel.setText(Util.msg("download.content.dialog.no.content.available"));
                        waitLabel.setFont(new Font("Dialog", Font.BOLD, 12));
                    } else {
                        treeContainer.remove(waitLabel);

                        for (int i = 0; i < packages.length; i++) {
                            // Each package reports selection changes to selectionListener, which
                            // keeps the totals and the OK button current.
                            packages[i].addChangeListener(selectionListener);
                        }

                        JViewport checkboxViewport = new JViewport();
                        // A null layout is used because the tree's doLayout places each checkbox
                        // by pixel position; only the 30-pixel width of the preferred size is
                        // kept, and the height is replaced later.
                        checkboxes = new JPanel(null);
                        checkboxes.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor("control")));
                        checkboxes.setPreferredSize(new Dimension(30, 20));
                        checkboxes.setBackground(UIManager.getColor("window"));
                        checkboxViewport.setView(checkboxes);
                        JScrollPane scrollPane = new JScrollPane(createTree(packages, checkboxes));
                        // As the row header, the checkbox panel scrolls vertically together with
                        // the tree rows.
                        scrollPane.setRowHeader(checkboxViewport);
                        treeContainer.add(scrollPane);
                        treeContainer.validate();
                        
                        // now the stuff that depends on there being contents...
                        checkAll.setEnabled(true);
                        uncheckAll.setEnabled(true);
                    }
                        }
                    });
                }
            };
            
            JPanel checkButtons = new JPanel(new GridLayout(1, 2, 6, 0));
            checkAll = new JButton();
            LabelInfo.configureButton(checkAll, Util.msg("download.content.dialog.check.all"));
            checkAll.setEnabled(false);
            checkAll.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Setting the checkbox fires its change listener, which selects the package
                    // and updates the totals.
                    for (int i = 0; i < checkboxes.getComponentCount(); i++) {
                        ((JCheckBox) checkboxes.getComponent(i)).setSelected(true);
                    }
                }
            });
            checkButtons.add(checkAll);
            uncheckAll = new JButton();
            LabelInfo.configureButton(uncheckAll, Util.msg("download.content.dialog.uncheck.all"));
            uncheckAll.setEnabled(false);
            uncheckAll.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (int i = 0; i < checkboxes.getComponentCount(); i++) {
                        ((JCheckBox) checkboxes.getComponent(i)).setSelected(false);
                    }
                }
            });
            checkButtons.add(uncheckAll);
            c.insets = new Insets(0, 6, 6, 6);
            pane.add(checkButtons, c);
            
            // Each summary row puts its bold label in a cell one column wide and its value with
            // REMAINDER, which ends the grid row; values start at zero.
            JLabel selectedCountLabel = new JLabel(Util.msg("download.content.dialog.selected.count.label"));
            selectedCountLabel.setFont(selectedCountLabel.getFont().deriveFont(Font.BOLD));
            c.insets = new Insets(0, 6, 3, 0);
            c.gridwidth = 1;
            pane.add(selectedCountLabel, c);
            selectedCount = new JLabel("0");
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(selectedCount, c);
            
            JLabel selectedSizeLabel = new JLabel(Util.msg("download.content.dialog.selected.size.label"));
            selectedSizeLabel.setFont(selectedSizeLabel.getFont().deriveFont(Font.BOLD));
            c.insets = new Insets(0, 6, 3, 0);
            c.gridwidth = 1;
            pane.add(selectedSizeLabel, c);
            selectedSize = new JLabel(getSizeString(0));
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(selectedSize, c);
            
            JLabel selectedDSLDownloadTimeLabel = new JLabel(Util.msg("download.content.dialog.selected.dsl.download.time.label"));
            selectedDSLDownloadTimeLabel.setFont(selectedDSLDownloadTimeLabel.getFont().deriveFont(Font.BOLD));
            c.insets = new Insets(0, 6, 3, 0);
            c.gridwidth = 1;
            pane.add(selectedDSLDownloadTimeLabel, c);
            selectedDSLDownloadTime = new JLabel(getTimeString(0));
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(selectedDSLDownloadTime, c);
            
            JLabel selected56KDownloadTimeLabel = new JLabel(Util.msg("download.content.dialog.selected.56K.download.time.label"));
            selected56KDownloadTimeLabel.setFont(selected56KDownloadTimeLabel.getFont().deriveFont(Font.BOLD));
            c.insets = new Insets(0, 6, 3, 0);
            c.gridwidth = 1;
            pane.add(selected56KDownloadTimeLabel, c);
            selected56KDownloadTime = new JLabel(getTimeString(0));
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(selected56KDownloadTime, c);
            
            // The wait cursor goes up before the dialog closes, and it comes down in the finally
            // block even if installing throws. afterAction runs only if
            // installSelectedContentPackages returns normally. Installing runs on its own thread
            // so the event thread stays free for the progress dialog.
            buttonPanel = new OKCancelButtonPanel(this, new ActionListener() { 
                public void actionPerformed(ActionEvent e) {
                    ApplicationFrame.getInstance().waitCursorUp();
                    dispose();
                    new Thread(ApplicationFrame.THREAD_GROUP, "PackageInstaller") {
                        public void run() {
                            try {
                                installSelectedContentPackages();
                                if (afterAction != null) {
                                    afterAction.run();
                                }
                            } finally {
                                ApplicationFrame.getInstance().waitCursorDown();
                            }
                        }
                    }.start();
                }
            }, "context.download.content.dialog");
            
            // OK is relabelled as the download button and starts disabled until selectionListener
            // enables it.
            JButton okButton = buttonPanel.getOKButton();
            okButton.setText(Util.msg("download"));
            okButton.setEnabled(false);
            c.anchor = Util.getButtonAlignment();
            c.insets = new Insets(12, 6, 6, 6);
            pane.add(buttonPanel, c);
            lister.start();
        }
        
        /**
         * Bytes of the packages already processed, written by the installer thread and read in the
         * progress callbacks to work out progress within the current package.
         */
        int cumulativeByteCount;
        
        /**
         * Returns at once when the list never loaded or nothing is selected. The progress dialog's
         * parent is the active window, and whether more than one package is selected is passed to
         * it. Packages install in array order with one shared tracker.
         */
        private void installSelectedContentPackages() {
            cumulativeByteCount = 0;
            int totalSize = 0;
            int count = 0;
            
            if (packages == null) {
                // error should have already been reported
                return;
            }
            
            for (int i = 0; i < packages.length; i++) {
                if (packages[i].isSelected()) {
                    totalSize += packages[i].getSize();
                    count++;
                }
            }
            
            if (count == 0) {
                // nothing to do
                return;
            }

            CumulativeProgressDialog tempDialog;
            if (Util.getActiveWindow() instanceof Frame) {
                tempDialog = new CumulativeProgressDialog(
                    (Frame) Util.getActiveWindow(),
                    Util.msg("download.content.progress.dialog.title"),
                    Util.msg("download.content.progress.dialog.message"),
                    (count > 1));
            } else {
                tempDialog = new CumulativeProgressDialog(
                    (Dialog) Util.getActiveWindow(),
                    Util.msg("download.content.progress.dialog.title"),
                    Util.msg("download.content.progress.dialog.message"),
                    (count > 1));
            }

            final CumulativeProgressDialog dialog = tempDialog;
            final JProgressBar cumulativeProgressBar = dialog.getCumulativeProgressBar();
            final JProgressBar currentFileProgressBar = dialog.getCurrentFileProgressBar();
            
            // The cumulative bar counts bytes across all selected packages.
            cumulativeProgressBar.setMaximum(totalSize);
            
            // The loop below runs on this thread while the progress dialog is shown from a
            // separate thread.
            new Thread(ApplicationFrame.THREAD_GROUP, "DialogRunner") {
                public void run() {
                    dialog.setVisible(true);
                }
            }.start();
            
            try {
                final ProgressTracker progressTracker = new ProgressTracker();
                // The tracker's current value is treated as a running total over all packages.
                // With a first package of 300000 bytes done, a value of 350000 shows 50000 on the
                // current bar and 350000 on the cumulative bar. Updates are posted to the event
                // thread.
                progressTracker.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                currentFileProgressBar.setMaximum(progressTracker.getMaximum());
                                int value = progressTracker.getCurrentValue();
                                
                                currentFileProgressBar.setValue(value - cumulativeByteCount);
                                cumulativeProgressBar.setValue(value);
                            }
                        });
                    }
                });
                System.out.println("downloading " + totalSize + " bytes");
                
                // Before each install the tracker maximum is set to that package's size, and the
                // label is updated and waited for on the event thread.
                for (int i = 0; i < packages.length; i++) {
                    if (packages[i].isSelected()) {
                        final ContentPackage currentPackage = packages[i];
                        progressTracker.setMaximum(currentPackage.getSize());
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.setCurrentFileText(currentPackage.getDescription());
                            }
                        });
                        
                        try {
                            packages[i].install(progressTracker);
                        } catch (IOException e) {
                            // A failed package is deselected so it is left out of the success
                            // counts. OK continues with the next package. Any other answer
                            // deselects all later packages and stops the loop.
                            packages[i].setSelected(false);
                            
                            if (JOptionPane.showConfirmDialog(
                                Util.getActiveWindow(),
                                Util.msg("download.content.error.generic", new String[] { currentPackage.getDescription() }),
                                Util.msg("error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION) {
                                
                                for (int j = i + 1; j < packages.length; j++) {
                                    packages[j].setSelected(false);
                                }
                                break;
                            }
                        }
                        
                        // Also runs after a failure the user chose to skip, so the running total
                        // stays aligned with the cumulative bar's maximum.
                        cumulativeByteCount += packages[i].getSize();
                    }
                }
                
                // Only packages still selected, that is installed without error, are counted; the
                // message is shown even when both counts are zero.
                int templateCount = 0;
                int clipartCount = 0;

                for (int i = 0; i < packages.length; i++) {
                    if (packages[i].isSelected()) {
                        templateCount += packages[i].getTemplateCount();
                        clipartCount += packages[i].getClipartCount();
                    }
                }
                
                JOptionPane.showMessageDialog(
                    Util.getActiveWindow(),
                    Util.msg("download.content.success.message", new Integer[] {
                        new Integer(templateCount),
                        new Integer(clipartCount)
                    }),
                    Util.msg("download.content.success.title"),
                    JOptionPane.INFORMATION_MESSAGE);
                
            } finally {
                // Runs whether the loop finishes, breaks or throws, so the progress dialog is
                // always closed.
                dialog.dispose();
            }
        }
        
        /**
         * Whole thousands by integer division: 0 gives "0K" and 1999 gives "1K".
         */
        private static String getSizeString(int bytes) {
            return bytes / 1000 + "K";
        }
        
        /**
         * Under a minute it shows seconds; under an hour it shows minutes rounded to the nearest,
         * so 89 gives 1 and 90 gives 2. Beyond that it shows whole hours plus rounded minutes, so
         * 3690 gives 1 hour and 2 minutes.
         */
        private static String getTimeString(int seconds) {
            if (seconds < 60) {
                return Util.msg("seconds", new Integer[] { new Integer(seconds) });
            }

            if (seconds < 60 * 60) {
                int minutes = (seconds + 30) / 60;
                
                return Util.msg("minutes", new Integer[] { new Integer(minutes) });
            }

            int hours = seconds / 3600;
            int minutes = ((seconds % 3600) + 30) / 60;
            
            return Util.msg("hours.minutes", new Integer[] {
                new Integer(hours),
                new Integer(minutes)
            });
        }
        
        /**
         * Builds a tree from slash-separated paths: each package sits at "/<name>" under a hidden
         * root, with its site files and templates below it. A checkbox column is kept next to the
         * package rows.
         */
        private JTree createTree(ContentPackage[] packages, final JPanel checkboxes) {
            RelativePathTree result = new RelativePathTree(Util.msg("download.content.dialog.tree.root")) {
                public String getText(Object nodeObject) {
                    if (nodeObject instanceof ServerFile) {
                        return((ServerFile) nodeObject).getName();
                    } else {
                        return super.getText(nodeObject);
                    }
                }
                
                public Icon getIcon(Object nodeObject) {
                    if (nodeObject instanceof ContentPackage) {
                        return((ContentPackage) nodeObject).getIcon();
                    } else {
                        return super.getIcon(nodeObject);
                    }
                }
                
                public TreeCellRenderer createTreeCellRenderer() {
                    return new RelativePathTreeCellRenderer(this) {
                        // Foreground changes are reported as text changes.
                        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
                            if (propertyName == "foreground") {
                                propertyName = "text";
                            }
                            
                            super.firePropertyChange(propertyName, oldValue, newValue);
                        }
                    };
                }
                
                // Rebuilt after every tree layout, because rows move when nodes expand or
                // collapse. The column keeps its width and takes the tree's height. Every row two
                // levels deep, a package row, gets a new checkbox initialized from the package's
                // flag, so selections survive the rebuild. Each checkbox is centered in the column
                // and in its row's bounds.
                public void doLayout() {
                    super.doLayout();
                    
                    int checkboxesWidth = checkboxes.getPreferredSize().width;
                    checkboxes.setPreferredSize(new Dimension(checkboxesWidth, getPreferredSize().height));
                    while (checkboxes.getComponentCount() > 0) {
                        checkboxes.remove(0);
                    }
                    
                    for (int i = 0; i < getRowCount(); i++) {
                        TreePath path = getPathForRow(i);
                        
                        if (path.getPathCount() == 2) {
                            final ContentPackage contentPackage =
                                (ContentPackage) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                            final JCheckBox checkbox = new JCheckBox();
                            checkbox.setSelected(contentPackage.isSelected());
                            checkbox.addChangeListener(new ChangeListener() {
                                public void stateChanged(ChangeEvent e) {
                                    contentPackage.setSelected(checkbox.isSelected());
                                }
                            });
                            checkbox.setBackground(null);
                            checkbox.setSize(checkbox.getPreferredSize());
                            Rectangle rowBounds = getRowBounds(i);
                            checkbox.setLocation((checkboxesWidth - checkbox.getWidth()) / 2,
                                                 rowBounds.y + (rowBounds.height - checkbox.getHeight()) / 2);

                            checkboxes.add(checkbox);
                            checkboxes.repaint();
                        }
                    }
                }
            };
            // A row height of zero makes JTree ask the renderer for each row's height.
            result.setRowHeight(0);
            
            for (int i = 0; i < packages.length; i++) {
                result.addNode(packages[i], "/" + packages[i].getName());

                ServerFile[] contents = packages[i].getContents();
                for (int j = 0; j < contents.length; j++) {
                    String localPath = contents[j].getLocalPath();
                    // The first path segment is dropped and only non-directory entries under
                    // "/resources/site/" are kept, moved under the package node.
                    // "/resume/resources/site/clipart/a.gif" becomes "/resume.zip/clipart/a.gif".
                    localPath = localPath.substring(localPath.indexOf("/", 1));
                    
                    try {
                        if (contents[j].getType() != ServerFile.TYPE_DIRECTORY &&
                            localPath.startsWith("/resources/site/")) {
                            
                            localPath = localPath.substring("/resources/site".length());
                            localPath = "/" + packages[i].getName() + localPath;
                            result.addNode(contents[j], localPath);
                        }
                    } catch (FilestoreException e) {
                        e.printStackTrace();
                    }
                }
                                    
                
                // Every property key ending in ".name" is treated as a template. The node path
                // uses the full value, so slashes in the value create nested folders under the
                // templates folder.
                for (Iterator iterator = packages[i].getTemplateProperties().entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry e = (Map.Entry) iterator.next();
                    String id = (String) e.getKey();
                    
                    if (id.endsWith(".name")) {
                        id = id.substring("template.".length(), id.length() - ".name".length());
                        String value = (String) e.getValue();
                        value.substring(value.lastIndexOf("/") + 1);
                        
                        Template template = new Template(packages[i], id);
                        result.addNode(template, "/" + packages[i].getName() + "/" + Util.msg("download.content.dialog.templates.root") +
                                       "/" + value);
                    }
                }
            }
            
            // The root is expanded before it is hidden, so its package rows are visible, and root
            // handles let each package be expanded.
            result.expandRow(0);
            result.setRootVisible(false);
            result.setShowsRootHandles(true);
            
            // A selected file previews itself and a template previews its icon path. A package, a
            // folder or an empty selection clears the preview.
            result.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    TreePath path = e.getNewLeadSelectionPath();
                    
                    if (path != null) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        Object userObject = node.getUserObject();
                        
                        if (userObject instanceof ServerFile) {
                            preview.setImageFile((ServerFile) userObject);
                            return;
                        } else if (userObject instanceof Template) {
                            preview.setImageFile(((Template) userObject).getIconPath() );
                            return;
                        }
                    }
                    
                    preview.setImageFile(null);
                }
            });
            
            return result;
        }
        
    }
    
}
