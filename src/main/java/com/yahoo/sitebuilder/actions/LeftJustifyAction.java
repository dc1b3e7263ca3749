/*
 * Passes the fixed value 2 to the shared horizontal alignment action, which does all the work.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

public class LeftJustifyAction extends AbstractHorizontalAlignmentAction {
    public LeftJustifyAction(SiteBuilderWindow window, String id) {
        super(window, id, 2);
    }
}
