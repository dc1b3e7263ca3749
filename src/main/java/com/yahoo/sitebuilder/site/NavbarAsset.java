package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

/**
 * A navbar saved in the site as a .nav file. The file is a properties text: the navbar's page
 * settings, one group "button.N." of settings per button in display order, and the editor type,
 * saved size and default location, which are known without loading the navbar. Values are
 * written and read with the conversions of ReflectivePropertySet, so assets are stored as site
 * paths.
 */
public class NavbarAsset extends LocalAsset
{
	/**
	 * Page settings in the order they are restored. The theme comes first, because setting it
	 * resets the others to the theme's values.
	 */
	private static final String[] PAGE_PROPERTIES = { "theme", "defaultActiveImage",
			"defaultInactiveImage", "defaultMouseOverImage", "defaultFontFamily", "defaultFontSize",
			"textColor", "bold", "italic", "underline", "gap", "xTextMargin", "yTextMargin",
			"columnLayout" };

	/**
	 * Button settings in the order they are restored. The name comes last, because setting it
	 * links the text to the link asset unless the button has an image.
	 */
	private static final String[] BUTTON_PROPERTIES = { "linkAsset", "activeImageAsset",
			"inactiveImageAsset", "mouseOverImageAsset", "inactiveButtonAsset", "activeButtonAsset",
			"mouseOverButtonAsset", "altText", "xTextMargin", "yTextMargin", "pageName" };

	/** Keys of the names of the button pictures, indexed by NavbarButton's image constants. */
	private static final String[] BUTTON_IMAGE_NAMES = { "navbar.theme.inactive.image.name",
			"navbar.theme.active.image.name", "navbar.theme.mouseover.image.name" };

	private int editorType;

	private Dimension savedSize;

	private Point defaultLocation;

	private boolean updateLocation;

	/** Set once the three values above have been read from the file or set. */
	private boolean headerRead;

	public NavbarAsset(Site site, String relativePath)
	{
		super(site, relativePath);
		setPopupMenuKey("menu.context.navbarAsset.actions");
	}

	private Properties read() throws IOException
	{
		Properties result = new Properties();
		InputStream in = new FileInputStream(getLocalPath());
		try
		{
			result.load(in);
		} finally
		{
			in.close();
		}
		return result;
	}

