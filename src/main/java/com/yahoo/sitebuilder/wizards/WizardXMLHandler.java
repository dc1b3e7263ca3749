/*
 * Builds Swing components for a new-site wizard from XML elements, with process choosing a builder
 * by tag name. processWizard registers a WizardPanel under "wizard" and adds one panel per step.
 * Builders that take input register their component, or a value callback, with the XMLLayout
 * context under the element's id, and the context reads their values from there. varText and
 * listPages listen for step changes and rebuild from context.getValues(). TemplatePicker fills a
 * static template tree on a loader thread and shows it as category and template choices. pageTypes
 * and pageDropDown look up the picker registered as "templateKey" and rebuild whenever it fires a
 * state change.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.FlowPanel;
import com.yahoo.sitebuilder.HelpPane;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.SiteBuilderRadioButton;
import com.yahoo.sitebuilder.SiteDirectoryChooser;
import com.yahoo.sitebuilder.SortedComboBoxModel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.MutableTypePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.templates.AbstractTemplate;
import com.yahoo.sitebuilder.templates.StaticTemplate;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.xml.DefaultXMLHandler;
import com.yahoo.sitebuilder.xml.XMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NewSite panel XML Handler
 *
 */
public class WizardXMLHandler implements XMLHandler {

    /**
     * Shared by every TemplatePicker. It is built by loadTemplates on the event thread, set to
     * null by flush and refresh, and read when categories and template buttons are filled.
     * Consumers read it as root, then categories, then template nodes whose children hold the
     * Template variants.
     */
    private static RelativePathTree templateTree;

    /**
     * Client property key on page check boxes. It holds the unique template name that the
     * registered values report.
     */
    private static String TEMPLATE_NAME = new String("template_name");
    /**
     * Client property key on template radio buttons. It holds the tree node of the template, which
     * getSelectedTemplate returns.
     */
    private static String TEMPLATE = new String("template");
    private static Object lock = new String("lock");

    /**
     * XMLHandler.process
     *
     * @param element        <code>Element</code>
     * @param context        <code>XMLLayout</code>
     * @return <code>Component</code>
     */
    public JComponent process(Element element, XMLLayout context) {
        // Only child elements with the tags below are built here. The match is exact and
        // case-sensitive.
        final String tagName = element.getTagName();
        if (tagName.equals("wizard")) {
            return processWizard(element, context);
        } else if (tagName.equals("step")) {
            return processStep(element, context);
        } else if (tagName.equals("button")) {
            return processButton(element, context);
        } else if (tagName.equals("varText")) {
            return processVarText(element, context);
        } else if (tagName.equals("siteDirectoryChooser")) {
            return processSiteDirChooser(element, context);
        } else if (tagName.equals("templatePicker")) {
            return processTemplatePicker(element, context);
        } else if (tagName.equals("pageTypes")) {
            return processPageTypes(element, context);
        } else if (tagName.equals("pageDropDown")) {
            return processPageDropDown(element, context);
        } else if (tagName.equals("listPages")) {
            return processListPages(element, context);
        } else if (tagName.equals("helpButton")) {
            return processHelpButton(element, context);
        } else if (tagName.equals("squareBullet")) {
            return processSquareBullet(element, context);
        } else if (tagName.equals("helpLink")) {
            return processHelpLink(element, context);
        }

        // Any other tag gets no component from this handler.
        return null;
    }


