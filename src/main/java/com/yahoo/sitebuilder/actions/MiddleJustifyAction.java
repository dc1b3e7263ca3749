/*
 * Passes the fixed value 0 to the shared vertical alignment action, which does all the work.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

public class MiddleJustifyAction extends AbstractVerticalAlignmentAction {
    public MiddleJustifyAction(SiteBuilderWindow window, String id) {
        super(window, id, 0);
    }
}
