/*
 * Defines what each media player supplies: the glass-pane message for an element, the HTML that
 * embeds the element's asset at publish time, and a string form.
 */
package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.io.PrintWriter;

public abstract class MediaPlayer {
  public abstract String getGlassPaneMsg(MediaElement mediaelement);

  public abstract void publishMediaHTML(PublishContext publishcontext, PrintWriter printwriter, MediaElement mediaelement);

  public abstract String toString();
}
