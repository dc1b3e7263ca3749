package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Preferences;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A message is a graphical message that can be shown to users of sitebuilder.  The type of the message, and
 * a list of clickable areas are all contained in the message object.   
 */
public class Message implements Serializable
{
	/** Dimensions (in pixels) of the message panel. */
	public static int WIDTH = 200;
	public static int HEIGHT = 50;
	
	/** Display this message no matter what. */
	public static final int CONDITION_NONE = 0;
	
	/** 
	 * Display this message only if sitebuilder has never "published" anything.
	 */ 
	public static final int CONDITION_NEVER_PUBLISHED = 3;
	
	/* The image of the message.  Serialized separately as PNG. */ 
	private transient BufferedImage image;
	
	/* A map of clickable regions of the image. */
	private Map<Rectangle,URL> links;
	
	/* The priority of the message. */
	private int priority;

	/* The date when this message expires. */ 
	private Date expiration;
	
	/* The set of conditions that must be met for this message to show. */
	private int[] conditions;

	public Message(BufferedImage image, Map<Rectangle,URL> links, int priority, Date expiration, int[] conditions)
	{
		this.image = image;
		this.links = links;
		this.priority = priority;
		this.expiration = expiration;
		this.conditions = conditions;
	}
	
	public BufferedImage getImage()
	{
		return image;
	}
	
	public Map<Rectangle,URL> getLinks()
	{
		return links;
	}

	public int getPriority()
	{
		return priority;
	}
	
	public Date getExpiration()
	{
		return expiration;
	}

	public boolean isExpired()
	{
		return expiration!=null && System.currentTimeMillis()>=expiration.getTime();
	}

	/**
	 * Returns true if this message should be shown at this time. 
	 */
	public boolean isShowable()
	{
		if (isExpired()) {
			return false;
		}
		for (int i=0; i<conditions.length; i++) {
			if (!isConditionSatisfied(conditions[i])) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isConditionSatisfied(int condition)
	{
		switch (condition) {

		case CONDITION_NONE:
		{
			return true;
		}
		
		case CONDITION_NEVER_PUBLISHED:
		{
			return Preferences.getLong(Preferences.KEY_LAST_PUBLISH_TIME) == 0;
		}
		}

		throw new IllegalArgumentException("invalid condition: " + condition);
	}
	
	public byte[] toByteArray()
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.defaultWriteObject();
		ImageIO.write(image, "png", oos);
	}

	private void readObject(ObjectInputStream ois) throws IOException
	{
		try {
			ois.defaultReadObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		image = ImageIO.read(ois);
	}
}
