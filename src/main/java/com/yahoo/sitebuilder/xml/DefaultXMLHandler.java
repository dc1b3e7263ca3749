/*
 * Builds Swing input panels from XML layout elements and links each control to a property in the
 * layout context's PropertySet. process picks one builder per tag name. Each builder reads the
 * current value from the property set, often falling back to a "default" attribute, then creates
 * the component. It registers the component with the context along with a Value or Values reader
 * that turns the control's state back into property text, and sometimes a Validator. processTable
 * places nested elements in a GridBagLayout: cell attributes become constraint maps, which are
 * stored as client properties on each child and read back into GridBagConstraints. Shared state
 * (registered components, labels, button groups and used mnemonics) lives in the XMLLayout
 * context, not in this class.
 */
package com.yahoo.sitebuilder.xml;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AssetChooser;
import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderRadioButton;
import com.yahoo.sitebuilder.SoundChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.MutableTypePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds no instance fields; every builder works only through its Element and XMLLayout arguments,
 * so one instance can serve any number of layouts.
 */
public class DefaultXMLHandler implements XMLHandler {
   /**
    * Used for a cell when none of the cell, its row or its table gives an insets attribute.
    */
   private final static Insets DEFAULT_INSETS = new Insets(3, 3, 3, 3);
   
   /**
    * These names are the keys of the constraint maps and of the client properties that
    * getGridBagConstraints reads back. Most of them are also the cell attribute names read by
    * getSpecifiedConstraints; gridwidth and gridheight come from colspan and rowspan instead.
    */
   public final static String ANCHOR = "anchor";
   public final static String GRIDWIDTH = "gridwidth";
   public final static String GRIDHEIGHT = "gridheight";
   public final static String WEIGHTX = "weightx";
   public final static String WEIGHTY = "weighty";
   public final static String FILL = "fill";
   public final static String IPADX = "ipadx";
   public final static String IPADY = "ipady";
   public final static String INSETS = "insets";
   /**
    * WIDTH and HEIGHT are not GridBag fields; configureClientProperties turns them into fixed
    * minimum and preferred sizes.
    */
   public final static String WIDTH = "width";
   public final static String HEIGHT = "height";

   /**
    * Removes mnemonic markers and a trailing colon: a character wrapped in underscores keeps only
    * the character, and the colon alternative has no group, so $1 inserts nothing for it. For
    * example "_N_ame:" becomes "Name".
    */
   public static String stripLabelText(String rawText) {
      return rawText.replaceAll("_(.)_|:$", "$1"); 
   }
   
   /**
    * Finds a readable name for the control registered under id, for the required-field message. A
    * label registered for that id wins. Otherwise the component and then each of its parents is
    * checked for a TitledBorder, and the nearest title is used. Returns null when neither is
    * found.
    */
   protected static String getDisplayNameForComponent(XMLLayout context, String id) {
      JLabel label = context.getLabel(id);
      
      if (label != null) {
         return stripLabelText(label.getText());
      }
      
      // The walk stops at the top of the container tree, where getParent gives null.
      for (Component c = context.getComponent(id); c != null; c = c.getParent()) {
         if (c instanceof JComponent) {
            if (((JComponent)c).getBorder() instanceof TitledBorder) {
               TitledBorder border = (TitledBorder)((JComponent)c).getBorder();
               
               return stripLabelText(border.getTitle());
            }
         }
      }
      
      return null;
   }
   
   /**
    * A "requiredMessage" client property on the component replaces the generic message built from
    * its display name.
    */
   protected static String getRequiredMessageForComponent(XMLLayout context, String id) {
      Component c = context.getComponent(id);
      
      String message = null;
      
      if (c instanceof JComponent) {
         message = (String) ((JComponent)c).getClientProperty("requiredMessage");
      }
      
      if (message == null) {

         // The display name passed in may be null when no label or titled border was found.
         message = Util.msg("xmlpanel.required", new String[] {getDisplayNameForComponent(context, id) });
      }
      
      return message;
   }
   
   /**
    * Modal warning over the active window; the validators move focus to the offending control
    * before calling this.
    */
   protected static void showRequiredDialog(XMLLayout context, String id) {
      JOptionPane.showMessageDialog(Util.getActiveWindow(), getRequiredMessageForComponent(context, id), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
   }
   
   /**
    * Rebuilds the markup inside element as a string, recursing into child elements, so XML text
    * can carry simple HTML. Attributes are written as name="value". A child element with no
    * content becomes a bare start tag, so <br/> becomes "<br>"; one with content gets a matching
    * end tag. Comments, CDATA and any other node kind throw IllegalArgumentException.
    */
   public static String getText(Element element) {
      StringBuffer result = new StringBuffer();

      NodeList children = element.getChildNodes();

      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);

         if (child.getNodeType() == Node.ELEMENT_NODE) {
            String contents = getText((Element) child);
            String tagName = ((Element) child).getTagName();
            StringBuffer attributeText = new StringBuffer();
            
            NamedNodeMap attributes = child.getAttributes();
            
            for (int j = 0; j < attributes.getLength(); j++) {
               attributeText.append(" ");
               Attr attribute = (Attr) attributes.item(j);
               attributeText.append(attribute.getName() + "=\"" + attribute.getValue() + "\"");
            }

            // An element whose content is only an empty text node also counts as empty here.
            if (contents.length() == 0) {
               result.append("<" + tagName + attributeText + ">");
            }
            else {
               result.append("<" + tagName + attributeText + ">" + contents + "</" + tagName + ">");
            }
         }
         else if (child.getNodeType() == Node.TEXT_NODE) {
            result.append(((Text) child).getData());
         }
         else {
            throw new IllegalArgumentException("unsupported node type for: " + child);
         }
      }

