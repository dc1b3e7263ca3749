/*
 * TemplateFactory builds Template objects from a template key and a variant number, reading
 * per-key settings from Site.getTemplateProperties() and shared paths and names from Util.msg.
 * getTemplate and getTemplateByName both end in createTemplate, which returns a WizardTemplate for
 * the product wizard variant and a StaticTemplate for every other variant, building a new object
 * on each call. getAllTemplates finds every key with a "template.<key>.name" property, expands its
 * variants through getVariantsForTemplate and parseVariantString, and builds one template per
 * pair. The variant numbers also select path suffixes, template types and default file names. main
 * renders a thumbnail for each static template and writes it as a JPEG file.
 */
package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Factory class used to create templates.
 * <p>
 * In addition to the factory methods to create templates, this class also contains
 * a main() method to build icons from the templates.
 */
public class TemplateFactory
{
    /**
     * Types returned by getTemplateType; several variants collapse into one type, so a type cannot
     * be turned back into a single variant.
     */
    public static final int TYPE_HOME = 0;
    public static final int TYPE_BLANK = 1;
    public static final int TYPE_ABOUT_US = 2;
    public static final int TYPE_CONTACT_US = 3;
    public static final int TYPE_SERVICES = 4;
    public static final int TYPE_PRODUCTS = 5;
    public static final int TYPE_PHOTOS = 6;
    public static final int TYPE_OTHER = 7;

    /**
     * Variant numbers are written into icon file names (" - 3") and into "key,variant" strings, so
     * changing a value changes those lookups as well.
     */
    public static final int VARIANT_DEFAULT = 0;
    public static final int VARIANT_HOME = 1;
    public static final int VARIANT_BLANK = 2;
    public static final int VARIANT_SERVICES = 3;
    public static final int VARIANT_ABOUT_US = 4;
    public static final int VARIANT_CONTACT_US = 5;

    public static final int VARIANT_PRODUCT_WIZARD = 7;
    public static final int VARIANT_HOTJOBS_HOME = 9;
    public static final int VARIANT_HOTJOBS_SERVICES = 10;
    public static final int VARIANT_PERSONAL_HOME = 11;
    public static final int VARIANT_PERSONAL_ABOUT_ME = 12;
    public static final int VARIANT_PERSONAL_PHOTOS = 13;
    public static final int VARIANT_PERSONAL_CONTACT_ME = 14;
    public static final int VARIANT_VERTICAL_BLANK = 15;
    public static final int VARIANT_VERTICAL_HOME = 16;

    /** Path suffix for default template variants */
    private static final String VARIANT_DEFAULT_SUFFIX = "";

    /** Path suffix for home template variants */
    private static final String VARIANT_HOME_SUFFIX =
            "/" + Util.msg("template.variant.home.name");

    /** Path suffix for blank template variants */
    private static final String VARIANT_BLANK_SUFFIX =
            "/" + Util.msg("template.variant.blank.name");

    /** Path suffix for services template variants */
    private static final String VARIANT_SERVICES_SUFFIX =
            "/" + Util.msg("template.variant.services.name");

    /** Path suffix for about us template variants */
    private static final String VARIANT_ABOUT_US_SUFFIX =
            "/" + Util.msg("template.variant.aboutus.name");

    /** Path suffix for contact us template variants */
    private static final String VARIANT_CONTACT_US_SUFFIX =
            "/" + Util.msg("template.variant.contactus.name");

    /** Path suffix for product wizard template variants */
    private static final String VARIANT_PRODUCT_WIZARD_SUFFIX =
        "/" + Util.msg("template.variant.product.wizard.name");

    /** Path suffix for hotjobs home template variants */
    private static final String VARIANT_HOTJOBS_HOME_SUFFIX = VARIANT_HOME_SUFFIX;

    /** Path suffix for hotjobs services template variants */
    private static final String VARIANT_HOTJOBS_SERVICES_SUFFIX = VARIANT_SERVICES_SUFFIX;

    /** Path suffix for personal home template variants */
    private static final String VARIANT_PERSONAL_HOME_SUFFIX = VARIANT_HOME_SUFFIX;

    /** Path suffix for personal about me template variants */
    private static final String VARIANT_PERSONAL_ABOUT_ME_SUFFIX =
            "/" + Util.msg("template.variant.personal.aboutme.name");

