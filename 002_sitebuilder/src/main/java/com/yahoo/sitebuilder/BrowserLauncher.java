package com.yahoo.sitebuilder;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * Hands the URL to the desktop's browser; any failure is reported as an IOException.
     */
    public static void openURL(String url) throws IOException {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException | UnsupportedOperationException e) {
            throw new IOException(e);
        }
    }
}
