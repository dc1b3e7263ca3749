/*
 * Fills a StoreCustomElement from one field of a store product, chosen by the element's
 * "productField" add-on property, and rebuilds it according to the runtime type of that field's
 * value. A String gives a text element, an ImageAsset a picture, and an ArrayList option form
 * controls. Any other value, or a null product, gives the empty placeholder. Property writes
 * happen on the calling thread under the element's monitor. Swing changes run on the event thread.
 * The ArrayList branch is queued with invokeLater rather than waited for, so run can return before
 * its controls are built. StoreCustomElement.updateData calls run directly, either on its own
 * thread or on a background "ProductLoader" thread.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.MutableTypePropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.store.StoreProduct;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

class LoadStoreRunnable implements Runnable {
    /**
     * Property key for the text or image path the element previews.
     * StoreCustomElement.setEmptyAddOnProperties resets it to an empty string.
     */
    static final String PREVIEW_TEXT = "previewText";

    final String body;
    final StoreCustomElement element;
    private final MutableTypePropertySet propertySet;
    StoreProduct product;
    /**
     * The caller's request to resize the element to its new content. For images it is narrowed
     * further in run.
     */
    private final boolean rawUpdateSize;

    public LoadStoreRunnable(StoreCustomElement element, StoreProduct product, boolean rawUpdateSize, MutableTypePropertySet propertySet, final String body) {
        this.element = element;
        this.rawUpdateSize = rawUpdateSize;
        this.propertySet = propertySet;
        this.body = body;
        this.product = product;
    }

    public void run() {    
        // Kept in a local because the image branch may turn it off when the picture has not
        // changed.
        boolean updateSize = rawUpdateSize;
        if (product!= null) {
            final Object fieldValue = product.getField(element.getAddOnPropertySet().getProperty("productField"));
            if (fieldValue instanceof String) {
                // Locks the same monitor as StoreCustomElement's synchronized publish and
                // setEmptyAddOnProperties, so those never see this group of properties half
                // written.
                synchronized (element) {    
                    element.setOverlappable(true);
                    propertySet.setProperty(PREVIEW_TEXT, product.getField(element.getAddOnPropertySet().getProperty("productField")).toString());
                    propertySet.setProperty("publish.local", String.valueOf(true));
                    propertySet.setProperty("object.class", "string");
                }
            
                // invokeAndWait runs the Swing changes on the event thread and blocks this thread
                // until they finish. The selection step at the end therefore sees the new text
                // element.
                Util.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // An empty field value shows the placeholder instead of an empty text
                        // element.
                        if("".equals(product.getField(element.getAddOnPropertySet().getProperty("productField")).toString())) {
                            element.setEmptyAppearance(true);
                        } else {
                            // Price fields get the html format before the body is rendered, so the
                            // template output is treated as markup.
                            if ( element.getProductField().equals("price") || element.getProductField().equals("sale-price")) {
                                element.getAddOnPropertySet().setProperty("format", "html");
                            }
                            
                            // The Body template's variables are filled from the composite property
                            // set. That set now holds the preview text written above, so the field
                            // value ends up in the text.
                            element.setTextElement(AddOnElement.replaceVariables(body, element.getCompositePropertySet(null)).trim());
                        }
                        
                        // The element's size may have changed, so the page re-checks element
                        // positions.
                        if(element.getPage() != null)
                            element.getPage().validateElementLocations();
                    }
                });
            } else if (fieldValue instanceof ImageAsset) {
                synchronized (element) {
                    element.setOverlappable(true);
                    propertySet.setProperty("object.class", "image");
                    propertySet.setProperty("publish.local", String.valueOf(true));
                    // The preview text for an image is its relative path, which the check below
                    // compares against the previous load.
                    String linkString = ((LocalAsset)fieldValue).getRelativePath();

                    // only resize when the image actually changed
                    if (propertySet.getProperty(PREVIEW_TEXT) != null) {
                        // Example: the stored preview is "img/a.gif" and the new path is also
                        // "img/a.gif", so updateSize becomes false even if the caller asked for a
                        // resize. On a first load the preview is null and the caller's flag
                        // stands.
                        updateSize = updateSize && (! propertySet.getProperty(PREVIEW_TEXT).equals(linkString));
                    }

                    propertySet.setProperty(PREVIEW_TEXT, linkString);
                }

                final boolean finalUpdateSize = updateSize;
                Util.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        element.setImage((ImageAsset)fieldValue, finalUpdateSize);
                        if(element.getPage() != null)
                            element.getPage().validateElementLocations();
                    }
                });
            } else if (fieldValue instanceof ArrayList) {
                // Asynchronous: control continues to the selection step below before these option
                // controls exist.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Captured before the children are removed so the active editor can be put
                        // back into edit mode afterwards.
                        Element currentEditor = Element.getCurrentEditor();
                            
                        element.removeComponents();
                        element.setEmptyAppearance(false);
                        String key = element.addOnProperties.get("key");
                        // The option is looked up by the field name plus the element's "key"
                        // property. Without a matching option, the else branch shows the
                        // placeholder.
                        StoreProduct.Option option = product.getOption(element.getAddOnPropertySet().getProperty("productField"), key);  
                        
                        if (option != null) {
                            if (option instanceof StoreProduct.Monogram) {
                                element.createMonogramOption(key);
                            } else if (option instanceof StoreProduct.Inscription){
                                element.createInscriptionOption((StoreProduct.Inscription)option);
                            } else {
                                element.createSelectOption(option);
                            }
                            
                            // The element is sized to its preferred size only when it is
                            // displayable.
                            if(element.isDisplayable()){
                                Dimension dim = element.getPreferredSize();
                                element.setElementSize(dim);
                            }
                            
                            element.validate();
                            element.revalidate();
                            
                            if (element.getPage() != null) {
                                element.getPage().validateElementLocations();
                            }
                            
                            if (currentEditor != null) {
                                currentEditor.setEditMode(true);
                            }
                        } else {
                            element.setEmptyAddOnProperties();
                            element.setEmptyAppearance(true);
                        }
                    }
                });
            } else {
                // Reached when the field is null or of any other type. Add-on properties are
                // cleared on this thread, and the placeholder is shown on the event thread.
                element.setEmptyAddOnProperties();
                Util.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        element.setEmptyAppearance(true);
                    }
                });
            }
        } else {
            element.setEmptyAddOnProperties();
            Util.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            element.setEmptyAppearance(true);
                        }
                });
        }
        
        // Deselecting and then reselecting re-runs the selection handling against the element's
        // rebuilt contents.
        if (element.isSelected()) {
            Util.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    element.setSelected(false);
                    element.setSelected(true);
                }
            });
        }
    }
}
