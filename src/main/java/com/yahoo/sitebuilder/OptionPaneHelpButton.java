package com.yahoo.sitebuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.help.CSH;

/**
 * A help button suitable for use in JOptionPane.  Responds to the specified 
 * help topic.
 */
public class OptionPaneHelpButton extends OptionPaneButton {
     private String helpTopic;
    
    /**
     * Constructs a help button that responds to the specified help topic.
     *
     * @param helpTopic the help topic
     */
    public OptionPaneHelpButton(String helpTopic) {
        // The label and mnemonic come from the "help.mnemonic" message.
        super(Util.msg("help.mnemonic"));
        this.helpTopic = helpTopic;
    }
    
    /**
     * Sets up help for this button once it has been added to a
     * displayable container.
     */
    @Override
    public void addNotify() {
        // Help is enabled only after super.addNotify, once the button is displayable.
        super.addNotify();
        ApplicationFrame.getHelpBroker().enableHelp(this, helpTopic, ApplicationFrame.getHelpSet());
    }
    
    /**
     * Creates an action listener that displays help from the help broker.
     *
     * @return the ActionListener for the help broker
     */
    @Override
    public ActionListener createActionListener() {
        // This runs from the superclass constructor before helpTopic is assigned, so it must not
        // read fields. It replaces the set-value-and-close behaviour, so clicking shows help and
        // leaves the dialog open.
        return new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()) { 
            public void actionPerformed(ActionEvent actionEvent) {
                // The event is re-issued with this button as its source, so the help broker finds
                // the topic enabled on this button.
                super.actionPerformed(
                        new ActionEvent(
                                OptionPaneHelpButton.this, 
                                actionEvent.getID(), 
                                actionEvent.getActionCommand()));
            }
        };
    }
}
