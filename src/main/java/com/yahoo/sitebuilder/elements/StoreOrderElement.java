/*
 * Renders a store order button as a fixed-size page element and writes its HTML when the site is
 * published. Construction builds a SubmitButtonElement labelled from the "orderText" add-on
 * property and installs a transparent glass pane and OrderLayout, so the element takes the
 * button's minimum size and receives clicks itself. updateData refreshes the label and size while
 * a temporary "publish.preview" property is set. publish writes htmlBefore, add-on metadata, the
 * template's Body section with variables replaced, and htmlAfter, each wrapped in marker comments.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StoreOrderElement extends StoreElement {
    // Button element that the user will click to order the product
    private SubmitButtonElement buttonElement;

    public StoreOrderElement(String templateURL) {
        super(templateURL);
        init();
    }

    public StoreOrderElement(String templateURL, Map<String, String> properties) {
        super(templateURL, properties);
        init();
        updateData();
    }

    /**
     * Must run before updateData, which relabels and sizes the buttonElement created here.
     */
    private void init() {
        // create a store button and add it to this element
        buttonElement = new SubmitButtonElement();
        buttonElement.setLabel(getAddOnPropertySet().getProperty("orderText"));
        add(buttonElement);
        // Intercept all mouse events so that the button does not get them.  We want
        // all mouse clicks to go directly to this element.
        setWidthSizable(false);
        setHeightSizable(false);
        // A non-opaque glass pane draws nothing but sits over the button, so it catches the mouse
        // clicks.
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
        // OrderLayout reports the button's minimum size as both the minimum and the preferred
        // layout size.
        setLayout(new OrderLayout());
    }

    /**
     * Relabels the button and resizes the element to its preferred size, then lets the page
     * recheck element positions; it always returns true.
     */
    @Override
    public boolean updateData() {
        try {
            // The flag is set only for the duration of this call and is removed in the finally
            // block even if sizing throws.
            getAddOnPropertySet().setProperty("publish.preview", String.valueOf(true));
            buttonElement.setLabel(getAddOnPropertySet().getProperty("orderText"));
            Dimension dim = getPreferredSize();
            setElementSize(dim);
            revalidate();
            if (getPage() != null) {
                getPage().validateElementLocations();
            }
        } finally {
            if (addOnProperties != null) {
                addOnProperties.remove("publish.preview");
            }
        }
        return true;
    }

    @Override
    public void paintComponent(Graphics g) {
        // Do nothing
    }

    /**
     * @see Element#setDataFrom
     */
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        // Throws ClassCastException unless src is a StoreOrderElement; beyond the superclass copy,
        // only the button label is taken over.
        StoreOrderElement source = (StoreOrderElement) src;
        buttonElement.setLabel(source.buttonElement.getLabel());
    }

    /**
     * Writes this element's published HTML to out, updating the add-on properties "publish.local"
     * and "formId" as a side effect.
     */
    public synchronized void publish(PublishContext context, PrintWriter out) {
        try {
            ElementContainer elementContainer = getTopLevelPage();
            StoreProductElement product = (StoreProductElement) SwingUtilities
                    .getAncestorOfClass(StoreProductElement.class, this);
            if (product != null) {
                elementContainer = product;
            }
            int formID = context.getCurrentFormID();
            String value = String.valueOf(context.isLocal());
            // Written only when it differs from the stored value; for example, a local publish
            // stores "true".
            if (!value.equals(getAddOnPropertySet().getProperty("publish.local")))
                getAddOnPropertySet().setProperty("publish.local", value);
            // A current form ID of 3 stores formId "form3".
            getAddOnPropertySet().setProperty("formId", "form" + formID);

            String body = getAddOnFileSection("Body");
            // Without a Body section, the element publishes only an HTML comment holding its
            // toString value.
            if (body == null)
                body = "<!--" + this + "-->"; // Default in case of no template

            if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
                out.print("<!--$begin htmlBefore$-->");
                out.print(getHtmlBefore());
                out.print("<!--$end htmlBefore$-->");
            }
            if (getHtmlInside() != null && getHtmlInside().length() > 0) {
                // When the body has no placeholder, the inside HTML is written as a marked block;
                // otherwise it is written as a $htmlInside comment, and the placeholder in body is
                // passed to Util.changestr with a space-prefixed form.
                if (body.indexOf("{$element.htmlInside}") == -1) {
                    out.print("<!--$begin htmlInside$-->");
                    out.print(getHtmlInside());
                    out.print("<!--$end htmlInside$-->");
                } else {
                    out.print("<!--$htmlInside " + getHtmlInside() + "" + "$" + "-->");
                    body = Util.changestr("{$element.htmlInside}", body, " {$element.htmlInside}");
                }
            }
            // Metadata is written unless the property is exactly "false"; an absent property
            // counts as true.
            boolean publishAddOnInfo = !"false".equals(addOnProperties.get("publishAddOnInfo"));
            if (publishAddOnInfo) {
                out.print("<!--$addOn ");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                Map composite = new HashMap();
                PropertySet addOnPropertySet = getAddOnPropertySet();
                // Each property is copied, plus "<key>.type" when its type is not TYPE_STRING. A
                // key "orderText" of type 2 adds "orderText.type" = "2".
                for (Iterator i = addOnProperties.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    composite.put(e.getKey(), e.getValue());
                    int type = addOnPropertySet.getType((String) e.getKey());
                    if (type != PropertySet.TYPE_STRING)
                        composite.put(((String) e.getKey()) + ".type", String.valueOf(type));
                }
                composite.put("addOn", getAddOnFileURL());
                // getClass() returns the runtime class, which for a StoreOrderElement never equals
                // AddOnElement, so the class name is always recorded.
                if ((Object) getClass() != AddOnElement.class)
                    composite.put("addOn.class", getClass().getName());
                if (getName() != null)
                    composite.put("element.name", getName());
                String icon = getElementPropertySet().getProperty("icon");
                if (icon != null)
                    composite.put("element.icon", icon);
                // The composite map is serialized into the buffer and printed inside the $addOn
                // comment.
                Util.storeProperties(composite, buffer);
                out.print(new String(buffer.toByteArray()));
                out.print("$-->");
                // Pairs with the end exclude marker written after the body; both are written only
                // when metadata was written.
                out.print("<!--$begin exclude$-->");
            }

            out.print(replaceVariables(body, getCompositePropertySet(context)).trim());
            if (publishAddOnInfo) {
                out.print("<!--$end exclude$-->");
            }
            if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
                out.print("<!--$begin htmlAfter$-->");
                out.print(getHtmlAfter());
                out.print("<!--$end htmlAfter$-->");
            }
        } catch (IOException e) {
            // An IOException from writing the properties is rethrown unchecked, so callers of
            // publish need not declare it.
            throw new RuntimeException(e);
        } finally {
            if (addOnProperties != null) {
            }
        }
    }

    /**
     * @see Element#getPopupMenuKey
     */
    protected String getPopupMenuKey() {
        return "menu.context.store.order.actions";
    }

    /**
     * Sizes the container from the button alone; add and remove are no-ops because buttonElement
     * is held in a field.
     */
    private class OrderLayout extends ElementLayout {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void layoutContainer(Container parent) {
            super.layoutContainer(parent);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return buttonElement.getMinimumSize();
        }

        /**
         * The preferred size equals the button's minimum size, keeping the element as small as the
         * button allows.
         */
        public Dimension preferredLayoutSize(Container parent) {
            return buttonElement.getMinimumSize();
        }

        public void removeLayoutComponent(Component comp) {
        }
    }

}
