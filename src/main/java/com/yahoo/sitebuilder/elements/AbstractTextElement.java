package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.undo.AbstractUndoableEdit;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Caret;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Base class for page elements that display styled text in an embedded text pane.
 */
public abstract class AbstractTextElement extends Element {

	public static final String LINK_ATTRIBUTE = "TextElement.linkURL";

	public static final String EDIT_MODE_PROPERTY = "editMode";
	/** Default text pane margins (top,left,bottom,right) */
	public static final Insets DEFAULT_MARGIN = new Insets(0, 0, 0, 0);

	/** Font size option */
	public static final int FONT_SIZE_1 = 10;
	/** Font size option */
	public static final int FONT_SIZE_2 = 12;

	/** Font size option */
	public static final int FONT_SIZE_3 = 16;

	/** Font size option */
	public static final int FONT_SIZE_4 = 18;

	/** Font size option */
	public static final int FONT_SIZE_5 = 24;

	/** Font size option */
	public static final int FONT_SIZE_6 = 30;

	/** Font size option */
	public static final int FONT_SIZE_7 = 48;

	/** Currently active text element */
	private static AbstractTextElement activeTextElement;

	protected boolean fixSize = true;

	protected JTextPane textPane;

	private Color publishBackground;

	/** Default color for the text; see getDefaultTextColor() for text color default policy */
	protected Color defaultColor = Color.BLACK;
	/* Enable anti-aliasing */
	private boolean antialiased;
	/**
	 * Whether the document currently reports undoable edits to the page
	 */
	private boolean listenToUndos = false;
	private PropertyChangeListener pagePropertyChangeListener;

	protected GeneralPath textShape;

	/**
	 * Standard constructor. Embeds a text pane component into this Element container.
	 */
	public AbstractTextElement() {
		super(250, 100);
		textPane = new JTextPane() {

			@Override
			public void scrollRectToVisible(Rectangle rect) {
				// Scrolling happens only while editing. The request is clipped to the pane's own
				// bounds so the enclosing page is not scrolled past the element.
				if (isEditable()) {
					super.scrollRectToVisible(rect.intersection(new Rectangle(0, 0, this.getWidth(), this.getHeight())));
				}
			}

			@Override
			public void paintComponent(Graphics g) {
				// Hide caret and selection while painting thumbnails
				Page page = AbstractTextElement.this.getPage();
				boolean thumbnailMode = false;
				Caret caret = null;
				boolean oldCaretVisible = false;
				// Caret and selection are hidden only for thumbnail painting. The caret is made
				// visible again afterwards only if it was visible before.
				if (page != null && page.isThumbnailPaintMode()) {
					thumbnailMode = true;
					caret = this.getCaret();
					oldCaretVisible = caret.isVisible();
					if (oldCaretVisible) {
						caret.setVisible(false);
					}
					caret.setSelectionVisible(false);
				}
				super.paintComponent(g);
				if (thumbnailMode) {
					if (oldCaretVisible) {
						caret.setVisible(true);
					}
					caret.setSelectionVisible(true);
				}
			}

			/**
			 * Replace the current selection with the given text
			 * and apply the existing formatting attributes to any
			 * text that gets inserted as part of this edit.
			 */
			@Override
			public void replaceSelection(String str) {
				/* filter out tabs to spaces */
				str = Util.changestr("\t", str, "        ");
				// Tabs are already expanded here, so str.length() below covers exactly the
				// inserted characters.
				StyledDocument doc = this.getStyledDocument();
				int start = this.getSelectionStart();
				// The attribute-preserving path runs only when a real selection is being replaced.
				// An empty selection is a plain insert.
				if (this.getSelectionEnd() != start) {
					Page page = AbstractTextElement.this.getPage();
					if (page != null) {
						page.stopUndoListening();
					}
					/* Save attributes off selection */
					AttributeSet attributes = new SimpleAttributeSet(this.getInputAttributes());
					super.replaceSelection(str);
					/* Put back */
					doc.setCharacterAttributes(start, str.length(), attributes, true);
					MutableAttributeSet inputAttributes = this.getInputAttributes();
					// The input attributes are cleared in place and refilled, because the pane
					// keeps handing out this same set.
					inputAttributes.removeAttributes(inputAttributes);
					inputAttributes.addAttributes(attributes);
					// Record the replacement as a named undoable edit
					if (page != null) {
						// The named edit is added first, and then the edit returned by
						// startUndoListening, so both end up in the undo history in that order.
						page.getUndoManager().addEdit(
								new AbstractUndoableEdit(Util.msg("presentation.name.replacement")) {
								});
					}
					if (page != null) {
						page.getUndoManager().addEdit(page.startUndoListening());
					}
				} else {
					super.replaceSelection(str);
				}
			}

			/**
			 * Keeps the pane transparent and removes the paste keystroke binding.
			 */
			@Override
			public void setUI(TextUI ui) {
				// setUI runs again on every look-and-feel change, so transparency and the removed
				// paste binding are reapplied each time.
				super.setUI(ui);
				this.setBackground(null);
				this.setOpaque(false);
				Util.removeKeyStroke(this, KeyStroke.getKeyStroke(Util.msg("action.paste.keystroke")));
			}
		};
		this.textPane.setEditable(false);
		this.textPane.setEditorKit(new TextElementEditorKit());
		/* Keep the default blink rate on the XOR-painted caret */
		int blinkRate = ((DefaultCaret)this.textPane.getCaret()).getBlinkRate();
		this.textPane.setCaret(new DefaultCaret() {

			{
				this.setBlinkRate(blinkRate);
			}

			@Override
			public void paint(Graphics g) {
				// XOR painting inverts the pixels under the caret, so it stays visible on any
				// background. setPaintMode restores normal painting for later drawing.
				g.setXORMode(Color.white);
				super.paint(g);
				g.setPaintMode();
			}
		});
		this.textPane.setFont(Page.DEFAULT_TEXT_FONT);
		add(this.textPane);
		setDefaultOpaque(false);
		setEditMode(false);

		// Default margins
		setMargin(DEFAULT_MARGIN);

		/*
		 * Remove the drop targets so this element does not accept drops.
		 */
		Util.removeDropTargets(this);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// remove the drop targets again after the UI update
		Util.removeDropTargets(this);
	}

