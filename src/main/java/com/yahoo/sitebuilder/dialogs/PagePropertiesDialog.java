/*
 * Edits a page's settings through a PropertySetDialog. The page is exposed as a property set of
 * thirteen named properties, and the XML layout binds one control to each name by id. Labels and
 * titles in the markup refer to {$message....} keys, which the composite set answers from the
 * application messages under the "message." prefix. A custom key comparator puts the two margin
 * keys ahead of all other keys.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.util.Comparator;

public class PagePropertiesDialog extends PropertySetDialog {

   /**
    * Builds a fresh dialog on each call, always owned by the application's main frame.
    */
   public static void show(Page page) {
      PagePropertiesDialog dialog = new PagePropertiesDialog(page);
      dialog.setVisible(true);
   }

   private PagePropertiesDialog(Page page) {
      // The arguments are the owner, the title, the property set, the layout markup and a help
      // topic string. The markup's spinners bound the values: font size 1–144, width and height
      // 10–100000, and margins 0–500.
      super(ApplicationFrame.getInstance(),
            Util.msg("page.properties.dialog.title"),
            getPropertySet(page),
            "<table>" +
            "  <row>" +
            "    <cell>" +
            "      <label labelFor=\"title\">{$message.page.properties.dialog.page.title}</label>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell>" +
            "      <textField id=\"title\"/>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell>" +
            "      <label labelFor=\"keywords\">{$message.page.properties.dialog.keywords}</label>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell>" +
            "      <textField id=\"keywords\"/>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell>" +
            "      <label labelFor=\"author\">{$message.page.properties.dialog.author}</label>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell>" +
            "      <textField id=\"author\"/>" +
            "    </cell>" +
            "  </row>" +
            "  <row>" +
            "    <cell weightx=\"1\" weighty=\"1\" fill=\"both\">" +
            "      <table title=\"{$message.page.properties.dialog.font}\">" +
            "        <row insets=\"0, 3, 3, 3\">" +
            "          <cell>" +
            "            <label labelFor=\"defaultFontFamily\">{$message.page.properties.dialog.font.family}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <fontFamily id=\"defaultFontFamily\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"defaultFontSize\">{$message.page.properties.dialog.font.size}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <spinner id=\"defaultFontSize\" min=\"1\" max=\"144\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"textColor\">{$message.page.properties.dialog.text.color}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <colorChooser id=\"textColor\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"linkColor\">{$message.page.properties.dialog.link.color}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <colorChooser id=\"linkColor\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"visitedLinkColor\">{$message.page.properties.dialog.vlink.color}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <colorChooser id=\"visitedLinkColor\"/>" +
            "          </cell>" +
            "        </row>" +
            "      </table>" +
            "    </cell>" +
            "    <cell weightx=\"1\" weighty=\"1\" fill=\"both\">" +
            "      <table title=\"{$message.page.properties.dialog.layout}\">" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"width\">{$message.page.properties.dialog.page.width}</label>" +
            "          </cell>" +
            "          <cell width=\"75\">" +
            "            <spinner id=\"width\" min=\"10\" max=\"100000\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"height\">{$message.page.properties.dialog.page.height}</label>" +
            "          </cell>" +
            "          <cell width=\"75\">" +
            "            <spinner id=\"height\" min=\"10\" max=\"100000\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"xMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
            "          </cell>" +
            "          <cell width=\"75\">" +
            "            <spinner id=\"xMargin\" min=\"0\" max=\"500\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"yMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
            "          </cell>" +
            "          <cell width=\"75\">" +
            "            <spinner id=\"yMargin\" min=\"0\" max=\"500\"/>" +
            "          </cell>" +
            "        </row>" +
            "        <row>" +
            "          <cell>" +
            "            <label labelFor=\"centered\">{$message.page.properties.dialog.page.centered}</label>" +
            "          </cell>" +
            "          <cell>" +
            "            <checkBox id=\"centered\"/>" +
            "          </cell>" +
            "        </row>" +
            "      </table>" +
            "    </cell>" +
            "  </row>" +
            "</table>",
            "context.page.properties.dialog");
   }

   /**
    * Static, so the set can be built before super runs in the constructor.
    */
   public static PropertySet getPropertySet(Page page) {
      // Each name here matches a control id in the markup, so a new page property has to be added
      // both here and as a control with the same id.
      PropertySet pageProperties = new ReflectivePropertySet(page,
            new String[]{"title", "author", "keywords", "textColor",
                         "linkColor", "visitedLinkColor", "defaultFontFamily",
                         "defaultFontSize", "width", "height", "xMargin",
                         "yMargin", "centered"});
      CompositePropertySet result = new CompositePropertySet();
      // Keys without a prefix go to the page's own properties, and keys starting with "message."
      // go to the message set, which is how the markup's labels get their text.
      result.setBasePropertySet(pageProperties);
      result.addPropertySet("message.", Util.getMessagePropertySet());
      return result;
   }

   /**
    * Orders keys as xMargin first, then yMargin, then every other key in natural order.
    */
   public Comparator getPropertyKeyComparator(){
      return new Comparator(){
         public int compare(Object first, Object second) {
            // Trace: compare("yMargin","width") gives -1, compare("width","xMargin") gives 1,
            // compare("xMargin","yMargin") gives -1, and compare("centered","height") falls
            // through to compareTo. Plain alphabetical order would instead put both margins after
            // "width".
            if (second.equals(first)){
               return 0;
            }else if (first.equals("xMargin")){
               return -1;
            }else if (first.equals("yMargin")){
               if (second.equals("xMargin")){
                  return 1;
               }else{
                  return -1;
               }
            }else if (second.equals("xMargin")){
               return 1;
            }else if (second.equals("yMargin")){
               if (first.equals("xMargin")){
                  return -1;
               }else{
                  return 1;
               }
            }else{
               // Keys must be non-null and Comparable with each other; equal keys have already
               // returned 0 above.
               return ((Comparable)first).compareTo(second);
            }
         }
      };
   }
}
