package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the product catalog of the active site's store, read from the catalog the store import
 * downloads to Site.AUTO_PATH/catalog.xml (from @store:/&lt;store id&gt;/catalog.xml). The catalog
 * is XML; its root element is the top category:
 * <pre>
 * &lt;catalog name="My Store" timestamp="20240501103000"&gt;
 *   &lt;field name="image" type="image"/&gt;
 *   &lt;category name="Books"&gt;
 *     &lt;product id="b1" name="A Book"&gt;
 *       &lt;value name="price"&gt;12.00&lt;/value&gt;
 *       &lt;value name="image"&gt;http://images.example.com/b1.gif&lt;/value&gt;
 *       &lt;value name="options"&gt;
 *         &lt;option name="Cover"&gt;&lt;choice&gt;Paper&lt;/choice&gt;&lt;choice&gt;Cloth&lt;/choice&gt;&lt;/option&gt;
 *         &lt;monogram name="Initials"/&gt;
 *         &lt;inscription name="Dedication" label="Dedication" length="30"/&gt;
 *       &lt;/value&gt;
 *     &lt;/product&gt;
 *   &lt;/category&gt;
 * &lt;/catalog&gt;
 * </pre>
 * A category holds field, category and product elements. A field element gives the type of a
 * field (a StoreCategory type such as "image") for the products of its category and of the
 * sub-categories that declare no fields; other fields are "text". The value of an image field is
 * the picture's URL. A value holding option elements is the product's option list, named
 * "options". The timestamp changes with each export and sorts in time order as a string.
 */
public class StoreManager {
    /** Where the catalog lies in the site. */
    public static final String CATALOG_PATH = Site.AUTO_PATH + "/catalog.xml";
    private static final String TEXT_TYPE = "text";
    private static final StoreManager instance = new StoreManager();
    private volatile StoreCategory products;
    /** The site the products were read from. */
    private volatile Site site;
    private volatile String timeStamp;

    public static StoreManager getInstance() {
        return instance;
    }

    private static File getCatalogFile(Site site) {
        return new File(site.getLocalPath(), Util.changestr("/", CATALOG_PATH, File.separator));
    }

    /**
     * True when the active site holds a downloaded catalog.
     */
    public boolean isRawStoreCatalogExists() {
        Site active = ApplicationFrame.getInstance().getActiveSite();
        return active != null && getCatalogFile(active).exists();
    }

    /**
     * True when the active site's catalog has been read, so getProducts returns at once.
     */
    public boolean isCatalogLoaded() {
        return products != null && site == ApplicationFrame.getInstance().getActiveSite();
    }

    /**
     * The top category of the active site's catalog, read first if needed; null when there is no
     * readable catalog.
     */
    public synchronized StoreCategory getProducts() {
        if( !isCatalogLoaded() && isRawStoreCatalogExists() ) reloadCatalog(false);
        return isCatalogLoaded() ? products : null;
    }

    public StoreCategory getProducts(boolean reload) {
        if( reload ) reloadCatalog(false);
        return getProducts();
    }

    /**
     * Like getProducts, but when the site has no catalog the user is asked to import one if
     * offerImport is set, and this waits for the import. When no import is made, onAbort runs
     * and null is returned. Must not run on the event thread.
     */
    public StoreCategory getProducts(Runnable onAbort, boolean offerImport) {
        if( isRawStoreCatalogExists() ) return getProducts();
        if( !offerImport || JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("store.catalog.missing"),
                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION ) {
            onAbort.run();
            return null;
        }
        final CountDownLatch done = new CountDownLatch(1);
        Runnable finished = new Runnable() {
            public void run() {
                done.countDown();
            }
        };
        ((ImportStoreAction)Util.getAction(ApplicationFrame.getInstance(), "importCatalog")).importStore(finished, finished);
        try {
            done.await();
        } catch( InterruptedException e ) {
            return null;
        }
        StoreCategory result = getProducts();
        if( result == null ) onAbort.run();
        return result;
    }

