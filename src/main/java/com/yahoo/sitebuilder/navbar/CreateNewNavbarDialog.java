/*
 * Modal dialog for building or editing a navigation bar: the user moves non-hidden page assets
 * from a sorted list into an ordered table of buttons, edits each button's text, picks a theme or
 * custom style and a layout, and watches a live preview. The table model is the working state. A
 * self-restarting Swing timer copies it into the shared NavbarPage every 750 ms, and OK forces one
 * last copy before validating. OK then clones the page and saves it as a .nav file under the
 * site's navbar folder; a callback may then insert it into pages or open it in the navbar builder.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.navbar.InsertNavbarToAllRefPagesAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAsAction;
import com.yahoo.sitebuilder.dialogs.AddOnDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;

/**
 * Create new Navbar dialog surrounds the NavbarPage editor.  It provides
 * an interface for selecting which pages should be included in the Navbar,
 * a preview section to see how the Navbar is layout, and a name field to
 * hold the name of the Navbar.
 *
 * The set of pages that the user can select from to include in the Navbar
 * are these page files that satisfy all of the following criteria:
 * 1. The file is a page asset
 * 2. The file is not hidden
 * 3. The file is not already linked by a button of the Navbar
 *
 **/

public class CreateNewNavbarDialog extends ModalDialog {

    private boolean inStop = false;

    /**
     * Delay in milliseconds before each preview refresh. The timer is one-shot and restarts itself
     * from its listener, so the preview is re-synced with the table about every 750 ms while the
     * dialog is open.
     */
    private static final int STROKE_PHASE_DELAY = 750;  // 1000 = 1 sec

    private static Insets DEFAULT_INSETS = new Insets(3, 3, 3, 3);

    /**
     * Keys of the Properties built by AddToPageDialog, or built directly for the navbar builder.
     * Values are empty strings; the success callback tests only whether a key is present, with
     * get(...) != null.
     */
    static String CURRENT_PAGE = "currentPage";

    static String ALL_PAGES = "allPage";

    static String ALL_REF_PAGES = "allRefPage";

    static String EDIT = "edit";

    /**
     * Shared text-field editor for the button-text column. The add and remove actions stop it
     * before changing rows, so an edit in progress is committed before its row moves or
     * disappears.
     */
    private DefaultCellEditor editor;

    /**
     * Snapshot of the custom style. It is filled either from an existing page that has default
     * images but no theme, or after the customize dialog returns true. The theme listener writes
     * it back when the custom entry is selected, but only if customActiveImage is non-null.
     */
    private ImageAsset customActiveImage;

    private ImageAsset customInactiveImage;

    private ImageAsset customMouseOverImage;

    private String customFontFamily;

    private int customFontSize;

    private Color customTextColor;

    private boolean customBold;

    private boolean customItalic;

    private boolean customUnderline;

    private int customXTextMargin;

    private int customYTextMargin;

    private int customGap;

    /**
     * Working list of buttons. Column 0 holds a RelativePathAssetObject for the linked page and
     * column 1 the editable button text. updateButtons maps row i to button i, so row order is
     * button order, and it casts column 0 without checking.
     */
    PickedPagesTableModel pickedPagesModel = new PickedPagesTableModel();

    /**
     * Stores the names of all the page assets that the user can choose from.
     */
    private JList allPages = new JList();

    /**
     * Created in getTopPanel. getUpDownButtonPanel and every action that uses the table depend on
     * it existing, so they must run after that builder.
     */
    private JTable pickedPages;

    /**
     * Groups only the vertical and horizontal layout radios; their change listeners read its
     * selected action command.
     */
    private ButtonGroup group = new ButtonGroup();

    /**
     * Both buttons start disabled. The list and table selection listeners enable them only while
     * something is selected on the matching side.
     */
    private JButton add = new JButton();

    private JButton remove = new JButton();

    /**
     * Holds each theme subdirectory found by getThemePanel, followed by one custom-theme string as
     * the final item. The preview's listener treats any selection that is not a DirectoryAsset as
     * the custom entry.
     */
    private JComboBox theme = new JComboBox();

    /**
     * Stores the name of the Navbar.
     */
    JTextField navbarName;

    /**
     * Actual Navbar page which is modified.
     */
    NavbarPage navbarPage;

    /**
     * Timer to schedule the update of the Preview portion of the form.
     */
    Timer strokePhaseTimer = new Timer(STROKE_PHASE_DELAY,
        new ActionListener() {

            /**
             * When the timer goes off, this method is called. First, it calls
             * a method that updates the Preview portion of the form. Then it
             * restarts the Timer.
             * @param event the <code><b>ActionEvent</b></code>.
             */
            public void actionPerformed(ActionEvent event) {
                // Copies the table into the preview page, then schedules the next run, because the
                // timer is set not to repeat by itself.
                updateButtons();
                strokePhaseTimer.start();
            }
        });

    /**
     * Displays a modal Navbar dialog.
     * @param parent frame that owns this dialog.
     */
    public static void showDialog(SiteBuilderPageWindow parent) {
        // A null page makes init build a fresh one-button page, so this opens the dialog in create
        // mode.
        showDialog(parent, null);
    }

    /**
     * Displays a modal Navbar dialog.
     * @param parent frame that owns this dialog.
     * @param page Navbar page to be edited
     */

    public static void showDialog(SiteBuilderPageWindow parent, NavbarPage page) {
        // The owner is cast to Frame, so whatever window is passed must also be a Frame.
        CreateNewNavbarDialog dialog = new CreateNewNavbarDialog((Frame)parent, page);
        dialog.setVisible(true);
    }

    /**
     * Constructor
     * @param parent parent of this dialog.
     * @param page Navbar page to be edited
     */
    private CreateNewNavbarDialog(Frame parent, NavbarPage page) {
        // The title uses the edit message with the file name only when the page already has a
        // saved navbar asset. A page passed without an asset gets the create title.
        super(parent,
            page != null && page.getNavbarAsset() != null ? Util.msg(
                "navbar.edit.wizard.dialog.title",
                new String[] {page.getPageFileName()})
            : Util.msg("navbar.create.wizard.dialog.title"));

        if (page != null) {
            navbarPage = page;
        }
        init();
    }

