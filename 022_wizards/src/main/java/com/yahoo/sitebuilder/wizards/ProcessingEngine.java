package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Imports a template HTML page, fills its elements with values
 * from the wizard properties and adds the result to the application.
 */
class ProcessingEngine {

    /**
     * Refrence to the template key
     */
    private String templateKey;
    /**
     * The properties used for processing
     */
    private Properties properties;
    /**
     * The page to process.
     */
    private Page page;
    /**
     * If true, the keepAll flag causes the processing to
     * ignore "kill" (delete) directives.
     */
    private boolean keepAll;
    /**
     * The client property used to denote that an element
     * should be supressed.
     */
    final static String DELETABLE = "deletable";
    /**
     * The client property used to denote that an element
     * should be processed as a template.
     */
    final static String TEMPLATE = "template";
    /**
     * The client property used to hold the pre processing
     * width of the element.
     */
    final static String WIDTH = "width";
    /**
     * The client property used to hold the pre processing
     * height of the element.
     */
    final static String HEIGHT = "height";
    /**
     * The client property used to hold the pre processing
     * x location of the element.
     */
    final static String X = "x";
    /**
     * The client property used to hold the pre processing
     * y location of the element.
     */
    final static String Y = "y";

    /**
     * The parent component to use for displaying dialogs.
     */
    private Component dialogParent =  Util.getActiveWindow();

    /**
     * Create a ProcessingEngine instance.
     * @param templateKey The key for the custom templates
     * @param wizardPropertiesURL Location of the wizard
     * property file, or null.
     * @param properties The properties used for processing
     * and recovered during the wizard.
     * @throws IOException Throws an IOException if there is a
     * problem reading the properties file.
     */
    public ProcessingEngine ( String templateKey,
                              URL wizardPropertiesURL,
                              Properties properties )
    throws IOException {
        this(templateKey, wizardPropertiesURL, properties, false);
    }

    /**
     * Create a ProcessingEngine instance.
     * @param templateKey The key for the custom templates
     * @param wizardPropertiesURL Location of the wizard
     * property file, or null.
     * @param properties The properties used for processing
     * and recovered during the wizard.
     * @param keepAll Flag which causes all deletable/template
     * constraints to be ignored.
     * @throws IOException Throws an IOException if there is a
     * problem reading the properties file.
     */
    public ProcessingEngine ( String templateKey,
                              URL wizardPropertiesURL,
                              Properties properties,
                              boolean keepAll )
    throws IOException {
        Properties wizardProperties = new Properties();
        if (wizardPropertiesURL != null) {
            InputStream in = wizardPropertiesURL.openConnection().getInputStream();
            try {
                wizardProperties.load(in);
            } finally {
                in.close();
            }
        }
        // Wizard file values go in first so that the caller's properties override any key that
        // appears in both.
        this.properties = new Properties();
        this.properties.putAll(wizardProperties);
        this.properties.putAll(properties);
        this.templateKey = templateKey;
        this.keepAll = keepAll;
    }

