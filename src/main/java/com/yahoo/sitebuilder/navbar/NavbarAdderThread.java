/*
 * Background thread that walks a dropped asset array, skips every element that is not a
 * NavbarAsset, and queues one AddNavbarTask per navbar with SwingUtilities.invokeLater, so the
 * frame is changed only on the event dispatch thread.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;

import javax.swing.SwingUtilities;

class NavbarAdderThread extends Thread {

	private final Asset[] assets;
	final NavbarDropListener dropListener;

	NavbarAdderThread ( final NavbarDropListener dropListener, final ThreadGroup threadGroup, final String name, final Asset[] assets ){
		super ( threadGroup, name );
		this.dropListener = dropListener;
		this.assets = assets;
	}

	public void run(){
		for (int i=0; i<assets.length; i++){
			if(assets[i] instanceof NavbarAsset) {
				NavbarAsset asset = (NavbarAsset)assets [i];

				SwingUtilities.invokeLater ( new AddNavbarTask( this, asset ) );
			}
		}
	}


}
