/*
 * Event-thread step for a navbar page opened from a window other than the navbar frame. It checks
 * whether any navbar button has lost its link. If not, it reopens the page in the create dialog.
 * If the asset is already open, or the user accepts the warning, it opens the navbar frame for the
 * active site instead.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import javax.swing.JOptionPane;

class ModifyNavbarAction$2 implements Runnable
{

	public void run()
	{
		boolean openAdvanced = false;
		if(thread.asset != null)
			openAdvanced = thread.asset.isOpen();
		if(!openAdvanced)
		{
			Element elements[] = page.getElements();
			int i = 0;
			// The scan stops at the first NavbarButton whose link asset is null, since one such
			// button is enough to force the navbar frame path.
			do
			{
				if(i >= elements.length)
					break;
				if((elements[i] instanceof NavbarButton) && ((NavbarButton)elements[i]).getLinkAsset() == null)
				{
					// Option type 2 and message type 2 give OK/Cancel buttons with a warning icon,
					// and any answer but OK (0) abandons the edit.
					if(JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.link.removed.error", new Object[] {
						thread.asset.getName()
					}), Util.msg("warning"), 2, 2) != 0)
						return;
					openAdvanced = true;
					break;
				}
				i++;
			} while(true);
		}
		if(!openAdvanced)
			CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow)thread.outer.window, page);
		else
			NavbarFrame.show(ApplicationFrame.getInstance().getActiveSite(), new ModifyNavbarAction$3(this));
	}

	private final NavbarPage page;
	final ModifyNavbarAction$1 thread;

	ModifyNavbarAction$2(ModifyNavbarAction$1 thread, NavbarPage page)
	{
		this.thread = thread;
		this.page = page;
	}
}
