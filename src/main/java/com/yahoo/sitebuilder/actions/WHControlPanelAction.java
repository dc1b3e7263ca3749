/*
 * Opens a web site's control-panel login page in the browser. The click handler starts a thread in
 * the application's thread group, and that thread first checks sign-in against a GeoCities publish
 * context. It then picks a site: a chooser dialog when more than one is available, otherwise the
 * current site, after an optional browser warning. Sites that are not at the "free" level and not
 * publishable get an upsell message instead. For all other sites, the encoded username, site code
 * and service level fill a URL template that is then shown.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.WebSiteChooserDialog;
import com.yahoo.sitebuilder.io.FilestoreFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Opens the control panel page of a chosen web site in the browser.
 */
public class WHControlPanelAction extends AbstractAction {
  public WHControlPanelAction(SiteBuilderWindow window, String id) {
    super(window, id);
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent e) {
    // this method blocks with a modal dialog, so we need to use another thread.
    Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "WHCPLauncher") {
      public void run() {
        PublishContext remoteContext = PublishContext.createGeoCitiesContext();
        // When checkSignIn returns false the thread ends without any dialog or page.
        if (remoteContext.checkSignIn()) {
          FilestoreFactory.WebSite site;
          // With two or more sites the chooser is used and the warning checkbox below never
          // appears; with zero or one, the current site is taken.
          if (FilestoreFactory.getAvailableWebSites().size() > 1) {
            site = WebSiteChooserDialog.show(ApplicationFrame.getInstance(),
                                             Util.msg("whcp.choose.website.dialog.title"),
                                             Util.msg("whcp.choose.website.dialog.message"),
                                             Util.msg("whcp.browser.warning.message"),
                                             "context.open.control.panel"
                                             );
          } else {
            // The warning appears only while this preference is true; ticking the checkbox stores
            // false, so later runs skip it.
            if (Preferences.getBoolean(Preferences.KEY_SHOW_WHCP_BROWSER_WARNING)) {
              JComponent message = new JPanel(new BorderLayout());
              message.add(new JLabel(Util.msg("whcp.browser.warning.message")));
              JCheckBox doNotShowAgain = new JCheckBox();
              LabelInfo.configureButton(doNotShowAgain, Util.msg("do.not.show.warning.again"), null);
              // The 10-pixel top inset separates the checkbox from the warning label.
              doNotShowAgain.setBorder(BorderFactory.createEmptyBorder(10, 0, 2, 0));
              message.add(doNotShowAgain, BorderLayout.SOUTH);
              JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                                            message,
                                            Util.msg("whcp.browser.warning.dialog.title"),
                                            JOptionPane.INFORMATION_MESSAGE);
              Preferences.setBoolean(Preferences.KEY_SHOW_WHCP_BROWSER_WARNING,
                                     !(doNotShowAgain.isSelected()));
            }
            site = FilestoreFactory.getCurrentWebSite();
          }
          try {
            // Example: a "free" site always goes on to the URL, while a paid level goes on only
            // when isPublishable returns true.
            if (!site.getServiceLevel().equals("free") &&
                !site.isPublishable()) {
              Util.showUpsellMessage(Util.msg("whcp.upsell.message.title"),
                                     Util.msg("whcp.upsell.message"));
            }
            else {
              // Each value is URL-encoded as UTF-8 and passed to the message template in the order
              // username, site code, service level.
              String username = URLEncoder.encode(Preferences.get(Preferences.KEY_USERNAME), "utf-8");
              String sitecode = URLEncoder.encode(site.getSiteCode(), "utf-8");
              String service = URLEncoder.encode(site.getServiceLevel(), "utf-8");
              String checkLoginURL = Util.msg("whcp.filestore.checklogin.url",
                                            new Object[] {username, sitecode, service});
              Util.showDocument(new URL(checkLoginURL));
            }
          }
          catch (MalformedURLException ex) {
            // Either exception is reported and no page is opened.
            Util.reportException(ex);
          }
          catch (UnsupportedEncodingException ex) {
            Util.reportException(ex);
          }
        }
      }
    };
    // actionPerformed returns right after starting the thread and does not wait for it.
    t.start();
  }
}
