/*
 * Signs the user in to the login server and stores the session cookies that later server calls
 * need. doSignIn shows a modal dialog that collects a username and password. It then shows a modal
 * "please wait" dialog whose setVisible starts a worker thread. That thread posts the credentials
 * over TLS and keeps the Y and T cookies from the response headers. On success the cookies go to
 * Util.setCookies, the username goes to Preferences, and the publish context's remote root path is
 * initialized. On failure the user may choose to retry, which sets tryAgain so the loop in
 * doSignIn shows the credential dialog again.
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
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;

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
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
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
 * Handles logging into the login server, in order to
 * communicate with the hosting servers in an authorized manner.
 */
public class SignInAction extends AbstractAction {

   //-------------------------------------------------------------------------
   // Constructor

   /**
    * Constructor: create our action.
    */
   public SignInAction(SiteBuilderWindow window, String name) {
      super(window, name);
   }

   //-------------------------------------------------------------------------
   // SignIn dialog popup - gets username and password from user.

   /**
    * Inner class to pop up a modal dialog containing
    * the username and password fields.
    */
   protected class SignInDialog extends ModalDialog {
      JTextField username;
      JPasswordField password;
      boolean usernameEditable;
      /**
       * True only after the OK listener runs; cancelling or closing leaves it false, and doSignIn
       * reads it once the modal setVisible call has returned.
       */
      boolean result;

      /**
       * Constructor for popup dialog with a Frame owner.
       */
      public SignInDialog(Frame parent, String title, boolean usernameEditable) {
         super(parent, title);
         this.usernameEditable = usernameEditable;
         // init reads usernameEditable when building the username field, so the flag must be
         // assigned before this call.
         init();
      }
      
      /**
       * Constructor for popup dialog with a Dialog owner.
       */
      public SignInDialog(Dialog parent, String title, boolean usernameEditable) {
         super(parent, title);
         this.usernameEditable = usernameEditable;
         init();
      }
      
