/*
 * Contract for objects with a parent HTMLElement that can be read and set.
 */
package com.yahoo.sitebuilder.html;

public interface Node {
    HTMLElement getParent();

    void setParent(HTMLElement element);
}