	protected PropertyChangeListener createPagePropertyChangeListener() {
		return new PropertyChangeListener() {
			// iterate through the label views of this text field
			// and switch text to the new color and font.
			// if the color/font is different from the previous default,
			// keep its current color/font.
			private void updateColor(View view, Color oldTextColor, Color newTextColor) {
				if (view instanceof TextElementLabelView) {
					TextElementLabelView teView = (TextElementLabelView)view;
					teView.setPropertiesFromAttributes();
					// Only runs whose color still equals the old page default, and which are not
					// link-overridden, follow the new default. Example: with black text, a run
					// explicitly colored red stays red when the page color changes to gray.
					if (oldTextColor != null && teView.foregroundOverride == null &&
						teView.getForeground().equals(oldTextColor)) {
						javax.swing.text.Element element = teView.getElement();
						MutableAttributeSet attributes = new SimpleAttributeSet(element.getAttributes());
						attributes.addAttribute(StyleConstants.Foreground, newTextColor);
						textPane.getStyledDocument().setCharacterAttributes(element.getStartOffset(),
							element.getEndOffset() - element.getStartOffset(), attributes, true);
					}
				}
				for (int i = 0; i < view.getViewCount(); i++) {
					updateColor(view.getView(i), oldTextColor, newTextColor);
				}
			}

			private void updateFont(View view, Font oldFont, Font newFont) {
				if (view instanceof TextElementLabelView) {
					TextElementLabelView teView = (TextElementLabelView)view;
					teView.setPropertiesFromAttributes();
					// A run follows the new page font only if both family and size still match the
					// old page font.
					if (oldFont != null && teView.getFont().getFamily().equals(oldFont.getFamily()) &&
						teView.getFont().getSize() == oldFont.getSize()) {
						javax.swing.text.Element element = teView.getElement();
						MutableAttributeSet attributes = new SimpleAttributeSet(element.getAttributes());
						attributes.addAttribute(StyleConstants.FontSize, new Integer(newFont.getSize()));
						attributes.addAttribute(StyleConstants.FontFamily, newFont.getFamily());
						textPane.getStyledDocument().setCharacterAttributes(element.getStartOffset(),
							element.getEndOffset() - element.getStartOffset(), attributes, true);
					}
				}
				for (int i = 0; i < view.getViewCount(); i++) {
					updateFont(view.getView(i), oldFont, newFont);
				}
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String property = e.getPropertyName();
				if (property.equals("textColor") || property.equals("linkColor") || property.equals("visitedLinkColor") ||
				    property.equals("textFont")) {
					// Undo recording is paused so that recoloring and refonting the document after
					// a page style change never shows up as user edits. The finally block restarts
					// it even if an update throws.
					stopUndoListening();
					updateDefaultAttributes();
					try {
						Color oldTextColor = null;
						// Only a textColor change supplies an old color. For link color changes
						// the walk just refreshes each view's link override.
						if (property.equals("textColor")) {
							oldTextColor = (Color)e.getOldValue();
						}
						View root = textPane.getUI().getRootView(textPane);
						updateColor(root, oldTextColor, getPage().getTextColor());
						Font oldTextFont = null;
						if (property.equals("textFont")) {
							oldTextFont = (Font)e.getOldValue();
							updateFont(root, oldTextFont, getPage().getTextFont());
						}
						// Alignment is reapplied because updateDefaultAttributes replaces all
						// paragraph attributes, which drops the alignment.
						setPublishHorizontalAlignment(getPublishHorizontalAlignment());
						textPane.repaint();
					} finally {
						startUndoListening();
					}
				}
			}
		};
	}

	/**
	 * @see com.yahoo.sitebuilder.elements.AbstractTextElement#pagePropertyChangeListener
	 * @return The current pagePropertyChangeListener
	 */
	public PropertyChangeListener getPagePropertyChangeListener() {
		// Created once and cached, so removeNotify removes the same listener instance that
		// addNotify registered.
		if (this.pagePropertyChangeListener == null) {
			this.pagePropertyChangeListener = this.createPagePropertyChangeListener();
		}
		return this.pagePropertyChangeListener;
	}

