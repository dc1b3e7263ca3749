package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HelpPane;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Takes an action to finish the wizard. <p>
 *
 * Once the wizard is finished, the site is reasonably made visible in the
 * editor.
 */
public class FinishAction extends WizardStepAction {

    /**
     * Constructor. See <code>WizardStepAction#WizardStepAction</code>.
     */
    public FinishAction(XMLLayout xmlContext, Element el) {
        super(xmlContext, el);
    }

    /**
     * Performs the final actions of the site wizard, by removing history and
     * the help page it has invoked, and hiding the wizard.
     */
    public void actionPerformed(ActionEvent ev) {
        // The wizard's help entries are removed from the history before the help pane goes back
        // home.
        removeSiteWizardHelpHistory();
        ApplicationFrame.getInstance().getHelpPane().navigateHome(false);
        ((NewSiteAction) ApplicationFrame.getInstance().getAction("newSite"))
            .disposeUI();
    }

    /**
     * Sets the history in the help pane to an value that existed right before
     * the site wizard was launched.
     */
    public static void removeSiteWizardHelpHistory() {
        HelpPane helpPane = ApplicationFrame.getInstance().getHelpPane();
        HelpPane.HelpLocation[] history = helpPane.getHistory();
        NewSiteAction action = (NewSiteAction)
            Util.getAction(ApplicationFrame.getInstance(), "newSite");
        HelpPane.HelpLocation siteLocation = action.getSiteWizardHelpLocation();

        int historyIndex = helpPane.getHistoryIndex();
        int removedUpToIndex = 0;
        ArrayList newHistory = new ArrayList();
        // Entries are compared by identity with the wizard's help location, and every matching
        // entry is dropped.
        for (int i = 0; i < history.length; i++) {
            if (history[i] != siteLocation) {
                newHistory.add(history[i]);
            } else if (i <= historyIndex) {
                removedUpToIndex++;
            }
        }
        helpPane.setHistory
            ((HelpPane.HelpLocation[])
             newHistory.toArray(new HelpPane.HelpLocation[newHistory.size()]));
        // The saved index is moved back by the number of wizard entries removed at or before
        // it, staying on the first entry while any history remains.
        helpPane.setHistoryIndex(Math.max(historyIndex - removedUpToIndex,
                                          Math.min(0, newHistory.size() - 1)));
    }
}
