/*
 * Opens the store-product insertion dialog for the application frame's active element container.
 * It first refuses pages that hold top-level form elements. When no raw store catalog exists, it
 * shows warnings and then starts the catalog import. In that case the dialog is not shown
 * directly: it is wrapped in a Runnable that is passed to the import action's importStore call.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.store.InsertStoreProductDialog;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class InsertStoreProductAction extends AbstractPageAction
{
    public InsertStoreProductAction(SiteBuilderWindow ownerWindow, String key)
    {
        // If the owner is not a page window, the application frame singleton becomes the action's
        // owner instead.
        super(ownerWindow instanceof SiteBuilderPageWindow ? ownerWindow : ApplicationFrame.getInstance(), key);
    }

    public void actionPerformed(ActionEvent e)
    {
        Page activePage = getActivePage();
        if(activePage.containsTopLevelFormElements(activePage))
        {
            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.add.with.form.element"), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        JPanel warningPanel = new JPanel(new GridBagLayout());
        JEditorPane warning = Util.createEditorPane(Util.msg("store.insert.warning.text"), UIManager.getFont("Label.font"));
        warningPanel.add(warning);
        Set webSites = FilestoreFactory.getAvailableWebSites();
        boolean foundStore = false;
        Iterator i = webSites.iterator();
        // Stops at the first web site whose store ID is non-null and non-empty. An empty set of
        // sites leaves foundStore false.
        do
        {
            if(!i.hasNext())
                break;
            FilestoreFactory.WebSite webSite = (FilestoreFactory.WebSite)i.next();
            if(webSite.getStoreID() != null && !webSite.getStoreID().equals(""))
            {
                foundStore = true;
                break;
            }
        } while(true);
        if(!StoreManager.getInstance().isRawStoreCatalogExists())
        {
            int rsp = 2;
            // The general warning appears only when no site has a store ID or Util.getCookies
            // returns null. When both are present, the user goes straight to the catalog-missing
            // prompt. Cancelling either prompt ends the action.
            if(!foundStore || Util.getCookies() == null)
            {
                rsp = JOptionPane.showConfirmDialog(Util.getActiveWindow(), warningPanel, Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if(rsp != JOptionPane.OK_OPTION)
                    return;
            }
            rsp = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("store.catalog.missing"), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if(rsp != JOptionPane.OK_OPTION)
            {
                return;
            } else
            {
                // The action registered under "importCatalog" is cast to ImportStoreAction, so any
                // other type there throws ClassCastException.
                com.yahoo.sitebuilder.actions.ImportStoreAction action = (com.yahoo.sitebuilder.actions.ImportStoreAction)Util.getAction(ApplicationFrame.getInstance(), "importCatalog");
                action.importStore(new Runnable() {

                    public void run()
                    {
                        // The active element container is looked up when the callback runs, not
                        // when this action fired.
                        InsertStoreProductDialog.show(ApplicationFrame.getInstance().getActiveElementContainer());
                    }

                }, null);
            }
        } else
        {
            // The catalog already exists, so the dialog opens at once with no warnings.
            InsertStoreProductDialog.show(ApplicationFrame.getInstance().getActiveElementContainer());
        }
    }
}
