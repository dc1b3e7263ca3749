package com.yahoo.sitebuilder.site;

/** Marker interface for media assets.
 */
public interface MediaAsset extends Asset {
}
