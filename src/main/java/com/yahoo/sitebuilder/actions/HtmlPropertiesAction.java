/*
 * Opens the HTML dialog of the one element returned by getSelectedElement.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class HtmlPropertiesAction extends AbstractSingleElementAction{
    public HtmlPropertiesAction(SiteBuilderWindow window,String action){
        super(window, action);
    }

    public void actionPerformed(ActionEvent actionEvent){
        getSelectedElement().showHtmlDialog();
    }
}
