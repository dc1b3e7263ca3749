/*
 * Builds a single non-modal palette dialog that lists insert categories on the left and, for the
 * chosen category, shows a scrollable panel of element icons on the right; double-clicking an icon
 * or pressing the insert button runs that element's insert action against the active page.
 * Categories come from message strings: the insert menu's action list is split into tokens, plain
 * tokens go to a first basics category, bracketed tokens become their own categories, and the
 * navbar token becomes a panel built from the active site's navbar assets. Each icon belongs to an
 * element held in a private DummyPage, whose selection drives both the insert button state and
 * which action runs. Client properties on each element store its insert action and, for navbars,
 * its sync listener, which createNavbarsPanel reads back to detach listeners before rebuilding.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.FlowPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.actions.InsertNavbarAction;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Dialog showing the user the insert actions, grouped by category.
 */
public class AddOnDialog extends JDialog {


    /**
     * Singleton holder, created lazily by getInstance and reused across shows because closing only
     * hides the dialog.
     */
    private static AddOnDialog instance;
    
    /**
     * Client property key under which each icon element stores the Action that insertSelected
     * runs.
     */
    private static final String INSERT_ACTION = "AddOnDialog.insertAction";
    /**
     * Client property key for the enabled-state sync listener; only navbar elements store it, so
     * createNavbarsPanel can detach it from the action before removing those elements.
     */
    private static final String PROPERTY_CHANGE_LISTENER = "AddOnDialog.propertyChangeListener";
    private static final String INSERT_ACTION_ARG = "AddOnDialog.insertActionARG";

    /**
     * Shows one card per category, keyed by the category name shown in the list.
     */
    private CardLayout cardLayout;
    /**
     * Holds one scroll pane per non-empty category, added under the category name.
     */
    private JPanel addons;
    /**
     * Page that owns every icon element in the dialog; its selected elements are the insert
     * target.
     */
    private Page dummyPage = new DummyPage();
    /**
     * Enabled only while there is an active page and exactly one icon is selected (see
     * updateInsertButtonState).
     */
    private JButton insertButton;
    /**
     * Set on first show so the dialog is centered once and keeps its later position.
     */
    private boolean shown;
    /**
     * Last navbar flow panel built, null until the navbar category exists; updateNavbarsPanel
     * swaps it for a fresh one.
     */
    private JComponent navbarPanel;
    /**
     * Maps each navbar asset from the last rebuild to its element, used to carry selection across
     * rebuilds and by setSelectedNavbarAsset.
     */
    private HashMap<NavbarAsset,Element> currentNavbars;

