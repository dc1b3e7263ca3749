package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.store.StorePropertySetDialog;

import java.awt.Component;
import java.io.IOException;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
   StoreElement is the AddOnElement subclass that is placed inside a
   StoreProductElement and takes its product ID from it.
 */
public class StoreElement extends AddOnElement
{
    /**
       Create a new StoreElement object with the designated add-on URL.
       @param url The add-on URL
     */
    public StoreElement(String url)
    {
        super(url);
    }
    
    /**
       Create a new StoreElement object with the designated add-on URL and
       properties.
       @param url The add-on URL
       @param properties Map containing the add-on properties
     */
    public StoreElement(String url, Map<String,String> properties)
    {
        super(url, properties);
    }
    
    /**
       This is called when the element is initially inserted.  It needs to be
       inside a store product element, since the product ID must be set.
     */
    public void initialInsert()
    {
        // The enclosing product is found from the active container itself, from the ancestors of a
        // table cell, or else from the ancestors of this element's parent.
        ElementContainer ec = getWindow().getActiveElementContainer();
        StoreProductElement pe = null;
        if ( ec instanceof StoreProductElement )
            pe = (StoreProductElement) ec;
        else if ( ec instanceof TableElement.TableCell )
        {
            pe = (StoreProductElement) SwingUtilities
                .getAncestorOfClass(StoreProductElement.class, (Component) ec);
        }
        else
        {
            pe = (StoreProductElement) SwingUtilities
                .getAncestorOfClass(StoreProductElement.class, getParent());
        }
        // The assert runs only with assertions enabled. Without an enclosing product the insert
        // does nothing, and super.initialInsert is skipped.
        assert(pe != null) : "Must insert a store tag into a store product";
        if ( pe != null )
        {
            setProductId(pe.getProductId());
            super.initialInsert();
        }
    }

    /**
     * Returns the product ID.
     */
    public String getProductId()
    {
        return getAddOnPropertySet().getProperty("productId");
    }

    /**
       This sets the product id for this StoreElement.  It calls updateData()
       before returning.
       @param productId The new product id.
     */
    public void setProductId(String productId)
    {
        getAddOnPropertySet().setProperty("productId", productId);
        updateData();    
    }    
    
    /**
       Shows the properties dialog described by the add-on's Dialog section,
       using the product ID of the enclosing store product element.
     */
    public boolean showPropertiesDialog()
    {
        String dialog;
        try
        {
            dialog = this.getAddOnFileSection("Dialog");
            StoreProductElement pe = (StoreProductElement) SwingUtilities
                .getAncestorOfClass(StoreProductElement.class, this);
            // The product ID is refreshed from the enclosing product each time, so an element
            // moved into another product picks up that product's ID.
            if ( pe != null )
                getAddOnPropertySet().setProperty("productId",pe.getProductId());
            boolean show = StorePropertySetDialog.show(
                    getDisplayName().replace('\n', ' '), getCompositePropertySet(),
                    dialog, getProductId());
            if ( ! show )
                return false;
            return updateData();
        }
        catch ( IOException e )
        {
            Util.reportException(e);
            return false;
        }
    }  
    
    /**
       Creates a link for the given URL, resolving it against the assets of
       the active site when possible.  Returns null for an empty URL.
     */
    protected Link createLink(String linkURL, String frame)
    {
        // A null or empty URL yields no link.
        if((linkURL == null)||(linkURL.equals("")))
            return null;
        
        // Anything not starting with "<" or "/" gets a leading slash, so "shop/item.html" becomes
        // "/shop/item.html" before the asset lookup.
        if( (!linkURL.startsWith("<")) && (!linkURL.startsWith("/")) )
                linkURL = "/" + linkURL;

        if(ApplicationFrame.getInstance().getActiveSite() == null)
            return new Link(Importer.createHREF(null, linkURL), frame);
        else
        {
            Asset asset = ApplicationFrame.getInstance().getActiveSite()
                    .getAsset(linkURL);

            // A URL that matches no asset of the active site falls back to an HREF built by
            // Importer, the same as when no site is open.
            if(asset != null)
                return new Link(asset.getHREF(), frame);
            else
                return new Link(Importer.createHREF(null, linkURL), frame);
        }
    }

    /**
       Called to force an update to the content of the element.  This method
       does nothing and always returns true.
     */
    public boolean updateData(boolean rawUpdateSize)
    {
        return true;
    }
}
