/*
 * Right-aligns content by passing SwingConstants.RIGHT to the shared horizontal alignment action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import javax.swing.SwingConstants;

public class RightJustifyAction
        extends AbstractHorizontalAlignmentAction {
    public RightJustifyAction(SiteBuilderWindow window, String name) {
        super(window, name, SwingConstants.RIGHT);
    }
}
