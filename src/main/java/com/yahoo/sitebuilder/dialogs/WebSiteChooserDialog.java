package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Presents the user with a list of web sites that the user can select.
 */
public class WebSiteChooserDialog extends ModalDialog {
	// UI Components
	private boolean result;
	/**
	 * Starts as the site the combo box shows (or the current web site if it shows none) and is
	 * then replaced only by a combo box item event.
	 */
	private FilestoreFactory.WebSite selectedWebSite;
	private JLabel selectedPathLabel;

	/**
	 * Show the chooser.
	 *
	 * @return the selected FilestoreFactory.WebSite object, or null
	 * if the dialog was canceled.
	 */
	public static FilestoreFactory.WebSite show (Frame parent, String title,
			String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
		// A new dialog is built on every call, so the site list always reflects the sites
		// available at that moment.
		WebSiteChooserDialog dialog = new WebSiteChooserDialog(parent, title,
				beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
		dialog.setVisible(true);
		if (dialog.result) {
			return dialog.getSelectedWebSite();
		} else {
			return null;
		}
	}

	/**
	 * Show the chooser.
	 *
	 * @return the selected FilestoreFactory.WebSite object, or null
	 * if the dialog was canceled.
	 */
	public static FilestoreFactory.WebSite show (Dialog parent, String title,
			String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
		WebSiteChooserDialog dialog = new WebSiteChooserDialog(parent, title,
				beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
		dialog.setVisible(true);
		if (dialog.result) {
			return dialog.getSelectedWebSite();
		} else {
			return null;
		}
	}

	/**
	 * Initialize UI.
	 */
	private WebSiteChooserDialog (Frame parent, String title,
			String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
		super(parent, title);
		init(beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
	}

	/**
	 * Initialize UI.
	 */
	private WebSiteChooserDialog (Dialog parent, String title,
			String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
		super(parent, title);
		init(beforeWebSiteChooser, afterWebSiteChooser, helpTopic);
	}

	/**
	 * This code is shared by the constructors.
	 */
	private void init (String beforeWebSiteChooser, String afterWebSiteChooser, String helpTopic) {
		// create and init the content pane
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 6, 6, 6);

		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;

		pane.add(new JLabel(beforeWebSiteChooser), c);

		final JComboBox siteComboBox = new JComboBox();
		Set webSites = FilestoreFactory.getAvailableWebSites();

		Iterator i = webSites.iterator();
		while (i.hasNext()) {
			FilestoreFactory.WebSite webSite = (FilestoreFactory.WebSite) i.next();
			siteComboBox.addItem(webSite);

			// preselect the current website
			if (webSite == FilestoreFactory.getCurrentWebSite()) {
				// The item just added is the last one, so this selects the current site. The match
				// is by identity, not equals().
				siteComboBox.setSelectedIndex(siteComboBox.getItemCount() - 1);
			}
		}
		// Needed because the listener below is added only after the combo box is populated. The
		// preselection above never reaches it.
		selectedWebSite = (FilestoreFactory.WebSite) siteComboBox.getSelectedItem();
		if (selectedWebSite == null) {
			selectedWebSite = FilestoreFactory.getCurrentWebSite();
		}

		c.insets = new Insets(0, 6, 6, 6);
		pane.add(siteComboBox, c);

		siteComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Both the deselect and select events read the combo's current item, so the last
				// event leaves the right value.
				selectedWebSite = (FilestoreFactory.WebSite)siteComboBox.getSelectedItem();
			}
		});

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		Font font = UIManager.getFont("Label.font");
		// One point smaller than the standard label font.
		font = font.deriveFont(font.getSize() - 1.0f);

		// create and init message label
		JLabel delayMessage = new JLabel(afterWebSiteChooser);
		delayMessage.setFont(font);

		Box line = new Box(BoxLayout.X_AXIS);
		line.add(delayMessage);
		c.insets = new Insets(6, 6, 6, 6);
		pane.add(line, c);

		c.anchor = Util.getButtonAlignment();

		// create and init ok/cancel button panel
		pane.add(new com.yahoo.sitebuilder.OKCancelButtonPanel(this, new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				// OK always accepts. With no available sites, the result is the current site,
				// which may be null, and a null result looks the same as a cancel.
				result = true;
				dispose();
			}
		}, helpTopic), c);
	}

	/**
	 * Get the selected WebSite object.
	 */
	public FilestoreFactory.WebSite getSelectedWebSite () {
		return selectedWebSite;
	}
}
