/*
 * A page element that holds one audio or video asset: in the editor it shows an icon and the
 * asset's name, and when published it writes a marker comment with its settings followed by HTML
 * from its MediaPlayer. Formats are matched by lowercased file extension against the
 * supported-format tables. configureMediaType uses those tables to pick audio or video, and
 * displayAmbiguousDialog lets the user choose for a list of elements. Setting the media type also
 * resets the element to that type's default size, so any copied size has to be applied after it.
 * Corner resizing of video keeps the aspect ratio captured when the resize press begins.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AssetChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.media.MediaPlayer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Element for containing media -- generally other than images.
 * In the editor this is just a container displaying an audio or video icon
 * and the file name; the published HTML is produced by the associated
 * MediaPlayer object.
 */
public class MediaElement extends Element {

    /**
     * Values of mediaType. Every branch in this class tests only for AUDIO, so any other value is
     * treated as video.
     */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;

    /**
     * init starts every element at the audio size. setMediaType replaces whatever size was set
     * with the pair matching the new type.
     */
    public static final int DEFAULT_AUDIO_WIDTH = 240;
    public static final int DEFAULT_AUDIO_HEIGHT = 42;
    public static final int DEFAULT_VIDEO_WIDTH = 320;
    public static final int DEFAULT_VIDEO_HEIGHT = 240;

    public static final Color READING_COLOR = new Color(64, 255, 64);
    public static final Color ERROR_COLOR = new Color(255, 64, 64);
    
	/**
	 * Each format's extension list comes from a message-bundle key, turned into an array by
	 * Util.toStringArray. The format name is also the key getFileFilter passes to
	 * ExtensionFilter.getFilter.
	 */
	public static final MediaFormat REAL_AUDIO = new MediaFormat("real.audio", Util.toStringArray(Util.msg("filter.real.audio.extensions")));
	public static final MediaFormat WINDOW_AUDIO = new MediaFormat("window.audio", Util.toStringArray(Util.msg("filter.window.audio.extensions")));
	public static final MediaFormat REAL_VIDEO = new MediaFormat("real.video", Util.toStringArray(Util.msg("filter.real.video.extensions")));
	public static final MediaFormat WINDOW_VIDEO = new MediaFormat("window.video", Util.toStringArray(Util.msg("filter.window.video.extensions")));
	public static final MediaFormat QUICKTIME_VIDEO = new MediaFormat("quicktime.video", Util.toStringArray(Util.msg("filter.quicktime.video.extensions")));
	
    /**
     * Consulted by isSupportedAudioExtension, and added one by one as chooser filters on the audio
     * properties tab.
     */
    public static final MediaFormat[] SUPPORTED_AUDIO_FORMATS = new MediaFormat[] { 
    	WINDOW_AUDIO, 
    	REAL_AUDIO
    };
    
    /**
     * Consulted by isSupportedVideoExtension, and added as chooser filters on the video properties
     * tab.
     */
    public static final MediaFormat[] SUPPORTED_VIDEO_FORMATS = new MediaFormat[] { 
    	WINDOW_VIDEO, 
    	REAL_VIDEO,
    	QUICKTIME_VIDEO
    };
    
    /**
     * Search order for getMediaFormatByExtension: video formats come first, so an extension listed
     * under both a video and an audio format resolves to the video format.
     */
    public static final MediaFormat[] SUPPORTED_MEDIA_FORMATS = new MediaFormat[] { 
    	WINDOW_VIDEO, 
    	REAL_VIDEO,
    	QUICKTIME_VIDEO,
    	WINDOW_AUDIO, 
    	REAL_AUDIO
    };
	
    /**
     * Modes accepted by the four-argument setMediaAsset and stored with the asset. The shorter
     * overloads and setDataFrom all pass SHOW_ERROR_NEVER.
     */
    public static final int SHOW_ERROR_NEVER = 0;
    public static final int SHOW_ERROR_ONCE = 1;
    public static final int SHOW_ERROR_ALWAYS = 2;

    /**
     * These three are written only when a non-null asset is set, so clearing the asset leaves the
     * previous asset's values in place. setDataFrom copies updateSize from its source element.
     */
    private boolean updateSize;
    private int showError;
    private Component errorParent;

    /**
     * A null asset means no media is chosen: publish then writes an empty asset id and skips the
     * player HTML. mediaSize is reset to 0x0 whenever the asset changes.
     */
    private MediaAsset mediaAsset;
    private Dimension mediaSize;

    /**
     * Captured by resizeBorderMousePressed. aspectRatio is NaN whenever no resize drag is in
     * progress, which makes computeActualBounds fall back to the plain resize.
     */
    Rectangle originalBounds;
    float aspectRatio;

    /**
     * Playback options, written into the published marker and edited on the properties tab.
     * Defaults are auto start on, controls shown and looping off.
     */
    private boolean loop;
    private boolean autoStart;
    private boolean showControls;