	/**
	 * Adds a CaretListener.
	 */
	public void addCaretListener(CaretListener listener) {
		this.textPane.addCaretListener(listener);
	}

	/**
	 * Removes a CaretListener.
	 */
	public void removeCaretListener(CaretListener listener) {
		this.textPane.removeCaretListener(listener);
	}

	/**
	 * Adds a DocumentListener.
	 */
	public void addDocumentListener(DocumentListener listener) {
		this.textPane.getDocument().addDocumentListener(listener);
	}

	/**
	 * Removes a DocumentListener.
	 */
	public void removeDocumentListener(DocumentListener listener) {
		this.textPane.getDocument().removeDocumentListener(listener);
	}

	/**
	 * Start listening for undoable edits
	 */
	protected void startUndoListening() {
		Page page = getPage();
		// The flag prevents registering the page's undo manager twice. Without a page, both start
		// and stop do nothing.
		if (page != null && !this.listenToUndos) {
			this.textPane.getDocument().addUndoableEditListener(page.getTextUndoManager());
			this.listenToUndos = true;
		}
	}

	/**
	 * Stop listening for undoable edits
	 */
	protected void stopUndoListening() {
		Page page = getPage();
		if (page != null && this.listenToUndos) {
			this.textPane.getDocument().removeUndoableEditListener(page.getTextUndoManager());
			this.listenToUndos = false;
		}
	}

	/**
	 * Applies the default text color and font to all paragraphs of the document.
	 */
	public void updateDefaultAttributes() {
		StyledDocument document = this.textPane.getStyledDocument();
		MutableAttributeSet attributes = new SimpleAttributeSet();
		attributes.addAttribute(StyleConstants.Foreground, this.getDefaultTextColor());
		attributes.addAttribute(StyleConstants.FontFamily, this.getDefaultTextFont().getFamily());
		attributes.addAttribute(StyleConstants.FontSize, new Integer(this.getDefaultTextFont().getSize()));
		// Passing true replaces each paragraph's attributes, including alignment, so callers
		// reapply the horizontal alignment afterwards.
		document.setParagraphAttributes(0, document.getLength(), attributes, true);
	}

	/**
	 * Registers for page property changes and starts listening for undoable edits.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		Page page = this.getPage();
		if (page != null) {
			page.addPropertyChangeListener(this.getPagePropertyChangeListener());
		}
		this.updateDefaultAttributes();
		this.setPublishHorizontalAlignment(this.getPublishHorizontalAlignment());
		// Undo listening starts last, so the default attribute and alignment setup above is not
		// recorded.
		this.startUndoListening();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		this.stopUndoListening();
		Page page = getPage();
		if (page != null) {
			page.removePropertyChangeListener(this.getPagePropertyChangeListener());
		}
	}

	/**
	 * Get the styled Document that handles the text rendering for the text pane.
	 * 
	 * @return The Document used for text rendering.
	 */
	public StyledDocument getDocument() {
		return this.textPane.getStyledDocument();
	}

	/**
	 * @return The page text color, or the defaultColor when there is no page.
	 */
	public Color getDefaultTextColor() {
		return this.getPage() != null ? getPage().getTextColor() : this.defaultColor;
	}

	/**
	 * @param defaultColor The defaultColor to set.
	 */
	protected void setDefaultTextColor(Color defaultColor) {
		this.defaultColor = defaultColor;
		this.updateDefaultAttributes();
	}

	/**
	 * @return The default text font
	 */
	public Font getDefaultTextFont() {
		return (this.getPage() != null ? getPage().getTextFont() : Page.DEFAULT_TEXT_FONT);
	}

	/**
	 * @return The color of the content currently selected, the input color if no characters are selected,
	 *         or the default color if the selection has mixed colors.
	 */
	public Color getSelectionForeground() {
		StyledDocument document = this.getDocument();
		int selectionStart = this.textPane.getSelectionStart();
		int selectionEnd = this.textPane.getSelectionEnd();
		if (selectionStart == selectionEnd) {
			return document.getForeground(this.textPane.getInputAttributes());
		}
		javax.swing.text.Element element = document.getCharacterElement(selectionStart);
		Color result = document.getForeground(element.getAttributes());
		// Walks consecutive character runs until the run that covers selectionEnd. The first run
		// that differs returns the default text color.
		while (selectionEnd > element.getEndOffset()) {
			element = document.getCharacterElement(element.getEndOffset());
			if (!(document.getForeground(element.getAttributes()).equals(result))) {
				return this.getDefaultTextColor();
			}
		}
		return result;
	}

	private boolean getSelectionStyle(int style) {
		StyledDocument document = this.getDocument();
		int selectionStart = this.textPane.getSelectionStart();
		int selectionEnd = this.textPane.getSelectionEnd();
		if (selectionStart == selectionEnd) {
			return (document.getFont(this.textPane.getInputAttributes()).getStyle() & style) != 0;
		}
		javax.swing.text.Element element = document.getCharacterElement(selectionStart);
		if ((document.getFont(element.getAttributes()).getStyle() & style) == 0) {
			return false;
		}
		while (selectionEnd > element.getEndOffset()) {
			element = document.getCharacterElement(element.getEndOffset());
			if ((document.getFont(element.getAttributes()).getStyle() & style) == 0) {
				return false;
			}
		}
		return true;
	}

