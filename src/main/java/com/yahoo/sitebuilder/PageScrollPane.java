package com.yahoo.sitebuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.PanelUI;

/** Used by PageTabbedPane to host a single page inside of
    its scroll pane. */
class PageScrollPane extends JPanel {

    private final Page page;
    private final boolean maxPage;
    /** Panel holding the page and carrying the page border; it is
     *  positioned by the main panel's own layout.
     */
    private final JPanel border;
    private final JScrollPane pageScrollPane;
    private final JComponent main;
    private final JComponent pageEffects;
    private final TitledPane pageEffectsTitledPane;

    public PageScrollPane(Page page) {
	this(page, true);
    }

    public PageScrollPane(Page page, boolean showPageEffectsPanel) {
	this(page, showPageEffectsPanel, false);
    }

    public PageScrollPane(Page page, boolean showPageEffectsPanel,
			   final boolean maxPage) {
	// No layout manager is set, so doLayout below places the scroll pane and the page effects
	// panel, and the BorderLayout constraint passed to add has no effect.
	super(null);
	// A null page fails at once, before any child panel is built.
	if (page == null) {
	    throw new NullPointerException("page is null");
	}

	this.page = page;
	this.maxPage = maxPage;

	/* The main panel lays out the border panel itself: filling the
	 * whole panel for a maximized page, centered at its preferred
	 * size otherwise.
	 */
	main = new JPanel() {
		// For a normal page, with main at 1000x700 and border preferring 800x600, the border's
		// bounds are (100, 50, 800, 600).
		public void doLayout() {
		    if (maxPage){
			border.setBounds(0, 0, getWidth(), getHeight());
		    }
		    else{
			Dimension preferredSize = border.getPreferredSize();
			border.setBounds((getWidth() - preferredSize.width) / 2,
					 (getHeight() - preferredSize.height) / 2,
					 preferredSize.width,
					 preferredSize.height);
		    }
		}
		public Dimension getMinimumSize() {
		    return getPreferredSize();
		}
		public Dimension getPreferredSize() {
		    return border.getPreferredSize();
		}
		// Reporting false makes Swing treat the children as possibly overlapping when it paints.
		public boolean isOptimizedDrawingEnabled() {
                    return false;
                }
	    };

	// This is assigned after main is created, which works because main's overrides read it only
	// during later sizing and layout.
	border = new JPanel(new java.awt.BorderLayout());
	border.add(page);
	if(!maxPage) {
	    // A maximized page fills the panel and gets no page border.
	    border.setBorder(javax.swing.UIManager.getBorder("Page.border"));
	}
	main.add(border);
	main.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
		    // A press on main outside the page clears the page's selection.
		    page.deselectAll();
		}
	    });

	pageScrollPane = new JScrollPane(main) {
                // Revalidation from inside the scroll pane goes past it to this panel, which is
                // the validate root, so the page effects panel is laid out again too.
                public boolean isValidateRoot() {
                    return false;
                }
	    };
	// Arrow clicks scroll 25 pixels and track clicks scroll 250 pixels, in both directions.
	pageScrollPane.getVerticalScrollBar().setUnitIncrement(25);
	pageScrollPane.getHorizontalScrollBar().setUnitIncrement(25);
	pageScrollPane.getVerticalScrollBar().setBlockIncrement(250);
	pageScrollPane.getHorizontalScrollBar().setBlockIncrement(250);
	add(pageScrollPane, BorderLayout.CENTER);

	if (showPageEffectsPanel) {
	    // Put the page effects panel in a scroll pane with a white
	    // viewport and no horizontal scrollbar.
	    JScrollPane pageEffectsScrollPane =
		new JScrollPane(page.getPageEffectsPanel());
	    pageEffectsScrollPane.getViewport().setBackground(Color.WHITE);
	    pageEffectsScrollPane.setHorizontalScrollBarPolicy(
		javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    pageEffectsScrollPane.setBorder(ApplicationFrame.EMPTY_BORDER);

	    // Put the scroll pane in a titled pane.
	    pageEffectsTitledPane = new TitledPane(
		Util.msg("page.effects.title"),
		pageEffectsScrollPane);
	    pageEffectsTitledPane.setBorder(
		BorderFactory.createMatteBorder(1, 1, 0, 1, Color.BLACK));

	    // The titled pane is lined up horizontally with the page's
	    // border panel and limited to the narrower of it and the
	    // scroll pane.
	    pageEffects = new JPanel(null) {
		    public void doLayout() {
			Point p =
			    SwingUtilities.convertPoint(border, 0, 0, pageEffects);
			// Both fields are final, so p.x is kept at least 1 to stay inside the 1-pixel side
			// inset, and y is 3.
			pageEffectsTitledPane.setLocation(Math.max(1, p.x), 3);
			// For example, with the border panel 800 wide and the scroll pane 600 wide, the titled
			// pane is 600 wide.
			pageEffectsTitledPane.setSize(Math.min(
							       border.getWidth(),
							       pageScrollPane.getWidth()),
						      pageEffectsTitledPane
						      .getPreferredSize().height);
		    }
		    public Dimension getPreferredSize() {
			// The width of 300 is nominal, because this class's doLayout uses only the height.
			return new Dimension(300, pageEffectsTitledPane
					     .getPreferredSize().height);
		    }
		};
	    pageEffects.setBorder(new Border() {
		    public Insets getBorderInsets(Component c) {
			// The top inset of 4 leaves room for the frame drawn 3 pixels below the top.
			return new Insets(4, 1, 1, 1);
		    }
		    public boolean isBorderOpaque() {
			return true;
		    }
		    public void paintBorder(Component c, Graphics g, int x,
					    int y, int width, int height)
		    {
			g.setColor(c.getBackground());
			/* Lowered 3D frame starting 3 pixels below the top.  */
			g.draw3DRect(x, y+3, width - 1, height - 4, false);
		    }
		});

	    pageEffects.add(pageEffectsTitledPane);
	    add(pageEffects);
	} else {
	    // Both fields are final and null here, and the code that uses them checks for null.
	    pageEffectsTitledPane = null;
	    pageEffects = null;
	}
    }

    public void setUI(PanelUI ui) {
	super.setUI(ui);
	
	// JPanel's constructor calls setUI before the fields are assigned, so border can still be null
	// here.
	if (border != null && !maxPage) {
	    border.setBorder(javax.swing.UIManager.getBorder("Page.border"));
	}
        // While the panel is not yet showing, addNotify does the cleaning, and the call here is
        // deferred until the look-and-feel change has finished.
        if (isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cleanMaps(pageScrollPane);
                }
            });
        }
    }

    // Removes the nudge keystroke bindings from the input maps (and their
    // parents) of the given component and its ancestors up to the root pane.
    private static void cleanMap(InputMap map) {
        // Parents are cleaned first, and a removal from a parent map applies to every map that has
        // it as its parent.
        if (map.getParent() != null) {
            cleanMap(map.getParent());
        }
        map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeUp.keystroke")));
        map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeLeft.keystroke")));
        map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeRight.keystroke")));
        map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeDown.keystroke")));
    }

    static void cleanMaps(Component c) {
        // The walk stops below the root pane and ends early on a component with no parent.
        while (c != null && !(c instanceof JRootPane)) {
            if (c instanceof JComponent) {
                cleanMap(((JComponent) c).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
                cleanMap(((JComponent) c).getInputMap(JComponent.WHEN_FOCUSED));
            }
            c = c.getParent();
        }
    }

    public void addNotify() {
        // Ancestors are known once the panel is added, so the walk can reach up to the root pane.
        super.addNotify();
        cleanMaps(pageScrollPane);
    }

    public boolean isValidateRoot() {
        return true;
    }
    
    /** Return the page's main panel, just inside the scroll pane. */
    public JComponent getMainPanel() {
        return main;
    }

    /** Return the page's scroll pane. */
    public JScrollPane getScrollPane() { return pageScrollPane; }

    public void doLayout() {
	// With no effects panel the height is 0, and with a height of 600 and an effects panel of 120
	// the scroll pane gets 480.
	int gfxHeight = pageEffects == null ? 0 : pageEffects.getPreferredSize().height;
	int gfxTop = getHeight() - gfxHeight;

	// The scroll pane takes the space above the page effects panel.
	pageScrollPane.setBounds(0, 0, getWidth(), gfxTop);
	// The scroll pane and main are laid out now so the border's position is current before the
	// effects panel reads it through convertPoint.
	pageScrollPane.doLayout();
	main.doLayout();

	if (pageEffects != null) {
	    pageEffects.setBounds(0, gfxTop, getWidth(), gfxHeight);
	    pageEffects.doLayout();
	}
    }

    public Page getPage() {
	return page;
    }

}
