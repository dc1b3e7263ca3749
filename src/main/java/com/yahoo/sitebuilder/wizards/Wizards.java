/*
 * Static entry points build a ProcessingEngine from a template path, a base property URL and
 * properties, then publish a template URL through it, optionally with whitespace preservation or a
 * completion listener. One variant picks the engine class at runtime through its (String, URL,
 * Properties) constructor. Separately, getPropertySet layers wizard properties read from a URL and
 * the shared message properties over an empty mutable base set.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MutableTypeMapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Properties;

public class Wizards {
  
  public static void publish(String templatePath,
    URL wizardBasePropertyUrl, URL templateUrl, Properties props)
    throws IOException {
  // Delegates with whiteSpacePreserve set to false.
  publish(templatePath, wizardBasePropertyUrl, templateUrl, props, false);
}

public static void publish(String templatePath,
    URL wizardBasePropertyUrl, URL templateUrl, Properties props, boolean whiteSpacePreserve)
    throws IOException {
  ProcessingEngine engine =
    new ProcessingEngine(templatePath, wizardBasePropertyUrl, props, whiteSpacePreserve);
  engine.publish(templateUrl);
}

  public static void publish(String templatePath, URL wizardBasePropertyUrl, URL templateUrl, Properties props, boolean whiteSpacePreserve, WizardCompletionListener listener)
      throws IOException {    
    ProcessingEngine engine =
      new ProcessingEngine(templatePath, wizardBasePropertyUrl, props, whiteSpacePreserve);
    engine.publish(templateUrl, listener);
  }

  public static void publish(String            absoluteFileName,
                             URL               wizardBasePropertyUrl,
                             URL               templateUrl,
                             Properties        props,
                             Class             engineClass) throws IOException {
      // instantiate the given engine class reflectively and publish with it
      try {
        // The three parameter types are resolved on first use and cached in the static fields
        // below; the engine class must declare a public constructor taking exactly these types.
        Constructor propConstructor = engineClass.getConstructor(new Class[] {stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, urlClass == null ? (urlClass = loadClass("java.net.URL")) : urlClass, propertiesClass == null ? (propertiesClass = loadClass("java.util.Properties")) : propertiesClass});
        ProcessingEngine processingEngine = (ProcessingEngine)propConstructor.newInstance(
          new Object[] {absoluteFileName, wizardBasePropertyUrl, props});
        processingEngine.publish(templateUrl);
      } catch (Exception ex) {
        Util.reportException(ex);
      }
  }
  public static PropertySet getPropertySet(String absoluteFileName, URL wizardBasePropertyUrl) {
    CompositePropertySet compPropSet = new CompositePropertySet();
    // Without a base URL, only the message layer is added to the composite.
    if (wizardBasePropertyUrl != null)
      compPropSet.addPropertySet("wizards.", getTemplatePropertySet(wizardBasePropertyUrl));
    compPropSet.addPropertySet("message.", Util.getMessagePropertySet());
    MutableTypeMapPropertySet mutablePropSet = new MutableTypeMapPropertySet();
    compPropSet.setBasePropertySet(mutablePropSet);
    return compPropSet;
  }
  private static PropertySet getTemplatePropertySet(URL url) {
    CompositePropertySet propSet = new CompositePropertySet();
    try {
      Properties properties = new Properties();
      InputStream inputStream = url.openConnection().getInputStream();
      try {
        properties.load(inputStream);
      } finally {
        // Closing in finally releases the stream even when load throws.
        inputStream.close();
      }
      MutableTypeMapPropertySet localPropSet = new MutableTypeMapPropertySet(properties);
      propSet.addPropertySet("message.", localPropSet);
    } catch (IOException e) {
      // On a read failure the returned set is still a non-null composite, with no properties from
      // the URL added.
      Util.reportException(e);
    }
    return propSet;
  }

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      // Rethrows as an unchecked Error with the original exception kept as its cause, so callers
      // need no checked handling.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static Class stringClass;
  static Class urlClass;
  static Class propertiesClass;
}
