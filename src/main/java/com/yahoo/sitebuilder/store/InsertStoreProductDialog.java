/*
 * Lets the user pick a store product from a tree, a layout template from a list and extra product
 * fields from a checkbox list, then inserts a StoreProductElement built from them into an element
 * container. show stores the current product id in a static field before construction, because the
 * static getPropertySet call in the super constructor's arguments reads it. A change in the
 * product tree or the template list starts a worker thread that imports the template page, keeping
 * it in a shared soft cache keyed by template URL, and then rebuilds the field list on the event
 * thread. A generation counter stops a late worker from overwriting a newer selection. The field
 * picker writes numbered properties that createStoreProductElement reads back after OK, and
 * checked fields are kept in static lists so the next dialog can pre-check them.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.CheckBoxList;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SoftCache;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * Dialog used to select the product to be inserted
 * into the current design.  Also allows user to select 
 * fields within the store product that are to be inserted.
 */
public class InsertStoreProductDialog extends StorePropertySetDialog {
    /**
     * Shared by every dialog instance and replaced wholesale by changeListener on each checkbox
     * change; an option entry is stored as the bare option prefix, with its key at the same index
     * in lastOptionKeys.
     */
    private static ArrayList<String> lastSelectedFields = new ArrayList<String>();    
    /**
     * Parallel to lastSelectedFields: holds the option key for option entries and "" for plain
     * fields, so both lists always have the same size.
     */
    private static ArrayList<String> lastOptionKeys = new ArrayList<String>();    
    /**
     * Target of the insertion; when it is itself a Page, its default font and text colour are
     * copied onto the template page.
     */
    private ElementContainer container;
    /** Incremented on each selection change so a late worker can tell its result is stale. */
    private int selectionGeneration;
    /**
     * Static because getPropertySet runs inside the super constructor call, before any instance
     * field can be assigned, so show must set this first.
     */
    private static String productId;
    
    /**
     * Used by both the preview worker and the insert worker, so a template imported while browsing
     * is not imported again on insert.
     */
    private static SoftCache<String, Page> layoutTemplateCache = new SoftCache<String, Page>(20);

    /**
     * Brings up dialog used to select product to be inserted into current design.
     */
    public static void show(ElementContainer container) {
        //see what the currently selected store product element is (if any)
        StoreProductElement product = (StoreProductElement) SwingUtilities.getAncestorOfClass(StoreProductElement.class, (Component) container);
        // getAncestorOfClass starts at the component's parent and never returns the component
        // itself, so a container that is the product element has to be caught here.
        if(product == null && container instanceof StoreProductElement) {
            product = (StoreProductElement) container;
        }
        //Determine the product id for the selected element, or "" if there is none
        if(product != null) {
            productId = product.getProductId();
        }else {
            // With no enclosing product element the dialog opens with an empty product id.
            productId = "";
        }
        
        InsertStoreProductDialog dialog = new InsertStoreProductDialog(container, productId);
        dialog.setVisible(true);
        // Checked right after setVisible returns, so the dialog must block until it is closed for
        // result to reflect the user's choice.
        if (dialog.result) {
            dialog.insertStoreProductElement(container);
        }
    }
    
