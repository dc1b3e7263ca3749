/*
 * Represents a store's view-cart image as a picture element. Its link is fixed to a server-side
 * include tag and cannot be changed, and its image falls back to a site default asset when none is
 * set. Its properties dialog lets the user choose only the image. Publishing writes marker
 * comments (htmlBefore, htmlInside, name, storeViewCart, img, mouseOver, exclude, htmlAfter)
 * around the anchor and img tags. The dialog builds its form from an XML layout string, turns the
 * custom imagePreview tag into a preview through process, and keeps that preview in step with the
 * chooser through a document listener.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
    StoreViewCartElement

    This is an element that represents the View Cart element.
 */
public class StoreViewCartElement extends PictureElement
{
    /**
     * The link target is this include comment, wrapped as a static href; both constructors install
     * it, so every instance starts with this link.
     */
    private static String STORE_TAG = "<!--#ystore_cart -->";

    public StoreViewCartElement() {
        super();
        link = new Link(new StaticHREF(STORE_TAG));
    }

    public StoreViewCartElement(ImageAsset imageAsset) {
        super(imageAsset);
        link = new Link(new StaticHREF(STORE_TAG));
    }

    /**
     * Resource key for this element's context-menu actions.
     */
    protected String getPopupMenuKey() {
        return "menu.context.store.viewCart.actions";
    }

    /**
     * Together with the empty setLink, this keeps the fixed cart link from being replaced through
     * the link UI.
     */
    public boolean isLinkable() {
        return false;
    }

    public void setLink(Link newLink) {
        // no-op
    }

    /**
     * Lazy default: when no image is set, looks up the asset named by the message key in the
     * active site and stores it through setImageAsset, so later calls return the stored asset;
     * while the stored value stays null, the lookup runs again on every call.
     */
    public ImageAsset getImageAsset() {
        if(super.getImageAsset() == null) {
            setImageAsset((ImageAsset)ApplicationFrame.getInstance().getActiveSite().getAsset(Util.msg("store.default.view.cart.image")));
        }
        return super.getImageAsset();
    }

    /**
     * Returns whatever the dialog's result field holds once show returns.
     */
    public boolean showPropertiesDialog() {
        return StoreViewCartDialog.show(this);
    }

    /** Dialog class for Store View Cart element */
    static class StoreViewCartDialog extends PropertySetDialog {

        /**
         * Builds the dialog, shows it and reports the result field inherited from
         * PropertySetDialog.
         */
        public static boolean show(final StoreViewCartElement item) {
            StoreViewCartDialog dialog = new StoreViewCartDialog(item);
            dialog.setVisible(true);
            return dialog.result;
        }

        private StoreViewCartDialog(StoreViewCartElement item) {
            // The layout has a prompt row, a preview area 150 pixels tall bound to the imageAsset
            // property, and a labelled chooser row; {$message.…} placeholders resolve through the
            // "message." set that getPropertySet adds.
            super(ApplicationFrame.getInstance(), Util.msg("store.insert.view.cart"), getPropertySet(item),
            "<table insets=\"6,6,6,6\">" +
            "  <row>" +
            "    <cell>" +
            "      <label>{$message.store.select.image}</label>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell weightx=\"1\" fill=\"both\" insets=\"3,3,3,3\">" +
            "      <table title=\"{$message.preview}\"><row><cell weightx=\"1\" fill=\"both\" height=\"150\">" +
            "      <imagePreview id=\"imagePreview\" field=\"imageAsset\"/>" +
            "      </cell></row></table>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell>" +
            "       <label labelFor=\"imageAsset\">{$message.addon.drift.image}</label>" +
            "    </cell>" +
            "    <cell>" +
            "      <imageChooser id=\"imageAsset\"/>" +
            "    </cell>" +
            "  </row>" +
            "</table>", "context.store.viewcart");


            // By this point the superclass constructor has parsed the layout, and
            // processImagePreview has put the preview into components under its id, so both
            // lookups find their widgets.
            Component comp = components.get("imageAsset");
            final ImageChooser imageChooser = (ImageChooser)comp;
            final ImagePreview imagePreview = (ImagePreview)components.get("imagePreview");
            // The chooser's text changes only by picking an image, not by typing.
            imageChooser.setEditable(false);
            // Any insert, removal or attribute change in the chooser's document reloads the
            // preview from the selected file.
            imageChooser.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    updateImageIcon();
                }
                public void insertUpdate(DocumentEvent e) {
                    updateImageIcon();
                }
                public void removeUpdate(DocumentEvent e) {
                    updateImageIcon();
                }