    /**
     * Initializes the state of this object.
     */
    private void init() {
        // When there is no page to edit, a fresh one-button page is built, so the preview and
        // updateButtons always have a page to work on.
        if (navbarPage == null) {
            initNavbarPage();
        }

        // The preview shows the page in non-editable form. Editable is turned back on only for the
        // clone sent to the navbar builder in the success callback.
        navbarPage.setEditable(false);

        // Make sure the Navbar folder of the site tree is expanded
        if (getParent() instanceof ApplicationFrame) {
            // Under either owner frame type, the navbar folder of the active site is expanded in
            // that frame's site tree. Both branches take the site from ApplicationFrame.
            SiteTree siteTree = ApplicationFrame.getInstance().getSiteTree();
            siteTree.expandPath(siteTree.getTreePath(ApplicationFrame
                .getInstance().getActiveSite()
                .getAsset(Site.NAVBAR_PATH)));

            // NavbarFrame
        } else if (getParent() instanceof NavbarFrame) {
            SiteTree siteTree = NavbarFrame.getInstance().getSiteTree();
            siteTree.expandPath(siteTree.getTreePath(ApplicationFrame
                .getInstance().getActiveSite()
                .getAsset(Site.NAVBAR_PATH)));

        }

        // A single GridBag column stacks, from top to bottom: page picker, theme and layout,
        // preview, name and the OK/Cancel row. The preview is the only row given vertical weight,
        // so extra height goes to it.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Indicate that the top panel is to be resizable, but we 
        // don't want the entire preview panel to be filled.
        c.insets = new Insets(6, 3, 3, 3);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.BOTH;

        // The builders run in this order for a reason. getThemePanel fills the combo box before
        // getPreviewPanel attaches its listener and selects the initial theme. getSavePanel
        // creates the name field that the OK handler and AddToPageDialog read.
        JPanel topPanel = getTopPanel();
        c.fill = GridBagConstraints.BOTH;
        getContentPane().add(topPanel, c);

        c.weighty = 0.0;
        c.insets = DEFAULT_INSETS;

        c.fill = GridBagConstraints.HORIZONTAL;

        JPanel themePanel = getThemePanel();
        getContentPane().add(themePanel, c);

        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        // With weighty 1.0, this row absorbs any vertical resize of the dialog.
        getContentPane().add(getPreviewPanel(), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0.0;
        getContentPane().add(getSavePanel(), c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();

        OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this,
            new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // Flushes the table into the page first, so the clone saved below reflects the
                    // latest edits rather than the last timer tick.
                    updateButtons();

                    int result = -1;
                    Site site = ApplicationFrame.getInstance().
                        getActiveSite();

                    // From the navbar builder one button is enough. From anywhere else at least
                    // two rows are needed; with one row a message is shown and the dialog stays
                    // open.
                    if (getParent() instanceof NavbarFrame) {
                        if (pickedPagesModel.getRowCount() == 0) {
                            JOptionPane.showMessageDialog(
                                CreateNewNavbarDialog.this, Util
                                    .msg("navbar.no.pages.added"));
                            return;
                        }
                    } else {
                        // Make sure at least 2 pages were added.
                        if (pickedPagesModel.getRowCount() <= 1) {
                            JOptionPane.showMessageDialog(
                                CreateNewNavbarDialog.this,
                                Util.msg("navbar.atleast.two.pages.added"));
                            return;
                        }
                    }

                    // Name the Navbar
                    String name = navbarName.getText();

                    // An empty name keeps the dialog open and returns focus to the name field.
                    if (name == null || name.equals("")) {
                        JOptionPane.showMessageDialog(Util
                            .getActiveWindow(), Util
                                .msg("navbar.empty.filename"), Util
                                    .msg("invalid.filename.title"),
                            JOptionPane.WARNING_MESSAGE);
                        navbarName.requestFocus();
                        return;
                    }

                    boolean fileExists = false;
                    // Name rules, traced: "menu" passes and becomes "menu.nav"; "menu.nav" passes
                    // unchanged; "menu.html" is rejected, because any dot must belong to a
                    // trailing .nav extension. Names failing Util.isFilenameValid are rejected
                    // first.
                    if (!Util.isFilenameValid(name)) {
                        JOptionPane.showMessageDialog(Util
                            .getActiveWindow(), Util.msg(
                                "invalid.navbarName.message",
                                new String[] {name}), Util
                                    .msg("invalid.filename.title"),
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    } else if (name.indexOf(".") != -1
                        && !name.endsWith(".nav")) {

                        JOptionPane.showMessageDialog(Util
                            .getActiveWindow(), Util
                                .msg("navbar.invalid.filename.message",
                                    new String[] {name}), Util
                                        .msg("invalid.filename.title"),
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    } else if (!name.endsWith(".nav")) {
                        // Add .nav extension to the file name
                        name += ".nav";
                    }

                    // The target is the site's local path, then NAVBAR_PATH, then the name. The
                    // save calls receive it converted back to a site-relative path.
                    File file = new File(site.getLocalPath(),
                        Site.NAVBAR_PATH);
                    file = new File(file, name);

                    //file should be not exists or confirmed overwrite
                    if (navbarPage.getNavbarAsset() == null
                        && (file != null && file.exists())) {
                        // Only a brand-new navbar asks about overwriting an existing file.
                        // Agreeing sets fileExists for the save action; declining leaves the
                        // dialog open.
                        int choice = JOptionPane.showConfirmDialog(Util
                            .getActiveWindow(), Util.msg(
                                "save.as.file.exists", new Object[] {Util
                                    .getDisplayPath(file)}), Util
                                        .msg("warning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

                        if (choice == JOptionPane.YES_OPTION) {
                            fileExists = true;
                        } else {
                            return;
                        }
                    }

                    // Confirm whether to continue saving the file, add it 
                    // to the current page, to all pages referencing the 
                    // page or editing it.
                    Properties addToPageProp = null;

                    // For a new navbar, the builder owner goes straight to EDIT; any other owner
                    // asks through AddToPageDialog, and a null result (cancelled) leaves this
                    // dialog open. For an existing navbar, the user confirms the update instead,
                    // and no placement keys are set.
                    if (navbarPage.getNavbarAsset() == null) {
                        // Construct Add to Page dialog unless saving from the Navbar Editor
                        if (getParent() instanceof NavbarFrame) {
                            addToPageProp = new Properties();
                            addToPageProp.put(EDIT, "");
                        } else {
                            addToPageProp = new AddToPageDialog(
                                CreateNewNavbarDialog.this,
                                !(getParent() instanceof NavbarFrame)).result;
                        }

                        if (addToPageProp == null) {
                            return;
                        }
                    } else {
                        result = JOptionPane.showConfirmDialog(Util
                            .getActiveWindow(), Util
                                .msg("navbar.confirm.update", new Object[] {
                                    navbarPage.getNavbarAsset().getName()}),
                            Util.msg("warning"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                        if (result != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }

                    // From here addToPage is never null, so the success callback can query it
                    // without checks.
                    final Properties addToPage = addToPageProp != null
                        ? addToPageProp : new Properties();

                    // Save Navbar	
                    class NavbarPageClone {
                        /**
                         * A final holder lets the anonymous Runnables below read the clone; clone
                         * and cloneFinal refer to the same holder object.
                         */
                        NavbarPage clone;
                    }

                    final NavbarPageClone clone = new NavbarPageClone();
                    final NavbarPageClone cloneFinal = clone;
                    // Everything saved from here on is a copy, so later changes to the live
                    // preview page do not reach it. The callback clones again for each element or
                    // builder page it creates.
                    clone.clone = (NavbarPage)navbarPage.clone();
                    // Passed to the save-as calls below and run through Util.invokeAndWait. The
                    // branch that updates an existing navbar from a page window passes
                    // reactivatePage instead and never runs this.
                    Runnable successAction = new Runnable() {

                        public void run() {
                            Util.invokeAndWait(new Runnable() {

                                public void run() {

                                    // Current-page placement wraps another clone in a
                                    // NavbarElement and inserts it into the application's active
                                    // page, if there is one.
                                    if (addToPage.get(CURRENT_PAGE)
                                        != null) {

                                        cloneFinal.clone.setEditable(false);
                                        NavbarElement element =
                                            new NavbarElement(
                                                (NavbarPage)cloneFinal.clone
                                                    .clone());
                                        Page htmlPage = ApplicationFrame
                                            .getInstance().getActivePage();

                                        if (htmlPage != null) {
                                            // Undo listening is paused so that placeholder removal
                                            // and insertion are not recorded one by one. The
                                            // finally block resumes it even if insertion throws,
                                            // and adds the edit that startUndoListening returns.
                                            htmlPage.stopUndoListening();
                                            try {
                                                // Replace the NavbarPlaceholderElement with navbar element
                                                Point location = null;

                                                // Components are scanned from last to first, so
                                                // removing index i does not shift indices still to
                                                // be visited. Every placeholder is removed, and the
                                                // location kept is that of the lowest-index one,
                                                // because it is visited last.
                                                for (int i
                                                        = htmlPage.getComponentCount()
                                                        - 1; i
                                                        >= 0; --i) {

                                                    if (htmlPage
                                                        .getComponent(i)
                                                            instanceof NavbarPlaceholderElement) {

                                                        location = (
                                                            (Element)htmlPage
                                                                .getComponent(
                                                                    i))
                                                                .getElementLocation();
                                                        htmlPage.remove(i);
                                                    }
                                                }

                                                // With no placeholder, the page chooses the position
                                                // itself through insertNavbar. Otherwise the element
                                                // goes where the placeholder was, locations are
                                                // revalidated, and an InsertEdit recording its
                                                // component position is added so the insertion can
                                                // be undone.
                                                if (location == null) {
                                                    htmlPage
                                                        .insertNavbar(element);
                                                } else {
                                                    htmlPage
                                                        .insertElement(element,
                                                            location.x,
                                                            location.y,
                                                            false);
                                                    htmlPage
                                                        .validateElementLocations();

                                                    htmlPage
                                                        .getUndoManager()
                                                        .addEdit(
                                                            new InsertEdit(
                                                                htmlPage,
                                                                new Element[] {element},
                                                                null,
                                                                new int[] {htmlPage
                                                                    .getPosition(element)}));
                                                }
                                            } finally {
                                                htmlPage
                                                    .getUndoManager()
                                                    .addEdit(
                                                        htmlPage
                                                            .startUndoListening());
                                            }
                                        }
                                    }

                                    if (addToPage
                                        .get(ALL_REF_PAGES) != null) {
                                        // Inserting into every referencing page is delegated to
                                        // InsertNavbarToAllRefPagesAction, with this dialog as its
                                        // parent window.
                                        InsertNavbarToAllRefPagesAction
                                            .insertToAllRefPages(
                                                cloneFinal.clone,
                                                CreateNewNavbarDialog.this);
                                    }

                                    if (addToPage.get(EDIT) != null) {
                                        // Only the clone handed to the navbar builder becomes
                                        // editable; the element copies inserted into pages keep
                                        // the non-editable state.
                                        cloneFinal.clone
                                            .setEditable(true);
                                        NavbarFrame
                                            .show(ApplicationFrame
                                                .getInstance()
                                                .getActiveSite(),
                                                new Runnable() {

                                                    public void run() {
                                                        // An open builder page whose navbar asset is the
                                                        // same object as the clone's is removed before a
                                                        // fresh clone is added, so the builder does not show
                                                        // two copies. The break means at most one such page
                                                        // is removed.
                                                        Page[] openPages = NavbarFrame
                                                            .getInstance()
                                                            .getOpenPages();
                                                        for (int i = 0; i
                                                            < openPages.length; i++) {
                                                            if (((NavbarPage)openPages[i])
                                                                .getNavbarAsset() == cloneFinal.clone
                                                                    .getNavbarAsset()) {
                                                                NavbarFrame
                                                                    .getInstance()
                                                                    .removePage(openPages[i]);
                                                                break;
                                                            }
                                                        }

                                                        NavbarFrame
                                                            .getInstance()
                                                            .addNavbar(
                                                                (NavbarPage)cloneFinal.clone
                                                                    .clone());
                                                    }
                                                });

                                    }

                                    // Whatever the owner, the saved asset is selected in the main
                                    // application's site tree.
                                    ApplicationFrame.getInstance()
                                        .getSiteTree()
                                        .select(
                                            cloneFinal.clone
                                                .getNavbarAsset());

                                    // When the dialog was opened from AddOnDialog, the new asset
                                    // becomes that dialog's selection; from any other owner, its
                                    // selection is cleared.
                                    if (CreateNewNavbarDialog.this
                                        .getParent() instanceof AddOnDialog) {
                                        AddOnDialog.getInstance()
                                            .setSelectedNavbarAsset(
                                                cloneFinal.clone
                                                    .getNavbarAsset());
                                    } else {
                                        AddOnDialog.getInstance()
                                            .setSelectedNavbarAsset(null);
                                    }
                                }
                            });
                        }
                    };

                    // Save routing. A builder owner saves as a builder-type navbar. A new navbar
                    // from elsewhere saves as a dialog-type navbar through the owning page window,
                    // or else the application frame. An existing navbar under a page window is
                    // saved in place from navbarPage. If none of these match, nothing is saved,
                    // but the dialog still closes.
                    if (getParent() instanceof NavbarFrame) {
                        cloneFinal.clone.setEditorType(NavbarPage.NAVBAR_BUILDER_EDITOR);
                        SaveNavbarAsAction.saveNavbarAs(
                            (NavbarFrame)getParent(), site.getRelativePathFor(
                                file),
                            cloneFinal.clone, fileExists,
                            successAction, null);
                    } else if (navbarPage.getNavbarAsset() == null) {
                        cloneFinal.clone
                            .setEditorType(NavbarPage.NAVBAR_DIALOG_EDITOR);
                        if (getParent() instanceof SiteBuilderPageWindow) {
                            SaveNavbarAsAction.saveNavbarAs(
                                (SiteBuilderPageWindow)getParent(),
                                site.getRelativePathFor(file),
                                cloneFinal.clone, fileExists,
                                successAction, null);
                        } else {
                            SaveNavbarAsAction.saveNavbarAs(
                                ApplicationFrame.getInstance(),
                                site.getRelativePathFor(file),
                                cloneFinal.clone, fileExists,
                                successAction, null);
                        }
                    } else if (getParent() instanceof SiteBuilderPageWindow) {
                        // Remembers the page that was active before saving, so it can be selected
                        // again after the save changes the window's pages.
                        final Page activePage = ((SiteBuilderPageWindow)
                                getParent()).getActivePage();

                        // Used as both callbacks of saveNavbarPage. It defers with invokeLater,
                        // then makes active the open page whose asset is the same object as the
                        // remembered page's. It does nothing if no page was active.
                        Runnable reactivatePage = new Runnable() {

                            public void run() {
                                // Re-activate the page that was active before saving
                                SwingUtilities.invokeLater(new Runnable() {

                                    public void run() {
                                        if (activePage != null) {
                                            Page[] pages
                                                = ((SiteBuilderPageWindow)
                                                    getParent())
                                                        .getOpenPages();
                                            for (int i = 0; i
                                                < pages.length; i++) {
                                                if (pages[i] != null
                                                    && pages[i]
                                                        .getPageAsset()
                                                        == activePage
                                                            .getPageAsset()) {
                                                    ((SiteBuilderPageWindow)getParent())
                                                        .setActivePage(pages[i]);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        };

                        SaveNavbarAction.saveNavbarPage(
                            (SiteBuilderPageWindow)getParent(), navbarPage,
                            true, reactivatePage, reactivatePage);
                    }

                    // The timer is stopped before dispose, so it cannot call updateButtons on
                    // navbarPage after the dialog closes; dispose also stops it for other close
                    // paths.
                    strokePhaseTimer.stop();
                    dispose();
                }
            },
            navbarPage.getNavbarAsset() == null ? "context.navbar.create"
            : "context.navbar.edit.dialog");

        getContentPane().add(buttonPanel, c);

        // Make sure that the picked pages panel and the theme and layout
        // panel maintain resonable sizes.
        topPanel.setPreferredSize(new Dimension(Math.max(
            topPanel.getPreferredSize().width,
            themePanel.getPreferredSize().width), topPanel
            .getPreferredSize().height));
        // Setting the minimum to the preferred size stops GridBag from shrinking the picker below
        // the width computed above, which is at least the theme panel's width.
        topPanel.setMinimumSize(topPanel.getPreferredSize());

        // Coalescing merges tick events that have backed up. Non-repeating plus the restart in the
        // listener means the next 750 ms wait starts only after a refresh finishes.
        strokePhaseTimer.setCoalesce(true);
        strokePhaseTimer.setRepeats(false);
        strokePhaseTimer.start();
    }

    /**
     * Sets the size of this dialog.
     */
    public void updateSize() {
        // Fixed at 550 by 460 pixels and centred on the owner window.
        setSize(550, 460);
        setLocationRelativeTo(getParent());
    }

    /**
     * Dispose method
     */
    public void dispose() {
        // Stopping the timer here covers every way the dialog closes, including Cancel, which
        // never reaches the OK handler's own stop.
        strokePhaseTimer.stop();
        super.dispose();
    }

    private AbstractAction getRemoveAction() {
        return new AbstractAction() {

            public void actionPerformed(ActionEvent event) {
                // Ending an active edit first commits its text to the model, so the editor is not
                // left on a row that is about to be removed.
                if (pickedPages.isEditing()) {
                    editor.stopCellEditing();
                }

                DefaultListModel allModel = (DefaultListModel)allPages
                    .getModel();
                ArrayList selected = new ArrayList();

                // The selection is re-read after every removal, because removing a row shifts the
                // rows below it. For selected rows 1 and 3, the first pass removes row 1; old row
                // 3 becomes row 2 and is removed next.
                while (pickedPages.getSelectedRows() != null
                    && pickedPages.getSelectedRows().length > 0) {
                    Object obj = pickedPagesModel.getValueAt(
                        pickedPages.getSelectedRows()[0], 0);
                    selected.add(obj);
                    pickedPagesModel.removeRow(pickedPages
                        .getSelectedRows()[0]);

                }

                // Each returned page is put back at its sorted place by the model's addElement
                // override and added to the list selection. The list scrolls to the last one
                // handled. Text typed for a removed row is lost; adding the page again derives the
                // default text anew.
                int index = 0;
                for (int i = 0; i < selected.size(); ++i) {
                    Object obj = selected.get(i);
                    allModel.addElement(obj);
                    index = allModel.indexOf(obj);
                    allPages.addSelectionInterval(index, index);
                }

                allPages.ensureIndexIsVisible(index);
                allPages.requestFocus();
            }
        };
    }

    private AbstractAction getAddAction() {
        return new AbstractAction() {

            public void actionPerformed(ActionEvent event) {
                if (pickedPages.isEditing()) {
                    editor.stopCellEditing();
                }

                DefaultListModel allModel = (DefaultListModel)allPages
                    .getModel();
                // Selected values are captured before the loop, because selecting a table row
                // fires the table's selection listener, and that listener clears the list
                // selection.
                Object[] selected = allPages.getSelectedValues();

                for (int i = 0; i < selected.length; i++) {
                    // The default button text comes from NavbarButton.getPageName for the linked
                    // asset. The new row is appended and selected, and its page is removed from
                    // the list, so a page cannot be picked twice.
                    pickedPagesModel.addRow(selected[i], NavbarButton
                        .getPageName(((RelativePathAssetObject)selected[i])
                            .getRelativePathAsset()));
                    int index = pickedPagesModel.getRowCount() - 1;
                    pickedPages.addRowSelectionInterval(index, index);
                    allModel.removeElement(selected[i]);
                }

                // Scrolls the table to its last row, where the added pages were appended.
                pickedPages.scrollRectToVisible(getBoundsForRow(pickedPages
                    .getRowCount() - 1));

                pickedPages.requestFocus();
            }
        };
    }

    /**
     * Inner class to store the relative path asset object and provide
     * it's toString method.
     */
    class RelativePathAssetObject {
        /**
         * Wraps a page asset for the list and for table column 0. Removal and indexOf in the list
         * rely on default identity equality, which works because the same wrapper object moves
         * between the list and the table.
         */
        RelativePathAsset asset;

        public RelativePathAssetObject(RelativePathAsset asset) {
            this.asset = asset;
        }

        /* Displays the path without the leading slash '/', as page assets
         * may be under sub directories.
         */
        public String toString() {

            // Drops the first character, the leading slash, so "/sub/page.html" shows as
            // "sub/page.html". This string drives list display, sorting in the list model and both
            // renderers.
            return asset.getRelativePath().substring(1);
        }

        public RelativePathAsset getRelativePathAsset() {
            return asset;
        }
    }

    /**
     * Two-column model in which row order is button order. Column 0 is read-only and holds the
     * RelativePathAssetObject; column 1 is editable and holds the button text as a String.
     */
    class PickedPagesTableModel extends DefaultTableModel {
        /**
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount() {
            return 2;
        }

        public void addRow(Object rowData) {
            super.addRow(new Object[] {rowData});
        }

        public void addRow(Object rowData, String text) {
            super.addRow(new Object[] {rowData, text});
        }

        /**
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int row, int column) {
            // Only the button-text column can be edited; the linked page changes only through
            // remove and add.
            if (column == 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName(int column) {
            if (column == 0) {
                return Util.msg("navbar.link.asset");
            } else {
                return Util.msg("navbar.button.text");
            }
        }

        /**
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class getColumnClass(int columnIndex) {
            // String.class for column 1 selects the String editor and the text-field renderer
            // registered in getTopPanel. Column 0 falls to the Object renderer, which adds the
            // asset icon.
            if (columnIndex == 1) {
                return String.class;
            } else {
                return Object.class;
            }
        }
    }

    /**
     * Panel containing the up and down buttons used to
     * re-order the pages to create the navbar.
     * @return The panel containing the up and down buttons.
     */
    private JPanel getUpDownButtonPanel() {
        // Two stacked arrow buttons that move the selected table rows one place up or down. They
        // are also bound to the Up and Down keys in the table.
        JPanel upDownButtonPanel = new JPanel(new GridLayout(2, 1));

        JButton up = new JButton(Util.getIcon("Up.gif"));

        if (Util.useButtonMargins()) {
            up.setMargin(DEFAULT_INSETS);
        }

        AbstractAction upActionListener = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int indices[] = pickedPages.getSelectedRows();
                Arrays.sort(indices);
                // Nothing moves if no row is selected, or if the topmost selected row is already
                // row 0. A block that touches the top stays as it is instead of being reordered.
                if (indices.length < 1) {
                    return;
                }

                if (indices[0] == 0) {
                    return;
                }

                // Clearing the selection and ending any edit before rows move keeps the editor and
                // selection from pointing at shifted rows; each moved row is reselected at its new
                // index.
                pickedPages.clearSelection();
                pickedPages.editingStopped(new ChangeEvent(pickedPages));

                // Rows are moved in ascending order, so each goes into the slot just freed. For
                // selected rows 2 and 3, row 2 moves to 1, then row 3 moves to 2, and the new
                // selection is rows 1 and 2.
                for (int i = 0; i < indices.length; ++i) {
                    int index = indices[i];

                    if (index == 0) {
                        continue;
                    }

                    pickedPagesModel.moveRow(index, index, index - 1);

                    pickedPages.addRowSelectionInterval(index - 1, index - 1);
                }

                indices = pickedPages.getSelectedRows();
                if (indices.length == 0) {
                    pickedPages.scrollRectToVisible(getBoundsForRow(0));

                } else {
                    pickedPages.scrollRectToVisible(getBoundsForRow(
                        indices[0]));
                }

                pickedPages.requestFocus();
            }
        };
        up.addActionListener(upActionListener);

        // Reflect the selection
        up.setEnabled(false);

        JButton down = new JButton(Util.getIcon("Down.gif"));

        if (Util.useButtonMargins()) {
            down.setMargin(DEFAULT_INSETS);
        }

        AbstractAction downActionListener = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {

                int indices[] = pickedPages.getSelectedRows();
                Arrays.sort(indices);

                // Mirrors the up action: nothing moves if no row is selected, or if the bottom
                // selected row is already the last row.
                if (indices.length < 1) {
                    return;
                }

                if (indices[indices.length - 1]
                    == pickedPagesModel.getRowCount() - 1) {
                    return;
                }

                pickedPages.clearSelection();
                pickedPages.editingStopped(new ChangeEvent(pickedPages));

                // Rows are moved in descending order, so a row never lands on one that has not
                // moved yet. With five rows and rows 1 and 2 selected, row 2 moves to 3, then row
                // 1 moves to 2.
                for (int i = indices.length - 1; i >= 0; --i) {
                    int index = indices[i];

                    if (index == pickedPagesModel.getRowCount() - 1) {
                        continue;
                    }

                    pickedPagesModel.moveRow(index, index, index + 1);
                    pickedPages.addRowSelectionInterval(index + 1, index + 1);
                }

                indices = pickedPages.getSelectedRows();
                if (indices.length == 0) {
                    pickedPages.scrollRectToVisible(getBoundsForRow(0));

                } else {
                    pickedPages.scrollRectToVisible(getBoundsForRow(
                        indices[0]));
                }

                pickedPages.requestFocus();
            }
        };
        down.addActionListener(downActionListener);

        // Reflect the selection
        down.setEnabled(false);

        class PickedPagesListSelectionListener implements
            ListSelectionListener {
            /**
             * Keeps only one side selected: a table selection clears the list selection, and the
             * list's listener does the reverse. Up is disabled when the topmost selected row is 0,
             * and Down when the bottom one is the last row, matching the early returns in the
             * actions.
             */
            public void valueChanged(ListSelectionEvent e) {
                int[] selected = pickedPages.getSelectedRows();

                if (selected != null && selected.length > 0) {
                    allPages.clearSelection();
                    remove.setEnabled(true);

                    Arrays.sort(selected);

                    if (selected[0] == 0) {
                        up.setEnabled(false);
                    } else {
                        up.setEnabled(true);
                    }

                    if (selected[selected.length - 1]
                        == pickedPagesModel.getRowCount() - 1) {
                        down.setEnabled(false);
                    } else {
                        down.setEnabled(true);
                    }
                } else {
                    remove.setEnabled(false);
                    up.setEnabled(false);
                    down.setEnabled(false);
                }
            }
        }

        pickedPages.getSelectionModel().addListSelectionListener(
            new PickedPagesListSelectionListener());

        upDownButtonPanel.add(up);
        upDownButtonPanel.add(down);

        // In the focused table, the Up and Down keys move the selected rows instead of moving the
        // selection.
        pickedPages.getInputMap(
            JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                "up");
        pickedPages.getInputMap(
            JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                "down");

        pickedPages.getActionMap().put("up", upActionListener);
        pickedPages.getActionMap().put("down", downActionListener);

        return upDownButtonPanel;
    }

    /**
     * Panel allowing the user to select the theme and the layout
     * for the navbar.
     * @return The panel with the theme and layout drop downs.
     */
    private JPanel getThemePanel() {
        // Themes are the subdirectories of the directory asset whose path comes from the message
        // bundle. Plain files in it are ignored.
        Site site = ApplicationFrame.getInstance().getActiveSite();
        Asset asset = site.getAsset(Util.msg("navbar.theme.path"));
        // If that path is not a directory asset, no theme entries are added, and the custom entry
        // is the only item.
        if (asset instanceof DirectoryAsset) {
            DirectoryAsset dir = (DirectoryAsset)asset;
            RelativePathAsset themes[] = dir.list();

            for (int i = 0; i < themes.length; ++i) {
                if (themes[i] instanceof DirectoryAsset) {
                    theme.addItem(themes[i]);
                }
            }
        }

        // The custom entry is appended last. The customize button and the initial selection both
        // pick it as getItemCount() - 1.
        theme.addItem(Util.msg("theme.custom.name"));

        JPanel themePanel = new JPanel(new GridBagLayout());
        themePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
            .createEtchedBorder(), Util
                .msg("navbar.properties.dialog.theme.title")));
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(3, 6, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        JLabel label = new AdvancedLabel(Util
            .msg("navbar.properties.dialog.theme"));
        label.setLabelFor(theme);
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        themePanel.add(label, c);

        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        themePanel.add(theme, c);
        c.weightx = 0.0;

        LabelInfo labelInfo = LabelInfo.parse(Util
            .msg("navbar.properties.dialog.customize"));
        JButton customize = new JButton(labelInfo.getText());
        customize.setMnemonic(labelInfo.getMnemonic());
        customize.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        customize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The customize dialog works on navbarPage directly. On a true result, the page's
                // resulting style is copied into the custom fields, so choosing the custom entry
                // later restores it.
                boolean result = CustomizeNavbarDialog
                    .show(CreateNewNavbarDialog.this, navbarPage);
                if (result) {
                    // stored the custom images
                    customActiveImage = navbarPage
                        .getDefaultActiveImage();
                    customInactiveImage = navbarPage
                        .getDefaultInactiveImage();
                    customMouseOverImage = navbarPage
                        .getDefaultMouseOverImage();

                    customFontFamily = navbarPage.getDefaultFontFamily();
                    customFontSize = navbarPage.getDefaultFontSize();
                    customTextColor = navbarPage.getTextColor();

                    customBold = navbarPage.isBold();
                    customItalic = navbarPage.isItalic();
                    customUnderline = navbarPage.isUnderline();

                    customXTextMargin = navbarPage.getXTextMargin();
                    customYTextMargin = navbarPage.getYTextMargin();

                    customGap = navbarPage.getGap();

                    // select custom theme, this will also refresh the images
                    theme.setSelectedIndex(theme.getItemCount() - 1);
                }
            }
        });
        themePanel.add(customize, c);

        JPanel layoutPanel = new JPanel(new GridBagLayout());
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;

        labelInfo = LabelInfo.parse(Util
            .msg("navbar.properties.dialog.vertical.layout"));
        JRadioButton vertical = new JRadioButton(labelInfo.getText());
        // The radios carry "1" and "0" as action commands; the change listeners parse these back
        // to integers to compare with the layout constants.
        vertical.setActionCommand(String
            .valueOf(1));
        vertical.setMnemonic(labelInfo.getMnemonic());
        vertical.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        // Each radio starts selected only if the page already uses its layout.
        if (navbarPage.getColumnLayout() == NavbarPage.COLUMN_LAYOUT) {
            vertical.setSelected(true);
        }

        vertical.addChangeListener(new ChangeListener() {

            // ChangeListener also fires for rollover and press state changes. Comparing the
            // group's selected command with this radio's constant means only the selected layout
            // is applied, and only once. An unparseable command is ignored.
            public void stateChanged(ChangeEvent e) {
                try {
                    String command = group.getSelection()
                        .getActionCommand();
                    int layout = Integer.parseInt(command);
                    if (layout == NavbarPage.COLUMN_LAYOUT) {
                        navbarPage.setColumnLayout(layout);
                        navbarPage.revalidate();
                    }
                } catch (NumberFormatException ex) {
                }
            }

        });

        group.add(vertical);
        c.weightx = 0.0;
        c.insets = DEFAULT_INSETS;
        layoutPanel.setBorder(BorderFactory
            .createTitledBorder(BorderFactory.createEtchedBorder(), Util
                .msg("navbar.properties.dialog.create.layout")));
        labelInfo = LabelInfo.parse(Util
            .msg("navbar.properties.dialog.horizontal.layout"));
        JRadioButton horizontal = new JRadioButton(labelInfo.getText());
        horizontal.setActionCommand(String
            .valueOf(0));
        horizontal.setMnemonic(labelInfo.getMnemonic());
        horizontal.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        if (navbarPage.getColumnLayout() == NavbarPage.ROW_LAYOUT) {
            horizontal.setSelected(true);
        }

        horizontal.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                try {
                    String command = group.getSelection()
                        .getActionCommand();
                    int layout = Integer.parseInt(command);
                    if (layout == NavbarPage.ROW_LAYOUT) {
                        navbarPage.setColumnLayout(layout);
                        navbarPage.revalidate();
                    }
                } catch (NumberFormatException ex) {
                }
            }

        });

        group.add(horizontal);

        // Equal weights split the layout panel's width evenly between the two radios.
        c.weightx = 0.5;
        layoutPanel.add(vertical, c);
        layoutPanel.add(horizontal, c);

        // The theme panel and the layout panel sit side by side in equal-width cells, 6 pixels
        // apart.
        GridLayout gridLayout = new GridLayout(1, 0);
        JPanel result = new JPanel(gridLayout);
        gridLayout.setHgap(6);
        result.add(themePanel);
        result.add(layoutPanel);

        return result;
    }

    /**
     * Initialize an empty Navbar page with just one Navbar button.
     */
    private void initNavbarPage() {
        // A fresh page gets 5-pixel margins and one button, so the preview has something to draw
        // and updateButtons has button 0 to reuse for the first row.
        navbarPage = new NavbarPage();

        navbarPage.setYMargin(5);
        navbarPage.setXMargin(5);
        NavbarButton button = navbarPage.createNavbarButton();
        navbarPage.add(button);
    }

    /**
     * Preview panel showing how the Navbar will look if created with the
     * current pages. 
     * @return a preview of the Navbar to be created.
     */
    private JPanel getPreviewPanel() {
        final JPanel previewPanel = new JPanel(new BorderLayout());
        final JPanel glassPane = new JPanel();

        // Custom layout: the page is sized to at least its preferred size and stretched to fill
        // the panel. For a 400 by 100 panel and a 300 by 150 page, the bounds become 0, 0, 400,
        // 150. The glass pane gets the same bounds, so its event coordinates are page coordinates.
        final JPanel displayPanel = new JPanel() {
            public void doLayout() {
                Dimension dim = navbarPage.getPreferredSize();
                Dimension size = getSize();
                int w = Math.max(size.width, dim.width);
                int h = Math.max(size.height, dim.height);
                navbarPage.setBounds(0, 0, w, h);
                glassPane.setBounds(navbarPage.getBounds());
            }

            // Preferred and minimum sizes follow the page, so the scroll pane shows scroll bars
            // when the page is larger than the view.
            public Dimension getPreferredSize() {
                return navbarPage.getPreferredSize();
            }

            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        // The glass pane, not the buttons, receives mouse events over the preview. Enter, exit and
        // move go to processMouseEvent to imitate hover. A press is forwarded to the nearest
        // NavbarButton ancestor of the deepest component under the point, if there is one.
        glassPane.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                processMouseEvent(e);
            }

            public void mouseExited(MouseEvent e) {
                processMouseEvent(e);
            }

            public void mousePressed(MouseEvent e) {
                Component component = SwingUtilities
                    .getDeepestComponentAt(navbarPage, e.getX(), e.getY());
                // The NavbarButton class is resolved through classForName the first time it is
                // needed and cached in the static field for later presses.
                Container container = SwingUtilities
                    .getAncestorOfClass(
                        null == navbarButtonClass ? (navbarButtonClass = classForName("com.yahoo.sitebuilder.elements.NavbarButton"))
                            : navbarButtonClass, component);
                if (container != null) {
                    container.dispatchEvent(e);
                }
            }
        });

        glassPane.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                processMouseEvent(e);
            }
        });

