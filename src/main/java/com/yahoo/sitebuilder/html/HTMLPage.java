package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Represents a page of HTML.
 *
 */
class HTMLPage extends HTMLColumn
{
    private String title;
    private String keywords;
    private String author;
    private String backgroundURL;
    private ImageAsset backgroundAsset;
    private String backgroundColor;
    private String textColor;
    private String linkColor;
    private String vlinkColor;
    private String fontFamily;
    private int fontSize;
    /**
     * These shadow the private fields in HTMLObject, so markup from Attributes is not returned by
     * this page's getters; only the setters below fill them.
     */
    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;
    private String formAction;
    private String formMethod;
    private String formEmail;
    private String formConfirmPage;
    private String formErrorPage;
    private SoundAsset backgroundSoundAsset;
    private boolean backgroundSoundLoop;
    /**
     * Objects flagged with setLayer; doLayout skips them entirely.
     */
    private Set layers;
    private int minimumWidth;
    private int minimumHeight;
    private int xMargin;
    private int yMargin;
    private String templateKey;

    // Message properties
    private boolean message;
    /**
     * Message fields are plain values; nothing in this class checks isMessage before using them.
     */
    private int messagePriority;
    private long messageExpiration;
    private int[] messageConditions;

    /** Constructs a page.
     */
    public HTMLPage()
    {
        super(new Attributes());
        layers = new HashSet();
        // Default base style: Times New Roman at size 16.
        fontFamily = "Times New Roman";
        fontSize = 16;
        // An empty array rather than null, so getMessageConditions returns null only if null is
        // set.
        messageConditions = new int[0];
        // Floors used by computeMinimumWidth, computePreferredWidth and doLayout: the page is
        // never narrower than 760 or shorter than 3000.
        minimumWidth = 760;
        minimumHeight = 3000;
    }

    /** Maps subgroup IDs to the IDs of their parents.
     */
    private Map subgroups = new HashMap();

    private boolean trusted;

    /** Tells if the page is running in trusted or non-trusted mode.
     */
    public boolean isTrusted()
    {
        return trusted;
    }

    /** Sets if the page is trusted or not.
     */
    public void setTrusted(boolean trusted)
    {
        this.trusted = trusted;
    }

    private boolean centered;

    /** Tells whether html content is to be centered or left justified.
     */
    public boolean isCentered()
    {
        return centered;
    }

    /** Sets whether the html content should be centered or not.
     */
    public void setCentered(boolean centered)
    {
        this.centered = centered;
    }

    /** Gets the figure of the X margin of the page.
     */
    public int getXMargin()
    {
        return xMargin;
    }

    /** Sets the actual number of pixels as the X margin of the page.
     */
    public void setXMargin(int xMargin)
    {
        this.xMargin = xMargin;
    }

    /** Gets the figure of the Y margin of the page.
     */
    public int getYMargin()
    {
        return yMargin;
    }

    /** Sets the actual number of pixels as the Y margin of the page.
     */
    public void setYMargin(int yMargin)
    {
        this.yMargin = yMargin;
    }

    /** Gets the title of this page (appears in title bar)
     */
    public String getTitle()
    {
        return title;
    }

    /** Sets the title of this page.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /** Gets the keywords for a page; i.e., a string that shows up in
     *  the html of the page with relevant keywords for the page, useful for
     *  search engines.
     *
     *  @return the entire keywords string; for example, "dog food cheap eat".
     */
    public String getKeywords()
    {
        return keywords;
    }

    /** Sets the keywords for the page.
     */
    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    /** Gets author of the page.
     */
    public String getAuthor()
    {
        return author;
    }

    /** Sets the name of the author of the page.
     */
    public void setAuthor(String author)
    {
        this.author = author;
    }

    /** Gets the background color of the page.
     */
    public String getBackgroundColor()
    {
        return backgroundColor;
    }

    /** Sets the background color of the page.
     */
    public void setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    /** Gets the background image URL.
     */
    public String getBackgroundURL()
    {
        return backgroundURL;
    }

    /** Sets the background image URL.
     */
    public void setBackgroundURL(String backgroundURL)
    {
        this.backgroundURL = backgroundURL;
    }

    /** Gets the background image asset.
     */
    public ImageAsset getBackgroundAsset()
    {
        return backgroundAsset;
    }

    /** Sets the background image asset.
     */
    public void setBackgroundAsset(ImageAsset backgroundAsset)
    {
        this.backgroundAsset = backgroundAsset;
    }

