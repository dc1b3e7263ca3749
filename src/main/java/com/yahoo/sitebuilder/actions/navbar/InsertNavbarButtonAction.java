/*
 * Action that adds a new navbar button to the active navbar page at the origin. It records the
 * insertion as an undoable edit and scrolls the button into view once it has loaded.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class InsertNavbarButtonAction extends AbstractPageAction {
	public InsertNavbarButtonAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}

/**
 * Inserts a new navbar button into the active page and scrolls it into view once loaded.
 */
	public void actionPerformed(ActionEvent e) {
		final Page page = getActivePage();
		try {
			// Undo listening is paused so that the insertion is recorded through the explicit
			// InsertEdit below. The finally block always resumes listening and adds what was
			// collected meanwhile.
			page.stopUndoListening();
			try {
				final NavbarButton newElement = ((NavbarPage)page).createNavbarButton();
				newElement.setRunnableAfterLoad(new Runnable() {
					public void run() {
						// The scroll is deferred to a later event so that it uses the bounds the
						// button has after loading.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								page.scrollRectToVisible(newElement.getBounds());
							}
						});
					}
				});
				page.insertElement(newElement, 0, 0, false);
				page.getUndoManager().addEdit(new InsertEdit(page, new Element[]{
					newElement}, null, new int[]{page.getPosition(newElement)}));
				//the enclosing scrollpane is looked up in the AWT component tree.
				JScrollPane scroll = (JScrollPane)SwingUtilities.getAncestorOfClass(jScrollPaneClass != null ? jScrollPaneClass : (jScrollPaneClass = loadClass("javax.swing.JScrollPane")), page);
				scroll.validate();
			}finally {
				page.getUndoManager().addEdit(page.startUndoListening());
			}
		}catch(Exception ex) {
			Util.reportException(ex);
		}
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
		}
	}

	static Class jScrollPaneClass;
}
