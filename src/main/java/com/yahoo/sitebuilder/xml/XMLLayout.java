package com.yahoo.sitebuilder.xml;

import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.wizards.WizardXMLHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A form built from layout XML against a PropertySet. Each tag is handed to DefaultXMLHandler,
 * then to WizardXMLHandler; the handlers register their components by id together with a reader
 * of the current value, so the form can hand back all values as one map.
 */
public class XMLLayout {
   /**
    * Reads the current value of one input.
    */
   public interface Value {
      public String getValue();
   }

   /**
    * Reads several values at once, for inputs that set more than one property.
    */
   public interface Values {
      public Map<String, String> getValues();
   }

   /**
    * Checks one input; a failing validator tells the user why.
    */
   public interface Validator {
      public boolean isValid();
   }

   private final XMLHandler[] handlers = { new DefaultXMLHandler(), new WizardXMLHandler() };
   private final PropertySet propertySet;
   private final Map<String, JComponent> components = new HashMap<String, JComponent>();
   private final Map<String, Object> readers = new LinkedHashMap<String, Object>();
   private final Map<String, JLabel> labels = new HashMap<String, JLabel>();
   private final Map<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();
   private final List<Validator> validators = new ArrayList<Validator>();
   private final Set<Character> usedMnemonics = new HashSet<Character>();
   private JComponent rootComponent;

   /**
    * Creates an empty layout whose inputs start from the given properties.
    */
   public XMLLayout(PropertySet propertySet) {
      this.propertySet = propertySet;
   }

   /**
    * Builds the components of the layout XML; the property set is kept as given.
    */
   public static XMLLayout parse(String xml, PropertySet propertySet) {
      XMLLayout result = new XMLLayout(propertySet);
      result.rootComponent = result.process(parseXML(xml));
      return result;
   }

   /**
    * Returns the root element of the XML text.
    */
   public static Element parseXML(String xml) {
      try {
         return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
      } catch (ParserConfigurationException | SAXException | IOException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Returns the component of the first handler that knows the element's tag, else null.
    */
   public JComponent process(Element element) {
      for (int i = 0; i < handlers.length; i++) {
         JComponent result = handlers[i].process(element, this);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   public void registerComponent(JComponent component, Value value, String id) {
      register(component, value, id);
   }

   public void registerComponent(JComponent component, Values values, String id) {
      register(component, values, id);
   }

   public void registerComponent(JComponent component, String id) {
      register(component, null, id);
   }

   /**
    * Keeps the component and its reader under the id; an empty id (an absent attribute) is
    * ignored.
    */
   protected void register(JComponent component, Object reader, String id) {
      if (id == null || id.length() == 0) {
         return;
      }
      components.put(id, component);
      if (reader != null) {
         readers.put(id, reader);
      }
      if (labels.get(id) != null) {
         labels.get(id).setLabelFor(component);
      }
   }

   public void registerLabel(JLabel label, String labelFor) {
      labels.put(labelFor, label);
      if (components.get(labelFor) != null) {
         label.setLabelFor(components.get(labelFor));
      }
   }

   public JLabel getLabel(String id) {
      return labels.get(id);
   }

   public void registerButtonGroup(ButtonGroup buttonGroup, String id) {
      buttonGroups.put(id, buttonGroup);
   }

   /**
    * Returns the group registered under the id, or null.
    */
   public ButtonGroup getButtonGroup(String id) {
      return buttonGroups.get(id);
   }

   public void registerValidator(Validator validator) {
      validators.add(validator);
   }

   /**
    * Runs the validators in order and stops at the first that fails.
    */
   public boolean isValid() {
      for (int i = 0; i < validators.size(); i++) {
         if (!validators.get(i).isValid()) {
            return false;
         }
      }
      return true;
   }

   public JComponent getComponent(String id) {
      return components.get(id);
   }

   public JComponent getRootComponent() {
      return rootComponent;
   }

   public PropertySet getPropertySet() {
      return propertySet;
   }

   /**
    * The mnemonics given out so far, so each one is used once per layout.
    */
   public Set<Character> getUsedMnemonics() {
      return usedMnemonics;
   }

   /**
    * Returns a new map of every registered value by id.
    */
   public Map<String, String> getValues() {
      Map<String, String> result = new HashMap<String, String>();
      for (Map.Entry<String, Object> entry : readers.entrySet()) {
         if (entry.getValue() instanceof Value) {
            result.put(entry.getKey(), ((Value) entry.getValue()).getValue());
         } else {
            Map<String, String> values = ((Values) entry.getValue()).getValues();
            if (values != null) {
               result.putAll(values);
            }
         }
      }
      return result;
   }

   public Map<String, String> showDialog(Component parent, String title) {
      return showDialog(parent, title, null);
   }

   /**
    * Shows the root component in a modal dialog with OK, Cancel and, given a topic, Help. Returns
    * the values after a valid OK, or null when cancelled.
    */
   public Map<String, String> showDialog(Component parent, String title, String helpTopic) {
      Window owner = (parent == null || parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
      final ModalDialog dialog = (owner instanceof Dialog) ? new ModalDialog((Dialog) owner, title)
            : new ModalDialog((owner instanceof Frame) ? (Frame) owner : null, title);
      final Map<String, String> result = new HashMap<String, String>();
      final boolean[] ok = new boolean[1];

      Container pane = dialog.getContentPane();
      pane.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      pane.add(getRootComponent(), c);

      c.weightx = 0;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(12, 3, 3, 3);
      c.anchor = Util.getButtonAlignment();
      pane.add(new OKCancelButtonPanel(dialog, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (isValid()) {
               result.putAll(getValues());
               ok[0] = true;
               dialog.dispose();
            }
         }
      }, helpTopic), c);

      dialog.setVisible(true);
      return ok[0] ? result : null;
   }
}
