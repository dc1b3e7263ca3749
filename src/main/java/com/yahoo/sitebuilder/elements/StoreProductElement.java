package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.store.StoreCategory;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.store.StorePropertySetDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A StoreProductElement is a TableElement that contains store elements
 * that display information about a fixed product in your store, such as
 * description, price and buy button.
 */
public class StoreProductElement extends TableElement {
    private Thread loadThread;

    private String productId;

    /**
     * Leaves productId null and builds no cells.
     */
    public StoreProductElement() {
    }

    public StoreProductElement(String productId, Page template) {
        this(productId, template, null, null);
    }

    /**
     * The template's first visible TableElement is copied; a template without one throws
     * IllegalArgumentException. extraProductFields[i] pairs with optionKeys[i] by index, so
     * optionKeys must be at least as long. Layout runs synchronously on the event thread. Cell
     * merging and border removal are queued, so they happen after this constructor returns.
     */
    public StoreProductElement(final String productId, final Page template,
            final String[] extraProductFields, final String[] optionKeys) {
        Element[] elements = template.getElements();
        int index = -1;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isVisible() && elements[i] instanceof TableElement) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            throw new IllegalArgumentException("expected page to contain one table and no other elements");
        }
        TableElement table = (TableElement) elements[index];

        // create all of the table cells
        super.setDataFrom(table);
        // set the product ID information
        setProductId(productId);
        // add all of the relevant information fields to this product page
        Util.invokeAndWait(new Runnable() {
            public void run() {
                // Dummy peers are created before the sizing calls and removed at the end of this
                // block. The queued block repeats the pair because it runs later.
                Util.createDummyPeers(StoreProductElement.this);

                // add the additional tables
                if (extraProductFields != null && extraProductFields.length != 0) {
                    for (int i = 0; i < extraProductFields.length; i++) {
                        // A null entry adds no row.
                        addCustomStoreInformation(extraProductFields[i], optionKeys[i], template);
                    }
                }
                // make sure all of the table cells are the minimum required size
                validate();
                // The second validate lays the cells out again at the minimum size just applied.
                setSize(getMinimumSize());
                validate();
                for (int x = 0; x < getColumnCount(); x++) {
                    for (int y = 0; y < getRowCount(); y++) {
                        if (getTableCell(x, y) != null) {
                            // process all the custom store elements in each table cell
                            TableElement.TableCell cell = getTableCell(x, y);
                            Element[] elements = cell.getElements();
                            for (int i = 0; i < elements.length; i++) {
                                if (elements[i] instanceof StoreElement) {
                                    // Applies the template fonts. This can remove an element whose
                                    // product lacks the referenced field.
                                    processElement((StoreElement) elements[i], template);
                                }
                            }
                        }
                    }
                }

                Util.removeDummyPeers(StoreProductElement.this);

                // Set text positions and make sure everything is cool once
                // events are processed through EventQueue. Do all of the
                // operations in the same order as the non-delayed version
                // of these operations in the constructor.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Util.createDummyPeers(StoreProductElement.this);

                        validate();
                        // make sure all of the table cells are the minimum
                        // required size
                        setSize(getMinimumSize());
                        validate();

                        // select all cells before merging them
                        for (int x = 0; x < getColumnCount(); x++) {
                            for (int y = 0; y < getRowCount(); y++) {
                                if (getTableCell(x, y) != null) {
                                    TableElement.TableCell cell = getTableCell(x, y);
                                    cell.setSelected(true);
                                }
                            }
                        }
                        mergeSelectedCells();

                        setCellSpacing(0);
                        setBorderSize(0);
                        setCellBorderSize(0);

                        // resize the element if the table does not contain
                        // anything
                        setSize(getMinimumSize());
                        // A single cell holding only an empty TableText gets a fixed 200 by 100
                        // instead of its minimum size.
                        if (getRowCount() == 1 && getColumnCount() == 1) {
                            TableElement.TableCell cell = getTableCell(0, 0);
                            Element[] elements = cell.getElements();
                            if (elements.length == 1 && elements[0] instanceof TableText
                                    && ((TableText) elements[0]).getText().equals("")) {
                                setSize(200, 100);
                            }
                        }

                        validate();
                        Util.removeDummyPeers(StoreProductElement.this);
                    }
                });
            }
        });
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The ID is pushed into every StoreElement and nested product in the cells; nested products
     * recurse. Null cells and null element arrays are skipped.
     */
    public void setProductId(String productId) {
        this.productId = productId;
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableElement.TableCell cell = getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            // Pass the product ID on to the store elements
                            // and nested products in this table
                            if (elements[i] instanceof StoreElement) {
                                StoreElement storeElement = (StoreElement) elements[i];
                                storeElement.setProductId(productId);
                            } else if (elements[i] instanceof StoreProductElement) {
                                StoreProductElement product = (StoreProductElement) elements[i];
                                product.setProductId(productId);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * This brings up a dialog that allows a user to select a particular
     * product from your store.
     */
    public boolean showPropertiesDialog() {
        PropertySet propertySet = new ReflectivePropertySet(this, new String[] { "productId", "productField" });
        StoreProductElement product = (StoreProductElement) SwingUtilities.getAncestorOfClass(
                StoreProductElement.class, this);
        // The dialog starts from an enclosing product's ID, not this one's. It is null when there
        // is no enclosing product.
        String productId = product == null ? null : product.getProductId();
        // open the dialog
        return StorePropertySetDialog.show(Util.msg("store.product.dialog.title"), propertySet,
		"<table><row><cell>"
                        + "<table title=\""
                        + Util.msg("store.product.dialog.title")
                        + "\">"
                        + "<row><cell width=\"200\" height=\"200\">"
                        + "<productID id=\"productId\"/>"
                        + "</cell></row>"
                        + "</table>"
                        + "</cell><cell>"
                        + "<table title=\""
                        + Util.msg("preview")
                        + "\">"
                        + "<row><cell width=\"200\" height=\"200\">"
                        + "<previewPane fieldName=\"image\" emptyMsg=\"store.product.empty.text\"/>"
                        + "</cell></row></table></cell></row></table>", productId);
    }

    /**
     * Product ID "A12" yields "<!--$product A12$-->". A null ID yields "null".
     */
    protected String getTableMarker() {
        return "<!--$product " + getProductId() + "$-->";
    }

    /**
     * The creation of a product page is a lengthy procedure, so the user
     * is asked to confirm it first.
     */
    public boolean showInsertWarning() {
        // True only when OK is chosen; cancelling or closing the dialog returns false.
        return JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("store.product.insert.tag.warning"),
                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * The element created may have used the default font, color and
     * font size. Set the default font family, size and color.
     * 
     * @param element
     *            the element to process
     */
    private void processElement(Element element, Page template) {
        // set the font family, size and color for everything
        String fontFamily = template.getDefaultFontFamily();
        int fontSize = template.getDefaultFontSize();
        Color fontColor = template.getTextColor();
        // Template fonts are applied through TextAttributeSupport or StoreCustomElement, whichever
        // the element offers.
        if (element.supportsTextAttributes()) {
            ((TextAttributeSupport) element).setFontFamily(fontFamily);
            ((TextAttributeSupport) element).setFontSize(fontSize);
            ((TextAttributeSupport) element).setFontColor(fontColor);
        }
        if (element instanceof StoreCustomElement) {
            ((StoreCustomElement) element).setFontFamily(fontFamily);
            ((StoreCustomElement) element).setFontSize(fontSize);
            ((StoreCustomElement) element).setFontColor(fontColor);
            // make sure the image information is correct
            StoreCategory root = StoreManager.getInstance().getProducts();
            // With no store products loaded or an unknown product ID, only the fonts are applied.
            if (root != null) {
                StoreProduct product = root.getProductByID(((StoreCustomElement) element).getProductId());
                if (product != null) {
                    String productField = ((StoreCustomElement) element).getAddOnPropertySet().getProperty(
                            "productField");

                    // if the product does not contain the field being
                    // referenced, don't add the content of the field
                    if (product.getFieldType(productField) == null) {
                        // Don't publish the element when the product field is not found.
                        // For safety, remove the element from builder as well.
                        element.getParent().remove(element);
                        return;
                    }

                    if ("image".equals(product.getFieldType(productField))) {
                        // resize the image to fit in the text box.
                        // first of all, we have to get the size of the image
                        ImageAsset asset = (ImageAsset) product.getField(productField);
                        if (asset != null) {
                            try {
                                final Image image = asset.getImage();
                                final Element finalElement = element;
                                final Rectangle rec = element.getElementBounds();
                                // The image is shrunk around its center to a thumbnail that fits
                                // the element's current bounds. If loading throws IOException, the
                                // error is reported and the size is left unchanged.
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        finalElement.resizeFromCenter(Util.computeThumbnailSize(image.getWidth(null),
                                                image.getHeight(null), rec.width, rec.height));

                                    }
                                });
                            } catch (IOException ex) {
                                Util.reportException(ex);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Appends a label/value row. A 1x1 table gains a second column and reuses row 0. Any other
     * shape gets a new last row. The 50/50 widths are set only when a column is inserted.
     */
    private void addCustomStoreInformation(String label, StoreElement storeElement, Page template) {
        // there must be two columns in the table
        int column = getColumnCount();
        if (getColumnCount() < 2) {
            insertColumn(getColumnCount());
            setColumnWidth(0, 50);
            setColumnWidth(1, 50);
        }
        if (getRowCount() != 1 || column != 1) {
            insertRow(getRowCount());
        }
        final int row = getRowCount() - 1;
        // deselect the text field, if currently selected
        deselectAll();

        Util.invokeAndWait(new Runnable() {
            public void run() {
                // add some text to the text preceding the store element
                // and resize the preceding store element to fit the
                // text
                getTableCell(0, row).setText(label);
                Element[] elements = getTableCell(0, row).getElements();
                // the table must have one text element
                TextElement text = (TextElement) elements[0];
                processElement(text, template);
                // set the size of the text field as large as possible
                // and then shrink it to the optimum size.
                text.setSize(new Dimension(500, 1));
                text.invalidate();
                text.validate();

                // Column 0 only widens. At 80 wide, with a preferred width of 120 at 250, it
                // becomes 120.
                int width = Math.max(getColumnWidth(0), text.getPreferredElementWidth(250));
                setColumnWidth(0, width);
                text.validate();
                validate();
                // Pins the label's minimum size to the size just computed.
                elements[0].setMinimumSize(elements[0].getSize());
                validate();
            }
        });

        // add the store element
        getTableCell(1, row).add(storeElement);
        processElement(storeElement, template);
        // make sure the image information is correct
        StoreCategory root = StoreManager.getInstance().getProducts();
        if (root != null) {
            StoreProduct product = root.getProductByID(storeElement.getProductId());
            if (product != null) {
                // Only the String overload below calls this method, and it always passes a
                // StoreCustomElement.
                String productField = ((StoreCustomElement) storeElement).getAddOnPropertySet().getProperty(
                        "productField");
                // if the product field is not an image, size the text
                // so that it can be seen
                if (!"image".equals(product.getFieldType(productField))) {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            setTextSize(storeElement);
                        }
                    });
                }
            }
        }
    }

    /**
     * Size the specified store element to its natural size, only
     * constrained by the minimum width of 150. The procedure also takes
     * the parent's size into consideration
     * 
     * @param storeElement
     *            the store element to re-size
     */
    private void setTextSize(StoreElement storeElement) {
        // make the product page doesn't have the text go off the end of
        // the line regardless of how long it is and make it the largest
        // element so that it is easier to select
        storeElement.setSize(storeElement.getParent().getSize());
        validate();
        storeElement.setSize(storeElement.getParent().getSize());
        storeElement.validate();
        Dimension size = storeElement.getPreferredSize();
        size.width = Math.min(storeElement.getParent().getWidth(), Math.max(size.width, 150));
        size.height = Math.max(size.height, 17);
        storeElement.setSize(size);
        validate();
    }

    private void addCustomStoreInformation(String productField, String key, Page template) {
        // A null field adds no row.
        if (productField == null) {
            return;
        }
        // create the element
        StoreCustomElement element = new StoreCustomElement();
        element.setProductId(getProductId());
        element.setProductField(productField);
        element.setOptionKey(key);
        element.setDefaultLink();
        addCustomStoreInformation(StoreManager.getProductFieldLabel(productField), element, template);
    }

    public String getElementType() {
        return "Product";
    }

    /**
     * @see Element#setDataFrom
     */
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        // productId is copied only from another product; any other source leaves it unchanged.
        if (src instanceof StoreProductElement) {
            StoreProductElement element = (StoreProductElement) src;
            productId = element.getProductId();
        }
    }

    /**
     * Returns whether elements which support overlapping (as images and
     * text elements do) can be overlapped onto this element
     */
    public boolean isOverlappable() {
        return false;
    }

    public String getProductField() {
        return "image";
    }

    /**
     * Sets the font family of every text element in the table.
     */
    public void setFontFamily(String fontFamily) {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableElement.TableCell cell = getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i].supportsTextAttributes()) {
                                ((TextAttributeSupport) elements[i]).setFontFamily(fontFamily);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the font size of every text element in the table.
     */
    public void setFontSize(int fontSize) {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableElement.TableCell cell = getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i].supportsTextAttributes()) {
                                ((TextAttributeSupport) elements[i]).setFontSize(fontSize);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the font color of every text element in the table.
     */
    public void setFontColor(Color fontColor) {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableElement.TableCell cell = getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i].supportsTextAttributes()) {
                                ((TextAttributeSupport) elements[i]).setFontColor(fontColor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Update this element's view from the underlying store data.
     */
    public void updateData() {
        // Updates only StoreElements placed directly in the cells. Nested products are not visited
        // here.
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableElement.TableCell cell = getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i] instanceof StoreElement) {
                                // this will update a
                                // StoreCustomElement or a
                                // StoreOrderElement
                                ((StoreElement) elements[i]).updateData();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does this tableElement contain an element with the same product
     * field
     */
    private String containsSameProductField(TableElement table) {
        // Searches depth-first through cells and nested tables and returns the option key of the
        // first match. Returns null when nothing matches, which cannot be told apart from a match
        // whose option key is null.
        for (int x = 0; x < table.getColumnCount(); x++) {
            for (int y = 0; y < table.getRowCount(); y++) {
                TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i] instanceof StoreCustomElement
                                    && containsProductField((StoreCustomElement) elements[i])) {
                                return ((StoreCustomElement) elements[i]).getOptionKey();
                            }
                            if (elements[i] instanceof TableElement) {
                                String result = containsSameProductField((TableElement) elements[i]);
                                if (result != null) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does this tableElement contain an element with the same product
     * field
     */
    public String containsSameProductField(StoreProductElement product) {
        return containsSameProductField((TableElement) product);
    }

    public boolean containsProductField(StoreCustomElement e) {
        return containsProductField(this, e);
    }

    /**
     * Only another StoreCustomElement with field "options" and an equal option key counts as a
     * duplicate. A match on any other field returns false at once. Non-container components and a
     * null field also return false.
     */
    public boolean containsProductField(Component c, StoreCustomElement newElement) {
        if (newElement.getProductField() == null) {
            return false;
        }
        if (!(c instanceof Container)) {
            return false;
        }
        if (c instanceof StoreCustomElement) {
            StoreCustomElement element = (StoreCustomElement) c;
            if (c != newElement && newElement.getProductField().equals(element.getProductField())) {
                if (newElement.getProductField().equals("options")) {
                    if (element.getOptionKey().equals(newElement.getOptionKey())) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        if (c instanceof TableElement) {
            TableElement table = (TableElement) c;
            for (int x = 0; x < table.getColumnCount(); x++) {
                for (int y = 0; y < table.getRowCount(); y++) {
                    TableElement.TableCell cell = table.getTableCell(x, y);
                    if (cell != null) {
                        Element[] elements = cell.getElements();
                        if (elements != null) {
                            for (int i = 0; i < elements.length; i++) {
                                if (containsProductField(elements[i], newElement)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

}
