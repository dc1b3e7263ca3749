/*
 * Builds a MediaElement for a media asset and pairs it with a player chosen by the asset file's
 * extension. The lowercased extension goes through Util.optMsg, and the result is used as a fully
 * qualified class name. That class's static getInstance is then called by reflection to get the
 * player. A null asset, or a null result from the lookup, gets a new WindowMediaPlayer instead.
 */
package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Creates media elements, choosing the player class by the asset's file extension.
 */
public class MediaElementFactory {

  public MediaElementFactory() { }

  public static MediaElement createMediaElement(MediaAsset asset) {
    if (asset == null)
      return new MediaElement(asset, new WindowMediaPlayer());
    // Assumes the asset is a RelativePathAsset; this cast sits outside the try block.
    File assetFile = ((RelativePathAsset)asset).getLocalPath();
    String extension = Util.getExtension(assetFile).toLowerCase();
    String className = Util.optMsg(extension);
    if (className == null)
      return new MediaElement(asset, new WindowMediaPlayer());
    try {
      Class mediaPlayerClass = Class.forName(className);
      Method getInstance = mediaPlayerClass.getMethod("getInstance");
      MediaPlayer player = (MediaPlayer)getInstance.invoke(null);
      return new MediaElement(asset, player);
    } catch(Exception e) {
      e.printStackTrace();
      // Any reflection failure (class not found, no getInstance, or an instance that is not a
      // MediaPlayer) prints the trace and returns null, so callers must allow for a null element.
      return null;
    }
  }
}