    /** Path suffix for personal photos template variants */
    private static final String VARIANT_PERSONAL_PHOTOS_SUFFIX =
            "/" + Util.msg("template.variant.personal.photos.name");

    /** Path suffix for personal contact me template variants */
    private static final String VARIANT_PERSONAL_CONTACT_ME_SUFFIX =
            "/" + Util.msg("template.variant.personal.contactme.name");


    /** Can be set to true when we are making the icons. */
    public static boolean makingIcons = false;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private TemplateFactory()
    {
        // do nothing
    }


  // ======================================================================
  //      Template Factory API
  // ======================================================================

    public static Template getTemplate(String keyString)
    {
        // Uses VARIANT_DEFAULT, which leaves the icon path unchanged and adds no path suffix, even
        // for a key whose properties list named variants.
        return getTemplate(keyString, VARIANT_DEFAULT);
    }

    /**
     * Accepts a bare key or the "key,variant" form built by WizardTemplate.getUniqueTemplateName;
     * for example "shop,7" splits into key "shop" and variant 7, giving a wizard template. The
     * split is at the first comma.
     */
    public static Template getTemplateByName(String uniqueTemplateName) {
        int comma = uniqueTemplateName.indexOf(",");
        if (comma < 0) {
            return getTemplate(uniqueTemplateName);
        } else {
            // the name has the form "key,variant"
            String templateKey = uniqueTemplateName.substring(0, comma);
            // A non-numeric tail such as "shop,home", or one with a space, makes parseInt throw
            // NumberFormatException.
            int variant = Integer.parseInt(uniqueTemplateName.substring(comma + 1));
            return getTemplate(templateKey, variant);
        }
    }

    /**
     * Gets the type of the passed-in template
     *
     * @param template the template to find information for
     */
    public static int getTemplateType(Template template)
    {
        // A static template's type depends only on its variant, not on its key.
        if (template instanceof StaticTemplate) {
            int variant = ((StaticTemplate) template).getVariant();
            ((AbstractTemplate) template).getTemplateKey();
            switch (variant) {
                // A template without named variants is reported as TYPE_OTHER, although
                // getDefaultFileName gives it the home file name.
                case VARIANT_DEFAULT:
                    return TYPE_OTHER;

                // Each family's own variants map to the generic type; for example
                // VARIANT_PERSONAL_HOME (11) gives TYPE_HOME.
                case VARIANT_HOME:
                case VARIANT_HOTJOBS_HOME:
                case VARIANT_PERSONAL_HOME:
                case VARIANT_VERTICAL_HOME:
                    return TYPE_HOME;

                case VARIANT_BLANK:
                case VARIANT_VERTICAL_BLANK:
                    return TYPE_BLANK;

                case VARIANT_ABOUT_US:
                case VARIANT_PERSONAL_ABOUT_ME:
                    return TYPE_ABOUT_US;

                case VARIANT_CONTACT_US:
                case VARIANT_PERSONAL_CONTACT_ME:
                    return TYPE_CONTACT_US;

                case VARIANT_SERVICES:
                case VARIANT_HOTJOBS_SERVICES:
                    return TYPE_SERVICES;

                case VARIANT_PERSONAL_PHOTOS:
                    return TYPE_PHOTOS;

                // VARIANT_PRODUCT_WIZARD on a static template, or any number without a constant,
                // ends here.
                default:
                    throw new IllegalArgumentException("Wrong template variant: " +
                        template.toString() + " " + variant);
            }
        }

        // A wizard template has a type only with the product wizard variant; any other variant
        // falls through to the throw below.
        if (template instanceof WizardTemplate) {
            int variant = ((WizardTemplate) template).getVariant();
            if (variant == VARIANT_PRODUCT_WIZARD) {
                return TYPE_PRODUCTS;
            }
        }

        // Also reached for any Template that is neither a StaticTemplate nor a WizardTemplate.
        throw new IllegalArgumentException("Wrong template variant: " + template.toString());
    }

    /**
     * @return False for the resume templates, true for all others.
     */
    public static boolean containsNavbar(String templateKey)
    {
        // This is a substring test, so any key containing "resume1" or "resume2" returns false.
        // The key must not be null.
        if (templateKey.indexOf("resume1") != -1 || templateKey.indexOf("resume2") != -1) {
            return false;
        }
        return true;
    }

