package com.yahoo.sitebuilder.templates;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

public interface Template {

    /**
     * Size codes for getIcon.
     */
    int SMALL_ICON = 0;

    int LARGE_ICON = 1;

    /**
     * Pixel size of large icons, 150 wide by 175 high.
     */
    public static final int LARGE_ICON_WIDTH = 150;

    public static final int LARGE_ICON_HEIGHT = 175;

    /**
     * Whether the template should be offered in listings.
     */
    public boolean isVisible();

    /**
     * Returns a representation of the Template's icon for use in a Tree.
     * 
     * @param size
     *            one of SMALL_ICON or LARGE_ICON.
     * 
     * @return a representation of the Template's icon.
     */
    public Icon getIcon(int size);

    /**
     * Returns the Template's logical path.
     */
    public String getLogicalPath();

    /**
     * Returns the Template's simple name, which is the leaf portion of its
     * logical path.
     */
    public String getSimpleName();

    /**
     * Create a new page using this template.
     */
    public void create();

    /**
     * Create a thumbnail of a page using this template.
     */
    public BufferedImage createThumbnail();

}
