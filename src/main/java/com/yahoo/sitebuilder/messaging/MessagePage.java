package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * MessagePage is a page that represents a message. It is a helper
 * class that creates Message objects from a page. 
 */
public class MessagePage extends Page
{
	/**
	 * Create a new message page.
	 */
	public MessagePage()
	{
		setOpaque(false);
		addElement(new MessageSettingsElement());
	}
	
	/**
	 * Clip the message to the pre-determined message size.
	 */
	public void reshape(int x, int y, int width, int height)
	{
		width = Message.WIDTH;
		height = Message.HEIGHT;
		super.reshape(x, y, width, height);
	}
	
	/**
	 * The default background color of pages is white, so when the background of the page
	 * is white, don't print the white background.
	 */
	protected void paintBackground(Graphics2D g2, Rectangle bounds)
	{
		if (getBackgroundImageAsset()!=null || !getBackground().equals(Color.WHITE)) {
			super.paintBackground(g2, bounds);
		}
	}
	
	/**
	 * Create a message out of this page.
	 */
	public Message createMessage()
	{
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		print(g);
		g.dispose();

		Map<Rectangle,URL> links = new HashMap<Rectangle,URL>();
		Element[] elements = getElements();
		for (int i=0; i<elements.length; i++) {
			if (elements[i] instanceof TextElement) {
				TextElement te = (TextElement)elements[i];
				Map textMap = te.getLinkMap();
				Iterator j = textMap.entrySet().iterator();
				while (j.hasNext()) {
					Map.Entry entry = (Map.Entry)j.next();
					try {
						Rectangle r = (Rectangle)entry.getKey();
						links.put(new Rectangle(r.x+elements[i].getElementX(), r.y+elements[i].getElementY(), r.width, r.height),
								new URL(((StaticHREF)((Link)entry.getValue()).getHREF()).getLinkString(null)));
					} catch (Exception e) {
						Util.reportException(e);
					}
				}
				
			} else if (elements[i].isLinkable()) {
				Link link = ((Linkable)elements[i]).getLink();
				if (link!=null) {
					try {
						links.put(elements[i].getElementBounds(), new URL(((StaticHREF)link.getHREF()).getLinkString(null)));
					} catch (Exception e) {
						Util.reportException(e);
					}
				}
			}
		}
		
		MessageSettingsElement el = (MessageSettingsElement)getElementOfType("MessageSettings");
		return new Message(image, links, el.getPriority(), el.getExpiration(), el.getConditions());
	}
}
