/*
 * Signs the user in to the remote server through two modal dialogs and a background connection.
 * doSignIn(boolean, String) runs a loop off the event dispatch thread: SignInDialog collects the
 * name and password, then DoSignInDialog starts a "SignIn" thread once its window opens. That
 * thread reads hidden form fields from the sign-in page and posts them with the credentials over a
 * raw socket. It follows Location redirects with GET requests until Y and T cookies arrive, then
 * stores them through Util.setCookies. On success it records the member name and whether any site
 * is publishable in Preferences; after a failure the user may confirm a retry, which repeats the
 * loop.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.html.HTMLDocument;
import com.yahoo.sitebuilder.html.HTMLElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.MessageManager;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Attempts to sign in to the remote server and updates the user
 * interface as necessary in response to the result.
 */
public class SignInAction extends AbstractAction {

    /**
     * Read/write timeout on the signin socket, measured
     * in milliseconds. 
     */
    private static final int TIMEOUT = 2 * 60 * 1000;


    public SignInAction(SiteBuilderWindow frame, String name) {
        super(frame, name);
    }

    /**
     * Prompts the user for a username and password.
     */
    protected class SignInDialog extends ModalDialog {

        /**
         * Editable only when usernameEditable is true; it starts unfocusable and setVisible makes
         * it focusable again.
         */
        JTextField username;

        JPasswordField password;

        /**
         * Passed to setEditable, so false shows the default username read-only and the user can
         * type only the password.
         */
        boolean usernameEditable;

        /**
         * Set to true only by the OK listener just before dispose; any other way of closing leaves
         * it false, and the sign-in loop reads it after setVisible returns.
         */
        boolean result;

        /**
         * Default text for the username field; when null, the stored KEY_USERNAME preference is
         * used instead.
         */
        String userId;

        /**
         * Both constructors assign the fields before init() because init reads userId and
         * usernameEditable while building the fields.
         */
        public SignInDialog(Frame parent, String title,
                            boolean usernameEditable, String userId) {
            super(parent, title);
            this.usernameEditable = usernameEditable;
            this.userId = userId;
            init();
        }

        public SignInDialog(Dialog parent, String title,
                            boolean usernameEditable, String userId) {
            super(parent, title);
            this.usernameEditable = usernameEditable;
            this.userId = userId;
            init();
        }

        /**
         * Lays out one column of rows: message, username, password, two smaller teaser lines with
         * a link, and the button panel. A single GridBagConstraints is reused, so each row changes
         * only the fields it needs and inherits the rest from the row before.
         */
        private void init() {
            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            // Message

            JLabel message =
                new JLabel(Util.msg("signin.dialog.message"));
            c.insets = new Insets(6, 6, 6, 3);
            // REMAINDER ends the grid row, so the message sits alone on the first row.
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(message, c);

            // Username

            JLabel usernameLabel =
                new AdvancedLabel(Util.msg("signin.dialog.username.prompt"));
            c.gridwidth = 1;
            c.insets = new Insets(6, 6, 3, 3);
            pane.add(usernameLabel,
                     c);
            String defaultUsername = userId;
            if (defaultUsername == null) {
                defaultUsername = Preferences.get(Preferences.KEY_USERNAME);
            }
            username = new JTextField(defaultUsername);
            username.setEditable(usernameEditable);
            // Made focusable again in setVisible(), which picks the initial focus.
            username.setFocusable(false);
            // Fixes the width at 125 pixels while keeping the field's natural height.
            username.setPreferredSize(
                new Dimension(125,
                              username.getPreferredSize().height));
            usernameLabel.setLabelFor(username);
            c.gridwidth = GridBagConstraints.REMAINDER;
            // weightx 1 with HORIZONTAL fill lets the field absorb extra width when the dialog is
            // wider than its contents.
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            pane.add(username,
                     c);

            // Password

            JLabel passwordLabel =
                new AdvancedLabel(Util.msg("signin.dialog.password.prompt"));
            c.insets = new Insets(3, 6, 3, 3);
            // weightx goes back to 0 so the label column does not grow; fill stays HORIZONTAL from
            // the username row.
            c.weightx = 0;
            c.gridwidth = 1;
            c.ipadx = 0;
            pane.add(passwordLabel,
                     c);
            password = new JPasswordField();
            passwordLabel.setLabelFor(password);
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(password,
                     c);

            // The link URL comes from a message string, so a malformed value is only reported. In
            // that case teaser1 has already been added, but the second line with the link is
            // skipped.
            try {
                c.insets = new Insets(6, 6, 0, 6);
                c.anchor = GridBagConstraints.CENTER;
                // NONE with CENTER keeps the teaser lines at their natural width and centred in
                // the row.
                c.fill = GridBagConstraints.NONE;
                Font font = UIManager.getFont("Label.font");
                // One point smaller than the standard label font taken from the look and feel.
                font = font.deriveFont(font.getSize() - 1f);
                JLabel teaser1 = new JLabel(Util.msg("signin.dialog.teaser.text.line1"));
                teaser1.setFont(font);
                pane.add(teaser1, c);
                Box line2 = new Box(BoxLayout.X_AXIS);
                JLabel teaser2 = new JLabel(Util.msg("signin.dialog.teaser.text.line2") + " ");
                teaser2.setFont(font);
                line2.add(teaser2);
                LinkLabel link = new LinkLabel(Util.msg("signin.dialog.link.text"),
                                               new URL(Util.msg("signin.dialog.link.url")));
                link.setFont(font);
                line2.add(link);
                c.insets = new Insets(0, 6, 0, 6);
                pane.add(line2, c);
            } catch (MalformedURLException e) {
                Util.reportException(e);
            }

            // Buttons
                
            c.insets = new Insets(10, 3, 6, 3);
            c.anchor = Util.getButtonAlignment();
            pane.add(
                new OKCancelButtonPanel(this,
                                        new ActionListener() {
                                            // result is set before dispose so that the caller,
                                            // once setVisible returns, sees that OK was chosen.
                                            public void actionPerformed(ActionEvent e) {
                                                result = true;
                                                dispose();
                                            }
                                        },
                                        "context.signin.dialog"),
                c);
        }