    /** Constructs dialog used to select product, fields within product, and layout template. */
    protected InsertStoreProductDialog(final ElementContainer container, final String productId) {
        // Each id in the layout becomes a key in components, which the constructor body looks up.
        // The productFieldsPicker tag is built by the process override in this class, and
        // getPropertySet() reads the static productId set by show.
        super(ApplicationFrame.getInstance(), Util.msg("store.product.dialog.title"), 
            getPropertySet(),
            "<dialog>" +
            "  <helpTopic>context.store.insert</helpTopic>" +
            "  <title>{$message.addon.store.insert.product.title}</title>" +
            "  <table>" +
            "    <row insets=\"6, 6, 0, 6\">" +
            "      <cell>" +
            "        <label labelFor='productId'>{$message.addon.store.productId.text}</label>" +
            "      </cell>" +
            "      <cell>" +
            "        <label labelFor='productTemplate'>{$message.store.pick.layout}</label>" +
            "      </cell>" +
            "      <cell>" +
            "        <label labelFor='productFields'>{$message.store.select.product.fields}</label>" +
            "      </cell>" +
            "    </row>" +
            "    <row insets=\"3, 6, 6, 6\">" + 
            "       <cell weightx=\"0.3\" fill=\"both\" width=\"200\" height=\"200\">" + 
            "        <productID id=\"productId\"/>" + 
            "      </cell>" +
            "     <cell fill=\"both\" weightx=\"0.3\" width=\"200\" height=\"200\">" +
            "       <templatePicker id=\"productTemplate\" names=\"{$message.store.templates}\" required=\"yes\"/>" +
            "     </cell>" +
            "     <cell fill=\"both\" weightx=\"0.3\" width=\"200\" height=\"200\">" +
            "       <productFieldsPicker id=\"productFields\" required=\"yes\"/>" +
            "     </cell>" +
            "   </row>" +
            "    <row>" +
            "      <cell anchor=\"east\">" +
            "        <table>" +
            "          <row>" +
            "             <cell anchor=\"east\" weightx=\"1\">" +
            "              <lastCatalogUpdate/>" +
            "            </cell>" +
            "            <cell anchor=\"east\">" +
            "              <importCatalog/>" +
            "            </cell>" +
            "          </row>" +
            "        </table>" +
            "        </cell>" +
            "     </row>" +
            " </table>" +
            "</dialog>",
            productId
        );

        this.container = container;

        // These lookups work only because process registered the components while the superclass
        // constructor built the layout.
        JList layoutTemplate = (JList)components.get("productTemplate");
        layoutTemplate.ensureIndexIsVisible(layoutTemplate.getSelectedIndex());
        final CheckBoxList productFields = (CheckBoxList)components.get("productFields");
        // Registered by processProductFieldsPicker under the field picker's id plus
        // "_layoutPanel".
        final JPanel listPanel = (JPanel)components.get("productFields_layoutPanel");

        // Gives the still-empty field panel a text-field border. It is cleared when a product is
        // selected and restored when the selection leaves a product.
        listPanel.setBorder(new JTextField().getBorder());
        // Add selection listeners so that we can adjust the product field list based on the product and layout template.
        final JTree productTree = (JTree)components.get("productId");
        // The tree and the template list share one handler because the field list depends on both
        // the product and the template.
        productTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent ex) {
                processSelectionChanged(productTree, listPanel, productFields);
            }
        });
        layoutTemplate.addListSelectionListener(new ListSelectionListener() {
             public void valueChanged(ListSelectionEvent e) {
                processSelectionChanged(productTree, listPanel, productFields);
            }
        });
    }
    
   /** Actions to be taken on when product list or template list is changed */
    private void processSelectionChanged(JTree productTree, final JPanel listPanel, CheckBoxList productFields) {
        // Each worker captures its own number. If A is selected and then B, A's worker holds 1 and
        // B's holds 2, so when A finishes late the check 1 != 2 drops its result.
        final int generation = ++selectionGeneration;
        TreePath selectionPath = productTree.getSelectionPath();
        // Only a product leaf starts a load; selecting a category or clearing the selection
        // empties the field list.
        if( selectionPath != null && selectionPath.getLastPathComponent() instanceof StoreProduct ) {
            final StoreProduct product = (StoreProduct)selectionPath.getLastPathComponent();
            if(product != null) {
                // Read on the event thread before the thread starts, so the worker uses the
                // template chosen at that moment even if the list changes later.
                final Map properties = getCurrentProperties();
                final String productTemplate = (String)properties.get("productTemplate");
                Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "ProcessSelectionChanged") {
                    public void run() {
                        try {
                            waitCursorUp();
                            Page page = layoutTemplateCache.get(productTemplate);
                            if(page == null) {
                                // The reader is closed in the finally block even when the import
                                // throws.
                                InputStreamReader in = new InputStreamReader(Util.loadURL(productTemplate));
                                try {
                                page = Importer.process(
                                    ImportContext.createLocalContext(), 
                                    "", 
                                    in, 
                                    Util.fileToURL(ApplicationFrame.getInstance().getActiveSite().getLocalPath()), 
                                    true, 
                                    false, 
                                    false, 
                                    Util.getActiveWindow()
                                );
                                } finally {
                                    in.close();
                                }
                                // Only a successfully imported page is cached; an IOException
                                // skips the put.
                                layoutTemplateCache.put(productTemplate, page);
                            }
                            final Page layoutPage = page;
                            // invokeAndWait keeps the Swing work on the event thread and delays
                            // waitCursorDown in the finally block until the list has been rebuilt.
                            Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    if (generation != selectionGeneration) return;
                                    populateProductFields(product, layoutPage, productFields, listPanel);                                
                                }
                            });
                        }catch(IOException ex) {
                            Util.reportException(ex);
                        }finally {
                            waitCursorDown();
                        }
                    }
                };
                thread.start();
            }
            // The border is removed at once, before the worker has produced the list.
            listPanel.setBorder(null);
        }else {
            //If no selection made, remove field list
            listPanel.removeAll();
            // validate and repaint are needed after removeAll, or the emptied panel keeps its old
            // layout on screen.
            listPanel.validate();
            listPanel.repaint();
            listPanel.setBorder(new JTextField().getBorder());
        }
    }
    
    /** Adds panel for product fields to process method */
    protected JComponent process(Element element) {
        // Called by the base dialog for each layout tag; only productFieldsPicker is built here
        // and every other tag is passed up.
        String tagName = element.getTagName();
        if (tagName.equals("productFieldsPicker")) {
            return processProductFieldsPicker(element);
        }
        return super.process(element);
    }
    
    /**
     * Returns a panel that stays empty until populateProductFields puts the checkbox list into it
     * inside a scroll pane.
     */
    protected JComponent processProductFieldsPicker(Element element) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.BOTH;
        final CheckBoxList list = new CheckBoxList();

        String id = element.getAttribute("id");
        if (id != null) {
            components.put(id, list);
            components.put(id + "_layoutPanel", panel);
            // When the base dialog gathers properties, this turns the checked, enabled entries
            // into numbered productFields entries.
            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                public Properties getProperties() throws PropertySetException {
                    Properties props = new Properties();
                    int count = 0;
                    String optionPrefix = Util.msg("store.options.field.prefix");
                    // If no product was ever selected, the list was never added to a shown panel,
                    // so nothing is written, not even the count.
                    if(list.isDisplayable()) { 
                        for(int i = 0; i<list.getModel().getSize(); i++) {
                            // Disabled entries are the fields the template already contains, so
                            // only the extra fields the user chose are emitted.
                            if(list.isEnabled(i) && list.isChecked(i)) {
                                //There is a special case for options.  Each option listed must be treated as a 
                                //Separate field in the productFields.
                                if(list.getModel().getElementAt(i).toString().startsWith(optionPrefix)) {
                                    // Example: with price and prefix+Size checked, this writes
                                    // productFields.0=price, productFields.1=options, key.1=Size
                                    // and productFields.count=2. The key property is not prefixed
                                    // with the id.
                                    props.put(id + "." + count, "options");
                                    props.put("key." + count, list.getModel().getElementAt(i).toString().substring(optionPrefix.length()));
                                }else {
                                    props.put(id + "." + count, list.getModel().getElementAt(i).toString());
                                }
                                count++;
                            }
                        }
                        // count grows only for emitted entries, so the numbered keys run from 0 to
                        // count-1 with no gaps.
                        props.put(id + ".count", String.valueOf(count));
                    }
                    return props;
                }
            });
        }
        return panel;
    }
    
    private StoreProductElement createStoreProductElement(Page layoutTemplatePage) {
        // A count of zero leaves both arrays null. key.i is set only for option entries. No count
        // is written when OK comes before the field list was filled: only the layout's own fields.
        String count = propertySet.getProperty("productFields.count");
        final int productFieldCount = (count == null) ? 0 : Integer.parseInt(count);
        String[] productFields = null;
        String[] optionKeys = null;
        if(productFieldCount != 0) {
            productFields = new String[productFieldCount];
            optionKeys = new String[productFieldCount];
            for(int i = 0; i < productFieldCount; i++) {
                // For the example above this gives productFields {price, options} and optionKeys
                // {null, Size}.
                productFields[i] = propertySet.getProperty("productFields." + i);
                optionKeys[i] = propertySet.getProperty("key." + i);
            }
        }
        //set the StoreProductElement's default font and size to match
        //the default font settings of the page.
        if(container instanceof Page) {
            // Only when the insertion target is the page itself are its default font family, size
            // and text colour applied to the template page.
            layoutTemplatePage.setDefaultFontFamily(((Page) container).getDefaultFontFamily());
            layoutTemplatePage.setDefaultFontSize(((Page) container).getDefaultFontSize());
            layoutTemplatePage.setTextColor(((Page) container).getTextColor());
        }
        StoreProductElement result = new StoreProductElement(propertySet.getProperty("productId"), //id
            layoutTemplatePage,
            productFields,
            optionKeys);
        return result;
    }
    
    /**
     * The template is loaded from the cache or imported on a worker thread, and the element is
     * then built and inserted on the event thread.
     */
    private void insertStoreProductElement(final ElementContainer container) {
        // Raised before the thread starts; the finally block below lowers it once the insertion
        // has been queued, which can be before it runs.
        ApplicationFrame.getInstance().waitCursorUp();

        new Thread(ApplicationFrame.THREAD_GROUP, "InsertStoreProduct") {
            public void run() {
                try {
                    String productTemplate = propertySet.getProperty("productTemplate");
                    Page layoutTemplatePage = layoutTemplateCache.get(productTemplate);
                    if(layoutTemplatePage == null) {
                        try {
                            InputStream in = Util.loadURL(productTemplate);
                            try {
                            layoutTemplatePage = Importer.process(
                                ImportContext.createLocalContext(),
                                "",
                                new InputStreamReader(in),
                                Util.fileToURL(ApplicationFrame.getInstance().getActiveSite().getLocalPath()),
                                true,
                                false,
                                false,
                                ApplicationFrame.getInstance()
                            );
                            } finally {
                                in.close();
                            }
                            layoutTemplateCache.put(productTemplate, layoutTemplatePage);
                        }catch(IOException e) {
                            // On an import failure the error is reported and nothing is inserted;
                            // the outer finally still lowers the cursor.
                            Util.reportException(e);
                            return;
                        }
                    }
                    final Page finalLayoutTemplatePage = layoutTemplatePage;
                    // invokeLater is enough because the worker has nothing left to do after
                    // queuing the insertion.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            StoreProductElement element = createStoreProductElement(finalLayoutTemplatePage);
                            Page page = ApplicationFrame.getInstance().getActivePage();
                            try {
                                // Undo listening is paused so the insertion is recorded through
                                // the explicit InsertEdit. The finally block resumes listening
                                // even if insertion throws and adds the edit that
                                // startUndoListening returns.
                                page.stopUndoListening();
                                container.insertElementCentered(element);
                                // Set the data now so that undo can properly clean up any tables that we insert
                                element.updateData();
                                // The element's position is read back after insertElementCentered
                                // has placed it.
                                page.getUndoManager().addEdit(new InsertEdit(
                                    container, new com.yahoo.sitebuilder.elements.Element[]{element}, null, 
                                    new int[]{container.getElementPosition(element)}
                                ));
                            } finally {
                                page.getUndoManager().addEdit(page.startUndoListening()); 
                            }
                        }
                    });
                } finally {
                    ApplicationFrame.getInstance().waitCursorDown();
                }
            }
        }.start();
    }
    
    /**
     * The base map holds only productId, and message properties are exposed under "message.",
     * which the {$message...} references in the layout resolve against.
     */
    public static PropertySet getPropertySet() {
        CompositePropertySet result = new CompositePropertySet();
        PropertySet properties = new MapPropertySet();
        properties.setProperty("productId", productId);
        result.setBasePropertySet(properties);
        result.addPropertySet("message.", Util.getMessagePropertySet());
        return result;
    }
    
    /**
     * Walks the template recursively: tables cell by cell, other containers by recursion, and each
     * StoreCustomElement contributes its product field. A null container, such as an empty table
     * cell, gives an empty list.
     */
    private ArrayList getListOfProductFieldsInContainer(ElementContainer template) {
        ArrayList result = new ArrayList();
        if(template == null) return result;
        com.yahoo.sitebuilder.elements.Element[] elements = template.getElements();
        for(int i=0; i<elements.length; i++) {
            // Tables are tested before the general container case so that their contents are
            // reached through getTableCell.
            if(elements[i] instanceof TableElement) {
                TableElement table = (TableElement)elements[i];
                for(int x=0; x<table.getColumnCount(); x++) {
                    for(int y=0; y<table.getRowCount(); y++) {
                        result.addAll(getListOfProductFieldsInContainer(table.getTableCell(x, y)));
                    }
                }
            }
            else if( elements[i] instanceof ElementContainer ) {
                result.addAll(getListOfProductFieldsInContainer((ElementContainer)elements[i]));
            }
            else if( elements[i] instanceof StoreCustomElement ) {
                result.add(((StoreCustomElement)elements[i]).getProductField());
                // An options element also adds prefix+key, matching the entries
                // populateProductFields builds. A template with price and an options element keyed
                // Size gives [price, options, prefix+Size].
                if ("options".equals(((StoreCustomElement)elements[i]).getProductField())) {
                    result.add(Util.msg("store.options.field.prefix") + ((StoreCustomElement)elements[i]).getOptionKey());
                }
            }
        }
        return result;
    }

    /**
     * Dynamically adjust the product field list based on what actual fields were in the
     * product record.  Also adjusts list based on what fields are contained in the 
     * current template.
     */
    private void populateProductFields(StoreProduct product, Page layoutPage, CheckBoxList productFields, JPanel listPanel) {
        // Without a product or a page the panel is simply cleared.
        if( product == null || layoutPage == null ) {
            listPanel.removeAll();
            return;
        }
        
        com.yahoo.sitebuilder.elements.Element[] elements = layoutPage.getElements();
        int index = -1;
        // The template must contain a visible table; if none is found an IllegalArgumentException
        // is thrown.
        for( int i = 0; i < elements.length; i++ ) {
            if( elements[i].isVisible() && elements[i] instanceof TableElement ) {
                index = i;
                break;
            }
        }
        
        if( index == -1 ) {
            throw new IllegalArgumentException( "expected page to contain one table and no other elements" );
        }
        
        TableElement table = (TableElement)elements[index];
        ArrayList mandatoryFields = getListOfProductFieldsInContainer(layoutPage);
        
        DefaultListModel model = new DefaultListModel();
        String optionPrefix = Util.msg("store.options.field.prefix");
        // A list-valued field is expanded into one entry per option, for example prefix+Size and
        // prefix+Color; every other field appears under its own name.
        for( Iterator i = product.fieldNames(); i.hasNext(); ) {
            String fieldName = (String)i.next();
            Object value = product.getField(fieldName);
            //There is a special case for options.  Each option listed must be treated as a 
            //Separate field in the productFields.
            if(value instanceof ArrayList) {
                StoreProduct.Option[] options = product.getListOfOptions(fieldName);
                for(int j=0; j<options.length; j++) {
                    model.addElement(optionPrefix + options[j].getOptionName());
                }
            }
            else {
                model.addElement(fieldName);
            }
        }
        
        // Checked, enabled entries are saved before the model is replaced, so switching templates
        // keeps the user's choices. Disabled mandatory entries are left out because the new
        // template sets its own.
        ArrayList currentSelection = new ArrayList();
        if(productFields.isDisplayable()) {
            for(int i=0; i<productFields.getModel().getSize(); i++) {
                if(productFields.isChecked(i) && productFields.isEnabled(i)) {
                    currentSelection.add(productFields.getModel().getElementAt(i).toString());
                }
            }
        }
        productFields.setModel(model);
        
        // Three sources can check an entry: the template's mandatory fields, which are also
        // disabled, the selection taken just before the model changed, and the static lists from
        // earlier dialogs.
        for(int i=0; i<model.size(); i++) {
            //Check all mandatory fields in list.  These fields should be disabled
            //so that they can't be unchecked by the user.
            if(mandatoryFields.contains(model.getElementAt(i)) ) {
                productFields.setChecked(i, true);
                productFields.setEnabled(i, false);
            }
            
            //check the field if it was already checked
            if(currentSelection.contains(model.getElementAt(i))) {
                productFields.setChecked(i, true);
            }
            
            //check the field if it was checked in a previously processed template
            if( lastSelectedFields != null ) {
                for( int x = 0; x < lastSelectedFields.size(); x++ ) {
                    String fieldName = lastSelectedFields.get(x);
                    // An option entry matches an earlier choice by its key in lastOptionKeys; a
                    // plain field matches by name in lastSelectedFields.
                    if(model.getElementAt(i).toString().startsWith(optionPrefix)) {
                        String key = model.getElementAt(i).toString().substring(optionPrefix.length());
                        if(lastOptionKeys.get(x) != null && lastOptionKeys.get(x).equals(key)) {
                            productFields.setChecked(i, true);
                        }
                    }else {
                        if( lastSelectedFields.get(x) != null && lastSelectedFields.get(x).equals(model.getElementAt(i)) ) {
                            productFields.setChecked(i, true);
                        }
                    }
                }
            }
        }

        // Add a change listener that records which product fields the user has checked
        productFields.addChangeListener(changeListener);
            
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.BOTH;

        // The panel is cleared first so that repeated calls do not stack scroll panes.
        listPanel.removeAll();
        listPanel.add(new JScrollPane(productFields), c);
        listPanel.validate();
        listPanel.repaint();
    }
    
    /**
     * Rebuilds both static lists from scratch on every change, so they always hold just the
     * current checked, enabled entries.
     */
    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            // The list is fetched from components instead of being captured, because this listener
            // is a field initialised before the constructor runs.
            CheckBoxList list = (CheckBoxList)components.get("productFields");
            int count = 0;
            String optionPrefix = Util.msg("store.options.field.prefix");
            lastSelectedFields = new ArrayList<String>();
            lastOptionKeys  = new ArrayList<String>();
            for(int i = 0; i<list.getModel().getSize(); i++) {
                if(list.isEnabled(i) && list.isChecked(i)) {
                    //There is a special case for options.  Each option listed must be treated as a 
                    //Separate field in the productFields.
                    if(list.getModel().getElementAt(i).toString().startsWith(optionPrefix)) {
                        lastSelectedFields.add(optionPrefix);
                        lastOptionKeys.add(list.getModel().getElementAt(i).toString().substring(optionPrefix.length()));
                    }else {
                        lastSelectedFields.add(list.getModel().getElementAt(i).toString());
                        lastOptionKeys.add("");
                    }
                }
            }
        }
    };
}
