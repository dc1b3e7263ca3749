package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.site.PageAssetImpl;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.io.IOException;

/**
 * A page asset whose page is a message page.
 */
public class MessageAsset extends PageAssetImpl {

	public static final String MESSAGE_EXTENSION = ".tms";

	public MessageAsset(Site _site, String filePath) {
		super(_site, filePath);
	}

	/**
	 * Returns the page of this asset as a message page, copying the elements
	 * of the loaded page into a new message page when it is not open.
	 */
	public MessagePage getPage(boolean _openSubPages, boolean _progDialogs, Component _dialogOwner) throws IOException {
		Page page = super.getPage(_openSubPages, _progDialogs, _dialogOwner);
		if (isOpen()) {
			return (MessagePage) page;
		}

		MessagePage msgPage = new MessagePage();
		Element[] elems = page.getElements();
		for (int i = 0; i < elems.length; i++) {
			msgPage.addElement(elems[i]);
		}
		msgPage.setPageAsset(this);
		return msgPage;
	}

}
