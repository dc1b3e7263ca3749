package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for one product of the store catalog, a leaf under its StoreCategory. Field values
 * are kept in catalog order: a String for a plain field, an ArrayList of Option for an options
 * field. Field types come from the enclosing category.
 */
public class StoreProduct extends DefaultMutableTreeNode {
    private String id;
    private String name;
    private LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();

    public StoreProduct(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String toString() {
        return name;
    }

    void setField(String field, Object value) {
        fields.put(field, value);
    }

    /**
     * The field names in catalog order.
     */
    public Iterator fieldNames() {
        return fields.keySet().iterator();
    }

    /**
     * The value as read from the catalog, or null if the product lacks the field.
     */
    public Object getRawField(String field) {
        return fields.get(field);
    }

    /**
     * The type string the category gives the field, or null if the product lacks the field.
     */
    public String getFieldType(String field) {
        if( !fields.containsKey(field) ) return null;
        return (String)((StoreCategory)getParent()).getField(field);
    }

    /**
     * The field's value. An image field gives the downloaded picture under Site.STORE_IMAGE_PATH
     * of the active site, or null while it is not there.
     */
    public Object getField(String field) {
        Object value = fields.get(field);
        if( !StoreCategory.IMAGE_TYPE.equals(getFieldType(field)) ) return value;
        String url = StoreManager.parseImageLink((String)value);
        Site site = ApplicationFrame.getInstance().getActiveSite();
        if( url == null || site == null ) return null;
        Asset asset = site.getAsset(Site.STORE_IMAGE_PATH + "/" + url.substring(url.lastIndexOf('/') + 1));
        return asset instanceof ImageAsset ? asset : null;
    }

    public Option[] getListOfOptions(String field) {
        ArrayList options = (ArrayList)fields.get(field);
        return (Option[])options.toArray(new Option[options.size()]);
    }

    /**
     * The option named key of an options field, or null if there is none.
     */
    public Option getOption(String field, String key) {
        Object options = fields.get(field);
        if( !(options instanceof ArrayList) ) return null;
        for( Iterator i = ((ArrayList)options).iterator(); i.hasNext(); ) {
            Option option = (Option)i.next();
            if( option.getOptionName().equals(key) ) return option;
        }
        return null;
    }

    /**
     * A choice the shopper makes when ordering, offered as a list of values.
     */
    public static class Option {
        private String optionName;
        private String[] values;

        public Option(String optionName, String[] values) {
            this.optionName = optionName;
            this.values = values;
        }

        public String getOptionName() {
            return optionName;
        }

        public String[] getValues() {
            return values;
        }
    }

    /**
     * An option the shopper fills in with three initials.
     */
    public static class Monogram extends Option {
        public Monogram(String optionName) {
            super(optionName, null);
        }
    }

    /**
     * An option the shopper fills in with a text of at most getLength characters.
     */
    public static class Inscription extends Option {
        private String label;
        private int length;

        public Inscription(String optionName, String label, int length) {
            super(optionName, null);
            this.label = label;
            this.length = length;
        }

        public String getLabel() {
            return label;
        }

        public int getLength() {
            return length;
        }
    }
}