    /**
     * processWizard
     *
     * @param element        <code>Element</code>
     * @param context        <code>XMLLayout</code>
     * @return <code>Component</code>
     */
    protected JComponent processWizard(final Element element, final XMLLayout context) {
        // The panel is registered under "wizard" before any step is processed. varText and
        // listPages inside the steps look that name up while they are being built. If it were
        // registered later, they would find nothing and never update.
        final WizardPanel panel = new WizardPanel();

        NodeList children = element.getChildNodes();

        context.registerComponent(panel, "wizard");

        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                if (e.getTagName().equals("step")) {
                    // A step goes through processStep, which returns the step's table component.
                    // The cast to JPanel requires that table to build as a JPanel. Each step is
                    // also registered under its name attribute.
                    JComponent jc = process(e, context);
                    String name = e.getAttribute("name");
                    panel.addPanel((JPanel) jc, name);
                    context.registerComponent(jc, name);
                }
            }
        }

        // This runs only after every step has been added, so the first step in document order is
        // the one shown.
        panel.showFirstPanel();

        return panel;
    }


    /**
     * processVarText
     *
     * @param element        <code>Element</code>
     * @param context        <code>XMLLayout</code>
     * @return <code>Component</code>
     */
    protected JComponent processVarText(
            final Element element,
            final XMLLayout context) {
        // The text is read and trimmed once. Each step change works from this original, so earlier
        // substitutions are never fed back in.
        final String text = DefaultXMLHandler.getText(element).trim();

        final JLabel label = new JLabel();

        if (context.getComponent("wizard") instanceof WizardPanel) {
            WizardPanel mainPanel = (WizardPanel) context.getComponent("wizard");

            // The label is empty when first built. It gets its text on each step change, using the
            // context values as they are at that moment.
            mainPanel.addStepChangeListener(new StepChangeListener() {
                public void stepChanged(StepChangeEvent e) {
                    String newText = text;
                    // Square brackets become braces before substitution, so bracket placeholders
                    // in the XML reach replaceVariables in brace form. For example, "Hi [name]"
                    // becomes "Hi {name}".
                    newText = newText.replace('[', '{');
                    newText = newText.replace(']', '}');

                    newText = AddOnElement.replaceVariables(newText, new MapPropertySet(context.getValues()));
                    // Wrapping the text in html lets Swing render markup in it and wrap long text.
                    label.setText("<html>" + newText + "</html>");

                    ((JComponent) label.getParent()).revalidate();
                }
            });
        } else {
            // With no WizardPanel registered under "wizard", no listener is added and the label
            // stays empty.
            System.err.println("context.getRootComponent: " + context.getRootComponent());
        }

        // A DOM element returns "" for a missing attribute, so the default of 1 applies. A value
        // that is not numeric makes new Integer throw NumberFormatException.
        String weightx = element.getAttribute("weightx");
        if (weightx != null && !weightx.equals("")) {
            label.putClientProperty("weightx", new Integer(weightx));
        } else {
            label.putClientProperty("weightx", new Integer(1));
        }

        label.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));

        return label;
    }


    /**
     * processStep
     *
     * @param element        <code>Element</code>
     * @param context        <code>XMLLayout</code>
     * @return <code>Component</code>
     */
    protected JComponent processStep(Element element, XMLLayout context) {
        // Only the first "table" child is built and returned. Children after it are ignored, and a
        // step with no table gives null.
        NodeList children = element.getChildNodes();

        // we only support a single table per section,
        // we return the table
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                if (e.getTagName().equals("table")) {
                    Component jc = context.process(e);

                    if (element.getAttribute("background") != null) {
                        // Util.parseColor is given Color.WHITE as its fallback. setBackgroundColor
                        // then paints the table and every JComponent below it, except buttons, in
                        // that colour. Making the table a focus cycle root keeps Tab traversal
                        // inside the step.
                        Color bg = Util.parseColor(element.getAttribute("background"), Color.WHITE);
                        setBackgroundColor((JComponent) jc, bg);
                        if (jc instanceof Container) {
                            ((Container) jc).setFocusCycleRoot(true);
                        }
                    }

                    return (JComponent) jc;
                }
            }
        }

        return null;
    }

    /**
     * Lazily cached Class objects for the constructor lookup in processButton. They are filled
     * through classForName the first time a button with an action is built.
     */
    static Class xmlLayoutClass;
    static Class elementClass;

    /**
     * processButton
     *
     * @param element Element
     * @param context XMLLayout
     * @return Component
     */
    protected JComponent processButton(final Element element, final XMLLayout context) {
        JButton button = new JButton();

        // Buttons without text come back empty and are not registered.
        if (element.getAttribute("text") != null) {
            String action = element.getAttribute("action");
            // The XML parser has already decoded one level of entities, so entity text is decoded
            // a second time here. An attribute that arrives as "&lt;b&gt;Next" becomes "<b>Next".
            String text = element.getAttribute("text").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
            try {
                if (action != null && !action.equals("")) {
                    // The action attribute names a class with a public constructor taking
                    // (XMLLayout, Element). The object it creates must be a javax.swing.Action.
                    Class clazz = Class.forName(action);
                    Constructor c = clazz.getConstructor(new Class[]{
                            xmlLayoutClass == null ? (xmlLayoutClass = classForName("com.yahoo.sitebuilder.xml.XMLLayout")) : xmlLayoutClass,
                            elementClass == null ? (elementClass = classForName("org.w3c.dom.Element")) : elementClass});
                    final Action buttonAction = (Action) c.newInstance(new Object[]{context, element});
                    // setAction copies the Action's properties, such as its name, onto the button.
                    // LabelInfo.configureButton is called after it, so the XML text and the
                    // mnemonic bookkeeping are applied last.
                    button.setAction(buttonAction);
                }

                LabelInfo.configureButton(button, text, context.getUsedMnemonics());
            } catch (Exception e) {
                // Any failure is reported and the button is still returned and registered. This
                // covers a class that is not found, a missing constructor, a failed cast and a
                // configuration error.
                Util.reportException(e);
            }
            // Registered under the raw attribute, so the name still holds the escaped &lt; and
            // &gt; forms.
            context.registerComponent(button, element.getAttribute("text"));
        }

        return button;
    }


    /**
     * processSiteDirChooser
     *
     * @param element        <code>Element</code>
     * @param context        <code>XMLLayout</code>
     * @return the directory chooser component
     */
    protected JComponent processSiteDirChooser(final Element element,
                                               final XMLLayout context) {
        // Every directory chooser needs an id. The property with that id is forced to TYPE_ASSET
        // first, and the id is then checked to really have that type. The cast requires the
        // context's property set to be a MutableTypePropertySet.
        final PropertySet propSet = context.getPropertySet();
        String id = element.getAttribute("id");
        if (id == null || id.length() == 0) {
            throw new Error("directorychooser id is not defined: " + element);
        }

        ((MutableTypePropertySet) propSet).setType(id, PropertySet.TYPE_ASSET);

        if (propSet.getType(id) != PropertySet.TYPE_ASSET) {
            throw new IllegalArgumentException("type of " + id + " must be TYPE_ASSET to use directory chooser");
        }

        // With no stored value, the chooser starts at the parent folder of the last site path, if
        // that path still exists, or else at the default site directory. For example, a stored
        // /home/u/Sites/mysite that exists gives /home/u/Sites.
        String value = propSet.getProperty(id);
        if (value == null) {
            File path = Preferences.getFile(Preferences.KEY_SITE_PATH);
            if (path != null && !path.exists()) {
                path = null;
            }
            if (path == null) {
                path = Util.getDefaultSiteDirectory();
            } else {
                path = path.getParentFile();
            }
            value = path.toString();
        }

        String title = element.getAttribute("title");
        if (title == null || title.length() == 0) {
            title = Util.msg("directory.dialog.title");
        }
        final SiteDirectoryChooser result = new SiteDirectoryChooser(title);
        if (id != null) {
            result.setSelectedFile(value);
            // The context reads the chosen folder through this callback. It reports "" when
            // nothing is selected.
            context.registerComponent(result, new XMLLayout.Value() {
                public String getValue() {
                    if (result.getSelectedFile() == null) {
                        return "";
                    }
                    String value = result.getSelectedFile().toString();
                    return (value == null) ? "" : value;
                }
            }, id);
        }
        try {
            // The preferred width is taken from a throwaway text area sized to the "columns"
            // attribute, and the preferred height is kept as is. The minimum size is then pinned
            // to that preferred size.
            JTextArea dummy = new JTextArea();
            dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
            // make sure the FileChooser is only as wide as the text-entry field to save on width:
            result.setPreferredSize(
                    new Dimension(
                            dummy.getPreferredSize().width,
                            result.getPreferredSize().height
                    )
            );
            result.setMinimumSize(result.getPreferredSize());
        } catch (NumberFormatException ex) {
            // Integer.parseInt throws when "columns" is missing or not a number. In that case the
            // width falls back to 250 pixels and the chooser is marked to fill horizontally.
            result.setPreferredSize(
                    new Dimension(
                            250,
                            result.getPreferredSize().height
                    )
            );
            result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
        }
        return result;
    }

    protected JComponent processTemplatePicker(Element element, XMLLayout context) {
        new JPanel(new GridBagLayout());
        final String id = element.getAttribute("id");
        String labelString = null;

        // If more than one "label" child is present, the text of the last one is used.
        NodeList items = element.getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element item = (Element) node;
                if (item.getTagName().equals("label")) {
                    labelString = DefaultXMLHandler.getText(item);
                }
            }
        }

        String thumbnailTemplate = element.getAttribute("thumbnailTemplate");
        // The default thumbnail type is 1 when thumbnailTemplate is "blank" and 0 otherwise.
        // configureTemplateRadioButton compares it with TemplateFactory.getTemplateType to choose
        // which variant each button shows.
        int thumbnailType = 0;
        if (thumbnailTemplate.equals("blank")) {
            thumbnailType = 1;
        }

        final TemplatePicker picker = new TemplatePicker(labelString, thumbnailType);

        if (id != null) {
            // The value read back is the template key of the selected radio button, or "" when
            // none is selected.
            context.registerComponent(picker, new XMLLayout.Value() {
                public String getValue() {
                    return picker.getSelectedTemplateKey();
                }
            }, id);
        }

        return picker;
    }

    /**
     * Shows a category combo box, a count of the available templates, and a stacked area. That
     * area first holds a loading label and then a scroll pane of template radio buttons. Listeners
     * registered through addChangeListener are called with a null event on any change to the
     * selection, the list or the enabled state.
     */
    public static class TemplatePicker extends JPanel {

        // isn't really a scroll-pane but for the nifty page-up/down scrolling when a long list of templs is displayed
        private FlowPanel templatesList =
                new FlowPanel() {
                    // A zero viewport size means the scroll pane's size comes from the surrounding
                    // layout, not from the number of templates in the list.
                    public Dimension getPreferredScrollableViewportSize() {
                        return new Dimension(0, 0);
                    }

                    // Page up and page down move a third of the visible height, so a 300-pixel
                    // view scrolls 100 pixels per step.
                    public int getScrollableBlockIncrement(Rectangle visibleRec, int orientation, int directory) {
                        return visibleRec.height / 3;
                    }
                };

        private final JLabel templateNumber = new AdvancedLabel();
        private JLabel catLabel = null;

        private final JComboBox category =
                new JComboBox();

        private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
        private AdvancedLabel waitLabel;
        private JScrollPane scrollPane;
        private int defaultThumbnailTemplate;

        /**
         * These are the category and template names to select again after a reload. They are read
         * from preferences only when a site is active, and refresh overwrites them.
         */
        private String prevCategory = "";
        private String prevTemplate = "";

        // shown when this TemplPicker is disabled
        private JPanel glassPane = new JPanel() {
            public boolean isOpaque() {
                return false;
            }

            public void paintComponent(Graphics g) {
                Rectangle bounds = getBounds();
                Color oldColor = g.getColor();
                // semi-transparent overlay on top of all the other stuff
                Color control = UIManager.getColor("control");
                Color window = UIManager.getColor("window");
                final float alpha = .70588234f;
                // The colour is solved so that, drawn at this alpha over the window colour, the
                // result matches the control colour: overlay = (control - window*(1-alpha)) /
                // alpha, clamped to 0..255. With control 200, window 255 and alpha .70588, red =
                // (200 - 75) / .70588, which is about 177.
                int red = Math.min(255, Math.max(0, (int) ((control.getRed() - window.getRed() * (1 - alpha)) / alpha)));
                int green = Math.min(255, Math.max(0, (int) ((control.getGreen() - window.getGreen() * (1 - alpha)) / alpha)));
                int blue = Math.min(255, Math.max(0, (int) ((control.getBlue() - window.getBlue() * (1 - alpha)) / alpha)));
                g.setColor(new Color(red, green, blue, Math.min(255, Math.max(0, (int) (alpha * 255)))));
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.setColor(oldColor);
                super.paintComponent(g);
            }
        };

        /**
         * Holds the loading label, the scroll pane and the glass pane, all sized to the same
         * bounds so they lie on top of each other.
         */
        private JPanel templatePanel = new JPanel() {
            // give the center-panel space for both wait-label and scroll-pane
            public void doLayout() {
                Rectangle bounds = getBounds();
                for (int i = 0; i < this.getComponentCount(); i++) {
                    Component c = this.getComponent(i);
                    c.setBounds(0, 0, bounds.width, bounds.height);
                }
            }

            // Returning false tells Swing that children overlap, so a repaint also paints the
            // siblings underneath them.
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }

        };

        /**
         * Assigned in the constructor. It rebuilds the template buttons each time the category
         * combo fires.
         */
        private ActionListener actionListener =
                null;

        /**
         * Called on every template click, and also with a null event after a list rebuild. It
         * scrolls the selected button into view and notifies the listeners.
         */
        private ActionListener radioListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JComponent c = getSelectedButton();
                        if (c != null) {
                            c.scrollRectToVisible(new Rectangle(0, 0, c.getWidth(), c.getHeight()));
                        }
                        fireStateChanged();
                    }
                };


        public TemplatePicker(int thumbnailTemplate) {
            this(null, thumbnailTemplate);
        }

        public TemplatePicker(String labelString, int thumbnailTemplate) {
            this.defaultThumbnailTemplate = thumbnailTemplate;
            // ApplicationFrame.getInstance() must already exist when a picker is built.
            if (ApplicationFrame.getInstance().getActiveSite() != null) {
                prevCategory = Preferences.get(Preferences.KEY_TEMPLATE_CATEGORY);
                prevTemplate = Preferences.get(Preferences.KEY_TEMPLATE);
            }

            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();

            c.insets = new Insets(3, 3, 3, 3);

            // Making the list a focus cycle root gives it its own traversal order. The navigation
            // actions below use that order to step between buttons.
            templatesList.setFocusCycleRoot(true);

            // Finds the button after the selected one in focus order and clicks it. The click
            // selects the button and runs radioListener.
            Action nextAction = new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    Component comp = templatesList.getFocusTraversalPolicy().
                            getComponentAfter(templatesList, getSelectedButton().getFocusableComponent());

                    if (comp != null && comp instanceof JRadioButton) {
                        ((JRadioButton) comp).doClick();
                    }
                }
            };

            // Jumps to the last button in the list's focus order.
            Action endAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Component comp = templatesList.getFocusTraversalPolicy().getLastComponent(templatesList);

                    if (comp != null && comp instanceof JRadioButton) {
                        ((JRadioButton) comp).doClick();
                    }
                }
            };

            // Jumps to the first button in the list's focus order.
            Action homeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Component comp = templatesList.getFocusTraversalPolicy().getFirstComponent(templatesList);

                    if (comp != null && comp instanceof JRadioButton) {
                        ((JRadioButton) comp).doClick();
                    }
                }
            };

            // Finds the button before the selected one in focus order and clicks it.
            Action prevAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Component comp = templatesList.getFocusTraversalPolicy().
                            getComponentBefore(templatesList, getSelectedButton().getFocusableComponent());

                    if (comp != null && comp instanceof JRadioButton) {
                        ((JRadioButton) comp).doClick();
                    }
                }
            };

            // provide basic cursor-key navigation
            templatesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke("DOWN"), "next");
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while any button inside the
            // list has focus. Left and right map to the same actions as up and down.
            templatesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke("UP"), "prev");
            templatesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke("END"), "end");
            templatesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke("HOME"), "home");
            templatesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke("LEFT"), "prev");
            templatesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke("RIGHT"), "next");

            templatesList.getActionMap().put("next", nextAction);
            templatesList.getActionMap().put("home", homeAction);
            templatesList.getActionMap().put("end", endAction);
            templatesList.getActionMap().put("prev", prevAction);

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object selected = category.getSelectedItem();
                    // A null item is ignored here. That happens while the combo is being emptied
                    // or before it is filled.
                    if (selected == null) return;

                    // Each rebuild gets a fresh group, so buttons from the previous category take
                    // no part in the new selection.
                    ButtonGroup buttonGroup = new ButtonGroup();
                    // The loading label is swapped for the scroll pane. The scroll pane is created
                    // once and reused on later rebuilds.
                    templatePanel.remove(waitLabel);
                    if (scrollPane == null) {
                        scrollPane = new JScrollPane(templatesList);
                    }
                    templatePanel.add(scrollPane);
                    templatesList.removeAll();

                    int count = 0;

                    // The first combo entry is a plain String that matches this message; every
                    // other entry is a category tree node. Choosing it lists the templates of
                    // every category, and each label shows its category name.
                    if (selected.toString().equals(Util.msg("newSite.template.root"))) {

                        // combine all templates from all the categories, when "All templates" category is selected

                        DefaultMutableTreeNode root = (DefaultMutableTreeNode) templateTree.getModel().getRoot();
                        for (int i = 0; i < root.getChildCount(); i++) {
                            DefaultMutableTreeNode cat = (DefaultMutableTreeNode) root.getChildAt(i);

                            for (int j = 0; j < cat.getChildCount(); j++) {
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode) cat.getChildAt(j);
                                SiteBuilderRadioButton radioButton = configureTemplateRadioButton(node, buttonGroup, true, defaultThumbnailTemplate);
                                if (radioButton != null) {
                                    templatesList.add(radioButton);
                                    count++;
                                    // configureTemplateRadioButton selects the first button it
                                    // adds to the group. A button whose template name matches
                                    // prevTemplate then takes over that selection, because the
                                    // group allows only one selected button.
                                    if (node.toString().equals(prevTemplate)) {
                                        radioButton.setSelected(true);
                                    }
                                }
                            }
                        }
                    } else {
                        DefaultMutableTreeNode sel = (DefaultMutableTreeNode) selected;

                        for (int i = 0; i < sel.getChildCount(); i++) {
                            DefaultMutableTreeNode node = (DefaultMutableTreeNode) sel.getChildAt(i);
                            SiteBuilderRadioButton radioButton = configureTemplateRadioButton(node, buttonGroup, false, defaultThumbnailTemplate);
                            if (radioButton != null) {
                                templatesList.add(radioButton);
                                count++;
                                if (node.toString().equals(prevTemplate)) {
                                    radioButton.setSelected(true);
                                }
                            }
                        }
                    }

                    templateNumber.setText(count + " " + Util.msg("newSite.templates.available"));

                    templatePanel.repaint();
                    fireStateChanged();
                    revalidate();

                    // The scroll is deferred to a later event on the event thread, after the
                    // revalidate above has laid out the new buttons. scrollRectToVisible then has
                    // real button sizes to work with.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            radioListener.actionPerformed(null);
                        }
                    });
                }
            };

            if (labelString != null) {
                catLabel = new AdvancedLabel(labelString);
                catLabel.setLabelFor(category);
                add(catLabel, c);
            }

            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;

            templatesList.setMatchLargestSize(true);

            // The selection is cleared before the action listener is attached, so setting up the
            // combo does not trigger a rebuild.
            category.setSelectedIndex(-1);
            add(category, c);
            category.addActionListener(actionListener);

            add(templateNumber, c);
            templateNumber.setLabelFor(templatesList);

            waitLabel = new AdvancedLabel(Util.msg("loading.page.templates"), AdvancedLabel.CENTER);
            waitLabel.setAntialiased(true);
            waitLabel.setBackground(UIManager.getColor("window"));
            waitLabel.setOpaque(true);
            waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
            waitLabel.setBorder(BorderFactory.createEtchedBorder());
            // An empty mouse listener makes the glass pane receive mouse events itself, so clicks
            // on it do not reach the buttons below while it is shown.
            glassPane.addMouseListener(
                    new MouseAdapter() {
                    }
            );
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;
            c.weightx = 1;
            // The loading label fills the template area until the loader thread's first rebuild
            // replaces it with the scroll pane.
            templatePanel.add(waitLabel, BorderLayout.CENTER);
            add(templatePanel, c);

            templatePanel.add(glassPane);
            glassPane.setVisible(false);
            // Loading starts from the constructor, so every picker starts its own loader thread
            // when it is built.
            load();
        }

        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }

        /**
         * Disabling greys the label, combo and buttons, and shows the glass pane. Listeners are
         * notified, so dependent panels can react to the change.
         */
        public void setEnabled(boolean enabled) {
            templateNumber.setEnabled(enabled);

            if (catLabel != null) {
                catLabel.setEnabled(enabled);
            }

            category.setEnabled(enabled);
            for (int i = 0; i < templatesList.getComponentCount(); i++) {
                Component component = templatesList.getComponent(i);
                component.setEnabled(enabled);
            }

            if (enabled) {
                glassPane.setVisible(false);
            } else {
                glassPane.setVisible(true);
            }

            fireStateChanged();
        }

        /**
         * The event passed is always null, so listeners must not read it.
         */
        private void fireStateChanged() {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).stateChanged(null);
            }
        }

        /**
         * The template tree is built on a background thread, which waits while loadTemplates fills
         * the tree on the event thread. The loader then waits again while populateList fills the
         * combo there, and the final setSelectedIndex triggers the first button rebuild.
         */
        private void load() {

            // read category info on EDT
            final Runnable populateList =
                    new Runnable() {

                        public void run() {
                            DefaultTreeModel model = (DefaultTreeModel) templateTree.getModel();
                            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
                            category.removeAllItems();
                            // The listener is removed while items are added, because adding to an
                            // empty combo can select and fire for the first item. It is added back
                            // before setSelectedIndex, so exactly one rebuild follows.
                            category.removeActionListener(actionListener);
                            category.addItem(Util.msg("newSite.template.root"));
                            int selectedIndex = 0;
                            for (int i = 0; i < root.getChildCount(); i++) {
                                DefaultMutableTreeNode cat = (DefaultMutableTreeNode) root.getChildAt(i);
                                // Categories with no templates are left out. The default selection
                                // is index 0, the all-templates entry, unless a category's name
                                // equals prevCategory.
                                if (cat.getChildCount() > 0) {
                                    category.addItem(cat);
                                    if (cat.toString().equals(prevCategory)) {
                                        selectedIndex = category.getItemCount() - 1;
                                    }
                                }
                            }
                            revalidate();
                            category.addActionListener(actionListener);
                            category.setSelectedIndex(selectedIndex);
                            fireStateChanged();
                        }
                    };

            // create/lookup template objects off the EDT
            Thread templLoader =
                    new Thread(ApplicationFrame.THREAD_GROUP, "TemplateLoader") {
                        public void run() {
                            loadTemplates();

                            Util.invokeAndWait(populateList);
                        }
                    };

            templLoader.start();
        }

        public String getSelectedTemplateKey() {
            SiteBuilderRadioButton button = getSelectedButton();
            if (button != null) {
                return button.getActionCommand();
            } else {
                return "";
            }
        }

        public JPanel getTemplatesList() {
            return templatesList;
        }

        public void refresh() {
            // The current category and template names are saved before the shared tree is dropped.
            // This lets load select them again once the tree has been rebuilt from
            // TemplateFactory.
            prevCategory = getSelectedTemplateCategory();
            prevTemplate = getSelectedTemplate() == null ? "" : getSelectedTemplate().toString();
            // Setting templateTree to null affects every picker, because the field is static.
            templateTree = null;
            templatePanel.remove(scrollPane);
            templatePanel.add(waitLabel, BorderLayout.CENTER);
            templatePanel.revalidate();
            load();
        }

        public DefaultMutableTreeNode getSelectedTemplate() {
            final SiteBuilderRadioButton button = getSelectedButton();
            if (button != null) {
                return (DefaultMutableTreeNode) button.getClientProperty(TEMPLATE);
            } else {
                return null;
            }
        }

        public String getSelectedTemplateCategory() {
            Object item = category.getSelectedItem();
            if (item != null) {
                return item.toString();
            } else {
                return "";
            }
        }

        /**
         * Scans the list in order and returns the first selected radio button, or null when none
         * is selected.
         */
        private SiteBuilderRadioButton getSelectedButton() {
            for (int i = 0; i < templatesList.getComponentCount(); i++) {
                final Component comp = templatesList.getComponent(i);
                if (comp instanceof SiteBuilderRadioButton) {
                    final SiteBuilderRadioButton button = (SiteBuilderRadioButton) comp;
                    if (button.isSelected()) {
                        return button;
                    }
                }
            }
            return null;
        }

        /**
         * A template node's children hold its Template variants. A node with no children gets no
         * button. The variant whose type equals templateType is used, or the first child if none
         * matches. Only an AbstractTemplate produces a button; any other kind returns null. For
         * example, children [A of type 0, B of type 1] with templateType 1 give B's icon and key.
         */
        private SiteBuilderRadioButton configureTemplateRadioButton(DefaultMutableTreeNode template,
                                                                    ButtonGroup buttonGroup,
                                                                    boolean showCategory,
                                                                    int templateType) {
            if (template.getChildCount() < 1) {
                return null;
            }

            // search list of templs for the template type specified, falling back to the first one
            Object object = ((DefaultMutableTreeNode) template.getChildAt(0)).getUserObject();
            for (int i = 0; i < template.getChildCount(); i++) {
                Object obj = ((DefaultMutableTreeNode) template.getChildAt(i)).getUserObject();
                if (obj instanceof Template && TemplateFactory.getTemplateType((Template) obj) == templateType) {
                    object = obj;
                    break;
                }
            }

            if (object instanceof AbstractTemplate) {
                AbstractTemplate temp = (AbstractTemplate) object;

                String text;
                if (showCategory) {
                    text = "<html>" +
                            template.getParent().toString() +
                            ":<br>" +
                            template.toString() +
                            "</html>";

                } else {
                    text = "<html>" + template.toString() + "</html>";
                }

                SiteBuilderRadioButton radioButton = new SiteBuilderRadioButton(text, temp.getIcon(Template.LARGE_ICON), buttonGroup, true);
                radioButton.addActionListener(radioListener);
                // The action command carries the template key, which getSelectedTemplateKey
                // reports. The node is stored under TEMPLATE for getSelectedTemplate.
                radioButton.setActionCommand(temp.getTemplateKey());
                radioButton.putClientProperty(TEMPLATE, template);
                if (buttonGroup.getSelection() == null) {
                    radioButton.setSelected(true);
                }

                radioButton.setBackground(Color.WHITE);

                return radioButton;
            } else {
                return null;
            }
        }
    }

    /**
     * Drops the shared tree on the event thread and waits for that to finish. The method is
     * synchronized on the class, so concurrent flushes run one after another.
     */
    public static synchronized void flush() {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                templateTree = null;
            }
        });
    }

    /**
     * Builds the template tree from all visible templates.
     */
    protected static void loadTemplates() {
        // If TemplateFactory returns null, the tree is left as it is. Otherwise a new tree rooted
        // at "All" is built on the event thread, holding only visible templates, each placed at
        // its logical path.
        final Template[] templates = TemplateFactory.getAllTemplates();

        if (templates != null) {
            // build the tree on the EDT and wait until it is fully filled
            Util.invokeAndWait(
                    new Runnable() {
                        public void run() {
                            templateTree = new RelativePathTree("All");
                            for (int i = 0; i < templates.length; i++) {
                                if (templates[i].isVisible()) {
                                    templateTree.addNode(templates[i], templates[i].getLogicalPath());
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * processSquareBullet
     *
     * @param element        <code>Element</code>
     * @param context        <code>XMLLayout</code>
     * @return a small Component to display a square bullet
     */
    protected JComponent processSquareBullet(final Element element, final XMLLayout context) {

        // Paints a 6x6 black square at the top-left corner. The panel is not opaque, so nothing
        // else is filled.
        JPanel panel =
                new JPanel() {

                    public void paintComponent(Graphics gc) {
                        Graphics2D g = (Graphics2D) gc;

                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                        g.setColor(Color.BLACK);
                        g.fillRect(0, 0, 6, 6);

                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

                        super.paintComponent(g);
                    }
                };

        panel.setOpaque(false);

        return panel;
    }

    protected JComponent processHelpButton(Element element, XMLLayout context) {
        // The button text and mnemonic come from the "help.mnemonic" message, as parsed by
        // LabelInfo.
        LabelInfo labelInfo = LabelInfo.parse(Util.msg("help.mnemonic"));

        JButton helpButton = new JButton(labelInfo.getText());
        helpButton.setMnemonic(labelInfo.getMnemonic());
        helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        // enableHelp binds the helpTopic attribute to the button. CSH.DisplayHelpFromSource shows
        // the help bound to the clicked source.
        ApplicationFrame.getHelpBroker().enableHelp(helpButton, element.getAttribute("helpTopic"), ApplicationFrame.getHelpSet());
        helpButton.addActionListener(new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()));

        return helpButton;
    }

    /**
     * On each step change, lists the pages chosen in processPageTypes as bold labels. It reads
     * id.0 up to id.(count-1) and id.count from the context values. The list stays empty for
     * pageType "blank" or when only one page is chosen.
     */
    protected JComponent processListPages(final Element element, final XMLLayout context) {

        final GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(3, 10, 3, 3);

        final String id = element.getAttribute("id");
        final JPanel panel = new JPanel(new GridBagLayout());

        if (context.getComponent("wizard") instanceof WizardPanel) {
            WizardPanel mainPanel = (WizardPanel) context.getComponent("wizard");

            mainPanel.addStepChangeListener(new StepChangeListener() {
                public void stepChanged(StepChangeEvent e) {

                    try {
                        panel.removeAll();

                        String pageType = context.getValues().get("pageType");
                        if (pageType.equals("blank")) {
                            return;
                        }

                        // A missing count makes Integer.valueOf throw, as does a missing pageType
                        // at the equals call. Either exception is caught below and reported.
                        Integer num = Integer.valueOf(context.getValues().get(id + ".count"));
                        int count = num.intValue();

                        if (count == 1) {
                            return;
                        }

                        for (int i = 0; i < count; i++) {
                            String temp = context.getValues().get(id + "." + i);
                            // Each value is the unique template name stored on a page check box.
                            Template template = TemplateFactory.getTemplateByName(temp);

                            JLabel label = new JLabel("<html><b>" + template.getSimpleName() + "</b></html>");
                            panel.add(label, c);
                        }
                        panel.revalidate();
                    } catch (Exception ex) {
                        Util.reportException(ex);
                    }
                }
            });
        }

        return panel;
    }

    /**
     * The template picker is looked up under "templateKey", so it must be processed before this
     * element and registered under that id; otherwise the panel stays empty. On each picker
     * change, one check box is built per StaticTemplate variant of the selected template. The
     * navbar radio pair is shown only when TemplateFactory.containsNavbar allows it.
     */
    protected JComponent processPageTypes(Element element, final XMLLayout context) {
        final TemplatePicker tempPicker = (TemplatePicker) context.getComponent("templateKey");
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;

        final String id = element.getAttribute("id");

        ButtonGroup group = new ButtonGroup();
        final SiteBuilderRadioButton includeNavbar = new SiteBuilderRadioButton(Util.msg("newSite.use.navbar"), group);
        final SiteBuilderRadioButton excludeNavbar = new SiteBuilderRadioButton(Util.msg("newSite.do.not.use.navbar"), group);
        includeNavbar.setBackground(Color.WHITE);
        excludeNavbar.setBackground(Color.WHITE);
        includeNavbar.setSelected(true);
        // Both navbar choices start disabled. They become usable only when more than one page box
        // is checked.
        includeNavbar.setEnabled(false);
        excludeNavbar.setEnabled(false);

        // Counts the checked boxes in the panel, the home box included, and enables the navbar
        // choices only when the count is above one.
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int count = 0;
                for (int i = 0; i < panel.getComponentCount(); i++) {
                    Component comp = panel.getComponent(i);
                    if (comp instanceof JCheckBox && ((JCheckBox) comp).isSelected()) {
                        count++;
                    }
                }

                if (count > 1) {
                    includeNavbar.setEnabled(true);
                    excludeNavbar.setEnabled(true);
                } else {
                    includeNavbar.setEnabled(false);
                    excludeNavbar.setEnabled(false);
                }
            }
        };

        if (tempPicker != null) {
            tempPicker.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    context.getValues();

                    // A null selection leaves the previous boxes in place.
                    DefaultMutableTreeNode value = tempPicker.getSelectedTemplate();

                    if (value == null) {
                        return;
                    }

                    panel.removeAll();

                    JCheckBox homePage = new JCheckBox(Util.msg("newSite.home.page"));
                    panel.add(homePage, c);
                    homePage.setEnabled(false);
                    homePage.setSelected(true);
                    homePage.setBackground(Color.WHITE);
                    // The home box is always checked and cannot be changed. It takes the name of
                    // the home-type variant and is removed again if the template has none.
                    boolean hasHome = false;

                    String templateKey = null;
                    for (int j = 0; j < value.getChildCount(); j++) {
                        if (((DefaultMutableTreeNode) value.getChildAt(j)).getUserObject() instanceof StaticTemplate) {
                            StaticTemplate template = (StaticTemplate) ((DefaultMutableTreeNode) value.getChildAt(j)).getUserObject();
                            // TYPE_HOME marks the home page. It reuses the fixed home box instead
                            // of getting a box of its own.
                            if (TemplateFactory.getTemplateType(template) == TemplateFactory.TYPE_HOME) {
                                homePage.putClientProperty(TEMPLATE_NAME, template.getUniqueTemplateName());
                                hasHome = true;
                            } else {
                                JCheckBox templateBox = new JCheckBox();

                                LabelInfo.configureButton(templateBox, value.getChildAt(j).toString(), context.getUsedMnemonics());

                                templateBox.setBackground(Color.WHITE);
                                templateBox.addChangeListener(listener);
                                templateBox.putClientProperty(TEMPLATE_NAME, template.getUniqueTemplateName());

                                panel.add(templateBox, c);
                                // Templates of TYPE_BLANK start unchecked; every other non-home
                                // page starts checked.
                                if (TemplateFactory.getTemplateType(template) != TemplateFactory.TYPE_BLANK) {
                                    templateBox.setSelected(true);
                                }
                                // templateKey ends as the key of the last non-home static variant.
                                // It stays null when there is none, and that value decides whether
                                // the navbar choice appears.
                                templateKey = template.getTemplateKey();
                            }
                        }
                    }

                    if (!hasHome) {
                        panel.remove(homePage);
                    }

                    if (!TemplateFactory.containsNavbar(templateKey)) {
                        panel.revalidate();
                        return;
                    }

                    // The constraints object is shared across rebuilds, so weightx and fill set
                    // here also apply to boxes added on later rebuilds. Only the first navbar
                    // button gets the extra 10-pixel top inset.
                    c.weightx = 1.0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    Insets oldInsets = c.insets;
                    c.insets = new Insets(10, oldInsets.left, oldInsets.bottom, oldInsets.right);
                    panel.add(includeNavbar, c);
                    c.insets = oldInsets;
                    panel.add(excludeNavbar, c);

                    // Brings the navbar enablement in line with the boxes just checked.
                    listener.stateChanged(null);

                    panel.revalidate();
                }
            });
        }

        if (id != null) {
            // Reports id.N for each checked box in panel order, plus id.count. includeNavbar is
            // "true" only when more than one box is checked, the radios are in the panel, and
            // include is selected. For example, home plus two checked pages gives id.0 to id.2,
            // with id.count = "3".
            context.registerComponent(panel, new XMLLayout.Values() {
                public Map<String, String> getValues() {
                    final Map<String, String> result = new HashMap<String, String>();
                    int count = 0;
                    int total = 0;
                    for (int i = 0; i < panel.getComponentCount(); i++) {
                        if (panel.getComponent(i) instanceof JCheckBox) {
                            JCheckBox box = (JCheckBox) panel.getComponent(i);
                            if (box.isSelected()) {
                                result.put(id + "." + count, box.getClientProperty(TEMPLATE_NAME).toString());
                                count++;
                            }
                            total++;
                        }
                    }

                    result.put(id + ".count", String.valueOf(count));

                    if (count <= 1 || includeNavbar.getParent() == null || !includeNavbar.isSelected()) {
                        result.put("includeNavbar", "false");
                    } else {
                        result.put("includeNavbar", "true");
                    }
                    return result;
                }
            }, id);
        }
        return panel;
    }

    protected JComponent processPageDropDown(final Element element, final XMLLayout context) {
        // Like processPageTypes, this depends on a picker registered under "templateKey". Without
        // one, the combo is never filled.
        final TemplatePicker tempPicker = (TemplatePicker) context.getComponent("templateKey");
        final JComboBox combo = new JComboBox();
        combo.setModel(new SortedComboBoxModel());

        final String id = element.getAttribute("id");
        // Refills the sorted model with every variant of the selected template. The cast requires
        // each child's user object to be a Template.
        final Runnable runnable = new Runnable() {
            public void run() {

                DefaultMutableTreeNode value = tempPicker.getSelectedTemplate();

                SortedComboBoxModel model = (SortedComboBoxModel) combo.getModel();
                model.removeAllElements();

                if (value == null) {
                    return;
                }

                int selectedIndex = 0;
                Template blankTemplate = null;
                for (int j = 0; j < value.getChildCount(); j++) {
                    Template template = (Template) ((DefaultMutableTreeNode) value.getChildAt(j)).getUserObject();
                    if (TemplateFactory.getTemplateType(template) == TemplateFactory.TYPE_BLANK) {
                        blankTemplate = template;
                    }
                    model.addElement(template);
                }
                // The selection is cleared first, then a TYPE_BLANK variant is made the model's
                // default selection. With no blank variant, the first sorted entry is selected.
                combo.setSelectedIndex(-1);

                // select the default template
                if (blankTemplate != null) {
                    model.setDefaultSelectedObject(blankTemplate);
                } else {
                    combo.setSelectedIndex(0);
                }

            }
        };

        if (tempPicker != null) {
            tempPicker.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    runnable.run();
                }
            });

            // Runs once straight away, so the combo matches whatever the picker has already
            // selected.
            runnable.run();
        }

        if (id != null) {
            context.registerComponent(combo, new XMLLayout.Value() {
                // Returns the unique name for an AbstractTemplate, toString for any other item,
                // and "" when nothing is selected.
                public String getValue() {
                    if (combo.getSelectedItem() == null) {
                        return "";
                    }

                    if (!(combo.getSelectedItem() instanceof Template)) {
                        return combo.getSelectedItem().toString();
                    }

                    Template template = (Template) combo.getSelectedItem();
                    if (template != null) {
                        if (template instanceof AbstractTemplate) {
                            return ((AbstractTemplate) template).getUniqueTemplateName();
                        } else {
                            return template.toString();
                        }
                    } else {
                        return "";
                    }
                }
            }, id);
        }

        return combo;
    }

    protected JComponent processHelpLink(Element element, XMLLayout context) {
        final String text = DefaultXMLHandler.getText(element);

        // The link runs HelpPane.HelpIDAction for the element's helpID attribute, and its text
        // sits on the left.
        LinkLabel result = new LinkLabel(text);
        result.setUnderlineRollover(false);
        result.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        result.addActionListener(new HelpPane.HelpIDAction(element.getAttribute("helpID")));
        result.setHorizontalAlignment(SwingConstants.LEFT);
        result.setHorizontalTextPosition(SwingConstants.LEFT);
        return result;
    }

    /**
     * Works depth-first, so nested children are coloured before their container. Buttons keep
     * their own background, but the components inside them are still recursed into.
     */
    private void setBackgroundColor(JComponent jc, Color color) {
        if (jc instanceof Container) {
            Container container = (Container) jc;

            for (int i = 0; i < container.getComponentCount(); i++) {
                Component comp = container.getComponent(i);
                if (comp instanceof JComponent) {
                    setBackgroundColor((JComponent) comp, color);
                }
            }
        }

        if (!(jc instanceof JButton)) {
            jc.setBackground(color);
        }
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
     * cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
