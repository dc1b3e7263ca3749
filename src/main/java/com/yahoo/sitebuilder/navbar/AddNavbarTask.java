/*
 * Runnable that hands one navbar asset to the navbar frame, reached through its adder thread's
 * drop listener, when run on the Swing event queue.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.site.NavbarAsset;

class AddNavbarTask implements Runnable
{
	private final NavbarAsset asset;
	private final NavbarAdderThread adderThread;

	AddNavbarTask ( final NavbarAdderThread adderThread, final NavbarAsset asset ){
		this.adderThread = adderThread;
		this.asset = asset;
	}

	public void run (){
		adderThread.dropListener.navbarFrame.addNavbar(asset);
	}
}
