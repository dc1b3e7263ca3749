/*
 * A page element that shows one field of a store product by wrapping an inner element,
 * defaultElement. That inner element is a TextElement, PictureElement, SelectElement or
 * TextFieldElement, chosen by LoadStoreRunnable from the field's data. updateData loads the
 * product synchronously if the catalog is loaded, on a background thread if only the raw catalog
 * exists, and otherwise shows an empty placeholder. Style and field setters write an add-on
 * property, call updateData to rebuild, and record a StoreTagEdit on the page's undo manager. The
 * link lives both in a field and in the "href"/"target" add-on properties. Three private layout
 * managers place a label beside form controls, and picture resizes from a corner keep the aspect
 * ratio captured when the drag starts.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.StoreTagHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.properties.MutableTypePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreCategory;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.store.StorePropertySetDialog;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.StoreTagEdit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.StyledDocument;

/**
 * An element for product data.
 */
public class StoreCustomElement extends StoreElement implements Linkable, TextAttributeSupport {

    /** The default element wrapped by this element. */
    protected Element defaultElement;

    /** True while the initial insert is in progress. */
    protected boolean isInitialInsert = false;

    /** The link info that we attach to string elements. */
    private Link link;

    /**
     * Width divided by height, captured in resizeBorderMousePressed and used by
     * computeActualBounds for corner drags on pictures.
     */
    private float aspectRatio;
    
    /**
     * Element bounds captured when a border resize starts.
     */
    private Rectangle originalBounds;

    /** Listen for changes to properties of the page and update our properties accordingly. */
    private PropertyChangeListener pagePropertyChangeListener = new PropertyChangeListener() {
        // Keeps the element following page-wide defaults only while its own value still equals the
        // page's old default. Example: the page font size goes from 12 to 14 and the element's
        // "fontSize" is "12", so it becomes 14. An element set to "16" is left alone. Each change
        // goes through the setters, so it also triggers updateData and an undo edit.
        public void propertyChange(PropertyChangeEvent e) {
            String property = e.getPropertyName();
            if (property.equals("fontFamily") && e.getOldValue().equals(getAddOnPropertySet().getProperty("fontFace"))) {
                setFontFamily((String)e.getNewValue());
            } else if (property.equals("fontSize") && String.valueOf(e.getOldValue()).equals(getAddOnPropertySet().getProperty("fontSize"))) {
                setFontSize(((Integer)e.getNewValue()).intValue());
            } else if (property.equals("textColor") && e.getOldValue() != null && e.getOldValue().equals(getFontColor())) {
                setFontColor((Color)e.getNewValue());
            }
        }
    };

    /**
     * Creates a new unbound StoreCustomElement.
     */
    public StoreCustomElement() {
        this(Util.msg("store.custom.element.url"));
    }

    /**
     * Creates a new unbound StoreCustomElement with the specified name.
     * 
     * @param name name of the element
     */
    public StoreCustomElement(String name) {
        super(name);
        // A null link writes empty "href" and "target" properties.
        setLink(null);
        init();
    }

    /**
     * Constructs a new bound StoreCustomElement.
     * 
     * @param name name of the element
     * @param properties properties for the element
     */
    public StoreCustomElement(String name, Map<String, String> properties) {
        super(name, properties);

        // getAddOnPropertySet is called before addOnProperties is read, as in publish, setLink and
        // getDependencies.
        getAddOnPropertySet();
        
        // Restores the default link if true
        if(addOnProperties.get("defaultLink") != null && addOnProperties.get("defaultLink").equals("true")) {
                setLink(new Link(new StoreTagHREF(getProductId(), getProductField())));
                addOnProperties.remove("defaultLink");
        } else {
            // Otherwise the link is rebuilt from the stored href and target.
            setLink(createLink(addOnProperties.get("href"), addOnProperties.get("target")));
        }

        init();
        // Loads product data right away, so a restored element shows its content.
        updateData();
    }

    private void init() {
        setWidthSizable(true);

        // A transparent glass pane. setEmptyAppearance replaces it with an opaque message pane
        // when there is no data.
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
    }

    public void addNotify() {
        super.addNotify();

        Page page = getTopLevelPage();
        if(page != null) {
            // Registered only while the element is attached to a page. removeNotify detaches it
            // again.
            page.addPropertyChangeListener(pagePropertyChangeListener);
        } 
    }

    public void removeNotify() {
        // Removed before super.removeNotify, while the top-level page can still be found.
        Page page = getTopLevelPage();
        if(page != null) {
            page.removePropertyChangeListener(pagePropertyChangeListener);
        } 

        super.removeNotify();
    }

    @Override
    public boolean showPropertiesDialog() {
        try {
            String xml;
            xml = getAddOnFileSection("Dialog");

            // An add-on without a Dialog section has no properties dialog, so false is returned.
            if (xml == null || xml.trim().length() <= 0) {
                return false;
            } else {
                // Inside a product element, this element takes that product's id before the dialog
                // opens.
                StoreProductElement product = (StoreProductElement)SwingUtilities.getAncestorOfClass(StoreProductElement.class, this);
                if (product != null) {
                    getAddOnPropertySet().setProperty("productId", product.getProductId());
                }

                boolean result = StorePropertySetDialog.show(getDisplayName().replace('\n', ' '), getCompositePropertySet(),
                                                             xml, getProductId());

                if (! result) {
                    return false;
                } else {
                    // Accepted edits reload with resizing on, so the element fits the new content.
                    return updateData(true);
                }
            }
        } catch (IOException e) {
            Util.reportException(e);
        }

        return false;
    }

    public boolean updateData() {
        // During initialInsert the element is resized to its freshly loaded content; at other
        // times its size is kept.
        if (isInitialInsert) {
            return updateData(true);
        } else {
            return updateData(false);
        }
    }

