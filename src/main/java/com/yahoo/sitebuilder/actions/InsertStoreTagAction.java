/*
 * Creates a store element by reflection from a configured class name, optionally passing one
 * String to its constructor, and inserts it centered into a store-product container. Undo
 * listening is paused around creation and insertion and resumed in a finally block. The edit
 * returned on resuming is added to the page's undo manager, along with an explicit InsertEdit when
 * the element was attached. An element that duplicates a product field in the enclosing top-level
 * store product element is removed again after an error message. Every exception, including
 * reflection failures, goes to Util.reportException.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class InsertStoreTagAction extends AbstractStoreProductAction
{
    /**
     * Must name an Element subclass. With arg null it needs an accessible no-argument constructor;
     * otherwise it needs a public constructor taking a single String.
     */
    private String className;
    /**
     * Passed to the single-String constructor. When null, the no-argument constructor is used
     * instead.
     */
    private String arg;

    public InsertStoreTagAction(SiteBuilderWindow ownerWindow, String key, String className)
    {
        this(ownerWindow, key, className, null);
    }

    public InsertStoreTagAction(SiteBuilderWindow ownerWindow, String key, String className, String arg)
    {
        super(ownerWindow, key);
        this.className = className;
        this.arg = arg;
    }

    public void actionPerformed(ActionEvent e)
    {
        Page page = getActivePage();
        try
        {
            page.stopUndoListening();
            try
            {
                Element newElement;
                if(arg == null)
                {
                    newElement = (Element)Class.forName(className).newInstance();
                } else
                {
                    Constructor c = Class.forName(className).getConstructor(new Class[] {
                        java.lang.String.class
                    });
                    newElement = (Element)c.newInstance(new String[] {
                        arg
                    });
                }
                page.getSelectedElements();
                ElementContainer elementContainer = getActiveElementContainer();
                StoreProductElement spe = (StoreProductElement)SwingUtilities.getAncestorOfClass(StoreProductElement.class, (Component)elementContainer);
                // The active container is not inside a store product element, so a cell of the
                // selected store-product table is used instead. The inner break leaves only the
                // row loop, so later columns overwrite earlier picks. For a 2×2 table with all
                // cells present, the cell at column 1, row 0 wins. If no cell is non-null, the
                // active container is kept.
                if(spe == null)
                {
                    TableElement table = getSelectedStoreProductElement();
                    int c = 0;
                    do
                    {
                        if(c >= table.getColumnCount())
                            break;
                        for(int r = 0; r < table.getRowCount(); r++)
                        {
                            if(table.getTableCell(c, r) != null)
                            {
                                elementContainer = table.getTableCell(c, r);
                                break;
                            }
                        }

                        c++;
                    } while(true);
                }
                elementContainer.insertElementCentered(newElement);
                // The top-level store product element is looked up from the container actually
                // used, which may be the table cell chosen above.
                spe = Util.getTopLevelStoreProductElement((Component)elementContainer);
                // The duplicate check runs after insertion, so a duplicate has to be detached
                // again below.
                if(spe != null && (newElement instanceof StoreCustomElement) && spe.containsProductField((StoreCustomElement)newElement))
                {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.duplicate.options", new String[] {
                        ((StoreCustomElement)newElement).getOptionKey()
                    }), Util.msg("error"), 0);
                    // Removed directly from its parent, so no InsertEdit is recorded. The finally
                    // block still adds whatever edit startUndoListening returns.
                    newElement.getParent().remove(newElement);
                    return;
                }
                // insertElementCentered can leave the element without a parent. In that case only
                // the edit from the finally block is recorded.
                if(newElement.getParent() != null)
                {
                    elementContainer.validateElementLocations();
                    page.getUndoManager().addEdit(new InsertEdit(elementContainer, new Element[] {
                        newElement
                    }, null, new int[] {
                        elementContainer.getElementPosition(newElement)
                    }));
                }
            }
            finally
            {
                // Runs on every path, including the duplicate return and exceptions, so listening
                // resumes before the catch reports any error.
                page.getUndoManager().addEdit(page.startUndoListening());
            }
            return;
        }
        catch(Exception ex)
        {
            Util.reportException(ex);
        }
    }
}
