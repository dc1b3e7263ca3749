/*
 * A scrollable panel that lays its children out left to right and wraps them into rows. When
 * matchLargestSize is set, every child gets the largest preferred size. The private layout shares
 * matchLargestSize and the cached largestSize with the panel, and invalidate clears the cache so
 * it is rebuilt on the next layout or size query. Width always tracks the viewport, so preferred
 * height grows as rows wrap, and a resize triggers an immediate relayout.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.PanelUI;

public class FlowPanel extends JPanel implements Scrollable {

    private boolean matchLargestSize;
    /**
     * Cached per-dimension maximum of the children's preferred sizes; null until computed and
     * reset by invalidate.
     */
    private Dimension largestSize;

    public FlowPanel() {
        setLayout(new FlowPanelLayout());
    }

    public boolean getMatchLargestSize() {
        return matchLargestSize;
    }

    /**
     * When true, every component is laid out at the size of the largest preferred size.
     */
    public void setMatchLargestSize(boolean matchLargestSize) {
        this.matchLargestSize = matchLargestSize;
        // Revalidating invalidates this panel, which drops the cached size before the next layout.
        revalidate();
    }

    public void invalidate() {
        super.invalidate();
        // Children's preferred sizes may have changed, so the cached maximum must be recomputed.
        largestSize = null;
    }

    public Dimension getPreferredScrollableViewportSize() {
        // Fixed initial viewport size, independent of the children.
        return new Dimension(400, 300);
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // This uses the visible rectangle's height, not the panel's full height.
        return (int)(visibleRect.height*.9f);  // 90% of the visible height
    }

    public boolean getScrollableTracksViewportHeight() {
        // Stretches to the viewport height only when the viewport is taller than the content, so
        // short content fills the view while tall content scrolls.
        return getParent() instanceof JViewport?
            ((JViewport) getParent()).getHeight() > getPreferredSize().height:
            false;
    }

    /**
     * Always matching the viewport width is what makes rows wrap instead of scrolling sideways.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Fixed 25-pixel step in both orientations.
        return 25;
    }

    public void processComponentEvent(ComponentEvent e) {
        super.processComponentEvent(e);
        // Lays out at once on resize so the rows rewrap to the new width.
        if (e.getID() == ComponentEvent.COMPONENT_RESIZED) {
            doLayout();
        }
    }

    public void setUI(PanelUI ui) {
        super.setUI(ui);
        // Runs on every UI change, so each look-and-feel switch reapplies the window color.
        setBackground(UIManager.getColor("window"));
    }

    private class FlowPanelLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) { }

        public void removeLayoutComponent(Component comp) { }

        private Dimension getPreferredSize(Component c) {
            // Computed lazily once per invalidation; with matchLargestSize off the cache stays
            // null and each child's own size is used. Example: children of 80x20 and 50x30 are all
            // laid out at 80x30.
            if (largestSize == null && matchLargestSize) {
                largestSize = new Dimension(0, 0);
                for (int i = 0; i < getComponentCount(); i++) {
                    Dimension childSize = getComponent(i).getPreferredSize();
                    largestSize.width = Math.max(largestSize.width, childSize.width);
                    largestSize.height = Math.max(largestSize.height, childSize.height);
                }
            }
            return largestSize != null? largestSize: c.getPreferredSize();
        }

        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int y = insets.top;

            // Right edge of the usable space; a row breaks when the next child would pass it. The
            // first child of a row is placed even if it is wider.
            int width = parent.getWidth() - insets.right;
            int maxHeight = 0;

            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Dimension size = getPreferredSize(c);
                c.setBounds(x, y, size.width, size.height);
                // Children are spaced 6 pixels apart horizontally, and rows 6 pixels apart
                // vertically.
                x += size.width+6;
                maxHeight = Math.max(maxHeight, size.height);
                // adding another component may cause us to exceed the width, so start anew
                if (i+1 < parent.getComponentCount() && x+getPreferredSize(parent.getComponent(i+1)).width > width) {
                    // Example: with zero insets, width 200 and children 90 wide, the first two go
                    // at x 0 and 96; x then reaches 192, and 192+90 exceeds 200, so the third
                    // starts a new row.
                    x = insets.left;
                    y += maxHeight+6;
                    maxHeight = 0;
                }
            }

        }

        public Dimension minimumLayoutSize(Container parent) {
            // Fixed minimum, regardless of the children.
            return new Dimension(50, 50);
        }

        public Dimension preferredLayoutSize(Container parent) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int y = insets.top;

            int maxWidth = 0;
            int maxHeight = 0;

            // Wraps against the viewport width when inside one, so the preferred height reflects
            // the row count at the visible width.
            JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, parent);
            int width = vp != null ? vp.getWidth() : parent.getWidth();
            width -= insets.right;

            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Dimension size = getPreferredSize(c);
                x += size.width+6;
                maxHeight = Math.max(maxHeight, size.height);
                // x-6 drops the trailing gap added after the last child counted.
                maxWidth = Math.max(x-6, maxWidth);

                // adding another component may cause us to exceed the width, so start anew
                if (i+1 < parent.getComponentCount() && x+getPreferredSize(parent.getComponent(i+1)).width > width) {
                    x = insets.left;
                    y += maxHeight+6;
                    maxHeight = 0;
                }
            }

            // Height is the top of the last row, plus that row's tallest child, plus the bottom
            // inset.
            return new Dimension(maxWidth + insets.right, y+maxHeight+insets.bottom);
        }

    }
}
