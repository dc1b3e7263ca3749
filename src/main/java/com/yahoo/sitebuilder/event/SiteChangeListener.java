/*
 * Callback that receives a SiteChangeEvent with a site's added and removed assets.
 */
package com.yahoo.sitebuilder.event;

import java.util.EventListener;

public interface SiteChangeListener extends EventListener {

	void siteChanged (SiteChangeEvent site_change_event);
}