    /** Gets the background sound asset.
     */
    public SoundAsset getBackgroundSoundAsset()
    {
        return backgroundSoundAsset;
    }

    /** Sets the background sound asset.
     */
    public void setBackgroundSoundAsset(SoundAsset backgroundSoundAsset)
    {
        this.backgroundSoundAsset = backgroundSoundAsset;
    }

    /** Gets whether or not the background sound should loop.
     */
    public boolean getBackgroundSoundLoop()
    {
        return backgroundSoundLoop;
    }

    /** Sets whether or not the background sound should loop.
     */
    public void setBackgroundSoundLoop(boolean loop)
    {
        backgroundSoundLoop = loop;
    }

    /** Gets the text color of the page.
     */
    public String getTextColor()
    {
        return textColor;
    }

    /** Sets the text color of the page.
     */
    public void setTextColor(String textColor)
    {
        this.textColor = textColor;
    }

    /** Gets the link color of the page.
     */
    public String getLinkColor()
    {
        return linkColor;
    }

    /** Sets the link color of the page.
     */
    public void setLinkColor(String linkColor)
    {
        this.linkColor = linkColor;
    }

    /** Gets the visited link color of the page.
     */
    public String getVisitedLinkColor()
    {
        return vlinkColor;
    }
    /** Sets the visited link color of the page.
     */
    public void setVisitedLinkColor(String vlinkColor)
    {
        this.vlinkColor = vlinkColor;
    }

    /** Gets the font family for this page; this gets used as a base
     *  style.
     */
    public String getFontFamily()
    {
        return fontFamily;
    }

    /** Sets the font family; this gets used as a base style, not individual styles of font.
     */
    public void setFontFamily(String fontFamily)
    {
        this.fontFamily = fontFamily;
    }

    /** Gets the font size for this page.
     */
    public int getFontSize()
    {
        return fontSize;
    }

    /** Sets the font size used as the base font size for this page.
     */
    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    /** Flags a particular item on the page as being a `layer', which doesn't
     *  get counted in the calculation of the height of the page.
     */
    public void setLayer(HTMLObject layer)
    {
        // A layer is never positioned by doLayout and adds nothing to the page height.
        layers.add(layer);
    }

    /** Tests if an object was flagged as a `layer'.
     */
    public boolean isLayer(HTMLObject object)
    {
        return layers.contains(object);
    }

    /** Gets the action page to be invoked for a form on the page.
     */
    public String getFormAction()
    {
        return formAction;
    }

    /** Sets the page to be invoked when a form on the page is submitted.
     */
    public void setFormAction(String action)
    {
        formAction = action;
    }

    /** Gets the method used to invoke the form on the page, which is "get" or "post".
     */
    public String getFormMethod()
    {
        return formMethod;
    }

    /** Sets the method used for the form: either GET or POST.
     */
    public void setFormMethod(String method)
    {
        formMethod = method;
    }

    /** Sets an email address to send a form submission to.
     *
     * @param email
     *            The email address for the action to be performed upon
     */
    public void setFormEmail(String email)
    {
        formEmail = email;
    }

    /** @return The email address for the action to be performed upon
     */
    public String getFormEmail()
    {
        return formEmail;
    }

    /**
     * When a form is sent to an email address, a page with link information on
     * where to be directed upon completion can be used.
     *
     * @param action
     *            The link to the page.
     */
    public void setFormConfirmPage(String action)
    {
        formConfirmPage = action;
    }

    /** @return The link to the page where to lead people if the send was successful.
     */
    public String getFormConfirmPage()
    {
        return formConfirmPage;
    }

    /**
     * When a form is sent to an email address, a page with link information on
     * where to be directed upon failure can be used.
     *
     * @param action
     *            The link to the page.
     */
    public void setFormErrorPage(String action)
    {
        formErrorPage = action;
    }

    /** @return The link to the page where to lead people if the send failed for some reason.
     */
    public String getFormErrorPage()
    {
        return formErrorPage;
    }

    /** Gets user defined HTML to be rendered before tags that we are making
     *  in this page, including the body tag (after head and title etc).
     *
     *  @return the html put after the title but before the body tag.
     */
    public String getHtmlBefore()
    {
        return htmlBefore;
    }

    /** Set the contents of the HTML Before element.
     */
    public void setHtmlBefore(String htmlBefore)
    {
        this.htmlBefore = htmlBefore;
    }

    /** Gets the HTML to follow the body start tag.
     */
    public String getHtmlInside()
    {
        return htmlInside;
    }

