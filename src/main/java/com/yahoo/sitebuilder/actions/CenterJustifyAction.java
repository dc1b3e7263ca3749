package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

public class CenterJustifyAction extends AbstractHorizontalAlignmentAction {
    
    public CenterJustifyAction(SiteBuilderWindow window, String name) {
        // The value 0 is passed unchanged to AbstractHorizontalAlignmentAction, which defines its
        // meaning.
        super(window, name, 0);
    }
}
