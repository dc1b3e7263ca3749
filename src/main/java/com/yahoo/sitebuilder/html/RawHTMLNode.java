/*
 * Node holding a fixed HTML string, which getHTML and toString both return unchanged.
 */
package com.yahoo.sitebuilder.html;

class RawHTMLNode extends AbstractNode {
    private String html;

    public RawHTMLNode(String html) {
        this.html = html;
    }

    public String getHTML() {
        return html;
    }

    public String toString() {
        return getHTML();
    }
}
