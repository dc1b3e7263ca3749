/*
 * The root of a layout tree: a column that also holds page-wide settings such as title, keywords,
 * colors, background image and sound, form action and method, and margins. Layout stacks children
 * top to bottom inside the x and y margins and enforces a minimum page size, 760 by 3000 unless
 * setMinimumSize changes it. Children registered with setLayer are kept out of this flow. Subgroup
 * links map child group IDs to parent group IDs for callers to read back through getSubGroups.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An HTML page, i.e. a complete HTML document.
 */
class HTMLPage extends HTMLColumn {
    private boolean trusted;
    private boolean centered;
    private String title;
    private String keywords;
    private String author;
    private String backgroundURL;
    private ImageAsset backgroundAsset;
    private String backgroundColor;
    private String textColor;
    private String linkColor;
    private String vlinkColor;
    /**
     * The htmlBefore, htmlInside and htmlAfter accessors below override HTMLObject's and read
     * these fields, which start null and change only through the setters here.
     */
    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;
    private String formAction;
    private String formMethod;
    private SoundAsset backgroundSoundAsset;
    private boolean backgroundSoundLoop;
    /**
     * Objects in this set are skipped by doLayout: they are neither positioned nor counted in the
     * page height.
     */
    private Set layers = new HashSet();
    /**
     * Floors for the page size; the width computations and doLayout never report less than these.
     */
    private int minimumWidth = 760;
    private int minimumHeight = 3000;
    private int xMargin;
    private int yMargin;
    /**
     * Keyed by child group ID, valued by parent group ID, both boxed as Integer; adding the same
     * child again replaces its parent.
     */
    private Map subgroups = new HashMap();

    public HTMLPage() {
        super(new Attributes());
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public boolean isCentered() {
        return centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public int getXMargin() {
        return xMargin;
    }
    public void setXMargin(int margin) {
        this.xMargin = margin;
    }

    public int getYMargin() {
        return yMargin;
    }
    public void setYMargin(int margin) {
        this.yMargin = margin;
    }


    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeywords() {
        return keywords;
    }
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundURL() {
        return backgroundURL;
    }
    public void setBackgroundURL(String backgroundURL) {
        this.backgroundURL = backgroundURL;
    }
    public ImageAsset getBackgroundAsset() {
        return backgroundAsset;
    }
    public void setBackgroundAsset(ImageAsset backgroundAsset) {
        this.backgroundAsset = backgroundAsset;
    }

    public SoundAsset getBackgroundSoundAsset() {
        return this.backgroundSoundAsset;
    }
    public void setBackgroundSoundAsset(SoundAsset soundAsset) {
        this.backgroundSoundAsset = soundAsset;
    }
    public boolean getBackgroundSoundLoop() {
        return backgroundSoundLoop;
    }
    public void setBackgroundSoundLoop(boolean backgroundSoundLoop) {
        this.backgroundSoundLoop = backgroundSoundLoop;
    }


    public String getTextColor() {
        return textColor;
    }

    public void setLinkColor(String linkColor) {
        this.linkColor = linkColor;
    }

    public String getLinkColor() {
        return linkColor;
    }
    public void setVisitedLinkColor(String visitedLinkColor) {
        this.vlinkColor = visitedLinkColor;
    }
    public String getVisitedLinkColor() {
        return vlinkColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }


    /**
     * Adding the same object twice keeps a single entry.
     */
    public void setLayer(HTMLObject html) {
        layers.add(html);
    }


    public String getFormAction() {
        return formAction;
    }

    public void setFormAction(String formAction) {
        this.formAction = formAction;
    }

    public String getFormMethod() {
        return formMethod;
    }

    public void setFormMethod(String formMethod) {
        this.formMethod = formMethod;
    }





    public String getHtmlBefore() {
        return htmlBefore;
    }

    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = htmlBefore;
    }

    public String getHtmlInside() {
        return htmlInside;
    }

    public void setHtmlInside(String htmlInside) {
        this.htmlInside = htmlInside;
    }

    public String getHtmlAfter() {
        return htmlAfter;
    }

    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }


    public void addSubGroup(int child, int parent) {
        subgroups.put(new Integer(child), new Integer(parent));
    }
    public Map getSubGroups() {
        return subgroups;
    }


    /**
     * The width floor affects only widths not yet cached, since getMinimumWidth and
     * getPreferredWidth keep their first results; doLayout reads minimumHeight on every run.
     */
    public void setMinimumSize(int width, int height) {
        minimumWidth = width;
        minimumHeight = height;
    }



    protected int computeMinimumWidth() {
        // Example: if the column needs 500 and xMargin is 20, the margined width is 540, which is
        // still raised to the 760 floor.
        return Math.max(super.computeMinimumWidth()+2*xMargin, minimumWidth);
    }


    protected int computePreferredWidth(int maxWidth) {
        return Math.max(super.computePreferredWidth(maxWidth)+2*xMargin, minimumWidth);
    }


    public void doLayout() {
        // Layout starts below the top margin; each child gets the page width less both side
        // margins, so a width of 800 with xMargin 20 gives children 760.
        int currentY = yMargin;
        for (int i = 0; i < getChildCount(); i++) {
            HTMLObject child = getChild(i);
            if (!layers.contains(child)) {
                child.position(xMargin, currentY, getWidth() - 2*xMargin);
                currentY += child.getHeight();
            }
        }
        // Example with yMargin 10 and child heights 100 and 50: currentY ends at 160, so the
        // height is max(160 + 20, 3000) = 3000 under the default floor.
        setHeight(Math.max(currentY+2*yMargin, minimumHeight));
    }
}
