/*
 * A small window that fetches and starts the installer. main parses the command line, the
 * constructor sets up the log and the progress window, and launch runs the work on a separate
 * thread and waits for it with join. On that thread, run first copies swingall.jar into the JRE
 * lib folder on 1.0 or 1.1 VMs. It then either downloads the installer jar into
 * <java.home>/bin/install and starts it as a new process (applet mode, -a), or loads the
 * installer's main class in this VM and calls its main method by reflection. The ok flag is shared
 * between the two threads: a failed step clears it, and launch reports an error if it is false
 * after the join.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.UiUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

// Base loading class for JExpress installers. Starts a Thread that
// installs Swing if needed and then runs the installer.
//
public class JExpressLoader extends JFrame implements Runnable,
    JExpressConstants
{
    /**
     * Fixed at false, so debugLog prints nothing; if set to true, every message is printed as a
     * stack trace.
     */
    public static final boolean debugging = false;

    Log log;
    String controlUrl;
    boolean appletInstall;
    boolean silentInstall;
    String installDirectory;
    String extraParameters;
    /**
     * Written by the loader thread and read by launch only after join returns, which makes the
     * thread's writes visible to launch.
     */
    boolean ok;

    Thread loaderThread;

    JLabel status,
        fileStatus;
    JProgressBar progressBar;

    /**
     * The install folder, used by runInstaller as the working directory and as the classpath
     * location of the main jar.
     */
    File dir;

    // Ctor
    public JExpressLoader(String commandUrl, boolean isApplet,
        boolean isSilent, String installDir, String extras)
    {
        // Same path as InstallerInstaller.getDirectory, which is where installJarFile downloads
        // to, so runInstaller finds the jar here.
        String jreInstallDir = JRE.getJavaHome() + "bin"
            + File.separator + "install";
        dir = new File(jreInstallDir);

        // In applet mode the folder is created up front, and the Log settings are changed before
        // the first Log is constructed on the next line, so this loader's log already uses them.
        if (isApplet)
        {
            dir.mkdirs();
            Log.setAlwaysFlush(false);
            Log.setUseTempDirectory(true);
        }

        log = new Log("loader");
        debugLog("started JExpressLoader");

        // Each string argument is trimmed here, so none of them may be null.
        controlUrl = commandUrl.trim();
        appletInstall = isApplet;
        silentInstall = isSilent;
        installDirectory = installDir.trim();
        extraParameters = extras.trim();

        logStatus("instantiated");
        logMessage("Control url is " + controlUrl);

        // GUI
        Container p = getContentPane();
        p.setLayout(new BorderLayout());
        p.add(createMainPanel(), BorderLayout.CENTER);

        setTitle("JExpress Installer");
        // The adapter forwards only closing events from this frame to
        // JExpressLoader_WindowClosing.
        addWindowListener(new JExpressLoaderWindow(this));
        pack();

        UiUtilities.centerOnScreen(this);
    }

    /**
     * Closing the window only hides it; it does not stop the loader thread or end the program.
     */
    void JExpressLoader_WindowClosing(WindowEvent event)
    {
        setVisible(false);
    }

    JPanel createMainPanel()
    {
        JPanel p = new JPanel();
        // Six rows: heading, a rigid spacer that sets the width to 400 pixels, the progress bar, a
        // strut, the status line and the file status line.
        p.setLayout(new GridLayout(6, 1));
        p.setBorder(new EmptyBorder(20, 20, 20, 20));
        p.add(new JLabel("Getting installer..."));
        p.add(Box.createRigidArea(new Dimension(400, 20)));
        progressBar = new JProgressBar();
        progressBar.setMaximum(100);
        p.add(progressBar);
        p.add(Box.createVerticalStrut(20));
        status = new JLabel("");
        p.add(status);
        fileStatus = new JLabel("", JLabel.CENTER);
        p.add(fileStatus);
        return p;
    }

    // Start loading the JExpress application.
    public void launch()
    {
        logStatus("launched");
        ok = true;

        if (ok)
        {
            logMessage("Ready to install");
            loaderThread = new Thread(this);
            loaderThread.start();
            try
            {
                // join blocks the caller until run has finished, so the download or the in-process
                // installer call is complete before ok is checked.
                loaderThread.join();
            }
            catch (Exception ex)
            {
                log.write(ex);
                logMessage(ex.getMessage());
                ok = false;
            }
        }

        if (!ok)
        {
            errorExit("Unable to load JExpress Installer");
        }

        load.installingFromFiles(controlUrl);
    }

    // Run without intervention.
    public void run()
    {
        // Runs before the installer is started, so that on old VMs the Swing classes can be in
        // place first.
        installSwing();

        // The option values parsed by main are turned into the installer's argument array here.
        String[] params = load.getInstallerArgs(controlUrl, appletInstall,
            silentInstall, installDirectory, extraParameters);

        // Applet mode downloads the jar and starts a separate process; otherwise the installer's
        // main class must already be loadable in this VM, and it is called in-process.
        if (appletInstall)
        {
            if (installJarFile("JExpressInstaller.jar"))
            {
                runInstaller(params);
            }
            else
            {
                logMessage("Unable to install JExpressInstaller.jar");
                ok = false;
            }
        }
        else
        {
            invokeInstaller(params);
        }
    }

    // Downloads the jar file from the control url.
    // The jar file goes to <java.home>/bin/install
    boolean installJarFile(String jarName)
    {
        logMessage(new StringBuffer("installing jar file ").append(
            jarName).toString());
        InstallerInstaller jar = new InstallerInstaller();
        // The boolean result is ignored; the outcome is read afterwards from isFirewallError and
        // isOk.
        jar.getFile(jarName, controlUrl);

        if (jar.isFirewallError())
        {
            logMessage("got firewall error while installing jar file");
            String machine;
            try
            {
                // Only the host name is shown to the user; if the control URL cannot be parsed,
                // the whole string is shown instead.
                machine = new URL(controlUrl).getHost();
            }
            catch (Exception ex)
            {
                log.write(ex);
                logMessage(ex.getMessage());
                machine = controlUrl;
            }
            firewallExit(machine);
        }
        logMessage(new StringBuffer("installed jar file: ").append(jar.
            isOk()).toString());
        return jar.isOk();
    }

    // Copy swingall.jar into the JRE lib directory on 1.0/1.1 VMs.
    void installSwing()
    {
        try
        {
            String ver = System.getProperty("java.version");
            // This is a prefix check, so "1.1.8" and "1.0.2" both match; on any other version the
            // copy is skipped entirely.
            if (ver.startsWith("1.1") || ver.startsWith("1.0"))
            {
                // The source jar is looked up relative to the current working directory.
                File swingFile = new File("swingall.jar");
                File libDir = new File( (JRE.getJavaHome() + "lib"));
                File libSwingFile = new File(libDir, "swingall.jar");
                logMessage(new StringBuffer("installing swing ").append(
                    swingFile.getPath()).append(" to ").append(libSwingFile.
                    getPath()).toString());
                /** If swing is already there don't install.*/
                if (swingFile.exists())
                {
                    if (!libSwingFile.exists())
                    {
                        try
                        {
                            FileSystem.copyFile(swingFile, libSwingFile);
                            logMessage(new StringBuffer(
                                "installed swing in ").append(libDir.getPath()).
                                toString());
                        }
                        catch (Exception ex)
                        {
                            logMessage(new StringBuffer(
                                "unable to copy swingall.jar to ").append(
                                libDir.getPath()).toString());
                        }
                    }
                    else
                    {
                        logMessage(new StringBuffer(
                            "swing already installed in ").append(libDir.
                            getPath()).toString());
                    }
                }
                else
                {
                    // A missing local jar is reported only when the lib folder has no copy either.
                    if (!libSwingFile.exists())
                    {
                        logMessage("swingall.jar not found");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log.write(ex);
            logMessage(ex.getMessage());
        }
    }

    void exit()
    {
        // Temporary files are deleted before the exit is logged and the window is hidden.
        TempFiles.delete();
        logMessage("exiting");
        if (isVisible())
        {
            setVisible(false);
        }
        load.exit();
    }

    void runInstaller(String[] params)
    {
        try
        {
            // Example: main class X with parameters -a and C:\My Apps gives the command X -a
            // "C:\My Apps"; only parameters that contain a space are wrapped in double quotes.
            String commandLine = getMainClassName();
            for (int i = 0; i < params.length; i++)
            {
                // Quote arguments that contain spaces.
                if (params[i].indexOf(" ") != -1)
                {
                    commandLine = commandLine + " \"" + params[i] + '"';
                }
                else
                {
                    commandLine = commandLine + ' ' + params[i];
                }
            }
            // The classpath is "." plus the main jar inside dir, joined with the platform path
            // separator, for example .:<dir>/JExpressInstaller.jar on Unix.
            String classpath = new StringBuffer(".")
                .append(File.pathSeparator)
                .append(dir.getPath()).append(File.separator)
                .append(getMainJarFilename()).toString();
            logMessage("Running: \"" + commandLine + "\" in directory \"" +
                dir.getPath() + "\" with classpath of \""
                + classpath + '"');
            JRE.launchCommand(commandLine, classpath, "", dir, false, true);
        }
        catch (Exception ex)
        {
            log.write(ex);
            logMessage(ex.getMessage());
            ok = false;
        }
    }

    void invokeInstaller(String[] params)
    {
        try
        {
            logStatus("running app");
            setStatus("Loading...");
            // If the class cannot be found, Class.forName throws; the outer handler catches this,
            // logs the class name and clears ok.
            Class mainClass = Class.forName(this.getMainClassName());

            if (mainClass != null)
            {
                try
                {
                    // Linear scan for the first public method named main, where each non-matching
                    // name is logged with a 1-based index; overloads are not told apart by
                    // signature.
                    Method[] methods = mainClass.getMethods();
                    int i = 0;
                    while (i < methods.length)
                    {
                        if (methods[i].getName().equals("main"))
                        {
                            break;
                        }
                        logStatus("methods [" + String.valueOf(i + 1) + "]: " +
                            methods[i++].getName());
                    }
                    if (i < methods.length)
                    {
                        logStatus("using main in " + methods[i].getName());
                        Method mainMethod = methods[i];
                        // The whole params array is wrapped as the single String[] argument of
                        // main; passing params directly to invoke would spread it as separate
                        // arguments.
                        Object[] args = new Object[1];
                        args[0] = params;
                        try
                        {
                            logStatus("about to launch application");
                            // The receiver is null because main is static; this call runs the
                            // installer to completion on the loader thread.
                            mainMethod.invoke(null, args);
                            logStatus("application launched");
                            // The window is hidden only when main returns normally.
                            setVisible(false);
                        }
                        catch (InvocationTargetException ex)
                        {
                            logMessage(new StringBuffer(
                                "Exception in main class \"").append(
                                this.getMainClassName()).append('"').toString());
                            // Logs the exception thrown inside main itself, not the reflection
                            // wrapper around it.
                            log.write(ex.getTargetException());
                            logMessage(ex.getMessage());
                            ok = false;
                        }
                    }
                    else
                    {
                        logMessage("No main() method found");
                        ok = false;
                    }
                }
                catch (Exception ex)
                {
                    logMessage(new StringBuffer(
                        "Could not get methods for main class \"").append(
                        this.getMainClassName()).append('"').toString());
                    log.write(ex);
                    logMessage(ex.getMessage());
                    ok = false;
                }
            }
            else
            {
                logMessage(new StringBuffer("Could not load main class \"").
                    append(this.getMainClassName()).toString());
            }
        }
        catch (Exception ex)
        {
            logMessage(new StringBuffer("Could not load main class \"").append(
                this.getMainClassName()).append('"').toString());
            log.write(ex);
            logMessage(ex.getMessage());
            ok = false;
        }
    }

    /** Override in subclasses.
     */
    String getMainClassName()
    {
        // A trailing ".class" is stripped, so "a.b.C.class" becomes "a.b.C"; a name from a
        // subclass without that suffix is returned unchanged.
        String className = "com.valbeza.JExpress.Installer.JExpressInstaller.class";

        if (className.endsWith(".class"))
        {
            className = className.substring(0, className.lastIndexOf('.'));
        }

        return className;
    }

    /** Override in subclasses.
     */
    String getMainJarFilename()
    {
        return "JExpressInstaller.jar";
    }

    void firewallExit(String machine)
    {
        logMessage(new StringBuffer("Unknown host :").append(machine).toString());
        // Logs the host that could not be reached, then ends through errorExit with a message
        // suggesting the firewall version of the installer.
        errorExit("Detected proxy or firewall. Use Firewall installer version.");
    }

    void setStatus(String text)
    {
        // Labels are updated only once they exist; the message is always logged.
        if (status != null)
        {
            UiUtilities.update(status, text);
            UiUtilities.update(fileStatus, "");
        }
        debugLog(text);
        logMessage(text);
    }

    void logStatus(String status)
    {
        debugLog(status);
        logMessage(status);
        // Besides the local log, each status is passed to load.statusLog with a "JExpressLoader: "
        // prefix.
        load.statusLog(new StringBuffer("JExpressLoader: ").append(status)
            .toString());
    }

    void logMessage(String msg)
    {
        log.write(msg);
        debugLog(msg);
    }

    // Print error message and possible alternative.
    void errorExit(String errorMsg)
    {
        logMessage(errorMsg);
        // The message is written to the local log before it is handed to load.errorExit.
        load.errorExit(errorMsg);
    }

    // Entry point for JExpressLoader.
    public static void main(String[] args)
    {
        load.statusLog("JExpressLoader: main started");

        // Default control URL, replaced by any argument that does not start with "-"; if there are
        // several such arguments, the last one wins.
        String controlUrl = "QzControlUrl                                                                               .";
        boolean appletInstall = false;
        boolean silentInstall = false;
        String installDir = "";
        String extras = "";

        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            // Recognized options are -a (applet mode), -q (silent install to a folder) and -p
            // (extra parameters); other options are ignored.
            if (arg.startsWith("-"))
            {
                String option = arg.substring(1);
                if (option.equals("a"))
                {
                    appletInstall = true;
                }
                else if (option.equals("q"))
                {
                    i++;
                    if (i < args.length)
                    {
                        // Words after -q are collected until the next -p or -a, or the end, and
                        // joined with single spaces, so a folder name with spaces needs no
                        // quoting: "-q C:\My Apps" gives "C:\My Apps".
                        while ( (i < args.length) &&
                               !args[i].equalsIgnoreCase("-p") &&
                               !args[i].equalsIgnoreCase("-a"))
                        {
                            // silentInstall is set only when at least one word follows -q.
                            silentInstall = true;
                            installDir += (args[i] + ' ');
                            i++;
                        }
                        installDir = installDir.trim();
                    }
                    else
                    {
                        // If -q is the last argument, a note is shown and the process exits with
                        // status 1; a trailing -p is accepted silently.
                        UiUtilities.note("Expected directory after -q");
                        System.exit(1);
                    }
                }
                else if (option.equals("p"))
                {
                    i++;
                    if (i < args.length)
                    {
                        // -p collects words the same way, stopping at -q or -a, and joins them
                        // with single spaces into extras.
                        while ( (i < args.length) &&
                               !args[i].equalsIgnoreCase("-q") &&
                               !args[i].equalsIgnoreCase("-a"))
                        {
                            extras += (args[i]);
                            extras += ' ';
                            i++;
                        }
                        extras = extras.trim();
                    }
                }
            }
            else
            {
                controlUrl = arg;
            }
        }

        JExpressLoader loader = new JExpressLoader(controlUrl, appletInstall,
            silentInstall, installDir, extras);
        loader.launch();
    }

    /**
     * Prints nothing while debugging is false; otherwise it prints the message with a stack trace
     * showing the caller.
     */
    public static void debugLog(String msg)
    {
        if (debugging)
        {
            new Exception(msg).printStackTrace();
        }
    }

    /** Used to get window events out of the instance of this class.
     */
    static class JExpressLoaderWindow extends WindowAdapter
    {
        /**
         * The frame whose closing events this adapter handles; set once in the constructor.
         */
        final JExpressLoader loader;

        JExpressLoaderWindow(JExpressLoader adaptee)
        {
            loader = adaptee;
        }

        @Override
        public void windowClosing(WindowEvent e)
        {
            Object o = e.getSource();
            // Acts only when the event source is the frame this adapter was created for.
            if (o == loader)
            {
                loader.JExpressLoader_WindowClosing(e);
            }
        }
    } ;
}