      return result.toString();
   }

   /**
    * Accepts yes/true/on and no/false/off in any letter case. Anything else gives defaultForNull,
    * including null and the empty string the DOM returns for a missing attribute.
    */
   private static boolean parseBoolean(String text, boolean defaultForNull) {
      if (text != null) {
         // intern() lets the == tests below compare content: an interned string equal to a literal
         // is the same object as that literal.
         text = text.toLowerCase().intern();
      }
      
      if (text == "yes" || text == "true" || text == "on") {
         return true;
      }
      else if (text == "no" || text == "false" || text == "off") {
         return false;
      }
      
      return defaultForNull;
   }
   
   /**
    * Builds a plain label from the element's markup, passing the context's set of used mnemonics
    * to LabelInfo. antialiased defaults to off.
    */
   private static JComponent processLabel(Element element, XMLLayout context) {
      AdvancedLabel result = new AdvancedLabel();
      
      result.setAntialiased(parseBoolean(element.getAttribute("antialiased"), false));

      LabelInfo.configureLabel(result, getText(element), context.getUsedMnemonics());

     String labelFor = element.getAttribute("labelFor");
 
     // labelFor ties this label to another control's id, which is how getDisplayNameForComponent
     // later names that control.
     if (labelFor != null && labelFor.length() > 0) {
        context.registerLabel(result, labelFor);
     }
     
     String id = element.getAttribute("id");
     
     if (id != null) {
        // Registered with a null Value, so the label can be found by id but contributes no
        // property.
        context.registerComponent(result, (XMLLayout.Value)null, id);
     }
     
     
     return result;
   }
   
   /**
    * One combo-box choice: the name is what the list shows, through toString, and the map holds
    * every property this choice assigns.
    */
   private static class StaticValues implements XMLLayout.Values {
      private String name;
      private Map<String, String> values;
      
      public StaticValues(String name, Map<String, String> values) {
         this.name = name;
         this.values = values;
      }
      
      public Map<String, String> getValues() {
         return values;
      }
      
      public String toString() {
         return name;
      }
   }
   
   /**
    * Builds a combo box from <item> children. Each item has <text> for display, <value> for the id
    * property, and any number of <assign name value> entries for further properties, so one choice
    * can set several properties. For example, an item with value "red" and <assign name="bg"
    * value="#f00"/> yields {id: "red", bg: "#f00"}. The item whose value equals the stored
    * property is preselected. The registered Values reader returns the map of whichever item is
    * selected when it is read.
    */
   private static JComponent processComboBox(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      String id = element.getAttribute("id");
      
      String currentValue = (id != null)?String.valueOf(propertySet.getProperty(id)):"undefined";
      
      Vector resultItems = new Vector();
      
      NodeList items = element.getChildNodes();
      
      XMLLayout.Values selected = null;
      
      for (int i = 0; i < items.getLength(); i++) {
         Node node = items.item(i);
         
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element item = (Element) node;
         
            // Only element children are checked, so whitespace text between items is skipped; any
            // tag other than item is an error.
            if (!item.getTagName().equals("item")) {
               throw new IllegalArgumentException("error: expected <item>, found '" + item.getTagName() + "'");
            }
            
            String text = "undefined";
            
            String value = null;
            
            Map values = new HashMap();
            
            NodeList children = item.getChildNodes();
            
            for (int j = 0; j < children.getLength(); j++) {
               node = children.item(j);
   
               if (node.getNodeType() == Node.ELEMENT_NODE) {
                  Element child = (Element) node;
                  
                  // Unknown child tags inside an item are ignored; a missing <text> leaves the
                  // display name "undefined".
                  if (child.getTagName().equals("text")) {
                     text = getText(child);
                  }
                  else if (child.getTagName().equals("value")) {
                     value = getText(child);
                  }
                  else if (child.getTagName().equals("assign")) {
                     values.put(child.getAttribute("name"), child.getAttribute("value"));
                  }
               }
            }
            
            // An item without <value> sets only its assign entries and can never be preselected.
            if (value != null) {
               values.put(id, value);
            }
            
            StaticValues staticValues = new StaticValues(text, values);
            
            // If several items share the stored value, the last one wins, because selected is
            // overwritten.
            if (currentValue.equals(value)) {
               selected = staticValues;
            }
            
            resultItems.add(staticValues);
         }
      }
      
      JComboBox result = new JComboBox<Object>(resultItems);
      
      // With no match, the combo box keeps its initial selection, which is the first item when the
      // list is not empty.
      if (selected != null) {
         result.setSelectedItem(selected);
      }
      
      if (id != null) {
         // The reader casts the selected item back to Values; every item added above is a
         // StaticValues, so the cast holds.
         context.registerComponent(result, (XMLLayout.Values)new XMLLayout.Values() {
                                    public Map<String, String> getValues() {
                                       XMLLayout.Values values = (XMLLayout.Values) result.getSelectedItem();
                                       return values.getValues();
                                    }
                                 }, 
                                 id);
      }
      
      return result;         
   }

   /**
    * Builds a row or column of radio buttons from <item> children; layout="column" stacks them. If
    * the context already holds a group under this id, that group is reused, so separate elements
    * with the same id form one exclusive group. Each button's action command is its trimmed
    * <value>. The registered reader returns the action command of the selected button.
    */
   private static JComponent processRadioButton(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      String id = element.getAttribute("id");
      
      String currentValue = (id != null)?String.valueOf(propertySet.getProperty(id)):"undefined";
      
      NodeList items = element.getChildNodes();
      
      JRadioButton selected = null;
      
      GridLayout layout = null;
      
      // GridLayout(0, 1) is one column with as many rows as needed; GridLayout(1, 0) is one row
      // with as many columns as needed.
      if (element.getAttribute("layout").equals("column")) {
         layout = new GridLayout(0, 1);
      }
      else {
         layout = new GridLayout(1, 0);
      }
      
      JPanel panel = new JPanel(layout);
      
      ButtonGroup buttonGroup = (context.getButtonGroup(id) == null)?new ButtonGroup():context.getButtonGroup(id);
      
      for (int i = 0; i < items.getLength(); i++) {
         Node node = items.item(i);
         
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element item = (Element) node;
         
            if (!item.getTagName().equals("item")) {
               throw new IllegalArgumentException("error: expected <item>, found '" + item.getTagName() + "'");
            }
            
            String text = "undefined";
            
            String value = null;
            
            NodeList children = item.getChildNodes();
            
            for (int j = 0; j < children.getLength(); j++) {
               node = children.item(j);
   
               if (node.getNodeType() == Node.ELEMENT_NODE) {
                  Element child = (Element) node;
                  
                  if (child.getTagName().equals("text")) {
                     text = getText(child);
                  }
                  else if (child.getTagName().equals("value")) {
                     value = getText(child).trim();
                  } 
               }
            }
            
            JRadioButton radio = new JRadioButton(text);
            
            LabelInfo.configureButton(radio, text, context.getUsedMnemonics());
            
            // The button joins the group before any setSelected call, so selecting it clears the
            // other buttons in the group.
            buttonGroup.add(radio);                
            if (value != null) {
               radio.setActionCommand(value);
            }
            
            panel.add(radio);
            
            // A button matching the stored value is selected, replacing any default chosen earlier
            // in the same group.
            if (currentValue.equals(value)) {
               radio.setSelected(true);
               selected = radio;
            }
            
            // The first button becomes the default when the group has no selection yet, so once an
            // item exists the reader finds a selection. For example, with items a, b, c and stored
            // value "b": a is selected as the default, b then replaces it, and c finds a selection
            // and stays off.
            if (buttonGroup.getSelection() == null) {
               radio.setSelected(true);
            }
            
         }
      }
      
      if (id != null) {
         context.registerButtonGroup(buttonGroup, id);
         
         // The last button stands for the whole group at registration. The Value reader ignores it
         // and asks the button group instead. An element with no items makes getComponent(-1)
         // throw here.
         context.registerComponent((JComponent)panel.getComponent(panel.getComponentCount()-1), 
                                   (XMLLayout.Value)new XMLLayout.Value() {
                                    public String getValue() {
                                       return buttonGroup.getSelection().getActionCommand();
                                    }
                                 }, 
                                 id);
      }
      
      return panel;          
   }
   
   /**
    * Builds the same kind of panel as processRadioButton, with two differences: each button is a
    * SiteBuilderRadioButton given the group in its constructor rather than added here, and no
    * mnemonic is configured. Layout, preselection by stored value and the action-command reader
    * all follow processRadioButton.
    */
   private static JComponent processSBRadioButton(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      String id = element.getAttribute("id");
      
      String currentValue = (id != null)?String.valueOf(propertySet.getProperty(id)):"undefined";
      
      NodeList items = element.getChildNodes();
      
      SiteBuilderRadioButton selected = null;
      
      GridLayout layout = null;
      
      if (element.getAttribute("layout").equals("column")) {
         layout = new GridLayout(0, 1);
      }
      else {
         layout = new GridLayout(1, 0);
      }
      
      JPanel panel = new JPanel(layout);
      
      ButtonGroup buttonGroup = (context.getButtonGroup(id) == null)?new ButtonGroup():context.getButtonGroup(id);
      
      for (int i = 0; i < items.getLength(); i++) {
         Node node = items.item(i);
         
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element item = (Element) node;
         
            if (!item.getTagName().equals("item")) {
               throw new IllegalArgumentException("error: expected <item>, found '" + item.getTagName() + "'");
            }
            
            String text = "undefined";
            
            String value = null;
            
            NodeList children = item.getChildNodes();
            
            for (int j = 0; j < children.getLength(); j++) {
               node = children.item(j);
   
               if (node.getNodeType() == Node.ELEMENT_NODE) {
                  Element child = (Element) node;
                  
                  if (child.getTagName().equals("text")) {
                     text = getText(child);
                  }
                  else if (child.getTagName().equals("value")) {
                     value = getText(child).trim();
                  } 
               }
            }
            
            SiteBuilderRadioButton radio = new SiteBuilderRadioButton(text, buttonGroup);
            
            if (value != null) {
               radio.setActionCommand(value);
            }
            
            panel.add(radio);
            
            // A matching value replaces the default selection, as in processRadioButton.
            if (currentValue.equals(value)) {
               radio.setSelected(true);
               selected = radio;
            }
            
            // The first button becomes the default until a matching button replaces it.
            if (buttonGroup.getSelection() == null) {
               radio.setSelected(true);
            }
         }
      }
      
      if (id != null) {
         context.registerButtonGroup(buttonGroup, id);
         
         // The last button again stands for the group; the reader asks the group for the selected
         // action command.
         context.registerComponent((JComponent)panel.getComponent(panel.getComponentCount()-1), 
                                   (XMLLayout.Value)new XMLLayout.Value() {
                                    public String getValue() {
                                       return buttonGroup.getSelection().getActionCommand();
                                    }
                                 }, 
                                 id);
      }
      
      return panel;          
   }

   /**
    * Builds a one-line text field holding the stored property, or the "default" attribute when the
    * property is unset. With required="true", a validator rejects text that is empty after
    * trimming; it focuses the field and shows the required dialog. The field is enabled unless
    * enabled is false, no or off. A numeric columns attribute gives a fixed width; otherwise the
    * field is 200 pixels wide and fills horizontally.
    */
   private static JComponent processTextField(final Element element, final XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      String currentValue = null;
      
      if (id != null) {
         currentValue = propertySet.getProperty(id);
      }
      
      if (currentValue == null) {
         currentValue = element.getAttribute("default");
      }
      
      final JTextField result = new JTextField(currentValue);
      
      if (parseBoolean(element.getAttribute("required"), false)) {
         // The validator reads the field's text each time it is called, not the value at build
         // time.
         context.registerValidator(new XMLLayout.Validator() {
            public boolean isValid() {
               boolean valid = result.getText().trim().length() > 0;
               
               if (!valid) {
                  result.requestFocus();
                  showRequiredDialog(context, id);
               }
               
               return valid;
            }
            
         });
      }
      
      result.setEnabled(parseBoolean(element.getAttribute("enabled"), true));
      
      if (id != null) {
         // Setting the text again and moving the caret to 0 makes a long value show its beginning
         // rather than its end.
         result.setText(currentValue);
         result.setCaretPosition(0);
         
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               return result.getText();
            }
         }, 
         id);
      }
      
      // without a columns attribute the field gets a default width and fills horizontally
      
      try {
         // A JTextArea reports a preferred width of columns times its column width, which gives
         // the field a width for that many characters; only the width is taken, and the height
         // stays the field's own. A missing or non-numeric columns attribute makes parseInt throw
         // and takes the fallback branch.
         JTextArea dummy = new JTextArea();
         
         dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
         
         result.setPreferredSize(new Dimension(dummy.getPreferredSize().width, result.getPreferredSize().height));
         result.setMinimumSize(result.getPreferredSize());
      } catch (NumberFormatException ex) {
         result.setPreferredSize(new Dimension(200, result.getPreferredSize().height));
         // configureClientProperties keeps this fill because defaults apply only where no property
         // is set; a cell's own fill attribute still overrides it.
         result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
      }
      
      return result;
   }
   
   /**
    * Builds a word-wrapping text area inside a scroll pane. The pane is returned and placed in the
    * layout, while the area itself is registered, so the reader returns its text.
    */
   protected static JComponent processTextArea(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      String id = element.getAttribute("id");
      
      String currentValue = null;
      
      if (id != null) {
         currentValue = propertySet.getProperty(id);
      }
      
      if (currentValue == null) {
         currentValue = element.getAttribute("default");
      }
      
      final JTextArea result = new JTextArea();
      
      if (id != null) {
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               return result.getText();
            }
         }, id);
      }
      
      result.setLineWrap(true);
      result.setWrapStyleWord(true);
      result.setCaretPosition(0);
      
      JScrollPane pane = new JScrollPane(result);
      
      try {        
         // Both columns and rows must parse; if either is missing or non-numeric, the 250×75
         // fallback is used and the pane fills in both directions.
         result.setColumns(Integer.parseInt(element.getAttribute("columns")));
         result.setRows(Integer.parseInt(element.getAttribute("rows")));
         
         // The area's preferred size for those columns and rows is copied onto the pane as both
         // its minimum and its preferred size.
         pane.setMinimumSize(result.getPreferredSize());
         pane.setPreferredSize(result.getPreferredSize());
         
         // After measuring, the counts go back to 1, so only the pane carries the measured size.
         result.setColumns(1);
         result.setRows(1);
      } catch (NumberFormatException ex) {
         pane.setPreferredSize(new Dimension(250, 75));
         pane.putClientProperty("fill", new Integer(GridBagConstraints.BOTH));
      }
      
      // The text is set last, after all sizing.
      result.setText(currentValue);
      
      return pane;
   }
   
   /**
    * Builds a formatted field for whole numbers. The starting value is the stored property or else
    * the "default" attribute; either must parse as an int, or NumberFormatException reaches the
    * caller. min and max are not enforced while typing; the reader clamps the value on each read
    * and writes the result back into the field.
    */
   private static JComponent processIntegerField(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      int value;
      
      if (propertySet.getProperty(id) != null) {
         value = Integer.parseInt(propertySet.getProperty(id));
      }
      else {
         value = Integer.parseInt(element.getAttribute("default"));
      }
      
      final String maxValue = element.getAttribute("max");
      final String minValue = element.getAttribute("min"); 
      
      final JFormattedTextField result = new JFormattedTextField(NumberFormat.getIntegerInstance());
      result.setValue(new Integer(value));

      Util.removeKeyStroke(result, KeyStroke.getKeyStroke("ENTER"));
      
      String maxChar = element.getAttribute("maxChar");      
      // Without maxChar the field is 40 pixels wide; with it, the field is sized for that many
      // columns.
      if ((maxChar == null) || (maxChar.equals(""))) {
         result.setPreferredSize(new Dimension(40, result.getPreferredSize().height));
      }
      else {
         result.setColumns(Integer.parseInt(maxChar));
      }
      
      if (id != null) {
         // Reading first commits any typed text; a failed commit only prints a stack trace, and
         // the last valid value is used.
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               try {
                  result.commitEdit();
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
               
               Integer resultValue = null;
               
               try {
                  // The committed value is parsed again as an Integer. A number too large for an
                  // int, such as 3000000000, becomes Integer.MAX_VALUE, which the max check then
                  // clamps when a max is given. For example, with max="100" a typed 250 reads as
                  // 100, and with min="1" a typed 0 reads as 1.
                  resultValue = new Integer(result.getValue().toString());
               }
               catch (NumberFormatException e) {
                  resultValue = new Integer(Integer.MAX_VALUE);
               }
               
               if (maxValue != null && !maxValue.equals("") && (resultValue.intValue() > new Integer(maxValue).intValue())) {
                  resultValue = new Integer(maxValue);
               }
               
               if (minValue != null && !minValue.equals("") && (resultValue.intValue() < new Integer(minValue).intValue())) {
                  resultValue = new Integer(minValue);
               }
               
               // The clamped number is written back, so the field shows what was stored.
               result.setValue(resultValue);
               
               return String.valueOf(resultValue);
            }
         }, id);
      }
      
      return result;
   }
   
   /**
    * Builds a spinner over whole numbers between min and max, stepping by 1. Both attributes must
    * parse as ints, and max is raised to min when it is smaller. The starting value (stored
    * property or else "default") is clamped into range: with min 5, max 2 and default 10, max
    * becomes 5 and the value 5.
    */
   private static JComponent processSpinner(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      int value;
      
      if (propertySet.getProperty(id) != null) {
         value = Integer.parseInt(propertySet.getProperty(id));
      }
      else {
         value = Integer.parseInt(element.getAttribute("default"));
      }
      
      final String minValueString = element.getAttribute("min"); 
      final String maxValueString = element.getAttribute("max");
      
      final int minValue = Integer.parseInt(minValueString); 
      final int maxValue = Math.max(Integer.parseInt(maxValueString), minValue);
      
      value = Math.min(Math.max(value, minValue), maxValue);
      
      final JSpinner result = new JSpinner(new SpinnerNumberModel(value, minValue, maxValue, 1));
      result.setValue(new Integer(value));
 
      // The editor of a spinner with a SpinnerNumberModel is a NumberEditor, which is a
      // DefaultEditor, so this cast gives its text field.
      final JFormattedTextField field = ((JSpinner.DefaultEditor)result.getEditor()).getTextField();
 
      field.setColumns(4);
      
      String text = field.getText();
      
      // Replacing the document empties the field, so the text is read before and written back
      // after. Each insert must be an optional minus sign and digits with at most one comma, so a
      // pasted "1,234" is accepted but a typed "." beeps and is dropped.
      field.setDocument(new PlainDocument() {
         public void insertString(int offset, String input, AttributeSet attributes) throws BadLocationException {
           if (input.matches("-?\\d*,?\\d*")) {
              super.insertString(offset, input, attributes);
           } else {
              Toolkit.getDefaultToolkit().beep();
           }
         }
      });  
      
      field.setText(text);
      
      try {
         // Pushes the re-inserted text back into the spinner's model; a parse failure is reported,
         // and the model keeps its value.
         result.commitEdit();
      } catch (ParseException ex) {
         Util.reportException(ex);
      }
 
      Util.removeKeyStroke(result, KeyStroke.getKeyStroke("ENTER"));

      // Focus can leave the field only while its text is a valid edit; otherwise an error naming
      // min and max is shown and focus stays in the field.
      field.setInputVerifier(new InputVerifier() {
         private boolean isDisplayingMessage = false;        
         public boolean verify(JComponent input) {
            return field.isEditValid();
         }
        
         public boolean shouldYieldFocus(JComponent input) {
           boolean result = verify(input);
           // Showing the dialog moves focus, which can ask this verifier again; while the message
           // is up, that nested call lets focus go at once.
           if (isDisplayingMessage) {
              return true;  //  we are already here
           }
           if (!result) {
              isDisplayingMessage = true;        
              JOptionPane.showMessageDialog(Util.getActiveWindow(),
              Util.msg("input.number.error", new String[]{String.valueOf(minValue), String.valueOf(maxValue)}),        
              Util.msg("error"), JOptionPane.ERROR_MESSAGE);    
              
              isDisplayingMessage = false;
           }
           
           return result;
         }
      });
      
      
      result.setEnabled(parseBoolean(element.getAttribute("enabled"), true));
      
      if (id != null) {
         // Reading commits pending text first. A commit that fails, for example because the number
         // is out of range, leaves the previous model value, and the reader returns that value.
         // Text that cannot be parsed as an Integer reads as min.
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               try {
                  result.commitEdit();
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
               
               Integer resultValue = null;
               
               try {
                  resultValue = new Integer(result.getValue().toString());
               }
               catch (NumberFormatException e) {
                 resultValue = new Integer(minValue);
              }
                             
               return String.valueOf(resultValue);
            }
         }, id);
      }
      
      return result;
   }   

   /**
    * Builds a check box whose stored texts are configurable: the true and false attributes give
    * the values written when checked and unchecked, defaulting to "true" and "false". It starts
    * checked only when the stored property, or else the "default" attribute, equals the true text
    * exactly. With true="yes", a stored "true" leaves it unchecked.
    */
   private static JComponent processCheckBox(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      final String trueAttribute = element.getAttribute("true");
      final String trueValue = ((trueAttribute != null) && (trueAttribute.length() > 0))?trueAttribute:"true";
      
      final String falseAttribute = element.getAttribute("false");
      final String falseValue = ((falseAttribute != null) && (falseAttribute.length() > 0))?falseAttribute:"false";
      
      String label = element.getAttribute("label");
      
      final JCheckBox result = new JCheckBox();

      if (label != null) {
         LabelInfo.configureButton(result, label,  context.getUsedMnemonics());
      }
      
      String value = "";
      
      if (id!= null) {
         value = propertySet.getProperty(id);
      }
     
      if (value == null) {
         value = element.getAttribute("default");
      }
      
      if (id != null) {
         if (trueValue.equals(value)) {
            result.setSelected(true);
         }

         // The reader always writes one of the two texts, never the value originally read.
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               return result.isSelected()?trueValue:falseValue;
            }
         }, id);
      }
      
      return result;
      
   }

   /**
    * Builds an image chooser for an asset property. The id is required, and the property's type is
    * set to TYPE_ASSET first; the cast needs the context's property set to be a
    * MutableTypePropertySet. Both the reader and the validator resolve the chosen file through
    * getPathFromFileChooser under the site's image folder, which may import the file into the
    * site.
    */
   private static JComponent processImageChooser(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      if ((id == null) || (id.length() == 0)) {
         throw new Error("imagechooser id is not defined: " + element);
      }
      
      // set the asset type
      ((MutableTypePropertySet)propertySet).setType(id, PropertySet.TYPE_ASSET);
      
      // After setType, this check fails only if the property set kept a different type for id.
      if (propertySet.getType(id) != PropertySet.TYPE_ASSET) {
         throw new IllegalArgumentException("type of " + id + " must be TYPE_ASSET to use image chooser");
      }
     
      String value = propertySet.getProperty(id);
      
      if (value == null) {
         value = element.getAttribute("default");
      }
      
      String title = element.getAttribute("title");
      
      if (title == null || title.length() == 0) {
         title = Util.msg("picture.dialog.title");
      } 
      
      final ImageChooser result = new ImageChooser(title);
      
      if (id != null) {
         // The stored path, or the "default" attribute, becomes the chooser's starting link.
         result.setSelectedHREF(Importer.createHREF(null, value));
         
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               HREF href = result.getSelectedHREF();
               // A disabled chooser is not in use and reads as "", like an empty one.
               if (href != null && result.isEnabled()) {
                  // A null here means no relative-path asset came out of the lookup or import;
                  // that case also reads as "".
                  String value = getPathFromFileChooser(result, Site.IMAGE_PATH + "/");
                
                  if (value != null) {
                     return value;
                  }
               }
               
               // if value wasn't okay, return empty string and check against required
               
               return "";
            }
         }, 
         id);
      }
    
      // Here columns sets the chooser's own column count, rather than a width measured on a
      // JTextArea as in the other choosers.
      try {
         result.setColumns(Integer.parseInt(element.getAttribute("columns")));
      } catch (NumberFormatException ex) {
         result.setPreferredSize(new Dimension(250, result.getPreferredSize().height));
         result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
      }
      
      final boolean required = parseBoolean(element.getAttribute("required"), false);
      
      // Registered whether or not the chooser is required. An empty choice passes unless required,
      // but a non-empty one must resolve to a site path. A link to a file that cannot be turned
      // into an asset fails validation and focuses the chooser, without the required dialog.
      context.registerValidator(new XMLLayout.Validator() {
         public boolean isValid() {
            // A disabled chooser is not in use
            if (!result.isEnabled()) {
               return true;
            }
            HREF href = result.getSelectedHREF();
            
            // The link in local form is tested for emptiness; no link at all counts as empty.
            String localPath = (href != null)?href.getLinkString(PublishContext.createLocalContext()):"";
            
            boolean empty = localPath.trim().length() == 0;
            
            if (empty) {
               if (required) {
                  result.requestFocus();
                  showRequiredDialog(context, id);
                  return false;
               }
               else {
                  return true;
               }
            }
            
            boolean valid = (getPathFromFileChooser(result, Site.IMAGE_PATH + "/") != null); 
            
            if (!valid) {
               result.requestFocus();
            }
            
            return valid;
         }
      });
      
      return result;
   }
   
   /**
    * Builds a sound chooser like processImageChooser, with three differences. The starting value
    * is looked up as an asset of the active site, with a leading "/" added, so "sounds/a.wav"
    * becomes "/sounds/a.wav", and only a found asset is preselected. The reader returns a path
    * only when it names a SoundAsset, resolving files under the site's sound folder. No validator
    * is registered.
    */
   private static JComponent processSoundChooser(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      if ((id == null) || (id.length() == 0)) {
         throw new Error("soundchooser id is not defined: " + element);
      }
      
      // set the asset type
      ((MutableTypePropertySet)propertySet).setType(id, PropertySet.TYPE_ASSET);
      
      if (propertySet.getType(id) != PropertySet.TYPE_ASSET) {
         throw new IllegalArgumentException("type of " + id + " must be TYPE_ASSET to use sound chooser");
      }
     
      String value = propertySet.getProperty(id);
      
      if (value == null) {
         value = element.getAttribute("default");
      }
      
      String title = element.getAttribute("title");
      
      if (title == null || title.length() == 0) {
         title = Util.msg("sound.dialog.title");
      } 
      
      final SoundChooser result = new SoundChooser(title);
      
      if (id != null) {
         // A missing property and a missing default give "", which becomes "/".
         if (!value.startsWith("/")) {
            value = "/" + value;
         }

         Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(value);
         
         if (asset != null) {
            result.setSelectedHREF(asset.getHREF());
         }         
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               HREF href = result.getSelectedHREF();
               if (href != null) {
                  // This resolves or imports the file first; the asset lookup then checks what
                  // kind of asset that path names.
                  String value = getPathFromFileChooser(result, Site.SOUND_PATH + "/");
               
                  Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(value);
                  if (asset instanceof SoundAsset) {
                     return value;
                  }
               }
               
               // if value wasn't okay, return empty string and check against required
               
               return "";
            }
         }, 
         id);
      }
      
      // The width for that many characters is measured on a throwaway JTextArea, as in
      // processTextField.
      try {
         JTextArea dummy = new JTextArea();
         
         dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
         
         result.setPreferredSize(new Dimension(dummy.getPreferredSize().width, result.getPreferredSize().height));
         result.setMinimumSize(result.getPreferredSize());
      } catch (NumberFormatException ex) {
         result.setPreferredSize(new Dimension(250, result.getPreferredSize().height));
         result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
      }
      
      return result;
   }
   
   /**
    * Builds a general asset chooser with the same flow as processSoundChooser, except that the
    * title attribute is required and any Asset the active site returns for the path is accepted by
    * the reader.
    */
   private static JComponent processAssetChooser(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      if ((id == null) || (id.length() == 0)) {
         throw new Error("assetchooser id is not defined: " + element);
      }
         
      // set the asset type
      ((MutableTypePropertySet)propertySet).setType(id, PropertySet.TYPE_ASSET);
      
      if (propertySet.getType(id) != PropertySet.TYPE_ASSET) {
         throw new IllegalArgumentException("type of " + id + " must be TYPE_ASSET to use asset chooser");
      }
     
      String value = propertySet.getProperty(id);
      
      if (value == null) {
         value = element.getAttribute("default");
      }
      
      String title = element.getAttribute("title");
 
      if (title == null || title.length() == 0) {
         throw new IllegalArgumentException("must define a title for asset chooser");
      } 
      
      final AssetChooser result = new AssetChooser(title);
      
      if (id != null) {
         // As in processSoundChooser, the path gets a leading "/" before the site lookup.
         if (!value.startsWith("/")) {
            value = "/" + value;
         }

         Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(value);
         
         if (asset != null) {
            result.setSelectedHREF(asset.getHREF());
         }         
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               HREF href = result.getSelectedHREF();
               if (href != null) {
                  String value = getPathFromFileChooser(result, Site.SOUND_PATH + "/");
               
                  Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(value);
                  if (asset instanceof Asset) {
                     return value;
                  }
               }
               
               // if value wasn't okay, return empty string and check against required
               
               return "";
            }
         }, 
         id);
      }
      
      try {
         JTextArea dummy = new JTextArea();
         
         dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
         
         result.setPreferredSize(new Dimension(dummy.getPreferredSize().width, result.getPreferredSize().height));
         result.setMinimumSize(result.getPreferredSize());
      } catch (NumberFormatException ex) {
         result.setPreferredSize(new Dimension(250, result.getPreferredSize().height));
         result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
      }
      
      return result;
   }

   /**
    * Builds a color button from the stored property, parsed by Util.parseColor with blue as the
    * fallback; the reader writes the color back through Util.hexSix.
    */
   private static JComponent processColorChooser(Element element, XMLLayout context) {
      PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      final String value = propertySet.getProperty(id);
      
      final ColorButton result = new ColorButton(Util.parseColor(value, Color.BLUE));
      String title = element.getAttribute("title");
      result.setTitle(title);
      
      if (id != null) {
         context.registerComponent(result, new XMLLayout.Value() {
            public String getValue() {
               return Util.hexSix(result.getColor());
            }
         }, id);
      }
      
      return result;
   }
   
   /**
    * Returns a fresh map on each call, so processTable can change it for each cell. Defaults: one
    * grid cell, anchored west, DEFAULT_INSETS, no padding, zero weight, no fill.
    */
   protected static Map<String, Object> getDefaultConstraints() {
      HashMap result = new HashMap();
      
      result.put(GRIDWIDTH, new Integer(1));
      result.put(GRIDHEIGHT, new Integer(1));
      result.put(ANCHOR, new Integer(GridBagConstraints.WEST));
      result.put(INSETS, DEFAULT_INSETS);
      result.put(IPADX, new Integer(0));
      result.put(IPADY, new Integer(0));
      result.put(WEIGHTX, new Integer(0));
      result.put(WEIGHTY, new Integer(0));
      result.put(FILL, new Integer(GridBagConstraints.NONE));
      
      return result;
   }
   
   /**
    * Reads a cell's layout attributes into a map holding only what the cell gives; absent or empty
    * attributes are left out, so defaults or the child's own client properties apply. colspan and
    * rowspan become GRIDWIDTH and GRIDHEIGHT. Numbers go through Integer.valueOf or Double.valueOf
    * and throw NumberFormatException on bad text. For example, colspan="2" weightx="0.5" gives
    * {gridwidth: 2, weightx: 0.5}.
    */
   protected static Map<String, Object> getSpecifiedConstraints(Element cell) {
      Map result = new HashMap();

      String colspan = cell.getAttribute("colspan");

      if ((colspan != null) && (colspan.length() > 0)) {
         result.put(GRIDWIDTH, Integer.valueOf(colspan));
      }
      
      String rowspan = cell.getAttribute("rowspan");

      if ((rowspan != null) && (rowspan.length() > 0)) {
         result.put(GRIDHEIGHT, Integer.valueOf(rowspan));
      }
      
      String anchor = cell.getAttribute("anchor");

      if ((anchor != null) && (anchor.length() > 0)) {
         // Letter case and surrounding spaces are ignored, so " North " works; any other word
         // throws.
         anchor = anchor.toLowerCase().trim();
         
         if ("northwest".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.NORTHWEST));
         }
         else if ("north".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.NORTH));
         }
         else if ("northeast".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.NORTHEAST));
         }
         else if ("east".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.EAST));
         }
         else if ("southeast".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.SOUTHEAST));
         }
         else if ("south".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.SOUTH));
         }
         else if ("southwest".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.SOUTHWEST));
         }
         else if ("west".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.WEST));
         }  
         else if ("center".equals(anchor)) {
            result.put(ANCHOR, new Integer(GridBagConstraints.CENTER));
         }
         else {
            throw new IllegalArgumentException("unrecognized value for anchor: '" + anchor + "'");
         }  
      }
      
      Insets insets = Util.parseInsets(cell.getAttribute(INSETS));
      
      // A null result leaves the insets to the row or table.
      if (insets != null) {
         result.put(INSETS, insets);
      }
      
      String ipadx = cell.getAttribute(IPADX);

      if ((ipadx != null) && (ipadx.length() > 0)) {
         result.put(IPADX, Integer.valueOf(ipadx));
      }
      
      String ipady = cell.getAttribute(IPADY);

      if ((ipady != null) && (ipady.length() > 0)) {
         result.put(IPADY, Integer.valueOf(ipady));
      }
      
      String weightx = cell.getAttribute(WEIGHTX);
      
      if ((weightx != null) && (weightx.length() > 0)) {
         // Weights are kept as Double, which processTable relies on when it casts them to find
         // cells that take extra space.
         result.put(WEIGHTX, Double.valueOf(weightx));
      }
      
      String weighty = cell.getAttribute(WEIGHTY);
      
      if ((weighty != null) && (weighty.length() > 0)) {
         result.put(WEIGHTY, Double.valueOf(weighty));
      }
 
      String fill = cell.getAttribute(FILL);

      if ((fill != null) && (fill.length() > 0)) {
         // As with anchor, case and surrounding spaces are ignored, and an unknown word throws.
         fill = fill.toLowerCase().trim();
      
         if (fill.equals("none")) {
            result.put(FILL, new Integer(GridBagConstraints.NONE));
         }
         else if (fill.equals("horizontal")) {
            result.put(FILL, new Integer(GridBagConstraints.HORIZONTAL));
         }
         else if (fill.equals("vertical")) {
            result.put(FILL, new Integer(GridBagConstraints.VERTICAL));
         }
         else if (fill.equals("both")) {
            result.put(FILL, new Integer(GridBagConstraints.BOTH));
         }    
         else {
            throw new IllegalArgumentException("unrecognized value for fill: '" + fill + "'");
         }
      }
      
      String width = cell.getAttribute(WIDTH);

      if ((width != null) && (width.length() > 0)) {
         // width and height are pixel sizes applied later by configureClientProperties, not grid
         // constraints.
         result.put(WIDTH, Integer.valueOf(width));
      }
      
      String height = cell.getAttribute(HEIGHT);

      if ((height != null) && (height.length() > 0)) {
         result.put(HEIGHT, Integer.valueOf(height));
      }  
      
      return result;
   }
   
   /**
    * Turns the constraint client properties back into GridBagConstraints. Each value is read as a
    * Number, so Integer and Double both work, and a missing one leaves GridBagConstraints' own
    * default. This must run after configureClientProperties has put the keys on the component.
    */
   protected static GridBagConstraints getGridBagConstraints(JComponent component) {
      GridBagConstraints result = new GridBagConstraints();
      
      Number gridwidth = (Number)component.getClientProperty(GRIDWIDTH);
      
      if (gridwidth != null) {
         result.gridwidth = gridwidth.intValue();
      }
      
      Number gridheight = (Number)component.getClientProperty(GRIDHEIGHT);
      
      if (gridheight != null) {
         result.gridheight = gridheight.intValue();
      }
      
      Number anchor = (Number)component.getClientProperty(ANCHOR);
      
      if (anchor != null) {
         result.anchor = anchor.intValue();
      }
      
      // processTable always supplies insets through the default map, so every cell child has them
      // set.
      result.insets = (Insets) component.getClientProperty(INSETS);
      
      Number ipadx = (Number)component.getClientProperty(IPADX);
      
      if (ipadx != null) {
         result.ipadx = ipadx.intValue();
      }
      
      Number ipady = (Number)component.getClientProperty(IPADY);
      
      if (ipady != null) {
         result.ipady = ipady.intValue();
      }
      
      Number weightx = (Number)component.getClientProperty(WEIGHTX);
      
      if (weightx != null) {
         result.weightx = weightx.doubleValue();
      }
      
      Number weighty = (Number)component.getClientProperty(WEIGHTY);
      
      if (weighty != null) {
         result.weighty = weighty.doubleValue();
      }

      Number fill = (Number)component.getClientProperty(FILL);
      
      if (fill != null) {
         result.fill = fill.intValue();
      }  
      
      return result;
   }
   
   /**
    * Merges constraints onto a child's client properties in a fixed order. The child's own
    * properties, such as a text field's fill, beat the defaults, and the cell's specified
    * constraints beat both. For example, a textField without columns carries fill HORIZONTAL: in a
    * cell with no fill attribute it stays horizontal, but fill="none" on the cell turns it off.
    * Width and height then fix the child's minimum and preferred size in that one dimension.
    */
   private void configureClientProperties(JComponent child, Map<String, Object> defaultConstraints, Map<String, Object> specifiedConstraints) {
      
      // set default constraints as client properties unless they are set
      
      Iterator i = defaultConstraints.entrySet().iterator();
      
      while (i.hasNext()) {
         Map.Entry e = (Map.Entry)i.next();
         
         if (child.getClientProperty(e.getKey()) == null) {
            child.putClientProperty(e.getKey(), e.getValue());
         }
      }
      
      // set specified constraints as client properties
      
      i = specifiedConstraints.entrySet().iterator();
      
      while (i.hasNext()) {
         Map.Entry e = (Map.Entry)i.next();
         
         child.putClientProperty(e.getKey(), e.getValue());
      }     
      
      // set width and height
      
      Number width = (Number)child.getClientProperty("width");
      if (width != null) {
         // Only the width changes; the current minimum and preferred heights are kept.
         child.setMinimumSize(new Dimension(width.intValue(), child.getMinimumSize().height));
         child.setPreferredSize(new Dimension(width.intValue(), child.getPreferredSize().height));
      }            
      
      Number height = (Number)child.getClientProperty("height");
      if (height != null) {
         // Only the height changes, keeping whatever width the step above may have set.
         child.setMinimumSize(new Dimension(child.getMinimumSize().width, height.intValue()));
         child.setPreferredSize(new Dimension(child.getPreferredSize().width, height.intValue()));
      }             
   }
   
   /**
    * Builds a mail-link chooser that starts from the stored property turned into a link when one
    * can be made. columns defaults to 30. The reader returns "" when nothing is chosen; otherwise
    * it returns the link rendered by getLinkString with a publishing context from PublishContext.
    */
   protected JComponent processMailtoChooser(Element element, XMLLayout context) {
      final String id = element.getAttribute("id");
      PropertySet propertySet = context.getPropertySet();
      
      String currentValue = null;
      
      if (id != null) {
         currentValue = propertySet.getProperty(id);
      }     
      
      HREF href = Importer.createHREF(null, currentValue);
      
      final LinkChooser.MailtoChooser chooser = new LinkChooser.MailtoChooser(null);

      if (element.getAttribute("columns") != null && element.getAttribute("columns").length() > 0) {
        // A non-numeric columns value throws NumberFormatException here, unlike the builders that
        // fall back to a default width.
        chooser.setColumns(Integer.parseInt(element.getAttribute("columns")));
      }
      else {
         chooser.setColumns(30);
      }
      
      if (href != null) {
         chooser.setSelectedHREF(href);
      }  
     
      if (id != null) {
         context.registerComponent(chooser, new XMLLayout.Value() {
            public String getValue() {
               if ((chooser.getSelectedHREF() == null)) {
                  return "";
               }
               return chooser.getSelectedHREF().getLinkString(PublishContext.createGeoCitiesContext());
            }
            }, 
            id);

      }
      
      return chooser;
   }

   /**
    * Builds a link chooser from a stored value of the form Link[href,target].
    * "Link[page.html,_blank]" gives href "page.html" and target "_blank", and "Link[page.html,]"
    * gives an empty target. A value not in that form starts the chooser with no link. The reader
    * writes the same form back, with an empty target when the link has none, or returns "" when no
    * link is chosen.
    */
   protected JComponent processLinkChooser(Element element, XMLLayout context) {
      final PropertySet propertySet = context.getPropertySet();
      final String id = element.getAttribute("id");
      
      String currentValue = null;
      if (id != null) {
         currentValue = propertySet.getProperty(id);
      }     
      if (currentValue == null) {
         currentValue = element.getAttribute("default");
      }
      
      Class type = null;
      
      String typeString = element.getAttribute("defaultType");
      
      if (typeString != null && typeString.length() > 0) {
         // A class that cannot be found is reported through Util.reportException, and the chooser
         // is built anyway.
         try {
            type = Class.forName(element.getAttribute("defaultType"));
          } catch (ClassNotFoundException e) {
            Util.reportException(e);
         }
      }
      
      // Group 1 stops at the first comma and group 2 at the first ']', so an href containing a
      // comma does not match and starts with no link.
      Matcher m = Pattern.compile("Link\\[([^,]*),([^\\]]*)\\]").matcher(currentValue);
      
      Link link = null;
      
      if (m.matches()) {
         link = new Link(Importer.createHREF(null, m.group(1)), m.group(2));
      }

      final LinkChooser chooser = new LinkChooser(element.getAttribute("hrefLabel"), link);
    
      if (id != null) {
         context.registerComponent(chooser, new XMLLayout.Value() {
            public String getValue() {
               if (chooser.getSelectedLink() != null) {
                  Link link = chooser.getSelectedLink();
                  // The target part is empty rather than "null" when the link has no target, so
                  // the stored text parses again with the pattern above.
                  return "Link[" + link.getHREF().getLinkString(PublishContext.createGeoCitiesContext())
                                 + "," + ((link.getTarget() != null)?link.getTarget():"") + "]";
               }
               return "";
            }
            }, 
            id);

      }
      
      return chooser;
   }
   
   /**
    * Lays out <row> elements of <cell> elements in a GridBagLayout. Each cell holds at most one
    * element, built through context.process, so tables can nest. Insets fall back from cell to row
    * to table to DEFAULT_INSETS. A title gives a titled border, which also names the controls
    * inside for getDisplayNameForComponent. The grid panel is wrapped in an outer panel that is
    * anchored top-left and fills in whichever directions any cell asked for extra space.
    */
   protected JComponent processTable(Element element, XMLLayout context) {
      JPanel result = new JPanel(new GridBagLayout());
      
      boolean fillX = false;
      boolean fillY = false;

      Insets tableInsets = Util.parseInsets(element.getAttribute(INSETS));
      
      if (tableInsets == null) {
         tableInsets = DEFAULT_INSETS;
      }
      
      String title = element.getAttribute("title");
      
      if ((title != null) && (title.length() > 0)) {
         result.setBorder(BorderFactory.createTitledBorder(title));
      }

      NodeList rows = element.getChildNodes();
      
      for (int i = 0; i < rows.getLength(); i++) {
         Node node = rows.item(i);
         
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element row = (Element) node;
         
            if (!row.getTagName().equals("row")) {
               throw new IllegalArgumentException("error: expected <row>, found '" + row.getTagName() + "'");
            }
            
            Insets rowInsets = Util.parseInsets(row.getAttribute(INSETS));
            
            if (rowInsets == null) {
               rowInsets = tableInsets;
            }
            
            NodeList cells = row.getChildNodes();
            
            // A first pass counts the cells so that the second pass knows which one is last; the
            // counting pass skips other tags, and the second pass rejects them.
            int cellCount = 0;
            
            for (int j = 0; j < cells.getLength(); j++) {
               node = cells.item(j);
   
               if (node.getNodeType() == Node.ELEMENT_NODE) {
                  Element cell = (Element) node;
                  
                  if (cell.getTagName().equals("cell")) {
                    cellCount++;
                  }
               }
            }
            
            int cellIndex = 0;
            
            for (int j = 0; j < cells.getLength(); j++) {
               node = cells.item(j);
   
               if (node.getNodeType() == Node.ELEMENT_NODE) {
                  Element cell = (Element) node;
                  
                  if (!cell.getTagName().equals("cell")) {
                     throw new IllegalArgumentException("error: expected <cell>, found '" + cell.getTagName() + "'");
                  }
                  
                  Map defaultConstraints = getDefaultConstraints();
                  // The row's insets replace the default for each cell; a cell's own insets
                  // attribute still wins through specifiedConstraints.
                  defaultConstraints.put(INSETS, rowInsets);
                  
                  Map specifiedConstraints = getSpecifiedConstraints(cell);
                  
                  // force new line if last cell in row
                  
                  if (cellIndex == cellCount-1) {
                     // REMAINDER makes the last cell end the grid row, so the next <row> starts on
                     // a new line; it replaces any colspan on that cell. In a three-cell row, the
                     // cell at index 2 gets REMAINDER.
                     specifiedConstraints.put(GRIDWIDTH, new Integer(GridBagConstraints.REMAINDER));
                  }
                  
                  // remember whether any cell takes extra space, so the table can fill the outer panel
                  
                  if (!fillX && specifiedConstraints.get(WEIGHTX) != null && (Double)specifiedConstraints.get(WEIGHTX) > 0) { 
                     // Only weights given as cell attributes count here; a weight the child sets
                     // itself, such as processText's weightx, does not set fillX.
                     fillX = true;
                  }
                  
                  if (!fillY && specifiedConstraints.get(WEIGHTY) != null && (Double)specifiedConstraints.get(WEIGHTY) > 0) {
                     fillY = true;
                  }

                  NodeList contents = cell.getChildNodes();
                  
                  boolean found = false;
                  
                  for (int k = 0; k < contents.getLength(); k++) {
                     node = contents.item(k);

                     // only one child element per cell
                  
                     if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (found) {
                           throw new IllegalArgumentException("error: cells can only contain one child element");
                        }
                        else {
                           found = true;
                        }

                        // The context builds the child, so any tag it knows can appear in a cell.
                        JComponent child = context.process((Element) node);
                        
                        if (child == null) {
                           // An unknown tag shows a label with this handler's class name instead
                           // of failing.
                           child = new JLabel(getClass().getName());
                        }
                        
                        configureClientProperties(child, defaultConstraints, specifiedConstraints);
                        
                        result.add(child, getGridBagConstraints(child));
                     }
                  }
                  
                  // empty cells still take up their slot
                  
                  if (!found) {
                     // An empty anonymous JComponent keeps the grid slot, so later cells stay in
                     // their columns, and on the last cell the REMAINDER still ends the row.
                     JComponent filler = new JComponent() {};
                     
                     configureClientProperties(filler, defaultConstraints, specifiedConstraints);
                     
                     result.add(filler, getGridBagConstraints(filler));
                  }
                  
                  cellIndex++;
               }
            }
         }
      }
      
      // The outer panel gives the table weight 1 both ways but anchors it top-left. fill stays
      // NONE unless a cell asked for space, so a table of fixed-size controls keeps its natural
      // size in the corner. With weightx on one cell and weighty on another, fill becomes BOTH.
      JPanel outer = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = 1;
      c.weighty = 1;
      
      if (fillX) {
         c.fill = GridBagConstraints.HORIZONTAL;
      }
      
      if (fillY) {
         c.fill = (c.fill == GridBagConstraints.HORIZONTAL)?GridBagConstraints.BOTH:GridBagConstraints.VERTICAL;
      }

      outer.add(result, c);
      
      return outer;
   }

    /**
     * Turns the chooser's selected link into a site-relative path, importing the file into the
     * site when it is not already an asset. A local link that does not start with "file:/" is
     * taken relative to the site's local folder. Imports go under relativePathPrefix, such as
     * Site.IMAGE_PATH + "/". Returns null when no link is chosen or when no RelativePathAsset
     * comes out, for example when importAsset gives null.
     */
    public static String getPathFromFileChooser(LinkChooser.FileChooser result, String relativePathPrefix) {
       HREF href = result.getSelectedHREF();

       if (href != null) {
          String localPath = href.getLinkString(PublishContext.createLocalContext());
          Site site = ApplicationFrame.getInstance().getActiveSite();
     
          File file;
          
          // A "file:/" link is turned back into a platform path. Slashes become the file separator
          // and URL escapes are decoded, so "%20" becomes a space (and "+" also becomes a space).
          // For example, "file:/C:/My%20Site/a.gif" becomes "C:\My Site\a.gif" on Windows. A Unix
          // path keeps the slash after "file:", which is its root.
          if (localPath.startsWith("file:/")) {
            localPath = localPath.substring("file:/".length() - (File.separatorChar == '/' ? 1 : 0));
            localPath = Util.changestr("/", localPath, System.getProperty("file.separator"));
            localPath = URLDecoder.decode(localPath);

            file = new File(localPath);
          }
          else {
            file = new File(site.getLocalPath(), localPath);
          }
          
          Asset asset = null;
     
          try {
             // A lookup that throws is printed and treated as not found, which leads to an import
             // attempt.
             asset = site.getRelativePathAsset(file);
          }
          catch (Exception e) {
             e.printStackTrace();
          }

          if (asset == null) {
             asset = site.importAsset(file, relativePathPrefix, Util.getActiveWindow());
             // The chooser shows the imported asset from now on, so a second read imports nothing.
             if (asset != null) {
                result.setSelectedHREF(asset.getHREF());
             }
          }
          
          // Only a RelativePathAsset carries a relative path; any other kind of asset gives null.
          return (asset != null && asset instanceof RelativePathAsset) ? ((RelativePathAsset)asset).getRelativePath() : null;
       }
       
       return null;
    }
    
	/**
	 * Builds a font chooser from Util.createFontChooser and preselects the stored family, or the
	 * literal "Arial" when the property is unset. A stored family not in the list leaves the
	 * combo's own selection. The reader returns the selected item's text.
	 */
	protected static JComponent processFontFamily(Element element, XMLLayout context) {
		PropertySet propertySet = context.getPropertySet();
		JComboBox result = Util.createFontChooser(true);
		String id = element.getAttribute("id");
		String currentValue = "Arial";
		if (id != null && propertySet.getProperty(id) != null) {
			currentValue = propertySet.getProperty(id);
		}
		// Items are compared with equals, so the stored name must match an entry exactly,
		// including case.
		for (int i=0; i < result.getItemCount(); i++) {
			if (currentValue.equals(result.getItemAt(i))) {
				result.setSelectedIndex(i);
				break;
			}
		}
		if (id != null) {
			context.registerComponent(result, new XMLLayout.Value() {
				public String getValue() {
					return result.getSelectedItem().toString();
				}
				}, 
				id);
		}
		
		return result; 
	}
	
	/**
	 * Builds a font-size combo from <item value="..."> children, each parsed as an Integer; a
	 * non-numeric value throws. It preselects the stored size, or 14 when unset. setSelectedItem
	 * matches by equals, so Integer 14 selects an item whose value is "14", and a size not in the
	 * list leaves the first item selected. The reader returns the selected size as text.
	 */
	protected static JComponent processFontSize(Element element, XMLLayout context) {
		PropertySet propertySet = context.getPropertySet();
		Vector list = new Vector();
		NodeList items = element.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			Node item = items.item(i);
			if (item instanceof org.w3c.dom.Element) {
				org.w3c.dom.Element e = (org.w3c.dom.Element)item;
				if (e.getTagName().equals("item")) {
					String value = e.getAttribute("value");
					list.add(new Integer(value));
				}
			}
		}
		JComboBox result = new JComboBox(list);
		String id = element.getAttribute("id");
		Integer currentValue = new Integer(14);
		if (id != null && propertySet.getProperty(id) != null) {
			currentValue = new Integer(propertySet.getProperty(id));
		}
		result.setSelectedItem(currentValue);
		if (id != null) {
			context.registerComponent(result, new XMLLayout.Value() {
				public String getValue() {
					return result.getSelectedItem().toString();
				}
				}, 
				id);
		}
		return result;
	}
	
	/**
	 * Builds a color button from the stored color, with black when the property is missing and as
	 * parseColor's fallback; the reader stores the color through Util.hexSix.
	 */
	protected static JComponent processColorButton(Element element, XMLLayout context) {
	      PropertySet propertySet = context.getPropertySet();
	      final String id = element.getAttribute("id");
	      Color currentValue = Color.BLACK; 
	      if (id != null && propertySet.getProperty(id) != null) {
	         currentValue = Util.parseColor(propertySet.getProperty(id), Color.BLACK);	         
	      }
	      
	      final ColorButton result = new ColorButton(currentValue);
	      String title = element.getAttribute("title");
	      result.setTitle(title);
	      
	      if (id != null) {
	         context.registerComponent(result, new XMLLayout.Value() {
	            public String getValue() {
	               return Util.hexSix(result.getColor());
	            }
	         }, id);
	      }
	      return result;
	}
	
	/**
	 * Builds a date-and-time field in the default locale's format, starting at the current time.
	 * The property holds milliseconds since the epoch as decimal text, so "0" is the epoch itself,
	 * and Long.parseLong throws on anything else. The reader commits typed text first; a failed
	 * commit is printed, and the last valid date is kept.
	 */
	protected static JComponent processDateTimeChooser(Element element, XMLLayout context) {
	      final JFormattedTextField result = new JFormattedTextField(java.text.DateFormat.getDateTimeInstance());    
	      result.setValue(new java.util.Date());
	      PropertySet propertySet = context.getPropertySet();
	      final String id = element.getAttribute("id");
	      
	      if (id != null && propertySet.getProperty(id) != null) {
	         result.setValue(new java.util.Date(Long.parseLong(propertySet.getProperty(id))));
	      }
	      
	      if (id != null) {
	         context.registerComponent(result, new XMLLayout.Value() {
	            public String getValue() {
	               try {
	                  result.commitEdit();
	               }
	               catch (Exception e) {
	                  e.printStackTrace();
	               }	               
	               
	               return String.valueOf(((java.util.Date)result.getValue()).getTime());
	            }
	         }, id);
	      }
	      return result;
		
	}

   /**
    * Builds a multi-line HTML label. The element's markup is trimmed, each newline becomes <br>,
    * and the whole is wrapped in <html> so Swing renders it as HTML. Unlike processLabel, it sets
    * its own weightx (1 unless given) and fill (horizontal unless given) as client properties, and
    * table cells keep these unless the cell overrides them.
    */
   protected static JComponent processText(Element element, XMLLayout context) {
      JLabel result = new AdvancedLabel();

      LabelInfo.configureLabel(result, "<html>" + getText(element).trim().replaceAll("\n", "<br>") + "</html>", context.getUsedMnemonics());
 
      String labelFor = element.getAttribute("labelFor");
  
      if (labelFor != null && labelFor.length() > 0) {
         context.registerLabel(result, labelFor);
      }
      
      String id = element.getAttribute("id");
      
      if (id != null) {
         context.registerComponent(result, (XMLLayout.Value)null, id);
      }
      
      String weightx = element.getAttribute("weightx"); 
      if (weightx == null || weightx.equals("")) {
         result.putClientProperty("weightx", new Integer(1));
      }
      else {
         // new Integer throws on a value such as "0.5", so only whole weights are accepted here.
         result.putClientProperty("weightx", new Integer(weightx));
      }

      
      String fill = element.getAttribute("fill");
      
      if (fill == null || fill.equals("")) {
         result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
      }
      else {
         if (fill.equals("both")) {
            result.putClientProperty("fill", new Integer(GridBagConstraints.BOTH));
         }
         else if (fill.equals("horizontal")) {
            result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
         }
         else if (fill.equals("vertical")) {
            result.putClientProperty("fill", new Integer(GridBagConstraints.VERTICAL));
         }
         else {
            // Any unrecognized fill word means NONE here, where getSpecifiedConstraints would
            // throw instead.
            result.putClientProperty("fill", new Integer(GridBagConstraints.NONE));
         }
      }
      
      return result;
   }
   
   /**
    * Dispatches on the exact, case-sensitive tag name to one builder. An unknown tag returns null,
    * which processTable replaces with a placeholder label.
    */
   public JComponent process(Element element, XMLLayout context) {
      String tagName = element.getTagName();

      if (tagName.equals("table")) {
         return processTable(element, context);
      }
      else if (tagName.equals("label")) {
         return processLabel(element, context);
      }
      else if (tagName.equals("textField")) {
         return processTextField(element, context);
      }
      else if (tagName.equals("integerField")) {
         return processIntegerField(element, context);
      }   
      else if (tagName.equals("spinner")) {
         return processSpinner(element, context);
      } 
      else if (tagName.equals("checkBox")) {
         return processCheckBox(element, context);
      }
      else if (tagName.equals("colorChooser")) {
         return processColorChooser(element, context);
      }
      else if (tagName.equals("imageChooser")) {
         return processImageChooser(element, context);
      }  
      else if (tagName.equals("soundChooser")) {
        return processSoundChooser(element, context);
      }  
      else if (tagName.equals("assetChooser")) {
        return processAssetChooser(element, context);
      }       
      else if (tagName.equals("mailtoChooser")) {
         return processMailtoChooser(element, context);
      }
      else if (tagName.equals("linkChooser")) {
         return processLinkChooser(element, context);
      }
      else if (tagName.equals("comboBox")) {
         return processComboBox(element, context);
      }
      else if (tagName.equals("radioButton")) {
         return processRadioButton(element, context);
      }
      else if (tagName.equals("siteBuilderRadioButton")) {
         return processSBRadioButton(element, context);
      }
      else if (tagName.equals("fontFamily")) {
          return processFontFamily(element, context);
      }
      else if (tagName.equals("fontSize")) {
          return processFontSize(element, context);
      }
      else if (tagName.equals("colorButton")) {
          return processColorButton(element, context);
      }
      else if (tagName.equals("textArea")) {
          return processTextArea(element, context);
      }
      else if (tagName.equals("dateTimeChooser")) {
         return processDateTimeChooser(element, context);
      }
      else if (tagName.equals("text")) {
         return processText(element, context);
      }  

      return null;
   }

   /**
    * Substitutes variables in raw using the layout's property set, through
    * AddOnElement.replaceVariables.
    */
   public static String replaceVariables(String raw, XMLLayout context) {
      return AddOnElement.replaceVariables(raw, (context).getPropertySet());
   }
}
