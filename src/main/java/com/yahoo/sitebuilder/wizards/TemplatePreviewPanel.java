package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.StaticTemplate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Displays a preview of a template.
 */
public class TemplatePreviewPanel extends JPanel {

	private static final int PREVIEW_WIDTH = 400;
	private static final int PREVIEW_HEIGHT = 400;
	private JPanel panel;
	private Page page;

	/**
	 * Shows a "loading" label at once and builds the page on a background thread. Nothing is drawn
	 * until the finished page is handed over on the event thread.
	 */
	public TemplatePreviewPanel(final StaticTemplate template) {
		super.setLayout(new BorderLayout());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		setMinimumSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
		setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));

		// NOTE: Add a "Loading..." label. If the template is fairly big almost
		// NOTE: any operation will take > 1/4 second, so informing the user
		// NOTE: is probably a good idea.
		final AdvancedLabel waitLabel = new AdvancedLabel(
			Util.msg("loading.page.preview"), SwingConstants.CENTER);
		waitLabel.setAntialiased(true);
		waitLabel.setBackground(UIManager.getColor("window"));
		waitLabel.setOpaque(true);
		waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
		waitLabel.setBorder(BorderFactory.createEtchedBorder());
		add(waitLabel, BorderLayout.CENTER);

		// NOTE: Load the page in a separate thread since it could
		// NOTE: take some time to complete.
		Thread previewer = new Thread(ApplicationFrame.THREAD_GROUP,
									  "TemplatePreviewer") {
			public void run() {
				// The page is kept in a local until it is complete, as paintComponent draws
				// whatever page holds.
				final Page loaded = template.getPage();

				// NOTE: wait until the page is complete.
				loaded.waitFor();

				// NOTE: size the page to its minimum dimensions so it can be drawn
				// NOTE: at full quality and fit better in the space available.
				loaded.setSize(loaded.getContentDimensions());

				// NOTE: don't use decorations for templates.
				loaded.setDecorationsVisible(false);

				Util.createDummyPeers(loaded);

				// NOTE: remove the wait label and paint the newly completed page.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						page = loaded;
						remove(waitLabel);
						// Removing the label alone leaves stale pixels, so the panel is repainted
						// to show the page.
						repaint();
					}
				});
			}
		};
		previewer.start();
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Paints the template preview.
	 */
	public void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		if (page != null) {
			AffineTransform oldTransform = g.getTransform();

			// NOTE: scale the page to fit in this component.
			float width = PREVIEW_WIDTH;
			float height = PREVIEW_HEIGHT;
			Dimension content = page.getContentDimensions();
			// Width comes from the sized page. Height is clamped between the content plus a 12px
			// title bar and a square area (400/400 * width), capped at the page height.
			content.width = page.getWidth();
			// NOTE: set the minimum height based on the
			// NOTE: content dimensions plus the title
			// NOTE: bar.  Next set the maximum height
			// NOTE: based on the width to hide the
			// NOTE: part of the page that extends to
			// NOTE: infinity.
			content.height = Math.min(page.getHeight(),
									  Math.max(content.height + 12, (int) (height / width * content.width)));
			// For example, width 800, content height 300 and page height 2000 give height
			// min(2000, max(312, 800)) = 800, and scale = min(400/800, 400/800) = 0.5.
			float scale = Math.min(width / content.width,
								   height / content.height);
			g.scale(scale, scale);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
							   RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
							   RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							   RenderingHints.VALUE_ANTIALIAS_ON);

			page.print(g);
			// Restoring the transform keeps the border and any later painting from being scaled
			// too.
			g.setTransform(oldTransform);
		}
	}
	/**
	 * Releases the peers that the loader thread created with createDummyPeers.
	 */
	public void removeNotify() {
		if (page != null) {
			Util.removeDummyPeers(page);
		}
		super.removeNotify();
	}
}
