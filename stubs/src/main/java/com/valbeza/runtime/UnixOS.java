/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Launch scripts, menu entries (freedesktop .desktop files) and links on Unix systems. */
public class UnixOS
{
    Log log;

    String launchDirName = "";

    /** Logs to the log unixcmds. */
    public UnixOS()
    {
        this(new Log("unixcmds"));
    }

    /** Logs to log. */
    public UnixOS(Log log)
    {
        this.log = log;
    }

    /** Sets the directory the launch scripts go into (the working directory if it does not exist). */
    public void setLaunchDirName(String launchDirName)
    {
        this.launchDirName = launchDirName;
    }

    /**
     * Writes the launch script fileName, which runs "[cmdPrefix]executable args" (the prefix for
     * Java programs) in workDir; with a menu folder, also the menu entry title in that folder.
     */
    public void addLaunchScript(String folder, String workDir, String title, String fileName,
        boolean java, boolean console, boolean swing, String cmdPrefix, String executable, String args, String icon)
    {
        addLaunchScript(folder, workDir, title, fileName, java, console, swing, cmdPrefix, executable, args, icon,
            false, false);
    }

    /** As the form above; the last two flags (every caller passes false) are not used. */
    public void addLaunchScript(String folder, String workDir, String title, String fileName,
        boolean java, boolean console, boolean swing, String cmdPrefix, String executable, String args, String icon,
        boolean flag1, boolean flag2)
    {
        File dir = new File(launchDirName);
        File script = new File(dir.isDirectory() ? dir : new File(workDir), fileName);
        String command = (java ? cmdPrefix : "") + executable + (args.length() > 0 ? " " + args : "");
        try (PrintWriter out = new PrintWriter(new FileWriter(script)))
        {
            out.println("#!/bin/sh");
            if (workDir.length() > 0)
                out.println("cd \"" + workDir + '"');
            out.println(command);
        }
        catch (IOException e)
        {
            log.write(e);
            return;
        }
        chmod("0755", script.getPath());
        log.write("launch script " + script.getPath() + ": " + command);
        if (folder.length() > 0)
        {
            addMenuEntry(new File(getGnomeMenuDir(), folder), title, script, workDir, icon, console);
            if (new File(getKdeMenuDir()).isDirectory())
                addMenuEntry(new File(getKdeMenuDir(), folder), title, script, workDir, icon, console);
        }
    }

    void addMenuEntry(File dir, String title, File script, String workDir, String icon, boolean console)
    {
        dir.mkdirs();
        File entry = new File(dir, title + ".desktop");
        try (PrintWriter out = new PrintWriter(new FileWriter(entry)))
        {
            out.println("[Desktop Entry]");
            out.println("Type=Application");
            out.println("Name=" + title);
            out.println("Exec=\"" + script.getAbsolutePath() + '"');
            if (workDir.length() > 0)
                out.println("Path=" + workDir);
            if (icon.length() > 0)
                out.println("Icon=" + icon);
            out.println("Terminal=" + console);
            log.write("menu entry " + entry.getPath());
        }
        catch (IOException e)
        {
            log.write(e);
        }
    }

    /** @return the menu directory of KDE's own older menus, ~/.kde/share/applnk (entries go there only if it exists). */
    public String getKdeMenuDir()
    {
        return System.getProperty("user.home") + "/.kde/share/applnk";
    }

    /** @return the user's freedesktop.org menu directory, ~/.local/share/applications (read by GNOME and KDE). */
    public String getGnomeMenuDir()
    {
        return System.getProperty("user.home") + "/.local/share/applications";
    }

    /** Makes link a symbolic link to target, replacing what is there. */
    public void symbolicallyLinkFile(String target, String link)
    {
        try
        {
            Files.deleteIfExists(Paths.get(link));
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        }
        catch (IOException e)
        {
            log.write(e);
        }
    }

    /** Sets the file's mode (octal, as the chmod command takes it). */
    public void chmod(String mode, String path)
    {
        try
        {
            new ProcessBuilder("chmod", mode, path).start().waitFor();
        }
        catch (Exception e)
        {
            log.write(e);
        }
    }
}
