/*
 * Applet front end for the installer. init builds a status panel, reads the control parameter and
 * resolves it against the page's document base. It then checks that the install folder under the
 * Java home can be created and written to. Only if that check passes does it call load.main with
 * -a and the absolute control URL, so the installer runs in applet mode in its own window. A
 * missing parameter, a bad URL or any other exception is shown in the status label, and all but
 * the last also raise an error dialog; a failed permission check also opens a help page in the
 * browser.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.OS;
import com.valbeza.ui.UiUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

// Applet for the JExpress GUI Installer. Checks write permissions and
// starts the loader.
public class JExpressLoaderApplet extends JApplet implements JExpressConstants
{
    /**
     * Final field, set once in the constructor; both debugLog overloads have empty bodies, so no
     * debug output is produced either way.
     */
    final boolean debugging;
    String controlUrl;

    JLabel status;

    public void init()
    {
        debugLog("Started init");
        try
        {
            UiUtilities.setLookAndFeel();

            setSize(400, 200);
            Container p = getContentPane();
            p.setLayout(new BorderLayout());
            JPanel pp = new JPanel();
            pp.setLayout(new BorderLayout());
            pp.setBorder(new BevelBorder(BevelBorder.RAISED));
            status = new JLabel(
                "Preparing JExpress Install Wizard. Please wait...",
                JLabel.CENTER);
            status.setSize(400, 200);
            pp.add(status, BorderLayout.CENTER);
            p.add(pp, BorderLayout.CENTER);

            show();
            debugLog("Called show");
            // The "control" applet parameter; a missing or empty value is reported as an error and
            // nothing is loaded.
            controlUrl = getParameter("control");
            String command = "load";
            if ( (controlUrl != null) && (controlUrl.length() > 0))
            {
                try
                {
                    debugLog(new StringBuffer("controlUrl: ").
                        append(controlUrl).toString());
                    // Relative values are resolved against the page, so control="setup/ctl" on a
                    // page in /apps/ gives /apps/setup/ctl.
                    URL controlURLObj = new URL(getDocumentBase(),
                        controlUrl);
                    debugLog( new StringBuffer("full controlUrl: ").append(
                        controlURLObj).toString());
                    // This string is used only for debug output; the real launch arguments are the
                    // params array built below.
                    command += ("-a " + controlURLObj);
                    debugLog( new StringBuffer("command: ")
                        .append(command).toString());

                    // Without write access nothing is launched, because havePermissions has
                    // already reported the problem to the user.
                    if (havePermissions())
                    {
                        String[] params = new String[]
                            {
                            "-a", controlURLObj.toString()
                        };
                        // Runs the loader's main in this VM with applet mode on, so the download
                        // goes to the folder that was just checked.
                        load.main(params);
                        // Tell the user the wizard runs in another window.
                        UiUtilities.update(status,
                            "JExpress Install Wizard runs in another window");
                    }
                }
                catch (MalformedURLException ex)
                {
                    String[] errs = new String[]
                        {
                        "Bad control url:",
                        controlUrl};
                    debugLog(new StringBuffer(errs[0]).append(errs[1]).
                        toString());
                    UiUtilities.noteError(errs);
                    UiUtilities.update(status, "Error");
                }
            }
            else
            {
                String errstr = "No control url specified.";
                debugLog(errstr);
                UiUtilities.noteError(errstr);
                UiUtilities.update(status, "Error");
            }
        }
        catch (Exception ex)
        {
            debugLog(ex);
            load.log(ex);
            UiUtilities.update(status, "Error");
        }
    }

    /**
     * Returns true only if the install folder exists or can be created and a test file can be
     * written there; the test file is then deleted.
     */
    boolean havePermissions()
        throws MalformedURLException
    {
        boolean ok = false;
        try
        {
            ok = false;
            // This gets the directory we are going to try to install to.
            File dir = InstallerInstaller.getDirectory();
            if (dir.exists() || dir.mkdirs())
            {
                ok = true;
            }
            if (ok)
            {
                // At this point, the directory exists and the dir is ready for
                // a write test so lets try one.
                File file = new File(dir,"xyzzy");
                try
                {
                    FileWriter fw = new FileWriter(file);
                    fw.write("test");
                    fw.close();
                }
                catch (Throwable t)
                {
                    ok = false;
                }
                file.delete();
             }
        }
        catch (Throwable t)
        {
            ok = false;
        }
        if (!ok)
        {
            // On failure the message goes to both the label and a dialog, and the browser is sent
            // to a help page chosen by platform; a MalformedURLException from building that URL is
            // passed to the caller.
            String errstr =
                "Permissions file (identitydb.obj) is not in the correct directory.";
            UiUtilities.update(status, errstr);
            UiUtilities.noteError(errstr);
            URL url;
            if (OS.isWindows())
            {
                url = new URL("http://www.vendor.example/JExpress/Eval/ewinapp.html");
            }
            else
            {
                url = new URL("http://www.vendor.example/JExpress/Eval/eapp.html");
            }
            getAppletContext().showDocument(url);
        }
        debugLog(new StringBuffer("havePermissions: ").append(ok).toString());
        return ok;
    }

    // Gets loader from control url
    boolean installLoader()
        throws MalformedURLException
    {
        // Downloads the file named JExpressLoader with the same backup and restore handling that
        // is used for the installer jar.
        InstallerInstaller loader = new InstallerInstaller();
        loader.getFile("JExpressLoader", controlUrl);
        boolean ok = loader.isOk();
        if (loader.isFirewallError())
        {
            debugLog("Firewall error while installing loader");
            String machine;
            try
            {
                // Only the host name is passed on; if the control URL cannot be parsed, the whole
                // string is used instead.
                machine = new URL(controlUrl).getHost();
            }
            catch (Exception ex1)
            {
                machine = controlUrl;
            }
            firewallExit(machine);
        }
        debugLog(new StringBuffer("installLoader: ").append(ok).toString());
        return ok;
    }

    void firewallExit(String machine)
        throws MalformedURLException
    {
        // Unlike the loader's firewallExit, this does not end anything: it only shows an error
        // dialog and opens a help page.
        UiUtilities.noteError(
            "Detected proxy or firewall. Use Firewall installer version.");
        URL url = new URL("http://www.vendor.example/JExpress/Eval/esa.html");
        getAppletContext().showDocument(url);
    }

    /**
     * Appends "name=value" to v only when the applet parameter is present and non-empty.
     */
    void addParameter(String name, Vector v)
    {
        String value = getParameter(name);
        if ( (value != null) && (value.length() > 0))
        {
            v.addElement(new StringBuffer(name).append('=').append(value).
                toString());
        }
    }

    void debugLog(String msg)
    {
    }

    void debugLog(Throwable t)
    {
    }

    public JExpressLoaderApplet()
    {
        // The final field must be assigned in the constructor; false leaves debugging off.
        debugging = false;
    }

}
