package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.media.MediaPlayer;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.MediaAsset;

import java.util.Map;

/** Represents a media clip recorded on a page by a "media" instruction.
 *
 */
class HTMLMedia extends HTMLObject
{
    /** The settings of the instruction; keys are upper case. */
    private Map<String, String> settings;

    private int width;
    private int height;

    /** Constructs a media clip from the settings of its instruction
     *  (ASSET, AUTOSTART, LOOP, SHOWCONTROLS, WIDTH, HEIGHT, MEDIAPLAYER, TYPE).
     */
    public HTMLMedia(Map<String, String> settings, Attributes attributes)
    {
        super(attributes);
        this.settings = settings;
        width = Integer.parseInt(settings.get("WIDTH"));
        height = Integer.parseInt(settings.get("HEIGHT"));
    }

    /** Gets the media asset of the clip, or null if it has none.
     */
    public MediaAsset getMediaAsset()
    {
        // an empty asset ID is written for a clip without an asset
        String assetID = settings.get("ASSET");
        if (assetID == null || assetID.length() == 0)
            return null;
        Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
        return (asset instanceof MediaAsset) ? (MediaAsset) asset : null;
    }

    /** Gets the media type (audio or video).
     */
    public int getMediaType()
    {
        return Integer.parseInt(settings.get("TYPE"));
    }

    public boolean isLoop()
    {
        return "true".equals(settings.get("LOOP"));
    }

    public boolean isShowControls()
    {
        return "true".equals(settings.get("SHOWCONTROLS"));
    }

    public boolean isAutoStart()
    {
        return "true".equals(settings.get("AUTOSTART"));
    }

    /** Gets the player named by its class name.
     */
    public MediaPlayer getMediaPlayer()
    {
        return (MediaPlayer) ReflectivePropertySet.convertStringToType("mediaPlayer", settings.get("MEDIAPLAYER"), MediaPlayer.class);
    }

    protected int computeMinimumWidth()
    {
        return width;
    }

    public void doLayout()
    {
        // height is fixed
        setHeight(height);
    }
}