    /** 
     * Returns true if the data was able to be updated. This method loads 
     * dependent store data from a store catalog and attaches them to the
     * element .
     */
    public boolean updateData(boolean rawUpdateSize) {
        return updateData(rawUpdateSize, null);
    }

    /** Runnable may be null */
    public boolean updateData(Runnable after) {
        return updateData(false, after);
    }

    /** Runnable may be null */
    public boolean updateData(boolean rawUpdateSize, Runnable after) {
        // Returns true when data was applied or scheduled, and false when there is no catalog or
        // reading the add-on file fails. after runs on whichever thread applied the data. In the
        // background path that happens after this method has returned true.
        try {
            // look up the add-on's mandatory field
            final MutableTypePropertySet propertySet = getAddOnPropertySet();
            final String mandatoryField = propertySet.getProperty("mandatoryField");
            propertySet.getProperty(mandatoryField);

            // the template body the element is rendered from
            final String body = getAddOnFileSection("Body");

            final String productId;
            productId = getAddOnPropertySet().getProperty("productId");

            final boolean updateSize = rawUpdateSize;

            // With the catalog in memory, LoadStoreRunnable runs on the caller's thread, and its
            // Swing work is handed to the event thread.
            if (StoreManager.getInstance().isCatalogLoaded()) {
                StoreCategory category = StoreManager.getInstance().getProducts();
                StoreProduct product = null;
                if (category != null) {
                    product = category.getProductByID(productId);
                }

                LoadStoreRunnable lsr =  new LoadStoreRunnable(this, product, updateSize, propertySet, body);
                lsr.run();

                if (after != null) {
                    after.run();
                }

                return true;
            } else if (StoreManager.getInstance().isRawStoreCatalogExists()){
                new Thread(ApplicationFrame.THREAD_GROUP, "ProductLoader") {
                    public void run() {
                        StoreCategory category = StoreManager.getInstance().getProducts();
                        StoreProduct product = null;
                        if (category != null) {
                            product = category.getProductByID(productId);
                        }
                        LoadStoreRunnable lsr = new LoadStoreRunnable(StoreCustomElement.this, product, updateSize, propertySet, body);
                        lsr.run();

                        if (after != null) {
                            after.run();
                        }
                    }
                }.start();

                return true;
            } else { 
                // No catalog at all: properties are cleared and the placeholder is shown.
                setEmptyAddOnProperties();
                Util.invokeAndWait(new Runnable() {
                    @Override public void run() {
                        setEmptyAppearance(true);
                    }
                });

                if (after != null) {
                    after.run();
                }

                return false;
            }
        } catch (IOException e) {
            Util.reportException(e);
            return false;
        } finally {
            // Drop the local-publish flag again
            if(addOnProperties != null)
                addOnProperties.remove("publish.local");
        }
    }