                private void updateImageIcon() {
                    imagePreview.setFile(imageChooser.getSelectedFile());
                }
            });

        }


        /**
         * Called for each layout tag; only imagePreview is handled here, and every other tag falls
         * through to the base dialog.
         */
        protected JComponent process(org.w3c.dom.Element element) {
            if (element.getTagName().equals("imagePreview"))
                return processImagePreview(element);

            return super.process(element);
        }


        /**
         * Registers the preview under its id and seeds it from the current property value, which
         * is looked up as a site path with a leading slash, e.g. "images/cart.gif" becomes
         * "/images/cart.gif"; the preview gets a file only when that asset is an ImageAsset,
         * otherwise it starts empty.
         */
        protected JComponent processImagePreview(org.w3c.dom.Element element) {
            ImagePreview field = new ImagePreview();
            field.setBorder(null);
            components.put(element.getAttribute("id"),field);

            String currentValue = propertySet.getProperty(element.getAttribute("field"));
            RelativePathAsset asset = ApplicationFrame.getInstance().getActiveSite().getAsset("/" + currentValue);
            if (asset instanceof ImageAsset)
              field.setFile(asset.getLocalPath());

            return field;
        }

        /**
         * Exposes only the imageAsset property, through reflection on the element, as the base
         * set, and mounts the message set under the "message." prefix for the layout's
         * placeholders.
         */
        public static PropertySet getPropertySet(StoreViewCartElement element) {
            PropertySet ourPropertySet = new ReflectivePropertySet(element,
                new String[] { "imageAsset" });

            CompositePropertySet cps = new CompositePropertySet();
            cps.setBasePropertySet(ourPropertySet);
            cps.addPropertySet("message.", Util.getMessagePropertySet());
            return cps;
        }
    }

    /**
        Return the type name of this element.
     */
    public String getElementType() {
        return "ViewCart";
    }

    public void publish(PublishContext context, PrintWriter out){
        if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }

        // The raw htmlInside text goes into a marker comment here; an escaped copy is later placed
        // inside the img tag.
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }

        // Without an image, only the htmlBefore and htmlAfter blocks are written.
        if(getImageAsset() != null) {

            if (getName() != null) {
                out.print("<!--$"+ "name "+getName()+"$"+"-->");
            }

            // The image scaled to the element's current size; it can be a different asset from the
            // original.
            ImageAsset sizedImageAsset = getScaledImageAsset(context);

            if (sizedImageAsset != null) {
                // The marker makes the reader take the next image as the view cart, so it is
                // written only together with that image.
                out.print("<!--$"+"storeViewCart ");
                out.print("$" + "-->");
                // Used both as the img src and as the image restored by onMouseOut.
                String hrefString = sizedImageAsset.getHREF().getLinkString(context);

                String imageName = null;
                // A mouse-over swap needs the image to be addressable through document.images, so
                // it gets the name "i" plus the context's unique id for this element.
                if (getMouseOverImageAsset() != null)
                    imageName = "i" + context.getUniqueID(this);

                String linkHref = "";
                // In local mode, an anchor that shows the unsupported-feature alert is written
                // instead of the cart link.
                if (context.isLocal()) {
                    out.print("<a href=\"javascript:alert('" + Util.msg("form.local.unsupported.message") + "')\"/>");
                } else {
                    if (link != null)
                         linkHref = link.getHREF().getLinkString(context);
                    else if (getMouseOverImageAsset() != null)
                        linkHref = "javascript:void(0)";

                    // The opening anchor is wrapped in exclude markers.
                    if (linkHref != null) {
                        out.println("<!--$begin exclude$" + "-->");

                        out.print("<a href=\"" + linkHref + "\"");
                        if (link.getTarget() != null)
                            out.print(" target=\"" + link.getTarget() + "\"");
                        if (getMouseOverImageAsset() != null)
                            out.print(" onMouseOver=\"document.images['" + imageName + "'].src='" +
                                      getMouseOverImageAsset().getHREF().getLinkString(context) +
                                      "'\"" + "  onMouseOut=\"document.images['" + imageName + "'].src='" +
                                      hrefString + "'\"");
                        out.print(">");

                        out.print("<!--$end exclude$" + "-->");
                    }
                }
                // When scaling produced a different asset, the img marker records the original
                // asset's id.
                if (getImageAsset() != sizedImageAsset)
                    out.print("<!--$"+"img "+getImageAsset().getAssetID()+""+"$"+"-->");
                if (getMouseOverImageAsset() != null)
                    out.print("<!--$" + "mouseOver " + getMouseOverImageAsset().getAssetID() + "" + "$" + "-->");

                // Width and height come from the element's inner bounds, not from the image file.
                Rectangle bounds = getInnerBounds();
                out.print("<img src=\"" + hrefString + "\" width=\"" + bounds.width + "\" height=\"" + bounds.height + "\"");

                // In local mode linkHref stays the empty string, which is not null, so the border
                // attribute is still written.
                if (linkHref != null)
                    out.print(" border=\"0\"");
                if (getAltText() != null)
                    out.print(" alt=\"" + Util.changestr("\"", getAltText(), "&quot;") + "\"");
                if (imageName != null)
                    out.print(" name=\"" + imageName + "\"");
                if(getHtmlInside() != null && getHtmlInside().length() > 0) {
                // Angle brackets are escaped before the text goes inside the tag.
                out.print(' ');
                // Angle brackets are turned into entities before the raw text goes inside the tag,
                // e.g. "a>b" becomes "a&gt;b". The unescaped text was already written in the
                // htmlInside marker above.
                out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
                }
                out.print(">");
                // The closing anchor is wrapped in exclude markers and is written whenever link is
                // set, which also closes the local-mode alert anchor.
                if (link != null)
                    out.print("<!--$begin exclude$" + "--></a><!--$end exclude$" + "-->");
                if (getName() != null) {
                    out.print("<!--$end name$"+"-->");
                }
            }
        }

        // htmlAfter is written after the image, or alone when there is no image.
        if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }
}
