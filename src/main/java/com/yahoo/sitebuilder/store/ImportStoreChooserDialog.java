/*
 * Lets the user pick which of their stores should receive imported product information.
 * Construction calls init, which collects the available web sites, keeps only those with a store
 * ID and preselects the one matching StoreManager's current store. With no stores it shows an
 * upsell pane offering to change the signed-in user; otherwise it shows a combo box with OK/Cancel
 * buttons. Each pane packs and shows the dialog itself. Callers read getResult and
 * getSelectedStore once it closes, and a successful user change rebuilds the same dialog by
 * running init again.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SignInAction;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.FilestoreFactory.WebSite;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The dialog box where the user selects a store to add product information to.
 * 
 */
public class ImportStoreChooserDialog extends ModalDialog {

    /** Was the OK button pressed? */
    private boolean[] result = new boolean[] {false};
    
    /**
     * Set from the combo box on every OK press, even when the user then declines the change-store
     * warning, so it is meaningful only when getResult is true.
     */
    private WebSite selectedStore = null;
    
    /**
     * Create a new modal store chooser dialog.
     *
     * @param parent The frame creating this dialog
     * @param title The dialog title
     */
    public ImportStoreChooserDialog(Frame parent, String title)
    throws FilestoreException {
        super(parent, title);
        // init builds and shows the content, so it must run after the superclass has set up the
        // dialog.
        init();
    }
    
    /**
     * Create a new modal store chooser dialog.
     *
     * @param parent The dialog creating this dialog
     * @param title The dialog title
     */
    public ImportStoreChooserDialog(Dialog parent, String title)
    throws FilestoreException {
        super(parent, title);
        init();
    }
    
    /**
     * Initialize the dialog
     */
    private void init(){
        
        // Holds only sites with a non-empty store ID; its item count decides which pane init
        // shows.
        final JComboBox storeComboBox = new JComboBox();

        Set webSites = FilestoreFactory.getAvailableWebSites();
        Iterator i = webSites.iterator();

        while(i.hasNext()){
            WebSite webSite = (WebSite)i.next();
            if (webSite.getStoreID() == null || webSite.getStoreID().equals("")) {
                continue; //not a store
            }
            storeComboBox.addItem(webSite);
            // The site whose store ID equals StoreManager's current one is preselected; with no
            // match the combo box keeps its default selection, the first item added.
            if (webSite.getStoreID().equals(StoreManager.getInstance().getStoreID())) {
                storeComboBox.setSelectedItem(webSite);
            }
        }
        // For example, three sites where two have empty IDs give one item and the chooser; if
        // every ID is empty or null, the upsell pane appears.
        if (storeComboBox.getItemCount() < 1) {
            displayUpsellDialog();
        } else {
            displayStoreChooser(storeComboBox);
        }
    }
    
