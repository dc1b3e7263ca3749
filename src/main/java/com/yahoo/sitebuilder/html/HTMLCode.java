package com.yahoo.sitebuilder.html;

/**
 * An HTMLCode object wraps raw HTML code and keeps it from being parsed
 * any further.
 *
 */
class HTMLCode extends HTMLObject {
    private String html;


    public HTMLCode(String html, Attributes attributes) {
        super(attributes);
        this.html = html;
    }


    public String getHTML() {
        return html;
    }


    protected int computeMinimumWidth() {
        // Takes no room in layout, with zero width and zero height; the wrapped HTML is not
        // measured.
        return 0;
    }


    protected int computePreferredWidth(int availableWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(0);
    }
}