    /**
     * Locks the TemplateFactory class monitor, the same lock used by loadTemplates and
     * getAllTemplates. Because Java locks are reentrant, loadTemplates can call this method while
     * already holding the lock.
     */
    public synchronized static Template getTemplate(String keyString, int variant)
    {
        return createTemplate(keyString, variant);
    }


  // ======================================================================
  //      Private Methods/Utilities
  // ======================================================================

    private static Template createTemplate(String key, int variant)
    {
        // "blank" bypasses the properties map: its name, HTML and icon come from message
        // resources, and the variant argument is ignored in favour of VARIANT_DEFAULT.
        if (key.equals("blank")) {
            return new StaticTemplate(
              "blank",
              "/" + Util.msg("template.variant.blank.name"),
              TemplateFactory.class.getResource(Util.msg("template.blank.html")),
              TemplateFactory.class.getResource(Util.msg("template.blank.icon")),
              VARIANT_DEFAULT,
              false);
        }

        try {
            // Every per-template setting is read as "template.<key>.<field>"; absent entries come
            // back as null.
            Map<String, String> templateProperties = Site.getTemplateProperties();
            String prefix = "template." + key;
            String name = templateProperties.get(prefix + ".name");
            String iconPath = templateProperties.get("template." + key + ".icon.path");

            // Named variants get their own icon file, while default and both vertical variants use
            // the base icon.
            if (variant != VARIANT_DEFAULT && variant != VARIANT_VERTICAL_BLANK &&
                    variant != VARIANT_VERTICAL_HOME) {
                // Inserts " - <variant>" before a three-character extension at the end; for
                // example ".../shop.jpg" with variant 3 becomes ".../shop - 3.jpg". An extension
                // of any other length does not match and is left unchanged.
                iconPath = iconPath.replaceAll("\\.(\\w\\w\\w)$", " - " + variant + ".$1");
            }

            // Every variant except the product wizard gives a StaticTemplate.
            if (variant != VARIANT_PRODUCT_WIZARD) {
                StaticTemplate template = new StaticTemplate(
                        key,
                        "/" + name + getVariantSuffix(variant),
                        new URL(templateProperties.get(prefix + ".html.path")),
                        new URL(iconPath),
                        variant);

                // The default file name is set only when this property exists.
                String fileName = templateProperties.get(prefix + ".default.fileName");

                if (fileName != null) {
                    template.setDefaultFileName(fileName);
                }

                return template;
            } else {
                // code to construct wizard templates
                URL wizardPropertiesURL = null;
                // A malformed wizard properties URL leaves wizardPropertiesURL null and the wizard
                // is still built; WizardTemplate later passes that value to
                // Wizards.getPropertySet.
                try {
                    wizardPropertiesURL = new URL(templateProperties.get(prefix +
                        ".wizard.properties.path"));
                } catch (MalformedURLException e) {
                    // ignored; the wizard is created without a properties URL
                }
                // All wizard templates share one XML path from message resources rather than a
                // per-key property.
                String wizardXML = Util.msg("store.wizard.xml.path");
                return new WizardTemplate(
                    key,
                    "/" + name + getVariantSuffix(variant),
                    wizardXML,
                    new URL(templateProperties.get(prefix + ".html.path")),
                    wizardPropertiesURL,
                    new URL(iconPath),
                    templateProperties.get(prefix + ".wizard.dialog"),
                    variant);
            }
        } catch (MalformedURLException e) {
            // A malformed HTML or icon URL becomes an unchecked exception, so a caller such as
            // loadTemplates stops at the first bad entry.
            throw new RuntimeException(e);
        }
    }


    /**
     * Has nothing to clear, because templates are built fresh on every request and never stored
     * here.
     */
    public static void flush() {
    }


