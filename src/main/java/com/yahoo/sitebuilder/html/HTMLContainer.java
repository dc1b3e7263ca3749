package com.yahoo.sitebuilder.html;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTML object container.
 *
 */
abstract class HTMLContainer extends HTMLObject {
    private List children = new ArrayList();


    /**
     * Constructs an HTMLContainer.
     *
     * @param attributes State within which the contained items are laid out.
     */
    public HTMLContainer(Attributes attributes) {
        super(attributes);
    }


    /**
     * Add an HTML object to this container's list of children.  But, don't
     * add empty objects.
     */
    public void add(HTMLObject child) {
        // Empty children are dropped, so a container holding only empty objects is itself empty
        // and its own parent drops it in turn.
        if (!child.isEmpty()) {

            // verify that we're not adding a direct or indirect parent, or myself!!
            HTMLObject ancestor = this;
            // Walks from this container up through its parents. Adding itself or any ancestor
            // would make the tree loop, and recursive calls such as toString would never end.
            while (ancestor != null) {
                if (child == ancestor) {
                    throw new IllegalArgumentException("cycle created when adding " + child + " to " + this);
                }
                ancestor = (HTMLObject) ancestor.getParent();
            }

            children.add(child);
            child.parent = this;
        }
    }


    /**
     * Return the number of direct children.
     *
     * @return Number of direct children.
     */
    public int getChildCount() {
        return children.size();
    }


    /**
     * Return one of the direct children.
     *
     * @param index Index of the child.
     * @return The child object.
     */
    public HTMLObject getChild(int index) {
        return (HTMLObject) children.get(index);
    }


    /* (non-Javadoc)
     * @see com.yahoo.sitebuilder.html.HTMLObject#isEmpty()
     */
    public boolean isEmpty() {
        // Counts only the children kept by add; dropped empty objects do not count.
        return (children.size() == 0);
    }


    /**
     * Return the string that represents this container.
     *
     * @return String containing all the children.
     */
    public String toString() {
        StringBuffer result = new StringBuffer(getClass().getName());

        result.append("[");
        result.append("x=");
        result.append(getX());
        result.append(", y=");
        result.append(getY());
        result.append(", width=");
        result.append(getWidth());
        result.append(", height=");
        result.append(getHeight());
        result.append(", children=[");

        for (int i = 0; i < getChildCount(); i++) {
            // Each child prints its own children recursively.
            result.append(getChild(i));

            if (i != getChildCount() - 1) {
                result.append(", ");
            }
        }

        result.append("]]");

        return result.toString();
    }
}
