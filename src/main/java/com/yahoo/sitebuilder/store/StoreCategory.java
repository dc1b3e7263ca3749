package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node for a store category. Its children are subcategories and products, and fields maps
 * field names to type strings such as IMAGE_TYPE.
 */
public class StoreCategory extends DefaultMutableTreeNode {
    public static final String IMAGE_TYPE = "image";
    public static final String FILE_TYPE = "file";
    public static final String YES_NO_TYPE = "yes-no";
    public static final String ORDERABLE_TYPE = "orderable";
    public static final String NUMBERS_TYPE = "numbers";
    public static final String NUMBER_TYPE = "number";
    public static final String POSITIVE_INTEGER_TYPE = "positive-integer";
    private String name;
    private HashMap<String, Object> fields = new HashMap<String, Object>();
    
    public StoreCategory(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    public String toString() {
        return getName();
    }

    /**
     * Keeps children ordered: subcategories first, sorted by name, then other nodes sorted by
     * toString. String.compareTo makes this case-sensitive, and a new node goes after any with an
     * equal name. Example: with children [Books, Toys, apple], where Books and Toys are
     * categories, adding category Games puts it at index 1.
     */
    public synchronized void add( MutableTreeNode newChild ) {
        if( getChildCount() == 0 ) {
            super.add(newChild);
            return;
        }
        if( newChild instanceof StoreCategory ) {
            for( int i = 0; i < getChildCount(); i++ ) {
                if( !(getChildAt(i) instanceof StoreCategory) ) {
                    insert(newChild, i);
                    return;
                }
                if( getChildAt(i).toString().compareTo(newChild.toString()) > 0 ) {
                    insert(newChild, i);
                    return;
                }
            }
            super.add(newChild);
        }
        for( int i = 0; i < getChildCount(); i++ ) {
            // Categories are skipped so non-category nodes always land after them.
            if( getChildAt(i) instanceof StoreCategory ) continue;
            if( getChildAt(i).toString().compareTo(newChild.toString()) > 0 ) {
                insert(newChild, i);
                return;
            }
        }
        super.add(newChild);
    }
    
    /*
    
     * Returns the child node that corresponds to the specified name.  This is primairly used
     * by getProductByPath to find the appropriate child category or product.
     */
    private synchronized TreeNode getChildByName(String name) {
        if( name == null ) return null;
        for( int i = 0; i < getChildCount(); i++ ) {
            TreeNode treeNode = getChildAt(i);
            String treeNodeStr = "" ;
            //Product id is used in getProductByPath instead of the display name.  If the current treeNode 
            //is a store product, then use the products id instead.
            if( treeNode instanceof StoreProduct ) {
                StoreProduct product = (StoreProduct)treeNode;
                treeNodeStr = product.getID();
            }else {
                treeNodeStr = treeNode.toString();
            }
            if( treeNodeStr.equals(name) ) return treeNode;
        }
        return null;
    }
    
    public synchronized StoreCategory getCategoryByName(String categoryName) {
        if( categoryName == null ) return null;
        // This message-defined name stands for this category itself. Only direct children are
        // searched.
        if( categoryName.equals(Util.msg("store.default.table.raw")) ) return this;
        for( int i = 0; i < getChildCount(); i++ ) {
            TreeNode treeNode = getChildAt(i);
            if( !(treeNode instanceof StoreCategory) ) continue;
            if( categoryName.equals(((StoreCategory)treeNode).getName()) ) return (StoreCategory)treeNode;
        }
        //If we haven't found the category, return null
        return null;
    }
    
    /*
    
     * Finds all image fields in the products stored by the category.
     */
    public synchronized String[] getAllImages() {
        // Image field names come from this category's own fields and apply to its direct products;
        // subcategories use their own fields. Duplicate links are kept and null links skipped.
        Iterator it = fields.entrySet().iterator();
        ArrayList imageFields = new ArrayList();
        //loop through all fields and find out which fields are images.
        //Image fields have a value of "image"
        while( it.hasNext() ) {
            Map.Entry entry = (Map.Entry)it.next();
            Object value = entry.getValue();
            if( value != null && value.toString().equals(IMAGE_TYPE) ) {
                imageFields.add((String)entry.getKey());
            }
        }
        ArrayList result = new ArrayList();
        //recursively start listing all images used by products within
        //the current category
        for( int i = 0; i < getChildCount(); i++ ) {
            TreeNode child = getChildAt(i);
            if( child instanceof StoreCategory ) {
                String[] childImages = ((StoreCategory)child).getAllImages();
                result.addAll(Arrays.asList(childImages));
            }else if( child instanceof StoreProduct ) {
                for( int j = 0; j < imageFields.size(); j++ ) {
                    String urlLink = StoreManager.parseImageLink((String)((StoreProduct)child).getRawField((String)imageFields.get(j)));
                    if( urlLink != null )
                        result.add(urlLink);
                }
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }
    
    public synchronized StoreProduct getProductByID(String productID) {
        if( productID == null || productID.trim().length() == 0 ) return null;
        // depthFirstEnumeration is postorder and includes this node; the first product with the ID
        // wins. A null or blank ID returns null.
        for( Enumeration e = depthFirstEnumeration(); e.hasMoreElements(); ) {
            Object node = e.nextElement();
            if( !(node instanceof StoreProduct) ) continue;
            StoreProduct result = (StoreProduct)node;
            if( result.getID().equals(productID) ) return result;
        }
        return null;
    }
    
    /*
    
     * Returns the product represented by the given path.  In this case, the products must be 
     * specified with the product Id.
     */
    public synchronized StoreProduct getProductByPath(String path) {
        // The path must be non-null, and its first character is skipped unchecked. Example:
        // "/Books/123" finds category Books among direct children, then "/123" finds product ID
        // 123 there.
        StoreCategory current = this;
        int index = path.indexOf("/", 1);
        if( index == -1 ) {
            String name = path.substring(1);
            TreeNode node = getChildByName(name);
            if( node instanceof StoreProduct ) return (StoreProduct)node;
            return null;
        }
        String name = path.substring(1, index);
        StoreCategory category = current.getCategoryByName(name);
        if( category == null ) return null;
        return category.getProductByPath(path.substring(index));
    }

    public void setField(String key, Object value) {
        fields.put(key, value);
    }
    
    public Object getField(String key) {
        return fields.get(key);
    }

    void copyFields(StoreCategory category) {
        // Shares this map rather than copying it, so later setField calls on either category are
        // seen by both.
        category.fields = fields;
    }

    // Two nodes are equal when their display names match
    public boolean equals(Object o) {
        // Compares against any object's toString, so a category can equal a non-category such as a
        // String with the same text.
        if(o != null)
            return this.toString().equals(o.toString());
        return false;
    }
}
