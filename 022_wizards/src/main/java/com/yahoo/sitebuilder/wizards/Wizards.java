package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MutableTypeMapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class contains utility methods for publishing a wizard template.
 */
public class Wizards {

    /**
     * Publish the template given the key, the wizard property, the
     * template itself, and the name value pairs (a <code>Properties</code>
     * vector).
     *
     * @param templateKey The key of the template.
     * @param wizardPropertyURL URL of the wizard properties file.
     * @param templateURL URL of the template to instantiate.
     * @param properties Properties for substitution.
     * @exception IOException Reported if something bad occurs.
     */
    public static void publish(String templateKey, URL wizardPropertyURL,
                               URL templateURL, Properties properties) throws
        IOException {
        // Existing callers get keepAll set to false.
        publish(templateKey, wizardPropertyURL, templateURL, properties,
                false);
    }

    /**
     * Publish the template given the key, the wizard property, the
     * template itself, and the name value pairs (a <code>Properties</code>
     * vector).
     *
     * @param templateKey The key of the template.
     * @param wizardPropertyURL URL of the wizard properties file.
     * @param templateURL URL of the template to instantiate.
     * @param properties Properties for substitution.
     * @param keepAll How to treat properties
     * @exception IOException Reported if something bad occurs.
     */
    public static void publish(String templateKey, URL wizardPropertyURL,
                               URL templateURL, Properties properties,
                               boolean keepAll) throws IOException {
        // A fresh ProcessingEngine is made for every publish.
        new ProcessingEngine(templateKey, wizardPropertyURL, properties,
                             keepAll).publish(templateURL);
    }

    /**
     * Get the property set for this wizard.
     * @param templateKey The key for the page.
     * @param wizardPropertyURL The URL of the wizard properties file.
     * @return The <code>PropertySet</code>.
     */
    public static PropertySet getPropertySet(String templateKey,
                                             URL wizardPropertyURL) {

        // The wizard properties are added under the "wizards." prefix, on
        // top of an empty mutable base property set.
        CompositePropertySet compositePropertySet =
            new CompositePropertySet();
        // Through the two prefixes, a key "k" in the wizard properties file is read here as
        // "wizards.message.k".
        compositePropertySet.addPropertySet("wizards.",
                                            getTemplatePropertySet(wizardPropertyURL));
        // The base set starts empty.
        compositePropertySet.setBasePropertySet(new MutableTypeMapPropertySet());

        return compositePropertySet;
    }

    /**
     * Retrieve the property set that describes this template, with its
     * properties under the "message." prefix.
     *
     * @param url
     *            the URL of the properties file
     *
     * @return The property set for the given URL; empty if it could not be read.
     */
    private static PropertySet getTemplatePropertySet(URL url) {
        CompositePropertySet result = new CompositePropertySet();

        try {
            Properties properties = new Properties();
            InputStream in = url.openConnection().getInputStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            result.addPropertySet("message.",
                                 new MutableTypeMapPropertySet(properties));
        } catch (IOException e) {
            // A read failure is reported, and the empty composite is still returned so callers get
            // a usable property set.
            Util.reportException(e);
        }

        return result;
    }
}
