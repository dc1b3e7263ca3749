/*
 * Renders a MediaElement as RealPlayer markup and picks the layout from the element's media type.
 * Audio gets one object/embed pair with a built-in control panel that fills the whole element
 * size. Every other type gets a one-column table: an image window row and, when controls are
 * shown, a second 36-pixel control row. The two rows are tied together by a console value taken
 * from the asset's name. getInstance hands out one shared instance.
 */
package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.awt.Dimension;
import java.io.PrintWriter;

public class RealMediaPlayer extends MediaPlayer {

  /**
   * Created lazily by getInstance and reused after that.
   */
  private static RealMediaPlayer instance;
  public RealMediaPlayer() {
  }

  public String getGlassPaneMsg(MediaElement elt) {
    // The asset's display path fills the one argument of the real.media message.
    return Util.msg("real.media", new String[] {
      elt.getMediaAsset().getDisplayPath()
  });
  }

  public void publishMediaHTML(PublishContext context, PrintWriter out, MediaElement elt) {
    Dimension dim = elt.getElementSize();

    // Media type AUDIO writes one player with its own ControlPanel. Any other type writes a table
    // with an ImageWindow row and an optional separate control row.
    if (elt.getMediaType() == MediaElement.AUDIO) {
      out.print("<object classid=\"clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\" " +
          "width=\"" + dim.width + "\" height=\"" + dim.height + "\">" +
          "<param name=\"src\" value=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\">");
      out.print("<param name=\"controls\" value=\"ControlPanel\">");
      // Only autostart and loop come from the element here; center false and mainaspect true are
      // fixed.
      out.print("<param name=\"autostart\" value=\"" + elt.isAutoStart() + "\">" +
                "<param name=\"loop\" value=\"" + elt.isLoop() + "\">" +
                "<param name=\"center\" value=\"false\">" +
                "<param name=\"mainaspect\" value=\"true\">" +
                "<embed width=\"" + dim.width + "\" height=\"" + dim.height + "\" " +
                "type=\"audio/x-pn-realaudio-plugin\"" +
                "src=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\"");
      out.print("controls=\"ControlPanel\"");
    } else {
      out.print("<table cellpadding=\"0\" cellspacing=\"0\">");
      out.print("<tr><td>");
      // Both rows use the same object classid; only the controls param (ImageWindow or
      // ControlPanel) tells the video window and the control panel apart.
      out.print("<object classid=\"clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\" " +
                "width=\"" + dim.width + "\" height=\"" + dim.height + "\">" +
                "<param name=\"src\" value=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\">");
      out.print("<param name=\"controls\" value=\"ImageWindow\">");
      // The console value is the asset's name and is written on the param and the embed of both
      // rows, so all four places must change together.
      out.print("<param name=\"console\" value=\"" + elt.getMediaAsset().getName() + "\">");
      out.print("<param name=\"autostart\" value=\"" + elt.isAutoStart() + "\">" +
                "<param name=\"loop\" value=\"" + elt.isLoop() + "\">" +
                "<param name=\"center\" value=\"false\">" +
                "<param name=\"mainaspect\" value=\"true\">" +
                "<embed width=\"" + dim.width + "\" height=\"" + (dim.height - 36) + "\" " +
                "src=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\" " +
                "type=\"audio/x-pn-RealAudio-plugin\" ");
      out.print("console=\"" + elt.getMediaAsset().getName() + "\" " +
                "controls=\"ImageWindow\"" +
                "autostart=\"" + elt.isAutoStart() + "\" " +
                "loop=\""  + elt.isLoop() + "\" " +
                "center=\"false\" mainaspect=\"true\"></embed></object>");
      out.println("</td></tr>");
      // Without controls, the table has only the image row.
      if (elt.isShowControls()) {
        // separate 36-pixel control panel linked to the image window via the console name
        out.print("<tr><td>");
        out.print("<object classid=\"clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\" " +
                  "width=\"" + dim.width + "\" height=\"36\">" +
                  "<param name=\"src\" value=\"" + elt.getMediaAsset().getHREF().getLinkString(context) +"\">");
        out.print("<param name=\"controls\" value=\"ControlPanel\">");
        // Uppercase PARAM works the same as the lowercase tags, since HTML tag and attribute names
        // are case-insensitive.
        out.print("<PARAM NAME=\"CONSOLE\" VALUE=\"" + elt.getMediaAsset().getName() + "\">");
        out.print("<param name=\"autostart\" value=\"" + elt.isAutoStart() + "\">" +
                  "<param name=\"loop\" value=\"" + elt.isLoop() + "\">" +
                  "<param name=\"center\" value=\"false\">");
        out.print("<embed width=\"" + dim.width + "\" height=\"36\" " +
                  "src=\"" + elt.getMediaAsset().getHREF().getLinkString(context) + "\" ");
        out.print("controls=\"ControlPanel\" " + "console=\"" + elt.getMediaAsset().getName() +
                  "\" type=\"audio/x-pn-RealAudio-plugin\" ");
        out.print("autostart=\"" +  elt.isAutoStart() + "\" loop=\"" + elt.isLoop() + "\"");
        out.print("</embed></object>");
        out.print("</td></tr>");
      }
      out.println("</table>");
    }
  }

  public String toString() {
    return this.getClass().getName();
  }

  /**
   * Public, static and parameterless so that MediaElementFactory can call it by reflection.
   */
  public static RealMediaPlayer getInstance() {
    if (instance != null)
      return instance;
    else {
    instance = new RealMediaPlayer();
    return instance;
    }
  }

}