    /**
     * The player writes the published HTML, and its class name is recorded in the marker. The two
     * labels and the glass pane are positioned by MediaLayout.
     */
    private MediaPlayer mediaPlayer;
    private int mediaType;
    private javax.swing.JTextArea label;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JPanel glassPane;

    /**
     * Leaves the asset and player null and marks the element as not opaque by default. Fields are
     * set before init, which fixes the audio default size.
     */
    public MediaElement() {
        mediaSize = new Dimension(0, 0);
        aspectRatio = Float.NaN;
        loop = false;
        autoStart = true;
        showControls = true;
        mediaType = AUDIO;
        init();
        setDefaultOpaque(false);
    }

    /**
     * The player is set before the asset. The asset is set with updateSize true and no error
     * display.
     */
    public MediaElement(MediaAsset mediaAsset, MediaPlayer mediaPlayer) {
        mediaSize = new Dimension(0, 0);
        aspectRatio = Float.NaN;
        loop = false;
        autoStart = true;
        showControls = true;
        mediaType = AUDIO;
        init();
        setMediaPlayer(mediaPlayer);
        setMediaAsset(mediaAsset, true);
    }

    /**
     * MediaLayout places iconLabel, label and glassPane by field, not by the order they are added.
     * The final setElementSize gives each new element the audio default size.
     */
    private void init() {
        setLayout(new MediaLayout());
        iconLabel = new javax.swing.JLabel();
        add(iconLabel);

        label = new javax.swing.JTextArea();
        label.setLineWrap(true);
        // Without this the wrapped file name would use the text-area font instead of the normal
        // label font.
        label.setFont(UIManager.getFont("Label.font"));
        
        add(label);
        glassPane = new javax.swing.JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
        setElementSize(DEFAULT_AUDIO_WIDTH, DEFAULT_AUDIO_HEIGHT);
    }

    public String getElementType() {
        return "Media";
    }

    /**
     * Joins the localized audio or video word with " Media"; for example, a message of "Audio"
     * yields "Audio Media".
     */
    public String getDisplayName() {
        if (getMediaType() == AUDIO) {
            return new StringBuffer()
                .append(Util.msg("media.properties.dialog.audio"))
                .append(" Media")
                .toString();
        } else {
            return new StringBuffer()
                .append(Util.msg("media.properties.dialog.video"))
                .append(" Media")
                .toString();
        }
    }

    public Dimension getMediaSize() {
        return mediaSize;
    }

    public MediaAsset getMediaAsset() {
        return mediaAsset;
    }

    public void setMediaAsset(MediaAsset mediaAsset) {
        setMediaAsset(mediaAsset, true);
    }

    public void setMediaAsset(MediaAsset mediaAsset, boolean updateSize) {
        setMediaAsset(mediaAsset, updateSize, SHOW_ERROR_NEVER);
    }

    public void setMediaAsset(MediaAsset mediaAsset, boolean updateSize, int showError) {
        setMediaAsset(
            mediaAsset,
            updateSize,
            showError,
            ApplicationFrame.getInstance());
    }

