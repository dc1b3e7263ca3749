package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.undo.PropertySetEdit;
import com.yahoo.sitebuilder.xml.DefaultXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Modal dialog laid out from dialog XML that edits a PropertySet; OK writes the values back. The
 * root is a table, a wizard or a dialog element with helpTopic, title and table children.
 * {$prefix.key} placeholders are replaced through the PropertySet before parsing. The generic tags
 * are those of DefaultXMLHandler; subclasses add their own tags by overriding process, registering
 * their components and PropertyContainers.
 */
public class PropertySetDialog extends ModalDialog {
    /**
     * The values of the inputs, as properties to set.
     */
    public interface PropertyContainer {
        public Properties getProperties() throws PropertySetException;
    }

    /** Components by id. */
    protected Map<String, Component> components = new HashMap<String, Component>();
    protected Set<PropertyContainer> propertyContainers = new LinkedHashSet<PropertyContainer>();
    protected PropertySet propertySet;
    /** Components that must not be left empty; see validateRequiredComponent. */
    protected Set<Component> required = new LinkedHashSet<Component>();
    /** True after OK. */
    protected boolean result;

    private Layout layout;
    private String helpTopic;

    protected PropertySetDialog(SiteBuilderPageWindow owner, String title, PropertySet propertySet, String xml) {
        this(owner, title, propertySet, xml, null);
    }

    protected PropertySetDialog(SiteBuilderPageWindow owner, String title, PropertySet propertySet, String xml, String helpTopic) {
        super((Frame) owner, title);
        init(propertySet, xml, helpTopic);
    }

    protected PropertySetDialog(Dialog owner, String title, PropertySet propertySet, String xml) {
        this(owner, title, propertySet, xml, null);
    }

    protected PropertySetDialog(Dialog owner, String title, PropertySet propertySet, String xml, String helpTopic) {
        super(owner, title);
        init(propertySet, xml, helpTopic);
    }

    /**
     * Shows a dialog owned by the main window; returns true after OK.
     */
    public static boolean show(String title, PropertySet propertySet, String xml) {
        return show(title, propertySet, xml, null);
    }

    public static boolean show(String title, PropertySet propertySet, String xml, String helpTopic) {
        PropertySetDialog dialog = new PropertySetDialog(ApplicationFrame.getInstance(), title, propertySet, xml, helpTopic);
        dialog.setVisible(true);
        return dialog.result;
    }

    /**
     * Drops the mnemonic marks and a trailing colon of a label text.
     */
    public static String stripLabelText(String text) {
        return DefaultXMLHandler.stripLabelText(text);
    }

    /**
     * Builds the content from the XML, then adds the button panel.
     */
    protected void init(PropertySet propertySet, String xml, String helpTopic) {
        this.propertySet = propertySet;
        this.helpTopic = helpTopic;
        layout = new Layout(propertySet);
        propertyContainers.add(new PropertyContainer() {
            public Properties getProperties() {
                Properties result = new Properties();
                for (Map.Entry<String, String> e : layout.getValues().entrySet()) {
                    if (e.getValue() != null) {
                        result.setProperty(e.getKey(), e.getValue());
                    }
                }
                return result;
            }
        });
        JComponent content = layout.process(XMLLayout.parseXML(AddOnElement.replaceVariables(xml, propertySet)));
        // Labels of components that subclasses registered themselves
        for (Map.Entry<String, Component> e : components.entrySet()) {
            if (layout.getLabel(e.getKey()) != null) {
                layout.getLabel(e.getKey()).setLabelFor(e.getValue());
            }
        }

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        pane.add(content, c);

        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(12, 3, 3, 3);
        c.anchor = Util.getButtonAlignment();
        pane.add(getButtonPanel(), c);
    }

    /**
     * Returns the component for a tag; subclasses handle their own tags and pass the rest here.
     */
    protected JComponent process(Element element) {
        String tagName = element.getTagName();
        if (tagName.equals("dialog")) {
            return processDialog(element);
        } else if (tagName.equals("colorButton")) {
            return processColorButton(element);
        } else if (tagName.equals("linkChooser")) {
            return processLinkChooser(element);
        } else if (tagName.equals("textToolBar")) {
            return Util.createToolBar(ApplicationFrame.getInstance(), "textComponent.toolbar", null);
        }
        return layout.processByHandlers(element);
    }

