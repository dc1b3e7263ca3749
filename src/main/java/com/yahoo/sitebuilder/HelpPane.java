package com.yahoo.sitebuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.help.Map;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/**
 * Shows the pages of the application's help set inside the main window, with a back and forward
 * history.
 */
public class HelpPane extends javax.swing.JPanel {
	private final JEditorPane viewer = new JEditorPane();
	private final JButton back = new JButton(LabelInfo.parse(Util.msg("back")).getText());
	private final JButton forward = new JButton(LabelInfo.parse(Util.msg("next")).getText());
	private List<HelpLocation> history = new ArrayList<HelpLocation>();
	private int historyIndex = -1;

	public HelpPane() {
		super(new BorderLayout());
		back.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setHistoryIndex(historyIndex - 1);
				show(history.get(historyIndex), false);
			}
		});
		forward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setHistoryIndex(historyIndex + 1);
				show(history.get(historyIndex), false);
			}
		});
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(back);
		toolBar.add(forward);
		add(toolBar, BorderLayout.NORTH);

		viewer.setEditable(false);
		// Links to other help pages stay in the pane; links out of the help set open the browser.
		viewer.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (e.getURL().getProtocol().startsWith("http") || e.getURL().getProtocol().equals("mailto")) {
						Util.showDocument(e.getURL());
					} else {
						show(new HelpLocation(e.getURL()), true);
					}
				}
			}
		});
		add(new JScrollPane(viewer));
		navigateHome(true);
	}

	/**
	 * Shows the list of all help topics.
	 */
	public void navigateTOC() {
		navigateToHelpTopic("contents");
	}

	/**
	 * Shows the home page of the help set.
	 * @param addToHistory whether the page becomes the newest entry of the history
	 */
	public void navigateHome(boolean addToHistory) {
		show(new HelpLocation(getURL(ApplicationFrame.getHelpSet().getHomeID())), addToHistory);
	}

	/**
	 * Shows the page the help set maps the help ID to.
	 */
	public void navigateToHelpTopic(String helpID) {
		show(new HelpLocation(getURL(Map.ID.create(helpID, ApplicationFrame.getHelpSet()))), true);
	}

	private static URL getURL(Map.ID id) {
		try {
			return id.getURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Shows a component, such as the new-site wizard, in place of the help pages, as the newest
	 * entry of the history.
	 */
	public HelpLocation showComponent(JComponent component) {
		HelpLocation location = new HelpLocation(null, component);
		show(location, true);
		return location;
	}

	private void show(HelpLocation location, boolean addToHistory) {
		try {
			if (location.component == null) {
				// A page without a reference is shown from its top, also when it is the page shown.
				if (location.url.getRef() == null) {
					viewer.getDocument().putProperty(Document.StreamDescriptionProperty, null);
				}
				viewer.setPage(location.url);
			}
		} catch (IOException e) {
			Util.reportException(e);
			return;
		}
		Component page = location.component != null ? location.component : viewer.getParent().getParent();
		Component center = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (page != center) {
			remove(center);
			add(page);
			revalidate();
			repaint();
		}
		if (addToHistory) {
			history.subList(historyIndex + 1, history.size()).clear();
			history.add(location);
			setHistoryIndex(history.size() - 1);
		}
	}

	public HelpLocation[] getHistory() {
		return history.toArray(new HelpLocation[history.size()]);
	}

	public void setHistory(HelpLocation[] history) {
		this.history = new ArrayList<HelpLocation>(Arrays.asList(history));
		setHistoryIndex(Math.min(historyIndex, history.length - 1));
	}

	public int getHistoryIndex() {
		return historyIndex;
	}

	public void setHistoryIndex(int historyIndex) {
		this.historyIndex = historyIndex;
		back.setEnabled(historyIndex > 0);
		forward.setEnabled(historyIndex < history.size() - 1);
	}

	/**
	 * A page shown in the help pane; entries of the history are compared by identity.
	 */
	public static class HelpLocation {
		private final URL url;
		private final JComponent component;

		HelpLocation(URL url) {
			this(url, null);
		}

		HelpLocation(URL url, JComponent component) {
			this.url = url;
			this.component = component;
		}
	}

	/**
	 * Shows the help page of a help ID in the help pane of the main window.
	 */
	public static class HelpIDAction implements ActionListener {
		private final String helpID;

		public HelpIDAction(String helpID) {
			this.helpID = helpID;
		}

		public void actionPerformed(ActionEvent e) {
			ApplicationFrame.getInstance().getHelpPane().navigateToHelpTopic(helpID);
			ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(javax.swing.SwingConstants.WEST, false);
		}
	}
}
