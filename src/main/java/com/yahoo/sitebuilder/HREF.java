/*
 * Link target that renders its link text for a publish context and can be cloned.
 */
package com.yahoo.sitebuilder;

public interface HREF extends Cloneable {
    String getLinkString(PublishContext context);
    Object clone();
}