    /** Sets the HTML to follow the body start tag.
     */
    public void setHtmlInside(String inside)
    {
        this.htmlInside = inside;
    }

    /** Gets HTML to be rendered after tags that we are making in
     *  this page, including the body start tag.
     *
     *  @return the html put after the body tag.
     */
    public String getHtmlAfter()
    {
        return htmlAfter;
    }

    /** Set the contents of the HTML After element.
     */
    public void setHtmlAfter(String htmlAfter)
    {
        this.htmlAfter = htmlAfter;
    }

    /** Adds a subgroup to this page, recorded with its parent.
     *  @param subgroupID the subgroup ID.
     *  @param folderID the ID of the subgroup's parent.
     */
    public void addSubGroup(int subgroupID, int folderID)
    {
        subgroups.put(new Integer(subgroupID), new Integer(folderID));
    }

    /** Gets a list of subgroups to this page and the subgroups' parents.
     */
    public Map getSubGroups()
    {
        // Returns the live map, so callers' changes alter this page's subgroups.
        return subgroups;
    }

    /** Sets a minimum size for the page.
     */
    public void setMinimumSize(int width, int height)
    {
        minimumWidth = width;
        minimumHeight = height;
    }

    /**
     * Children's minimum plus both side margins, floored at minimumWidth. With children needing
     * 700 and xMargin 10, the result is max(720, 760) = 760.
     */
    protected int computeMinimumWidth()
    {
        // add margins to minimum width
        return Math.max(super.computeMinimumWidth() + xMargin * 2, minimumWidth);
    }

    /**
     * Same floor applied to the preferred width.
     */
    protected int computePreferredWidth(int width)
    {
        // add margins to preferred width
        return Math.max(super.computePreferredWidth(width) + xMargin * 2, minimumWidth);
    }

    /**
     * Stacks the non-layer children vertically, inset by the margins.
     */
    public void doLayout()
    {
        int yoffset = yMargin;
        for (int i = 0; i < getChildCount(); i++)
        {
            HTMLObject child = getChild(i);
            if (isLayer(child))
                continue;

            // Each child gets the page width minus both margins. Width 800 with xMargin 20 gives
            // 760 at x = 20.
            int width = getWidth() - xMargin * 2;
            child.position(xMargin, yoffset, width);
            // Relies on position() having set the child's height; with an unchanged width the
            // child keeps its earlier height.
            yoffset += child.getHeight();
        }

        // Children of heights 100 and 200 with yMargin 10 give yoffset 310 and 320 with the bottom
        // margin, raised to minimumHeight 3000.
        setHeight(Math.max(yoffset + yMargin, minimumHeight));
    }

    /**
     * Sets the templateKey attribute of the HTMLPage object
     *
     * @param templateKey
     *            The new templateKey value
     */
    public void setTemplateKey(String templateKey)
    {
        this.templateKey = templateKey;
    }

    /**
     * Gets the templateKey attribute of the HTMLPage object
     *
     * @return The templateKey value
     */
    public String getTemplateKey()
    {
        return templateKey;
    }

    /** Set if this page is an online message.
     */
    public void setMessage(boolean newMessage)
    {
        message = newMessage;
    }

    /** Check if this page is an online message.
     */
    public boolean isMessage()
    {
        return message;
    }

    /** Set the priority of this page as a message.
     * This should only apply if it is an online message.
     *
     * @param messagePriority The new priority
     */
    public void setMessagePriority(int messagePriority)
    {
        this.messagePriority = messagePriority;
    }

    /** Gets the priority of this page as a message.
     * This applies only to online messages.
     */
    public int getMessagePriority()
    {
        return messagePriority;
    }

    /** Set the time that this page should expire as a message.
     * This only applies if it is an online message.
     */
    public void setMessageExpiration(long messageExpiration)
    {
        this.messageExpiration = messageExpiration;
    }

    /** Get the time that this page should expire as a message.
     * This only applies if it is an online message.
     */
    public long getMessageExpiration()
    {
        return messageExpiration;
    }

    /** Set the list of constraints to match against before this message is displayed to a user.
     */
    public void setMessageConditions(int[] messageConditions)
    {
        // Stores the caller's array itself, so later changes to it are visible here.
        this.messageConditions = messageConditions;
    }

    /**
     * Get the list of constraints to match against before this message is displayed to a user.
     *
     * @return The messageConditions value
     */
    public int[] getMessageConditions()
    {
        return messageConditions;
    }
}
