package com.yahoo.sitebuilder.html;

import java.awt.Color;
import java.awt.Insets;
import java.util.Stack;

import javax.swing.SwingConstants;

/**
 * Holds state related to HTML attributes as layout proceeds recursively from the
 * top of the heirarchy down.  This is used to preserve state like whether the current
 * text is an anchor or bold, etc.
 *
 */
class Attributes implements Cloneable {
    /**
     * Nesting counters rather than flags, so <b><b>x</b> stays bold until the second close.
     */
    private int bold;
    private int italic;
    private int underline;
    private int pre;
    /**
     * Links do not nest: opening one replaces the current link, and a single close clears it.
     */
    private String link;
    private String linkTarget;
    /**
     * The innermost open value is on top; closing pops it and restores the enclosing value.
     * Closing an empty stack is ignored.
     */
    private Stack<Color> backgroundColors = new Stack<Color>();
    private Stack<Integer> horizontalAlignments = new Stack<Integer>();
    private Stack<Integer> verticalAlignments = new Stack<Integer>();
    private Stack<Insets> margins = new Stack<Insets>();
    /**
     * Starts at -1 until setGroupID is called.
     */
    private int groupID = -1;
    private String name;
    private String htmlBefore;
    private String htmlInside;
    private String htmlAfter;


    /**
     * Push another margin onto the stack.
     *
     * @param margins Margins to push onto the stack.
     */
    public void openMargins(Insets margins) {
        this.margins.push(margins);
    }


    /**
     * Close (pop) the latest margins of the stack.
     */
    public void closeMargins() {
        if (!margins.isEmpty()) {
            margins.pop();
        }
    }


    /**
     * Return a copy of the current margins or the default (all 0's) if none are set.
     *
     * @return Margins specified by opening tags.
     */
    public Insets getMargins() {
        // A copy is returned so a caller changing the insets cannot alter the value on the stack,
        // which the clone of this object shares.
        return (!margins.isEmpty() ? (Insets) margins.peek().clone() : new Insets(0, 0, 0, 0));
    }


    /**
     * Add a bold (<b>) tag to the stack.
     */
    public void openBold() {
        bold++;
    }


    /**
     * Remove a bold (</b>) tag from the stack.
     */
    public void closeBold() {
        // Clamped at zero so an unmatched close cannot cancel a later open; without it, </b><b>
        // would leave the text not bold.
        bold = Math.max(0, bold - 1);
    }


    /**
     * Return whether we are inside a <b> tag.
     *
     * @return Whether we are inside a <b> tag.
     */
    public boolean isBold() {
        return (bold > 0);
    }


    /**
     * Add an italic (<i>) tag to the stack.
     */
    public void openItalic() {
        italic++;
    }


    /**
     * Remove an italic (</i>) tag from the stack.
     */
    public void closeItalic() {
        italic = Math.max(0, italic - 1);
    }


    /**
     * Return whether we are inside a <i> tag.
     *
     * @return Whether we are inside a <i> tag.
     */
    public boolean isItalic() {
        return (italic > 0);
    }


    /**
     * Add an underline (<u>) tag to the stack.
     */
    public void openUnderline() {
        underline++;
    }


    /**
     * Remove an underline (</u>) tag from the stack.
     */
    public void closeUnderline() {
        underline = Math.max(0, underline - 1);
    }


    /**
     * Return whether we are inside a <u> tag.
     *
     * @return Whether we are inside a <u> tag.
     */
    public boolean isUnderline() {
        return (underline > 0);
    }


    /**
     * Add a pre (<pre>) tag to the stack.
     */
    public void openPre() {
        pre++;
    }


    /**
     * Remove a pre (</pre>) tag from the stack.
     */
    public void closePre() {
        pre = Math.max(0, pre - 1);
    }


    /**
     * Return whether we are inside a <pre> tag.
     *
     * @return Whether we are inside a <pre> tag.
     */
    public boolean isPre() {
        return (pre > 0);
    }


    /**
     * Open a link (<a href="..." target="...">); it replaces any current link.
     *
     * @param link The link.
     * @param linkTarget The target window of the link, or null if none.
     */
    public void openLink(String link, String linkTarget) {
        this.link = link;
        this.linkTarget = linkTarget;
    }


    /**
     * Close the current link (</a>).
     */
    public void closeLink() {
        link = null;
        linkTarget = null;
    }


    /**
     * Return the value of the current link.
     *
     * @return Any current link, or null if none.
     */
    public String getLinkString() {
        return link;
    }


    /**
     * Return the target window of the current link.
     *
     * @return Target of the current link, or null if none.
     */
    public String getLinkTarget() {
        return linkTarget;
    }


