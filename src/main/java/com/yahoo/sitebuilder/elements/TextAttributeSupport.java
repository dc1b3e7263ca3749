/*
 * Declares the accessors for an element's text styling (bold, italic and underline flags, font
 * family, size and color), plus queries for whether it has a background and whether it can be
 * aligned.
 */
package com.yahoo.sitebuilder.elements;

import java.awt.Color;

/**
 * An interface representing elements that maintain text attributes.
 */
public interface TextAttributeSupport
{
    public boolean isBold();

    public void setBold(boolean bold);

    public boolean isItalic();

    public void setItalic(boolean italic);

    public boolean isUnderline();

    public void setUnderline(boolean underline);

    public void setFontFamily(String fontFamily);

    String getFontFamily();

    public void setFontSize(int fontSize);

    public int getFontSize();

    public void setFontColor(Color fontColor);

    public Color getFontColor();

    public boolean hasBackground();

    public boolean isAlignable();

}
