/*
 * Renders a MediaElement as QuickTime markup. The output is an object element whose params are
 * repeated as attributes on a nested embed, so both tags carry the same size, source, aspect
 * scaling and playback flags. One shared instance is handed out by getInstance, which
 * MediaElementFactory reaches through reflection.
 */
package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.awt.Dimension;
import java.io.PrintWriter;

public class QuickTimePlayer extends MediaPlayer {
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static QuickTimePlayer instance;
  
  public String getGlassPaneMsg(MediaElement elt) {
    // The asset's display path fills the one argument of the quick.media message.
    return Util.msg("quick.media", new String[] { elt.getMediaAsset().getDisplayPath() });
  }
  
  public void publishMediaHTML(PublishContext context, PrintWriter out, MediaElement elt) {
    Dimension dim = elt.getElementSize();
    // The link string is computed twice, once for the src param and once for the embed src. The
    // three booleans print as true or false, and the element size is written on both the object
    // and the embed.
    out.print("<object classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\" " +
        "width=\"" + dim.width + "\" height=\"" + dim.height + "\">" +
        "<param name=\"src\" value=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\">" +
        "<param name=\"scale\" value=\"aspect\">" +
        "<param name=\"autoplay\" value=\"" + elt.isAutoStart() + "\">" +
        "<param name=\"loop\" value=\"" + elt.isLoop() + "\">" +
        "<param name=\"controller\" value=\"" + elt.isShowControls() + "\">" +
        "<param name=\"type\" value=\"video/quicktime\">" +
        "<embed width=\"" + dim.width + "\" height=\"" + dim.height + "\" " +
        "src=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\" " +
        "scale=\"aspect\" " +
        "autoplay=\"" + elt.isAutoStart() + "\" " +
        "loop=\"" + elt.isLoop() + "\" " +
        "controller=\"" + elt.isShowControls() + "\" " +
        "pluginspage=\"http://www.apple.com/quicktime/download\"></embed></object>");
  }
  
  public String toString() {
    return this.getClass().getName();
  }
  
  public QuickTimePlayer() {}
  
  /**
   * Must stay public, static and parameterless, because MediaElementFactory looks it up with
   * getMethod("getInstance") and invokes it with a null target.
   */
  public static QuickTimePlayer getInstance() {
    if (instance != null)
      return instance;
    else {
      instance = new QuickTimePlayer();
      return instance;
    }
  }

}
