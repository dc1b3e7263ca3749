/*
 * Lets the user pick an image file for a picture element, with a preview and an Advanced
 * sub-dialog for link, alt text and mouseover image. The static show method reuses one lazily
 * created instance: it loads the element's current values into pending fields, shows the dialog,
 * then clears them and returns result. Both the chooser's approve action and the OK button go to
 * actionListener, which imports the file into the active site, applies it with an undo edit and
 * copies the pending advanced values onto the element. The Advanced dialog only changes the
 * pending fields, so it commits nothing itself.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.GenericElementEdit;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.FileChooserUI;

/**
 * Picture dialog's main window.
 */

public class PictureDialog extends ModalDialog {
	/**
	 * Created on the first show call and reused afterwards, so the chooser's state carries over
	 * between uses.
	 */
	private static PictureDialog instance;

	/**
	 * Replaces the image of the given picture element with one
	 * selected using a picture dialog.  This function should be called from
	 * the AWT event dispatch thread.
	 * @param e The <code>PictureElement</code> to change.
	 * @return <code>true</code> if the image was changed;
	 *         <code>false</code> if the action was cancelled
	 */
	public static boolean show(PictureElement e) {
		if (instance == null) {
			instance = new PictureDialog();
		}

		// Reset on each call because the instance is shared; otherwise a true from an earlier
		// accepted dialog would be returned after a cancel.
		instance.result = false;
		// Must come before setVisible, which reads element.getImageAsset() and would fail on a
		// null element.
		instance.setPictureElement(e);
		instance.setVisible(true);
		// Clears the element and pending values so the shared instance does not keep them between
		// uses.
		instance.setPictureElement(null);
		return instance.result;
	}

	private JFileChooser chooser;
	private PictureElement element;
	private ImagePreview preview;

	// Advanced properties
	private HREF selectedHREF;
	/**
	 * Pending advanced values, loaded from the element and changed by AdvancedDialog; they are
	 * copied onto the element only when an image is accepted.
	 */
	private String selectedAltText;
	private ImageAsset selectedMouseOverImageAsset;
	/**
	 * Set to true only by actionListener after an image has been imported and applied.
	 */
	private boolean result;