	public boolean getSelectionBold() {
		return this.getSelectionStyle(Font.BOLD);
	}

	public boolean getSelectionItalic() {
		return this.getSelectionStyle(Font.ITALIC);
	}

	public boolean getSelectionUnderline() {
		StyledDocument document = this.getDocument();
		int selectionStart = this.textPane.getSelectionStart();
		int selectionEnd = this.textPane.getSelectionEnd();
		if (selectionStart == selectionEnd) {
			Boolean value = (Boolean)this.textPane.getInputAttributes().getAttribute(StyleConstants.Underline);
			return (value == null ? false : value.booleanValue());
		}
		javax.swing.text.Element element = document.getCharacterElement(selectionStart);
		Boolean value = (Boolean)element.getAttributes().getAttribute(StyleConstants.Underline);
		if (value == null || !value) {
			return false;
		}
		while (selectionEnd > element.getEndOffset()) {
			element = document.getCharacterElement(element.getEndOffset());
			value = (Boolean)element.getAttributes().getAttribute(StyleConstants.Underline);
			if (value == null || !value) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return The font family of the content currently selected, the input font family if no characters are
	 *         selected, or null if the selection has mixed families.
	 */
	public String getSelectionFontFamily() {
		StyledDocument document = this.getDocument();
		int selectionStart = this.textPane.getSelectionStart();
		int selectionEnd = this.textPane.getSelectionEnd();
		if (selectionStart == selectionEnd) {
			return document.getFont(this.textPane.getInputAttributes()).getFamily();
		}
		javax.swing.text.Element element = document.getCharacterElement(selectionStart);
		String result = document.getFont(element.getAttributes()).getFamily();
		while (selectionEnd > element.getEndOffset()) {
			element = document.getCharacterElement(element.getEndOffset());
			if (!(document.getFont(element.getAttributes()).getFamily().equals(result))) {
				return null;
			}
		}
		return result;
	}

	/**
	 * @return The font size of the content currently selected or -1 if the selection has mixed sizes.
	 */
	public int getSelectionFontSize() {
		StyledDocument document = this.getDocument();
		int selectionStart = this.textPane.getSelectionStart();
		int selectionEnd = this.textPane.getSelectionEnd();
		if (selectionStart == selectionEnd) {
			return document.getFont(this.textPane.getInputAttributes()).getSize();
		}
		javax.swing.text.Element element = document.getCharacterElement(selectionStart);
		int result = document.getFont(element.getAttributes()).getSize();
		while (selectionEnd > element.getEndOffset()) {
			element = document.getCharacterElement(element.getEndOffset());
			if (document.getFont(element.getAttributes()).getSize() != result) {
				return -1;
			}
		}
		return result;
	}

	public Link getSelectionLink() {
		StyledDocument document = this.getDocument();
		int selectionStart = this.textPane.getSelectionStart();
		int selectionEnd = this.textPane.getSelectionEnd();
		if (selectionStart == selectionEnd) {
			return (Link)this.textPane.getInputAttributes().getAttribute(LINK_ATTRIBUTE);
		}
		javax.swing.text.Element element = document.getCharacterElement(selectionStart);
		Link result = (Link)element.getAttributes().getAttribute(LINK_ATTRIBUTE);
		// If the first run of the selection has no link, the whole selection counts as unlinked.
		if (result == null) {
			return null;
		}
		while (selectionEnd > element.getEndOffset()) {
			element = document.getCharacterElement(element.getEndOffset());
			if (!(result.equals(element.getAttributes().getAttribute(LINK_ATTRIBUTE)))) {
				return null;
			}
		}
		return result;
	}

	/**
	 * Returns true if this element has a background.
	 * 
	 * @return whether this element has a background.
	 */
	public boolean hasBackground() {
		return this.publishBackground != null;
	}

	/**
	 * Returns the background color for publishing.
	 * 
	 * @return The background color to use when publishing.
	 */
	public Color getPublishBackgroundColor() {
		return this.publishBackground;
	}

	/**
	 * Sets the background color for publishing.
	 * 
	 * @param background The background color to use when publishing.
	 */
	@Override
	public void setBackground(Color background) {
		this.publishBackground = background;
		this.textPane.setBackground(background);
		// A null background makes the pane transparent, and hasBackground then reports false.
		this.textPane.setOpaque(background != null);
		this.setDefaultOpaque(background != null);
		super.setBackground(background);
		this.setEmptyAppearance(textPane.getDocument().getLength() == 0 && !this.hasBackground() &&
			!this.isEditMode());
	}

	/**
	 * @return The text pane component for this element.
	 */
	public JTextPane getTextPane() {
		return this.textPane;
	}

	/**
	 * @return True if this element is in edit mode, false otherwise.
	 */
	public boolean isEditMode() {
		return this.textPane.isEditable();
	}

	/**
	 * @param editMode Whether to set edit mode on this element.
	 */
	public void setEditMode(boolean editMode) {
		boolean old = isEditMode();
		if (editMode) {
			// Only one text element is active at a time. Entering edit mode replaces the previous
			// one, and leaving it clears the field.
			activeTextElement = this;
			setEmptyAppearance(false);
			setGlassPane(null);
			this.textPane.setEditable(true);
			this.textPane.setFocusable(true);
			this.textPane.requestFocus();
			StyledDocument document = this.getDocument();
			int selectionStart = this.textPane.getSelectionStart();
			int selectionEnd = this.textPane.getSelectionEnd();
			if (this.getText().length() != 0 && selectionStart == selectionEnd) {
				//If there is text and we don't have a selection, use the character at the caret (or the last one)
				javax.swing.text.Element element = document.getCharacterElement(Math.min(selectionStart,
					Math.max(0, document.getLength() - 1)));
				MutableAttributeSet inputAttributes = this.textPane.getInputAttributes();
				//Clear what is there (removing names while enumerating them fails on a live key set)
				inputAttributes.removeAttributes(inputAttributes);
				//Add the attributes of the character element we are currently sitting on
				AttributeSet elementAttributes = element.getAttributes();
				Enumeration add = elementAttributes.getAttributeNames();
				while (add.hasMoreElements()) {
					Object attribute = add.nextElement();
					inputAttributes.addAttribute(attribute, elementAttributes.getAttribute(attribute));
				}
				// Text typed next is plain content, even beside a list bullet.
				inputAttributes.removeAttribute(AbstractDocument.ElementNameAttribute);
				//Move the caret away and back to its position
				if (selectionStart != 0) {
					this.textPane.setCaretPosition(0);
				} else {
					this.textPane.setCaretPosition(document.getLength());
				}
				this.textPane.setCaretPosition(selectionStart);
			}
		} else {
			/* Exiting edit mode */
			activeTextElement = null;
			if (this.textPane.getDocument().getLength() == 0 && !this.hasBackground()) {
				this.setEmptyAppearance(true);
			} else {
				this.setEmptyAppearance(false);
			}
			Page page = getPage();
			if (page != null) {
				page.requestFocus();
			}
			// The selection collapses to the caret before editing is disabled.
			this.textPane.select(this.textPane.getCaretPosition(), this.textPane.getCaretPosition());
			this.textPane.setEditable(false);
			this.textPane.setFocusable(false);
		}
		firePropertyChange(EDIT_MODE_PROPERTY, Boolean.valueOf(old), Boolean.valueOf(editMode));
	}

	public static AbstractTextElement getActiveTextElement() {
		return AbstractTextElement.activeTextElement;
	}

	protected JComponent createGlassPane() {
		JPanel glassPane = new JPanel();
		glassPane.setOpaque(false);
		return glassPane;
	}

	public void setEmptyAppearance(boolean empty) {
		if (empty) {
			this.setGlassPaneMessage(Util.msg("text.tooltip"));
			this.textPane.setOpaque(false);
			// A tinted background together with the tooltip message marks an empty, transparent
			// element while it is not being edited.
			super.setBackground(new Color(192, 192, 255));
			this.setDefaultOpaque(true);
		} else {
			this.setGlassPane(this.createGlassPane());
			super.setBackground(this.publishBackground);
			this.textPane.setOpaque(this.hasBackground());
			this.setDefaultOpaque(this.hasBackground());
		}
	}

	/**
	 * Leaves edit mode when this element is deselected.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Deselecting an element always leaves edit mode.
		if (!this.isSelected()) {
			this.setEditMode(false);
		}
	}

	/**
	 * Hook called when the element is first inserted; does nothing here.
	 */
	public void initialInsert() {
	}

	public boolean showPropertiesDialog() {
		// Text elements are edited in place
		this.setEditMode(true);
		return true;
	}

	@Override
	public void setPublishHorizontalAlignment(int horizontalAlignment) {
		this.stopUndoListening();
		super.setPublishHorizontalAlignment(horizontalAlignment);
		try {
			Caret caret = this.textPane.getCaret();
			int dot = caret.getDot();
			int mark = caret.getMark();
			//Apply the alignment to the whole document
			this.textPane.selectAll();
			switch (horizontalAlignment) {
				// 0, 2 and 4 are the SwingConstants values CENTER, LEFT and RIGHT. Any other value
				// leaves the paragraph alignment unchanged.
				case 0: {
					new StyledEditorKit.AlignmentAction("error", StyleConstants.ALIGN_CENTER).actionPerformed(new ActionEvent(
							this.textPane, 0, null));
					break;
				}
				case 2: {
					new StyledEditorKit.AlignmentAction("error", StyleConstants.ALIGN_LEFT).actionPerformed(new ActionEvent(
							this.textPane, 0, null));
					break;
				}
				case 4: {
					new StyledEditorKit.AlignmentAction("error", StyleConstants.ALIGN_RIGHT).actionPerformed(new ActionEvent(
						this.textPane, 0, null));
					break;
				}
				default: {
				}
			}
			caret.setDot(mark);
			caret.moveDot(dot);
		} finally {
			this.startUndoListening();
		}
	}

	@Override
	public void doLayout() {
		super.doLayout();
		int preferredHeight = this.textPane.getPreferredSize().height;
		Rectangle textBounds = this.getInnerBounds();
		/*
		 * Position the text pane vertically within the inner bounds; top alignment needs no
		 * adjustment.
		 */
		switch (this.getPublishVerticalAlignment()) {
			// 3 and 0 are the SwingConstants values BOTTOM and CENTER. Example: inner height 100
			// and preferred height 40 give bottom y += 60, height 40, and center y += 30, height
			// 70. Text taller than the bounds is not shifted.
			case 3: {
				int oldY = textBounds.y;
				textBounds.y += Math.max(0, textBounds.height - preferredHeight);
				textBounds.height -= (textBounds.y - oldY);
				break;
			}
			case 0: {
				int oldY = textBounds.y;
				textBounds.y += Math.max(0, (textBounds.height - preferredHeight) / 2);
				textBounds.height -= (textBounds.y - oldY);
				break;
			}
			default:
		}
		this.textPane.setBounds(textBounds);
	}

	/**
	 * @see com.yahoo.sitebuilder.elements.AbstractTextElement#textPane
	 * @return Returns the margins (top,left,bottom,right).
	 */
	public Insets getMargin() {
		return this.textPane.getMargin();
	}

	/**
	 * @see com.yahoo.sitebuilder.elements.AbstractTextElement#textPane
	 * @param margin The margin on all sides.
	 */
	public void setMargin(int margin) {
		this.setMargin(margin, margin, margin, margin);
	}

	/**
	 * @see com.yahoo.sitebuilder.elements.AbstractTextElement#textPane
	 * @param top The margin on the top.
	 * @param left The margin on the left side.
	 * @param bottom The margin on the bottom.
	 * @param right The margin on the right side.
	 */
	public void setMargin(int top, int left, int bottom, int right) {
		this.setMargin(new Insets(top, left, bottom, right));
	}

	/**
	 * @see com.yahoo.sitebuilder.elements.AbstractTextElement#textPane
	 * @param insets The margins to set (top,left,bottom,right)
	 */
	public void setMargin(Insets insets) {
		this.textPane.setMargin(insets);
	}

	/**
	 * Convenience method to simply retrieve the text being displayed.
	 * @return The text contained within this Element.
	 */
	public String getText() {
		return this.getText(null);
	}

	/**
	 * Returns the text of the text pane. Subclasses may override this to provide the text for publishing.
	 * @param target publish context, may be null.
	 * @return Text of this document.
	 */
	public String getText(PublishContext target) {
		return this.textPane.getText();
	}

	/**
	 * Replaces the text of the text pane and leaves edit mode.
	 * @param text The new text.
	 */
	public void setText(String text) {
		this.textPane.setText(text);
		// Leaving edit mode also refreshes the empty appearance for the new text.
		this.setEditMode(false);
	}

	private void getDependencies(Set<Asset> result, View view) {
		for (int i = 0; i < view.getViewCount(); i++) {
			this.getDependencies(result, view.getView(i));
		}
		if (view instanceof TextElementLabelView) {
			AttributeSet attributes = view.getElement().getAttributes();
			Link link = (Link)attributes.getAttribute(LINK_ATTRIBUTE);
			// Only asset links are dependencies. The set removes duplicates when several runs link
			// to the same asset.
			if (link != null && link.getHREF() instanceof AssetHREF) {
				result.add(((AssetHREF)link.getHREF()).getAsset());
			}
		}
	}

	public Asset[] getDependencies(PublishContext context) {
		// The views exist only once the UI has installed them, so the component must be
		// displayable.
		assert this.isDisplayable() : "cannot determine dependencies without peer";
		Set result = new HashSet();
		View root = textPane.getUI().getRootView(this.textPane);
		this.getDependencies(result, root);
		return (Asset[])result.toArray(new Asset[result.size()]);
	}

	/** @return a set of descriptions of the changes made */
	private Set<String> updateAssetReferences(View view, List<Asset> deletedList, Asset[] renamedSrc,
		Asset[] renamedDest) {
		assert this.isDisplayable() : "cannot determine dependencies without peer";
		Set changes = new HashSet();
		for (int i = 0; i < view.getViewCount(); i++) {
			changes.addAll(this.updateAssetReferences(view.getView(i), deletedList, renamedSrc, renamedDest));
		}
		if (view instanceof TextElementLabelView) {
			javax.swing.text.Element element = view.getElement();
			AttributeSet attributes = element.getAttributes();
			Link oldLink = (Link)attributes.getAttribute(LINK_ATTRIBUTE);
			if (oldLink != null) {
				Asset link = (oldLink.getHREF() instanceof AssetHREF ? ((AssetHREF)oldLink.getHREF()).getAsset() : null);
				// Deletion takes precedence over renaming. The link attribute is removed, and the
				// run keeps its other attributes.
				if (deletedList.contains(link)) {
					MutableAttributeSet newAttributes = new SimpleAttributeSet(attributes);
					newAttributes.removeAttribute(LINK_ATTRIBUTE);
					this.textPane.getStyledDocument().setCharacterAttributes(element.getStartOffset(),
						element.getEndOffset() - element.getStartOffset(), newAttributes, true);
					changes.add(Util.msg("update.textElement.link.delete", new String[] {
						this.getPage().getPageAsset() != null	? this.getPage().getPageAsset().getDescriptor()
							: this.getPage().getPageFileName(), link.getDescriptor() }));
				} else if (renamedSrc != null) {
					for (int i = 0; i < renamedSrc.length; i++) {
						// Renamed assets are matched by identity. renamedDest must be parallel to
						// renamedSrc, and only the first match is applied.
						if (link == renamedSrc[i]) {
							MutableAttributeSet newAttributes = new SimpleAttributeSet(attributes);
							newAttributes.addAttribute(LINK_ATTRIBUTE, new Link(renamedDest[i].getHREF(), oldLink.getTarget()));
							this.textPane.getStyledDocument().setCharacterAttributes(element.getStartOffset(),
								element.getEndOffset() - element.getStartOffset(), newAttributes, true);
							changes.add(Util.msg("update.textElement.link.rename", new String[] {
								this.getPage().getPageAsset() != null ? this.getPage().getPageAsset()
									.getDescriptor() : this.getPage().getPageFileName(),
								link.getDescriptor(), renamedDest[i].getDescriptor() }));
							break;
						}
					}
				}
			}
		}
		return changes;
	}

	/**
	 * @param deleted Assets now missing that should not be referenced anymore
	 * @param renamedSrc Assets with new names
	 * @param renamedDest New assets corresponding to renamedSrc
	 * @param updated Assets whose content has changed (not used here)
	 * @return cumulative descriptions of changes made (to text content)
	 */
	public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest,
		Asset[] updated) {
		Set changes = new HashSet();
		// A null deleted array is treated as empty.
		List deletedList = (deleted != null ? Arrays.asList(deleted) : new ArrayList());
		View root = this.textPane.getUI().getRootView(this.textPane);
		changes.addAll(this.updateAssetReferences(root, deletedList, renamedSrc, renamedDest));
		//reapply the alignment when links in the document changed
		if (!changes.isEmpty()) {
			// Alignment is reapplied only when at least one link attribute was rewritten.
			this.setPublishHorizontalAlignment(this.getPublishHorizontalAlignment());
		}
		this.textPane.repaint();
		return changes;
	}

	public void setAntialiased(boolean antialiased) {
		this.antialiased = antialiased;
	}

	public boolean isAntialiased() {
		return this.antialiased;
	}

	/*
	 * Supports TextElementLabelView
	 * Remembers the last minimum/preferred span for the trailing views
	 */
	static float lastMinimum, lastPreferred;

	/**
	 * Editor kit creating the text element views and documents.
	 */
	class TextElementEditorKit extends StyledEditorKit {

		/** The element whose text pane uses this kit; TextElement is the only subclass. */
		final TextElement textElement = (TextElement)AbstractTextElement.this;

		/* View factory for label views */
		private ViewFactory viewFactory = new ViewFactory() {

			@Override
			public View create(javax.swing.text.Element element) {
				String kind = element.getName();
				if (kind != null) {
					if (kind.equals(AbstractDocument.ContentElementName)) {
						return new TextElementLabelView(element);
					} else if (kind.equals(AbstractDocument.ParagraphElementName)) {
						return new TextElement.ListParagraphView(element);
					} else if (kind.equals(TextElement.BULLET)) {
						return new TextElement.BulletView(element);
					} else if (kind.equals(AbstractDocument.SectionElementName)) {
						return new BoxView(element, View.Y_AXIS);
					} else if (kind.equals(StyleConstants.ComponentElementName)) {
						return new ComponentView(element);
					} else if (kind.equals(StyleConstants.IconElementName)) {
						return new javax.swing.text.IconView(element);
					}
				}
				// default to text display
				return new TextElementLabelView(element);
			}
		};

		/**
		 * Fetches the factory for views.
		 */
		@Override
		public ViewFactory getViewFactory() {
			return this.viewFactory;
		}

		/**
		 * Creates a document that restores the input attributes after all of its text is removed
		 * and keeps list bullets at the start of their lines.
		 */
		@Override
		public Document createDefaultDocument() {
			try {
				// An initial content capacity of 32 characters.
				return new TextElementDocument(this, new GapContent(32), new StyleContext());
			} catch (BadLocationException e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	/**
	 * Label view supporting link colors, selective anti-aliasing and capture of the text outline.
	 */
	private class TextElementLabelView extends LabelView {

		/** Permits links to override the content color */
		Color foregroundOverride;
		/** Turn on/off anti-aliasing in this view */
		boolean antialiasing;

		public TextElementLabelView(javax.swing.text.Element element) {
			super(element);
		}

		@Override
		public void setPropertiesFromAttributes() {
			// Cleared before recomputing, so a run that stops being a link loses its link color.
			this.foregroundOverride = null;
			super.setPropertiesFromAttributes();
			//links use the page link color when they have the default text color
			AttributeSet attributes = this.getAttributes();
			if (attributes != null) {
				if (attributes.getAttribute(LINK_ATTRIBUTE) != null) {
					Page page = getPage();
					if (page != null) {
						// A link with the plain page text color takes the page link color, while a
						// link colored explicitly keeps its own color. Without a page, links are
						// shown in blue. Links are always underlined.
						if (super.getForeground().equals(page.getTextColor())) {
							this.foregroundOverride = page.getLinkColor();
						}
					} else {
						this.foregroundOverride = Color.BLUE;
					}
					this.setUnderline(true);
				}
				/* Do we have to anti-alias this view? */
				int size = this.getFont().getSize();
				// Antialiasing is on when the element requests it, or when the size is above
				// FONT_SIZE_3 or below FONT_SIZE_1. Example: 12 is not antialiased by default,
				// while 18 and 8 are.
				this.antialiasing = isAntialiased() || (size > FONT_SIZE_3) || (size < FONT_SIZE_1);
			}
		}

		/**
		 * Determines the minimum span for this view along an axis.
		 *
		 * @param axis may be either <code>X_AXIS</code> or <code>Y_AXIS</code> 
		 * @return greater than or equal to zero (0)
		 * @see javax.swing.text.JTextComponent#getMinimumSpan
		 */
		@Override
		public float getMinimumSpan(int axis) {
			int startOffset = this.getStartOffset();
			// For the Y axis, a view that starts at the last character or beyond (offset >= length
			// - 1) reports the height remembered from the view measured just before it. This keeps
			// a trailing run, such as the final newline, from changing the line height. Example:
			// with length 10, a view starting at offset 9 returns lastMinimum. lastMinimum is
			// static, so it is shared by every text element and holds whichever view was measured
			// last.
			if (axis == View.X_AXIS || this.getStartOffset() < this.getDocument().getLength() - 1) {
				float result = super.getMinimumSpan(axis);
				if (axis == View.Y_AXIS) {
					AbstractTextElement.lastMinimum = result;
				}
				return result;
			} else if (startOffset > 0) {
				// A single-character document starts at 0 and falls through to super, because no
				// earlier view has been measured.
				return AbstractTextElement.lastMinimum;
			} else {
				return super.getMinimumSpan(axis);
			}
		}

		/**
		 * Determines the preferred span for this view along an axis.
		 *
		 * @param axis may be either <code>X_AXIS</code> or <code>Y_AXIS</code> 
		 * @return greater than or equal to zero (0)
		 * @see javax.swing.text.JTextComponent#getPreferredSpan
		 */
		@Override
		public float getPreferredSpan(int axis) {
			int startOffset = this.getStartOffset();
			// Same rule as getMinimumSpan, using lastPreferred.
			if (axis == View.X_AXIS || this.getStartOffset() < this.getDocument().getLength() - 1) {
				float result = super.getPreferredSpan(axis);
				if (axis == View.Y_AXIS) {
					AbstractTextElement.lastPreferred = result;
				}
				return result;
			} else if (startOffset > 0) {
				return AbstractTextElement.lastPreferred;
			} else {
				return super.getPreferredSpan(axis);
			}
		}

		/**
		 * Create a GlyphVector on the fly to map the outline of this text,
		 * offset by the position of this element.
		 * 
		 * @param a Shape whose upper left point is the start of the text.
		 * @return Shape containing the outline of the appropriate characters.
		 */
		private Shape getShape(Graphics2D g, Shape a) {
			Rectangle bounds = a.getBounds();
			Font font = this.getFont();
			FontMetrics fm = g.getFontMetrics(font);
			// The outline is placed at the text baseline (top plus ascent) and shifted by the
			// element's position, so the shapes collected from all views share the element's
			// coordinate space.
			return font.createGlyphVector(g.getFontRenderContext(),
				this.getText(this.getStartOffset(), this.getEndOffset())).getOutline(
				bounds.x + AbstractTextElement.this.getElementX(), bounds.y + fm.getAscent() +
					AbstractTextElement.this.getElementY());
		}

		/**
		 * Performs basic rendering of the View at the specified location. This <em>should</em> be passed
		 * bounds that correspond to its assignment as defined by the call to <code>setSize</code>. If
		 * that turns out to not be the case, the view should adapt as best it can to the new size.
		 * This will also set the bounds that will be returned by the next call to
		 * <code>getBounds</code>.
		 * @param gc the renderer to use
		 * @param a the allocated region for the <code>View</code>
		 */
		public void paint(Graphics gc, Shape a) {
			Graphics2D g = (Graphics2D)gc;
			if (this.antialiasing) {
				try {
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					// Outlines are collected only while textShape is set.
					if (AbstractTextElement.this.textShape != null) {
						AbstractTextElement.this.textShape.append(this.getShape(g, a), false);
					}
					super.paint(g, a);
				} finally {
					// After painting, antialiasing is always left off.
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				}
			} else {
				//Collect the text outline
				if (AbstractTextElement.this.textShape != null) {
					AbstractTextElement.this.textShape.append(this.getShape(g, a), false);
				}
				super.paint(g, a);
			}
		}

		public Color getForeground() {
			if (this.foregroundOverride != null) {
				return this.foregroundOverride;
			} else {
				return super.getForeground();
			}
		}
	}
}