	/**
	 * Reads the editor type, saved size and default location on first use. A file that does not
	 * exist yet leaves the defaults.
	 */
	private synchronized void readHeader()
	{
		if (headerRead)
		{
			return;
		}
		headerRead = true;
		if (!getLocalPath().exists())
		{
			return;
		}
		try
		{
			Properties p = read();
			editorType = Integer.parseInt(p.getProperty("editorType", "0"));
			if (p.getProperty("savedWidth") != null)
			{
				savedSize = new Dimension(Integer.parseInt(p.getProperty("savedWidth")),
						Integer.parseInt(p.getProperty("savedHeight")));
			}
			if (p.getProperty("defaultX") != null)
			{
				defaultLocation = new Point(Integer.parseInt(p.getProperty("defaultX")),
						Integer.parseInt(p.getProperty("defaultY")));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the navbar from the file on the event thread. Returns null when it cannot be read;
	 * the error is shown only if showErrors is set.
	 */
	public NavbarPage loadNavbarPage(boolean showErrors)
	{
		try
		{
			final Properties p = read();
			final NavbarPage[] result = new NavbarPage[1];
			Util.invokeAndWait(new Runnable()
			{
				public void run()
				{
					NavbarPage page = new NavbarPage();
					page.setNavbarAsset(NavbarAsset.this);
					setProperties(new ReflectivePropertySet(page, PAGE_PROPERTIES), PAGE_PROPERTIES, p, "");
					for (int i = 0; p.getProperty("button." + i + ".pageName") != null; i++)
					{
						NavbarButton button = page.createNavbarButton();
						setProperties(new ReflectivePropertySet(button, BUTTON_PROPERTIES),
								BUTTON_PROPERTIES, p, "button." + i + ".");
						page.add(button);
					}
					page.setModified(false);
					result[0] = page;
				}
			});
			return result[0];
		} catch (IOException e)
		{
			if (showErrors)
			{
				Util.reportException(e);
			} else
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	private static void setProperties(ReflectivePropertySet set, String[] names, Properties p,
			String prefix)
	{
		for (int i = 0; i < names.length; i++)
		{
			String value = p.getProperty(prefix + names[i]);
			if (value != null)
			{
				set.setProperty(names[i], value);
			}
		}
	}

	private static void getProperties(ReflectivePropertySet set, String[] names, Properties p,
			String prefix)
	{
		for (int i = 0; i < names.length; i++)
		{
			p.setProperty(prefix + names[i], set.getProperty(names[i]));
		}
	}

	/**
	 * Writes the navbar page to out as this asset's file, makes this the page's asset and saves
	 * its thumbnail. With queueUpdates, the pages that show this navbar are updated afterwards.
	 */
	public void publish(PublishContext context, SiteBuilderPageWindow window,
			final NavbarPage page, Writer out, boolean queueUpdates) throws IOException
	{
		readHeader();
		editorType = page.getEditorType();
		page.waitFor();
		Util.invokeAndWait(new Runnable()
		{
			public void run()
			{
				page.setNavbarAsset(NavbarAsset.this);
				Util.createDummyPeers(page);
				try
				{
					savedSize = page.getPreferredSize();
					saveThumbnail(page.createThumbnail());
					saveButtonImages(page);
				} catch (IOException e)
				{
					Util.reportException(e);
				} finally
				{
					Util.removeDummyPeers(page);
				}
			}
		});

		Properties p = new Properties();
		p.setProperty("editorType", String.valueOf(editorType));
		p.setProperty("savedWidth", String.valueOf(savedSize.width));
		p.setProperty("savedHeight", String.valueOf(savedSize.height));
		if (defaultLocation != null)
		{
			p.setProperty("defaultX", String.valueOf(defaultLocation.x));
			p.setProperty("defaultY", String.valueOf(defaultLocation.y));
		}
		getProperties(new ReflectivePropertySet(page, PAGE_PROPERTIES), PAGE_PROPERTIES, p, "");
		Element[] elements = page.getElements();
		for (int i = 0, n = 0; i < elements.length; i++)
		{
			if (elements[i] instanceof NavbarButton)
			{
				getProperties(new ReflectivePropertySet(elements[i], BUTTON_PROPERTIES),
						BUTTON_PROPERTIES, p, "button." + n++ + ".");
			}
		}
		p.store(out, null);
		// The pages updated below read this file again.
		out.flush();

		if (queueUpdates)
		{
			getSite().queueUpdate(this);
			getSite().performQueuedUpdates(window instanceof Component ? (Component) window : null);
		}
	}

	/**
	 * Paints each button that has pictures in its three states and makes the images its buttons
	 * for publishing; a button without pictures is published as text. The images are named after
	 * the navbar as thumbnails are: the active one of the first button of "/navbars/a.nav" is
	 * IMAGE_PATH + "/navbars/a_nav_0_active.png". Runs on the event thread, the page laid out.
	 */
	private void saveButtonImages(NavbarPage page) throws IOException
	{
		Element[] elements = page.getElements();
		for (int i = 0, n = 0; i < elements.length; i++)
		{
			if (elements[i] instanceof NavbarButton)
			{
				NavbarButton button = (NavbarButton) elements[i];
				ImageAsset[] images = new ImageAsset[BUTTON_IMAGE_NAMES.length];
				if (button.getInactiveImageAsset() != null || button.getActiveImageAsset() != null
						|| button.getMouseOverImageAsset() != null)
				{
					for (int state = 0; state < images.length; state++)
					{
						BufferedImage image = new BufferedImage(button.getWidth(),
								button.getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics g = image.createGraphics();
						button.setPaintImage(state);
						button.print(g);
						g.dispose();
						images[state] = getSite().createImageAsset(image,
								PictureElement.getImageFormatByExtension(".png"),
								Site.IMAGE_PATH + getRelativePath().replace('.', '_') + "_" + n + "_"
										+ Util.msg(BUTTON_IMAGE_NAMES[state]) + ".png");
					}
					button.setPaintImage(button.isSelected() ? NavbarButton.ACTIVE_IMAGE
							: NavbarButton.INACTIVE_IMAGE);
				}
				button.setInactiveButtonAsset(images[NavbarButton.INACTIVE_IMAGE]);
				button.setActiveButtonAsset(images[NavbarButton.ACTIVE_IMAGE]);
				button.setMouseOverButtonAsset(images[NavbarButton.MOUSE_OVER_IMAGE]);
				n++;
			}
		}
	}

	public int getEditorType()
	{
		readHeader();
		return editorType;
	}

	public void setEditorType(int editorType)
	{
		readHeader();
		this.editorType = editorType;
	}

	/**
	 * The navbar's size when it was last saved, or null if unknown.
	 */
	public Dimension getSavedSize()
	{
		readHeader();
		return savedSize;
	}

	/**
	 * Where the navbar is placed on a page it is added to, or null for the default place.
	 */
	public Point getDefaultLocation()
	{
		readHeader();
		return defaultLocation;
	}

	public void setDefaultLocation(Point defaultLocation)
	{
		readHeader();
		this.defaultLocation = defaultLocation;
	}

	/**
	 * While set, pages updated for this navbar move it to the default location.
	 */
	public boolean isUpdateLocation()
	{
		return updateLocation;
	}

	public void setUpdateLocation(boolean updateLocation)
	{
		this.updateLocation = updateLocation;
	}

	/**
	 * The navbar page open in the navbar window for this asset, or null.
	 */
	public NavbarPage getOpenedNavbarPage()
	{
		final NavbarPage[] result = new NavbarPage[1];
		Util.invokeAndWait(new Runnable()
		{
			public void run()
			{
				NavbarFrame frame = NavbarFrame.getInstance();
				Page[] pages = (frame != null) ? frame.getOpenPages() : new Page[0];
				for (int i = 0; i < pages.length; i++)
				{
					if (NavbarAsset.this.equals(((NavbarPage) pages[i]).getNavbarAsset()))
					{
						result[0] = (NavbarPage) pages[i];
					}
				}
			}
		});
		return result[0];
	}

	public boolean isOpen()
	{
		return getOpenedNavbarPage() != null;
	}

	/**
	 * Same scheme as page thumbnails: "/navbars/a.nav" gives THUMBNAIL_PATH +
	 * "/navbars/a_nav.png".
	 */
	public String getThumbnailPath()
	{
		return Site.THUMBNAIL_PATH + getRelativePath().replace('.', '_') + ".png";
	}

	/**
	 * An open navbar is drawn directly; otherwise the saved thumbnail is scaled, or null is
	 * returned when there is none.
	 */
	public Image getThumbnail(int width, int height) throws IOException
	{
		NavbarPage page = getOpenedNavbarPage();
		if (page != null)
		{
			return page.createThumbnail(width, height);
		}
		Asset image = getSite().getAsset(getThumbnailPath());
		if (!(image instanceof ImageAsset))
		{
			return null;
		}
		return Util.createThumbnail(((ImageAsset) image).getImage(), width, height);
	}

	public void saveThumbnail(BufferedImage thumbnail) throws IOException
	{
		getSite().createImageAsset(thumbnail,
				PictureElement.getImageFormatByExtension(".png"), getThumbnailPath());
	}
}