    // Prevent certain user interaction with icon elements.
    private MouseListener dummyListener = new MouseAdapter() {
            // Consumes popup triggers and presses whose modifier text is not exactly the plain
            // first-button text, marking them for the listeners that fixListeners orders after
            // this one.
            public void mousePressed(MouseEvent e) {
                if(e.isPopupTrigger() || !(MouseEvent.getMouseModifiersText(e.getModifiers()).
                                           equals("Button1"))) {
                    e.consume();
                }
            }
            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger() || !(MouseEvent.getMouseModifiersText(e.getModifiers()).
                                           equals("Button1"))) {
                    e.consume();
                }
            }
            // Every click is consumed; a click count above one inserts whatever dummyPage
            // currently has selected.
            public void mouseClicked(MouseEvent e) {
                e.consume();
                if(e.getClickCount() > 1) {
                    insertSelected();
                }
            }
        };

    /**
     * Shows the dialog.
     */
    public static void showDialog() {
        // Goes through the overridden setVisible, which positions the dialog on first show and
        // refreshes the insert button.
        getInstance().setVisible(true);
    }

    /**
     * Returns the singleton instance of the dialog.
     *
     * @return singleton instance of the dialog
     */
    public static synchronized AddOnDialog getInstance() {
        // Synchronized so concurrent first calls create only one dialog.
        if (instance == null) {
            instance = new AddOnDialog();
        }

        return instance;
    }

    /**
     * Create a new AddOnDialog. This constructor is private so that we can control instances
     * of the dialog.
     */
    private AddOnDialog() {
        // Owned by the application frame and non-modal (false), so the user can keep editing pages
        // while the palette is open.
        super(ApplicationFrame.getInstance(), Util.msg("addon.dialog.title"), false);

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Index 0 holds category names and index 1 holds the action key lists, aligned by
        // position.
        List[] categories = parseCategories();

        // Filled with every category name up front; names whose panel turns out empty are removed
        // in the loop below.
        final DefaultListModel model = new DefaultListModel();
        for(int i = 0; i < categories[0].size(); i++) {
            model.addElement(categories[0].get(i));
        }

        final JList list = new JList(model);
        list.setFont(MetalLookAndFeel.getUserTextFont());
        list.setCellRenderer(new DefaultListCellRenderer() {
                // Pads each name with one leading and six trailing spaces to widen the list; for
                // example a value Forms renders as " Forms      ".
                public Component getListCellRendererComponent(JList list, Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus) {
                    return super.getListCellRendererComponent(list,
                                                              new StringBuffer().append(" ").
                                                              append(value).append("      ").
                                                              toString()
                                                              , index, isSelected,
                                                              cellHasFocus);
                    
                }
            });
        JScrollPane sp = new JScrollPane(list);

        // list selection scrolls vertically if needed, but doesn't resize horizontally
        sp.setMinimumSize(new Dimension(sp.getPreferredSize().width, 50));

        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Clears any icon selection when the category changes, so an icon on a now
                    // hidden card is not left as the insert target.
                    dummyPage.deselectAll();
                    String selection = (String)list.getSelectedValue();
                    if(selection != null) {
                        // Card names equal the list values because cards are added under the same
                        // category strings.
                        cardLayout.show(addons, selection);
                    }
                }
            });

        // The list keeps the default weightx of 0, so extra width goes to the add-on panel added
        // next.
        c.insets = new Insets(6, 6, 6, 6);
        c.weighty = 1.0d;
        c.fill = GridBagConstraints.BOTH;
        pane.add(sp, c);

        addons = new JPanel(cardLayout = new CardLayout());

        // The same index i reads the name from categories[0] and its key list from categories[1].
        for (int i = 0; i < categories[1].size(); i++) {
            String category = (String)categories[0].get(i);

            Container addonPanel = createAddOnPanel((List)categories[1].get(i));
            // A category with no usable actions, for instance one whose actions all fall into the
            // ignored branch, gets no card and its name is dropped from the list.
            if(addonPanel.getComponentCount() > 0) {
                addons.add(new JScrollPane(addonPanel), category);
            } else {
                model.removeElement(category);
            }
        }

        // Selecting index 0 fires the selection listener, which shows the first remaining
        // category's card.
        list.setSelectedIndex(0);

        c.weightx = 1.0d;
        // REMAINDER ends the row after the add-on panel, so the button panel added later with the
        // same constraints lands on a row of its own.
        c.gridwidth = GridBagConstraints.REMAINDER;

        pane.add(addons, c);

        JRootPane rootPane = getRootPane();
        ButtonPanel buttonPanel = new ButtonPanel();

        LabelInfo insertLabel = LabelInfo.parse(Util.msg("addon.dialog.insert"));
        insertButton = new JButton(insertLabel.getText());
        insertButton.setMnemonic(insertLabel.getMnemonic());
        insertButton.setDisplayedMnemonicIndex(insertLabel.getMnemonicIndex());
        // As the default button, Enter in the dialog runs the insert.
        rootPane.setDefaultButton(insertButton);
        buttonPanel.addButton(insertButton);

        LabelInfo closeLabel = LabelInfo.parse(Util.msg("addon.dialog.close"));
        JButton closeButton = new JButton(closeLabel.getText());
        closeButton.setMnemonic(closeLabel.getMnemonic());
        closeButton.setDisplayedMnemonicIndex(closeLabel.getMnemonicIndex());
        buttonPanel.addButton(closeButton);

        // The button row keeps its preferred height and uses the platform button alignment from
        // Util.
        c.weighty = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        
        pane.add(buttonPanel, c);

        insertButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    insertSelected();
                }
            });

        // Based on whether there is an active page, enable or disable the insert button.
        PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    updateInsertButtonState();
                }
            };
        ApplicationFrame.getInstance().addPropertyChangeListener("activePage", propertyChangeListener);
        dummyPage.addPropertyChangeListener("selectedElements", propertyChangeListener);

        // Configured with HIDE_ON_CLOSE and bound to both Escape and the close button, so the
        // singleton is hidden rather than rebuilt.
        CancelAction cancelAction = new com.yahoo.sitebuilder.actions.CancelAction(this);
        cancelAction.setCancelAction(WindowConstants.HIDE_ON_CLOSE);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        rootPane.getActionMap().put("cancel", cancelAction);

        closeButton.addActionListener(cancelAction);

        DragAndDropManager.registerWindow(this);
        // Initial size; setVisible centers it on the frame at first show.
        setSize(400, 200);
    }

    /**
     * Reads the message menu.<name>.actions, splits it on spaces, tabs and commas, skips "-"
     * separators, and flattens bracketed submenus recursively into one list; if the message were
     * "a - [sub] b" and sub's actions were "c d", the result is [a, c, d, b].
     */
    private static List<String> parseCategory(String name) {
        List result = new ArrayList();

        String category = Util.msg(new StringBuffer().append("menu.").append(name).
                                   append(".actions").toString());
        StringTokenizer st = new StringTokenizer(category, " \t,");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (token.equals("-")) {
                continue;
            }

            // leading [ and trailing ] means a submenu.
            if (token.charAt(0) == '[') {
                // Strip leading and trailing characters.
                token = token.substring(1, token.length() - 1);

                List submenuItems = parseCategory(token);
                result.addAll(submenuItems);
            } else {
                result.add(token);
            }
        }

        return result;
    }

    /**
     * Parses, into a list of categories, the contents of the insert
     * menu. Each category will then contain the actions specific to
     * that category.
     *
     * @return the category names and, at the same index, the action keys of each category
     */
    private static List[] parseCategories() {
        // The first category, basics, is created before parsing so it collects every plain
        // top-level token in menu order.
        List[] result = new List[2];
        List resultNames = new ArrayList(), resultAddOns = new ArrayList();
        result[0] = resultNames; result[1] = resultAddOns;
        resultNames.add(Util.msg("addon.dialog.basics.name"));
        List basics = new ArrayList();
        resultAddOns.add(basics);

        String main = Util.msg("menu.insert.actions");
        StringTokenizer st = new StringTokenizer(main, " \t,");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (token.equals("-")) {
                continue;
            }

            // A bracketed top-level token becomes its own category, in the order it appears after
            // the tokens seen so far.
            if (token.charAt(0) == '[') {
                // Strip leading and trailing characters.
                token = token.substring(1, token.length() - 1);

                if(token.equals("$navbar")) {
                    resultNames.add(Util.msg("navbars.name"));
                    // The single marker "$navbars" tells createAddOnPanel to build the navbar
                    // panel instead of action icons.
                    resultAddOns.add(Arrays.asList(new String[] { "$navbars" }));
                } else {
                    // Uses only the text of the parsed menu label as the category name, not its
                    // mnemonic.
                    resultNames.add(LabelInfo.parse(Util.msg(new StringBuffer("menu.").append(token).
                                                                 append(".name").toString())).getText());
                    resultAddOns.add(parseCategory(token));
                }

            } else {
                basics.add(token);
            }
        }

        return result;
    }

    /**
     * Moves the given listener to the front of each component's mouse listener list by removing
     * all, adding it, and re-adding the rest in their old order, then repeats for every child so
     * clicks on nested parts of an icon view are filtered too.
     */
    private void fixListeners(Component c, MouseListener listener) {
        MouseListener[] mouseListeners = c.getMouseListeners();
        // first, remove listeners already added
        for(int j = 0; j < mouseListeners.length; j++) {
            c.removeMouseListener(mouseListeners[j]);
        }
        // now re-add them after the given listener so it runs first
        c.addMouseListener(listener); // prevents certain mouse gestures from taking effect
        for(int j = 0; j < mouseListeners.length; j++) {
            c.addMouseListener(mouseListeners[j]);
        }
        if(c instanceof Container) {
            Container container = (Container)c;
            for(int i = 0; i < container.getComponentCount(); i++) {
                fixListeners(container.getComponent(i), listener);
            }
        }
    }


    /**
     * Rebuilds the navbar panel from scratch: drops old navbar elements from dummyPage, adds a
     * create-new-navbar icon, then one icon per navbar asset of the active site, and carries the
     * previous selection over.
     */
    private FlowPanel createNavbarsPanel() {
        // Remove all the navbars, making sure to first clean up the listeners.
        Element[] elements = dummyPage.getElements();
        // Old navbar elements are detached from their actions first, otherwise those actions would
        // keep updating icons that are no longer shown.
        for(int i = 0; i < elements.length; i++) {
            if(elements[i] instanceof NavbarElement) {
                PropertyChangeListener listener = (PropertyChangeListener)
                    elements[i].getClientProperty(PROPERTY_CHANGE_LISTENER);
                Action action = (Action)elements[i].getClientProperty(INSERT_ACTION);
                if(listener != null && action != null) {
                    ((AbstractAction)action).removePropertyChangeListener(listener);
                }
                dummyPage.remove(elements[i]);
            }
        }

        FlowPanel result = new FlowPanel();
        // The first icon uses the create-new-navbar icon from the messages and runs the frame's
        // createNewNavbar action.
        Element element = new NavbarElement() {
                public Icon getDisplayIcon()  {
                    return Util.getIcon(Util.msg("action.createNewNavbar.icon"), "addons");
                }
            };
        
        final Element.IconView createNavbarIconView = element.getIconView();
        final Action createAction = ApplicationFrame.getInstance().getAction("createNewNavbar");

        // Keep the icon enabled state in sync with the action.
        PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // setEnabled is only called when the states differ, avoiding redundant updates
                    // on every property change of the action.
                    if (createAction.isEnabled() != createNavbarIconView.isEnabled()) {
                        createNavbarIconView.setEnabled(createAction.isEnabled());
                    }
                }
            };
        createAction.addPropertyChangeListener(listener);
        element.putClientProperty(PROPERTY_CHANGE_LISTENER, listener);

        // Attaches a transferable of ACTION_DATA_FLAVOR holding createAction to this icon view.
        createNavbarIconView.setTransferable(new ObjectTransferable(AbstractAction.ACTION_DATA_FLAVOR,
                                                                    createAction));
        element.putClientProperty(INSERT_ACTION, createAction);
        dummyPage.add(element);

        fixListeners(createNavbarIconView, dummyListener);
        result.add(createNavbarIconView);

        HashMap newNavbars = new HashMap();
        Site site = ApplicationFrame.getInstance().getActiveSite();
        if(site != null) {
            Asset[] assets = site.getAssets();
            for(int i = 0; i < assets.length; i++) {
                if(assets[i] instanceof NavbarAsset) {
                    // Each asset is built in its own try, so one failing asset is printed and
                    // skipped while the rest still appear.
                    try {
                        // make a navbar Element, add to dummy page, fix icon view, put into result
                        Element navbar = new NavbarElement();
                        final Element.IconView navbarIconView = navbar.getIconView();
                        final Action action = new InsertNavbarAction(ApplicationFrame.getInstance(),
                                                                     (NavbarAsset)assets[i]);
                        // The icon label is the asset's descriptor, distinguishing navbars that
                        // share the same element icon.
                        navbarIconView.setLabel(assets[i].getDescriptor());
                        listener = new PropertyChangeListener() {
                                public void propertyChange(PropertyChangeEvent e) {
                                    if (action.isEnabled() != navbarIconView.isEnabled()) {
                                        navbarIconView.setEnabled(action.isEnabled());
                                    }
                                }
                            };
                        action.addPropertyChangeListener(listener);
                        navbar.putClientProperty(PROPERTY_CHANGE_LISTENER, listener);
                        navbar.putClientProperty(INSERT_ACTION, action);
                        dummyPage.add(navbar);
                        fixListeners(navbarIconView, dummyListener);
                        result.add(navbarIconView);
                        newNavbars.put((NavbarAsset)assets[i], navbar);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Assets already in currentNavbars copy their previous selection state until the first
        // asset missing from it is reached; that one is selected and the walk stops, leaving later
        // assets unselected. On the first build currentNavbars is null, so the first asset in the
        // HashMap's iteration order is selected.
        Iterator i = newNavbars.keySet().iterator();
        while(i.hasNext()) {
            NavbarAsset newAsset = (NavbarAsset)i.next();
            if(currentNavbars == null || currentNavbars.get(newAsset) == null) {
                ((Element)newNavbars.get(newAsset)).setSelected(true);
                break;
            } else {
                ((Element)newNavbars.get(newAsset)).setSelected(currentNavbars.
                                                              get(newAsset).isSelected());
            }
        }
        // Both are read later by setSelectedNavbarAsset and updateNavbarsPanel.
        currentNavbars = newNavbars;
        navbarPanel = result;
        return result;
    }

    /**
     * Clears every selection in dummyPage, then selects and scrolls to the icon of the given
     * asset; returns early without clearing when the navbar panel was never built, and after
     * clearing when the asset is unknown.
     */
    public void setSelectedNavbarAsset(NavbarAsset newAsset) {
        if(currentNavbars == null) { return; }
        Element[] elements = dummyPage.getElements();
        for(int i = 0; i < elements.length; i++) {
            elements[i].setSelected(false);
        }
        if(currentNavbars.get(newAsset) == null) { return; }
        currentNavbars.get(newAsset).setSelected(true);
        // The icon view's bounds are relative to its parent, which is navbarPanel, so the
        // rectangle is in navbarPanel's coordinates.
        navbarPanel.scrollRectToVisible(currentNavbars.get(newAsset).getIconView().getBounds());
    }

    /**
     * Replaces the view of the scroll pane around the current navbar panel with a freshly built
     * one, then scrolls to the selected element once the new panel has been laid out.
     */
    public void updateNavbarsPanel() {
        if(navbarPanel != null) {
            // The JScrollPane class is looked up once and cached in scrollPaneClass.
            JScrollPane sp = (JScrollPane)SwingUtilities.getAncestorOfClass(scrollPaneClass == null ?
                            (scrollPaneClass = classForName("javax.swing.JScrollPane")) : scrollPaneClass, navbarPanel);
            if(sp != null) {
                // createNavbarsPanel also reassigns navbarPanel, so the runnable below scrolls the
                // new panel rather than the old one.
                sp.setViewportView(createNavbarsPanel());
            }
        }
        // Scroll to selected element. Serendipitously, the call to createNaVBarsPanel does
        // not affect the selected element so we can easily pick it out with getSelectedElements.
        SwingUtilities.invokeLater(new Runnable() { // because redrawn panel is not ready
                public void run() {
                    Element[] elements = dummyPage.getElements();
                    for(int i = 0; i < elements.length; i++) {
                        if(elements[i].isSelected()) {
                            navbarPanel.scrollRectToVisible(elements[i].getIconView().getBounds());
                        }
                    }
                }
            });
    }

    /**
     * Creates an add-on panel containing a flow panel containing an
     * icon view for each action.
     *
     * @param addOns action keys to show in the panel
     *
     * @return the add-on panel
     */
    private JComponent createAddOnPanel(List addOns) {
        final FlowPanel result;
        
        // A key list that is exactly the "$navbars" marker produces the navbar panel; any other
        // list is built from action message strings.
        if(addOns.size() == 1 && addOns.get(0).equals("$navbars")) {
            result = createNavbarsPanel();
        } else {
            result = new FlowPanel();
            result.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            result.setMatchLargestSize(true);
            for (int i = 0; i < addOns.size(); i++) {
                Element element = null;
                String actionKey = (String)addOns.get(i);
                // Get the action class, then inspect it's type to play nice with element construction
                String actionString = Util.msg(new StringBuffer().append("action.").
                                               append(actionKey).append(".action").toString());
                // The action string holds the action class name, then for the generic insert
                // actions an element class name and an optional argument, separated by spaces or
                // tabs.
                StringTokenizer st = new StringTokenizer(actionString, " \t");
                try {
                    // An empty action string makes nextToken throw, which is caught below and
                    // reported, skipping that key.
                    String actionName = st.nextToken();
                    if (actionName.equals("com.yahoo.sitebuilder.actions.InsertAction") ||
                        actionName.equals("com.yahoo.sitebuilder.actions.InsertStoreTagAction")) {
                        String className = st.nextToken();
                        Class elementClass = Class.forName(className);
                        // Now, make the element
                        String accessLevel = null;
                        if (st.hasMoreTokens()) {
                            String arg = st.nextToken();
                            // These three argument values build the element with its no-argument
                            // constructor; any other value is passed to a public constructor
                            // taking one String.
                            if (arg.equals( "topLevelPage") ||
                                arg.equals("all") ||
                                arg.equals("excludeProductModule")) {
                                element = (Element)elementClass.newInstance();
                            } else {
                                // The String class is looked up once and cached in stringClass.
                                Constructor c = elementClass.getConstructor(stringClass == null?
                                                                            (stringClass = classForName("java.lang.String")) : stringClass);
                                element = (Element)c.newInstance( new Object[] { arg });
                            }
                        } else {
                            element = (Element)elementClass.newInstance();
                        }

                        element.putClientProperty(INSERT_ACTION,
                                                  ApplicationFrame.getInstance().getAction(actionKey));

                        dummyPage.add(element);

                        final Element.IconView iconView = element.getIconView();
                        final Action action = ApplicationFrame.getInstance().getAction(actionKey);
                          
                        // Keep the icon enabled state in sync with the action.
                        action.addPropertyChangeListener(new PropertyChangeListener() {
                                public void propertyChange(PropertyChangeEvent e) {
                                    if (action.isEnabled() != iconView.isEnabled()) {
                                        iconView.setEnabled(action.isEnabled());
                                    }
                                }
                            });
                          
                        fixListeners(iconView, dummyListener);
                        result.add(iconView);

                    } else if(actionName.equals("com.yahoo.sitebuilder.actions.InsertTableAction")) {
                        // The table icon element is a 2 by 2 table.
                        element = new TableElement(2, 2);
                        configureElement(element, actionKey, result);
                    } else if(actionName.equals("com.yahoo.sitebuilder.actions.InsertStoreProductAction")) {
                        element = new StoreProductElement();
                        element.putClientProperty(INSERT_ACTION,
                                                  ApplicationFrame.getInstance().getAction(actionKey));
                        dummyPage.add(element);
                        final Element.IconView iconView = element.getIconView();
                        final Action action = ApplicationFrame.getInstance().getAction(actionKey);
                        action.addPropertyChangeListener(new PropertyChangeListener() {
                                public void propertyChange(PropertyChangeEvent e) {
                                    if (action.isEnabled() != iconView.isEnabled()) {
                                        iconView.setEnabled(action.isEnabled());
                                    }
                                }
                            });
                        
                        fixListeners(iconView, dummyListener);
                        result.add(iconView);
                    } else if(actionName.equals("com.yahoo.sitebuilder.actions.InsertAudioAction")) {
                        element = new MediaElement();
                        ((MediaElement)element).setMediaType(MediaElement.AUDIO);
                        configureElement(element, actionKey, result);
                    } else if(actionName.equals("com.yahoo.sitebuilder.actions.InsertVideoAction")) {
                        element = new MediaElement();
                        ((MediaElement)element).setMediaType(MediaElement.VIDEO);
                        configureElement(element, actionKey, result);
                    } else {
                        // ignore all other actions
                        System.out.println(new StringBuffer().append("** ignoring action ").append(actionName).toString());
                    }
                } catch (Exception e) {
                    // Any failure for one key, such as a missing class or constructor, is reported
                    // and the loop continues with the next key.
                    Util.reportException(e);
                }
            }
        } // end if
        return result;
    } // end createAddOnPanel

    /**
     * Shared setup for table and media icons: stores the insert action, adds the element to
     * dummyPage, keeps the icon's enabled state in sync with the action, filters mouse gestures,
     * and adds the icon to the panel.
     */
    private void configureElement(Element element, String actionKey, FlowPanel result) {
        element.putClientProperty(INSERT_ACTION, ApplicationFrame.getInstance().getAction(actionKey));
        dummyPage.add(element);
        final Element.IconView iconView = element.getIconView();
        final Action action = ApplicationFrame.getInstance().getAction(actionKey);
        action.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (action.isEnabled() != iconView.isEnabled()) {
                        iconView.setEnabled(action.isEnabled());
                    }
                }
            });

        fixListeners(iconView, dummyListener);
        result.add(iconView);
    }


    /**
     * Runs the insert action of the first selected element, but only when something is selected, a
     * page is active and that icon is enabled; otherwise nothing happens.
     */
    private void insertSelected() {
        Element selected[] = dummyPage.getSelectedElements();
        if(selected != null && selected.length > 0) {
            Page page = ApplicationFrame.getInstance().getActivePage();
            if(page != null) {
                if(selected[0].getIconView().isEnabled()) {
                    Action action = (Action)selected[0].getClientProperty(INSERT_ACTION);
                    // The action is invoked with a null event, so it must not depend on its
                    // ActionEvent.
                    action.actionPerformed(null);
                }
            }
        }
    }

    /**
     * Updates the insert button. Sets it enabled if there is a
     * selected element with an active page, otherwise sets it to
     * disabled.
     */
    private void updateInsertButtonState() {
        // Selecting several icons disables the button even with an active page.
        Element selected[] = dummyPage.getSelectedElements();
        insertButton.setEnabled(ApplicationFrame.getInstance().getActivePage() != null &&
                                selected != null && selected.length == 1);
    }

    /**
     * Showing refreshes the insert button, since the active page may have changed while the dialog
     * was hidden.
     */
    public void setVisible(boolean b) {
        if(b) {
            if (!shown) {
                // Centered on the frame only the first time, so later shows keep wherever the user
                // moved it.
                setLocationRelativeTo(getParent());
                shown = true;
            }

            updateInsertButtonState();
            requestFocus();
        }

        super.setVisible(b);
    }


    /**
     * Page subclass with a private constructor, used only as the dialog's holder of icon elements
     * and their selection.
     */
    public class DummyPage extends Page {
        private DummyPage() {}
    }

    
/**
 * Loads a class by name, turning the checked ClassNotFoundException into a NoClassDefFoundError
 * with the original exception as its cause.
 */
static Class classForName(String className) {
    try {
        return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
}
/**
 * Filled on first use by updateNavbarsPanel and createAddOnPanel and reused afterwards.
 */
static Class scrollPaneClass, stringClass;
}
