/*
 * Example for the stand-in of the installer runtime (not in the tree and not on any registry): it
 * plays the installer that runs the installer steps in src/main/java on this machine.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

/**
 * Installs the program into the folder given as the only argument: the launcher and menu entry
 * (&lt;folder&gt;/app/website-editor, &lt;folder&gt;/home/.local/share/applications/WebsiteEditor/),
 * the uninstall list (&lt;folder&gt;/app/JExpress/uninstall) and, on Windows, the desktop icons.
 * The user's home is set to &lt;folder&gt;/home, so the menus and logs stay in the folder too.
 */
public class InstallerExample
{
    /** Runs the install into args[0] and lists the files it made. */
    public static void main(String[] args) throws Exception
    {
        File dir = new File(args[0]).getAbsoluteFile();
        File home = new File(dir, "home");
        home.mkdirs();
        System.setProperty("user.home", home.getPath());

        // The launcher runs the program from the class path this example runs from.
        String classpath = where(InstallerExample.class);
        try
        {
            classpath += File.pathSeparator + where(Class.forName("javax.help.HelpSet"));
        }
        catch (ClassNotFoundException e)
        {
        }

        PropertyList menu = new PropertyList();
        menu.setProperty("longName", "Website Editor");
        menu.setProperty("shortName", "website-editor");
        menu.setProperty("executableFile", "com.yahoo.sitebuilder.ApplicationFrame");
        menu.setProperty("commandLineArguments", "");
        menu.setBooleanProperty("useJavaCommandPrefix", true);
        PropertyList menus = new PropertyList();
        menus.setProperty("1", text(menu));

        PropertyList pl = new PropertyList();
        pl.setProperty("packageName", "WebsiteEditor");
        pl.setProperty("applicationDirectory", new File(dir, "app").getPath());
        pl.setProperty("jvmCommandName", "java");
        pl.setProperty("installUserClasspath", classpath);
        pl.setBooleanProperty("autoupdateNever", true);
        pl.setProperty("menus", text(menus));

        new JExpressInstaller(pl).install();
        Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(System.out::println);
    }

    static String text(PropertyList pl) throws Exception
    {
        StringWriter text = new StringWriter();
        pl.store(text, null);
        return text.toString();
    }

    static String where(Class<?> c) throws Exception
    {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
