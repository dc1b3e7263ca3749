package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.wizards.WizardDialog;
import com.yahoo.sitebuilder.wizards.Wizards;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A template that opens a wizard dialog. createThumbnail is not supported, so the icon builder in
 * TemplateFactory only handles StaticTemplate instances.
 */
public class WizardTemplate extends AbstractTemplate {
    /**
     * HTML path to the wizard template.
     */
    protected URL htmlPath;
    
    /**
     * Icon for the wizard.
     */
    protected URL iconPath;
    
    /**
     * URL to properties file 
     */
    protected URL propertiesPath;

    /**
     * Path to the xml file that contains the fields of the wizard.
     */
    private String xmlPath;
    
    /** Wizard dialog classname */
    private String dialogClass;
    
    private int variant;

    /*
     * Cached class lookups used for reflection
     */
    static Class stringClass;
    static Class urlClass;
    static Class propertySetClass;
    static Class imageIoClass;

    public WizardTemplate(
        String templateKey,
        String logicalPath,
        String xmlPath,
        URL htmlPath,
        URL propertiesPath,
        URL iconPath,
        String dialogClass,
        int variant) {
        super(templateKey, logicalPath);
        this.xmlPath = xmlPath;
        this.htmlPath = htmlPath;
        this.propertiesPath = propertiesPath;
        this.iconPath = iconPath;
        this.dialogClass = dialogClass;
        this.variant = variant;
    }

    /**
     * An IOException while reading the wizard XML is reported, and no dialog opens.
     */
    public void create() {
        try {
            String xml = Util.readFully(new InputStreamReader(Util.loadURL(xmlPath)));
            PropertySet prop = Wizards.getPropertySet(getTemplateKey(), propertiesPath);

            // use the configured dialog class; fall back to the default wizard dialog on any failure
            try {
                // The configured class needs a public static show(String, String, URL, URL,
                // PropertySet). Any failure to find or invoke it falls back to WizardDialog,
                // including an exception thrown inside the custom dialog itself.
                Method method = Class.forName(dialogClass).getMethod(
                    "show", new Class[] {
                        stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                        stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                        urlClass != null ? urlClass : (urlClass = classForName("java.net.URL")),
                        urlClass != null ? urlClass : (urlClass = classForName("java.net.URL")),
                        propertySetClass != null ? propertySetClass : (propertySetClass = classForName("com.yahoo.sitebuilder.properties.PropertySet"))});
                method.invoke(null, new Object[] { xml, getTemplateKey(), propertiesPath, htmlPath, prop });
            } catch(Exception ex) {
                WizardDialog.show(xml, getTemplateKey(), propertiesPath, htmlPath, prop);
            }
        } catch (IOException e) {
            Util.reportException(e);
        }
    }

    public Icon getIcon(int size) {
        // SMALL_ICON gives the shared small wizard icon. Any other size reads iconPath at its
        // stored size and returns null if the read fails.
        if (size == SMALL_ICON) {
            return Util.getIcon(Util.msg("template.wizard.small.icon"));
        } else {
            try {
                // image reads are serialized on the ImageIO class
                Class imageIoType = (imageIoClass != null) ? imageIoClass : (imageIoClass = classForName("javax.imageio.ImageIO"));
                synchronized(imageIoType) {
                      return new ImageIcon(ImageIO.read(iconPath));
                }
            } catch (IOException e) {
                // can't load image, and no way to notify user, so at least log it
                e.printStackTrace();
                return null;
            }
        }
    }

    public BufferedImage createThumbnail() {
        // Wizards have no page to render, so there is nothing to thumbnail.
        throw new UnsupportedOperationException("Wizard template does not support createThumbNail");
    }

    public int getVariant() {
        return variant;
    }

    public String getUniqueTemplateName() {
        // Parsed back by TemplateFactory.getTemplateByName. Key "store" with variant 7 gives
        // "store,7".
        return getTemplateKey() + "," + variant;
    }

    /**
     * A missing class is treated as a fatal linkage error rather than a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
