/*
 * Renders a MediaElement as Windows Media Player markup. It is also the player MediaElementFactory
 * uses when the asset is null or its extension maps to no class name. The output is a single
 * object element with named params, followed by an embed that repeats the same settings as
 * attributes. getInstance hands out one shared instance.
 */
package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.awt.Dimension;
import java.io.PrintWriter;

public class WindowMediaPlayer
  extends MediaPlayer
{
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static WindowMediaPlayer instance = null;

  public String getGlassPaneMsg(MediaElement elt)
  {
    // The asset's display path fills the one argument of the window.media message.
    return Util.msg("window.media", new String[] {
      elt.getMediaAsset().getDisplayPath()
    });
  }

  public void publishMediaHTML(PublishContext context, PrintWriter out, MediaElement elt)
  {
    Dimension dim = elt.getElementSize();
    // Only the source, AutoStart, ShowControls and looping come from the element. The tracker is
    // always shown, and the goto bar, display, status bar and AutoSize are always off. Looping is
    // written as PlayCount 0, both as a param and as an embed attribute, only when isLoop is true;
    // otherwise neither is written. Each param ends in a newline, so the object markup spans
    // several lines.
    out.println("<object classid=\"clsid:22D6F312-B0F6-11D0-94AB-0080C74C7E95\" " +
        "codebase=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsmp2inf.cab\" " +
        "width=\"" + dim.width + "\" height=\"" + dim.height + "\">\n" +
        "" + "<param name=\"FileName\" value=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\">\n" +
                    "<param name=\"AutoStart\" value=\"" + elt.isAutoStart() + "\">\n" +
                    "<param name=\"ShowTracker\" value=\"true\">\n" +
                    "<param name=\"ShowControls\" value=\"" + elt.isShowControls() + "\">\n" +
                    "<param name=\"ShowGotoBar\" value=\"false\">\n" +
                    "<param name=\"ShowDisplay\" value=\"false\">\n" +
                    "<param name=\"ShowStatusBar\" value=\"false\">\n" +
                    "<param name=\"AutoSize\" value=\"false\">\n" +
                    (elt.isLoop() ? "<param name=\"PlayCount\" value=\"0\">" : "") + "" +
                    "<embed src=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\" " +
                          "AutoStart=\"" + elt.isAutoStart() + "\" ShowTracker=\"true\" " +
                          "ShowControls=\"" + elt.isShowControls() + "\" " +
                          ((elt.isLoop()) ? "PlayCount=\"0\"" : "") + " " +
                          "ShowGotoBar=\"false\" ShowDisplay=\"false\" ShowStatusBar=\"false\" " +
                          "AutoSize=\"false\" pluginspage=\"http://www.microsoft.com/windows/windowsmedia/download/\" " +
                          "width=\"" + dim.width + "\" height=\"" + dim.height + "\"></embed></object>");
  }

  public String toString()
  {
    return getClass().getName();
  }

  /**
   * Returns the cached instance after the first call. The factory reaches this through reflection,
   * but its fallback paths build a new WindowMediaPlayer directly instead of calling it.
   */
  public static WindowMediaPlayer getInstance()
  {
    if (instance != null) {
      return instance;
    }
    instance = new WindowMediaPlayer();
    return instance;
  }
}