    final void removeComponents() {
        // Remove every child except the glass pane.
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            Component c = getComponent(i);
            if (c == glassPane) continue;
            // Picture children also lose all their component listeners when removed.
            if (c instanceof PictureElement) {
                ComponentListener[] listeners = c.getComponentListeners();
                for (int j = 0; j < listeners.length; j++) {
                    c.removeComponentListener(listeners[j]);
                }
            }
            remove(c);
        }
    }

    public void setBold(boolean bold) {
        // The edit is built before the property changes so it captures the old value. It is
        // recorded only when the element is on a page that has an undo manager. The other style
        // setters below follow the same pattern.
        StoreTagEdit edit = new StoreTagEdit(this, "bold", String.valueOf(isBold()), String.valueOf(bold));

        getAddOnPropertySet().setProperty("bold", String.valueOf(bold));
        updateData();

        Page page = getTopLevelPage();
        if(page != null && page.getUndoManager() != null) {
            page.getUndoManager().addEdit(edit);
        }
    }

    public boolean isBold() {
        String bold = getAddOnPropertySet().getProperty("bold");
        if (bold != null) {
            // Boolean.valueOf treats anything other than "true" (ignoring case) as false, and a
            // missing property is also false.
            return Boolean.valueOf(bold).booleanValue();
        }
        return false;
    }

    public void setItalic(boolean italic) {
        StoreTagEdit edit = new StoreTagEdit(this, "italic", String.valueOf(isItalic()), String.valueOf(italic));

        getAddOnPropertySet().setProperty("italic", String.valueOf(italic));
        updateData();

        Page page = getTopLevelPage();
        if(page != null && page.getUndoManager() != null) {
            page.getUndoManager().addEdit(edit);
        }
    }

    public boolean isItalic() {
        String italic = getAddOnPropertySet().getProperty("italic");
        if (italic != null) {
            return Boolean.valueOf(italic).booleanValue();
        }
        return false;
    }

    public void setUnderline(boolean underline) {
        StoreTagEdit edit = new StoreTagEdit(this, "underline", String.valueOf(isUnderline()), String.valueOf(underline));

        getAddOnPropertySet().setProperty("underline", String.valueOf(underline));
        updateData();

        Page page = getTopLevelPage();
        if(page != null && page.getUndoManager() != null) {
            page.getUndoManager().addEdit(edit);
        }
    }

    public boolean isUnderline() {
        String underline = getAddOnPropertySet().getProperty("underline");
        if (underline != null) {
            return Boolean.valueOf(underline).booleanValue();
        }
        return false;
    }

    public void setFontFamily(String font) {
        StoreTagEdit edit = new StoreTagEdit(this, "fontFace", getFontFamily(), font);
        getAddOnPropertySet().setProperty("fontFace", font);

        updateData();

        Page page = getTopLevelPage();
        if(page != null && page.getUndoManager() != null) {
            page.getUndoManager().addEdit(edit);
        } 
    }

    public String getFontFamily() {
    	return getAddOnPropertySet().getProperty("fontFace");
    }

    public void setFontSize(int size) {
        StoreTagEdit edit = new StoreTagEdit(this, "fontSize", String.valueOf(getFontSize()), String.valueOf(size));

        getAddOnPropertySet().setProperty("fontSize", String.valueOf(size));
        updateData();

        Page page = getTopLevelPage();
        if(page != null && page.getUndoManager() != null) {
            page.getUndoManager().addEdit(edit);
        } 
    }

    /**
     * Returns -1 when the size is unset or not a number; a non-number is also reported.
     */
    public int getFontSize() {
    	String fontSize = getAddOnPropertySet().getProperty("fontSize");
    	
    	if (fontSize == null) {
    		return -1;
    	}
    	
    	try {
    		return Integer.parseInt(fontSize);
    	} catch (NumberFormatException ex) {
    		Util.reportException(ex);
    		return -1;
    	}
    }

    public void setFontColor(Color color) {
        // Old and new colors are stored as six-digit hex strings, the same form getFontColor
        // parses.
        StoreTagEdit edit = new StoreTagEdit(this, "fontColor", Util.hexSix(getFontColor()), Util.hexSix(color));

        getAddOnPropertySet().setProperty("fontColor", Util.hexSix(color));
        updateData();

        Page page = getTopLevelPage();
        if(page != null && page.getUndoManager() != null) {
            page.getUndoManager().addEdit(edit);
        } 
    }

    public Color getFontColor() {
        String color = getAddOnPropertySet().getProperty("fontColor");
        // A missing or empty color means black. Util.parseColor is given blue as its fallback.
        if (color != null && ! color.equals("")) {
            return Util.parseColor(color, Color.BLUE);
        } else {
            return Color.BLACK;
        }
    }
    
    public void setPublishHorizontalAlignment(int horizontalAlignment) {
        // Alignment is also forwarded to the inner text element, which renders the text.
        super.setPublishHorizontalAlignment(horizontalAlignment);
        if (defaultElement != null && defaultElement instanceof TextElement) {
            ((TextElement)defaultElement).setPublishHorizontalAlignment(horizontalAlignment);
        }
    }
    
    public void setPublishVerticalAlignment(int verticalAlignment) {
        super.setPublishVerticalAlignment(verticalAlignment);
        if (defaultElement != null && defaultElement instanceof TextElement) {
            ((TextElement)defaultElement).setPublishVerticalAlignment(verticalAlignment);
        }
    }
    
    public Color getPublishBackgroundColor() {
        // Only a text child has a background, so every other state reports null or no background.
        if (defaultElement != null && defaultElement instanceof TextElement) {
            return ((TextElement)defaultElement).getPublishBackgroundColor();
        }
        return null;
    }
    
    public void setBackground(Color c) {
        if (defaultElement != null && defaultElement instanceof TextElement) {
            ((TextElement)defaultElement).setBackground(c);
        }
    }
    
    public boolean hasBackground() {
        if (defaultElement != null && defaultElement instanceof TextElement) {
            return ((TextElement)defaultElement).hasBackground();
        }
        return false;
    }

    public Link getLink() {
        return link;
    }
    
    /**
     * Synchronized on the element, the same monitor LoadStoreRunnable holds while it writes
     * properties. When previewing a picture, href points at the image itself; otherwise it comes
     * from the link. The href is refreshed for the given context before the add-on is published.
     */
    public synchronized void publish(PublishContext context, PrintWriter out) {
        getAddOnPropertySet();
        if (context.isPreview() && defaultElement instanceof PictureElement) {
            addOnProperties.put("href", ((PictureElement)defaultElement).getImageAsset().getHREF().getLinkString(context));
        } else if (link != null) {
            addOnProperties.put("href", link.getHREF().getLinkString(context));
        }
        
        if (defaultElement instanceof TextElement && link != null) {
            addOnProperties.put("href", link.getHREF().getLinkString(context));
        }
        
        super.publish(context, out);
    }

    public void setLink(Link link) {
        this.link = link;
        getAddOnPropertySet();
        if (link != null) {
            // The href is stored in its context-free form.
            addOnProperties.put("href", link.getHREF().getLinkString(null));
            
            // A null target or the localized "current window" label is stored as the literal
            // "current window". Any other target is stored as given.
            if (link.getTarget() != null && !link.getTarget().equals(Util.msg("link.dialog.current.window"))) {
                addOnProperties.put("target", link.getTarget() != null ? link.getTarget() : "");
            }else{
                addOnProperties.put("target","current window");
            }
        } else {
            addOnProperties.put("href", "");
            addOnProperties.put("target", "");
        }
        
        // Text bodies can embed the link, so a text element is re-rendered.
        if(defaultElement != null && defaultElement instanceof TextElement) {
            updateData();
        }
    }
    
    public boolean supportsTextAttributes() {
        // True for text, select and text-field children, and false for pictures and when the
        // element is empty.
        if(defaultElement != null && !(defaultElement instanceof PictureElement)) {
            return true;
        }
        
        return false;
    }
    
    public boolean isAlignable() {
        if (defaultElement != null && defaultElement instanceof TextElement) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isLinkable() {
        if (defaultElement != null && (defaultElement instanceof TextElement || defaultElement instanceof PictureElement)) {
            return true;
        } else {
            return false;
        }
    }
    
    public Asset[] getDependencies(PublishContext context) {
        // A Set removes duplicates when several properties, or the link, name the same asset.
        Set<Asset> result = new HashSet<Asset>();
        Site site = ApplicationFrame.getInstance().getActiveSite();
        PropertySet propertySet = getAddOnPropertySet();
        Iterator<Map.Entry<String,String>> i = addOnProperties.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String,String> e = i.next();
            // properties of type 1 name a site asset
            if (propertySet.getType(e.getKey()) == 1) {
                result.add(site.getAsset(e.getValue()));
            }
        }
        
        if (link != null) {
            // Only links to site assets add a dependency; store tags and other HREF types do not.
            Asset linkAsset = link.getHREF() instanceof AssetHREF ? ((AssetHREF)link.getHREF()).getAsset() : null;
            if (linkAsset != null) {
                result.add(linkAsset);
            }
        }
        
        return result.toArray(new Asset[result.size()]);
    }
    
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) {
        Set<String> changes = super.updateAssetReferences(deleted, renamedSrc, renamedDest, updated);
        // Each link is checked against the deleted assets first. A renamed link asset gets a new
        // link that keeps the old target, and the method returns after the first match. Each
        // change adds a message naming the page, by asset descriptor or file name, and the asset.
        List<Asset> deletedList = deleted != null ? Arrays.asList(deleted) : new ArrayList<Asset>();
        if (link != null) {
            Asset linkAsset = link.getHREF() instanceof AssetHREF ? ((AssetHREF)link.getHREF()).getAsset() : null;
            if (deletedList.contains(linkAsset)) {
                setLink(null);
                changes.add(Util.msg("update.textElement.link.delete", new String[]{getTopLevelPage().getPageAsset() != null ? getTopLevelPage().getPageAsset().getDescriptor() : getTopLevelPage().getPageFileName(), linkAsset.getDescriptor()}));
            } else if (renamedSrc != null) {
                for (int i = 0; i < renamedSrc.length; i++) {
                    if (linkAsset == renamedSrc[i]) {
                        setLink(new Link(renamedDest[i].getHREF(), getLink().getTarget()));
                        changes.add(Util.msg("update.textElement.link.rename", new String[]{getTopLevelPage().getPageAsset() != null ? getTopLevelPage().getPageAsset().getDescriptor() : getTopLevelPage().getPageFileName(), linkAsset.getDescriptor(), renamedDest[i].getDescriptor()}));
                        return changes;
                    }
                }
            }
        }
        
        return changes;
    }
    
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        
        // src must be a StoreCustomElement. Its link is cloned so the two elements do not share
        // one Link.
        StoreCustomElement element = (StoreCustomElement) src;
        if (element.getLink() != null) {
            setLink((Link)element.getLink().clone());
        } else {
            setLink(null);
        }
        
        final StoreCustomElement source = (StoreCustomElement) src;        
        // The data is reloaded for this element, and the source's alignment is copied. The
        // background color is copied only when the source had an inner element.
        if (source.defaultElement == null) {
        	defaultElement = null;
      	    updateData();
      	    setPublishHorizontalAlignment(src.getPublishHorizontalAlignment());
          	setPublishVerticalAlignment(src.getPublishVerticalAlignment());
        } else {
        	updateData();
          	setPublishHorizontalAlignment(src.getPublishHorizontalAlignment());
          	setPublishVerticalAlignment(src.getPublishVerticalAlignment());
          	setBackground(src.getPublishBackgroundColor());
        }
    }

    /** 
     * Creates and attaches a <code>TextElement</code> to this element. 
     * 
     * @param text the content of the new element
     */
    final void setTextElement(String text) {
    	setEmptyAppearance(false);    	
    	
        // Replace heading tags with bold spans of matching size
        text = text.replaceAll("<[Hh]1>", "<p><span style=\"font-size:30\"><b>");
        text = text.replaceAll("<[Hh]2>", "<p><span style=\"font-size:24\"><b>");
        text = text.replaceAll("<[Hh]3>", "<p><span style=\"font-size:18\"><b>");
        text = text.replaceAll("<[Hh]4>", "<p><span style=\"font-size:16\"><b>");
        text = text.replaceAll("<[Hh]5>", "<p><span style=\"font-size:12\"><b>");
        text = text.replaceAll("<[Hh]6>", "<p><span style=\"font-size:10\"><b>");
        text = text.replaceAll("</[Hh][123456]>", "</b></span></p>");
        
        // A new TextElement replaces any other child. An existing one is reused and brought up to
        // date with this element's alignment and background.
        if (! (defaultElement instanceof TextElement)) {
            removeComponents();
            setLayout(new ElementLayout());
            
            TextElement textElement = new TextElement();
            defaultElement = textElement;
            add(defaultElement);
            setHeightSizable(true);
            setWidthSizable(true);
            ((TextElement)defaultElement).setText(text);
        } else {
            // Update text element about any possible alignment changes
            ((TextElement)defaultElement).setText(text);
            ((TextElement)defaultElement).setPublishHorizontalAlignment(getPublishHorizontalAlignment());
            ((TextElement)defaultElement).setPublishVerticalAlignment(getPublishVerticalAlignment());
            ((TextElement)defaultElement).setBackground(getPublishBackgroundColor());
        }
        // The current width is kept, and the height is recomputed from how tall the text lays out
        // at that width. The first validate lets the child lay out before it is measured.
        int width = getElementBounds().width;
        validate();
        if(isDisplayable())
           setElementSize(width, ((TextElement)defaultElement).getElementHeightForWidth(width));
        validate();
    }

    @Override
    public void initialInsert() {
        // Lets updateData calls made during the insert resize the element to its content.
        isInitialInsert = true;
        super.initialInsert();
        isInitialInsert = false;

        if (getPage() != null) {
            // Applies the page's default font; each setter also records an undo edit and reloads
            // the data.
            setFontFamily(getTopLevelPage().getDefaultFontFamily());
            setFontSize(getTopLevelPage().getDefaultFontSize());
        }

        setDefaultLink();
    }

    public void setDefaultLink() {
        // Only pictures get a default link, a store tag for this product and field. A missing
        // target becomes an empty string.
        if (defaultElement instanceof PictureElement) {
            String target = addOnProperties.get("target");
            if (target == null || target.equals("")) {
                target = "";
            }
            setLink(new Link(new StoreTagHREF(getProductId(), getProductField()), target));
        }
    }

    /**
     * Creates and attaches a <code>PictureElement</code> to this element. 
     * If the updateSize flag is on, we'll resize ourselves to match the image.
     * 
     * @param imageAsset the content of the new element
     * @param updateSize whether to resize to the image size
     */
    final void setImage(ImageAsset imageAsset, boolean updateSize) {
    	// A null image leaves the current appearance in place.
    	if (imageAsset != null) {
    		setEmptyAppearance(false);
    	}    	
        
        // Reuses an existing picture child; otherwise the children are replaced with a new one.
        if (! (defaultElement instanceof PictureElement)) {
            removeComponents();
            setLayout(new ElementLayout());
            PictureElement pic;
            defaultElement = pic = new PictureElement(imageAsset);
            add(defaultElement);
            setHeightSizable(true);
            setWidthSizable(true);
        } else {
            // reuse the existing picture element
            ((PictureElement)defaultElement).setImageAsset(imageAsset, false);
        }
        
        // The element is resized about its center to the image's pixel size. A FilestoreException
        // is reported and the size stays unchanged.
        if (updateSize && imageAsset != null) {
            try {
                Dimension dim = imageAsset.getBestPath().getImageSize();
                resizeFromCenter(dim.width, dim.height);
            } catch (FilestoreException ex) {
                Util.reportException(ex);
            }
        }
        
        validate();
    }

    /**
     * Switches between the placeholder look shown when there is no data and the normal look.
     * @param empty true to show the placeholder
     */
    final void setEmptyAppearance(boolean empty) {
    	// Both modes leave the element freely sizable and overlappable.
    	setHeightSizable(true);
    	setWidthSizable(true);
    	setOverlappable(true);

    	if (empty) {
    		// Only the reference to the inner element is dropped here; callers such as
    		// LoadStoreRunnable handle the children themselves.
    		defaultElement = null;
    		
    		// Show the message on a light yellow background
    		setGlassPaneMessage(getTextDisplayedWhenEmpty());
    		setDefaultOpaque(true);
    		((JComponent) glassPane).setOpaque(true);
    		glassPane.setBackground(new Color(255, 255, 204));
    		glassPane.setForeground(UIManager.getColor("controlShadow"));
    		glassPane.setFont(new Font("Dialog", Font.ITALIC, 10));
    	} else {
            // A fresh transparent glass pane replaces the message pane.
            JPanel glass = new JPanel();
            glass.setOpaque(false);
            setGlassPane(glass);
            
          // opaque only when the default element has a background
          setDefaultOpaque(hasBackground());
    	}
    	
    	//enable tool tips
        String productField = getAddOnPropertySet().getProperty("productField");
    	// The glass pane's tool tip shows the product field name in both modes.
    	if(getGlassPane() instanceof JPanel) {
            ((JPanel)getGlassPane()).setToolTipText(productField);
        }
    }
    
    /**
     *   Gets text to be displayed when there is no content
     * @return the appropriate message
     */
    private String getTextDisplayedWhenEmpty() {
		String field = getAddOnPropertySet().getProperty("productField");
    	
    	if (field != null) {
    		// The message names the missing field when one is set, and falls back to a generic
    		// message otherwise.
    		return Util.msg("store.field.notavailable", new String[]{field});
    	} else {
    		return Util.msg("store.info.notavailable");
    	}
    }
    
    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight) {
        // Only pictures are constrained. Text, option and empty elements, and the edge handles 2,
        // 4, 6 and 8, use the default bounds.
        if (!(defaultElement instanceof PictureElement)) {
            return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        } 

        // lock image element to aspect ratio when resizing from a corner
        if( clickLocation != 2 && clickLocation != 4 && clickLocation != 6 && clickLocation != 8) {
            Rectangle result = new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);
            Page page = getPage();
            Insets insets = getInsets();

            if (clickLocation == 1) {
                // The result is the point closest to the dragged size on the line height = width /
                // aspectRatio. Example: the ratio is 2 (200x100) and the drag asks for 300x100,
                // giving (600 + 100) / 2.5 = 280 wide and 140 high. Handle 1 keeps the right and
                // bottom edges fixed, 3 keeps the bottom, 5 moves neither x nor y, and 7 keeps the
                // right edge.
                result.width = (int)((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
                result.height = (int)(result.width / aspectRatio);
                result.x = desiredX + desiredWidth - result.width;
                result.y = desiredY + desiredHeight - result.height;
            } else if(clickLocation == 3) {
                result.width = (int)((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
                result.height = (int)(result.width / aspectRatio);
                result.y = desiredY + desiredHeight - result.height;
            } else if(clickLocation == 5) {
                result.width = (int)((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
                result.height = (int)(result.width / aspectRatio);                
            } else if(clickLocation == 7) {
                result.width = (int)((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
                result.height = (int)(result.width / aspectRatio);
                result.x = desiredX + desiredWidth - result.width;
            }

            // Moving edges snap to the nearest grid lines, with the insets taken into account.
            // Then only one axis keeps its snap: if the snapped width is at least the snapped
            // height, y and height revert to the ratio-locked values; otherwise x and width do.
            if (ApplicationFrame.getInstance().isGridEnabled()) {
                int gridDesiredX = result.x;
                int gridDesiredY = result.y;
                int gridDesiredWidth = result.width;   
                int gridDesiredHeight = result.height; 

                if (clickLocation == 1 || clickLocation == 8 || clickLocation == 7) {
                    gridDesiredX = page.getNearestXGridLine(result.x + insets.left) - insets.left;
                }

                if (clickLocation == 1 || clickLocation == 2 || clickLocation == 3) {
                    gridDesiredY = page.getNearestYGridLine(result.y + insets.top) - insets.top;
                }

                // For handles that move x, the width is recomputed so the right edge stays where
                // the drag left it.
                gridDesiredWidth = desiredWidth + desiredX - gridDesiredX;

                if (clickLocation == 3 || clickLocation == 4 || clickLocation == 5) {
                    gridDesiredWidth = page.getNearestXGridLine(result.x + result.width - insets.right) - result.x + insets.right;
                }

                gridDesiredHeight = desiredHeight + desiredY - gridDesiredY;

                if (clickLocation == 7 || clickLocation == 6 || clickLocation == 5) {
                    gridDesiredHeight =  page.getNearestYGridLine(result.y + result.height - insets.bottom) - result.y + insets.bottom;
                }

                // lock image element to aspect ratio when snapping to grid
                if(gridDesiredWidth >= gridDesiredHeight) {
                    gridDesiredY = result.y;
                    gridDesiredHeight = result.height;
                } else {
                    gridDesiredX = result.x;
                    gridDesiredWidth = result.width;
                }

                result.width = gridDesiredWidth;
                result.height = gridDesiredHeight;                
                result.x = gridDesiredX;
                result.y = gridDesiredY;
            }

            // The final rectangle is passed through snapToPageBounds.
            return super.snapToPageBounds(clickLocation, result.x, result.y, result.width, result.height);
        }
        return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
    }

    protected void resizeBorderMousePressed(MouseEvent e) {
        super.resizeBorderMousePressed(e);
        // Captured once per drag, so the ratio stays fixed while the mouse moves. A 200x100
        // picture gives 2.0.
        originalBounds = getBounds();
        aspectRatio = (float)getWidth() / getHeight();
    }

    public String getProductField() {
        return getAddOnPropertySet().getProperty("productField");
    }

    public String getOptionKey() {
        return getAddOnPropertySet().getProperty("key");
    }

    public void setProductField(String productField) {
        // A null field is ignored. Price fields also switch the format to html before the reload.
        if (productField != null) {
            if(productField.equals("price") || productField.equals("sale-price")) {
                getAddOnPropertySet().setProperty("format", "html");
            }
            
            getAddOnPropertySet().setProperty("productField", productField);

            updateData();
        }
    }

    public void setOptionKey(String optionKey) {
        if (optionKey != null) {
            getAddOnPropertySet().setProperty("key", optionKey);

            updateData();
        }
    }
    
    protected String getPopupMenuKey() {
        // The context menu key follows the kind of inner element.
        if (defaultElement instanceof PictureElement) {
            return "menu.context.store.image.actions";
        } else if (defaultElement instanceof TextElement) {
            return "menu.context.store.text.actions";
        } else {
            return "menu.context.store.element.actions";
        }
    }        

    protected void elementDoubleClicked(MouseEvent e) {
        
    }

    public boolean isPicture() {
        return (defaultElement instanceof PictureElement);
    }

    public void restoreToOriginalSize() {
        if (!(defaultElement instanceof PictureElement)) {
            return;
        } 

        PictureElement picture = (PictureElement) defaultElement;
        ImageAsset imageAsset = picture.getImageAsset();

        try {
            // Two undo edits are recorded, both starting from the bounds before the change: one
            // after the scaled image is refreshed and one after the resize to the image's pixel
            // size. Needs a top-level page with an undo manager.
            Dimension dim = imageAsset.getBestPath().getImageSize();
            Page page = getTopLevelPage();
            Rectangle oldBounds = getElementBounds();
            picture.updateScaledImage();
            ChangeBoundsEdit edit = new ChangeBoundsEdit(this, oldBounds, getElementBounds());
            edit.setPresentationName(Util.msg("presentation.name.picture.original.size"));
            page.getUndoManager().addEdit(edit);
            resizeFromCenter(dim.width, dim.height);
            // also add in an undo to resize
            edit = new ChangeBoundsEdit(this, oldBounds, getElementBounds());
            edit.setPresentationName(Util.msg("presentation.name.picture.original.size"));
            page.getUndoManager().addEdit(edit);
        } catch (FilestoreException ex) {
            Util.reportException(ex);           
        }

        validate();
    }
    
    public boolean isFormElement() {
        // Only a select list counts. Monogram and inscription options hold a TextFieldElement and
        // return false.
        if (defaultElement instanceof SelectElement) {
            return true;
        } else {
            return false;
        }
    }

    protected void setDragBounds(int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight) {
        Rectangle actualBounds = computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        setBounds(actualBounds);
        // While a text element is dragged, its height is re-flowed to the new width and the page
        // re-checks positions.
        if(defaultElement instanceof TextElement) {
            defaultElement.revalidate();
            int width = getElementBounds().width;
            if(isDisplayable())
               setElementSize(width, ((TextElement)defaultElement).getElementHeightForWidth(width));
            validate();
            getPage().validateElementLocations();

        }
    }

    public void setGlassPaneMessage(String message) {
        super.setGlassPaneMessage(message);

        if (glassPane instanceof AdvancedLabel) {
            ((AdvancedLabel)glassPane).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }
    }

    /**
     * Synchronized with publish and with LoadStoreRunnable's writes. The link field itself is
     * untouched, and "object.class" defaults to "string" only when it is unset.
     */
    final synchronized void setEmptyAddOnProperties() {
        MutableTypePropertySet propertySet = getAddOnPropertySet();
        propertySet.setProperty(LoadStoreRunnable.PREVIEW_TEXT, "");

        if (propertySet.getProperty("object.class") == null) {
            propertySet.setProperty("object.class", "string");
        }

        propertySet.setProperty("href", "");
        propertySet.setProperty("target", "");
    }

    final void createMonogramOption(String key) {
        // A fixed-size layout: a "key:" label styled like this element, then three one-column text
        // fields. The last field added becomes defaultElement.
        setLayout(new StoreMonogramLayout());

        setHeightSizable(false);
        setWidthSizable(false);
        TextElement keyElement = new TextElement(key + ":");
        keyElement.setBold(isBold());
        keyElement.setItalic(isItalic());
        keyElement.setUnderline(isUnderline());
        keyElement.setFontFamily(getFontFamily());
        keyElement.setFontSize(getFontSize());
        keyElement.setFontColor(getFontColor());
        add(keyElement);

        TextFieldElement textElement = null;
        for (int i = 0; i < 3; i++) {
            textElement = new TextFieldElement();
            textElement.setColumnCount(1);
            textElement.setName(key);
            add(textElement);
        }

        defaultElement = textElement;
        MutableTypePropertySet propertySet = getAddOnPropertySet();

        synchronized (this) {
            propertySet.setProperty("object.class", "monogram");
            propertySet.setProperty("previewText", "true");
            setOverlappable(false);
        }
    }

    final void createInscriptionOption(StoreProduct.Inscription option) {
        // One text field as wide as the inscription length. Example: label "Name" with length 10
        // gives the preview "Name: <input name=\"Name\" maxlength=\"10\" size=\"10\">".
        setLayout(new StoreInscriptionLayout());

        setHeightSizable(false);
        setWidthSizable(false);
        TextElement keyElement = new TextElement(option.getLabel() + ":");
        keyElement.setBold(isBold());
        keyElement.setItalic(isItalic());
        keyElement.setUnderline(isUnderline());
        keyElement.setFontFamily(getFontFamily());
        keyElement.setFontSize(getFontSize());
        keyElement.setFontColor(getFontColor());
        add(keyElement);

        TextFieldElement textElement = new TextFieldElement();
        textElement.setColumnCount(option.getLength());
        textElement.setName(option.getLabel());
        add(textElement);

        defaultElement = textElement;
        MutableTypePropertySet propertySet = getAddOnPropertySet();

        synchronized (this) {
            propertySet.setProperty("object.class", "inscription");
            propertySet.setProperty("previewText", option.getLabel() + ": <input name=\"" + option.getLabel() + "\" maxlength=\"" + option.getLength() + "\" size=\"" + option.getLength() + "\">");
            setOverlappable(false);
        }
    }

    final void createSelectOption(StoreProduct.Option option) {
        MutableTypePropertySet propertySet = getAddOnPropertySet();
        String key = addOnProperties.get("key");
        setLayout(new StoreOptionLayout());
        String[] values = option.getValues();
        // Each value is both label and value, and none is preselected. Null values add nothing and
        // leave the properties unchanged.
        if (values != null) {
            SelectElement.Option[] optionList = new SelectElement.Option[values.length];
            for (int i = 0; i < values.length; i++) {
                optionList[i] = new SelectElement.Option(values[i], values[i], false);
            }
            SelectElement selectElement = new SelectElement();
            selectElement.setMultiple(false);
            selectElement.setRowCount(1);
            selectElement.setName(key);
            selectElement.setOptions(optionList);

            setHeightSizable(false);
            setWidthSizable(false);

            TextElement keyElement = new TextElement(key);
            keyElement.setBold(isBold());
            keyElement.setItalic(isItalic());
            keyElement.setUnderline(isUnderline());
            keyElement.setFontFamily(getFontFamily());
            keyElement.setFontSize(getFontSize());
            keyElement.setFontColor(getFontColor());
            add(keyElement);
            add(selectElement);

            defaultElement = selectElement;
            StringWriter text = new StringWriter();
            // The preview text is the select list's own markup, published with a local context.
            selectElement.publish(PublishContext.createLocalContext(),  new PrintWriter(text));

            synchronized (this) {
                propertySet.setProperty("object.class", "option");
                propertySet.setProperty("publish.local", String.valueOf(true));
                propertySet.setProperty("previewText", text.toString());
                setOverlappable(false);
            }
        }
    }

    public void setProductId(String productId) {
        super.setProductId(productId);
        
        // Only store tag links follow the new product id. The new link does not carry over the old
        // target, and other link types are left as they are.
        if (link != null && link.getHREF() instanceof StoreTagHREF) {
            setLink(new Link(new StoreTagHREF(productId, getProductField())));
        }
    }
    
    /**
     * Places the label at the top-left of the inner bounds and the text field after it, separated
     * by a space width plus 12 pixels. The glass pane fills the inner bounds. Children are scanned
     * from the end, so with several labels the lowest-index one wins.
     */
    private class StoreInscriptionLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }
        
        public void layoutContainer(Container parent) {
            Rectangle bounds = getInnerBounds();
            TextElement label = null;
            TextFieldElement textFieldElement = null;

            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp =  parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement)comp;
                } else if (comp instanceof TextFieldElement) {
                    textFieldElement = (TextFieldElement)comp;
                } else if (parent.getComponent(i) == getGlassPane()) {
                    parent.getComponent(i).setBounds(bounds);
                }
            }

            if (label == null || textFieldElement == null) {
                return;
            }

            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            float baseline = metrics.getMaxAscent() + metrics.getLeading();
            int adjustY = 0;
            if (bounds.height != textFieldElement.getBounds().height) {
                // The field is moved down by how much the label's baseline exceeds the field's
                // height. Example: ascent 14 plus leading 2 gives 16; a 12-pixel field drops 4 and
                // a 20-pixel field drops 0.
                adjustY = Math.max(Math.round(baseline) - textFieldElement.getBounds().height, 0);
            }

            int spaceWidth = metrics.stringWidth(" ");
            textFieldElement.setBounds(bounds.x + label.getPreferredSize().width + spaceWidth + 12, bounds.y + adjustY, 
                                       textFieldElement.getBounds().width, textFieldElement.getBounds().height);
            
            label.setBounds(bounds.x, bounds.y, label.getPreferredSize().width, label.getPreferredSize().height);
        }
        
        /**
         * Expects both a label and a field. The width is the label's unwrapped width plus a space,
         * the field width and 12; the height is the larger of the two. The preferred size equals
         * this minimum.
         */
        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = new Dimension(1, 1);
            TextElement label = null;
            TextFieldElement textFieldElement = null;
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp =  parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement)comp;
                } else if (comp instanceof TextFieldElement) {
                    textFieldElement = (TextFieldElement)comp;
                }
            }
        
            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            int spaceWidth = metrics.stringWidth(" ");
            int width = label.getPreferredElementWidth(Integer.MAX_VALUE) + spaceWidth;
            minimum.width = width + textFieldElement.getSize().width + 12;
            minimum.height = Math.max(label.getElementHeightForWidth(width), textFieldElement.getSize().height);
            
            return minimum;
        }
        
        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }
        
        public void removeLayoutComponent(Component comp) {
        }
    }

    /**
     * Lays out a label followed by three text fields in a row, each at least 35 pixels wide. The
     * list holds fields in reverse child order, and layout reads its first three entries, matching
     * the three created by createMonogramOption.
     */
    private class StoreMonogramLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }
        
        public void layoutContainer(Container parent) {
            Rectangle bounds = getInnerBounds();
            TextElement label = null;
            ArrayList<TextFieldElement> textFields = new ArrayList<TextFieldElement>();

            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp =  parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement)comp;
                } else if (comp instanceof TextFieldElement) {
                    textFields.add((TextFieldElement)comp);
                } else if (parent.getComponent(i) == getGlassPane()) {
                    parent.getComponent(i).setBounds(bounds);
                }
            }

            if (label == null || textFields.size() == 0) {
                return;
            }

            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            float baseline = metrics.getMaxAscent() + metrics.getLeading();
            int adjustY = 0;
            if (bounds.height != textFields.get(0).getBounds().height) {
                adjustY = Math.max(Math.round(baseline) - textFields.get(0).getBounds().height, 0);
            }

            int spaceWidth = metrics.stringWidth(" ");
            label.setBounds(bounds.x, bounds.y, label.getPreferredSize().width, label.getPreferredSize().height);

            // Example: a 40-pixel label and a 4-pixel space start the fields at x + 56, then x +
            // 91 and x + 126 when each is 35 wide.
            int startx = bounds.x + label.getPreferredSize().width + spaceWidth + 12;
            int starty = bounds.y + adjustY;
            
            for (int i = 0; i < 3; i++) {
                TextFieldElement textField = textFields.get(i);
                textField.setBounds(startx, starty, Math.max(textField.getBounds().width, 35), textField.getBounds().height);

                startx += textField.getBounds().width;
            }
        }
        
        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = new Dimension(1, 1);
            TextElement label = null;
            ArrayList<TextFieldElement> textFields = new ArrayList<TextFieldElement>();

            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp =  parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement)comp;
                } else if (comp instanceof TextFieldElement) {
                    textFields.add((TextFieldElement)comp);
                }
            }
        
            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            int spaceWidth = metrics.stringWidth(" ");
            int width = label.getPreferredElementWidth(Integer.MAX_VALUE) + spaceWidth;

            // Minimum width is the label, a space, three fields of at least 35 pixels, and 12.
            // Example: 40 + 4 + 105 + 12 = 161.
            minimum.width = width + 3 * Math.max(textFields.get(0).getSize().width, 35) + 12;
            minimum.height = Math.max(label.getElementHeightForWidth(width), textFields.get(0).getSize().height);
            
            return minimum;
        }
        
        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }
        
        public void removeLayoutComponent(Component comp) {
        }
    }

    /**
     * Like the inscription layout, but beside a select list. The minimum size uses the list's
     * preferred width rather than its current width.
     */
    private class StoreOptionLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }
        
        public void layoutContainer(Container parent) {
            Rectangle bounds = getInnerBounds();
            TextElement label = null;
            SelectElement selectElement = null;

            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp =  parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement)comp;
                } else if (comp instanceof SelectElement) {
                    selectElement = (SelectElement)comp;
                } else if (parent.getComponent(i) == getGlassPane()) {
                    parent.getComponent(i).setBounds(bounds);
                }
            }

            if (label == null || selectElement == null) {
                return;
            }

            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            float baseline = metrics.getMaxAscent() + metrics.getLeading();
            int adjustY = 0;
            if (bounds.height != selectElement.getBounds().height) {
                adjustY = Math.max(Math.round(baseline) - selectElement.getBounds().height, 0);
            }

            int spaceWidth = metrics.stringWidth(" ");
            selectElement.setBounds(bounds.x + label.getPreferredSize().width + spaceWidth + 12, bounds.y + adjustY, selectElement.getBounds().width, selectElement.getBounds().height);
            label.setBounds(bounds.x, bounds.y, label.getPreferredSize().width, label.getPreferredSize().height);
        }
        
        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = new Dimension(1, 1);
            TextElement label = null;
            SelectElement selectElement = null;
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp =  parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement)comp;
                } else if (comp instanceof SelectElement) {
                    selectElement = (SelectElement)comp;
                }
            }
        
            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            int spaceWidth = metrics.stringWidth(" ");
            int width = label.getPreferredElementWidth(Integer.MAX_VALUE) + spaceWidth;
            minimum.width = width + selectElement.getPreferredSize().width + 12;
            minimum.height = Math.max(label.getElementHeightForWidth(width), selectElement.getSize().height);
            
            return minimum;
        }
        
        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }
        
        public void removeLayoutComponent(Component comp) {
        }
    }
}
