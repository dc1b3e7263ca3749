/*
 * Runs on the event thread and opens an editor for a freshly loaded bar: the simple creation
 * dialog, or NavbarFrame when the asset is open or a button has lost its link target. The finally
 * block lowers the wait cursor raised by showPropertiesDialog on every path, including a cancel.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import javax.swing.JOptionPane;

class PropertiesDialogShower
    implements Runnable
{
    private final NavbarPage newPage;
    final PropertiesDialogLoader loader;

    PropertiesDialogShower(PropertiesDialogLoader loader2, NavbarPage page)
    {
        this.loader = loader2;
        this.newPage = page;
    }
    
    public void run()
    {
        try 
        {
            // An open asset goes straight to the full editor and skips the button scan.
            boolean requires_advanced = false;
            if (loader.asset != null)
                requires_advanced = loader.asset.isOpen();
            
            if (!requires_advanced)
            {
                // Only the first button without a link asset prompts: OK switches to the full
                // editor, while cancel returns with no editor opened.
                Element[] elements = newPage.getElements();
                for (int z =0; z < elements.length; z++)
                {
                    if (elements[z] instanceof NavbarButton == true)
                    {
                        NavbarButton button = (NavbarButton)elements[z];
                        if (button.getLinkAsset() == null)
                        {
                            String message = Util.msg("navbar.link.removed.error", new Object[]{newPage.getPageFileName()});
                            int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), message, Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

                            if (result == JOptionPane.OK_OPTION)
                                requires_advanced = true;
                            else
                                return;

                            break;
                        }
                    }
                }
            }
            // The creation dialog is given the freshly loaded copy, not the bar shown in the
            // element.
            if (requires_advanced == false) //Simple page
            {
                CreateNewNavbarDialog.showDialog(ApplicationFrame.getInstance(), newPage);
            }
            else //Standard page
            {
                NavbarFrame.show(ApplicationFrame.getInstance().getActiveSite(), new Runnable()
                {
                    public void run()
                    {
                        NavbarFrame.getInstance().addNavbar(loader.asset);
                    }
                });
            }
        }
        finally
        {
            ApplicationFrame.getInstance().waitCursorDown();
        }
    }
}
