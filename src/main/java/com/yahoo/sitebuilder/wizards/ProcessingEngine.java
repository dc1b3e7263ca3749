package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
  * Fills out the given html with the values from the given wizard and
  * a wizardProperties file.
  */
class ProcessingEngine {
	protected java.awt.Component dialogParent = Util.getActiveWindow();
	protected String templateKey ;
	protected Properties properties ;
	protected Page page;
	protected boolean keepAll;

	static final String DELETABLE = "deletable";
	static final String TEMPLATE = "template";

	static final String WIDTH = "width";
	static final String HEIGHT = "height";

	static final String X = "x";
	static final String Y = "y";

	/**
	  * Constructor for a processing engine.  This is the state object
	  * for the page and all elements that are to be submitted.
	  *
	  * @param templateKey The template gallery name of the template
	  *						  this page is processing.
	  * @param wizardPropertiesURL  The URL to the properties file
	  *							for wizard parameters.
	  * @param properties Properties which override the wizardPropertiesURL properties
	  
	  */
	public ProcessingEngine(String templateKey,
							URL wizardPropertiesURL,
							Properties properties
							) throws IOException {
	
		this(templateKey, wizardPropertiesURL, properties, false);
	}

	/**
	  * Constructor for a processing engine. This is the state object
	  * for the page and all elements that are to be submitted.
	  *
	  * @param templateKey The template gallery name of the template
	  *						  this page is processing.
	  * @param wizardPropertiesURL  The URL to the properties file
					for wizard parameters.
	  * @param keepAll true keeps every element, even those whose wizard value was left empty.
	  * @param properties Properties which override the wizardPropertiesURL properties
	  */
	public ProcessingEngine(String templateKey,
							URL wizardPropertiesURL,
							Properties properties, 
							boolean keepAll
							) throws IOException {

		Properties wizardProperties = new Properties();

		//this URL is a url to the complete properties file
		if (wizardPropertiesURL != null) {
			InputStream in = wizardPropertiesURL.openConnection().getInputStream();
			try {
				wizardProperties.load(in);
			} finally {
				in.close();
			}
		}
		
		// Later puts win: entries loaded from the wizard properties file are overwritten by the
		// same keys in the properties argument. That argument must not be null, since putAll
		// rejects it. With a null URL only the argument's entries are used.
		this.properties = new Properties();
		this.properties.putAll(wizardProperties);
		this.properties.putAll(properties);
		
		this.templateKey = templateKey;
		this.keepAll = keepAll;
	}

	/**
	  * Processes the template at the given url and adds the resulting
	  * page to the application.
	  */
	public void publish(java.net.URL html) throws IOException {
		// The default listener adds the finished page to the application frame; it runs on the
		// event thread because publish delivers it through invokeLater.
		publish(html, new WizardCompletionListener() {
							public void wizardComplete(Page page) {
								ApplicationFrame.getInstance().addPage(page);
							}
		});
	}

