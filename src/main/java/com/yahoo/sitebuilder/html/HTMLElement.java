package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A representation of an HTML element or tag.  The content between an open and
 * a close tag is represented as a list of nodes that are either other elements
 * or blocks of text.  The name and any attributes are also stored.  
 *
 */
public class HTMLElement extends AbstractNode {
    /**
     * Names are stored in upper case; lookups upper-case their argument first.
     */
    private static final Set<String> KNOWN_TAGS = new HashSet<>();
    private static final Set<String> EMPTY_TAGS = new HashSet<>();

    static {
        KNOWN_TAGS.add("HTML");
        KNOWN_TAGS.add("HEAD");
        KNOWN_TAGS.add("TITLE");
        KNOWN_TAGS.add("SCRIPT");
        KNOWN_TAGS.add("STYLE");
        KNOWN_TAGS.add("BODY");
        KNOWN_TAGS.add("P");
        KNOWN_TAGS.add("BR");
        KNOWN_TAGS.add("HR");
        KNOWN_TAGS.add("H1");
        KNOWN_TAGS.add("H2");
        KNOWN_TAGS.add("H3");
        KNOWN_TAGS.add("H4");
        KNOWN_TAGS.add("H5");
        KNOWN_TAGS.add("H6");
        KNOWN_TAGS.add("B");
        KNOWN_TAGS.add("I");
        KNOWN_TAGS.add("U");
        KNOWN_TAGS.add("STRONG");
        KNOWN_TAGS.add("EM");
        KNOWN_TAGS.add("BIG");
        KNOWN_TAGS.add("SMALL");
        KNOWN_TAGS.add("FONT");
        KNOWN_TAGS.add("A");        
        KNOWN_TAGS.add("IMG");
        KNOWN_TAGS.add("TABLE");
        KNOWN_TAGS.add("TR");
        KNOWN_TAGS.add("TD");
        KNOWN_TAGS.add("UL");
        KNOWN_TAGS.add("OL");
        KNOWN_TAGS.add("LI");
        KNOWN_TAGS.add("DL");
        KNOWN_TAGS.add("DT");
        KNOWN_TAGS.add("DD");
        KNOWN_TAGS.add("BLOCKQUOTE");
        KNOWN_TAGS.add("CENTER");
        KNOWN_TAGS.add("PRE");
        KNOWN_TAGS.add("INPUT");
        KNOWN_TAGS.add("SELECT");
        KNOWN_TAGS.add("OPTION");
        KNOWN_TAGS.add("TEXTAREA");
        KNOWN_TAGS.add("DIV");
        KNOWN_TAGS.add("SPAN");
        KNOWN_TAGS.add("NOSCRIPT");
        KNOWN_TAGS.add("META");
        KNOWN_TAGS.add("APPLET");
        KNOWN_TAGS.add("PARAM");
        KNOWN_TAGS.add("FORM");
        KNOWN_TAGS.add("CODE");
        KNOWN_TAGS.add("DL");
        KNOWN_TAGS.add("DT");
        KNOWN_TAGS.add("DD");

        EMPTY_TAGS.add("B");
        EMPTY_TAGS.add("I");
        EMPTY_TAGS.add("U");
        EMPTY_TAGS.add("HR");
        EMPTY_TAGS.add("BR");
        EMPTY_TAGS.add("IMG");
        EMPTY_TAGS.add("INPUT");
        EMPTY_TAGS.add("META");
    }

    private String name;
    private List<Node> children = new ArrayList<>();
    private Map<String, String> attributes;


    /**
     * Constructs an <code>HTMLElement</code> associated with the given name and attributes.
     *
     * @param name Name of the tag; it is converted to upper case.
     * @param attributes Map of attribute (name, value) pairs.  This may be null.
     */
    public HTMLElement(String name, Map<String, String> attributes) {
        // Interned so the parser can compare names with ==.
        this.name = name.toUpperCase().intern();
        // The map is kept, not copied, so later changes by the caller show through.
        this.attributes = attributes;
    }


