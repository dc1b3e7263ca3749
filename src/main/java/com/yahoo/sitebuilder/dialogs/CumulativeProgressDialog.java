/*
 * Shows a non-resizable dialog with a message, an overall progress bar, an optional per-file
 * progress bar, a one-line status label and a Cancel button. Both constructors pass the parent to
 * the superclass and then call init, which builds the layout once. Callers drive progress
 * themselves by fetching the bars through the getters and setting their values, and update the
 * status line with setCurrentFileText.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
* A dialog with two conjoined progress bars - one for the total and one for the current file.
* The user query any current progress, via <code>getCumulativeProgressBar()</code>.
*/
public class CumulativeProgressDialog extends ModalDialog {

	/**
	 * Both bars are created in init with a 0–100 range, so callers should supply percentages.
	 */
	private JProgressBar cumulativeProgressBar;
	private JProgressBar currentFileProgressBar;
	private JLabel currentFileMessage;

	public CumulativeProgressDialog(Frame parent, String title, String message,
									boolean showCurrentFileProgress) {
		super(parent, title);
		init(message, showCurrentFileProgress);
	}
	
	public CumulativeProgressDialog(Dialog parent, String title, String message,
			boolean showCurrentFileProgress) {
			super(parent, title);
			init(message, showCurrentFileProgress);
		}

    private void init(String message, boolean showCurrentFileProgress) {
		setResizable(false);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Intro label.

		JLabel label = new JLabel(message);
		// The same constraints object is reused for every component, so REMAINDER puts each one on
		// its own row and later settings carry over until changed.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(6, 6, 6, 6);
		p.add(label, c);

		// Cumulative Progress Bar.

		cumulativeProgressBar = new JProgressBar(0, 100);
		c.insets = new Insets(3, 6, 3, 6);
		// BOTH stays in effect for the second bar and the status label, stretching them to the
		// panel width.
		c.fill = GridBagConstraints.BOTH;
		p.add(cumulativeProgressBar, c);

		// Current file progress bar.

		currentFileProgressBar = new JProgressBar(0, 100);
		c.insets = new Insets(3, 6, 0, 6);
		if (showCurrentFileProgress) {
			p.add(currentFileProgressBar, c);
		}

		// Specific message label.

		currentFileMessage = new JLabel(" ");
		c.insets = new Insets(3, 6, 3, 6);
		// Pinning the width at 250 keeps the dialog from resizing as file names of different
		// lengths are set.
		currentFileMessage.setMinimumSize(new Dimension(250,  currentFileMessage.getPreferredSize().height));
		currentFileMessage.setPreferredSize(currentFileMessage.getMinimumSize());
		currentFileMessage.setMaximumSize(currentFileMessage.getMinimumSize());

		p.add(currentFileMessage, c);

		// Cancel button.

		JButton cancel = new JButton(Util.msg("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only disposes the dialog; nothing else is notified here.
				dispose();
			}
		});
		c.insets = new Insets(12, 6, 6, 6);
		c.anchor = GridBagConstraints.CENTER;
		// NONE resets the inherited BOTH so the button keeps its natural size.
		c.fill = GridBagConstraints.NONE;
		p.add(cancel, c);

		getContentPane().add(p);
	}
    
    public String getCurrentFileText() {
		return currentFileMessage.getText();
	}

	public void setCurrentFileText(String text) {
		currentFileMessage.setText(text);
	}

	public JProgressBar getCurrentFileProgressBar() {
		return currentFileProgressBar;
	}
	
	public JProgressBar getCumulativeProgressBar() {
		return cumulativeProgressBar;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			cumulativeProgressBar.requestFocus();
		}
		super.setVisible(visible);
	}

}