	protected PictureDialog() {
		super(ApplicationFrame.getInstance(), Util.msg("picture.dialog.title"));
		setResizable(false);

		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// The file chooser.
		chooser = new SiteBuilderFileChooser(getDefaultPath());
		// Only the approve command (for example a double-click on a file) is forwarded, because
		// the chooser's own buttons are hidden and OK/Cancel come from the panel below.
		chooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getActionCommand().equals("ApproveSelection")) {
					actionListener.actionPerformed(e);
				}
			}
		});
		addImageFileFilters(chooser);
		// createAccessory also creates preview, which setPictureElement uses, so the constructor
		// has to run before any show call.
		chooser.setAccessory(createAccessory(chooser));

		// Get rid of all the buttons
		chooser.setControlButtonsAreShown(false);

		c.gridwidth = GridBagConstraints.REMAINDER; // End row
		c.weightx = 1; c.weighty = 1; // Expand
		c.fill = GridBagConstraints.BOTH; // Fill it
		getContentPane().add(chooser, c);

		// The OK/Cancel button panel.
		c.weighty = 0; c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(3, 3, 6, 12);
		getContentPane().add(new OKCancelButtonPanel(this, actionListener,
				"context.picture.dialog"), c);
	}

	/**
	 * Uses the saved picture folder if it still exists, otherwise the active site's local folder.
	 */
	private static File getDefaultPath() {
		File path = Preferences.getFile(Preferences.KEY_PICTURE_PATH);
		if (path == null || !path.exists()) {
			path = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
		}
		return path;
	}

	/**
	 * Stores the folder so getDefaultPath starts there the next time.
	 */
	private static void setDefaultPath(File file) {
		Preferences.setFile(Preferences.KEY_PICTURE_PATH, file);
	}

	/**
	 * Adds one filter for each supported format and then a combined image filter; JFileChooser
	 * selects each filter as it is added, so the combined one ends up active.
	 */
	public static void addImageFileFilters(JFileChooser chooser) {
		for (int i = 0; i < PictureElement.SUPPORTED_IMAGE_FORMATS.length; i++) {
			chooser.addChoosableFileFilter(PictureElement.SUPPORTED_IMAGE_FORMATS[i].getFileFilter());
		}
		chooser.addChoosableFileFilter(ExtensionFilter.getFilter("images"));
	}

	/**
	 * A null element clears the pending values and the preview.
	 */
	private void setPictureElement(PictureElement element) {
		this.element = element;
		selectedHREF = element != null ? element.getHREF() : null;
		selectedAltText = element != null ? element.getAltText() : null;
		selectedMouseOverImageAsset = element != null ? element.getMouseOverImageAsset() : null;
		preview.setImage(element != null ? element.getImage() : null);
	}

	protected JComponent createAccessory(JFileChooser chooser) {
		// The accessory panel.
		JPanel result = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// The preview.
		preview = new ImagePreview(chooser, Util.msg("preview"), Util.msg("loading"));

		c.gridwidth = GridBagConstraints.REMAINDER; // End row
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1; c.weighty = 1; // Expand
		result.add(preview, c);

		// The "Advanced..." button.
		LabelInfo labelInfo = LabelInfo.parse(Util.msg("picture.advanced"));
		JButton advancedButton = new JButton(labelInfo.getText());
		advancedButton.setMnemonic(labelInfo.getMnemonic());
		advancedButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		advancedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new dialog is built on each click, so it always starts from the current
				// pending values.
				new AdvancedDialog().setVisible(true);
			}
		});
		c.insets = new Insets(1, 8, 0, 1);
		result.add(advancedButton, c);
		return result;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// We validate because it affects the preferred size.
			validate();

			File path = null;
			// If the element already has an image with a local file, the chooser is pointed at
			// that file.
			if (element.getImageAsset() != null) {
				File localPath = element.getImageAsset().getLocalPath();
				if (localPath != null) {
					path = localPath;
				}
			}

			if (path == null) {
				// Reset the file name shown by the chooser UI, if it supports that
				FileChooserUI ui = chooser.getUI();
				// setFileName is not part of FileChooserUI, so it is looked up by reflection; a UI
				// without it throws, and the stack trace is printed and ignored.
				try {
					ui.getClass().getMethod("setFileName", new Class[] {
							String.class
							}).invoke(ui, new Object[] { null });
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reset the path
				chooser.setCurrentDirectory(getDefaultPath());
			} else {
				chooser.setSelectedFile(path);
			}
		}

		super.setVisible(visible);
	}

	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Get the selected file; return if null
			File selectedFile = chooser.getSelectedFile();
			// Approving with no selection or with a folder does nothing and leaves the dialog
			// open.
			if (selectedFile == null || selectedFile.isDirectory()) {
				return;
			}

			setDefaultPath(selectedFile.getParentFile());

			// Change the picture
			PictureElement old = (PictureElement)element.clone();
			// A null asset means the import failed; the warning is shown and the dialog stays
			// open.
			ImageAsset asset = ApplicationFrame.getInstance().getActiveSite().importImageAsset(selectedFile, null);
			if (asset != null) {
				element.setImageAsset(asset, true, PictureElement.SHOW_ERROR_ALWAYS);

				// everything was good to go, so set the result
				result = true;

				// create an undo-edit
				Page page = element.getPage();
				// The undo edit is recorded only when the element belongs to a page.
				if (page != null) {
					page.getUndoManager().addEdit(new GenericElementEdit(
							page, old, element, Util.msg("presentation.name.picture.change")));
				}

				// Update properties
				element.setHREF(selectedHREF);
				element.setAltText(selectedAltText);
				element.setMouseOverImageAsset(selectedMouseOverImageAsset);

				// Close the dialog
				dispose();
			} else {
				JOptionPane.showMessageDialog(
						PictureDialog.this,
						Util.msg("picture.error.dialog", new Object[] { selectedFile }),
						Util.msg("error"),
						JOptionPane.WARNING_MESSAGE
				);
			}
		}
	};

	/**
	 * The advanced properties dialog.
	 */
	private class AdvancedDialog extends ModalDialog {
		AdvancedDialog() {
			super(PictureDialog.this, Util.msg("picture.advanced.title"));

			Container pane = getContentPane();
			pane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(6, 3, 3, 3);

			// The link label and chooser.
			JLabel linkLabel = new AdvancedLabel(Util.msg("picture.advanced.link"));
			pane.add(linkLabel, c);

			// Each field starts from the pending value, so edits made in an earlier Advanced
			// dialog are kept.
			final LinkChooser linkChooser = new LinkChooser(selectedHREF);
			linkLabel.setLabelFor(linkChooser);
			linkChooser.requestFocus();
			pane.add(linkChooser, c);

			// The alt-text label and field.
			c.insets = new Insets(12, 3, 3, 3);
			JLabel altTextLabel = new AdvancedLabel(Util.msg("picture.advanced.alt.text"));
			pane.add(altTextLabel, c);

			c.insets = new Insets(3, 3, 3, 3);
			final JTextField altTextField = new JTextField(selectedAltText);
			altTextLabel.setLabelFor(altTextField);
			pane.add(altTextField, c);

			// The mouseover label and chooser.
			c.insets = new Insets(12, 3, 3, 3);
			JLabel mouseOverLabel = new AdvancedLabel(Util.msg("picture.advanced.mouseover"));
			pane.add(mouseOverLabel, c);

			c.insets = new Insets(3, 3, 3, 3);
			final ImageChooser mouseOverImageAssetChooser = new ImageChooser(
					Util.msg("picture.advanced.mouseover.title"));
			// The mouseover chooser is preset through the asset's HREF, not through a file.
			if (selectedMouseOverImageAsset != null) {
				mouseOverImageAssetChooser.setSelectedHREF(selectedMouseOverImageAsset.getHREF());
			}
			mouseOverLabel.setLabelFor(mouseOverImageAssetChooser);
			pane.add(mouseOverImageAssetChooser, c);

			// The button panel.
			OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Do not commit.  The user may still cancel within the picture dialog.
					selectedHREF = linkChooser.getSelectedHREF();
					selectedAltText = altTextField.getText();
					// An empty alt text is stored as null, the same as no alt text.
					if (selectedAltText.length() == 0) {
						selectedAltText = null;
					}
					File mouseOverImage = mouseOverImageAssetChooser.getSelectedFile();
					// The mouseover file is imported into the site right away, with the picture
					// dialog as parent; a null selection clears the mouseover image.
					selectedMouseOverImageAsset = (mouseOverImage != null) ?
							ApplicationFrame.getInstance().getActiveSite().
							importImageAsset(mouseOverImage, PictureDialog.this) :
								null;

							// Close the dialog
							dispose();
				}
			}, "context.picture.advanced.dialog");
			c.insets = new Insets(12, 3, 3, 3);
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			pane.add(buttons, c);

			// Focus is requested again once all components have been added.
			linkChooser.requestFocus();
		}
	}
}