    /**
     * Determines the name of this element, i.e. the name of
     * the surrounding opening and closing tags.
     *
     * @return Uppercase name of the tag.
     */
    public String getName() {
        return name;
    }


    /**
     * Determines the number of child nodes within this element, i.e.
     * between the opening and closing tags.
     *
     * @return Number of child nodes.
     */
    public int getChildCount() {
        return children.size();
    }


    /**
     * Determines one of the elements child nodes.  Children may be
     * other elements or text between elements.
     *
     * @param index Index of the child to return.
     * @return The particular child.
     */
    public Node getChild(int index) {
        return children.get(index);
    }


    /**
     * Returns the attributes, creating an empty map if none are present.
     * The keys must be uppercase.
     *
     * @return Attributes (name, value) map.
     */
    public Map<String, String> getAttributes() {
        // Created on first use. toString calls this too, so printing an element gives it an empty
        // map.
        if (attributes == null) {
            attributes = new HashMap<>();
        }

        return attributes;
    }


    /**
     * Retrieve one of the attribute's value.
     *
     * @param key Attribute key.  It is converted to upper case.
     * @return Attribute or null if attribute not found.
     */
    public String getAttribute(String key) {
        // The key is upper-cased, so stored keys must already be upper case, as parseHTMLElement
        // makes them.
        return (attributes != null ? attributes.get(key.toUpperCase()) : null);
    }


    /**
     * Add a child object.
     *
     * @param child Child element or text.
     */
    protected void addChild(Node child) {
        // The child is not removed from any earlier parent's list.
        child.setParent(this);
        children.add(child);
    }


    // whether the tag, opening or closing, is one of the known tags
    public static boolean isKnownTag(String tag) {
        // Accepts both opening and closing forms, e.g. "TD" and "/td".
        if (tag.startsWith("/")) {
            tag = tag.substring(1);
        }

        tag = tag.toUpperCase();

        return KNOWN_TAGS.contains(tag);
    }


    public static boolean isEmptyTag(String tag) {
        if (tag.startsWith("/")) {
            tag = tag.substring(1);
        }

        tag = tag.toUpperCase();

        return EMPTY_TAGS.contains(tag);
    }


    /**
     * Whether this element is one of the empty tags, which take no children and no end tag.
     *
     * @return Whether this is an empty tag.
     */
    public boolean isEmptyTag() {
        return isEmptyTag(getName());
    }


    /**
     * Return the opening tag of this element with its attributes in raw HTML form.
     *
     * @return Opening tag, such as <code>&lt;A HREF="x.html"&gt;</code>.
     */
    public String getStartTag() {
        StringBuffer result = new StringBuffer("<");

        result.append(getName());

        Iterator i = getAttributes().entrySet().iterator();
        Map.Entry e;
        while (i.hasNext()) {
            e = (Map.Entry) i.next();
            // Attributes come out in hash map order, not source order, with values HTML-encoded
            // again.
            result.append(" " + (String) e.getKey() + "=\"" + Util.htmlEncode((String) e.getValue()) + "\"");
        }

        result.append('>');

        return result.toString();
    }


    /**
     * Return the closing tag of this element in raw HTML form.
     *
     * @return Closing tag, such as <code>&lt;/A&gt;</code>.
     */
    public String getEndTag() {
        return "</" + getName() + ">";
    }


    /**
     * Return this <code>Node</code> in raw HTML form.
     *
     * @return Raw HTML version of the <code>Node</code>.
     */
    public String toString() {
        StringBuffer result = new StringBuffer(getStartTag());

        // Empty tags print neither children nor a closing tag. A marker named "/B" therefore
        // prints as "</B>".
        if (!isEmptyTag()) {
            for (int j = 0; j < getChildCount(); j++) {
                result.append(getChild(j));
            }

            result.append(getEndTag());
        }

        return result.toString();
    }
}
