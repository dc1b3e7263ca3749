/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * The installer: holds the install property list, hands out the files it carries (class path
 * resources, extracted into the temp directory) and runs the installer steps that run on this
 * machine.
 */
public class JExpressInstaller
{
    static JExpressInstaller installer;

    final PropertyList propertyList;

    final Log log = new Log("installer");

    /** Makes the installer for an install property list the current one. */
    public JExpressInstaller(PropertyList propertyList)
    {
        this.propertyList = propertyList;
        installer = this;
    }

    /** @return the current installer. */
    public static JExpressInstaller getInstaller()
    {
        return installer;
    }

    /**
     * Installs from a control file, with the arguments load.getInstallerArgs makes: the url of the
     * control file (an install property list), then "-q &lt;dir&gt;" to install into dir; then
     * ends the program.
     */
    public static void main(String[] args) throws Exception
    {
        PropertyList pl = new PropertyList();
        try (InputStream in = new URL(args[0]).openStream())
        {
            pl.load(in);
        }
        for (int i = 1; i < args.length - 1; i++)
            if (args[i].equals("-q"))
                pl.setProperty("applicationDirectory", args[i + 1]);
        new JExpressInstaller(pl).install();
        // The install is done: the installer program ends, whatever windows its loader still holds.
        System.exit(0);
    }

    /**
     * Runs the steps in the order they need: the menus and launchers, the uninstaller (it lists the
     * menu entries made), the desktop icons (they add to the uninstall list); then removes the
     * temp files.
     */
    public void install() throws Exception
    {
        new File(getProperty("applicationDirectory")).mkdirs();
        new CustomMenuInstaller(this, log).addMenus();
        new UninstallPanel(propertyList, log).setActive(true);
        ((WizardPanel)Class.forName("CreateDesktopIcon").getConstructor(PropertyList.class, Log.class)
            .newInstance(propertyList, log)).setActive(true);
        log.stopLogging();
        TempFiles.delete();
    }

    /** Puts the named file the installer carries into the temp directory; false if it has none. */
    public boolean extractFile(String name)
    {
        return LangUtilities.getResourceAsFile(TempFiles.getFile(new File(name).getName()).getPath());
    }

    /** Puts the named file the installer carries into a directory; false if it has none. */
    public boolean getResourceAsFile(String name, String dir)
    {
        return LangUtilities.getResourceAsFile(new File(dir, name).getPath());
    }

    /** @return the text of the install property list under key, or the key if it has none. */
    public String getLocalizedString(String key)
    {
        return propertyList.getProperty(key, key);
    }

    /** @return the install property, or null. */
    public String getProperty(String key)
    {
        return propertyList.getProperty(key);
    }

    /** @return the install property, or the default. */
    public String getProperty(String key, String defaultValue)
    {
        return propertyList.getProperty(key, defaultValue);
    }

    /** @return the install property list. */
    public PropertyList getPropertyList()
    {
        return propertyList;
    }

    /** @return the installer's temp directory. */
    public File getTempDirectory()
    {
        return TempFiles.getDefaultDirectory();
    }

    /** @return the program's class path, property installUserClasspath (default "."). */
    public String getUserClasspath()
    {
        return JRE.convertFileSeparator(getProperty("installUserClasspath", "."));
    }

    /** @return who made the installer: nobody named in the stand-in. */
    public String installedCreatedBy()
    {
        return "";
    }

    /** @return false: the stand-in does not install servlets. */
    public boolean isServlet()
    {
        return false;
    }

    /** @return false: there is one component. */
    public boolean multipleComponents()
    {
        return false;
    }

    /** Logs an error. */
    public void logError(String msg)
    {
        log.write(msg);
    }

    /** Logs an exception with what failed in which object. */
    public void logException(Object source, String msg, Exception e)
    {
        log.write(source.getClass().getName() + ": " + msg);
        log.write(e);
    }

    /** Logs what the installer does. */
    public void logToInstaller(String msg)
    {
        log.write(msg);
    }
}