    /**
     * Generates the name used for the variant type.
     *
     * @param variant the variant type to generate the name for
     * @return name for the variant type
     */
    public static String getVariantSuffix(int variant)
    {
        // createTemplate calls this for every variant except VARIANT_DEFAULT on "blank", so a
        // number with no case below makes template creation throw IllegalArgumentException with no
        // message. Hotjobs and personal home reuse the home or services suffix, and both vertical
        // variants reuse the empty default suffix, so their paths equal the base path.
        switch (variant) {
            case VARIANT_DEFAULT:
                return VARIANT_DEFAULT_SUFFIX;

            case VARIANT_HOME:
                return VARIANT_HOME_SUFFIX;

            case VARIANT_BLANK:
                return VARIANT_BLANK_SUFFIX;

            case VARIANT_SERVICES:
                return VARIANT_SERVICES_SUFFIX;

            case VARIANT_ABOUT_US:
                return VARIANT_ABOUT_US_SUFFIX;

            case VARIANT_CONTACT_US:
                return VARIANT_CONTACT_US_SUFFIX;

            case VARIANT_PRODUCT_WIZARD:
                return VARIANT_PRODUCT_WIZARD_SUFFIX;

            case VARIANT_HOTJOBS_HOME:
                return VARIANT_HOTJOBS_HOME_SUFFIX;

            case VARIANT_HOTJOBS_SERVICES:
                return VARIANT_HOTJOBS_SERVICES_SUFFIX;

            case VARIANT_PERSONAL_HOME:
                return VARIANT_PERSONAL_HOME_SUFFIX;

            case VARIANT_PERSONAL_ABOUT_ME:
                return VARIANT_PERSONAL_ABOUT_ME_SUFFIX;

            case VARIANT_PERSONAL_PHOTOS:
                return VARIANT_PERSONAL_PHOTOS_SUFFIX;

            case VARIANT_PERSONAL_CONTACT_ME:
                return VARIANT_PERSONAL_CONTACT_ME_SUFFIX;

            case VARIANT_VERTICAL_BLANK:
                return VARIANT_DEFAULT_SUFFIX;

            case VARIANT_VERTICAL_HOME:
                return VARIANT_DEFAULT_SUFFIX;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns a map of templates, where the key is the template key and variant
     * and the value is the template.
     *
     * @return Some non null map of templates.
     */
    private static synchronized Map<TemplateKey,Template> loadTemplates()
    {
        // A new map is built on each call.
        Map<TemplateKey,Template> templates = new HashMap<TemplateKey,Template>();
        Map<String,String> templateProperties = Site.getTemplateProperties();
        for (Iterator i = templateProperties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String keyString = (String) e.getKey();
            // Every property of the form "template.<key>.name" defines a key; for example
            // "template.shop.name" gives "shop" and "template.a.b.name" gives "a.b".
            if (keyString.startsWith("template.") && keyString.endsWith(".name")) {
                keyString = keyString.substring("template.".length(),
                    keyString.length() - ".name".length());
                // One entry is made per listed variant; a variant repeated in the list overwrites
                // its earlier entry, because TemplateKey treats them as equal.
                int variants[] = getVariantsForTemplate(keyString);
                for (int j = 0; j < variants.length; j++) {
                    templates.put(new TemplateKey(keyString, variants[j]),
                        getTemplate(keyString, variants[j]));
                }
            }
        }

        return templates;
    }


    /**
     * Returns a list of all available templates.
     */
    public synchronized static Template[] getAllTemplates()
    {
        // Every call rebuilds all templates, and the array follows HashMap iteration order, so
        // callers must not rely on its order.
        Map templates = loadTemplates();
        return (Template[]) templates.values().toArray(new Template[templates.size()]);
    }


    /**
     * Returns an array of variants indicated by the string; completesite adds no variant
     */
    public static int[] parseVariantString(String variants)
    {
        List result = new ArrayList();

        // Tokens are split on commas and spaces and compared in lower case, so "Home, aboutus" and
        // "home,aboutus" parse alike. An empty string gives an empty array, and duplicates are
        // kept.
        for (StringTokenizer st = new StringTokenizer(variants, ", "); st.hasMoreTokens();) {
            String token = st.nextToken().toLowerCase();
            if (token.equals("aboutus")) {
                result.add(new Integer(TemplateFactory.VARIANT_ABOUT_US));
            } else if (token.equals("contactus")) {
                result.add(new Integer(TemplateFactory.VARIANT_CONTACT_US));
            } else if (token.equals("home")) {
                result.add(new Integer(TemplateFactory.VARIANT_HOME));
            } else if (token.equals("blank")) {
                result.add(new Integer(TemplateFactory.VARIANT_BLANK));
            } else if (token.equals("services")) {
                result.add(new Integer(TemplateFactory.VARIANT_SERVICES));
            } else if (token.equals("completesite")) {
                // accepted, but adds no variant
            } else if (token.equals("default")) {
                result.add(new Integer(TemplateFactory.VARIANT_DEFAULT));
            } else if (token.equals("productwizard")) {
                result.add(new Integer(TemplateFactory.VARIANT_PRODUCT_WIZARD));
            } else if (token.equals("hotjobs_home")) {
                result.add(new Integer(TemplateFactory.VARIANT_HOTJOBS_HOME));
            } else if (token.equals("hotjobs_services")) {
                result.add(new Integer(TemplateFactory.VARIANT_HOTJOBS_SERVICES));
            } else if (token.equals("personal_home")) {
                result.add(new Integer(TemplateFactory.VARIANT_PERSONAL_HOME));
            } else if (token.equals("personal_aboutme")) {
                result.add(new Integer(TemplateFactory.VARIANT_PERSONAL_ABOUT_ME));
            } else if (token.equals("personal_photos")) {
                result.add(new Integer(TemplateFactory.VARIANT_PERSONAL_PHOTOS));
            } else if (token.equals("personal_contactme")) {
                result.add(new Integer(TemplateFactory.VARIANT_PERSONAL_CONTACT_ME));
            } else if (token.equals("vertical_blank")) {
                result.add(new Integer(TemplateFactory.VARIANT_VERTICAL_BLANK));
            } else if (token.equals("vertical_home")) {
                result.add(new Integer(TemplateFactory.VARIANT_VERTICAL_HOME));
            } else {
                // One unknown token, such as "personalhome" without the underscore, rejects the
                // whole string.
                throw new IllegalArgumentException("unrecognized variant: " + token);
            }
        }
        // Values are unboxed in token order; for example "home, blank,productwizard" gives {1, 2,
        // 7}.
        int[] resultArray = new int[result.size()];
        int index = 0;
        for (Iterator i = result.iterator(); i.hasNext();) {
            resultArray[index++] = ((Integer) i.next()).intValue();
        }
        return resultArray;
    }


    /**  See the properties file. */
    public static String getDefaultFileName(StaticTemplate template)
    {
        // The answer depends only on the template's variant.
        int variant = template.getVariant();
        return getDefaultFileName(variant);
    }


    /**  See the properties file. */
    public static String getDefaultFileName(int variant)
    {
        // VARIANT_DEFAULT and VARIANT_VERTICAL_HOME share the home file name.
        // VARIANT_PRODUCT_WIZARD and unknown numbers throw, with the number as the message.
        switch (variant) {
            case VARIANT_HOME:
            case VARIANT_DEFAULT:
            case VARIANT_VERTICAL_HOME:
                return Util.msg("template.variant.home.default.file.name");

            case VARIANT_BLANK:
            case VARIANT_VERTICAL_BLANK:
                return Util.msg("template.variant.blank.default.file.name");

            case VARIANT_SERVICES:
                return Util.msg("template.variant.services.default.file.name");

            case VARIANT_ABOUT_US:
                return Util.msg("template.variant.aboutus.default.file.name");

            case VARIANT_CONTACT_US:
                return Util.msg("template.variant.contactus.default.file.name");

            case VARIANT_HOTJOBS_HOME:
                return Util.msg("template.variant.hotjobs.home.default.file.name");

            case VARIANT_HOTJOBS_SERVICES:
                return Util.msg("template.variant.hotjobs.services.default.file.name");

            case VARIANT_PERSONAL_HOME:
                return Util.msg("template.variant.personal.home.default.file.name");

            case VARIANT_PERSONAL_ABOUT_ME:
                return Util.msg("template.variant.personal.aboutme.default.file.name");

            case VARIANT_PERSONAL_PHOTOS:
                return Util.msg("template.variant.personal.photos.default.file.name");

            case VARIANT_PERSONAL_CONTACT_ME:
                return Util.msg("template.variant.personal.contactme.default.file.name");

            default:
                throw new IllegalArgumentException(String.valueOf(variant));
        }
    }


    /**
     * Return all the variants for a certain template or <code>VARIANT_DEFAULT</code> if that
     * template doesn't have multiple variants
     */
    public static int[] getVariantsForTemplate(String key) {
        // Without a ".variants" property the key has only the default variant; for example
        // "home,aboutus" gives {1, 4}. An empty value gives an empty array, so loadTemplates adds
        // nothing for that key.
        Map<String,String> templateProperties = Site.getTemplateProperties();
        String variants = templateProperties.get("template." + key + ".variants");
        if (variants == null) {
            return new int[]{VARIANT_DEFAULT};
        } else {
            return parseVariantString(variants);
        }
    }

    /**
     * Create the icon thumbnails
     */
    public static void main(final String[] args) throws IOException
    {
        // The public flag is set first, so it is already true while the frame, site and thumbnails
        // below are set up.
        makingIcons = true;

        // Look and feel and the application frame are set up on the event thread, and
        // invokeAndWait blocks until that work finishes.
        Util.invokeAndWait(new Runnable()
        {
          public void run() {
            ApplicationFrame.setLookAndFeel(Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL), false);
            ApplicationFrame.getInstance().setVisible(true);
            ApplicationFrame.getInstance().setVisible(false);
          }
        });

        // A preview window; each thumbnail is shown in this label as it is written.
        JFrame display = new JFrame("Thumbnail");
        JLabel icon = new JLabel();
        display.getContentPane().add(icon);
        display.setSize(300, 300);
        display.show();

        // "temp" is resolved against the working directory and created if missing; the site opened
        // there is made active before any thumbnail is rendered.
        File temp = new File("temp");
        temp = temp.getCanonicalFile();
        temp.mkdirs();
        Site site = Site.openSite(temp, null);
        ApplicationFrame.getInstance().setActiveSite(site);


        Template[] templates = getAllTemplates();
        for (int i = 0; i < templates.length; i++) {
            // Wizard templates are skipped because their createThumbnail throws
            // UnsupportedOperationException.
            if (templates[i] instanceof StaticTemplate) {
                URL iconPath = ((StaticTemplate) templates[i]).getIconPath();
                // Expects the icon inside a zip under "resources/". Group 1 is the zip base name
                // and group 2 is the path inside it. ".../foo.zip!/resources/img/a.jpg" maps to
                // src/content/us/foo/img/a.jpg (with this system's separator).
                Matcher m = (Pattern.compile(".*/([^/.]+).zip!/resources/(.*)")).matcher(iconPath.toString());
                // The output path is relative to the working directory, so the tool has to be run
                // from the directory that contains "src".
                if (m.matches()) {
                    File file = new File("src" + File.separator + "content" + File.separator +
                            "us" + File.separator + m.group(1) + File.separator +
                            m.group(2).replace('/', File.separatorChar));
                    // An existing thumbnail is never overwritten; delete the file to regenerate
                    // it.
                    if (!file.exists()) {
                        BufferedImage image = templates[i].createThumbnail();
                        // A null image is only reported, and the loop moves on to the next
                        // template.
                        if (image != null)  {
                            System.out.println("*** writing " + file + ", #" + (i + 1) + " of " + templates.length);
                            icon.setIcon(new ImageIcon(image));
                            ImageIO.write(image, "JPEG", file);
                        } else {
                            System.out.println("**** ERROR: unable to write to " + file + " -- is it checked out?");
                        }
                    } else {
                      System.out.println("skipping " + file);
                    }
                } else {
                    // One icon URL outside the zip layout ends the whole run with status 0, and no
                    // further templates are handled.
                    System.out.println("ERROR: iconPath " + iconPath + " does not match regex!");
                    System.exit(0);
                }
            }
        }


        // An explicit exit is needed to end the program, because the visible Swing frame keeps the
        // AWT event thread running.
        System.exit(0);
    }


    /**
     * Map key pairing a template key with a variant, used by loadTemplates.
     */
    private static class TemplateKey
    {
        private String keyString;
        private int variant;

        public TemplateKey(String keyString, int variant)
        {
            // Interning makes equal strings share one reference, which lets equals compare keys
            // with ==.
            this.keyString = keyString.intern();
            this.variant = variant;
        }


        public boolean equals(Object o)
        {
            // Keys are compared by exact class; passing null throws NullPointerException instead
            // of returning false.
            if (o.getClass() == getClass()) {
                TemplateKey key = (TemplateKey) o;
                return key.keyString == keyString && key.variant == variant;
            }
            return false;
        }


        public int hashCode()
        {
            // Equal keys have equal strings and variants, so the XOR hash stays consistent with
            // equals.
            return keyString.hashCode() ^ variant;
        }

    }
}
