/*
 * Background thread that loads a navbar asset's page. It then uses the calling window and the
 * asset's editor type to decide the next step. It either hands the page to an event-thread step
 * that may show the create dialog, or schedules adding the page to the navbar frame on the event
 * thread.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ModifyNavbarAction$1 extends Thread
{

	public void run()
	{
		// If loading gives no page, the run ends and nothing is shown.
		NavbarPage page = asset.loadNavbarPage(true);
		if(page == null)
			return;
		boolean addToFrame = false;
		if(outer.window instanceof NavbarFrame)
			if(asset.getEditorType() == 1)
				addToFrame = true;
			else
			{
				// Option type 2 is OK_CANCEL_OPTION, and only a result of 0 (OK) lets the page be
				// added to the frame.
				int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.edit.advanced.warning"), Util.msg("warning"), 2);
				if(result == 0)
					addToFrame = true;
			}
		else
		if(asset.getEditorType() == 0)
			SwingUtilities.invokeLater(new ModifyNavbarAction$2(this, page));
		else
			addToFrame = true;
		if(addToFrame)
			SwingUtilities.invokeLater(new ModifyNavbarAction$4(this));
	}

	final ModifyNavbarAction outer;
	final NavbarAsset asset;

	ModifyNavbarAction$1(ModifyNavbarAction outer, ThreadGroup threadGroup, String name, NavbarAsset asset)
	{
		super(threadGroup, name);
		this.outer = outer;
		this.asset = asset;
	}
}
