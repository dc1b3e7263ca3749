/*
 * Label showing an icon looked up by image name, within a category when one is set; changing
 * either property reloads the icon.
 */
package com.yahoo.sitebuilder;

import javax.swing.Icon;
import javax.swing.JLabel;

public class HelpIcon extends JLabel {

    private String image;
    private String category;

    public HelpIcon() {
        setIcon(Util.getIcon("Pending.gif", "addons"));
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        Icon icon = category != null? Util.getIcon(image, category): Util.getIcon(image);
        setIcon(icon);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        // An empty category is stored as null, so the lookup uses the uncategorized Util.getIcon.
        if ("".equals(category)) {
            category = null;
        }
        this.category = category;
        setImage(getImage());
    }

}