        // Adding the glass pane before the page gives it index 0, which AWT treats as topmost, so
        // it catches the mouse events. It is made non-opaque so the page shows through.
        displayPanel.add(glassPane);
        glassPane.setOpaque(false);
        displayPanel.add(navbarPage);

        JScrollPane scroll = new JScrollPane(displayPanel);
        previewPanel.add(scroll, BorderLayout.CENTER);

        // Scrolling moves 10 pixels per unit and 25 pixels per block in both directions.
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.getHorizontalScrollBar().setUnitIncrement(10);
        scroll.getHorizontalScrollBar().setBlockIncrement(25);
        scroll.getVerticalScrollBar().setBlockIncrement(25);

        new JLabel(Util
            .msg("navbar.properties.dialog.preview.msg"));

        // A theme directory is applied directly. The custom entry clears the theme and, if a
        // snapshot exists (judged by customActiveImage), restores images, font, colour, styles,
        // text margins and gap. With no snapshot, the page keeps its current style.
        theme.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object selectedItem = theme.getSelectedItem();

                if (selectedItem == null) {
                    return;
                }

                if (selectedItem instanceof DirectoryAsset) {
                    navbarPage
                        .setTheme((DirectoryAsset)theme.getSelectedItem());
                } else {
                    navbarPage.setTheme(null);
                    if (customActiveImage == null) {
                        // do nothing

                    } else {
                        navbarPage
                            .setDefaultActiveImage(customActiveImage);
                        navbarPage
                            .setDefaultInactiveImage(customInactiveImage);
                        navbarPage
                            .setDefaultMouseOverImage(customMouseOverImage);

                        navbarPage.setDefaultFontFamily(customFontFamily);
                        navbarPage.setDefaultFontSize(customFontSize);
                        navbarPage.setTextColor(customTextColor);

                        navbarPage.setBold(customBold);
                        navbarPage.setItalic(customItalic);
                        navbarPage.setUnderline(customUnderline);

                        navbarPage.setXTextMargin(customXTextMargin);
                        navbarPage.setYTextMargin(customYTextMargin);

                        navbarPage.setGap(customGap);
                    }
                }
            }
        });

        // Setting the initial selection fires the listener just registered, so the theme is
        // applied now. With no theme and no default images, index 0 is chosen: the first theme
        // directory, or the custom entry if there is none. With default images but no theme, the
        // page's style is copied and the custom entry chosen. Otherwise the page's theme is
        // selected.
        if (navbarPage.getTheme() == null) {
            if (navbarPage.getDefaultActiveImage() == null
                && navbarPage.getDefaultInactiveImage() == null
                && navbarPage.getDefaultMouseOverImage() == null) {
                theme.setSelectedIndex(0);
            } else {
                customActiveImage = navbarPage.getDefaultActiveImage();
                customInactiveImage = navbarPage
                    .getDefaultInactiveImage();
                customMouseOverImage = navbarPage
                    .getDefaultMouseOverImage();

                customFontFamily = navbarPage.getDefaultFontFamily();
                customFontSize = navbarPage.getDefaultFontSize();
                customTextColor = navbarPage.getTextColor();

                customBold = navbarPage.isBold();
                customItalic = navbarPage.isItalic();
                customUnderline = navbarPage.isUnderline();

                customXTextMargin = navbarPage.getXTextMargin();
                customYTextMargin = navbarPage.getYTextMargin();

                customGap = navbarPage.getGap();

                theme.setSelectedIndex(theme.getItemCount() - 1);
            }
        } else {
            theme.setSelectedItem(navbarPage.getTheme());
        }

        previewPanel
            .setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(), Util
                    .msg("navbar.properties.dialog.preview.buttons")));

        return previewPanel;
    }

    /**
     * Imitates hover for the preview from glass-pane events. On move or enter, the highlighted
     * button, if any, gets an EXITED event, and the deepest component under the point gets
     * ENTERED. This repeats on every move, even within one button. The new events keep the glass
     * pane as source and its coordinates, which equal page coordinates.
     */
    public void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_MOVED
            || e.getID() == MouseEvent.MOUSE_ENTERED) {
            Component component = SwingUtilities.getDeepestComponentAt(
                navbarPage, e.getX(), e.getY());
            NavbarButton button = navbarPage.getHighLightedButton();

            if (button == null) {
                if (component != null) {
                    component.dispatchEvent(new MouseEvent((Component)e
                        .getSource(), MouseEvent.MOUSE_ENTERED, e.getWhen(),
                        e.getModifiers(), e.getX(), e.getY(), e
                            .getClickCount(), e.isPopupTrigger()));
                }
            } else {
                button.dispatchEvent(new MouseEvent((Component)e
                    .getSource(), MouseEvent.MOUSE_EXITED, e.getWhen(), e
                        .getModifiers(), e.getX(), e.getY(), e
                            .getClickCount(), e.isPopupTrigger()));

                if (component != null) {
                    component.dispatchEvent(new MouseEvent((Component)e
                        .getSource(), MouseEvent.MOUSE_ENTERED, e.getWhen(),
                        e.getModifiers(), e.getX(), e.getY(), e
                            .getClickCount(), e.isPopupTrigger()));
                }
            }
        }

        // Leaving the glass pane sends EXITED to whatever button is highlighted, so no button
        // stays highlighted after the pointer leaves the preview.
        if (e.getID() == MouseEvent.MOUSE_EXITED) {
            NavbarButton button = navbarPage.getHighLightedButton();

            if (button != null) {
                button.dispatchEvent(new MouseEvent((Component)e
                    .getSource(), MouseEvent.MOUSE_EXITED, e.getWhen(), e
                        .getModifiers(), e.getX(), e.getY(), e
                            .getClickCount(), e.isPopupTrigger()));
            }
        }
    }

    /**
     * Panel with the add and remove buttons.
     * @return panel containing the Add / Remove buttons.
     */
    private JPanel getAddRemoveButtonPanel() {
        // Add shows the Next icon and Remove the Back icon. Both stay disabled until a selection
        // listener enables them.
        JPanel addRemoveButtonPanel = new JPanel(new GridLayout(2, 1));
        addRemoveButtonPanel.add(add);
        addRemoveButtonPanel.add(remove);

        add.setIcon(Util.getIcon("Next.gif"));
        if (Util.useButtonMargins()) {
            add.setMargin(DEFAULT_INSETS);
        }
        add.setEnabled(false);

        remove.setIcon(Util.getIcon("Back.gif"));
        if (Util.useButtonMargins()) {
            remove.setMargin(DEFAULT_INSETS);
        }
        remove.setEnabled(false);

        return addRemoveButtonPanel;
    }

    /**
     * Panel used to store the name for this navbar.
     * @return a panel with a text field used to store the name of this navbar.
     */
    private JPanel getSavePanel() {
        // The field is always created, because the OK handler and AddToPageDialog read it. For an
        // existing navbar it is filled with the current file name but not shown, so the saved name
        // cannot be changed here.
        navbarName = new JTextField();

        // Indicate the file is already existed
        if (navbarPage.getNavbarAsset() != null) {
            navbarName.setText(navbarPage.getPageFileName());
        }

        JPanel savePanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = DEFAULT_INSETS;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;

        c.fill = GridBagConstraints.BOTH;

        AdvancedLabel label = new AdvancedLabel(Util
            .msg("navbar.name.label"));

        // For an existing navbar, the caption text from LabelInfo.parse and the file name are
        // shown as plain labels. For a new one, an AdvancedLabel is tied to the editable 30-column
        // field.
        if (navbarPage.getNavbarAsset() != null) {
            LabelInfo labelInfo = LabelInfo.parse(Util
                .msg("navbar.name.label"));
            JLabel navbarLabel = new JLabel(
                navbarPage.getPageFileName());
            savePanel.add(new JLabel(labelInfo.getText()), c);
            c.weightx = 1.0;
            savePanel.add(navbarLabel, c);
        } else {
            label.setLabelFor(navbarName);

            savePanel.add(label, c);
            c.weightx = 1.0;
            navbarName.setColumns(30);
            savePanel.add(navbarName, c);
        }

        return savePanel;
    }

    /**
     * Panel containing the list of all files to chose from and a table
     * with all of the pages to add the navbar.
     * @return panel containing the list of all files to choose from and
     * a table with all of the pages to add to the navbar.
     */
    private JPanel getTopPanel() {
        Site site = ApplicationFrame.getInstance().getActiveSite();

        // Sort the page files list alphabetically when adding new element
        final DefaultListModel model = new DefaultListModel() {
            public void addElement(Object obj) {
                // Get the elements as an Object array and sort them by filename, insert the
                // new element using a binary search and add it at the calculated location.
                Object[] objs = toArray();
                Comparator comp = new Comparator() {

                    public int compare(Object obj1, Object obj2) {
                        return obj1.toString().compareToIgnoreCase(obj2
                            .toString());
                    }

                    public boolean equals(Object obj) {
                        return false;
                    }
                };
                Arrays.sort(objs, comp);
                // Arrays.binarySearch returns -(insertion point) - 1 when the key is absent. For
                // [about, contact], adding "blog" gives -2; adding 1 gives -1, abs gives 1, so it
                // is inserted between them. When an equal name is found at k, the new one goes at
                // k + 1.
                int index = Arrays.binarySearch(objs, obj, comp);
                // Need to calculate the insertion index by the rules of Arrays.binarySearch
                index = Math.abs(index + 1);
                add(index, obj);
            }
        };

        // All site assets are scanned; only pages that are not hidden and not already linked by a
        // button end up in the list.
        Asset[] assets = site.getAssets();

        /* To prevent a page asset, which has already been selected
         * as a link for one of navbar buttons, be added again to
         * page list of site for choosing by the user, check each 
         * button's link asset of navbar asset with the list of 
         * all assets to exclude those, which is a link already.
         */

        // Collect a list of assets of html type that used in navbar,
        ArrayList linkedPages = new ArrayList();
        // Only buttons linked to a RelativePathAsset go into the table; buttons with another link
        // type, or no link, are not listed.
        Element[] elements = navbarPage.getElements();

        for (int i = 0; i < elements.length; i++) {
            // The table is prefilled from the existing buttons that link to a RelativePathAsset,
            // and the text is HTML-decoded for editing. For example, "A &amp; B" becomes "A & B",
            // and updateButtons encodes it again.
            if (elements[i] instanceof NavbarButton) {
                NavbarButton button = (NavbarButton)elements[i];

                if (button.getLinkAsset() != null
                    && button.getLinkAsset() instanceof RelativePathAsset) {

                    linkedPages
                        .add((RelativePathAsset)button.getLinkAsset());

                    // Add the link into the picked list
                    pickedPagesModel
                        .addRow(
                            new RelativePathAssetObject(
                                (RelativePathAsset)button.getLinkAsset()),
                            Util.htmlDecode(button.getPlainText()));
                }
            }
        }

        // Skipping pages already linked keeps each page either in the list or in the table, never
        // in both.
        for (int i = 0; i < assets.length; ++i) {
            if (assets[i] instanceof PageAsset && !assets[i].isHidden()) {

                if (linkedPages.contains(assets[i])) {
                    continue;
                }

                /* Input only the relative path to be displayed
                 * not including the slash (/) to provide a consistency
                 * to the other parts in Navbar dialog.
                 */
                model.addElement(new RelativePathAssetObject(
                    (RelativePathAsset)assets[i]));
            }
        }

        // The list asks for six visible rows; its width is set later through the scroll pane.
        allPages.setVisibleRowCount(6);

        // Create the table of picked pages
        pickedPages = new JTable(pickedPagesModel);
        // Typing on a focused cell starts editing and hands focus to the editor's text field.
        pickedPages.setSurrendersFocusOnKeystroke(true);

        // Each list row shows the page's small icon next to its path text.
        DefaultListCellRenderer cellRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel result = (JLabel)super
                    .getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                if (value instanceof RelativePathAssetObject) {
                    result
                        .setIcon(((RelativePathAssetObject)value)
                            .getRelativePathAsset()
                            .getIcon(Asset.SMALL_ICON, Asset.QUALITY_FAST));
                }

                return result;
            }

        };
        allPages.setModel(model);
        allPages.setCellRenderer(cellRenderer);

        pickedPages.setColumnSelectionAllowed(false);

        final JTextField field = new JTextField();
        Document doc = field.getDocument();
        doc.addDocumentListener(new DocumentListener() {

            /* (non-Javadoc)
             * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
             */
            public void changedUpdate(DocumentEvent e) {
                updateTableModel();
            }

            /* (non-Javadoc)
             * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
             */
            public void insertUpdate(DocumentEvent e) {
                updateTableModel();
            }

            /* (non-Javadoc)
             * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
             */
            public void removeUpdate(DocumentEvent e) {
                updateTableModel();
            }

            // Each change to the editor field is written straight into the cell being edited. The
            // timer's updateButtons can then show the new text in the preview before editing
            // stops.
            protected void updateTableModel() {
                if (pickedPages.getEditingRow() >= 0
                    && pickedPages.getEditingColumn() >= 0) {
                    pickedPagesModel.setValueAt(field.getText(),
                        pickedPages.getEditingRow(), pickedPages
                            .getEditingColumn());
                }
            }
        });

        // A single click starts editing, so one click on a text cell opens it.
        editor = new DefaultCellEditor(field);

        // Start editing on a single click.
        editor.setClickCountToStart(1);

        // Registered for String, which getColumnClass reports only for column 1, so only the
        // button-text column uses this editor.
        pickedPages.setDefaultEditor(
            null == stringClass ? (stringClass = classForName("java.lang.String"))
                    : stringClass, editor);

        // A JTextField renderer makes cells that are not being edited look like the editing field;
        // its height also sets the row height below.
        class EditableTableCellRenderer extends JTextField implements
            TableCellRenderer {

            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                if (value != null) {
                    setText(value.toString());
                }
                return this;
            }

        }

        /* Create table cell renderer and editor with a JTextField as
         * column editor when focus is gained.
         */
        EditableTableCellRenderer renderer = new EditableTableCellRenderer();

        pickedPages.setDefaultRenderer(
            null == stringClass ? (stringClass = classForName("java.lang.String"))
                    : stringClass, renderer);
        // Column 0 reports Object, so it uses this label renderer, which adds the linked page's
        // small icon.
        pickedPages
            .setDefaultRenderer(
                null == objectClass ? (objectClass = classForName("java.lang.Object"))
                        : objectClass,
                new DefaultTableCellRenderer() {
                    public Component getTableCellRendererComponent(
                            JTable table, Object value, boolean isSelected,
                            boolean hasFocus, int row, int column) {
                        JLabel result = (JLabel)super
                            .getTableCellRendererComponent(table, value,
                                isSelected, hasFocus, row, column);
                        if (value instanceof RelativePathAssetObject) {
                            result
                                .setIcon(((RelativePathAssetObject)value)
                                    .getRelativePathAsset()
                                    .getIcon(Asset.SMALL_ICON, Asset.QUALITY_FAST));
                        }

                        return result;
                    }

                });

        /* Override the table key action for pressing TAB key to make a
         * field in second column of table is active and ready for editing
         * value typed through the keyboard. 
         */
        ActionMap map = pickedPages.getActionMap();
        // The original next-cell action is kept and wrapped. After it moves the selection, editing
        // starts at once if the anchor lands in the text column and the table has focus, so Tab
        // goes straight into typing.
        final Action action = map.get("selectNextColumnCell");

        Action newAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                action.actionPerformed(e);
                int focusRow = pickedPages.getSelectionModel()
                    .getAnchorSelectionIndex();
                int focusCol = pickedPages.getColumnModel()
                    .getSelectionModel().getAnchorSelectionIndex();

                if (focusCol == 1 && pickedPages.isFocusOwner()) {
                    pickedPages.editCellAt(focusRow, focusCol);
                }
            }
        };

        // All four action names now run the original next-cell action followed by the edit step.
        map.put("selectNextColumnCell", newAction);
        map.put("selectPreviousColumnCell", newAction);
        map.put("selectPreviousColumn", newAction);
        map.put("selectNextColumn", newAction);

        JPanel panel = new JPanel(new GridBagLayout());
        JScrollPane scroll1 = new JScrollPane(allPages);
        // Rows are as tall as the text-field renderer, so its border and text fit without
        // clipping.
        pickedPages.setRowHeight(renderer.getPreferredSize().height);

        // add the "available files:" label above the files
        JPanel leftPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        c2.insets = new Insets(0, 0, 3, 0);
        c2.gridy = GridBagConstraints.RELATIVE;
        c2.anchor = GridBagConstraints.NORTHWEST;
        c2.gridx = 0;
        c2.fill = GridBagConstraints.NONE;
        AdvancedLabel label = new AdvancedLabel(Util
            .msg("navbar.available.files"));
        label.setLabelFor(allPages);
        leftPanel.add(label, c2);

        c2.fill = GridBagConstraints.BOTH;
        c2.weighty = 1.0;
        leftPanel.add(scroll1, c2);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 3);
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        panel.add(leftPanel, c);

        // Define add and remove action listeners and add
        // them to the buttons and the JList
        final AbstractAction removeActionListener = getRemoveAction();
        final AbstractAction addActionListener = getAddAction();

        // A double-click in the list adds the selected pages, the same as the add button.
        allPages.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getID() == MouseEvent.MOUSE_CLICKED
                    && e.getClickCount() > 1) {
                    addActionListener.actionPerformed(null);
                }
            }
        });

        // A double-click in the table removes the selected rows, the same as the remove button.
        pickedPages.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getID() == MouseEvent.MOUSE_CLICKED
                    && e.getClickCount() > 1) {
                    removeActionListener.actionPerformed(null);
                }
            }
        });

        add.addActionListener(addActionListener);
        remove.addActionListener(removeActionListener);

        class AllPagesListSelectionListener implements
            ListSelectionListener {
            /**
             * A list selection enables Add and clears the table selection, the counterpart of the
             * table's listener.
             */
            public void valueChanged(ListSelectionEvent e) {
                Object[] selected = allPages.getSelectedValues();

                if (selected != null && selected.length > 0) {
                    add.setEnabled(true);
                    pickedPages.clearSelection();
                } else {
                    add.setEnabled(false);
                }
            }
        }

        allPages.addListSelectionListener(
            new AllPagesListSelectionListener());

        // The add and remove buttons sit between the list and the table without taking extra
        // width.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(getAddRemoveButtonPanel(), c);

        c.weightx = 0.5;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;

        JScrollPane scroll2 = new JScrollPane(pickedPages);
        // The viewport is painted white, so the empty area below the last row matches the
        // text-field cells.
        scroll2.getViewport().setBackground(Color.WHITE);

        // add the "Navbar buttons:" label above the button states
        JPanel rightPanel = new JPanel(new GridBagLayout());
        c2.gridx = 0;
        c2.fill = GridBagConstraints.NONE;
        c2.weighty = 0.0;
        label = new AdvancedLabel(Util
            .msg("navbar.navBar.buttons"));
        label.setLabelFor(pickedPages);
        rightPanel.add(label, c2);
        c2.weighty = 1.0;
        c2.weightx = 0.75;
        c2.fill = GridBagConstraints.BOTH;
        rightPanel.add(scroll2, c2);

        panel.add(rightPanel, c);

        // Column 4 places the up/down buttons after the table panel on the same row.
        c.gridx = 4;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(getUpDownButtonPanel(), c);

        // The list is fixed at 166 pixels wide. The table's scroll pane gets twice that, 332
        // pixels, at the same height.
        scroll1.setPreferredSize(new Dimension(166,
            scroll1.getPreferredSize().height));
        scroll1.setMinimumSize(scroll1.getPreferredSize());
        scroll2.setPreferredSize(new Dimension(
            scroll1.getPreferredSize().width * 2, scroll1
                .getPreferredSize().height));
        pickedPages
            .setPreferredScrollableViewportSize(new Dimension(
                pickedPages.getPreferredSize().width * 2, scroll1
                    .getPreferredSize().height));

        // In the focused list, Space or Right adds the selection. In the focused table, Space or
        // Left removes it.
        allPages.getInputMap(JComponent.WHEN_FOCUSED)
            .put(
                KeyStroke.getKeyStroke(' '),
                "add");
        allPages.getInputMap(JComponent.WHEN_FOCUSED)
            .put(
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                "add");
        allPages.getActionMap().put("add", addActionListener);

        pickedPages.getInputMap(JComponent.WHEN_FOCUSED).put(
            KeyStroke.getKeyStroke(' '), "remove");
        pickedPages.getInputMap(JComponent.WHEN_FOCUSED).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "remove");

        pickedPages.getActionMap().put("remove", removeActionListener);

        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
            .createEtchedBorder(), Util
                .msg("navbar.properties.dialog.pick.pages")));

        return panel;
    }

    /**
     * Syncs the page's buttons with the table: button i takes row i's encoded text and linked
     * page. A missing button is created from the row's asset and appended. Called by the timer and
     * once at the start of OK.
     */
    protected void updateButtons() {
        int i = 0;
        for (; i < pickedPagesModel.getRowCount(); ++i) {
            NavbarButton button = navbarPage.getNavbarButtonAt(i);

            // If there is an existing button then update the button info
            // else create a new button.
            // Encode the text before setting it to the button.
            if (button != null) {
                button.setTextPreserveStyle(Util
                    .htmlEncode(pickedPagesModel.getValueAt(i, 1)
                        .toString()));
                button
                    .setLinkAsset(((RelativePathAssetObject)pickedPagesModel
                        .getValueAt(i, 0)).getRelativePathAsset());
            } else {
                button = navbarPage
                    .createNavbarButton(((RelativePathAssetObject)pickedPagesModel
                        .getValueAt(i, 0)).getRelativePathAsset());
                button.setTextPreserveStyle(Util
                    .htmlEncode(pickedPagesModel.getValueAt(i, 1)
                        .toString()));
                navbarPage.add(button);
            }
        }

        // With an empty table the first button is kept, but its page name is cleared.
        if (pickedPagesModel.getRowCount() == 0
            && navbarPage.getNavbarButtonAt(0) != null) {
            navbarPage.getNavbarButtonAt(0).setPageName("");
        }

        // Remove the buttons beyond the picked pages, keeping at least one.
        Element[] elements = navbarPage.getElements();
        // Extra buttons are removed from index max(i, 1), re-checking the same index as later
        // buttons shift down. With two rows and four buttons, index 2 is removed twice. With no
        // rows, removal starts at 1, so one button always remains.
        if (elements.length > pickedPagesModel.getRowCount()) {
            for (i = Math.max(i, 1); i < navbarPage.getComponentCount()
                && navbarPage.getNavbarButtonAt(i) != null;) {
                navbarPage.remove(navbarPage.getNavbarButtonAt(i));
            }
        }

        navbarPage.repaint();
    }

    /**
     * Returns the bounds of the row specified.
     * @param row row for which we want the bounding rectangle.
     * @return the bounds of the row.
     */
    protected Rectangle getBoundsForRow(int row) {
        // Starts from a copy of the header's bounds and adds the row height once per row before
        // the target. For row 3 with 20-pixel rows and a header at y 0, the result has y 60 and
        // height 20. For row 0 the header bounds come back unchanged.
        JTableHeader header = pickedPages.getTableHeader();
        Rectangle headerBounds = header.getBounds();
        Rectangle result = (Rectangle)headerBounds.clone();

        for (int i = 0; i < row; ++i) {
            int rowHeight = pickedPages.getRowHeight(row);

            result.y += rowHeight;
            result.height = rowHeight;
        }
        return result;
    }

    /**
     * Chooser shown after a new navbar is confirmed: insert into the active page, insert into all
     * pages referencing it, or open in the navbar builder. result stays null unless OK completes.
     * The outer OK handler reads it as soon as the constructor returns.
     */
    class AddToPageDialog extends ModalDialog {

        Properties result = null;

        /**
         * Constructs the Add to Page dialog.
         * @param owner Parent of the Add to Page dialog.
         * @param editInNavbarBuilder Boolean whether the Navbar is to be edited
         * in Navbar Builder after saving.
         */
        public AddToPageDialog(Dialog owner, boolean editInNavbarBuilder) {
            super(owner, Util.msg("navbar.add.page"));

            JPanel panel = new JPanel(new GridLayout(0, 1));
            getContentPane().setLayout(new GridBagLayout());

            ButtonGroup buttonGroup = new ButtonGroup();

            LabelInfo labelInfo = LabelInfo.parse(Util
                .msg("navbar.add.to.page"));
            final JRadioButton add = new JRadioButton(labelInfo.getText());
            add.setMnemonic(labelInfo.getMnemonic());
            add.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

            labelInfo = LabelInfo.parse(Util
                .msg("navbar.add.to.all.ref.pages"));
            final JRadioButton ref = new JRadioButton(labelInfo.getText());
            ref.setMnemonic(labelInfo.getMnemonic());
            ref.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

            buttonGroup.add(add);
            buttonGroup.add(ref);
            panel.add(add);
            panel.add(ref);

            labelInfo = LabelInfo.parse(Util
                .msg("navbar.edit.in.builder"));
            final JRadioButton edit = new JRadioButton(labelInfo.getText());
            edit.setMnemonic(labelInfo.getMnemonic());
            edit.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            buttonGroup.add(edit);
            panel.add(edit);

            // first item is selected by default
            Page htmlPage = ApplicationFrame.getInstance().getActivePage();
            // With no active page, inserting into the current page is disabled and the
            // referencing-pages option is preselected instead.
            if (htmlPage == null) {
                add.setEnabled(false);
                ref.setSelected(true);
            } else {
                add.setSelected(true);
            }

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = GridBagConstraints.RELATIVE;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(10, 12, 3, 12);

            // Appends .nav when missing, matching the name the outer OK handler saves under;
            // "menu" is shown as "menu.nav".
            String fileName = navbarName.getText().endsWith(".nav") ? navbarName
                .getText()
                : navbarName.getText() + ".nav";

            JLabel label = new JLabel(Util.msg("navbar.add.page.label",
                new String[] {fileName}));
            getContentPane().add(label, c);

            c.insets = new Insets(3, 12, 10, 12);
            getContentPane().add(panel, c);

            c.fill = GridBagConstraints.NONE;
            c.anchor = Util.getButtonAlignment();

            getContentPane().add(
                new OKCancelButtonPanel(this, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // At most one of CURRENT_PAGE or ALL_REF_PAGES is set, according to the
                        // chosen radio. EDIT is added only after the user accepts the warning.
                        result = new Properties();

                        if (add.isSelected()) {
                            result.put(CURRENT_PAGE, "");
                        } else if (ref.isSelected()) {
                            result.put(ALL_REF_PAGES, "");
                        }

                        // Declining the warning returns without disposing, so this dialog stays
                        // open for another choice.
                        if (edit.isSelected()) {
                            // Warn the user before editing the Navbar in the advanced editor
                            int result = JOptionPane
                                .showConfirmDialog(Util
                                    .getActiveWindow(), Util
                                        .msg("navbar.edit.advanced.warning"),
                                    Util.msg("warning"),
                                    JOptionPane.OK_CANCEL_OPTION);

                            if (result == JOptionPane.OK_OPTION) {
                                AddToPageDialog.this.result.put(EDIT, "");
                            } else {
                                // Dismiss and return to Navbar Dialog
                                return;
                            }

                        }

                        // This stops the outer dialog's preview timer as well as closing the
                        // chooser.
                        strokePhaseTimer.stop();
                        dispose();
                    }
                }, "context.navbar.add_dialog"), c);

            // pack sizes the dialog to its three options, and setVisible shows it.
            pack();
            setVisible(true);
        }
    }

    /**
     * Loads a class by name, and turns a ClassNotFoundException into a NoClassDefFoundError that
     * carries it as the cause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exception);
        }
    }

    /**
     * Class objects filled on first use through classForName and reused afterwards by the
     * renderer, editor and mouse-press code.
     */
    static Class stringClass;

    static Class objectClass;

    static Class navbarButtonClass;
}
