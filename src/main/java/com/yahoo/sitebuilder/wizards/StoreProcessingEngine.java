/*
 * Builds a store page from wizard output. publish imports the given HTML into the inherited page,
 * turns it into a template variant and finds the table cell that holds an element named
 * store_products. It then loads a separate product layout page through getLayoutTemplate. It fills
 * that cell with a grid of StoreProductElement objects, one per store.product.N.productId
 * property, spaced by the rows, columns, columnSpacing and rowSpacing values read through getInt.
 * Component edits such as adding products are wrapped in Util.invokeAndWait runnables, and the
 * finished page is handed to the application frame with SwingUtilities.invokeLater.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.templates.TemplateVariantCreator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * <p>This class does the work of putting together all the pieces of a store page
 * that have to be generated dynamically.</p>
 */
class StoreProcessingEngine extends ProcessingEngine {
    public StoreProcessingEngine(String templateKey,
        URL wizardPropertiesURL,
        Properties properties) throws IOException {
        super(templateKey, wizardPropertiesURL, properties, false);
    }
    /**
     * Returns the layout template page.
     *
     * @return Page
     */
    public Page getLayoutTemplate() {
        Page layoutPage = null;
        try {
            // Reads the productTemplate property, loads that resource and imports it with the
            // active site's local folder as the base URL. The reader is closed even when import
            // fails. An IOException is reported and yields null, which makes publish stop without
            // adding a page.
            String productTemplate = properties.getProperty("productTemplate");
            //  Load the product template html file into layoutPage
            InputStreamReader in = new InputStreamReader(Util.loadURL(
                productTemplate));
            try {
                layoutPage = Importer.process(ImportContext.createLocalContext(),
                    "", in, Util.fileToURL(ApplicationFrame.getInstance().
                    getActiveSite().
                    getLocalPath()), true, false, false, dialogParent);
            } finally {
                in.close();
            }
            return layoutPage;
        } catch (IOException ex) {
            Util.reportException(ex);
        }
        return null;
    }
    /**
     * Find the bounding box of a set of elements
     * @param elements the elements
     * @return the bounding box
     */
    public Rectangle getBounds(Element[] elements) {
        // Accumulates the smallest left/top edge and the largest right/bottom edge over all
        // elements. Because the maxima start at 0, an element at x -10 with width 5 still
        // stretches the box to x 0, giving width 10. An empty array gives a rectangle at
        // Integer.MAX_VALUE with width and height of -Integer.MAX_VALUE.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < elements.length; i++) {
            minX = Math.min(minX, elements[i].getX());

            maxX = Math.max(maxX, elements[i].getX() + elements[i].getWidth());

            minY = Math.min(minY, elements[i].getY());

            maxY = Math.max(maxY, elements[i].getY() + elements[i].getHeight());
        }
        return new Rectangle(minX, minY, (maxX - minX), (maxY - minY));
    }
    /**
     * Retrieve an integer property
     * @param key the key
     * @param defaultValue the default value if not found
     * @return the value
     */
    private int getInt(String key, int defaultValue) {
        try {
            // A missing key makes parseInt see null and throw NumberFormatException, as does
            // non-numeric text, so both fall back to defaultValue. Negative numbers are clamped to
            // 0; for example "-4" gives 0, which publish then lifts to 1 for rows and columns.
            return Math.max(Integer.parseInt(properties.getProperty(key)), 0);

        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }
    public void publish(final URL html) throws IOException {
        //  Import the html
        try {
            InputStreamReader in = new InputStreamReader(html.openConnection().getInputStream());
            try {
                page = Importer.process(ImportContext.createLocalContext(), "",
                    in,
                    Util.fileToURL(ApplicationFrame.getInstance().getActiveSite().
                    getLocalPath()), true, false, false, dialogParent);
            } finally {
                in.close();
            }
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    page = TemplateVariantCreator.createVariant(page,
                        7);

                    page.setTemplateKey(templateKey);
                }
            });
        } catch (IOException ex) {
            Util.reportException(ex);
            return;
        };
        // The imported page is made at least 3000 pixels tall and keeps its width; a taller page
        // keeps its height.
        page.setSize(page.getWidth(), Math.max(page.getHeight(), 3000));
        Util.createDummyPeers(page);
        //  Now load the product page template file
        Page layoutPage = getLayoutTemplate();
        // Without a layout template there is nothing to build products from, so the imported page
        // is dropped and never added to the frame.
        if (layoutPage == null)
            return;
        Rectangle bounds = new Rectangle();
        //  Find the table
        TableElement table = null;
        int index = -1;
        Element[] layoutElements = layoutPage.getElements();
        // Only the first visible TableElement is used; its width later spaces out empty grid
        // slots. Hidden tables are skipped, and other elements on the layout page do not trigger
        // the exception below.
        for (int i = 0; i < layoutElements.length; i++) {
            if (layoutElements[i].isVisible() &&
                layoutElements[i] instanceof TableElement) {
                index = i;
                break;
            }
        }
        // A missing table throws an unchecked exception out of publish instead of being reported
        // like the I/O failures.
        if (index == -1)
            throw new IllegalArgumentException(
                "expected page to contain one table and no other elements");
        table = (TableElement) layoutElements[index];
        bounds = table.getBounds();
        // getInt never returns a negative, so these checks turn 0, or a clamped negative, into a
        // single row or column.
        int rows = getInt("rows", 1);
        if (rows == 0)
            rows = 1;
        int columns = getInt("columns", 1);
        if (columns == 0)
            columns = 1;
        int hgap = getInt("columnSpacing", 15);
        int vgap = getInt("rowSpacing", 15);
        // The search runs over the imported page. The products go into the cell that contains the
        // named element, not into that element itself.
        TableElement.TableCell placeholder = findProductPlaceholder(page);
        if (placeholder == null)
            throw new IllegalArgumentException(
                "expected page to contain an element named store_products");
        final TableElement.TableCell thePlaceholder = placeholder;
        Util.invokeAndWait(new Runnable() {
            public void run() {
                // The cell's existing text is cleared before any products are added into it.
                thePlaceholder.setText("");
            }
        });
        Insets insets = placeholder.getInsets();

        // Layout starts at the cell's top-left inset. nextY advances once per row by the tallest
        // product in that row plus rowSpacing.
        int nextY = insets.top;
        String prefix = "store.product.";
        // StoreProductElements are created against layoutPage, so copying the page's default font
        // and text colour onto it makes the products match the surrounding page.
        layoutPage.setDefaultFontFamily(page.getDefaultFontFamily());
        layoutPage.setDefaultFontSize(page.getDefaultFontSize());
        layoutPage.setTextColor(page.getTextColor());
        for (int row = 0; row < rows; row++) {
            int nextX = insets.left;
            int maxHeight = 0;
            for (int col = 0; col < columns; col++) {
                // Slots are numbered row-major from 1. With 3 columns, row 1 column 0 is
                // store.product.4, the same numbering StoreWizardDialog uses when it writes these
                // properties.
                final String productName = prefix +
                    (row * columns + col + 1);
                if (properties.getProperty(productName + ".productId") != null) {
                    final StoreProductElement element = new
                        StoreProductElement(properties.getProperty(productName +
                        ".productId"), layoutPage);

                    element.setName(productName);
                    final int finalNextX = nextX;
                    final int finalNextY = nextY;

                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            element.setSelected(false);
                            placeholder.add(element);
                            element.validate();
                            // Each product is sized to its minimum size and placed at the running
                            // position. Element locations in the placeholder and the page are
                            // recomputed after every insertion.
                            element.setSize(element.getMinimumSize());
                            element.setLocation(finalNextX, finalNextY);
                            placeholder.validateElementLocations();
                            placeholder.validate();
                            page.validateElementLocations();
                        }
                    });

                    // The minimum size, read after the runnable has finished, drives both the row
                    // height and the horizontal step.
                    maxHeight = Math.max(maxHeight,
                        element.getMinimumSize().height);
                    nextX += element.getMinimumSize().width + hgap;
                } else {
                    // A slot with no productId leaves a gap as wide as the layout table plus
                    // columnSpacing, so the following slots do not shift left into it.
                    nextX += (bounds.width + hgap);
                }
            }
            // A row with no products has maxHeight 0, so the next row starts only rowSpacing
            // lower.
            nextY += (maxHeight + vgap);
            placeholder.validateElementLocations();
            placeholder.revalidate();
            page.validateElementLocations();
        }
        final Element[] elements = page.getElements();
        Util.invokeAndWait(new Runnable() {
            public void run() {
                // Runs the inherited element processing over the page's top-level elements. Client
                // properties are then stripped before the page is marked modified and added to the
                // frame.
                processListOfElements(elements);
            }
        });

        removeClientProperties(page);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                page.setModified(true);
                ApplicationFrame.getInstance().addPage(page);
            }
        });

    }
    /**
     * Depth-first search over the component tree. Each child's descendants are searched before the
     * child itself is checked, and the first match returns the parent of the element named
     * store_products. That parent must be a TableElement.TableCell, or the cast throws
     * ClassCastException; null means no such element exists.
     */
    protected TableElement.TableCell findProductPlaceholder(Container parent) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (c instanceof Container) {
                TableElement.TableCell result = findProductPlaceholder((Container) c);
                if (result != null)
                    return result;
            }
            if (c instanceof com.yahoo.sitebuilder.elements.Element) {
                Element element =
                    (com.yahoo.sitebuilder.elements.Element) c;
                if ("store_products".equals(element.getName()))
                    return (TableElement.TableCell) c.getParent();
            }
        }
        return null;
    }
}