        /**
         * Shows the dialog and, once it is up, makes the username field
         * focusable and focuses it if it is empty, otherwise the
         * password field.
         */
        public void setVisible(boolean vis) {
            // The focus choice is queued before super.setVisible, because that call may not return
            // until the dialog closes. The queued task runs on the event thread once the dialog is
            // up.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SignInDialog.this.username.setFocusable(true);
                    // An empty username field gets the focus; otherwise the user only needs to
                    // type the password.
                    if (SignInDialog.this.username.getText().length() == 0) {
                        SignInDialog.this.username.requestFocus();
                    } else {
                        SignInDialog.this.password.requestFocus();
                    }
                }
            });
            super.setVisible(vis);
        }

        public String getUsername() {
            // Leading and trailing spaces are removed from the typed name.
            return username.getText().trim();
        }

        public String getPassword() {
            // The password is also trimmed, so spaces at either end are never sent.
            return new String(password.getPassword()).trim();
        }

        public void clear() {
            // Setting null text empties both fields.
            username.setText(null);
            password.setText(null);
        }

    }

    /**
     * A dialog to signal to the user that something is happening, in
     * this case an attempt to sign in to the server.
     */
    private class DoSignInDialog extends ModalDialog {
        /**
         * Credentials passed to doSignIn by the SignIn thread started in setVisible.
         */
        private String username;

        private String password;

        /**
         * When true, the result of the sign-in attempt is ignored.
         */
        private volatile boolean die;

        /**
         * After a failed signin attempt, if the user wants to try again
         * this will be true otherwise false.
         */
        boolean tryAgain;

        /**
         * Both constructors store the credentials and build the same contents; only the parent
         * type differs.
         */
        public DoSignInDialog(Frame parent, String username, String password) {
            super(parent, Util.msg("signin.please.wait.dialog.title"));
            this.username = username;
            this.password = password;
            init();
        }

        public DoSignInDialog(Dialog parent, String username, String password) {
            super(parent, Util.msg("signin.please.wait.dialog.title"));
            this.username = username;
            this.password = password;
            init();
        }

        /**
         * Holds only a message and a Cancel button. Escape is bound in the root pane's
         * WHEN_IN_FOCUSED_WINDOW map to the same CancelAction instance, so Escape anywhere in the
         * dialog acts like the button.
         */
        private void init() {
            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            // Label

            JLabel label =
                new JLabel(Util.msg("signin.please.wait.dialog.message"));
            c.insets = new Insets(12, 12, 6, 12);
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(label, c);

            // Cancel button

            c.insets = new Insets(6, 12, 6, 12);
            CancelAction cancelAction = new CancelAction(this);
            JButton cancelButton = new JButton(cancelAction);
            pane.add(cancelButton, c);
            getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(
                    KeyStroke.getKeyStroke("ESCAPE"),
                    "cancel");
            getRootPane()
                .getActionMap()
                .put("cancel", cancelAction);
        }

        /**
         * Connects a plain socket with a two-minute connect timeout and read timeout, then layers
         * TLS over it. createSocket with autoClose true closes the raw socket together with the
         * TLS one. The "HTTPS" endpoint identification makes the handshake check the host name
         * against the certificate. A port of -1, which URL.getPort gives when none is set, becomes
         * 443.
         */
        private SSLSocket openSecureSocket(String server, int port)
            throws IOException {
            if (port == -1) {
                port = 443;
            }
            SSLSocketFactory factory =
                (SSLSocketFactory) SSLSocketFactory.getDefault();
            Socket raw = new Socket();
            raw.setSoTimeout(TIMEOUT);
            raw.connect(new InetSocketAddress(server, port), TIMEOUT);
            SSLSocket secure = (SSLSocket) factory.createSocket(raw, server, port, true);
            SSLParameters params = secure.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(params);
            return secure;
        }

        /**
         * Plain-socket counterpart with the same timeouts; a port of -1 becomes 80.
         */
        private Socket openSocket(String server, int port)
            throws IOException {
            if (port == -1) {
                port = 80;
            }
            Socket result = new Socket();
            result.setSoTimeout(TIMEOUT);
            result.connect(new InetSocketAddress(server, port), TIMEOUT);
            return result;
        }

        /**
         * Gathers all of the ('hidden' type) INPUT values of the given
         * DOM tree and stores them in the given Map.  So, for example
         * the following HTML:
         *
         * <pre>
         *     &lt;INPUT TYPE="HIDDEN" NAME="abcd" VALUE="efgh"&gt;
         *     &lt;INPUT TYPE="TEXT" NAME="jklm" VALUE="nopq"&gt;
         *     &lt;INPUT TYPE="hidden" NAME="rstu" VALUE="vwxyz"&gt;
         * </pre>
         *
         * will result in the map:
         *
         * <pre>
         *     { 'abcd' =&gt; 'efgh', 'rstu' =&gt; 'vwxyz' }
         * </pre>
         */
        private void getHiddenInputs(HTMLElement element,
                                     Map<String, String> result) {
            // The element name must be exactly "INPUT", while TYPE is compared ignoring case. A
            // repeated NAME keeps the value of the last field met in document order.
            if (element.getName().equals("INPUT")
                && "HIDDEN".equalsIgnoreCase(element.getAttribute("TYPE"))) {
                result.put(element.getAttribute("NAME"),
                           element.getAttribute("VALUE"));
            }
            // Depth-first walk into child elements only; text and other non-element children are
            // skipped.
            for (int i = 0; i < element.getChildCount(); i++) {
                if (element.getChild(i) instanceof HTMLElement) {
                    getHiddenInputs((HTMLElement) element.getChild(i), result);
                }
            }
        }

        /**
         * Grabs the hidden input boxes from the sign-in page.
         */
        private Map<String, String> getHiddenInputs() throws IOException {
            // Downloads the page at server.signin.url and decodes it with the platform default
            // charset. The reader is closed in finally even if parsing throws.
            Reader in =
                new InputStreamReader(
                    new URL(Util.msg("server.signin.url"))
                        .openConnection().getInputStream());
            HTMLDocument document;
            try {
                document = new HTMLDocument(in);
            } finally {
                in.close();
            }
            // A HashMap, so the order of fields in the posted body is unspecified.
            Map<String, String> result = new HashMap<String, String>();
            getHiddenInputs(document, result);
            return result;
        }

        /**
         * The real work of signing in, following redirects until the
         * sign-in cookies are received.
         *
         * @return a string suitable for use as the value of the
         * 'Cookie' HTTP request header, or null if the sign-in failed
         * for some reason.
         *
         * @throws java.io.IOException if anything goes wrong in the
         * sign-in process.
         */
        private String doSignIn(String server,
                                int port,
                                String path,
                                String username,
                                String password,
                                boolean post,
                                String referer)
            throws IOException {
            // An SSLHandshakeException anywhere below, including in the recursive calls, shows an
            // error dialog and returns null instead of propagating.
            try {
                System.out.println("Contacting " + server + path + "...");
                Socket s;
                // If the TLS classes cannot be loaded, the user is asked whether to continue.
                // Cancel returns null; OK turns off KEY_USE_SSL in the preferences for later
                // sign-ins too, and connects in plain text to the same port.
                if (Preferences.getBoolean(Preferences.KEY_USE_SSL)) {
                    try {
                        s = openSecureSocket(server, port);
                    } catch (NoClassDefFoundError e) {
                        int result =
                            JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                          Util.msg("ssl.initialization.error"),
                                                          Util.msg("warning"),
                                                          JOptionPane.OK_CANCEL_OPTION,
                                                          JOptionPane.WARNING_MESSAGE);
                        if (result != JOptionPane.OK_OPTION) {
                            return null;
                        }
                        Preferences.setBoolean(Preferences.KEY_USE_SSL, false);
                        s = openSocket(server, port);
                    }
                } else {
                    s = openSocket(server, port);
                }
                // Any IOException while writing the request closes the socket before being
                // rethrown, since the socket would not otherwise be closed on that path.
                try {
                OutputStream out = s.getOutputStream();
                Map<String, String> data = getHiddenInputs();
                // login and passwd are put after the hidden fields, so they replace any hidden
                // fields of the same names.
                data.put("login", username);
                data.put("passwd", password);
                if (post) {
                    // HTTP/1.0 makes the server close the connection after its response, which
                    // lets the reading loop below stop when readLine returns null.
                    out.write(("POST " + path + " HTTP/1.0\n").getBytes());
                    out.write((
                                  "User-Agent: " + Util.msg("application.title") + "\n").getBytes());
                    if (referer != null) {
                        out.write(("Referer: " + referer + "\n").getBytes());
                    }
                    getHiddenInputs();
                    out.write(("Content-Type: application/x-www-form-urlencoded\n").getBytes());
                    ByteArrayOutputStream buffer =
                        new ByteArrayOutputStream();
                    // Each pair is URL-encoded as UTF-8 and followed by '&'. For example {a => "x
                    // y"} gives "a=x+y&", trailing separator included.
                    Iterator i = data.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry e = (Map.Entry) i.next();
                        buffer.write(URLEncoder.encode((String) e.getKey(), "UTF-8").getBytes());
                        buffer.write('=');
                        buffer.write(URLEncoder.encode((String) e.getValue(), "UTF-8").getBytes());
                        buffer.write('&');
                    }
                    byte[] bytes = buffer.toByteArray();
                    // Content-Length is the byte count of the encoded body, and the second "\n"
                    // ends the headers.
                    out.write(("Content-Length: " + bytes.length + "\n\n").getBytes());
                    out.write(bytes);
                } else {
                    // Redirects are fetched with GET and no body; the User-Agent line carries the
                    // blank line that ends the headers.
                    out.write(("GET " + path + " HTTP/1.0\n").getBytes());
                    if (referer != null) {
                        out.write(("Referer: " + referer + "\n").getBytes());
                    }
                    out.write(("User-Agent: " + Util.msg("application.title") + "\n\n").getBytes());
                }
                } catch (IOException e) {
                    s.close();
                    throw e;
                }
                String yCookie = null;
                String tCookie = null;
                URL redirect = null;
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(s.getInputStream()));
                try {
                    // The first line read is the status line, which is discarded without checking
                    // the code. Every later line, headers and body alike, is scanned.
                    String line = in.readLine();
                    while ((line = in.readLine()) != null) {
                        // Header names match ignoring case, and each cookie is cut at its first
                        // ';' to drop attributes. For example "Set-Cookie: Y=abc; path=/" gives
                        // "Y=abc". The Y= and T= prefixes are case sensitive, and a later cookie
                        // of the same kind replaces an earlier one.
                        if (line.toLowerCase().startsWith("set-cookie:")) {
                            int end = line.indexOf(";");
                            String cookie =
                                line.substring("set-cookie:".length(),
                                               end != -1 ? end : line.length())
                                    .trim();
                            if (cookie.startsWith("Y=")) {
                                yCookie = cookie;
                            } else if (cookie.startsWith("T=")) {
                                tCookie = cookie;
                            }
                        } else if (line.toLowerCase().startsWith("location:")) {
                            // The next request in the chain sends the sign-in page as its Referer.
                            referer = Util.msg("server.signin.url");
                            String location =
                                line.substring("location:"
                                                   .length())
                                    .trim();
                            // The patterns are regular expressions, so the leading '.' matches any
                            // character. Some empty parameters are removed. Any passwd value is
                            // replaced with the entered password, and quoteReplacement keeps '$'
                            // and '\' in it literal.
                            location =
                                location.replaceAll(
                                    ".md5=&",
                                    "");
                            location =
                                location.replaceAll(
                                    "passwd=[^&]+",
                                    Matcher.quoteReplacement("passwd=" + password));
                            location =
                                location.replaceAll(
                                    ".js=1&",
                                    "");
                            location =
                                location.replaceAll(
                                    ".hash=&",
                                    "");
                            // A relative Location is resolved against the current request's URL,
                            // while an absolute one replaces it entirely.
                            redirect =
                                new URL(
                                    new URL(
                                        "http://" + server +
                                        (port != -1 ? (":" + port) : "") +
                                        "/" + path),
                                    location);
                        }
                    }
                } finally {
                    in.close();
                }
                // The chain continues only while neither cookie has arrived. Path and query are
                // rebuilt because URL.getPath excludes the query, and a missing port stays -1 for
                // the open methods to default.
                if ((redirect != null)
                    && (yCookie == null)
                    && (tCookie == null)) {
                    return doSignIn(redirect.getHost(),
                                    redirect.getPort(),
                                    redirect.getPath()
                                        + (redirect.getQuery() != null ? "?" + redirect.getQuery() : ""),
                                    username,
                                    password,
                                    false,
                                    referer);
                }
                // Runs after the last response, whatever its cookies were. A failure here is only
                // printed and does not change the sign-in result.
                try {
                    MessageManager.loadMessagesFromServer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("Done.");
                // Both cookies are required; they are joined as "Y=...; T=..." for a Cookie
                // header. With only one of them the result is null.
                if ((yCookie != null) && (tCookie != null)) {
                    return yCookie + "; " + tCookie;
                }
                return null;
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                              Util.msg("ssl.handshake.error"),
                                              Util.msg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }

        /**
         * Each showing builds a new SignIn thread and clears tryAgain, so a reused dialog does not
         * keep an earlier answer.
         */
        public void setVisible(boolean vis) {
            if (vis) {
                tryAgain = false;
                final Thread signIn = new Thread(ApplicationFrame.THREAD_GROUP, "SignIn") {
                    public void run() {
                        ApplicationFrame.getInstance();
                        // Cookies are cleared before connecting, so none stay set unless this
                        // attempt succeeds.
                        Util.setCookies(null);
                        try {
                            String cookies =
                                doSignIn(
                                    new URL(Util.msg("server.signin.url")).getHost(),
                                    new URL(Util.msg("server.signin.url")).getPort(),
                                    "/config/login",
                                    username,
                                    password,
                                    true,
                                    null);
                            // If the dialog was already closed, for example by Cancel, the result
                            // is dropped and no cookies are stored.
                            if (die) {
                                return;
                            }
                            if (cookies != null) {
                                Util.setCookies(cookies);

                                // try to auto-detect the username

                                PublishContext geocities = PublishContext.createGeoCitiesContext();
                                Map properties = geocities.getRemoteRootPath().init();
                                String membername = (String) properties.get("MEMBERNAME");
                                Preferences.set(Preferences.KEY_USERNAME, membername);
                                boolean sb = false;
                                Set sites = FilestoreFactory.getAvailableWebSites();
                                Iterator i = sites.iterator();
                                while (i.hasNext()) {
                                    if (((FilestoreFactory.WebSite) i.next()).isPublishable()) {
                                        sb = true;
                                        break;
                                    }
                                }
                                Preferences.setBoolean(Preferences.KEY_LAST_USERNAME_HAS_SB_ACCESS, sb);
                                return;
                            }
                            // 0 is OK_OPTION. Choosing it sets tryAgain so the outer loop prompts
                            // again; Cancel leaves tryAgain false.
                            if (JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                              Util.msg("signin.failed"),
                                                              Util.msg("warning"),
                                                              JOptionPane.OK_CANCEL_OPTION,
                                                              JOptionPane.WARNING_MESSAGE)
                                == 0) {
                                tryAgain = true;
                                dispose();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Util.setCookies(null);
                            // Upgrade-required and success-warning result codes are shown through
                            // Util.reportException instead of the sign-in error dialog; the
                            // finally block still closes the dialog.
                            if (e instanceof FilestoreException) {
                                int resultCode =
                                    ((FilestoreException) e)
                                        .getResultCode();
                                if ((resultCode == ServerFile.RESULT_UPGRADE_REQUIRED)
                                    || (resultCode == ServerFile.RESULT_SUCCESS_WARNING)) {
                                    Util.reportException(e);
                                    return;
                                }
                            }
                            // The exception text is searched for a fixed phrase to choose the more
                            // specific .grc message.
                            boolean grc =
                                e.toString()
                                    .indexOf(
                                        "Could not open .grc file for user")
                                    != -1;
                            ExceptionDialog.show(
                                Util.getActiveWindow(),
                                grc ? Util.msg("signin.grc.problem")
                                    : Util.msg("signin.ioexception"),
                                e,
                                false);
                        } finally {
                            // Closing here on every path, success included, is what lets the modal
                            // setVisible in the sign-in loop return.
                            dispose();
                        }
                    }
                };
                // Started once the dialog shows, so that the end of the sign-in can close it.
                addWindowListener(new WindowAdapter() {
                    public void windowOpened(WindowEvent e) {
                        signIn.start();
                    }
                });
            }
            super.setVisible(vis);
            // die is set after every visible showing, so a SignIn thread still working after the
            // user cancels returns at its die check without storing cookies.
            if (vis) {
                // The modal dialog has closed, either by the sign-in thread or by the user.
                die = true;
            }
        }

    }

    /**
     * Defaults to an editable username field and no preset user id.
     */
    public void doSignIn() {
        doSignIn(true);
    }
    public void doSignIn(boolean usernameEditable) {
        doSignIn(usernameEditable, null);
    }
    /**
     * Prompts the user for their username/password, then communicates with
     * the server to sign the user in.  If the user successfully signs 
     * in, the cookies that are provided by the server are stored
     * for future calls to the server.
     *
     * When called on the event dispatch thread, the work is done on a
     * new thread and this method returns immediately.
     *
     * @see com.yahoo.sitebuilder.io.ServerFile
     */
    public void doSignIn(final boolean usernameEditable, final String userId) {
        // The dialogs are parented on the active window when it is a Dialog or Frame, otherwise on
        // the application frame. Nothing is shown unless checkOnline succeeds.
        Runnable runnable = new Runnable() {
                public void run() {
                    ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
                    Window activeWindow = Util.getActiveWindow();
                    if (!(activeWindow instanceof Dialog)
                        && !(activeWindow instanceof Frame)) {
                        activeWindow = ApplicationFrame.getInstance();
                    }
                    if (applicationFrame.checkOnline(applicationFrame)) {
                        boolean retry;
                        do {
                            retry = false;

                            // Each attempt starts with no cookies and flushed ServerFile caches
                            // before prompting.
                            Util.setCookies(null);
                            ServerFile.flushCaches();
                            SignInDialog dialog =
                                (activeWindow instanceof Frame)
                                    ? new SignInDialog((Frame) activeWindow,
                                                       Util.msg("signin.dialog.title"),
                                                       usernameEditable, userId)
                                    : new SignInDialog((Dialog) activeWindow,
                                                       Util.msg("signin.dialog.title"),
                                                       usernameEditable, userId);
                            dialog.setVisible(true);
                            // Cancelling the prompt leaves retry false and ends the loop.
                            if (dialog.result) {
                                String usernameString = dialog.getUsername();
                                String passwordString = dialog.getPassword();
                                DoSignInDialog doSignInDialog;
                                if (activeWindow instanceof Frame) {
                                    doSignInDialog = new DoSignInDialog((Frame) activeWindow,
                                                                        usernameString,
                                                                        passwordString);
                                } else {
                                    doSignInDialog = new DoSignInDialog((Dialog) activeWindow,
                                                                        usernameString,
                                                                        passwordString);
                                }
                                doSignInDialog.setVisible(true);
                                // retry is true only when the user confirmed the "sign-in failed"
                                // question.
                                retry = doSignInDialog.tryAgain;
                            }
                        } while (retry);
                    }
                }
            };
        // The loop blocks on each modal dialog, so on the event thread it is moved to a new thread
        // and this call returns at once. From other threads it runs inline and blocks the caller
        // until the loop ends.
        if (SwingUtilities.isEventDispatchThread()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Triggering the action starts a sign-in with an editable username.
     */
    public void actionPerformed(ActionEvent e) {
        doSignIn();
    }

}
