/*
 * Shows a cached thumbnail for a file chosen in a file chooser, but only when that file is a page
 * asset of the active site.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Displays a preview of HTML pages (from cached images)
 */
public class PagePreview extends ImagePreview {
   public PagePreview(JFileChooser chooser, String previewTitle, 
                      String loadingPreviewText)  {
      super(chooser, previewTitle, loadingPreviewText);
   }

   public void setFile(File file) {
      try {
         if (file == null) {
            setImage(null);
         } else {
            ServerFile asset = ServerFile.wrap(file);
            Site site = ApplicationFrame.getInstance().getActiveSite();

            // The trailing "/" keeps a sibling folder such as /a/site2 from matching a site at
            // /a/site. The relative name keeps its leading slash, so /a/site/index.html looks up
            // "/index.html".
            if (asset.getPath().startsWith(ServerFile.wrap(site.getLocalPath()).getPath()+"/")) {
               String relativePathName = 
                  asset.getPath().substring(ServerFile.wrap(site.getLocalPath()).getPath().length());

               Asset sitebuilderAsset = site.getAsset(relativePathName);

               if (sitebuilderAsset instanceof PageAsset) {
                  setImage(((PageAsset) sitebuilderAsset).getThumbnail());
               } else {
                  setImage(null);
               }
            } else {
               setImage(null);
            }
         }
      } catch (Exception exception) {
         exception.printStackTrace();
         setImage(null);
      }
   }
}
