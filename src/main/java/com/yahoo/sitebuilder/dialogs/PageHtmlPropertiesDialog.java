/*
 * Lets the user edit three HTML snippets of a page (before, inside and after) in a
 * PropertySetDialog. getPropertySet joins the page's properties with the application messages. The
 * constructor hands that set to the base dialog, together with a table layout whose text area ids
 * are the page property names and whose labels are {$message.…} placeholders.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

public class PageHtmlPropertiesDialog extends PropertySetDialog
{
  /**
   * Builds a fresh dialog on each call, so no dialog state carries over from one page to the next.
   */
  public static void show(Page page)
  {
    PageHtmlPropertiesDialog dialog = new PageHtmlPropertiesDialog(page);

    dialog.setVisible(true);
  }

  private PageHtmlPropertiesDialog(Page page) {
    // The layout has six rows that alternate a label and a text area of 5 rows by 50 columns. The
    // second and third labels get a top inset of 12 instead of 3 to set the groups apart.
    super(ApplicationFrame.getInstance(),
          Util.msg("page.html.properties.dialog.title"),
          getPropertySet(page),
          "<table>" +
          "  <row>" +
          "    <cell>" +
          "      <label labelFor=\"htmlBefore\">" +
          "{$message.page.html.properties.dialog.html.before}" +
          "</label>" +
          "    </cell>" +
          "  </row>" +
          "  <row>" +
          "    <cell>" +
          "      <textArea id=\"htmlBefore\" columns=\"50\" rows=\"5\"/>" +
          "    </cell>" +
          "  </row>" +
          "  <row>" +
          "    <cell insets=\"12, 3, 3, 3\">" +
          "      <label labelFor=\"htmlInside\">" +
          "{$message.page.html.properties.dialog.html.inside}" +
          "</label>" +
          "    </cell>" +
          "  </row>" +
          "  <row>" +
          "    <cell>" +
          "      <textArea id=\"htmlInside\" columns=\"50\" rows=\"5\"/>" +
          "    </cell>" +
          "  </row>" +
           "  <row>" +
           "    <cell insets=\"12, 3, 3, 3\">" +
           "      <label labelFor=\"htmlAfter\">" +
           "{$message.page.html.properties.dialog.html.after}" +
           "</label>" +
           "    </cell>" +
           "  </row>" +
           "  <row>" +
           "    <cell>" +
           "      <textArea id=\"htmlAfter\" columns=\"50\" rows=\"5\"/>" +
           "    </cell>" +
           "  </row>" +
           "</table>");
  }

  /**
   * The three names must be properties that ReflectivePropertySet can reach on the page, because
   * the layout's text area ids refer to exactly these names.
   */
  public static PropertySet getPropertySet(Page page) {
    PropertySet htmlProperties =
        new ReflectivePropertySet(page,
                                  new String[] {"htmlBefore", "htmlAfter",
                                  "htmlInside"});
    CompositePropertySet result = new CompositePropertySet();

    result.setBasePropertySet(htmlProperties);
    // Registers the message set under the "message." prefix, the same prefix the layout's
    // {$message.…} labels carry. The page set stays the base, for unprefixed names such as
    // htmlBefore.
    result.addPropertySet("message.", Util.getMessagePropertySet());

    return(result);
  }
}
