package com.yahoo.sitebuilder.html;

/**
 * A run of text between tags, kept as it stands in the source (entities are not decoded).
 */
class TextNode extends AbstractNode {
    private String text;

    public TextNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return getText();
    }
}
