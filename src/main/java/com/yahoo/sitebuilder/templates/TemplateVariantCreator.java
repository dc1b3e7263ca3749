/*
 * Turns a page built from a default template into one of several variant pages. It finds
 * placeholder text elements, then replaces, removes, merges or resizes them, and can add new
 * elements such as form fields, a product table or a photo grid. createVariant makes a fresh
 * instance for each call, and doCreateVariant picks the builder for the variant between creating
 * and removing dummy peers. Every text lookup goes through findText, which also records in symbols
 * the markup around the marked words of the placeholder; preprocess later puts that markup into
 * replacement messages, so a lookup must come before the matching replacement. Several builders
 * collect the area of the elements they remove or add in recordedBounds, then clear pictures or
 * covered elements inside it.
 */
package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.ResetButtonElement;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAreaElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class TemplateVariantCreator {
    /**
     * Maps a marker such as $title to the run of opening tags found just before that word in the
     * page text, and /$title to the run of closing tags just after it. extractFonts fills it and
     * preprocess reads it; entries stay for the life of the instance and a later match for the
     * same marker overwrites them.
     */
    private Map<String, String> symbols = new HashMap<String, String>();
    /**
     * Union of the areas of elements removed or added during one variant build. Each builder that
     * uses it sets it to null first, so recordBounds starts a new rectangle rather than growing
     * one from an earlier step.
     */
    private Rectangle recordedBounds;

    /**
     * Creates variant of a page
     *
     * @param page page to create variant from
     * @param variant kind of the variant to create
     * @return created page
     */
    public static Page createVariant(Page page, int variant) {
        // A new instance per call keeps symbols and recordedBounds from carrying over from one
        // page to the next.
        return new TemplateVariantCreator().doCreateVariant(page,variant);
    }

    /**
     * Prevents instantiation
     */
    private TemplateVariantCreator() {
    }

    /**
     * Attempts to find the given text on the given page
     * @param page page to look for text
     * @param text the text to find
     * @return text element containing given text on success; null on failure
     */
    private TextElement findText(Page page, String text) {
        // Tags are stripped from the message before it is compiled as a regular expression, so
        // <$title>welcome</$title> searches for welcome. Since the pane text is lowercased and
        // stripped of punctuation and spaces, plain words in the message only match when written
        // in that same form.
        Matcher matcher = Pattern.compile(text.replaceAll("<[^>]*>", "")).matcher("");
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                TextElement t = (TextElement) elements[i];
                // matches() needs the whole normalized pane text to fit the pattern: an element
                // holding Welcome! becomes welcome and matches, but one holding Welcome home
                // becomes welcomehome and does not.
                matcher.reset(t.getTextPane().getText().toLowerCase().replaceAll("\\W", ""));
                if (matcher.matches()) {
                    // Side effect: the markup around each marked word of the message is recorded
                    // in symbols, which later preprocess calls depend on.
                    extractFonts(page, t.getText(), text);
                    // Only the first matching element, in the order getElements returns them, is
                    // used; later elements with the same text are never found.
                    return t;
                }
            }

        }
        return null;
    }

    /**
     * Remove all the images on the page that are contained within the given rectangle; an
     * image is considered contained if at least half of its area falls within the given
     * rectangle
     *
     * @param page page to look for elements
     * @param bounds bounds to check
     */
    private void removeImages(Page page, Rectangle bounds) {
        Element[] elements = page.getElements();

        // A null area, as when no element was recorded, removes nothing.
        if (bounds == null) {
            return;
        }

        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof PictureElement) {
                Rectangle pictureBounds = elements[i].getElementBounds();

                // The intersected area is compared with half of the picture's full size, using
                // integer division. A 40x40 picture (1600) with a 40x20 part inside the bounds
                // (800) is removed; with only 40x19 inside (760) it is kept.
                if (pictureBounds.intersects(bounds) &&
                    area(bounds.intersection(elements[i].getElementBounds())) >=
                    area(elements[i].getElementSize())/2) {
                    // Each picture is detached from its own parent, which may be a nested
                    // container rather than the page itself.
                    elements[i].getParent().remove(elements[i]);
                }
            }
        }
    }

    /**
     * Checks if the given element on the given page is overlapped by another
     * element and the other element is on top of it
     *
     * @param page page to extract elements from
     * @param element element to check
     * @param bounds bounds of the element
     * @return true if another visible element overlaps the element; false otherwise
     */
    private boolean isOverlapped(Page page, Element element, Rectangle bounds) {
        Element[] elements = page.getElements();

        // Other elements are tested against this one in the page's current element list, not in a
        // snapshot held by the caller.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] == element) {
                continue;
            }

            // Hidden elements never count as covering another.
            if (!elements[i].isVisible()) {
                continue;
            }

            // Positions are treated as stacking order: a visible element that intersects this one
            // and has a lower position index is taken to lie on top of it, so the element at the
            // higher index counts as overlapped.
            if (elements[i].getElementBounds().intersects(element.getBounds()) && page.getElementPosition(element) > page.getElementPosition(elements[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rates a colour by weighted brightness, 0.22 red + 0.67 green + 0.11 blue on the 0 to 255
     * scale, and calls it dark below 160; mid grey (128,128,128) scores 128 and is dark.
     */
    private boolean isDark(Color c) {
        return c.getRed()*0.22f + c.getGreen()*0.67f + c.getBlue()*0.11f < 160.0f;
    }

    /**
     * Same weighting as isDark, but light only above 200, so scores from 160 to 200 are neither;
     * (180,180,180) scores 180 and is neither dark nor light.
     */
    private boolean isLight(Color c) {
        return c.getRed()*0.22f + c.getGreen()*0.67f + c.getBlue()*0.11f > 200.0f;
    }

    /**
     * Averages each channel over every pixel, reading packed RGB ints and ignoring alpha. Two
     * pixels 0xFF0000 and 0x0000FF give (127, 0, 127), since each channel sum is divided with
     * truncation.
     */
    private Color averageColor(BufferedImage image) {
        // Sums are held as long because 255 times the pixel count passes the int range for images
        // of about 8.4 million pixels or more.
        long red = 0;
        long green = 0;
        long blue = 0;

        for (int x = image.getWidth()-1; x >= 0 ; x--) {
            for (int y = image.getHeight()-1; y >= 0 ; y--) {
                int color = image.getRGB(x, y);

                red += (color>>16)&0xff;
                green += (color>>8)&0xff;
                blue += color&0xff;
            }
        }

        int pixels = image.getWidth() * image.getHeight();

        return new Color((int) (red/pixels), (int) (green/pixels), (int) (blue/pixels));
    }

    /**
     * Judges the page backdrop by the average colour of its background image when it has one,
     * otherwise by its plain background colour.
     */
    private boolean hasDarkBackground(Page page) {
        ImageAsset bg = page.getBackgroundImageAsset();

        if (bg != null) {
            try {
                BufferedImage image = Util.createBufferedImage(bg.getImage());

                return isDark(averageColor(image));
            } catch (IOException e) {
                // If the image cannot be made into a BufferedImage, the stack trace is printed and
                // the plain colour below is used instead.
                e.printStackTrace();
            }
        }

        return isDark(page.getBackground());
    }

    /**
     * Mirror of hasDarkBackground using isLight, in the same image-first, colour-fallback order.
     */
    private boolean hasLightBackground(Page page) {
        ImageAsset bg = page.getBackgroundImageAsset();

        if (bg != null) {
            try {
                BufferedImage image = Util.createBufferedImage(bg.getImage());

                return isLight(averageColor(image));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isLight(page.getBackground());
    }

    /**
     * Looks for the first element wider than 300 and taller than 400 that is text or a picture,
     * treats it as a content panel, and switches the page default text colour when the panel's
     * tone is the opposite of the page backdrop. Other text elements that do not touch the panel
     * are wrapped in a font tag holding the old colour, so only text over the panel takes the new
     * default.
     */
    private void updateTextColor(Page page) {
        Element[] elements = page.getElements();

        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getWidth() > 300 &&
                elements[i].getHeight() > 400 &&
                (elements[i] instanceof TextElement || elements[i] instanceof PictureElement)) {
                // A text panel uses its publish background colour, which may be null and then
                // changes nothing; a picture panel uses the average colour of its image.
                Color background = null;
                if (elements[i] instanceof TextElement) {
                    background = elements[i].getPublishBackgroundColor();
                } else {
                    try {
                        // A picture whose image cannot be converted leaves background null, so no
                        // colour change is made for it.
                        BufferedImage image = Util.createBufferedImage(((PictureElement)elements[i]).getImageAsset().getImage());
                        background = averageColor(image);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Light panel on a dark page: the default becomes black. If the old default was
                // white, outside text becomes <font color=#...>its text</font>, with the hex from
                // Util.hexSix, so it still shows white against the dark page.
                if (background != null && isLight(background) && hasDarkBackground(page)) {
                    Color oldColor = page.getTextColor();
                    page.setTextColor(Color.BLACK);
                    for (int j = 0; j < elements.length; j++) {
                        if (j == i) {
                            continue;
                        }
                        // Text that intersects the panel is left unwrapped because it sits over
                        // the panel and should take the new default.
                        if (elements[j] instanceof TextElement &&
                            !elements[j].getBounds().intersects(elements[i].getBounds())) {
                            ((TextElement)elements[j]).setText(
                                "<font color=#" + Util.hexSix(oldColor) + ">" +
                                ((TextElement)elements[j]).getText() +
                                "</font>");
                        }
                    }
                } else if (background != null && isDark(background) && hasLightBackground(page)) {
                    // Dark panel on a light page: the reverse case, where the default becomes
                    // white and outside text is pinned to the old colour.
                    Color oldColor = page.getTextColor();
                    page.setTextColor(Color.WHITE);
                    for (int j = 0; j < elements.length; j++) {
                        if (j == i) {
                            continue;
                        }
                        if (elements[j] instanceof TextElement &&
                            !elements[j].getBounds().intersects(elements[i].getBounds())) {
                            ((TextElement)elements[j]).setText(
                                "<font color=#" + Util.hexSix(oldColor) + ">" +
                                ((TextElement)elements[j]).getText() +
                                "</font>");
                        }
                    }
                }

                // Only the first qualifying element is examined, even when its background could
                // not be determined or matched neither case.
                break;
            }
        }
    }

    /**
     * Removes overlapped elements on the page within the given rectangle
     *
     * @param page page to extract elements from
     * @param bounds bounds to check for overlaps
     */
    private void removeOverlappedElements(Page page, Rectangle bounds) {
        Element[] elements = page.getElements();

        for (int i = 0; i < elements.length; i++) {
            // Each element touching the area is removed only if isOverlapped finds a visible
            // element above it. In the contact builders the new form elements are added at index
            // 0, so older elements beneath them are the ones dropped.
            if (elements[i].getElementBounds().intersects(bounds) && isOverlapped(page, elements[i],bounds)) {
                elements[i].getParent().remove(elements[i]);
            }
        }
    }

    /**
     * Removes elements on the page within the given rectangle
     *
     * @param page page to extract elements from
     * @param bounds bounds to check for overlaps
     */
    private void removeElements(Page page, Rectangle bounds) {
        Element[] elements = page.getElements();

        for (int i = 0; i < elements.length; i++) {
            // Any intersection at all removes the element, pictures included, unlike removeImages,
            // which needs half of a picture's area inside.
            if (elements[i].getElementBounds().intersects(bounds)) {
                elements[i].getParent().remove(elements[i]);
            }
        }
    }

    /**
     * Adds bounds of the given element to the internal recorded bounds
     * rectangle of this creator; if recorded bounds are null create them first
     *
     * @param element element to record bounds
     */
    private void recordBounds(Element element) {
        // The first recorded element's rectangle becomes the start value; later ones widen it with
        // Rectangle.add, which grows it to the smallest rectangle covering both.
        if (recordedBounds == null) {
            recordedBounds = element.getElementBounds();
        } else {
            recordedBounds.add(element.getElementBounds());
        }
    }

    /**
     * Remove the given element and add its bounds to the recorded bounds
     *
     * @param element element to remove
     */
    private void removeAndRecordBounds(Element element) {
        // A null element, as returned when findText finds nothing, is skipped without recording
        // anything.
        if (element != null) {
            recordBounds(element);
            element.getParent().remove(element);
        }
    }

    /**
     * Detaches the element from its parent. Null is ignored so that findText and getBulletImage
     * results can be passed straight in.
     */
    private void remove(Element element) {
        if (element != null) {
            element.getParent().remove(element);
        }
    }

    /**
     * If the given element is not null, its bounds are supplemented by
     * the currently recorded bounds
     *
     * @param element element to enlarge
     */
    private void fillRecordedBounds(Element element) {
        // Requires recordedBounds to be non-null, so at least one earlier removeAndRecordBounds
        // must have found an element. The element's own area is merged in first and the element is
        // then set to the union, so a body text grows to cover both its old place and the removed
        // bullets.
        if (element != null) {
            recordedBounds.add(element.getElementBounds());
            element.setElementBounds(recordedBounds);
        }
    }

    /**
     * Extract fonts from a text using a pattern
     *
     * @param page page to remember extracted font family and size
     * @param text text to extract fonts from
     * @param pattern pattern to extract fonts with
     */
    private void extractFonts(Page page, String text, String pattern) {
        // Builds a normalized copy of the element's HTML: text between tags is lowercased and
        // stripped of non-word characters, as findText does to pane text, while tags are kept
        // except <br> and <br soft>. Words split by a line break, as in welcome<br>home, join into
        // welcomehome.
        StringBuffer cleanText = new StringBuffer();
        int lastMatch = 0;
        Matcher textCleaner = Pattern.compile("<[^>]*>").matcher(text);
        while (textCleaner.find()) {
            if (textCleaner.start() > lastMatch) {
                cleanText.append(text.substring(lastMatch, textCleaner.start()).replaceAll("\\W+","").toLowerCase());
            }
            if (!textCleaner.group(0).equals("<br>") && !textCleaner.group(0).equals("<br soft>")) {
                cleanText.append(textCleaner.group(0));
            }
            lastMatch = textCleaner.end();
        }

        text = cleanText.toString();

        // Each <$name>word</$name> pair in the message gives the marker name in group 1 and its
        // word in group 2; the back reference \1 makes the closing marker match the opening one.
        Matcher patternMatcher = Pattern.compile("<(\\$[^>]*)>([^<]*)</\\1>").matcher(pattern);

        while (patternMatcher.find()) {
            // Looks in the normalized text for the word with one or more opening tags right before
            // it and one or more closing tags right after it. For <b><font
            // size=5>welcome</font></b> this captures <b><font size=5> and </font></b>.
            Matcher textMatcher = Pattern.compile("((?:<[^/][^>]*>)+)" + patternMatcher.group(2) +  "((?:</[^>]*>)+)").matcher(text);
            if (textMatcher.find()) {
                // The opening run is stored under the marker name and the closing run under the
                // same name with a leading slash, the two forms preprocess looks up.
                symbols.put(patternMatcher.group(1), textMatcher.group(1));
                symbols.put("/" + patternMatcher.group(1), textMatcher.group(2));

                // Only the $body marker also sets the page defaults for font and colour.
                if (patternMatcher.group(1).equals("$body")) {
                    // Use dummy text element to figure out the font family and size
                    TextElement dummyText = new TextElement(textMatcher.group(1) + "dummyText" + textMatcher.group(2));
                    // A dummy text wrapped in the captured tags is built and the attributes of its
                    // first character are read, so they reflect the markup that surrounded the
                    // body word.
                    AttributeSet attributes = dummyText.getDocument().getCharacterElement(0).getAttributes();
                    Font font = dummyText.getDocument().getFont(attributes);
                    // A family of dialog, a Java logical font name, is not copied to the page; the
                    // size is always copied.
                    if (!font.getFamily().toLowerCase().equals("dialog")) {
                        page.setDefaultFontFamily(font.getFamily());
                    }
                    page.setDefaultFontSize(font.getSize());

                    // The page text colour changes only when the markup gave a foreground colour.
                    Color color = (Color)attributes.getAttribute(StyleConstants.Foreground);
                    if (color != null) {
                        page.setTextColor(color);
                    }
                }
            }
        }
    }

    /**
     * Restores original font family, size and color markup in a text
     *
     * @param text to preprocess for display
     */
    private String preprocess(String text) {
        StringBuffer result = new StringBuffer();
        // Matches both <$name> and </$name>, capturing the name with its optional slash so it
        // lines up with the keys extractFonts stores.
        Matcher matcher = Pattern.compile("<(/?\\$[^>]*)>").matcher(text);
        int last = 0;

        while (matcher.find()) {
            if (matcher.start() > 0) {
                result.append(text.substring(last,matcher.start()));
            }
            // A marker with no stored markup is dropped, leaving only its plain words. With $title
            // stored as <b><font size=5> and /$title as </font></b>, <$title>About Us</$title>
            // becomes <b><font size=5>About Us</font></b>.
            String symbol = symbols.get(matcher.group(1));
            if (symbol != null) {
                result.append(symbol);
            }

            last = matcher.end();
        }

        // Appends the text after the last marker, or the whole text when there were no markers.
        if (last < text.length()) {
            result.append(text.substring(last));
        }

        return result.toString();
    }

    /**
     * Replaces one text with another and shrinks the new text
     *
     * @param page page to replace text on
     * @param originalText text to replace
     * @param newText text to put with
     */
    private void replaceText(Page page, String originalText, String newText) {
        // findText runs before preprocess, so the markup around the old placeholder is recorded
        // first and reused for the new text; nothing happens when the placeholder is not found.
        TextElement e = findText(page, originalText);
        if (e != null) {
            e.setText(preprocess(newText));
            shrink(e);
        }
    }

    /**
     * Replaces one text with another; shrinks the new text to be one line long
     *
     * @param page page to replace text on
     * @param originalText text to replace
     * @param newText text to put with
     */
    private void replaceTextOneLine(Page page, String originalText, String newText) {
        TextElement e = findText(page, originalText);
        if (e != null) {
            e.setText(preprocess(newText));
            shrinkOneLine(e);
        }
    }

    /**
     * Finds area of a given dimension
     *
     * @param d dimension
     * @return area of the dimension
     */
    private int area(Dimension d) {
        return d.width * d.height;
    }

    /**
     * Finds area of a given rectangle
     *
     * @param r rectangle
     * @return area of the rectangle
     */
    private int area(Rectangle r) {
        return r.width * r.height;
    }

    /**
     * Shrinks text horizontally as much as possible
     *
     * @param e text element to shrink
     */
    private void shrink(TextElement e) {
        try {
            // The width becomes the preferred width for 760 plus 20, but never more than the
            // current width, so text can narrow and not widen: preferred 300 with width 500 gives
            // 320. The height is set to 30 for now, then to the height the text needs at that
            // width plus 5.
            e.setSize(Math.min(e.getPreferredElementWidth(760) + 20, e.getWidth()), 30);
            e.setSize(e.getWidth(), e.getElementHeightForWidth(e.getWidth()) + 5);
        } finally {
            // Dummy peers for the element are removed even if sizing throws.
            if (e != null) {
                Util.removeDummyPeers(e);
            }
        }
    }

    /**
     * Shrinks text horizontally as much as possible but fixes it to one line
     *
     * @param e text element to shrink
     */
    private void shrinkOneLine(TextElement e) {
        try {
            // Unlike shrink there is no cap at the current width, so a heading can grow wider than
            // before to keep its text on one line.
            e.setSize(e.getPreferredElementWidth(760) + 20, 30);
            e.setSize(e.getWidth(), e.getElementHeightForWidth(e.getWidth()) + 5);
        } finally {
            if (e != null) {
                Util.removeDummyPeers(e);
            }
        }
    }

    /**
     * Adjust the widths of the elements so they all have the same width
     *
     * @param elements to match the width
     */
    private void matchWidths(Element[] elements) {
        // Two passes: first the widest element, then every element set to that width with its own
        // height kept; widths 80, 120 and 95 all become 120. An empty array does nothing.
        int width = 0;
        for (int i = 0; i < elements.length; i++) {
            width = Math.max(width, elements[i].getElementWidth());
        }
        for (int i = 0; i < elements.length; i++) {
            elements[i].setElementSize(width, elements[i].getElementHeight());
        }
    }

    /**
     * Finds a bullet image for the given text
     *
     * @param page page contiaining the text
     * @param text for which bullet is requested
     * @return found picture element or null
     */
    private PictureElement getBulletImage(Page page, TextElement text) {
        Element[] elements = page.getElements();
        Rectangle bounds = text.getElementBounds();

        // The text's rectangle is stretched left to x = 0 with its right edge kept, so pictures
        // anywhere to its left in the same rows qualify; text at x 150 with width 200 gives a band
        // from 0 to 350.
        bounds.width += bounds.x;
        bounds.x = 0;

        Rectangle intersection = null;
        PictureElement result = null;

        for (int i = 0; i < elements.length; i++) {
            // Pictures already shifted by moveBulletImage carry the moved property and are
            // skipped.
            if (elements[i] instanceof PictureElement &&
                elements[i].getClientProperty("moved") == null &&
                elements[i].getBounds().intersects(bounds)) {

                Rectangle newIntersection = elements[i].getBounds().intersection(bounds);
                // A bigger intersection than the best so far is only taken when the picture is a
                // bullet clip-art image, so a larger non-bullet overlap cannot hide a smaller
                // bullet; ties keep the earlier picture.
                if (intersection == null || area(newIntersection) > area(intersection)) {
                    ImageAsset image = ((PictureElement)elements[i]).getImageAsset();

                    // A bullet is recognised by a relative asset path beginning with
                    // /clipart/bullets.
                    if (image != null &&
                        image instanceof RelativePathAsset &&
                        ((RelativePathAsset)image).getRelativePath().startsWith("/clipart/bullets")) {

                        intersection = newIntersection;
                        result = (PictureElement) elements[i];
                    }
                }
            }
        }

        return result;
    }

    /**
     * Moves bullet image up/down to match the text
     *
     * @param page page to find bullets on
     * @param text text for which the bullet should be found
     * @param delta distance to nmove down/up
     */
    private void moveBulletImage(Page page, TextElement text, int delta) {
        Element[] elements = page.getElements();
        // Shifts the chosen bullet by delta and tags it so later getBulletImage calls ignore it; a
        // second text near the same bullet then cannot claim it again.
        PictureElement bullet = getBulletImage(page, text);
        if (bullet != null) {
            bullet.setLocation(bullet.getX(), bullet.getY()+delta);

            bullet.putClientProperty("moved", "true");
        }
    }

    /**
     * Finds a picture with the given prefix of the name
     *
     * @param page page to find the picture on
     * @param prefix of the name to look for
     * @return PictureElement if found; null otherwise
     */
    private PictureElement findPicture(Page page, String prefix) {
        Element[] elements = page.getElements();

        // Returns the first picture, in getElements order, whose relative-path asset has a name
        // starting with the prefix; pictures with other asset kinds are skipped.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof PictureElement) {
                ImageAsset image = ((PictureElement)elements[i]).getImageAsset();

                if (image != null &&
                    image instanceof RelativePathAsset &&
                    ((RelativePathAsset)image).getName().startsWith(prefix)) {

                    return (PictureElement) elements[i];
                }
            }
        }

        return null;
    }

    /**
     * Create a home page variant using the default home page template
     *
     * @param page page to turn into home page
     * @return the modified page
     */
    private Page createHome(Page page) {
        // The assertion is only checked when Java assertions are enabled; doCreateVariant creates
        // dummy peers before calling this.
        assert(page.isDisplayable());

        page.setTitle(Util.msg("template.variant.home.page.title"));

        // Snapshot of each text element's current text, keyed by element, used at the end to put
        // the text back on all of them except the merged bullet.
        Map text = new HashMap();
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                text.put((TextElement) (elements[i]), ((TextElement) (elements[i])).getText());
            }
        }

        // The body is only looked up to align the merged bullet with its left edge. Three forms
        // are tried in turn: the whole body, paragraph plus bullet, then title plus paragraph.
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body == null) {
            body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
        }
        if (body == null) {
            body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
        }

        // The three bullet texts are merged into bullet1: it takes the new first line, the second
        // and third lines are appended after <br>, and their elements and bullet images are
        // removed. bullet3 is only sought when bullet2 was found.
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            text.remove(bullet1);

            bullet1.setText(preprocess(Util.msg("template.variant.home.bullet1")));
            // The bullet image is found before bullet1 is widened and moved, so the search uses
            // its original position.
            PictureElement bulletImage = getBulletImage(page, bullet1);
            // Widening by 100 sets the widest the merged bullet can end up, because the later
            // shrink can only narrow it.
            bullet1.setSize(bullet1.getWidth()+100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY());
            }
            // The original bullet picture is removed; its image asset becomes the list style
            // below, so the merged text draws its own bullets.
            remove(bulletImage);

            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.home.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);

                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.home.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }

            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }

            shrink(bullet1);
        }

        // Restores the saved text on each element still attached to a parent. bullet2 and bullet3
        // were removed and are skipped, and bullet1 was dropped from the map so its new text
        // stays.
        for (Iterator i = text.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            TextElement element = (TextElement) e.getKey();
            if (element.getParent() != null) {
                element.setText((String) e.getValue());
            }
        }

        // The home variant keeps the template heading text and only resizes it to one line.
        TextElement title = findText(page, Util.msg("template.default.title"));
        if (title != null) {
            shrinkOneLine(title);
        }

        return page;
    }

    /**
     * Create an "about us" page variant using the default "about
     * us" page template
     *
     * @param page page to turn into about us page
     * @return the modified page
     */
    private Page createAboutUs(Page page) {
        page.setTitle(Util.msg("template.variant.aboutus.page.title"));

        // The heading may be either title or title1 text, so both are tried; a lookup that finds
        // nothing changes nothing.
        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.aboutus.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.aboutus.title"));

        remove(findText(page, Util.msg("template.default.title2")));

        // Reset so that only the bullets removed below are recorded.
        recordedBounds = null;

        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        // The paragraphs are removed without recording, so the body does not grow over their area.
        remove(findText(page, Util.msg("template.default.paragraph1")));
        remove(findText(page, Util.msg("template.default.paragraph2")));

        // The body is sought in the same three forms as in createHome; each branch sets matching
        // new text and stretches the body over the recorded bullet area.
        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.aboutus.body.all")));

            fillRecordedBounds(body);
        } else {
            // In the split forms the separate body bullet element is dropped.
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.aboutus.body.paragraph")));

                fillRecordedBounds(body);
            } else {
                // A title plus paragraph element gets both new parts, separated by the blank line
                // that <br><br> produces.
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.aboutus.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.aboutus.body.paragraph")));

                    fillRecordedBounds(body);
                }
            }

            // A separate body title element, if one is present, gets the variant's heading.
            replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.aboutus.body.title"));
        }

        if (body != null) {
            // The body, already stretched over the recorded area, is narrowed back to its text;
            // its top-left stays where the union put it.
            shrink(body);
        }

        // recordedBounds now also covers the body's former place, so pictures at least half inside
        // the old bullets or body are removed; with nothing recorded, nothing is removed.
        removeImages(page, recordedBounds);

        return page;
    }

    /**
     * Create a "services" page variant using the default
     * "services" page template
     *
     * @param page page to turn into services page
     * @return the modified page
     */
    private Page createServices(Page page) {
        page.setTitle(Util.msg("template.variant.services.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.services.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.services.title"));

        // Unlike about us, the bullets and paragraph1 stay and are rewritten below; only title2
        // and paragraph2 are removed.
        remove(findText(page, Util.msg("template.default.title2")));
        remove(findText(page, Util.msg("template.default.paragraph2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.services.body.all")));
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.services.body.paragraph")));
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.services.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.services.body.paragraph")));
                }
            }

            replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.services.body.title"));
        }

        // delta is how much taller the body became after shrinking, negative when it got shorter,
        // and it shifts the content below. A body 200 high shrinking to 150 gives -50, moving the
        // bullets and paragraph1 up 50.
        int delta = 0;

        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }

        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            bullet1.setText(preprocess(Util.msg("template.variant.services.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth()+100, bullet1.getHeight());
            if (body != null) {
                // bullet1 moves to the body's left edge and by delta only when a body exists;
                // otherwise it keeps its place.
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);

            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.services.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);

                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.services.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }

            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }

            shrink(bullet1);
        }

        // paragraph1 is shifted by the delta so far before it is rewritten, then its own height
        // change is added.
        TextElement paragraph1 = findText(page, Util.msg("template.default.paragraph1"));
        if (paragraph1 != null) {
            paragraph1.setText(preprocess(Util.msg("template.variant.services.paragraph1")));
            paragraph1.setLocation(paragraph1.getX(), paragraph1.getY() + delta);
            int height = paragraph1.getElementHeight();
            shrink(paragraph1);
            delta += (paragraph1.getElementHeight() - height);
        }

        return page;
    }

    /**
     * Create a "contact us" page variant using the default
     * "contact us" page template
     *
     * @param page page to turn into contact us page
     * @return the modified page
     */
    private Page createContactUs(Page page) {
        page.setTitle(Util.msg("template.variant.contactus.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.contactus.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.contactus.title"));

        remove(findText(page, Util.msg("template.default.title2")));

        recordedBounds = null;

        // Bullets and both paragraphs are removed with their area recorded, which marks the region
        // cleared for the body and form.
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        // Same three body forms as the other builders; here the body is shrunk inside each branch.
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.contactus.body.all")));

            shrink(body);
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.contactus.body.paragraph")));

                shrink(body);
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.contactus.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.contactus.body.paragraph")));

                    shrink(body);
                }
            }

            replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.contactus.body.title"));
        }

        if (body != null) {
            recordedBounds.add(body.getElementBounds());
        }

        // The form labels are added at index 0, above the existing elements. Each is placed 16
        // pixels below the one before, the first 16 below the body when there is one, and shrunk
        // to its text.
        TextElement name = new TextElement(preprocess(Util.msg("template.variant.contactus.form.name")));
        page.add(name,0);
        if (body != null) {
            name.setLocation(body.getX(), body.getY() + body.getHeight() + 16);
        }
        shrink(name);

        // From here recordedBounds covers only the form: it restarts from the name label's area
        // and grows with each field and button.
        recordedBounds = name.getElementBounds();

        TextElement email = new TextElement(preprocess(Util.msg("template.variant.contactus.form.email")));
        page.add(email,0);
        email.setLocation(name.getX(), name.getY() + name.getHeight() + 16);
        shrink(email);

        TextElement phone = new TextElement(preprocess(Util.msg("template.variant.contactus.form.phone")));
        page.add(phone,0);
        phone.setLocation(email.getX(), email.getY() + email.getHeight() + 16);
        shrink(phone);

        TextElement comments = new TextElement(preprocess(Util.msg("template.variant.contactus.form.comments")));
        page.add(comments,0);
        comments.setLocation(phone.getX(), phone.getY() + phone.getHeight() + 16);
        shrink(comments);

        // The labels share the widest label's width, so the fields to their right start in one
        // column.
        matchWidths(new Element[] {name, email, phone, comments});

        TextFieldElement nameField = new TextFieldElement();
        nameField.setName(Util.msg("template.variant.contactus.form.name.name"));
        nameField.setColumnCount(25);
        page.add(nameField,0);
        // Each field sits 12 pixels right of its label and 3 pixels higher, 25 columns wide.
        nameField.setLocation(name.getX() + name.getWidth() + 12, name.getY() - 3);
        recordBounds(nameField);

        TextFieldElement emailField = new TextFieldElement();
        emailField.setName(Util.msg("template.variant.contactus.form.email.name"));
        emailField.setColumnCount(25);
        page.add(emailField,0);
        emailField.setLocation(email.getX() + email.getWidth() + 12, email.getY() - 3);
        recordBounds(emailField);

        TextFieldElement phoneField = new TextFieldElement();
        phoneField.setName(Util.msg("template.variant.contactus.form.phone.name"));
        phoneField.setColumnCount(25);
        page.add(phoneField,0);
        phoneField.setLocation(phone.getX() + phone.getWidth() + 12, phone.getY() - 3);
        recordBounds(phoneField);

        TextAreaElement commentsField = new TextAreaElement();
        commentsField.setName(Util.msg("template.variant.contactus.form.comments.name"));
        commentsField.setColumnCount(25);
        page.add(commentsField,0);
        commentsField.setLocation(comments.getX() + comments.getWidth() + 12, comments.getY() - 3);
        recordBounds(commentsField);

        SubmitButtonElement submit = new SubmitButtonElement();
        page.add(submit,0);
        // Submit goes 16 pixels below the comments area, aligned with its left edge, and reset 16
        // pixels to the right of submit.
        submit.setLocation(commentsField.getX(), commentsField.getY() + commentsField.getHeight() + 16);
        recordBounds(submit);

        ResetButtonElement reset = new ResetButtonElement();
        page.add(reset,0);
        reset.setLocation(submit.getX() + submit.getWidth() + 16, submit.getY());
        recordedBounds.add(reset.getElementBounds());
        recordBounds(reset);

        // Runs after the form exists, so the new labels are among the text elements it may wrap in
        // the old colour.
        updateTextColor(page);

        // Pictures mostly inside the form area are removed, then any element in that area lying
        // beneath another is removed, which clears template elements the index-0 form elements
        // cover.
        removeImages(page, recordedBounds);
        removeOverlappedElements(page, recordedBounds);

        return page;
    }

    /**
     * Create a "blank" page variant using the default "blank" page template
     *
     * @param page page to turn into blank page
     * @return the modified page
     */
    private Page createBlank(Page page) {
        page.setTitle(Util.optMsg("template.variant.blank.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.blank.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.blank.title"));

        // Every placeholder, in each body form, is removed with its area recorded; the body title
        // alone is removed without recording.
        recordedBounds = null;

        removeAndRecordBounds(findText(page, Util.msg("template.default.title2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.all")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph")));

        remove(findText(page, Util.msg("template.default.body.title")));

        // Only pictures at least half inside the recorded area are removed; other elements stay.
        removeImages(page, recordedBounds);

        return page;
    }

    /**
     * Creates product wizard page from default template
     *
     * @param page page to turn into product wizard page
     * @return the modified page
     */
    private Page createProductWizard(Page page) {
        page.setTitle(Util.optMsg("template.variant.blank.page.title"));

        // Uses the title element, or title1 when title is missing, and names it page_title.text.
        TextElement e = findText(page, Util.msg("template.default.title"));
        if (e == null) {
            e = findText(page, Util.msg("template.default.title1"));
        }
        if (e != null) {
            e.setText(preprocess(Util.msg("template.variant.blank.title")));
            e.setName("page_title.text");

            // Stretches the heading from its left edge to the page's right edge, then validate
            // lays out its contents for the new size.
            Rectangle bounds = e.getBounds();
            bounds.width = page.getWidth() - bounds.x;
            e.setBounds(bounds);

            e.validate();
        }

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        // Recording starts after the heading is handled, so the heading is never part of the area
        // cleared below.
        recordedBounds = null;

        remove(findText(page, Util.msg("template.default.title2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.all")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph")));

        remove(findText(page, Util.msg("template.default.body.title")));

        // Requires at least one removed element. The recorded rectangle keeps its top-left corner
        // and is extended to the page's right and bottom edges, so removeElements then clears
        // everything touching that region, pictures included.
        recordedBounds.width = page.getWidth() - recordedBounds.x;
        recordedBounds.height = page.getHeight() - recordedBounds.y;

        // Text colour is adjusted before the clearing, while the large panel elements are still on
        // the page to be measured.
        updateTextColor(page);
        removeElements(page, recordedBounds);

        if (!TemplateFactory.makingIcons) {
            // The TableElement is built with arguments 1 and 2, and its cells (0,0) and (0,1) are
            // used below.
            TableElement table = new TableElement(1, 2);
            table.setName("flatten");
            table.setElementLocation(recordedBounds.x, recordedBounds.y);
            // The table starts at the recorded top-left and stops 50 pixels short of the page's
            // right edge; its height is left as created.
            table.setElementSize(page.getWidth() - recordedBounds.x - 50, table.getHeight());

            // The first element of cell (0,0) is named page_body.text and set to the full table
            // width with its height kept; the first element of cell (0,1) is named store_products.
            table.getTableCell(0, 0).getElements()[0].setName("page_body.text");
            table.getTableCell(0, 0).getElements()[0].setElementSize(table.getElementWidth(), table.getTableCell(0, 0).getElements()[0].getElementSize().height);
            table.getTableCell(0, 1).getElements()[0].setName("store_products");

            page.add(table);
        } else {
            // sample store image shown when making product wizard icons
            try {
                // The sample is read from resources/images/store-sample.gif relative to the
                // working directory and shown in a JLabel at its natural size; a read failure is
                // printed and the page gets no sample.
                BufferedImage image = ImageIO.read(new File("resources" + File.separator + "images" + File.separator + "store-sample.gif"));
                JLabel sample = new JLabel(new ImageIcon(image));
                sample.setLocation(recordedBounds.x, recordedBounds.y);
                sample.setSize(sample.getPreferredSize());
                page.add(sample);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return page;
    }
    /**
     * Create a "home" page variant for HotJobs mini site using the HotJobs styled default
     * "home" page template
     *
     * @param page page to turn into home page
     * @return the modified page
     */
    private Page createHotJobsHome(Page page) {
        page.setTitle(Util.msg("template.variant.hotjobs.home.page.title"));

        // The body title is replaced first and outside the body branch, so it is rewritten
        // whichever body form the page has.
        replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.hotjobs.home.body.title"));
        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.hotjobs.home.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.hotjobs.home.title"));

        remove(findText(page, Util.msg("template.default.title2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.hotjobs.home.body.all")));
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.hotjobs.home.body.paragraph")));
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.hotjobs.home.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.hotjobs.home.body.paragraph")));
                }
            }
        }

        // delta adds up the height change of each rewritten block in turn and shifts every later
        // block: body, merged bullets, paragraph1, paragraph2 and its clone, then the footer text
        // and logo.
        int delta = 0;

        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }

        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            // The height is taken before the text changes, so delta gets the full growth of the
            // merged bullet list.
            int height = bullet1.getElementHeight();

            bullet1.setText(preprocess(Util.msg("template.variant.hotjobs.home.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth()+100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);

            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.hotjobs.home.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);

                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.hotjobs.home.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);

                    // A fourth line is added only when bullet3 existed; no element or bullet image
                    // of its own stands behind it.
                    bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.hotjobs.home.bullet4")));
                }
            }

            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }

            shrink(bullet1);

            // The bullet list's height change is added after paragraph1 has been placed by the
            // earlier delta alone.
            delta += bullet1.getElementHeight() - height;
        }

        TextElement paragraph1 = findText(page, Util.msg("template.default.paragraph1"));
        if (paragraph1 != null) {
            paragraph1.setText(preprocess(Util.msg("template.variant.hotjobs.home.paragraph1")));
            paragraph1.setLocation(paragraph1.getX(), paragraph1.getY() + delta);
            int height = paragraph1.getElementHeight();
            shrink(paragraph1);
            delta += (paragraph1.getElementHeight() - height);
        }

        TextElement paragraph2 = findText(page, Util.msg("template.default.paragraph2"));
        if (paragraph2 != null) {
            paragraph2.setText(preprocess(Util.msg("template.variant.hotjobs.home.paragraph2")));
            paragraph2.setLocation(paragraph2.getX(), paragraph2.getY() + delta);
            int height = paragraph2.getElementHeight();
            shrink(paragraph2);
            delta += (paragraph2.getElementHeight() - height);

            // paragraph3 is a clone of paragraph2 placed below it with the same gap that separates
            // paragraph1 from paragraph2; this relies on paragraph1 having been found.
            TextElement paragraph3 = (TextElement) paragraph2.clone();
            page.add(paragraph3);
            paragraph3.setText(preprocess(Util.msg("template.variant.hotjobs.home.paragraph3")));
            // y = paragraph2 bottom + (paragraph2 top - paragraph1 bottom). With paragraph1 at y
            // 300, height 50, and paragraph2 at y 370, height 60: 740 - 300 - 50 + 60 = 450, which
            // is paragraph2's bottom 430 plus the 20-pixel gap.
            paragraph3.setLocation(paragraph3.getX(), 2*paragraph2.getY() - paragraph1.getY() - paragraph1.getHeight()
                    + paragraph2.getHeight());
            shrink(paragraph3);
            // delta grows by paragraph3's offset from paragraph2, its slot height plus gap, so the
            // footer items move below the added paragraph.
            delta += (paragraph3.getY() - paragraph2.getY());
        }

        // The footer text and logo picture are found by message lookups and shifted down by the
        // total delta; either may be missing.
        TextElement poweredBy = findText(page, Util.msg("template.hotjobs.poweredby"));
        if (poweredBy != null) {
            poweredBy.setLocation(poweredBy.getX(), poweredBy.getY() + delta);
        }

        PictureElement hotJobs = findPicture(page, Util.msg("template.hotjobs.logo"));
        if (hotJobs != null) {
            hotJobs.setLocation(hotJobs.getX(), hotJobs.getY() + delta);
        }

        return page;
    }

    /**
     * Create a "services" page variant for HotJobs mini site using the
     * HotJobs styled default "services" page template
     *
     * @param page page to turn into services page
     * @return the modified page
     */
    private Page createHotJobsServices(Page page) {
        // Follows createServices step for step, with its own page title and message keys.
        page.setTitle(Util.msg("template.variant.hotjobs.services.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.hotjobs.services.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.hotjobs.services.title"));

        remove(findText(page, Util.msg("template.default.title2")));
        remove(findText(page, Util.msg("template.default.paragraph2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.hotjobs.services.body.all")));
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.hotjobs.services.body.paragraph")));
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.hotjobs.services.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.hotjobs.services.body.paragraph")));
                }
            }

            replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.hotjobs.services.body.title"));
        }

        int delta = 0;

        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }

        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            bullet1.setText(preprocess(Util.msg("template.variant.hotjobs.services.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth()+100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);

            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.hotjobs.services.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);

                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.hotjobs.services.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }

            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }

            shrink(bullet1);
        }

        TextElement paragraph1 = findText(page, Util.msg("template.default.paragraph1"));
        if (paragraph1 != null) {
            paragraph1.setText(preprocess(Util.msg("template.variant.hotjobs.services.paragraph1")));
            paragraph1.setLocation(paragraph1.getX(), paragraph1.getY() + delta);
            int height = paragraph1.getElementHeight();
            shrink(paragraph1);
            delta += (paragraph1.getElementHeight() - height);
        }

        return page;
    }

    /**
     * Create an "about us" page variant for HotJobs mini site using the
     * HotJobs styled default "about us" page template
     *
     * @param page page to turn into about us page
     * @return the modified page
     */
    private Page createHotJobsAboutUs(Page page) {
        // Reuses the generic about-us builder unchanged, including its page title and messages.
        return createAboutUs(page);
    }

    /**
     * Removes the body title, bullets and paragraphs with their area recorded, rewrites the
     * heading, then stretches the body over the recorded area and removes pictures mostly inside
     * it. Unlike createAboutUs the body is not shrunk afterwards, so it keeps the stretched size.
     */
    private Page createPersonalHome(Page page) {
        page.setTitle(Util.msg("template.variant.personal.home.page.title"));

        // Reset before any removal; the fillRecordedBounds calls below need at least one of these
        // placeholders to have been found.
        recordedBounds = null;

        removeAndRecordBounds(findText(page, Util.msg("template.default.body.title")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.personal.home.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.personal.home.title"));

        remove(findText(page, Util.msg("template.default.title2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.home.body.all")));

            fillRecordedBounds(body);
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.home.body.paragraph")));

                fillRecordedBounds(body);
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.home.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.personal.home.body.paragraph")));

                    fillRecordedBounds(body);
                }
            }
        }

        removeImages(page, recordedBounds);

        return page;
    }

    /**
     * Like createServices, rewrites the body and merges the three bullets under it, shifted by the
     * body's height change, but removes paragraph1 instead of rewriting it.
     */
    private Page createPersonalAboutMe(Page page) {
        page.setTitle(Util.msg("template.variant.personal.aboutme.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.personal.aboutme.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.personal.aboutme.title"));

        remove(findText(page, Util.msg("template.default.title2")));
        remove(findText(page, Util.msg("template.default.paragraph2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.aboutme.body.all")));
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.aboutme.body.paragraph")));
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.aboutme.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.personal.aboutme.body.paragraph")));
                }
            }

            replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.personal.aboutme.body.title"));
        }

        int delta = 0;

        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }

        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            bullet1.setText(preprocess(Util.msg("template.variant.personal.aboutme.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth()+100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);

            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.personal.aboutme.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);

                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" + preprocess(Util.msg("template.variant.personal.aboutme.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }

            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }

            shrink(bullet1);
        }

        remove(findText(page, Util.msg("template.default.paragraph1")));

        return page;
    }

    /**
     * Clears the bullets, paragraphs and body title, puts the photos body text into whichever body
     * form exists, then lays out six sample pictures from the active site in a two-column,
     * three-row grid with centred captions, starting at the top-left of the recorded area.
     */
    private Page createPersonalPhotos(Page page) {
        page.setTitle(Util.msg("template.variant.personal.photos.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.personal.photos.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.personal.photos.title"));

        remove(findText(page, Util.msg("template.default.title2")));

        recordedBounds = null;

        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        remove(findText(page, Util.msg("template.default.body.title")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.photos.body.all")));

            shrink(body);
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.photos.body.all")));

                shrink(body);
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.photos.body.all")));

                    shrink(body);
                }
            }
        }

        // Rectangle.union returns a new rectangle, so recordedBounds keeps only the removed
        // elements' area and still gives the grid origin; it must be non-null here.
        Rectangle totalBounds = recordedBounds;

        if (body != null) {
            totalBounds = totalBounds.union(body.getBounds());
        }

        removeImages(page, totalBounds);

        // The sample assets come from the site currently active in the application frame and are
        // cast to ImageAsset.
        Site site = ApplicationFrame.getInstance().getActiveSite();

        try {
            int xSpacing = 30;
            int ySpacing = 70;
            int y = recordedBounds.y;

            ImageAsset sample1 = (ImageAsset) site.getAsset(Util.msg("template.variant.personal.photos.sample1"));
            Dimension size1 = sample1.getImageSize();

            // Each sample is scaled to a thumbnail that fits within 200 by 200.
            size1 = Util.computeThumbnailSize(size1.width, size1.height, 200, 200);

            // The columns share one width, the widest of all six thumbnails; each row's height is
            // the taller of its two thumbnails.
            int maxWidth = size1.width;
            int maxHeight1 = size1.height;

            ImageAsset sample2 = (ImageAsset) site.getAsset(Util.msg("template.variant.personal.photos.sample2"));
            Dimension size2 = sample2.getImageSize();

            size2 = Util.computeThumbnailSize(size2.width, size2.height, 200, 200);

            maxWidth = Math.max(size2.width, maxWidth);
            maxHeight1 = Math.max(size2.height, maxHeight1);

            ImageAsset sample3 = (ImageAsset) site.getAsset(Util.msg("template.variant.personal.photos.sample3"));
            Dimension size3 = sample3.getImageSize();

            size3 = Util.computeThumbnailSize(size3.width, size3.height, 200, 200);

            maxWidth = Math.max(size3.width, maxWidth);
            int maxHeight2 = size3.height;

            ImageAsset sample4 = (ImageAsset) site.getAsset(Util.msg("template.variant.personal.photos.sample4"));
            Dimension size4 = sample4.getImageSize();

            size4 = Util.computeThumbnailSize(size4.width, size4.height, 200, 200);

            maxWidth = Math.max(size4.width, maxWidth);
            maxHeight2 = Math.max(size4.height, maxHeight2);

            ImageAsset sample5 = (ImageAsset) site.getAsset(Util.msg("template.variant.personal.photos.sample5"));
            Dimension size5 = sample5.getImageSize();

            size5 = Util.computeThumbnailSize(size5.width, size5.height, 200, 200);

            maxWidth = Math.max(size5.width, maxWidth);
            int maxHeight3 = size5.height;

            ImageAsset sample6 = (ImageAsset) site.getAsset(Util.msg("template.variant.personal.photos.sample6"));
            Dimension size6 = sample6.getImageSize();

            size6 = Util.computeThumbnailSize(size6.width, size6.height, 200, 200);

            maxWidth = Math.max(size6.width, maxWidth);
            maxHeight3 = Math.max(size6.height, maxHeight3);

            // Adds 40 pixels to the column width. With a widest thumbnail of 200 the column is
            // 240, a 160-wide picture is centred at x + 40, and the second column starts at x +
            // 270 after the 30-pixel gap.
            maxWidth += 40;

            PictureElement picture1 = new PictureElement();
            picture1.setImageAsset(sample1,false);
            // Each picture links to its own asset's HREF.
            picture1.setLink(new Link(sample1.getHREF()));
            picture1.setElementLocation(recordedBounds.x + (maxWidth - size1.width)/2, y);
            picture1.setElementSize(size1);
            page.add(picture1);

            TextElement caption1 = new TextElement(preprocess(Util.msg("template.variant.personal.photos.sample1.caption")));
            // The caption starts at the column width so shrink, which can only narrow, keeps it
            // within the column; it is then centred under the row's tallest picture with 10 pixels
            // of space.
            caption1.setElementSize(maxWidth, 10);
            page.add(caption1);
            shrink(caption1);
            caption1.setElementLocation(recordedBounds.x + (maxWidth - caption1.getWidth())/2, y + maxHeight1 + 10);

            PictureElement picture2 = new PictureElement();
            picture2.setImageAsset(sample2,false);
            picture2.setLink(new Link(sample2.getHREF()));
            picture2.setElementLocation(recordedBounds.x + xSpacing + maxWidth + (maxWidth - size2.width)/2, y);
            picture2.setElementSize(size2);
            page.add(picture2);

            TextElement caption2 = new TextElement(preprocess(Util.msg("template.variant.personal.photos.sample2.caption")));
            caption2.setElementSize(maxWidth, 10);
            page.add(caption2);
            shrink(caption2);
            caption2.setElementLocation(recordedBounds.x + xSpacing + maxWidth + (maxWidth - caption2.getWidth())/2, y + maxHeight1 + 10);

            // The next row starts 70 pixels below the tallest picture of this row.
            y += ySpacing + maxHeight1;

            PictureElement picture3 = new PictureElement();
            picture3.setImageAsset(sample3,false);
            picture3.setLink(new Link(sample3.getHREF()));
            picture3.setElementLocation(recordedBounds.x + (maxWidth - size3.width)/2, y);
            picture3.setElementSize(size3);
            page.add(picture3);

            TextElement caption3 = new TextElement(preprocess(Util.msg("template.variant.personal.photos.sample3.caption")));
            caption3.setElementSize(maxWidth, 10);
            page.add(caption3);
            shrink(caption3);
            caption3.setElementLocation(recordedBounds.x + (maxWidth - caption3.getWidth())/2, y + maxHeight2 + 10);

            PictureElement picture4 = new PictureElement();
            picture4.setImageAsset(sample4,false);
            picture4.setLink(new Link(sample4.getHREF()));
            picture4.setElementLocation(recordedBounds.x + xSpacing + maxWidth + (maxWidth - size4.width)/2, y);
            picture4.setElementSize(size4);
            page.add(picture4);

            TextElement caption4 = new TextElement(preprocess(Util.msg("template.variant.personal.photos.sample4.caption")));
            caption4.setElementSize(maxWidth, 10);
            page.add(caption4);
            shrink(caption4);
            caption4.setElementLocation(recordedBounds.x + xSpacing + maxWidth + (maxWidth - caption4.getWidth())/2, y + maxHeight2 + 10);

            y += ySpacing + maxHeight2;

            PictureElement picture5 = new PictureElement();
            picture5.setImageAsset(sample5,false);
            picture5.setLink(new Link(sample5.getHREF()));
            picture5.setElementLocation(recordedBounds.x + (maxWidth - size5.width)/2, y);
            picture5.setElementSize(size5);
            page.add(picture5);

            TextElement caption5 = new TextElement(preprocess(Util.msg("template.variant.personal.photos.sample5.caption")));
            caption5.setElementSize(maxWidth, 10);
            page.add(caption5);
            shrink(caption5);
            caption5.setElementLocation(recordedBounds.x + (maxWidth - caption5.getWidth())/2, y + maxHeight3 + 10);

            PictureElement picture6 = new PictureElement();
            picture6.setImageAsset(sample6,false);
            picture6.setLink(new Link(sample6.getHREF()));
            picture6.setElementLocation(recordedBounds.x + xSpacing + maxWidth + (maxWidth - size6.width)/2, y);
            picture6.setElementSize(size6);
            page.add(picture6);

            TextElement caption6 = new TextElement(preprocess(Util.msg("template.variant.personal.photos.sample6.caption")));
            caption6.setElementSize(maxWidth, 10);
            page.add(caption6);
            shrink(caption6);
            caption6.setElementLocation(recordedBounds.x + xSpacing + maxWidth + (maxWidth - caption6.getWidth())/2, y + maxHeight3 + 10);
        } catch (IOException e) {
            // A failed read stops the grid at that point and reports the exception; elements
            // already added stay on the page.
            Util.reportException(e);
        }

        return page;
    }

    /**
     * Like createContactUs, but clears pictures in the removed area before building the form,
     * skips the text colour check, and limits the covered-element sweep to the union of the name
     * label and reset button.
     */
    private Page createPersonalContactMe(Page page) {
        page.setTitle(Util.msg("template.variant.personal.contactme.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.title"), Util.msg("template.variant.personal.contactme.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"), Util.msg("template.variant.personal.contactme.title"));

        remove(findText(page, Util.msg("template.default.title2")));

        recordedBounds = null;

        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        TextElement body = findText(page, Util.msg("template.default.body.all"));

        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.contactme.body.all")));

            shrink(body);
        } else {
            remove(findText(page, Util.msg("template.default.body.bullet")));

            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") + Util.msg("template.default.body.bullet"));
            }

            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.contactme.body.paragraph")));

                shrink(body);
            } else {
                body = findText(page, Util.msg("template.default.body.title") + Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.contactme.body.title")) + "<br><br>" +
                                 preprocess(Util.msg("template.variant.personal.contactme.body.paragraph")));

                    shrink(body);
                }
            }

            replaceTextOneLine(page, Util.msg("template.default.body.title"), Util.msg("template.variant.personal.contactme.body.title"));
        }

        if (body != null) {
            // Requires at least one bullet or paragraph to have been recorded; the body's area is
            // added so the picture sweep just below covers it too.
            recordedBounds.add(body.getElementBounds());
        }

        removeImages(page, recordedBounds);

        TextElement name = new TextElement(preprocess(Util.msg("template.variant.personal.contactme.form.name")));
        page.add(name,0);
        if (body != null) {
            name.setLocation(body.getX(), body.getY() + body.getHeight() + 16);
        }
        shrink(name);

        // From here recordedBounds restarts at the name label; the fields and buttons are not
        // recorded one by one.
        recordedBounds = name.getElementBounds();

        TextElement email = new TextElement(preprocess(Util.msg("template.variant.personal.contactme.form.email")));
        page.add(email,0);
        email.setLocation(name.getX(), name.getY() + name.getHeight() + 16);
        shrink(email);

        TextElement phone = new TextElement(preprocess(Util.msg("template.variant.personal.contactme.form.phone")));
        page.add(phone,0);
        phone.setLocation(email.getX(), email.getY() + email.getHeight() + 16);
        shrink(phone);

        TextElement comments = new TextElement(preprocess(Util.msg("template.variant.personal.contactme.form.comments")));
        page.add(comments,0);
        comments.setLocation(phone.getX(), phone.getY() + phone.getHeight() + 16);
        shrink(comments);

        // The labels share the widest label's width, so each field placed 12 pixels to the right
        // starts in one column.
        matchWidths(new Element[] {name, email, phone, comments});

        TextFieldElement nameField = new TextFieldElement();
        nameField.setName(Util.msg("template.variant.personal.contactme.form.name.name"));
        nameField.setColumnCount(25);
        page.add(nameField,0);
        nameField.setLocation(name.getX() + name.getWidth() + 12, name.getY() - 3);

        TextFieldElement emailField = new TextFieldElement();
        emailField.setName(Util.msg("template.variant.personal.contactme.form.email.name"));
        emailField.setColumnCount(25);
        page.add(emailField,0);
        emailField.setLocation(email.getX() + email.getWidth() + 12, email.getY() - 3);

        TextFieldElement phoneField = new TextFieldElement();
        phoneField.setName(Util.msg("template.variant.personal.contactme.form.phone.name"));
        phoneField.setColumnCount(25);
        page.add(phoneField,0);
        phoneField.setLocation(phone.getX() + phone.getWidth() + 12, phone.getY() - 3);

        TextAreaElement commentsField = new TextAreaElement();
        commentsField.setName(Util.msg("template.variant.personal.contactme.form.comments.name"));
        commentsField.setColumnCount(25);
        page.add(commentsField,0);
        commentsField.setLocation(comments.getX() + comments.getWidth() + 12, comments.getY() - 3);

        SubmitButtonElement submit = new SubmitButtonElement();
        page.add(submit,0);
        submit.setLocation(commentsField.getX(), commentsField.getY() + commentsField.getHeight() + 16);

        ResetButtonElement reset = new ResetButtonElement();
        page.add(reset,0);
        reset.setLocation(submit.getX() + submit.getWidth() + 16, submit.getY());
        // The sweep area spans from the name label to the reset button, which together cover the
        // whole form block.
        recordedBounds.add(reset.getElementBounds());

        removeOverlappedElements(page, recordedBounds);

        return page;
    }

    /**
     * Walks the container tree depth first and shrinks each text element without a publish
     * background colour. Text with a background colour keeps its size, and text elements are not
     * searched for nested components.
     */
    private void shrinkAll(Container container) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof TextElement && ((TextElement)c).getPublishBackgroundColor() == null) {
                shrink((TextElement)c);
            } else if (c instanceof Container) {
                shrinkAll((Container)c);
            }
        }
    }

    /**
     * Creates dummy peers for the page, shrinks its text for most variants, runs the builder for
     * the variant, and removes the peers in finally, so they are gone whether the builder returns
     * or throws.
     */
    private Page doCreateVariant(Page page, int variant) {
        Util.createDummyPeers(page);

        // the default and home variants keep their text sizes
        if (variant != TemplateFactory.VARIANT_DEFAULT &&
            variant != TemplateFactory.VARIANT_HOME) {
            // shrinkAll runs before the builder, so placeholder texts are already narrowed when
            // findText locates them and when their bounds are recorded.
            shrinkAll(page);
        }

        try {
            switch (variant) {
                // These variants return the page as it was, apart from the text shrinking above
                // for VARIANT_VERTICAL_BLANK and VARIANT_VERTICAL_HOME.
                case TemplateFactory.VARIANT_DEFAULT:
                case TemplateFactory.VARIANT_VERTICAL_BLANK:
                case TemplateFactory.VARIANT_VERTICAL_HOME:
                    return page;
                case TemplateFactory.VARIANT_HOME:
                    return createHome(page);
                case TemplateFactory.VARIANT_BLANK:
                    return createBlank(page);
                case TemplateFactory.VARIANT_SERVICES:
                    return createServices(page);
                case TemplateFactory.VARIANT_ABOUT_US:
                    return createAboutUs(page);
                case TemplateFactory.VARIANT_CONTACT_US:
                    return createContactUs(page);
                case TemplateFactory.VARIANT_PRODUCT_WIZARD:
                    return createProductWizard(page);
                case TemplateFactory.VARIANT_HOTJOBS_HOME:
                    return createHotJobsHome(page);
                case TemplateFactory.VARIANT_HOTJOBS_SERVICES:
                    return createHotJobsServices(page);
                case TemplateFactory.VARIANT_PERSONAL_HOME:
                    return createPersonalHome(page);
                case TemplateFactory.VARIANT_PERSONAL_ABOUT_ME:
                    return createPersonalAboutMe(page);
                case TemplateFactory.VARIANT_PERSONAL_PHOTOS:
                    return createPersonalPhotos(page);
                case TemplateFactory.VARIANT_PERSONAL_CONTACT_ME:
                    return createPersonalContactMe(page);
                // Variants with no case here, such as 6 and 8, throw.
                default:
                    // An unknown variant number is rejected; the finally block still removes the
                    // dummy peers.
                    throw new IllegalArgumentException("unsupported variant: " + variant);
            }
        } finally {
            Util.removeDummyPeers(page);
        }
    }

}