	/**
	  * This is the way to publish a PageWizard in distributed mode.
	  * Typically you will implement this:
	  *
	  * pageWizard.publish(htmlURL,
	  *						new WizardCompletionListener() {
	  *							public void wizardComplete(Page page) {
	  *								// do something with page here.
	  *							}
	  *						});
	  *
	  * @param html the fully qualified url to the complete html template,
	  *				   don't use local pointers if the wizard will be running
	  *				   on another machine.
	  * @param listener a listener class that implements
	  *							 the wizardComplete(Page) method.
	  */
	public void publish(java.net.URL html,
						   final WizardCompletionListener listener) throws IOException{

		try {
			Site site = ApplicationFrame.getInstance().getActiveSite(); //null ok
			// Without an active site the importer gets a null base URL.
			URL url = null;
			if (site != null)
				url = Util.fileToURL(site.getLocalPath());

			// An IOException from opening or importing the template is reported here and publish
			// returns, so the listener is never called for a failed import.
			InputStreamReader in = new InputStreamReader(html.openConnection().getInputStream());
			try {
				page = Importer.process(ImportContext.createLocalContext(),
											 "",
											 in,
											 url,
											 true, //always create new page
											 false, //not a layer
											 false, //no adding to active page
											 dialogParent);
			} finally {
				in.close();
			}

			page.setTemplateKey(templateKey);
		}
		catch (IOException ex) {
			Util.reportException(ex);
			return;
		}

		//during import page has no peer. need peers to fill out correctly.
		Util.createDummyPeers(page);

		// Processing tags elements with working client properties (bounds, DELETABLE, TEMPLATE);
		// removeClientProperties clears those tags from the page's elements before the page is
		// handed on.
		Element pageElements[] = page.getElements();
		processListOfElements(pageElements);
		removeClientProperties(page);
		//one more hacky thing.  if processing components changes them to be MUCH larger
		//than the template, it is still possible that the layout is hosed.

		//hack the size of the page to something big so we're working in a non restrictive
		//HTML world.
		page.setSize(page.getWidth(), Math.max(page.getHeight(), 3000));

		// Queued with invokeLater, this runs on the event thread after any task queued during
		// processing, including the "flatten" table unpacking. Dummy peers are removed only then,
		// after all layout done with them.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					page.setModified(true);
					Util.removeDummyPeers(page);
					listener.wizardComplete(page);
				}
			});
	}

	/**
	  * Process the element.  This will then call the correct
	  * element handler method based on the class.
	  *
	  * To customize behavior based on element, extend
	  * ProcessingEngine and override processElement.
	  *
	  * @param element the element in the page
	  * @return true if the element is a dynamic element
	  * and should be retained in the page when published.
	  */
	public boolean processElement(Element element) {
		// Keep defaults to true, so background elements and unlisted element types are always
		// reported as kept. Store products return before any processing and get no bounds or
		// DELETABLE tags.
		boolean keep = true;

		if (element instanceof TextElement) {
			keep = processTextElement((TextElement) element);
		}
		else if (element instanceof PictureElement) {
			keep = processPictureElement((PictureElement) element);
		}
		else if (element instanceof BackgroundElement) {
			processBackgroundElement((BackgroundElement) element);
		}
		else if (element instanceof AddOnElement) {
			keep = processAddOnElement((AddOnElement) element);
		}
		else if (element instanceof StoreProductElement) {
			// store products are ok to stay, even if they weren't
			// specifically in the wizard - by definition they are
			// in there correctly.
			return true;
		}
		else if (element instanceof TableElement) {
			keep = processTableElement((TableElement) element);
		}
		else if (element instanceof GroupElement) {
			keep = processGroupElement((GroupElement) element);
		}
		return keep;
	}

	/**
	 * Orders by descending y, so elements further down sort first, then by ascending x on the same
	 * y. Example: (10,100) precedes (0,50), and (10,50) precedes (20,50). Elements at the same
	 * point compare equal.
	 */
	protected Comparator getElementComparator() {
		return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Element e1 = (Element) obj1;
					Element e2 = (Element) obj2;
					//a negative integer, zero, or a positive
					//integer as this object is less than, equal to, or greater
					//than the specified object.
				
					if (e1.getY() > e2.getY())
						return -1;
					if (e1.getY() == e2.getY()) {
						if (e1.getX() < e2.getX())
							return -1;
						if (e1.getX() > e2.getX())
							return 1;
						//at this point the elements are in the same place.  forget it.
						return 0;
					}
					return 1;
				}
			};
	}

	/**
	 * Cell elements are processed as if they were on the page, nested tables included through
	 * processElement, which drops those tagged DELETABLE. Always returns true, so the table
	 * itself is kept.
	 */
	protected boolean processTableElement(final TableElement table) {
		//we don't care what you're filled in with.  pick off the elements from inside
		//and process them just like they weren't in a table.

		for (int x = 0; x < table.getColumnCount(); x++) {
			for (int y = 0; y < table.getRowCount(); y++) {
				TableElement.TableCell cell = table.getTableCell(x, y);
				if (cell != null) {
					processListOfElements(cell.getElements());
				}
			}
		}
		// table can shrink now if it has already been imported.
		// so we best validate it and make it small.
		Util.invokeAndWait(new Runnable() {
				public void run() {
					// The first validate lets the minimum size reflect the removed elements; the
					// second lays the table out at the reduced height.
					table.validate();
					//if the table is big, let's pretend it is really small.
					//resize doesn't prodcue the vertical change properly.
					table.setSize(table.getWidth(),
								  table.getMinimumSize().height);
					table.validate();
				}
			});
		// A table named "flatten" is replaced by its contents. The table leaves its parent right
		// away, while the queued task empties the cells later into the captured parent, at
		// positions converted into the parent's coordinates.
		if ("flatten".equals(table.getName())) {
			//removing the table and setting all elements free.
			final Container parent = table.getParent();
			//we have to use invoke later here because the table
			//needs this extra validate to resize itself properly

			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (int x = 0; x < table.getColumnCount(); x++) {
							for (int y = 0; y < table.getRowCount(); y++) {
								TableElement.TableCell cell = table.getTableCell(x, y);
								if (cell != null) {
									// Always takes component 0, so each branch must take c out of
									// the cell or this loop never ends.
									while (cell.getComponentCount() > 0) {
										Component c = cell.getComponent(0);
										if (c instanceof TableElement.TableText) {
											// Table text becomes a free TextElement copying its
											// data, location and size; other components are moved
											// as they are.
											TextElement text = new TextElement();
											text.setDataFrom((TableElement.TableText) c);
											text.setLocation(SwingUtilities.convertPoint(c, 0, 0, parent));
											text.setSize(c.getSize());
											text.validate();
											//this order is important to trigger a layout validate inside the remove
											//to reorder the elements in the table cell properly
											cell.remove(c);
											parent.add(text);
										}
										else {
											c.setLocation(SwingUtilities.convertPoint(c, 0, 0, parent));
											//pulling off a table cell
											if (c.getParent() != null)
												c.getParent().remove(c);
											parent.add(c);
										}
									}
								}
							}
						}
					}
				});
			parent.remove(table);
			// Runs before the queued move, so it sees the parent without the table and without its
			// contents yet.
			page.validateElementLocations();
		}
		return true;
	}

	/**
	 * Processes the elements from the top of the page down. Unless keepAll is set, an element
	 * tagged DELETABLE (a wizard value left empty) is removed, and each kept element is moved up
	 * under the nearest kept element above it that overlaps it horizontally, keeping the original
	 * gap. Elements that overlap the bottom-most one vertically form a row and are not moved.
	 *
	 * @return true if a kept element holds a value that is not a template default
	 */
	protected boolean processListOfElements(Element elements[]) {
		// Sorted bottom-most first, so iterating backwards handles elements from the top down and
		// every element at a higher index lies above the current one and is already processed.
		Arrays.sort(elements, getElementComparator());
		boolean isRow = false;
		for (int i = 1; i < elements.length && !isRow; i++) {
			Rectangle bounds = elements[i].getBounds();
			bounds.x = elements[0].getX();
			isRow = elements[0].getBounds().intersects(bounds);
		}
		for (int n = elements.length - 1; n >= 0; n--) {
			Element e = elements[n];
			Rectangle oldBounds = e.getBounds();
			// The reflow below reads the bounds before processing of every element above.
			e.putClientProperty(WIDTH, new Integer(oldBounds.width));
			e.putClientProperty(HEIGHT, new Integer(oldBounds.height));
			e.putClientProperty(X, new Integer(oldBounds.x));
			e.putClientProperty(Y, new Integer(oldBounds.y));
			processElement(e);
			boolean removeElement = Boolean.TRUE.equals(e.getClientProperty(DELETABLE)) && !keepAll;
			if (!keepAll && !isRow && !removeElement) {
				for (int i = n + 1; i < elements.length; i++) {
					if (elements[i].isPageEffect() || Boolean.TRUE.equals(elements[i].getClientProperty(DELETABLE))) {
						continue;
					}
					Rectangle bounds = getOriginalBounds(elements[i]);
					// e's original x and size at the candidate's original y: only horizontal
					// overlap counts.
					if (bounds.intersects(new Rectangle(oldBounds.x, bounds.y, oldBounds.width, oldBounds.height))) {
						// The gap is that of the first element between the candidate and e that
						// overlaps the candidate horizontally, or e's own when that element
						// overlaps e.
						int dH = 0;
						for (int j = i - 1; j >= n; j--) {
							if (elements[j].isPageEffect()) {
								continue;
							}
							Rectangle currentBounds = getOriginalBounds(elements[j]);
							if (bounds.intersects(new Rectangle(currentBounds.x, bounds.y, currentBounds.width, currentBounds.height))) {
								dH = currentBounds.y - (bounds.y + bounds.height);
								if (new Rectangle(oldBounds.x, currentBounds.y, currentBounds.width, currentBounds.height).intersects(oldBounds)) {
									dH = oldBounds.y - (bounds.y + bounds.height);
								}
								break;
							}
						}
						e.setElementLocation(oldBounds.x, elements[i].getY() + elements[i].getBounds().height + dH);
						break;
					}
				}
			}
			if (removeElement) {
				e.getParent().remove(e);
			}
		}
		// The list is kept if an element is kept with a value that is not a template default.
		for (int i = 0; i < elements.length; i++) {
			if (Boolean.FALSE.equals(elements[i].getClientProperty(TEMPLATE)) && Boolean.FALSE.equals(elements[i].getClientProperty(DELETABLE))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The bounds recorded before the element was processed.
	 */
	private static Rectangle getOriginalBounds(Element e) {
		return new Rectangle(((Integer) e.getClientProperty(X)).intValue(), ((Integer) e.getClientProperty(Y)).intValue(),
							 ((Integer) e.getClientProperty(WIDTH)).intValue(), ((Integer) e.getClientProperty(HEIGHT)).intValue());
	}

	/**
	 * Processes the group's elements as a list, then fits the group to what is left. A group with
	 * no kept value of its own is marked DELETABLE.
	 *
	 * @return true if the group was treated as a template
	 */
	public boolean processGroupElement(GroupElement group) {
		boolean keep = processListOfElements(group.getElements());
		group.recomputeBounds();
		group.putClientProperty(DELETABLE, new Boolean(!keep));
		group.putClientProperty(TEMPLATE, new Boolean(!keep));
		return !keep;
	}

	/**
	  * Process a text element submitted
	  * from the wizard.
	  *
	  * @param e The text element submitted.
	  * @return true if the element is a page or was edited on the page,
	  *	     false otherwise.
	  */
	public boolean processTextElement(final TextElement e) {

		String elementName = e.getName();

		// certain elements have a predefined width.
		// save the width of the element in the wizard in case it is edited by the wizard.
		//mimic the same behavior for height and x and y
		Rectangle bounds = e.getBounds();
		// Original bounds are recorded on every text element, named or not.
		e.putClientProperty(WIDTH, new Integer(bounds.width));
		e.putClientProperty(HEIGHT, new Integer(bounds.height));
		e.putClientProperty(X, new Integer(bounds.x));
		e.putClientProperty(Y, new Integer(bounds.y));

		// Unnamed text elements are left as imported and reported as kept.
		if (elementName != null && !elementName.equals("")) {

			/*
			  We know we need to edit this page element!
			  For a text element we can do lots of things:

			  0) What is the key for this element?
			  1) What is the element's text?
			  2) What is the element's font color?
			  3) Does this element contain a link?
			  4) What is the link for this element?
			*/

			TemplateObject temp = getPropertyValue(elementName);
			// Non-String values count as no value. templateDefault is copied out below before temp
			// is reused for the link lookups.
			String value = (temp.obj instanceof String) ? (String)temp.obj : null;
			boolean shouldkeep = false;

			//if the template was in the default list, the template default
			//should be treated soemthing completely different.
			// consider it, the person may not of even seen this field.
			// we want to err on the side of processing it in the wizard.
			boolean templateDefault = temp.templateDefault;

			if (value != null && !value.equals("")) {
				// Encoding runs before the <br> and &nbsp; substitutions, so the markup they
				// insert is not passed through htmlEncode.
				value = Util.htmlEncode(value);
				value = Util.changestr("\n", value, "<br>");
				value = Util.changestr(" ", value, "&nbsp;");
				shouldkeep = true;
			}
			//otherwise, this text for this element is empty so it should be deleted.
			//however, the HTML fragments aren't always 100% so if the attributes are set
			// oddly, odd things happen on round trip.  the save properties set of this element should
			//go away for submit.
			else {
				shouldkeep = false;
			}

			/*its possible that any page element could be deletable, so we
			  need to check for that whatever happens */
			Boolean deletable = (Boolean)e.getClientProperty(DELETABLE);
			// A DELETABLE tag of FALSE keeps the element even with empty text; TRUE keeps it only
			// when it has text; with no tag the text alone decides.
			if (deletable != null) {
				shouldkeep = !deletable.booleanValue() || shouldkeep;
			}

			SimpleAttributeSet current;
			/*First get the current Style Attributes for the element!  */
			StyledDocument document = e.getDocument();
			//assume the whole document has a style for now.
			javax.swing.text.Element element = document.getCharacterElement(0);
			// Only the style of the first character run is captured, and it is later applied
			// across the new text.
			AttributeSet attributeSet = element.getAttributes();
			current = new SimpleAttributeSet();

			if (shouldkeep) {

				//this attribute set proxies the attributes from the paragraph attributes,
				//for attributes that aren't overridden, you only want to save attributes
				//that have been set.
				Enumeration en = attributeSet.getAttributeNames();
				while (en.hasMoreElements()) {
					Object name = en.nextElement();
					//attributeSet's getAttribute call goes to the parent automatically
					current.addAttribute(name, attributeSet.getAttribute(name));
				}

				if (value != null) {
					final String finalValue = value;
					Util.invokeAndWait(new Runnable() {
							public void run() {
							e.setText(finalValue);
							e.validate();
						}
					});
				}
				String colorvalue = (String)getPropertyValue(elementName + ".fgcolor").obj;
				if (colorvalue != null) {
					// Read as bare hexadecimal, e.g. "ff0000" for red; a "0x" prefix or other
					// non-hex text throws NumberFormatException, which is not caught here.
					int color = Integer.parseInt(colorvalue, 16);
					current.addAttribute(StyleConstants.Foreground, new Color(color));
				}
				if (elementName.equals("page_title.text")) {
					// The title receives the encoded value, including any &nbsp; and <br>
					// substitutions.
					page.setTitle(value);
				}
			}

			// The link key replaces everything from the first ".text" on: "page_title.text" looks
			// up "page_title.link", and "a.text.b" looks up "a.link".
			if (elementName.indexOf(".text") != -1) {
				temp = getPropertyValue(elementName.substring(0,
															  elementName.indexOf(".text"))+".link");

				// A non-empty link keeps the element even when its text is empty.
				if (temp.obj instanceof String && !temp.obj.equals("")) {
					HREF href = new StaticHREF((String)temp.obj);
					current.addAttribute("TextElement.linkURL", new Link(href));
					shouldkeep = true;
					/* if there isn't any text, fill it in with the text from the link(ie a phone number) */
					if (value != null && value.equals("")) {
						// value is "" only for an empty-string text property; a missing property
						// leaves it null and the text is not replaced. The link text goes in
						// unencoded.
						value = (String)temp.obj;
						final String finalValue = value;
						Util.invokeAndWait(new Runnable() {
								public void run() {
									e.setText(finalValue);
									e.validate();
								}
							});
					}
				}
				else {
					/** if the link should be deleted for this guy, check the ".delete" key */
					temp = getPropertyValue(elementName.substring(0,
																  elementName.indexOf(".text"))+".link"+".delete");
					// Any value under "<name>.link.delete" marks the element for deletion even if
					// it has text; otherwise the link attribute is dropped from the style to
					// apply.
					if (temp.obj != null) {
						shouldkeep = false;
					}
					else {
						current.removeAttribute("TextElement.linkURL");
					}
				}
			}
			if (value != null) {
				// Attributes are applied over the first value.length() characters; with a null
				// value the document's styles stay as they are.
				document.setCharacterAttributes(0, value.length(), current, false);
			}
			e.putClientProperty(DELETABLE, new Boolean(!shouldkeep));
			e.putClientProperty(TEMPLATE, new Boolean(templateDefault));
			//force the text to update itself;
			Util.invokeAndWait(new Runnable() {
					public void run() {
						// Height is recomputed from the current width so the element fits its new
						// text.
						e.setElementSize(e.getBounds().width,
										 e.getElementHeightForWidth(e.getBounds().width));
						e.validate();
					}
				});
			// True only when the text came from a "<templateKey>." or "default." key; false for an
			// exact key or none.
			return templateDefault;
		}
		return true;
	}

	/**
	  * Process a picture element submitted
	  * from the wizard.
	  *
	  * @param e The picture element submitted.
	  * @return true if the element was edited on the page,
	  *	     false otherwise.
	  */
	public boolean processPictureElement( PictureElement e ) {

		String elementName = e.getName();

		//maintain an image for this puppy with the original specified size
		Rectangle bounds = e.getBounds();
		e.putClientProperty(WIDTH, new Integer(bounds.width));
		e.putClientProperty(HEIGHT, new Integer(bounds.height));
		e.putClientProperty(X, new Integer(bounds.x));
		e.putClientProperty(Y, new Integer(bounds.y));

		if (elementName != null && !elementName.equals("")) {
			TemplateObject tempObj = getPropertyValue(elementName);

			String value =(String)tempObj.obj;
			// An active site is required here. The file path is the site's local path with the
			// value appended as plain text, so the value must carry any needed separator.
			if (value != null && !value.equals("")) {
				ImageAsset asset =
				ApplicationFrame.getInstance().getActiveSite().importImageAsset(
					new File(ApplicationFrame.getInstance().getActiveSite().getLocalPath()
						+ value),
						dialogParent
					);

				int width = bounds.width;
				int height = bounds.height;

				boolean recalculateImageSize = false;
				//if there is figure the image has a known size, we should center it on the page.
				try {
					
					String widthSetting = (String)getPropertyValue(elementName + ".width").obj;
					String heightSetting = (String)getPropertyValue(elementName + ".height").obj;

					// "_default" in either setting keeps the imported bounds with no resize;
					// otherwise both settings must parse as integers.
					if ((widthSetting != null && widthSetting.equals("_default")) || (heightSetting != null && heightSetting.equals("_default"))) {
						e.setImageAsset(asset, false);
					} else {
						width = Integer.parseInt(widthSetting);
						height = Integer.parseInt(heightSetting);
						e.setImageAsset(asset, false);
						recalculateImageSize = true;
					}
				} catch (NumberFormatException ex) {
					// Reached when a size setting is missing or not a number. If width parsed but
					// height did not, width already holds the new value and height the template's.
					// Values from template or default keys skip resizing.
					if (!tempObj.templateDefault) {
					//can't really do anything, keep old size
						e.setImageAsset(asset, false);
						recalculateImageSize = true;
					} else {
						e.setImageAsset(asset, false);
					}
				}
				if (recalculateImageSize) {
					try {
						int picWidth = asset.getImage().getWidth(null);
						int picHeight = asset.getImage().getHeight(null);

						Dimension newElemDim = computeImageSize(width, height, picWidth, picHeight);
						int newWidth  = newElemDim.width;
						int newHeight = newElemDim.height;
						e.setElementSize(newWidth, newHeight);
						//now that the size is right, we can dead center if the width has been changed.
						int XDelta = 0;
						// Only a narrower result is centered, and y never changes. Example: x=50
						// and width 200, new width 120, gives XDelta 40 and x=90.
						if (newWidth < bounds.width) {
							XDelta = (bounds.width-newWidth) / 2;
						}
						if (XDelta > 0) {
							e.setElementLocation(bounds.x + XDelta, bounds.y);
						}
					}
					catch (IOException ex) {
						//probably got a bad resync because image is missing
						//we'll fix this because the page is saved and the image
						//will appear next time (when it's updated again)
					}
				}
				//it came from the wizard so lets keep it
				e.putClientProperty(DELETABLE, Boolean.FALSE);
			}
			else {
				// An empty value marks the picture deletable.
				e.putClientProperty(DELETABLE, Boolean.TRUE);
			}
			e.putClientProperty(TEMPLATE, new Boolean(tempObj.templateDefault));
			// As for text: true only for a template or default key.
			return tempObj.templateDefault;			
		}

		// Unnamed pictures are kept and tagged as template content.
		e.putClientProperty(DELETABLE, new Boolean(false));
		e.putClientProperty(TEMPLATE, new Boolean(true));

		return true;
	}

	/**
	  * Process a Add On element submitted
	  * from the wizard.
	  *
	  * @param e The Add On element submitted.
	  * @return true if the element was edited on the page,
	  *	     false otherwise.
	  */
	public boolean processAddOnElement(AddOnElement e) {
		/*
		  We know we need to edit this page element!
		  For a AddOn element we can do lots of things:
		  1) Set the variables of the addon element.
		*/

		String elementName = e.getName();
		Rectangle bounds = e.getBounds();

		/** lets remember the original bounds of the Add-On */
		e.putClientProperty(WIDTH, new Integer(bounds.width));
		e.putClientProperty(HEIGHT, new Integer(bounds.height));
		e.putClientProperty(X, new Integer(bounds.x));
		e.putClientProperty(Y, new Integer(bounds.y));

		if (elementName != null && !elementName.equals("")) {

			/** currently there is no flaged attribute that says the element should becommed dynamic */
			TemplateObject temp = getPropertyValue(elementName);

			// "<name>.keep" of "yes" keeps the element outright; absent lets the copied settings
			// decide; any other value skips copying, so the element is marked deletable.
			TemplateObject keep = getPropertyValue(elementName+".keep");
			boolean shouldkeep = false;
			if (keep.obj != null && keep.obj.toString().equals("yes")) {
				shouldkeep = true;
			}
			String value = (temp.obj instanceof String)?(String)temp.obj:null;
			if ((keep.obj == null || keep.obj.toString().equals("yes"))) {
				//there is something here, so the element doesn't need to be deleted.
				PropertySet propertySet = e.getAddOnPropertySet();
				// Only exact "<name>.<item>" keys are copied, never template or default prefixed
				// ones, and only for items the add-on's property set already has. Keys are cast to
				// String. Any non-empty copied value keeps the element.
				Enumeration en = properties.keys();
				while (en.hasMoreElements()) {
					String obj = (String)en.nextElement();
					if (obj.startsWith(elementName + ".")) {
						String itemName = obj.substring(elementName.length()+1);
						if (propertySet.getProperty(itemName) != null) {
							temp = getPropertyValue(obj);
							if (temp.obj != null && temp.obj.toString().length() > 0) { 
								shouldkeep = true;
								propertySet.setProperty(itemName, temp.obj.toString());
							}
						}
					}
				}
			}
			e.putClientProperty(DELETABLE, new Boolean(!shouldkeep));
			// DELETABLE and TEMPLATE both hold !shouldkeep.
			e.putClientProperty(TEMPLATE, new Boolean(!shouldkeep));

			if (shouldkeep) {
				// updateData runs only for a kept add-on.
				e.updateData();
			}
			return shouldkeep;
		}
		return true;
	}

	/**
	  * Process a background element submitted
	  * from the wizard.
	  *
	  * @param e The background element submitted.
	  * @return Nothing, background elements can't be deleted.
	  */
	public void processBackgroundElement(BackgroundElement e) {
		if (e.getName() != null && !e.getName().equals("")) {

			// The value always comes from the fixed "background" key; the element's name only has
			// to be non-empty.
			String value = (String)getPropertyValue("background").obj;

			if (value != null && !value.equals("")) {
				// "0x" plus hex sets a color, e.g. "0x336699"; anything else is an image path
				// appended to the active site's local path.
				if (value.startsWith("0x")){
					e.setColor(new Color(Integer.parseInt(value.substring(2), 16)));
				}
				else{
					ImageAsset asset =
						ApplicationFrame.getInstance().getActiveSite().importImageAsset(
							new File(
								ApplicationFrame.getInstance().getActiveSite().getLocalPath()
								+ value),
								dialogParent
							);
					e.setImageAsset(asset);
				}
				e.putClientProperty(DELETABLE, Boolean.FALSE);
				e.putClientProperty(TEMPLATE, Boolean.FALSE);
			}
			else {
				// TEMPLATE is set only when a value is applied.
				e.putClientProperty(DELETABLE, Boolean.TRUE);
			}
		}
		else {
			e.putClientProperty(DELETABLE, Boolean.FALSE);
		}
		return;
	}

	/**
	  * Compute the size of the image proportionalized to targetWidth and
	  * targetHeight and return the new size.
	  *
	  * If the image is already smaller than targetWidth and targetHeight
	  * it is not modified
	  */
	public Dimension computeImageSize(int targetWidth, int targetHeight,
					int width, int height) {
		
		//if the image is already smaller, that's fine, don't increase it
		if (width <= targetWidth && height <= targetHeight) {
			// No upscaling: an image within both targets keeps its size.
			return new Dimension(width, height);
		} else if (targetWidth != -1 && targetHeight != -1) {
			//we're constrained so scale by the smaller ratio
			float widthRatio = (float)targetWidth / (float)width;
			// Scales by the smaller ratio and truncates. Example: target 200x100, image 400x100
			// gives ratios 0.5 and 1.0, so 200x50.
			float heightRatio = (float)targetHeight / (float)height;
			
			if (widthRatio < heightRatio) {
				width = targetWidth;
				height = (int)(widthRatio * height);
			} else {
				height = targetHeight;
				width = (int)(heightRatio * width);
			}
		}
		// Reached unscaled when either target is -1.
		return new Dimension(width, height);
	}

	/**
	 * Clears the working tags set during processing so they do not stay on the page's elements.
	 */
	protected void removeClientProperties(Page page) {
		Element elements[] = page.getElements();
		for (int i = 0; i< elements.length; i++) {
			elements[i].putClientProperty(WIDTH, null);
			elements[i].putClientProperty(HEIGHT, null);
			elements[i].putClientProperty(X, null);
			elements[i].putClientProperty(Y, null);
			elements[i].putClientProperty(DELETABLE, null);
			elements[i].putClientProperty(TEMPLATE, null);
		}
	}

    /**
      * This class stores the value and the source of that value (wizard template
	  * vs default)
	  *
      */
	class TemplateObject {
		/**
		 * obj null with templateDefault false means the key was found nowhere.
		 */
		Object obj;
		boolean templateDefault;
		public TemplateObject(Object obj, boolean templateDefault) {
			this.obj = obj;
			this.templateDefault = templateDefault;
		}
		public String toString() {
			return "TemplateObject[obj=" + obj + ", templateDefault=" + templateDefault + "]";
		}
	}

    /**
      * A property is stored by this. It will return an object for this element in this wizard
      * key, in this template, or in default, or an empty TemplateObject if none exists. 
      *
      */
	private TemplateObject getPropertyValue(String key) {
		// Lookup order: exact key, then "<templateKey>.<key>", then "default.<key>"; only the two
		// fallbacks set templateDefault.
		Object obj;
		if ((obj = properties.get(key)) == null) {
			//key = wizardtype.key ie:clubcard.page_title.text
			if ((obj = properties.get(templateKey+"."+key)) != null) {
				return new TemplateObject(obj, true);
			} else {
				//key == default.blahfoo.text
				if ((obj = properties.get("default."+key)) != null) {
					return new TemplateObject(obj, true);
				}
				else {
					return new TemplateObject(null, false);
				}
			}
		} else {
			return new TemplateObject(obj, false);
		}
	}
}
