package com.yahoo.sitebuilder.xml;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Turns one element of a layout into a Swing component. An XMLLayout asks its handlers in turn
 * until one answers.
 */
public interface XMLHandler {
   /**
    * Returns the component for the element, registering its inputs with the context, or null
    * when the tag is not one this handler knows.
    */
   public JComponent process(Element element, XMLLayout context);
}