      /**
       * Do all initialization for the dialog.
       */
      private void init() {
         Container pane = getContentPane();
         pane.setLayout(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         
         // Message
         JLabel message = new JLabel(Util.msg("signin.dialog.message"));
         c.insets = new Insets(6, 6, 6, 3);
         c.gridwidth = GridBagConstraints.REMAINDER;
         pane.add(message, c);
         
         // Username
         JLabel usernameLabel = new AdvancedLabel(Util.msg("signin.dialog.username.prompt"));
         c.gridwidth = 1;
         c.insets = new Insets(6, 6, 3, 3);
         pane.add(usernameLabel, c);
         
         // Pre-fills the field with the username saved by the last successful sign-in (see the
         // success path in DoSignInDialog.setVisible).
         String defaultUsername = Preferences.get(Preferences.KEY_USERNAME);
         username = new JTextField(defaultUsername);
         username.setEditable(usernameEditable);
         // Focusability is restored in the deferred task queued by setVisible, which then decides
         // which field takes the initial focus.
         username.setFocusable(false);
         // Fixes the width at 125 pixels while keeping the height Swing computed for the text.
         username.setPreferredSize(new Dimension(125, username.getPreferredSize().height));
         usernameLabel.setLabelFor(username);
         c.gridwidth = GridBagConstraints.REMAINDER;
         c.weightx = 1;
         c.fill =  GridBagConstraints.HORIZONTAL;
         pane.add(username, c);
         
         // Password
         JLabel passwordLabel = new AdvancedLabel(Util.msg("signin.dialog.password.prompt"));
         c.insets = new Insets(3, 6, 3, 3);
         c.weightx = 0;
         c.gridwidth = 1;
         c.ipadx = 0;
         pane.add(passwordLabel, c);
         password = new JPasswordField();
         passwordLabel.setLabelFor(password);
         c.weightx = 1;
         c.gridwidth = GridBagConstraints.REMAINDER;
         pane.add(password, c);
         
         // Teaser text and link
         try {
            c.insets = new Insets(3, 6, 0, 6);
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            Font font = UIManager.getFont("Label.font");
            // One point smaller than the default label font, for example 12.0 becomes 11.0.
            font = font.deriveFont(font.getSize() - 1.0f);
            JLabel teaser = new JLabel(Util.msg("signin.dialog.teaser.text"));
            teaser.setFont(font);
            pane.add(teaser, c);

            LinkLabel link = new LinkLabel(Util.msg("signin.dialog.link.text"),
                  new URL(Util.msg("signin.dialog.link.url")));
            c.insets = new Insets(0, 6, 0, 6);
            link.setFont(font);
            pane.add(link, c);
         } catch (MalformedURLException e) {
            Util.reportException(e);
         }

         // OK/Cancel buttons
         c.insets = new Insets(10, 3, 6, 3);
         // The OK listener sets result before disposing, so the value is in place when doSignIn
         // resumes after the modal call.
         pane.add(new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               SignInDialog.this.result = true;
               SignInDialog.this.dispose();
            }
         }, "context.signin.dialog"), c);
      }

      /**
       * Sets the initial focus to the username or password field once the dialog is shown.
       */
      public void setVisible(boolean visible) {
         // The task is queued before super.setVisible, which blocks for a modal dialog. It then
         // runs on the event thread while the dialog is up: an empty username gets the focus,
         // otherwise the password field does.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               username.setFocusable(true);
               if (username.getText().length() == 0)
                  username.requestFocus();
               else
                  password.requestFocus();
            }
         });
         super.setVisible(visible);
      }

      /**
       * Retrieve the username, after the dialog has been shown.
       */
      public String getUsername() {
         return  username.getText();
      }
      
      /**
       * Retrieve the password, after the dialog has been shown.
       */
      public String getPassword() {
         // JPasswordField hands back a char array, which is turned into a String for the form
         // data.
         return  new String(password.getPassword());
      }

      /**
       * Clear all the fields in the dialog.
       */
      public void clear() {
         username.setText(null);
         password.setText(null);
      }
   }

   //-------------------------------------------------------------------------
   // Wait dialog, shown during communication with server

   /**
    * Inner class to pop up a modal dialog that shows "please wait..."
    * During this dialog's pop-up, we actually send the login request to the server.
    */
   private class DoSignInDialog extends ModalDialog {
      private String username;
      private String password;
      /**
       * Set by the worker thread when the user accepts a retry prompt; doSignIn reads it after
       * setVisible returns to decide whether to loop.
       */
      boolean tryAgain;
      /**
       * Written on the thread that shows the dialog and read on the worker thread, hence volatile.
       */
      private volatile boolean die;

      /**
       * Constructor for popup dialog with a Frame owner.
       */
      public DoSignInDialog(Frame parent, String username, String password) {
         super(parent, Util.msg("signin.please.wait.dialog.title"));
         this.username = username;
         this.password = password;
         init();
      }
      
      /**
       * Constructor for popup dialog with a Dialog owner.
       */
      public DoSignInDialog(Dialog parent, String username, String password) {
         super(parent, Util.msg("signin.please.wait.dialog.title"));
         this.username = username;
         this.password = password;
         init();
      }
      
      /**
       * Do all initialization for the dialog.
       */
      private void init() {
         Container pane = getContentPane();
         pane.setLayout(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         
         // Message
         JLabel label = new JLabel(Util.msg("signin.please.wait.dialog.message"));
         c.insets = new Insets(12, 12, 6, 12);
         c.gridwidth = GridBagConstraints.REMAINDER;
         pane.add(label, c);
         
         // Cancel button
         c.insets = new Insets(6, 12, 6, 12);
         // The button and the Escape key share one CancelAction instance, bound in the action map
         // under "cancel".
         CancelAction cancelAction = new CancelAction(this);
         JButton cancelButton = new JButton(cancelAction);
         pane.add(cancelButton, c);
         rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
         rootPane.getActionMap().put("cancel", cancelAction);
         
      }

      /**
       * Validate a String - make sure it has no special characters that might
       * break the form data sent to the server.
       */
      private void validate(String value) throws IOException {
         // Rejects '%', '&', '+' and every character at or below a space, because the value is
         // placed into the form body unencoded. For example "a b" fails at the space, while an
         // empty string passes.
         for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' || c == '&' || c == '+' || c <= ' ')
               throw new IOException("invalid character (unauthorized: 401)");
         }
      }
      
      /**
       * Do the actual sign-in to the server.
       */
      private String doSignIn(String username, String password) throws IOException {
         System.out.println("Contacting signin.portal.example...");
         // The form carries the password, so it goes over TLS, with the server's name checked.
         SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket("signin.portal.example", 443);
         SSLParameters params = s.getSSLParameters();
         params.setEndpointIdentificationAlgorithm("HTTPS");
         s.setSSLParameters(params);
         String yCookie = null;
         String tCookie = null;
         try {
         OutputStream out = s.getOutputStream();
         // An HTTP/1.0 request, so the server closes the connection after replying; readLine then
         // returns null and the header loop ends.
         out.write("POST /config/login HTTP/1.0\n".getBytes());
         out.write(("User-Agent: " + Util.msg("application.title") + "\n").getBytes());

         // With username "joe" and password "pw", the body ends with "login=joe&passwd=pw".
         byte[] data = new StringBuffer()
            .append(".tries=1&.done=http://pages.portal.example/builder/&.intl=us&")
            .append("login=").append(username)
            .append("&passwd=").append(password)
            .toString()
            .getBytes();

         // Content-Length is the byte count of the encoded body, and the blank line ends the
         // headers.
         out.write(("Content-Length: " + data.length + "\n\n").getBytes());
         out.write(data);

         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
         String line;
         while ((line = in.readLine()) != null) {
            // Header names are matched case-insensitively, and only the part before the first ';'
            // is kept, so "Set-Cookie: Y=abc; path=/" yields "Y=abc".
            if (line.toLowerCase().startsWith("set-cookie:")) {
               int end = line.indexOf(";");
               if (end < 0)
                  end = line.length();
               String cookie = line.substring("set-cookie:".length(), end).trim();
               // If several Y or T cookies arrive, the last one of each wins.
               if (cookie.startsWith("Y="))
                  yCookie = cookie;
               else if (cookie.startsWith("T="))
                  tCookie = cookie;
            }
         }
         in.close();
         } finally {
            // Closes the socket even when a write or read throws.
            s.close();
         }
         System.out.println("Done.");

         // Both cookies are required; with Y=abc and T=def the result is "Y=abc; T=def". Null
         // tells the worker that the login failed.
         if (yCookie == null || tCookie == null) {
            return null;
         } else {
            return yCookie + "; " + tCookie;
         }
      }
      
      /**
       * Our custom implementation of setVisible performs the sign-in operation.
       */
      public void setVisible(boolean visible) {
         if (visible) {
            // Reset on each showing so that an earlier retry choice does not carry over.
            tryAgain = false;

            // The network work runs off the event thread, because super.setVisible below blocks
            // until the dialog is disposed.
            new Thread() {
               public void run() {

                  // Make sure the top-level frame exists
                  ApplicationFrame.getInstance();

                  // Clear any old cookies
                  Util.setCookies(null);

                  try {
                     // Validate the username and password
                     validate(username);
                     validate(password);
                     
                     // Send the sign-in request
                     String cookies = doSignIn(username, password);

                     // die is set once the modal setVisible has returned, i.e. after the dialog
                     // closed, for example through Cancel. A reply that arrives later is dropped,
                     // and the cookies stay cleared.
                     if (die) {
                        return;
                     }

                     // A missing cookie pair means the login was refused. OK requests a retry,
                     // while Cancel ends the sign-in; either way the finally block disposes the
                     // dialog.
                     if (cookies == null) {
                        if (JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("signin.failed"), Util.msg("warning"),
                                                          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                           tryAgain = true;
                           dispose();
                        }
                     } else {
                        Util.setCookies(cookies);
                        Preferences.set(Preferences.KEY_USERNAME, username);

                        // Initialize the remote root path
                        PublishContext.createGeoCitiesContext().getRemoteRootPath().init();
                     }
                  }
                  // Something went wrong...
                  catch (IOException ex) {
                     ex.printStackTrace();
                     Util.setCookies(null);
                     // For result codes 99 and 12 the exception is only reported and no retry is
                     // offered; the finally block still closes the dialog.
                     if (ex instanceof FilestoreException) {
                        int resultCode = ((FilestoreException)ex).getResultCode();
                        if (resultCode == 99 || resultCode == 12) {
                           Util.reportException(ex);
                           return;
                        }
                     }
                     // Any other I/O failure, including a rejected character from validate, offers
                     // a retry.
                     if (JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("signin.ioexception"), Util.msg("error"),
                                                   JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION)
                        tryAgain = true;
                  }
                  // Always do this...
                  finally {
                     // Disposing here is what unblocks the modal super.setVisible call in the
                     // showing thread.
                     dispose();
                  }
               }
            }.start();
         }
         super.setVisible(visible);
         // Reached only after the dialog has closed, which marks any still-running worker as too
         // late.
         if (visible)
            die = true;
      }
   }

   //-------------------------------------------------------------------------
   // Public interface - performing the sign-in

   /**
    * Carry out the sign-in operation, with the username field editable.
    */
   public void doSignIn() {
      doSignIn(true);
   }
   
   /**
    * Carry out the sign-in operation.
    */
   public void doSignIn(boolean usernameEditable) {
      ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

      // A null active window, or one that is neither a Dialog nor a Frame, falls back to the
      // application frame as the owner for both dialogs.
      Window activeWindow = Util.getActiveWindow();
      if (!(activeWindow instanceof Dialog) && !(activeWindow instanceof Frame))
         activeWindow = ApplicationFrame.getInstance();

      // Nothing is shown unless checkOnline reports that the application is online.
      if (applicationFrame.checkOnline(applicationFrame)) {
         boolean retry;
         // Each pass clears the cookies and the ServerFile caches before asking again. The loop
         // repeats only when the wait dialog set tryAgain.
         do {
            retry = false;
            Util.setCookies(null);
            ServerFile.flushCaches();
            
            SignInDialog dialog;
            if (activeWindow instanceof Frame)
               dialog = new SignInDialog((Frame)activeWindow, Util.msg("signin.dialog.title"), usernameEditable);
            else
               dialog = new SignInDialog((Dialog)activeWindow, Util.msg("signin.dialog.title"), usernameEditable);
            dialog.setVisible(true);

            // Pop up the wait dialog and try the sign-in operation
            if (dialog.result) {
               String usernameString = dialog.getUsername();
               String passwordString = dialog.getPassword();
               
               DoSignInDialog doSignInDialog;
               if (activeWindow instanceof Frame)
                  doSignInDialog = new DoSignInDialog((Frame)activeWindow, usernameString, passwordString);
               else
                  doSignInDialog = new DoSignInDialog((Dialog)activeWindow, usernameString, passwordString);

               doSignInDialog.setVisible(true);
               retry = doSignInDialog.tryAgain;
            }
         } while (retry);
      }
   }

   /**
    * Respond to the event.
    */
   public void actionPerformed(ActionEvent e) {
      // Menu and toolbar invocations always allow the username to be edited.
      doSignIn();
   }
}
