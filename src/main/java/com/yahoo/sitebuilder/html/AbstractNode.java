package com.yahoo.sitebuilder.html;

/**
 * Abstract base class for <code>Node</code> implementations.
 * Caches the reference to the parent.
 *
 */
class AbstractNode implements Node {
    /**
     * Only a back reference; the list of children is kept by the parent element, not here.
     */
    private HTMLElement parent;


    /**
     * Determine this node's parent.
     *
     * @return The parent node, or null if no parent.
     */
    public HTMLElement getParent() {
        return parent;
    }

    /**
     * Sets the parent node.
     *
     * @param parent The parent.
     */
    public void setParent(HTMLElement parent) {
        this.parent = parent;
    }
}