    /**
     * Reads the active site's catalog again. Returns false if it cannot be read; report shows
     * the error to the user.
     */
    public boolean reloadCatalog(boolean report) {
        Exception error;
        synchronized( this ) {
            products = null;
            timeStamp = null;
            site = ApplicationFrame.getInstance().getActiveSite();
            try {
                Element catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getCatalogFile(site)).getDocumentElement();
                timeStamp = catalog.getAttribute("timestamp");
                products = parseCategory(catalog, null);
                return true;
            } catch( Exception e ) {
                error = e;
            }
        }
        if( report ) Util.reportException(error);
        return false;
    }

    private static StoreCategory parseCategory(Element element, StoreCategory parent) {
        StoreCategory category = new StoreCategory(element.getAttribute("name"));
        boolean ownFields = false;
        for( Node n = element.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if( n.getNodeName().equals("field") ) {
                category.setField(((Element)n).getAttribute("name"), ((Element)n).getAttribute("type"));
                ownFields = true;
            }
        }
        if( !ownFields && parent != null ) parent.copyFields(category);
        for( Node n = element.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if( n.getNodeName().equals("category") ) category.add(parseCategory((Element)n, category));
            else if( n.getNodeName().equals("product") ) category.add(parseProduct((Element)n, category));
        }
        return category;
    }

    private static StoreProduct parseProduct(Element element, StoreCategory category) {
        StoreProduct product = new StoreProduct(element.getAttribute("id"), element.getAttribute("name"));
        for( Node n = element.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if( !n.getNodeName().equals("value") ) continue;
            Element value = (Element)n;
            String field = value.getAttribute("name");
            if( category.getField(field) == null ) category.setField(field, TEXT_TYPE);
            ArrayList options = new ArrayList();
            for( Node o = value.getFirstChild(); o != null; o = o.getNextSibling() ) {
                if( !(o instanceof Element) ) continue;
                Element option = (Element)o;
                String name = option.getAttribute("name");
                if( o.getNodeName().equals("monogram") ) {
                    options.add(new StoreProduct.Monogram(name));
                } else if( o.getNodeName().equals("inscription") ) {
                    options.add(new StoreProduct.Inscription(name, option.getAttribute("label"), Integer.parseInt(option.getAttribute("length"))));
                } else {
                    NodeList choices = option.getElementsByTagName("choice");
                    String[] values = new String[choices.getLength()];
                    for( int i = 0; i < values.length; i++ ) values[i] = choices.item(i).getTextContent();
                    options.add(new StoreProduct.Option(name, values));
                }
            }
            product.setField(field, options.isEmpty() ? (Object)value.getTextContent() : options);
        }
        return product;
    }

    /**
     * The time stamp of the loaded catalog, or null.
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * When the active site's catalog was downloaded, for display.
     */
    public String getLastCatalogUpdateTime() {
        File file = getCatalogFile(ApplicationFrame.getInstance().getActiveSite());
        return DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
    }

    /**
     * The id of the store the catalog was imported from, "" if none.
     */
    public String getStoreID() {
        return Preferences.get(Preferences.KEY_SITE_STORE);
    }

    /**
     * The web site of the store the catalog was imported from, "" if none.
     */
    public String getStoreWebSite() {
        return Preferences.get(Preferences.KEY_SITE_STORE_WEBSITE);
    }

    /**
     * Deletes the active site's catalog and forgets the products read from it.
     */
    public synchronized void deleteStoreCatalog() {
        Site active = ApplicationFrame.getInstance().getActiveSite();
        getCatalogFile(active).delete();
        Asset asset = active.getAsset(CATALOG_PATH);
        if( asset instanceof RelativePathAsset ) active.removeAsset((RelativePathAsset)asset);
        products = null;
        timeStamp = null;
    }

    public static void showNoCategoryWarning() {
        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.no.category"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The picture URL of an image field's catalog value, or null if it has none.
     */
    public static String parseImageLink(String rawField) {
        if( rawField == null || rawField.trim().length() == 0 ) return null;
        return rawField.trim();
    }

    /**
     * The label shown beside a product field: message store.field.&lt;field&gt;, else the field name.
     */
    public static String getProductFieldLabel(String field) {
        String label = Util.optMsg("store.field." + field);
        return label != null ? label : field;
    }
}