    /**
     * Push a background color onto the stack.
     *
     * @param color Color of the background.
     */
    public void openBackgroundColor(Color color) {
        backgroundColors.push(color);
    }


    /**
     * Close (pop) the current background color.
     */
    public void closeBackgroundColor() {
        if (!backgroundColors.isEmpty()) {
            backgroundColors.pop();
        }
    }


    /**
     * Return the color of the current background.
     *
     * @return Color of the current background or null if no color specified.
     */
    public Color getBackgroundColor() {
        return (!backgroundColors.isEmpty() ? backgroundColors.peek() : null);
    }


    /**
     * Push a horizontal alignment style on the stack.
     *
     * @param style Alignment style.
     */
    public void openHorizontalAlignment(int style) {
        horizontalAlignments.push(new Integer(style));
    }


    /**
     * Close (pop) the current horizontal alignment.
     */
    public void closeHorizontalAlignment() {
        if (!horizontalAlignments.isEmpty()) {
            horizontalAlignments.pop();
        }
    }


    /**
     * Return the current horizontal alignment.
     *
     * @return Current horizontal alignment or left if none specified.
     */
    public int getHorizontalAlignment() {
        return (!horizontalAlignments.isEmpty() ? horizontalAlignments.peek().intValue() : SwingConstants.LEFT);
    }


    /**
     * Push a vertical alignment style on the stack.
     *
     * @param style Alignment style.
     */
    public void openVerticalAlignment(int style) {
        verticalAlignments.push(new Integer(style));
    }


    /**
     * Close (pop) the current vertical alignment.
     */
    public void closeVerticalAlignment() {
        if (!verticalAlignments.isEmpty()) {
            verticalAlignments.pop();
        }
    }


    /**
     * Return the current vertical alignment.
     *
     * @return Current vertical alignment or top if none specified.
     */
    public int getVerticalAlignment() {
        return (!verticalAlignments.isEmpty() ? verticalAlignments.peek().intValue() : SwingConstants.TOP);
    }


    public int getGroupID() {
        return groupID;
    }


    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    /**
     * Returns the HTML code that opens the tags of the current attributes
     * (bold, italic, underline, pre).
     *
     * @return HTML code may be an empty string.
     */
    public String getOpeningCode() {
        // Each tag appears once however deep the nesting count is. The order b, i, u, pre must
        // mirror getClosingCode so the tags nest properly.
        StringBuffer result = new StringBuffer();

        if (isBold()) {
            result.append("<b>");
        }

        if (isItalic()) {
            result.append("<i>");
        }

        if (isUnderline()) {
            result.append("<u>");
        }

        if (isPre()) {
            result.append("<pre>");
        }

        return result.toString();
    }


    /**
     * Returns the HTML code that closes the tags of the current attributes,
     * in the reverse order of the opening code.
     *
     * @return HTML code may be an empty string.
     */
    public String getClosingCode() {
        // Reverse of getOpeningCode; e.g. bold and italic give "</i></b>" to close "<b><i>".
        StringBuffer result = new StringBuffer();

        if (isPre()) {
            result.append("</pre>");
        }

        if (isUnderline()) {
            result.append("</u>");
        }

        if (isItalic()) {
            result.append("</i>");
        }

        if (isBold()) {
            result.append("</b>");
        }

        return result.toString();
    }


    /**
     * Code to insert before any other opening code.
     *
     * @return Raw HTML code to insert, or null if none.
     */
    public String getHtmlBefore() {
        return htmlBefore;
    }


    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = htmlBefore;
    }


    /**
     * Code to insert after any other opening code.
     *
     * @return Raw HTML code to insert, or null if none.
     */
    public String getHtmlInside() {
        return htmlInside;
    }


    public void setHtmlInside(String htmlInside) {
        this.htmlInside = htmlInside;
    }


    /**
     * Code to insert after any other closing code.
     *
     * @return Raw HTML code to insert, or null if none.
     */
    public String getHtmlAfter() {
        return htmlAfter;
    }


    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }


    /**
     * Copies this <code>Attributes</code>.
     *
     * @return Copy of this <code>Attributes</code>.
     */
    public Object clone() {
        try {
            // The shallow copy already duplicates the counters and strings. Only the stacks would
            // be shared. Stack.clone copies the stack but not its Insets or Colors.
            Attributes result = (Attributes) super.clone();

            // the stacks are copied so the clone can be changed independently
            result.margins = (Stack<Insets>) margins.clone();
            result.backgroundColors = (Stack<Color>) backgroundColors.clone();
            result.horizontalAlignments = (Stack<Integer>) horizontalAlignments.clone();
            result.verticalAlignments = (Stack<Integer>) verticalAlignments.clone();

            return result;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while this class implements Cloneable.
            throw new Error(e);
        }
    }
}