    /**
     * Import the HTML, process its elements and add the
     * resulting page to the application.
     * @param html The HTML to process.
     * @throws IOException If there is an IO problem processing the HTML.
     */
    public void publish(URL html) throws IOException {
        try {
            page = Importer.process(ImportContext.createLocalContext(),
                                    "",
                                    new InputStreamReader(html.openConnection()
                                                          .getInputStream()),
                                    ApplicationFrame.getInstance()
                                    .getActiveSite()
                                    .getLocalPath()
                                    .toURL(),
                                    true,
                                    false,
                                    false,
                                    dialogParent);
        } catch (IOException ex) {
            // A failed import is reported and the page is not added.
            Util.reportException(ex);
            return;
        }
        Util.createDummyPeers(page);
        Element[] elements = page.getElements();
        processListOfElements(elements);
        removeClientProperties(page);
        // Flattening and adding the page run later on the event thread, after all processing and
        // property cleanup have finished.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                page.flatten();
                page.setModified(true);
                ApplicationFrame.getInstance().addPage(page);
            }
        });
    }

    /**
     * Process the Element e. This is the component of the engine that
     * determines which of the process___Element methods that the Element
     * passed should go to.
     * @param e The Element to process.
     * @return True if the Element was processed as a template.
     */
    public boolean processElement(Element e) {
        // Elements of other types, and backgrounds, report true.
        boolean keep = true;
        if (e instanceof TextElement) {
            keep = processTextElement((TextElement) e);
        } else if (e instanceof PictureElement) {
            keep = processPictureElement((PictureElement) e);
        } else if (e instanceof BackgroundElement) {
            processBackgroundElement((BackgroundElement) e);
        } else if (e instanceof AddOnElement) {
            keep = processAddOnElement((AddOnElement) e);
        } else if (e instanceof GroupElement) {
            keep = processGroupElement((GroupElement) e);
        }
        return keep;
    }

    private boolean processListOfElements(Element[] elements) {
        // Sorts bottom-most first (descending y), ties by ascending x. Iterating the array
        // backwards therefore handles elements from the top of the page down, so every element at
        // a higher index lies above or level with the current one and has already been processed.
        Arrays.sort( elements, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                Element e1 = (Element) obj1;
                Element e2 = (Element) obj2;
                if (e1.getY() > e2.getY()) {
                    return -1;
                } else if (e1.getY() == e2.getY()) {
                    if (e1.getX() < e2.getX()) {
                        return -1;
                    } else if (e1.getX() > e2.getX()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 1;
                }
            }
        });
        // Detects a row. Each later element's rectangle is moved to the first element's x, so only
        // vertical overlap counts. Once any element overlaps the bottom-most one vertically, the
        // list is treated as a row and no vertical reflow is done.
        boolean isRow = false;
        int xcoord = 0;
        Rectangle firstRect = null;
        for (int i = 0; i < elements.length; i++) {
            if (isRow) {
                break;
            }
            Element e = elements[i];
            Rectangle bounds = e.getBounds();
            if (i == 0) {
                firstRect = bounds;
                xcoord = bounds.x;
            } else {
                bounds.x = xcoord;
                isRow = firstRect.intersects(bounds);
            }
        }
        Vector keptElements = new Vector();
        for (int n = elements.length - 1; n >= 0; n--) {
        }
        for (int n = elements.length - 1; n >= 0; n--) {
            Element e = elements[n];
            Rectangle oldBounds = e.getBounds();
            // Must run before the checks below. It sets DELETABLE and the pre-processing X, Y,
            // WIDTH and HEIGHT that the reflow reads from every element at index n or above.
            processElement(e);
            boolean removeElement =
                e.getClientProperty(DELETABLE) != null
                && (Boolean) e.getClientProperty(DELETABLE) && !keepAll;
            int wsH = 0;
            if (!keepAll) {
                if (!isRow) {
                    if (!removeElement) {
                        // Scans upward from e for the nearest element that is kept and not a page
                        // effect, and whose original horizontal extent overlaps e's. Only that
                        // element decides e's new position.
                        for (int i = n + 1; i < elements.length; i++) {
                            // find the next Element.
                            if (elements[i].isPageEffect()) {
                                continue;
                            }
                            Rectangle bounds = elements[i].getBounds();
                            bounds.width = ((Integer) elements[i]
                                            .getClientProperty(WIDTH))
                                            .intValue();
                            bounds.height = ((Integer) elements[i]
                                            .getClientProperty(HEIGHT))
                                            .intValue();
                            bounds.x = ((Integer) elements[i]
                                        .getClientProperty(X))
                                        .intValue();
                            bounds.y = ((Integer) elements[i]
                                        .getClientProperty(Y))
                                        .intValue();
                            boolean removed =
                                elements[i].getClientProperty(DELETABLE) != null
                                && (Boolean) elements[i].
                                getClientProperty(DELETABLE) && !keepAll;
                            if (removed) {
                                continue;
                            }
                            // e's original x and size, placed at the candidate's original y, so
                            // the intersection below tests horizontal overlap only.
                            Rectangle newBounds = new Rectangle(
                                oldBounds.x, bounds.y,
                                oldBounds.width, oldBounds.height);
                            if (bounds.intersects(newBounds)) {
                                int dH = 0;
                                // now check for y intersections of other
                                // underlying elements
                                // (which could have caused a change).
                                Element dHObject = null;
                                Rectangle currentBounds = new Rectangle();
                                for (int j = i - 1; j >= n; j--) {
                                    if (elements[j].isPageEffect()) {
                                        continue;
                                    }
                                    currentBounds.width = ((Integer) elements[j]
                                        .getClientProperty(WIDTH)).intValue();
                                    currentBounds.height = ((Integer) elements[j]
                                        .getClientProperty(HEIGHT)).intValue();
                                    currentBounds.x = ((Integer) elements[j]
                                        .getClientProperty(X)).intValue();
                                    currentBounds.y = ((Integer) elements[j]
                                        .getClientProperty(Y)).intValue();
                                    Rectangle temp = new Rectangle(
                                        bounds.x, currentBounds.y,
                                        currentBounds.width,
                                        currentBounds.height);
                                    temp = new Rectangle(
                                        currentBounds.x, bounds.y,
                                        currentBounds.width,
                                        currentBounds.height);
                                    // The first element between the candidate and e whose
                                    // horizontal extent overlaps the candidate's sets dH. dH is
                                    // that element's original gap below the candidate's original
                                    // bottom. Example: candidate at y=100 with height 50 and the
                                    // overlapping element at y=170 give dH=20.
                                    if (bounds.intersects(temp)) {
                                        dH = currentBounds.y -
                                            (bounds.y + bounds.height);
                                        dHObject = elements[j];
                                        break;
                                    }
                                }
                                if (dHObject != null) {
                                    Rectangle temp = new Rectangle(
                                        oldBounds.x, currentBounds.y,
                                        currentBounds.width,
                                        currentBounds.height);
                                    // If the element that set dH, moved to e's x, overlaps e's own
                                    // original bounds, the gap is measured from e's original top
                                    // instead.
                                    if (temp.intersects(oldBounds)) {
                                        dH = oldBounds.y -
                                            (bounds.y + bounds.height);
                                    }
                                }
                                // e is placed under the candidate's current bottom plus the
                                // preserved gap, at its original x. Example: a candidate now at
                                // y=100 with height 80 and dH=20 puts e at y=200.
                                e.setElementLocation(
                                    oldBounds.x,
                                    elements[i].getY() +
                                    (elements[i].getBounds().height) + dH);
                                break;
                            }
                        }
                    }
                } else {
                    int dH = (int) e.getBounds().height - oldBounds.height;
                }
            }
            // With keepAll set, removeElement is always false, so nothing is removed and no reflow
            // happens.
            if (removeElement) {
                e.getParent().remove(e);
            } else {
                keptElements.add(e);
            }
        }
        // now check to see if we should keep the whole group
        boolean keep = false;
        boolean alltemplate = true;
        // The group survives only if some element has TEMPLATE false and DELETABLE false, meaning
        // a value that is kept and did not come from a template or default key. Elements with no
        // TEMPLATE property are ignored here.
        for (int i = 0; i < elements.length; i++) {
            Boolean template = (Boolean) elements[i].getClientProperty(TEMPLATE);
            Boolean deletable = (Boolean) elements[i].getClientProperty(
                    DELETABLE);
            if (template != null && (template.booleanValue() == false)) {
                alltemplate = false;
                if (deletable != null && deletable.booleanValue() == false) {
                    keep = true;
                    break;
                }
            }
        }
        return keep;
    }

    /**
     * Process the Element e under the assumption that it is a group element.
     * @param group The group element to process.
     * @return True if the GroupElement was processed as a template.
     */
    public boolean processGroupElement(GroupElement group) {
        boolean keep = false;
        Element[] elements = group.getElements();
        keep = processListOfElements(elements);
        Rectangle bounds = group.getBounds();
        // Records the group's geometry before recomputeBounds, so the enclosing list's reflow
        // compares against the pre-processing layout.
        group.putClientProperty(WIDTH, new Integer(bounds.width));
        group.putClientProperty(HEIGHT, new Integer(bounds.height));
        group.putClientProperty(X, new Integer(bounds.x));
        group.putClientProperty(Y, new Integer(bounds.y));
        group.recomputeBounds();
        // A group with no kept non-template child is marked deletable. The return is true when it
        // was treated as a template.
        group.putClientProperty(DELETABLE, new Boolean(!keep));
        group.putClientProperty(TEMPLATE, new Boolean(!keep));
        return !keep;
    }

    /**
     * Process the Element e under the assumption that it is a text element.
     * @param e The text elemnt to process.
     * @return True if the TextElement was processed as a template.
     */
    public boolean processTextElement(final TextElement e) {
        String elementName = e.getName();
        Rectangle bounds = e.getBounds();
        e.putClientProperty(WIDTH, new Integer(bounds.width));
        e.putClientProperty(HEIGHT, new Integer(bounds.height));
        e.putClientProperty(X, new Integer(bounds.x));
        e.putClientProperty(Y, new Integer(bounds.y));
        // Unnamed text gets only geometry properties. With DELETABLE unset it is never removed,
        // and with TEMPLATE unset it is ignored by the group check.
        if (elementName == null || elementName.equals("")) {
            return true;
        }
        TemplateObject temp = getPropertyValue(elementName);
        String value = null;
        // A non-String value is treated as absent, and an empty value marks the element for
        // removal unless a link keeps it.
        if ( temp.obj instanceof String ) {
            value = (String) temp.obj;
        }
        boolean shouldkeep = false;
        boolean templateDefault = temp.templateDefault;
        if (value == null || value.equals("")) {
            shouldkeep = false;
        } else {
            shouldkeep = true;
        }
        StyledDocument document = e.getDocument();
        javax.swing.text.Element element = document.getCharacterElement(0);
        AttributeSet attributeSet = element.getAttributes();
        SimpleAttributeSet current = new SimpleAttributeSet();
        if (shouldkeep) {
            // Copies the first character's attributes so the replacement text keeps the styling of
            // the first run.
            Enumeration en = attributeSet.getAttributeNames();
            while (en.hasMoreElements()) {
                Object name = en.nextElement();
                current.addAttribute(name, attributeSet.getAttribute(name));
            }
            final String finalValue = value;
            // The text is changed on the event thread, and this waits so that later reads see the
            // new text.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    e.setText(finalValue);
                }
            });
            String colorvalue =
                (String) getPropertyValue (elementName + ".fgcolor").obj;
            if (colorvalue != null) {
                // The colour is a hex RGB string, e.g. "FF0000" for red. A value that is not hex
                // throws NumberFormatException, which is not caught here.
                int color = Integer.parseInt(colorvalue,16);
                current.addAttribute(
                    StyleConstants.Foreground, new Color(color));
            }
            if (elementName.equals("page_title.text")) {
                page.setTitle(value);
            }
        }
        // The link key is the name up to the first ".text" plus ".link", e.g. "header.text" gives
        // "header.link".
        if (elementName.indexOf(".text") != -1) {
            temp = getPropertyValue(
                elementName.substring(0, elementName.indexOf(".text")) + ".link"
            );
            if (temp.obj instanceof String && !temp.obj.equals("")) {
                current.addAttribute("TextElement.linkURL",
                                     new StaticHREF((String) temp.obj));
                shouldkeep = true;
                // A link keeps the element even when the text value is empty. An empty (not null)
                // value is then replaced by the link URL itself.
                if (value != null && value.equals("")) {
                    value = (String) temp.obj;
                    final String finalValue = value;
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            e.setText(finalValue);
                        }
                    });
                }
            } else {
                // With no link, a ".link.delete" key of any value forces removal. Otherwise
                // shouldkeep is left unchanged.
                temp = getPropertyValue(
                    elementName.substring(0, elementName.indexOf(".text")) +
                    ".link" + ".delete");
                if (temp.obj == null) {
                    shouldkeep = false | shouldkeep;
                    current.removeAttribute("TextElement.linkURL");
                } else {
                    shouldkeep = false;
                }
            }
        }
        // Attributes are applied over the new text's length. When the value is null, nothing is
        // applied, including a link.
        if (value != null) {
            document.setCharacterAttributes(0, value.length(), current, false);
        }
        e.putClientProperty(DELETABLE, new Boolean(!shouldkeep));
        e.putClientProperty(TEMPLATE, new Boolean(templateDefault));
        // Recomputes the height for the current width after the text change. This new height is
        // what the reflow uses to place elements below.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                e.setElementSize
                    (e.getBounds().width, e.getElementHeightForWidth(e.getBounds().width));
            }
        });
        return templateDefault;
    }

    /**
     * Process the Element e under the assumption that it is a picture element.
     * @param e The picture element to process.
     * @return True if the PictureElement was processed as a template.
     */
    public boolean processPictureElement(PictureElement e) {
        String elementName = e.getName();
        Rectangle bounds = e.getBounds();
        e.putClientProperty(WIDTH, new Integer(bounds.width));
        e.putClientProperty(HEIGHT, new Integer(bounds.height));
        e.putClientProperty(X, new Integer(bounds.x));
        e.putClientProperty(Y, new Integer(bounds.y));
        if (elementName != null && ! elementName.equals("")) {
            TemplateObject tempObj = getPropertyValue(elementName);
            String value = (String) tempObj.obj;
            if (value != null && !value.equals("")) {
                // The site's local path and the value are joined with no separator added.
                ImageAsset asset =
                    ApplicationFrame.getInstance().getActiveSite()
                    .importImageAsset(
                        new File(
                            ApplicationFrame.getInstance()
                            .getActiveSite().getLocalPath() + value
                        ), dialogParent);
                int width = bounds.width;
                int height = bounds.height;
                boolean recalculateImageSize = false;
                try {
                    String widthSetting =
                        (String) getPropertyValue(
                            elementName + ".width").obj;
                    String heightSetting =
                        (String) getPropertyValue(
                            elementName + ".height").obj;
                    // "_default" for either dimension keeps the image's natural size. Otherwise
                    // both must parse as integers. A null or non-numeric setting throws
                    // NumberFormatException, handled below.
                    if((widthSetting != null
                        && widthSetting.equals("_default"))
                        || (heightSetting != null
                           && heightSetting.equals("_default"))) {
                        // if width or height is "_default", use default size
                        e.setImageAsset(asset, false);
                    } else {
                        // resize image according to specified size
                        width = Integer.parseInt(widthSetting);
                        height = Integer.parseInt(heightSetting);

                        e.setImageAsset(asset, false);
                        recalculateImageSize = true;
                    }
                } catch (NumberFormatException ex) {
                    // Values from template or default keys keep their natural size. A
                    // wizard-supplied image is fitted into the original box, or into the parsed
                    // width if only that one parsed.
                    if (tempObj.templateDefault) {
                        // use default image.
                        e.setImageAsset(asset, false);
                    } else {
                        e.setImageAsset(asset, false);
                        recalculateImageSize = true;
                    }
                }
                if(recalculateImageSize) {
                    try {
                        int picWidth = asset.getImage().getWidth(null);
                        int picHeight = asset.getImage().getHeight(null);

                        Dimension newElemDim = computeImageSize(width, height,
                                                picWidth, picHeight);

                        int newWidth = newElemDim.width;
                        int newHeight = newElemDim.height;

                        e.setElementSize(newWidth, newHeight);

                        // Centres horizontally only. Example: a box 200 wide and an image 120 wide
                        // shift the element right by 40. The y position is unchanged.
                        int XDelta = 0;
                        if(newWidth < bounds.width) {
                            XDelta = (bounds.width - newWidth)/2;
                        }

                        if (XDelta > 0) {
                            e.setElementLocation(bounds.x + XDelta, bounds.y);
                        }
                    } catch (java.io.IOException ex) {
                    }
                }

                e.putClientProperty(DELETABLE, Boolean.FALSE);
            } else {
                e.putClientProperty(DELETABLE, Boolean.TRUE);
            }
            e.putClientProperty(TEMPLATE, new Boolean(tempObj.templateDefault));
            return tempObj.templateDefault;
        } else {
            // Unnamed pictures are never removed and count as template content.
            e.putClientProperty(DELETABLE, new Boolean(false));
            e.putClientProperty(TEMPLATE, new Boolean(true));
            return true;
        }
    }

    /**
     * Process the Element e under the assumption that it is an AddOn element.
     * @param e The AddOn element to process.
     * @return True if the AddOnElement was processed as a template.
     */
    public boolean processAddOnElement(AddOnElement e) {
        String elementName = e.getName();
        Rectangle bounds = e.getBounds();
        e.putClientProperty(WIDTH, new Integer(bounds.width));
        e.putClientProperty(HEIGHT, new Integer(bounds.height));
        e.putClientProperty(X, new Integer(bounds.x));
        e.putClientProperty(Y, new Integer(bounds.y));
        if ( elementName != null &&! elementName.equals("") ) {
            TemplateObject temp = getPropertyValue(elementName);
            TemplateObject keep = getPropertyValue(elementName + ".keep");
            boolean shouldkeep = false;
            // ".keep" equal to "yes" forces the element to be kept. Any other non-null ".keep"
            // skips the copy below, so the element is marked deletable.
            if (keep.obj != null && keep.obj.toString().equals("yes")) {
                shouldkeep = true;
            }
            String value = null;
            if (temp.obj instanceof String) {
                value = (String) temp.obj;
            }
            if (keep.obj == null || keep.obj.toString().equals("yes")) {
                PropertySet propertySet = e.getAddOnPropertySet();
                Enumeration en = properties.keys();
                while (en.hasMoreElements()) {
                    String obj = (String)en.nextElement();
                    if (obj.startsWith(elementName) && obj.length() > elementName.length()) {
                        // The item name drops the element name plus one separator character, e.g.
                        // "poll.question" gives "question". Only items the add-on already defines
                        // are set, and any non-empty value keeps the element.
                        String itemName = obj.substring(elementName.length() + 1);
                        if (propertySet.getProperty(itemName) != null) {
                            temp = getPropertyValue(obj);
                            if (temp.obj != null && temp.obj.toString().length() > 0) {
                                shouldkeep = true;
                                propertySet.setProperty(itemName, temp.obj.toString());
                            }
                        }
                    }
                }
            }
            e.putClientProperty(DELETABLE, new Boolean(!shouldkeep));
            e.putClientProperty(TEMPLATE, new Boolean(!shouldkeep));
            return shouldkeep;
        }
        // Unnamed add-ons get only geometry properties and are never removed.
        return true;
    }

    /**
     * Process the Element e under the assumption that it is a Background element.
     * @param e The Background element to process.
     */
    public void processBackgroundElement(BackgroundElement e) {
        String value = (String) getPropertyValue ("background").obj;
        if (value != null && !value.equals("")) {
            // "0x" marks a hex colour, e.g. "0x336699". Any other value is an image path under the
            // site's local path.
            if (value.startsWith("0x")) {
                e.setColor(
                    new Color(
                        Integer.parseInt (
                            value.substring(2), 16)));
            } else {
                ImageAsset asset;
                    asset = ApplicationFrame.getInstance().getActiveSite().importImageAsset(
                                    new File (ApplicationFrame.getInstance().getActiveSite().getLocalPath() + value), dialogParent);
                e.setImageAsset(asset);
            }
            e.putClientProperty(DELETABLE, Boolean.FALSE);
            // A background with a value counts as non-template content even when the value came
            // from a default key. An empty value marks it deletable. No geometry properties are
            // recorded for it.
            e.putClientProperty(TEMPLATE, Boolean.FALSE);
        } else{
            e.putClientProperty(DELETABLE, Boolean.TRUE);
        }
    }

    /*
     * Compute the size of an image based on the size of the
     * image file and the target size. A value of -1 for the
     * target height or width means the image is not scaled.
     */
    public Dimension computeImageSize(int targW, int targH,
                                 int width, int height) {
        // Never enlarges. Fits inside the target and keeps the aspect ratio. Example: 400x300 into
        // 200x200 gives ratios 0.5 and 0.667, so the result is 200x150.
        if (width <= targW && height <= targH) {
            return new Dimension(width, height);
        } else if( (targW == -1) || (targH == -1) ) {
            return new Dimension(width, height);
        } else {
            float widthRatio = (float) targW/width;
            float heightRatio = (float) targH/height;
            if (widthRatio < heightRatio) {
                width = targW;
                height = (int) (widthRatio * height);
            } else {
                height = targH;
                width = (int) (heightRatio * width);
            }
        }
        return new Dimension(width, height);
    }


    private void removeClientProperties(Page page) {
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            elements[i].putClientProperty(WIDTH, null);
            elements[i].putClientProperty(HEIGHT, null);
            elements[i].putClientProperty(X, null);
            elements[i].putClientProperty(Y, null);
            elements[i].putClientProperty(DELETABLE, null);
            elements[i].putClientProperty(TEMPLATE, null);
        }
    }

    /**
     * Utility method to pull a value from the engine's properties,
     * falling back to the template-specific and default keys.
     * @param key The key for which to perform the lookup.
     * @return The value bound to the key passed in.
     */
    private TemplateObject getPropertyValue(String key) {
        Object obj;
        // Lookup order is the exact key, then templateKey + "." + key, then "default." + key. Only
        // an exact hit counts as a wizard answer (templateDefault false). A miss returns a null
        // obj with templateDefault false.
        if ((obj = properties.get(key)) == null) {
            if ((obj = properties.get(templateKey + "." + key)) != null) {
                return new TemplateObject(obj, true);
            } else if ((obj = properties.get("default." + key)) != null) {
                return new TemplateObject(obj, true);
            } else {
                return new TemplateObject(null, false);
            }
        } else {
            return new TemplateObject(obj, false);
        }
    }

    /**
     * A simple class to contain values pulled from the properties of
     * the processing engine.
     */
    class TemplateObject {
        Object obj;
        boolean templateDefault;

        /**
         * template is true when the value came from a template-specific or "default." key rather
         * than an exact key.
         */
        public TemplateObject(Object obj, boolean template) {
            this.obj = obj;
            this.templateDefault = template;
        }

        public String toString() {
            return "TemplateObject[obj=" + obj +
                ", templateDefault=" + templateDefault + "]";
        }
    }
}
