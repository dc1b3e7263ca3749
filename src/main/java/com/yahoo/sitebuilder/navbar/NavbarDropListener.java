/*
 * Drop target for the navbar frame. Drags are accepted as copies only when they carry the
 * asset-array flavor, and other drags are rejected. On drop, the asset array is read from the
 * transferable and handed to a NavbarAdderThread. Any exception while reading ends the drop as
 * failed.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;

class NavbarDropListener extends DropTargetAdapter {

	final NavbarFrame navbarFrame;

	NavbarDropListener ( final NavbarFrame navbarFrame ){
		this.navbarFrame = navbarFrame;
	}

	public void dragEnter (DropTargetDragEvent e){
		if( e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR) )
			e.acceptDrag (DnDConstants.ACTION_COPY);
		else
			e.rejectDrag();
	}

	public void drop ( final DropTargetDropEvent e ){
		if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR)) {
			e.acceptDrop(DnDConstants.ACTION_COPY );
			//open all dropped navbars
			try {
				ArrayList assets = new ArrayList();

				Asset[] files = (Asset[])e.getTransferable().getTransferData ( Asset.ASSET_ARRAY_DATA_FLAVOR );
				// More than ten assets brings up an OK/Cancel warning with the count; any answer
				// but OK, including closing the dialog, completes the drop as failed.
				if ( files.length > 10 ) {
					int result = JOptionPane.showConfirmDialog(
						ApplicationFrame.getInstance()
						, Util.msg("drop.many.objects.warning", new Object[] { new Integer(files.length) })
						, Util.msg("warning")
						,JOptionPane.OK_CANCEL_OPTION
						,JOptionPane.WARNING_MESSAGE
					);
					if ( result != JOptionPane.OK_OPTION ){
						e.dropComplete(false);
						return;
					}
				}

				// The thread only queues the navbars, so the drop completes without waiting for
				// them to load.
				new NavbarAdderThread(this, ApplicationFrame.THREAD_GROUP,"NavbarAdder",files).start();

				e.dropComplete(true);

			} catch (Exception ex) {
				ex.printStackTrace();
				e.dropComplete(false);
			}
		}
	}
}
