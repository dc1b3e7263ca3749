/*
 * Draws attention to a component with a ring that grows and fades. showPing lays a full-size
 * overlay on the drag layer of the owner window and starts a 40 ms Swing timer. Each tick advances
 * the step and repaints, and after twelve ticks the overlay stops the timer and removes itself.
 */
package com.yahoo.sitebuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A short animation of a ring that grows and fades around a component, to draw attention to it.
 */
public class PingAnimation extends JComponent implements ActionListener {
	private static final int STEPS = 12;
	private final Rectangle target;
	private final Timer timer = new Timer(40, this);
	private int step;

	private PingAnimation(Rectangle target) {
		this.target = target;
	}

	/**
	 * Plays the animation over the target on the layered pane of the owner window.
	 */
	public static void showPing(Component owner, Component target) {
		// The owner must be a RootPaneContainer, or the cast fails. The target bounds are
		// converted from its parent's coordinates into the layered pane's, so the ring lands on
		// the target wherever it sits in the window.
		JLayeredPane layeredPane = ((RootPaneContainer) owner).getLayeredPane();
		PingAnimation ping = new PingAnimation(
			SwingUtilities.convertRectangle(target.getParent(), target.getBounds(), layeredPane));
		ping.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
		layeredPane.add(ping, JLayeredPane.DRAG_LAYER);
		ping.timer.start();
	}

	public void actionPerformed(ActionEvent e) {
		// Steps 1 to 11 repaint. The twelfth tick takes the overlay off its parent and repaints
		// the parent to clear the last ring.
		if (++step < STEPS) {
			repaint();
		} else {
			timer.stop();
			Container parent = getParent();
			parent.remove(this);
			parent.repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Color color = UIManager.getColor("List.selectionBackground");
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Alpha falls linearly from 255, for example step 6 gives 255 - 1530 / 12 = 128.
		g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 255 - 255 * step / STEPS));
		g2.setStroke(new BasicStroke(3));
		// At step 11 the ring is 33 pixels beyond each edge.
		int grow = 3 * step;
		g2.drawRoundRect(target.x - grow, target.y - grow, target.width + 2 * grow, target.height + 2 * grow, 12, 12);
	}
}
