/*
 * Removes the store catalog and its traces after a yes/no warning. actionPerformed deletes the raw
 * catalog through StoreManager if one exists, blanks four store preferences and deletes the local
 * store images. Finally it walks every open page through Util.invokeAndWait so each
 * StoreCustomElement can refresh its data. Both helpers read shared state from the
 * ApplicationFrame singleton and the active Site.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class DeleteStoreCatalogAction extends AbstractSiteAction {

	private String key;

	/**
	 * 
	 * @param sbw
	 *            The SiteBuilderWindow for this action to operate.
	 * @param key
	 *            The key used to locate properties representing this action in
	 *            the localization resource bundle. At runtime, properties such
	 *            as name, position, mnemonic, etc will be retrieved from the
	 *            localization bundle to initialize this action.
	 */
	public DeleteStoreCatalogAction(SiteBuilderWindow sbw, String key) {
		super(sbw, key);
		this.key = key;
	}

	/**
	 * Determines which StoreElement are on the page and allows them to update
	 * themselves.
	 */
	private void updateStoreElements(ElementContainer container) {

		// A null container ends this branch of the walk at once.
		if (container == null)
			return;

		Element[] elemArray = container.getElements();

		// Depth-first walk. A table is visited cell by cell, by column and then by row. Other
		// containers are entered recursively, and elements that are neither containers nor
		// StoreCustomElement are skipped. The table test comes first, so a table is walked through
		// getTableCell even if it is also a container.
		for (int i = 0; i < elemArray.length; i++) {
			if (elemArray[i] instanceof TableElement) {
				TableElement table = (TableElement) elemArray[i];
				for (int x = 0; x < table.getColumnCount(); x++) {
					for (int y = 0; y < table.getRowCount(); y++) {
						updateStoreElements(table.getTableCell(x, y));
					}
				}
			}

			else if (elemArray[i] instanceof ElementContainer) {
				updateStoreElements((ElementContainer) elemArray[i]);
			}

			else if (elemArray[i] instanceof StoreCustomElement) {
				((StoreCustomElement) elemArray[i]).updateData();
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
				Util.msg("store.delete.catalog.warning"), Util.msg("warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Anything but Yes, including closing the dialog, leaves the catalog and the preferences
		// untouched.
		if (result != JOptionPane.YES_OPTION)
			return;

		// The catalog is deleted only when StoreManager reports that it exists; the preference
		// reset below runs either way.
		if (StoreManager.getInstance().isRawStoreCatalogExists())
			StoreManager.getInstance().deleteStoreCatalog();

		// Each store preference is set to the empty string rather than removed.
		Preferences.set(Preferences.KEY_STORE_USERNAME, "");
		Preferences.set(Preferences.KEY_SITE_STORE, "");
		Preferences.set(Preferences.KEY_SITE_STORE_WEBSITE, "");
		Preferences.set(Preferences.KEY_STORE_PUBLISH_TIMESTAMP, "");

		// Images are deleted before the open pages are refreshed.
		cleanUpOldImages();

		// invokeAndWait blocks until every open page has been walked, so actionPerformed returns
		// only after the refresh.
		Util.invokeAndWait(new Runnable() {
			public void run() {
				Page[] open = ApplicationFrame.getInstance().getOpenPages();
				for (int i = 0; i < open.length; i++)
					updateStoreElements(open[i]);
			}
		});
	}

	private static void cleanUpOldImages() {
		Site active = ApplicationFrame.getInstance().getActiveSite();

		// Only an asset at STORE_IMAGE_PATH that is a LocalDirectoryAsset is cleaned. If the
		// lookup yields null or another type, nothing is deleted.
		Asset assets = active.getAsset(Site.STORE_IMAGE_PATH);
		if (assets instanceof LocalDirectoryAsset) {
			LocalDirectoryAsset dir = (LocalDirectoryAsset) assets;
			RelativePathAsset[] files = dir.list();

			// Only direct entries of the folder that are LocalAsset are handled. Each file is
			// deleted from disk first and then dropped from the site's assets.
			for (int i = 0; i < files.length; i++)

				if (files[i] instanceof LocalAsset) {
					((LocalAsset) files[i]).getLocalPath().delete();
					active.removeAsset(files[i]);
				}

		}
	}
}
