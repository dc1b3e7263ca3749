/*
 * Copies the current selection to the system clipboard as element data. The one exception is a
 * single text element in edit mode, where its selected text is copied instead.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.DefaultEditorKit;

/**
 * Implements Edit -> Copy action.
 *
 */
public class CopyAction extends AbstractElementAction {

	/**
	 * Creates this action.
	 */
	public CopyAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	/**
	 * Puts a copy of the selected elements on the clipboard.
	 */
	public void actionPerformed(ActionEvent e) {            
            // Inside a table the selection is a set of cells rather than elements, so every grid
            // position is scanned and the elements inside each selected cell are collected. The
            // HashSet drops duplicate components and does not keep grid order.
            if (getActiveElementContainer() instanceof TableElement) {
                Set elements = new HashSet();
                TableElement table = (TableElement)getActiveElementContainer();
                for (int x = 0; x < table.getColumnCount(); x++) {
                    for (int y = 0; y < table.getRowCount(); y++) {
                        TableElement.TableCell cell = table.getTableCell(x, y);
                        if (cell != null && cell.isSelected()) {
                            for (int i = 0; i < cell.getComponentCount(); i++) {
                                if (cell.getComponent(i) instanceof Element) {
                                    elements.add(cell.getComponent(i));
                                }
                            }
                        }
                    }
                }
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new ElementTransferable((Element[]) elements.toArray(new Element[elements.size()])), null);
            } else {                
                Element[] elements = getSelectedElements();
                // A single text element in edit mode hands off to Swing's text copy. That copies
                // the selected text of the event's or focused text component rather than the
                // element itself.
                if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement) elements[0]).isEditMode()) {
                    new DefaultEditorKit.CopyAction().actionPerformed(e);
                } else {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            new ElementTransferable(elements), null);
                }
            }
	}
}
