package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

/** Media asset for site files located locally, but
 *  may be published remotely.
 */
class MediaAssetImpl extends LocalAsset implements MediaAsset {
    /** Creates a new media asset for the given site
     *  (stored locally).
     */
    public MediaAssetImpl(Site site, String relativePath ) {
        super( site, relativePath );
    }

    /** Returns the key into the menubar properties file
     *  for the context menu appearing over this object.
     */
    public String getPopupMenuKey(SiteBuilderWindow wnd) {
        String menukey = null;
        // Application frames get the media menu. Other windows use the key LocalAsset holds, which
        // its constructor sets to the local asset menu.
        if (wnd instanceof ApplicationFrame) {
            menukey = "menu.context.mediaAsset.actions";
        }
        else {
            menukey = super.getPopupMenuKey( wnd );
        }
        return menukey;
    }
}