    /**
     * Reads the help topic and title children and returns the component of the other child.
     */
    private JComponent processDialog(Element element) {
        JComponent result = null;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                if (child.getTagName().equals("helpTopic")) {
                    helpTopic = getText(child).trim();
                } else if (child.getTagName().equals("title")) {
                    setTitle(getText(child).trim());
                } else {
                    result = layout.process(child);
                }
            }
        }
        return result;
    }

    protected JComponent processColorButton(Element element) {
        return layout.processByHandlers(element);
    }

    /**
     * A LinkChooser whose value is the site path of a chosen asset, else the link string of the
     * chosen HREF, or "".
     */
    protected JComponent processLinkChooser(Element element) {
        final String id = element.getAttribute("id");
        String value = propertySet.getProperty(id);
        final LinkChooser chooser = new LinkChooser(Importer.createHREF(null, (value != null) ? value : element.getAttribute("default")));
        components.put(id, chooser);
        propertyContainers.add(new PropertyContainer() {
            public Properties getProperties() {
                Properties result = new Properties();
                HREF href = chooser.getSelectedHREF();
                if (href instanceof AssetHREF) {
                    result.setProperty(id, ReflectivePropertySet.convertToString(((AssetHREF) href).getAsset()));
                } else {
                    result.setProperty(id, (href != null) ? href.getLinkString(null) : "");
                }
                return result;
            }
        });
        return chooser;
    }

    /**
     * The markup inside an element.
     */
    protected static String getText(Element element) {
        return DefaultXMLHandler.getText(element);
    }

    /**
     * The site path of the chooser's file, importing the file under the prefix if it is outside
     * the site; null if there is none.
     */
    protected static String getPathFromFileChooser(LinkChooser.FileChooser chooser, String relativePathPrefix) {
        return DefaultXMLHandler.getPathFromFileChooser(chooser, relativePathPrefix);
    }

    /**
     * Called by init after the content is built.
     */
    protected JPanel getButtonPanel() {
        return getButtonPanel(helpTopic);
    }

    protected JPanel getButtonPanel(String helpTopic) {
        return new OKCancelButtonPanel(this, getActionListener(), helpTopic);
    }

    /**
     * OK: checks the required components, the layout's validators and isInputValid, then sets
     * every property in the order of getPropertyKeyComparator and closes the dialog.
     */
    protected ActionListener getActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (Iterator<Component> i = required.iterator(); i.hasNext();) {
                    Component c = i.next();
                    if (!validateRequiredComponent(c)) {
                        showRequiredMessage(c);
                        c.requestFocus();
                        return;
                    }
                }
                if (!layout.isValid() || !isInputValid()) {
                    return;
                }
                Map properties = new TreeMap(getPropertyKeyComparator());
                properties.putAll(getCurrentProperties());
                // The change is one undoable edit of the owner's active page; values kept in a
                // plain map belong to no page.
                PropertySetEdit edit = Util.applyUndoableProperties(properties, propertySet);
                Page page = getOwner() instanceof SiteBuilderPageWindow ? ((SiteBuilderPageWindow) getOwner()).getActivePage() : null;
                if (page != null && !(propertySet instanceof MapPropertySet)) {
                    page.getUndoManager().addEdit(edit);
                }
                result = true;
                dispose();
            }
        };
    }

    /**
     * Further checks of the input before OK applies it.
     */
    protected boolean isInputValid() {
        return true;
    }

    /**
     * True when the component holds a text, a list selection or a chosen item.
     */
    protected boolean validateRequiredComponent(Component c) {
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText().trim().length() > 0;
        } else if (c instanceof JList) {
            return !((JList) c).isSelectionEmpty();
        } else if (c instanceof JComboBox) {
            return ((JComboBox) c).getSelectedItem() != null;
        }
        return true;
    }

    /**
     * Shows the component's "requiredMessage" client property, else a message naming its label.
     */
    private void showRequiredMessage(Component c) {
        String message = (c instanceof JComponent) ? (String) ((JComponent) c).getClientProperty("requiredMessage") : null;
        if (message == null) {
            String name = "";
            for (Map.Entry<String, Component> e : components.entrySet()) {
                if (e.getValue() == c && layout.getLabel(e.getKey()) != null) {
                    name = stripLabelText(layout.getLabel(e.getKey()).getText());
                }
            }
            message = Util.msg("propertysetdialog.required", new Object[] { name });
        }
        JOptionPane.showMessageDialog(this, message, Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The order in which OK sets the properties; natural order of the keys.
     */
    public Comparator getPropertyKeyComparator() {
        return Comparator.naturalOrder();
    }

    /**
     * The properties of all containers, later containers winning, without applying them.
     */
    public Map getCurrentProperties() {
        Map result = new HashMap();
        for (Iterator<PropertyContainer> i = propertyContainers.iterator(); i.hasNext();) {
            result.putAll(i.next().getProperties());
        }
        return result;
    }

    /**
     * Routes every tag of the layout through process, so subclass tags work inside tables, and
     * keeps registered components in components. Hints given as "GridBagConstraints.weightx",
     * ".weighty" and ".fill" client properties are passed on to the table layout.
     */
    private class Layout extends XMLLayout {
        Layout(PropertySet propertySet) {
            super(propertySet);
        }

        public JComponent process(Element element) {
            JComponent result = PropertySetDialog.this.process(element);
            String[] hints = { "weightx", "weighty", "fill" };
            for (int i = 0; result != null && i < hints.length; i++) {
                Object value = result.getClientProperty("GridBagConstraints." + hints[i]);
                if (value != null) {
                    result.putClientProperty(hints[i], value);
                }
            }
            return result;
        }

        JComponent processByHandlers(Element element) {
            return super.process(element);
        }

        protected void register(JComponent component, Object reader, String id) {
            super.register(component, reader, id);
            if (id != null && id.length() > 0) {
                components.put(id, component);
            }
        }
    }
}
