package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;

/**
 * Implemented by elements that carry a link.
 */
public interface Linkable {

    /**
     * Paired accessors for the link an element carries.
     */
    public void setLink(Link link);

    public Link getLink();
}