    /**
     * The body runs only when the asset really changes: either exactly one of the old and new
     * values is null, or the new one is non-null and not equal to the old. Setting null over null,
     * or an equal asset over itself, does nothing, so the tooltip and stored flags are not
     * refreshed either. The method is synchronized so setDataFrom can read a source element's
     * asset and updateSize while holding that element's lock.
     */
    public synchronized void setMediaAsset(
        MediaAsset mediaAsset,
        boolean updateSize,
        int showError,
        Component errorParent) {
        if ((mediaAsset == null || this.mediaAsset == null)
            && mediaAsset != this.mediaAsset
            || (mediaAsset != null && !mediaAsset.equals(this.mediaAsset))) {
            this.mediaAsset = mediaAsset;
            mediaSize = new Dimension(0, 0);
            updateDisplay();

            // Clearing the asset leaves the tooltip and the stored updateSize, showError and
            // errorParent values unchanged.
            if (mediaAsset != null) {
                setToolTipText(mediaAsset.getDisplayPath());
                this.updateSize = updateSize;
                this.showError = showError;
                this.errorParent = errorParent;
            }
            repaint();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * The size is reset even when the type is unchanged, so calling this discards any custom size.
     * updateDisplay then switches the icon.
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
        if (mediaType == AUDIO)
            setElementSize(DEFAULT_AUDIO_WIDTH, DEFAULT_AUDIO_HEIGHT);
        else
            setElementSize(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT);
        updateDisplay();
    }

    public Icon getDisplayIcon() {
        if (getMediaType() == AUDIO)
            return Util.getIcon(Util.msg("audio.icon"), "addons");
        else
            return Util.getIcon(Util.msg("video.icon"), "addons");
    }

    /**
     * Changes the icon and the name text inside one Runnable handed to Util.invokeAndWait. The
     * text is the asset name, or cleared when there is no asset.
     */
    private void updateDisplay() {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                iconLabel.setIcon(getDisplayIcon());
                if (getMediaAsset() != null) {
                    label.setText(getMediaAsset().getName());
                } else {
                    label.setText(null);
                }
                repaint();
            }
        });
    }
    
    /**
     * Lowercases the argument, then returns the first format in SUPPORTED_MEDIA_FORMATS that lists
     * it, or null when none does. Unlike the private two-argument isSupportedExtension, this
     * method has no null check.
     */
    public static MediaFormat getMediaFormatByExtension(String extension) {
    	
    	extension = extension.toLowerCase();
    	for (int i = 0; i < SUPPORTED_MEDIA_FORMATS.length; i++) {
    		if ( SUPPORTED_MEDIA_FORMATS[i].isSupportedExtension(extension) ) {
    			return SUPPORTED_MEDIA_FORMATS[i];
    		}
    	}
    	
		return null;
    }

    public static boolean isSupportedExtension(String extension) {
    	return getMediaFormatByExtension(extension) != null;
    }
    
    /**
     * Returns true as soon as any format in the given table lists the lowercased extension, and
     * false for null or no match.
     */
    private static boolean isSupportedExtension(String extension, MediaFormat[] format) {
        if (extension == null)
            return false;
        extension = extension.toLowerCase();
        
        for (int i = 0; i < format.length; i++)
            if (format[i].isSupportedExtension(extension))
                return true;
        
        return false;
    }

    /**
     * Matches only the audio table. An extension can also pass isSupportedVideoExtension, which
     * configureMediaType treats as ambiguous.
     */
    public static boolean isSupportedAudioExtension(String extension) {
        return isSupportedExtension(extension, SUPPORTED_AUDIO_FORMATS);
    }

    public static boolean isSupportedVideoExtension(String extension) {
        return isSupportedExtension(extension, SUPPORTED_VIDEO_FORMATS);
    }

    /**
     * The asset is the only dependency; the result is an empty array when no asset is set.
     */
    public Asset[] getDependencies(PublishContext context) {
        Set result = new HashSet();
        if (mediaAsset != null)
            result.add(mediaAsset);
        return (Asset[]) result.toArray(new Asset[result.size()]);
    }

    /**
     * Returns one localized message per change made. Each message names the page by its asset
     * descriptor, or by its file name when the page has no asset.
     */
    public Set<String> updateAssetReferences(
        Asset[] deleted,
        Asset[] renamedSrc,
        Asset[] renamedDest,
        Asset[] updated) {
        Set changes = new HashSet();

        List deletedList =
            (deleted != null) ? Arrays.asList(deleted) : new ArrayList();

        String descriptor =
            getPage().getPageAsset() != null
                ? getPage().getPageAsset().getDescriptor()
                : getPage().getPageFileName();

        // contains compares with equals. A match removes this element from its parent container,
        // but the rename loop below still runs.
        if (deletedList.contains(mediaAsset)) {
            changes.add(
                Util.msg(
                    "update.mediaElement.delete",
                    new String[] {
                        descriptor,
                        mediaAsset.getDescriptor()}));
            getParent().remove(this);
        }

        if (renamedSrc != null) {
            for (int i = 0; i < renamedSrc.length; ++i) {
                // Renames are matched by identity rather than equals, and only when the
                // destination is itself a MediaAsset. renamedDest is indexed in parallel with
                // renamedSrc.
                if (renamedSrc[i] == mediaAsset
                    && renamedDest[i] instanceof MediaAsset) {
                    changes.add(
                        Util.msg(
                            "update.mediaElement.rename",
                            new String[] {
                                descriptor,
                                mediaAsset.getDescriptor(),
                                renamedDest[i].getDescriptor()}));
                    // updateSize is false here, so a renamed asset does not ask for the element to
                    // be resized.
                    setMediaAsset((MediaAsset) renamedDest[i], false);
                }
            }
        }

        return changes;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isShowControls() {
        return showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }

    /**
     * Records the width-to-height ratio at the start of a drag; for example, 320x240 gives about
     * 1.333.
     */
    protected void resizeBorderMousePressed(MouseEvent e) {
        super.resizeBorderMousePressed(e);
        originalBounds = getBounds();
        aspectRatio = (float) getWidth() / (float) getHeight();
    }

    /**
     * Resetting to NaN turns the ratio-keeping branch of computeActualBounds off until the next
     * press.
     */
    protected void resizeBorderMouseReleased(MouseEvent e) {
        super.resizeBorderMouseReleased(e);
        aspectRatio = Float.NaN;
        repaint();
    }

    public void resizeFromCenter(int width, int height) {
        super.resizeFromCenter(width, height);
        repaint();
    }

    // clickLocation is the resize handle, clockwise from the top left:
    // 1 north-west, 2 north, 3 north-east, 4 east,
    // 5 south-east, 6 south, 7 south-west, 8 west
    protected Rectangle computeActualBounds(
        int clickLocation,
        int desiredX,
        int desiredY,
        int desiredWidth,
        int desiredHeight) {
        //if audio, just do default resize behavior
        if (getMediaType() == AUDIO)
            return super.computeActualBounds(
                clickLocation,
                desiredX,
                desiredY,
                desiredWidth,
                desiredHeight);
        // Audio, the edge handles 2, 4, 6 and 8, and resizing outside a drag (NaN ratio) all use
        // the plain resize. Only the corner handles 1, 3, 5 and 7 keep the ratio.
        if (Float.isNaN(aspectRatio)
            || clickLocation == 4
            || clickLocation == 2
            || clickLocation == 6
            || clickLocation == 8)
            return super.computeActualBounds(
                clickLocation,
                desiredX,
                desiredY,
                desiredWidth,
                desiredHeight);

        Rectangle result =
            new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);
        Page page = getPage();
        Insets insets = getInsets();

        if (clickLocation == 1) {
            // The width is the point on the line height = width / ratio nearest the desired size.
            // For example, with ratio 1.333 and desired 400x200, width = (533.3 + 200) / (1.333 +
            // 0.75) = 352 and height = 264.
            result.width =
                (int) ((aspectRatio * desiredWidth + desiredHeight)
                    / (aspectRatio + 1.0f / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            // North-west keeps the bottom-right corner fixed, moving x and y so the right and
            // bottom edges stay where the desired rectangle put them.
            result.x = desiredX + desiredWidth - result.width;
            result.y = desiredY + desiredHeight - result.height;
        } else if (clickLocation == 3) {
            result.width =
                (int) ((aspectRatio * desiredWidth + desiredHeight)
                    / (aspectRatio + 1.0f / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            // North-east keeps the left edge from desiredX and moves y so the bottom edge stays
            // fixed.
            result.y = desiredY + desiredHeight - result.height;

        } else if (clickLocation == 5) {
            result.width =
                (int) ((aspectRatio * desiredWidth + desiredHeight)
                    / (aspectRatio + 1.0f / aspectRatio));
            // The same width formula applies to every corner; only which edges stay fixed differs.
            result.height = (int) (result.width / aspectRatio);
            //no need to alter result.x, result.y
        } else if (clickLocation == 7) {
            result.width =
                (int) ((aspectRatio * desiredWidth + desiredHeight)
                    / (aspectRatio + 1.0f / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            // South-west moves x so the right edge stays fixed, while the top edge stays at
            // desiredY.
            result.x = desiredX + desiredWidth - result.width;
        }

        // Grid snapping works on the inner edges: insets are added before asking the page for the
        // nearest grid line and removed afterwards.
        if (ApplicationFrame.getInstance().isGridEnabled()) {
            int gridDesiredX = result.x;
            int gridDesiredY = result.y;
            int gridDesiredWidth = result.width;
            int gridDesiredHeight = result.height;

            // The left edge is snapped only for handles on the left side, and the top edge only
            // for handles on the top.
            if (clickLocation == 1
                || clickLocation == 8
                || clickLocation == 7)
                gridDesiredX =
                    page.getNearestXGridLine(result.x + insets.left)
                        - insets.left;

            if (clickLocation == 1
                || clickLocation == 2
                || clickLocation == 3)
                gridDesiredY =
                    page.getNearestYGridLine(result.y + insets.top) - insets.top;

            // The width first runs from the snapped left edge to the desired right edge. For the
            // east-side handles, the right inner edge is snapped instead.
            gridDesiredWidth = desiredWidth + desiredX - gridDesiredX;
            if (clickLocation == 3
                || clickLocation == 4
                || clickLocation == 5)
                gridDesiredWidth =
                    page.getNearestXGridLine(
                        result.x + result.width - insets.right)
                        - result.x
                        + insets.right;

            // The height runs from the snapped top edge to the desired bottom edge, or, for the
            // south-side handles, to the nearest grid line under the bottom inner edge.
            gridDesiredHeight = desiredHeight + desiredY - gridDesiredY;
            if (clickLocation == 7
                || clickLocation == 6
                || clickLocation == 5)
                gridDesiredHeight =
                    page.getNearestYGridLine(
                        result.y + result.height - insets.bottom)
                        - result.y
                        + insets.bottom;

            //need to pick one to snap to grid to keep aspect ratio
            if (gridDesiredWidth >= gridDesiredHeight) {
                // When the snapped width is at least the snapped height, the horizontal snap is
                // kept and y and height go back to the ratio-kept values; otherwise the vertical
                // snap is kept and x and width go back.
                gridDesiredY = result.y;
                gridDesiredHeight = result.height;
            } else {
                gridDesiredX = result.x;
                gridDesiredWidth = result.width;
            }

            result.width = gridDesiredWidth;
            result.height = gridDesiredHeight;

            result.x = gridDesiredX;
            result.y = gridDesiredY;
        }
        // The ratio-kept, possibly grid-snapped rectangle is then passed through the superclass's
        // page-bounds snapping.
        return super.snapToPageBounds(
            clickLocation,
            result.x,
            result.y,
            result.width,
            result.height);
    }

    /**
     * Derives the current asset's format from the extension of its local path, returning null when
     * no asset is set. The asset must be a RelativePathAsset for the cast to succeed.
     */
    private MediaFormat getMediaFormat() {
        if (mediaAsset != null) {
            return getMediaFormatByExtension(
                Util
                    .getExtension(((RelativePathAsset) mediaAsset).getLocalPath())
                    .toLowerCase());
        } else {
            return null;
        }
    }

    /**
     * Same lookup for a given asset, with no null check on the asset.
     */
    private MediaFormat getMediaFormat(MediaAsset asset) {
        return getMediaFormatByExtension(Util
            .getExtension(((RelativePathAsset) asset).getLocalPath())
            .toLowerCase());
    }

    /**
     * The source must be a MediaElement. Its asset and updateSize are read under its lock, and the
     * size is copied last because setMediaType resets the size.
     */
    public void setDataFrom(Element src) {
        super.setDataFrom(src);

        MediaElement m = (MediaElement) src;
        this.setMediaPlayer(m.getMediaPlayer());
        synchronized (m) {
            this.setMediaAsset(m.mediaAsset, m.updateSize, SHOW_ERROR_NEVER);
        }
        this.setLoop(m.isLoop());
        this.setAutoStart(m.isAutoStart());
        setShowControls(m.isShowControls());
        setMediaType(m.getMediaType());
        setElementSize(m.getElementSize());
    }

    /**
     * Writes a marker such as <!--$media asset="id" autoStart="true" loop="false"
     * showControls="true" height="42" width="240" mediaPlayer="class name" type="0"$-->. Writing
     * the mediaPlayer attribute requires a player to be set.
     */
    public void publish(PublishContext context, PrintWriter out) {
        Dimension dim = getElementSize();
        out.println(
            new StringBuffer()
                .append("<!--$media asset=\"")
                .append(mediaAsset != null ? mediaAsset.getAssetID() : "")
                .append("\" autoStart=\"")
                .append(isAutoStart())
                .append("\" loop=\"")
                .append(isLoop())
                .append("\" showControls=\"")
                .append(isShowControls())
                .append("\" height=\"")
                .append(dim.height)
                .append("\" width=\"")
                .append(dim.width)
                .append("\" mediaPlayer=\"")
                .append(getMediaPlayer().getClass().getName())
                .append("\" type=\"")
                .append(getMediaType())
                .append("\"")
                .append("$")
                .append("-->")
                .toString());

        if (mediaAsset != null) {
            // The player's HTML is wrapped between begin and end exclude markers. The end marker
            // is written without a trailing newline.
            out.println("<!--$begin exclude$-->");
            mediaPlayer.publishMediaHTML(context, out, this);
            out.print("<!--$end exclude$-->");
        }
    }

    protected PropertiesTab createGeneralTab() {
        // Binds the six named properties of this element. The same names are used as control ids
        // in the layout below, which is how XMLLayout.parse links each control to its property.
        final PropertySet properties =
            new ReflectivePropertySet(
                this,
                new String[] {
                    "mediaAsset",
                    "showControls",
                    "autoStart",
                    "loop",
                    "mediaPlayer",
                    "mediaType" });

        // The layout has three parts: a file section with the asset chooser and a read-only type
        // label; player radio buttons whose values are the player class names; and option check
        // boxes, where showControls appears only for video.
        final XMLLayout result =
            XMLLayout.parse(
                new StringBuffer()
                    .append("<table>")
                    .append("  <row>")
                    .append(
                        "    <cell fill='horizontal'>      <table title='")
                    .append(
                        Util.msg("media.properties.dialog.file.title"))
                    .append("'>")
                    .append("        <row>")
                    .append("          <cell>")
                    .append(
                        "            <label labelFor='mediaAsset'>")
                    .append(
                        Util.msg("media.properties.dialog.mediaAsset"))
                    .append("</label>")
                    .append("          </cell>")
                    .append(
                        "          <cell fill='horizontal' weightx='1'>")
                    .append(
                        "            <assetChooser id='mediaAsset' title='")
                    .append(
                        Util.msg("media.properties.dialog.chooser.title"))
                    .append("'/>")
                    .append("          </cell>")
                    .append("        </row>")
                    .append("        <row>")
                    .append("          <cell>")
                    .append("            <label>")
                    .append(
                        Util.msg("media.properties.dialog.file.type"))
                    .append("</label>")
                    .append("          </cell>")
                    .append("          <cell>")
                    .append("            <label>")
                    .append(
                        getMediaType() == AUDIO
                            ? Util.msg("media.properties.dialog.audio")
                            : Util.msg("media.properties.dialog.video"))
                    .append("</label>")
                    .append("          </cell>")
                    .append("        </row>")
                    .append("      </table>")
                    .append("    </cell>")
                    .append("  </row>")
                    .append("  <row>")
                    .append(
                        "    <cell weightx='0.5' fill='both' weighty='1' insets='3, 3, 3, 0'>")
                    .append("      <table title='")
                    .append(
                        Util.msg("media.properties.dialog.player.title"))
                    .append("'>")
                    .append("        <row>")
                    .append(
                        "          <cell fill='both' weightx='1' weighty='1'>")
                    .append(
                        "            <radioButton id='mediaPlayer' layout='column'>")
                    .append("              <item><text>")
                    .append(
                        Util.msg("media.properties.dialog.window.media.player"))
                    .append("</text><value>")
                    .append(
                        (windowMediaPlayerClass == null
                            ? (windowMediaPlayerClass = classForName("com.yahoo.sitebuilder.media.WindowMediaPlayer"))
                            : windowMediaPlayerClass)
                            .getName())
                    .append("</value></item>")
                    .append("              <item><text>")
                    .append(
                        Util.msg("media.properties.dialog.real.media.player"))
                    .append("</text><value>")
                    .append(
                        (realMediaPlayerClass == null
                            ? (realMediaPlayerClass = classForName("com.yahoo.sitebuilder.media.RealMediaPlayer"))
                            : realMediaPlayerClass)
                            .getName())
                    .append("</value></item>")
                    .append("              <item><text>")
                    .append(
                        Util.msg("media.properties.dialog.quick.time.player"))
                    .append("</text><value>")
                    .append(
                        (quickTimePlayerClass == null
                            ? (quickTimePlayerClass = classForName("com.yahoo.sitebuilder.media.QuickTimePlayer"))
                            : quickTimePlayerClass)
                            .getName())
                    .append("</value></item>")
                    .append("            </radioButton>")
                    .append("          </cell>")
                    .append("        </row>")
                    .append("      </table>")
                    .append("    </cell>")
                    .append(
                        "    <cell fill='both' weightx='0.5' weighty='1' insets='3, 0, 3, 3'>")
                    .append("      <table title='")
                    .append(
                        Util.msg("media.properties.dialog.player.options"))
                    .append("'>")
                    .append(
                        getMediaType() == AUDIO
                            ? ""
                            : new StringBuffer()
                                .append("        <row>")
                                .append(
                                    "          <cell fill='both' weightx='1' weighty='1'>")
                                .append(
                                    "            <checkBox id='showControls' label='")
                                .append(
                                    Util.msg("media.properties.dialog.show.controls"))
                                .append("' />")
                                .append("          </cell>")
                                .append("        </row>")
                                .toString())
                    .append("        <row>")
                    .append(
                        "          <cell fill='both' weightx='1' weighty='1'>")
                    .append(
                        "            <checkBox id='autoStart' label='")
                    .append(Util.msg("media.properties.dialog.autoStart"))
                    .append("'/>")
                    .append("          </cell>")
                    .append("        </row>")
                    .append("        <row>")
                    .append(
                        "          <cell fill='both' weightx='1' weighty='1'>")
                    .append(
                        "            <checkBox id='loop' label='")
                    .append(Util.msg("media.properties.dialog.loop"))
                    .append("'/>")
                    .append("          </cell>")
                    .append("        </row>")
                    .append("      </table>")
                    .append("    </cell>")
                    .append("  </row>")
                    .append("</table>")
                    .toString(),
                properties);

        // Adds one filter per supported format of the current type, then a general "audio" or
        // "video" filter. The preference key lets the chooser reuse the stored media path.
        AssetChooser chooser =
            (AssetChooser) result.getComponent("mediaAsset");
        if (getMediaType() == AUDIO) {
        	for ( int i = 0; i < SUPPORTED_AUDIO_FORMATS.length; i++ ) {
        		chooser.addChoosableFileFilter(SUPPORTED_AUDIO_FORMATS[i].getFileFilter());
        	}
        	
        	chooser.addChoosableFileFilter(ExtensionFilter.getFilter("audio"));
        } else {
        	for ( int i = 0; i < SUPPORTED_VIDEO_FORMATS.length; i++ ) {
        		chooser.addChoosableFileFilter(SUPPORTED_VIDEO_FORMATS[i].getFileFilter());
        	}
        	
        	chooser.addChoosableFileFilter(ExtensionFilter.getFilter("video"));
       }
        chooser.setPreferenceKey(Preferences.KEY_MEDIA_PATH);

        return new PropertiesTab(
            Util.msg("general.tab.name"),
            result) {
            // Turns the dialog's values into a single undoable edit on the page's undo manager,
            // and always reports success.
            public boolean apply() {
                getPage().getUndoManager().addEdit(
                    Util.applyUndoableProperties(result.getValues(), properties));
                return true;
            }
        };
    }

    /**
     * Title chosen by media type, with video covering every non-audio value.
     */
    protected String getPropertiesDialogTitle() {
        if (getMediaType() == AUDIO)
            return Util.msg("media.properties.dialog.audio.title");
        else
            return Util.msg("media.properties.dialog.video.title");
    }

    /**
     * Help topic key chosen by media type in the same way.
     */
    protected String getPropertiesHelpTopic() {
        if (getMediaType() == AUDIO)
            return "context.audio.properties.dialog";
        else
            return "context.video.properties.dialog";
    }

    /** Layout manager placing the icon, the name label and the glass pane of a MediaElement.
     */
    private class MediaLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
        }

        /**
         * The icon sits 10 pixels in from the inner top-left, and the label starts 10 pixels to
         * its right. For inner bounds (0,0,240,42) and an icon 32 wide, the label gets x 52, width
         * 188 and height 32. The glass pane covers the whole inner area, on top of both labels.
         */
        public void layoutContainer(Container parent) {
            Rectangle bounds = getInnerBounds();
            Dimension iconSize = iconLabel.getPreferredSize();
            iconLabel.setBounds(
                bounds.x + 10,
                bounds.y + 10,
                iconSize.width,
                iconSize.height);

            int width = bounds.width - 20 - iconSize.width - bounds.x;
            int height = bounds.height - bounds.y - 10;
            label.setBounds(
                bounds.x + 10 + iconSize.width + 10,
                bounds.y + 10,
                width,
                height);
            glassPane.setBounds(bounds);
        }

        /**
         * The minimum size is the icon's preferred size plus 40 in width and 45 in height.
         */
        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = iconLabel.getPreferredSize();
            minimum.width += 40;
            minimum.height += 45;
            return (minimum);
        }

        /**
         * The preferred width is 20 plus the icon and label widths; the preferred height is the
         * larger of icon height plus 10 and the label height.
         */
        public Dimension preferredLayoutSize(Container parent) {
            Dimension iconSize = iconLabel.getPreferredSize();
            Dimension prefSize = new Dimension(10, 10);
            prefSize.width = 20 + iconSize.width + label.getPreferredSize().width;
            prefSize.height =
                Math.max(10 + iconSize.height, label.getPreferredSize().height);
            return prefSize;
        }

        public void removeLayoutComponent(Component comp) {
        }
    }

    /**
     * This pops up a dialog that asks the user whether each ambiguous media file
     * is an audio file or a video file.
     */
    public static void displayAmbiguousDialog(final ArrayList<MediaElement> list) {
        final Map groups;

        final ModalDialog dialog;
        // The dialog's owner is the active window. Any window that is not a Frame is cast to
        // Dialog.
        if (Util.getActiveWindow() instanceof Frame) {
            dialog =
                new ModalDialog((Frame) Util.getActiveWindow(), Util.msg("alert"));
        } else {
            dialog =
                new ModalDialog(
                    (Dialog) Util.getActiveWindow(),
                    Util.msg("alert"));
        }

        dialog.getContentPane().setLayout(new GridBagLayout());

        // The first row holds the warning icon, then the message, which spans the rest of the row.
        GridBagConstraints c = new GridBagConstraints();
        Insets insets = new Insets(10, 6, 6, 6);
        c.insets = insets;
        dialog.getContentPane().add(
            new JLabel(UIManager.getIcon("OptionPane.warningIcon")),
            c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        dialog.getContentPane().add(new JLabel(Util.msg("ambiguous.media.warning")), c);

        // Maps each element to its ButtonGroup so the OK handler can read that element's choice.
        groups = new HashMap();

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints rowConstraints = new GridBagConstraints();
        rowConstraints.gridy = 0;
        rowConstraints.anchor = GridBagConstraints.NORTHWEST;
        rowConstraints.insets = new Insets(3, 3, 6, 3);

        // Builds one row per element: the asset name, then the audio and video buttons. Each
        // element must have an asset for getName to be called.
        for (int i = 0; i < list.size(); i++) {
            rowConstraints.gridx = 0;
            JLabel label = new JLabel(list.get(i).getMediaAsset().getName());
            rowConstraints.fill = GridBagConstraints.VERTICAL;
            panel.add(label, rowConstraints);
            rowConstraints.fill = GridBagConstraints.NONE;

            ButtonGroup group = new ButtonGroup();

            JRadioButton audioButton = new JRadioButton(Util.msg("media.audio"));
            rowConstraints.gridx = 1;
            panel.add(audioButton, rowConstraints);
            audioButton.setActionCommand("audio");
            group.add(audioButton);
            // Audio is preselected, so every group has a selection when OK reads getSelection.
            audioButton.setSelected(true);

            JRadioButton videoButton = new JRadioButton(Util.msg("media.video"));
            rowConstraints.gridx = 2;
            panel.add(videoButton, rowConstraints);
            videoButton.setActionCommand("video");
            group.add(videoButton);

            groups.put(list.get(i), group);
            rowConstraints.gridy++;
        }

        c.gridwidth = GridBagConstraints.REMAINDER;
        dialog.getContentPane().add(panel, c);

        JButton ok = new JButton(Util.msg("ok"));
        // Applies the chosen type to every element in list order, which also resets each element's
        // size to the default for that type, then closes the dialog.
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < list.size(); i++) {
                	MediaElement element = list.get(i);
                    ButtonGroup group = (ButtonGroup) groups.get(element);
                    if (group.getSelection().getActionCommand().equals("video"))
                        element.setMediaType(VIDEO);
                    else
                        element.setMediaType(AUDIO);
                }
                dialog.dispose();
            }
        });
        // The OK button reuses the remainder constraint, so it gets its own row below the panel.
        dialog.getContentPane().add(ok, c);
        dialog.setVisible(true);
    }

    /**
     * Sets the media type from the extension of the media asset's file.
     * @return true if more information is required to set the proper media type.
     */
    public boolean configureMediaType() {
        // Both tables are checked against the same lowercased extension of the asset's local path.
        // The asset must be non-null and a RelativePathAsset.
        boolean isAudio =
            isSupportedAudioExtension(
                Util
                    .getExtension(
                        ((RelativePathAsset) mediaAsset).getLocalPath())
                    .toLowerCase());
        boolean isVideo =
            isSupportedVideoExtension(
                Util
                    .getExtension(
                        ((RelativePathAsset) mediaAsset).getLocalPath())
                    .toLowerCase());

        // Returns true, without changing the type or size, when the extension is in both tables or
        // in neither. Otherwise it sets the matching type, which also applies that type's default
        // size.
        if (isAudio && isVideo)
            return true;
        else if (isAudio) {
            setMediaType(AUDIO);
            return false;
        } else if (isVideo) {
            setMediaType(VIDEO);
            return false;
        } else
            return true;
    }

    /**
     * A named list of file extensions for one media format. The name is also the key for its file
     * filter.
     */
    public static class MediaFormat {
    	private String name;
    	private String[] extensions;
    	private boolean resize;
    	
    	private MediaFormat(String name, String extension) {
    		// The constructors that take no resize flag default it to true. All five formats above
    		// use the array constructor, so allowResize is true for each of them.
    		this(name, extension, true);
    	}

    	private MediaFormat(String name, String extension, boolean resize) {
    		this(name, new String[] { extension }, resize);
    	}
    	
    	private MediaFormat(String name, String[] extensions) {
    		this(name, extensions, true);
    	}

    	private MediaFormat(String name, String[] extensions, boolean resize) {
    		this.name = name;
    		this.extensions = extensions;
    		this.resize = resize;
    	}
    	
    	public String getName() {
    		return name;
    	}
    	
    	public boolean allowResize() {
    		return resize;
    	}
    	
    	/**
    	 * Returns the first listed extension; an empty list would throw
    	 * ArrayIndexOutOfBoundsException.
    	 */
    	public String getDefaultExtension() {
    		return extensions[0];
    	}

    	public ExtensionFilter getFileFilter() {
    		return ExtensionFilter.getFilter(getName());
    	}
    	
    	/**
    	 * Only the argument is lowercased, so the stored extensions must already be lowercase to
    	 * match. A null argument throws at toLowerCase.
    	 */
    	public boolean isSupportedExtension(String extension) {

        	extension = extension.toLowerCase();
        	
        	for ( int i = 0; i < extensions.length; i++ ) {
        		if ( extensions[i].equals(extension) ) {
        			return true;
        		}
        	}
    		
    		return false;
    	}
    }
    
    // player classes, looked up by name on first use
    static Class windowMediaPlayerClass;
    static Class realMediaPlayerClass;
    static Class quickTimePlayerClass;
    
	/**
	 * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError that keeps the original as
	 * its cause. The three static fields above cache each result, so each player class is looked
	 * up only once.
	 */
	static Class classForName(java.lang.String className) {
	    try
	    {
	        return Class.forName(className);
	    }
	    catch (ClassNotFoundException ex)
	    {
	        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
	    }
	}    
}
