package com.yahoo.sitebuilder;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * Hands the URL to the desktop's browser; where the desktop has none, the user is shown the address
     * instead. Any other failure is reported as an IOException.
     */
    public static void openURL(String url) throws IOException {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                JOptionPane.showMessageDialog(Util.getActiveWindow(), new Object[] { Util.msg("browser.unavailable.message"), new JTextField(url) },
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException | UnsupportedOperationException e) {
            throw new IOException(e);
        }
    }
}