    private void displayUpsellDialog(){
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // A fixed gridx of 0 with a RELATIVE gridy stacks the message and the button panel in a
        // single column.
        c.insets = new Insets(6, 6, 6, 6);
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        pane.add(Util.createEditorPane(Util.msg("store.no.store.upsell"),
                                       UIManager.getFont("Label.font")), 
                 c);
        
        // Kept in a variable so one action serves both the Cancel button and the Escape binding
        // below.
        Action cancelAction = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                dispose();
            }
        };
        JButton cancel = new JButton(cancelAction);
        cancel.setText(Util.msg("cancel"));
        
        JButton changeUser = new JButton(new AbstractAction(){
            public void actionPerformed(ActionEvent e){
              // Sign-in runs on its own thread in the application's thread group, so it runs off
              // the event thread that invoked this action.
              new Thread(ApplicationFrame.THREAD_GROUP, "ChangeUser") {
                public void run() {
                  ((SignInAction) Util.getAction(ApplicationFrame.getInstance(),
                                                 "signIn")).doSignIn(true, "");
                  // The dialog is changed on the event thread.
                  SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                      // Without cookies the dialog simply closes, leaving the result false.
                      if (Util.getCookies() == null) {
                          dispose();
                      } else {
                          // Sign-in produced cookies, so clear the pane and run init again; it now
                          // shows either the store chooser or this upsell in the same open dialog.
                          // The result is set only by the chooser's OK.
                          getContentPane().removeAll();
                          init();
                      }
                    }
                  });
                }
              }.start();
            }
        });

        LabelInfo labelInfo = LabelInfo.parse(Util.msg("store.change.user.to.name"));
        changeUser.setText(labelInfo.getText());
        changeUser.setMnemonic(labelInfo.getMnemonic());
        changeUser.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.addButton(changeUser);
        buttonPanel.addButton(cancel);
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        getContentPane().add(buttonPanel, c);
        
        JRootPane rootPane = getRootPane();
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Any existing Escape binding is removed first, so Escape reaches cancelAction, which only
        // disposes.
        Util.removeKeyStroke(rootPane, escape);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                escape, "cancel");
        rootPane.getActionMap().put("cancel", cancelAction);
        
        pack();
        // On a rebuild after sign-in the dialog is already showing, so setVisible is skipped and
        // only pack resizes it to the new content.
        if (!isVisible())
            setVisible(true);
    }
    
    private void displayStoreChooser(final JComboBox storeComboBox){
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(6, 6, 6, 6);
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER makes the message take the whole first row; the label and combo box then share
        // the second row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(new AdvancedLabel(Util.msg("import.store.chooser.dialog.message")),
                 c);

        c.gridwidth = 1;
        // A zero right inset keeps the label next to the combo box.
        c.insets = new Insets(6, 6, 6, 0);
        pane.add(new JLabel(Util.msg("import.store.chooser.dialog.domains")), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(6, 6, 6, 6);
        pane.add(storeComboBox, c);

        // Add OK/Cancel buttons
        c.gridx = 0;
        // The explicit row 2 puts the buttons below the two rows of content.
        c.gridy = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        c.insets = new Insets(6, 3, 6, 3);
        pane.add(new OKCancelButtonPanel(this, new ActionListener(){
            public void actionPerformed(ActionEvent e){
                selectedStore = (WebSite)storeComboBox.getSelectedItem();
                String oldStore = StoreManager.getInstance().getStoreWebSite();
                // The warning appears only if a different, non-empty store was already set,
                // compared by the WebSite's toString against getStoreWebSite. For example, old
                // "shopA" and selected "shopB" warns; a blank old store accepts at once.
                if (selectedStore != null && oldStore != null &&
                        !oldStore.equals("") && !selectedStore.toString().equals(oldStore)) {
                    // Only the parsed text of the "no" message is used as the button label, not
                    // its mnemonic.
                    LabelInfo labelInfo = LabelInfo.parse(Util.msg("no"));
                    Object[] options = new Object[]{Util.msg("yes"), labelInfo.getText()};
                    // options[1], the No label, is the default button. With DEFAULT_OPTION and
                    // custom options the return value is the chosen option's index, so YES_OPTION
                    // (0) matches "yes". No, or closing the warning (-1), leaves the chooser open
                    // for another pick.
                    int choice = 
                        JOptionPane.showOptionDialog(Util.getActiveWindow(),
                                                     Util.msg("store.choose.different.store.warning",
                                                              new Object[] {oldStore}), 
                                                     Util.msg("warning"),
                                                     JOptionPane.DEFAULT_OPTION,
                                                     JOptionPane.WARNING_MESSAGE,
                                                     null,
                                                     options, 
                                                     options[1]);
                    if (choice == JOptionPane.YES_OPTION) {
                        result[0] = true;
                        dispose();
                    }
                } else {
                    result[0] = true;
                    dispose();
                }
            }
        }, "context.store.import"), c);

        pack();
        if (!isVisible())
            setVisible(true);
    }

    /**
     * @return the user choice
     */
    public boolean getResult() {
        // False unless OK was accepted in the chooser; the upsell pane never sets it.
        return result[0];
    }
    
    public WebSite getSelectedStore(){
        // Can be non-null while getResult is false, after the warning was declined, so check
        // getResult first.
        return selectedStore;
    }
}
