package com.yahoo.sitebuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * The main window's panel: the page container in the centre with side panels at the east, south
 * and west (SwingConstants.EAST, SOUTH, WEST), each of which can be resized or minimized to a
 * thin strip.
 */
public class DockPanel extends JPanel {
	private final SidePanel[] sidePanels = new SidePanel[8];
	private final JPanel center = new JPanel(new BorderLayout());

	public DockPanel(SidePanel east, SidePanel south, SidePanel west) {
		super(new BorderLayout());
		sidePanels[east.side] = east;
		sidePanels[south.side] = south;
		sidePanels[west.side] = west;
		add(split(JSplitPane.HORIZONTAL_SPLIT, west,
			split(JSplitPane.HORIZONTAL_SPLIT,
				split(JSplitPane.VERTICAL_SPLIT, center, south, 1), east, 1), 0));
	}

	/**
	 * The side panel keeps its preferred size; the other component takes what is left.
	 */
	private static JSplitPane split(int orientation, Component first, Component second, double weight) {
		JSplitPane result = new JSplitPane(orientation, true, first, second);
		result.setResizeWeight(weight);
		result.setBorder(ApplicationFrame.EMPTY_BORDER);
		return result;
	}

	/**
	 * Replaces the component in the centre.
	 */
	void setCenter(Component component) {
		center.removeAll();
		center.add(component);
		center.revalidate();
		center.repaint();
	}

	public SidePanel getSidePanel(int side) {
		return sidePanels[side];
	}

	public boolean isPanelMinimized(int side) {
		return sidePanels[side].isMinimized();
	}

	public void setPanelMinimized(int side, boolean minimized) {
		sidePanels[side].setMinimized(minimized);
	}

	/**
	 * Minimizes or restores a titled pane of a side panel; the other pane of the same split takes
	 * the space.
	 */
	public void setMinimized(TitledPane pane, boolean minimized) {
		pane.setMinimized(minimized);
		JSplitPane split = (JSplitPane) pane.getParent();
		split.setResizeWeight(((TitledPane) split.getBottomComponent()).isMinimized() ? 1
			: ((TitledPane) split.getTopComponent()).isMinimized() ? 0 : SidePanel.PANE_WEIGHT);
		split.resetToPreferredSizes();
	}

	/**
	 * Shows the side panel again at its default size.
	 */
	public void restorePanelToDefault(int side) {
		SidePanel panel = sidePanels[side];
		panel.size = panel.defaultSize;
		panel.setMinimized(false);
		((JSplitPane) panel.getParent()).resetToPreferredSizes();
	}

	/**
	 * Shows all titled panes of the side panel again, sized by their preferred sizes.
	 */
	public void restorePanesToDefault(int side) {
		TitledPane[] panes = sidePanels[side].panes;
		for (int i = 0; i < panes.length; i++) {
			setMinimized(panes[i], false);
		}
	}

	/**
	 * A side panel of the dock. While minimized it shows only a strip; clicking the strip shows
	 * the panel again. Fires "eastPanelMinimized", "southPanelMinimized" or "westPanelMinimized".
	 */
	public static class SidePanel extends JComponent {
		static final double PANE_WEIGHT = 0.66;
		private static final int STRIP = 8;

		final int side;
		final int defaultSize;
		int size;
		private final JComponent contents;
		private final TitledPane[] panes;
		private boolean minimized;
		private int pings;

		/**
		 * @param side SwingConstants.EAST, SOUTH or WEST
		 * @param contents the panel's contents
		 * @param panes the titled panes within the contents, by index
		 * @param size the default width (height for SOUTH)
		 */
		public SidePanel(int side, JComponent contents, TitledPane[] panes, int size) {
			this.side = side;
			this.contents = contents;
			this.panes = panes;
			this.defaultSize = this.size = size;
			setLayout(new BorderLayout());
			add(contents);
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					setMinimized(false);
				}
			});
		}

		public TitledPane getTitledPane(int index) {
			return panes[index];
		}

		public boolean isMinimized() {
			return minimized;
		}

		void setMinimized(boolean minimized) {
			if (this.minimized != minimized) {
				// The size the user gave the panel is kept for when it is shown again.
				if (minimized && isShowing()) {
					size = side == SwingConstants.SOUTH ? getHeight() : getWidth();
				}
				this.minimized = minimized;
				contents.setVisible(!minimized);
				((JSplitPane) getParent()).resetToPreferredSizes();
				firePropertyChange((side == SwingConstants.EAST ? "east" : side == SwingConstants.SOUTH ? "south" : "west")
					+ "PanelMinimized", !minimized, minimized);
			}
		}

		public Dimension getPreferredSize() {
			Dimension result = super.getPreferredSize();
			if (side == SwingConstants.SOUTH) {
				result.height = minimized ? STRIP : size;
			} else {
				result.width = minimized ? STRIP : size;
			}
			return result;
		}

		public Dimension getMinimumSize() {
			return new Dimension(STRIP, STRIP);
		}

		/**
		 * Flashes the strip of the minimized panel to draw attention to it.
		 */
		public void showTitlePing() {
			pings = 6;
			final Timer timer = new Timer(150, null);
			timer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (--pings <= 0) {
						timer.stop();
					}
					repaint();
				}
			});
			timer.start();
			repaint();
		}

		protected void paintComponent(Graphics g) {
			if (minimized) {
				Color color = UIManager.getColor(pings % 2 == 1 ? "List.selectionBackground" : "TitledPane.background1");
				((Graphics2D) g).setPaint(new GradientPaint(0, 0, color,
					side == SwingConstants.SOUTH ? 0 : getWidth(), side == SwingConstants.SOUTH ? getHeight() : 0,
					UIManager.getColor("TitledPane.background2")));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}
}
