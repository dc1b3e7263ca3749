/*
 * Vertical alignment action configured with the fixed code 3, passed to its base class.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

public class BottomJustifyAction extends AbstractVerticalAlignmentAction {
    
    public BottomJustifyAction(SiteBuilderWindow window, String name) {
        super(window, name, 3);
    }
}
