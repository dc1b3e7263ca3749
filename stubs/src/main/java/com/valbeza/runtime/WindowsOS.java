/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 * Windows only: the registry, Start menu and short paths are not reached; the stand-in keeps it minimal.
 */
package com.valbeza.runtime;

/** Windows registry, Start menu and paths; the stand-in reads and changes none of them. */
public class WindowsOS
{
    static String lastError = "";

    /** Forgets the last error. */
    public void clearError()
    {
        lastError = "";
    }

    /** @return null: the registry is not read. */
    public String queryWindowsRegistry(String key, String value)
    {
        return null;
    }

    /** Changes nothing: the registry is not written. */
    public void replaceWindowsRegistry(String key, String name, String value)
    {
    }

    /** @return whether this is a Windows of the NT line. */
    public boolean windowsNT()
    {
        return OS.isWindows() && !OS.isWindows95() && !OS.isWindows98();
    }

    /** Adds no Start menu item. */
    public void addMenuItem(String folder, String title, String dir, String executable, String args,
        String workDir, String icon)
    {
        lastError = "no Start menu item added: " + title;
    }

    /** Adds no Start menu item. @return false */
    public boolean addMenuItem(String folder, String title, String workDir, boolean java, boolean console,
        boolean swing, String cmdPrefix, String executable, String args, String sharedDir, String icon)
    {
        lastError = "no Start menu item added: " + title;
        return false;
    }

    /** @return the path itself, which stands for its short form. */
    public String getAncientShortPath(String path)
    {
        return path;
    }

    /** @return the JVM of the command prefix for Java programs, else the executable. */
    public String getExecutable(String workDir, boolean java, boolean console, boolean swing, String cmdPrefix,
        String executable)
    {
        return java ? cmdPrefix.substring(0, jvmEnd(cmdPrefix)) : executable;
    }

    /** @return the arguments, for Java programs after the rest of the command prefix and the class. */
    public String getArguments(String workDir, boolean java, boolean console, boolean swing, String cmdPrefix,
        String executable, String args)
    {
        return java ? (cmdPrefix.substring(jvmEnd(cmdPrefix)).trim() + ' ' + executable + ' ' + args).trim() : args;
    }

    static int jvmEnd(String cmdPrefix)
    {
        return cmdPrefix.startsWith("\"") ? cmdPrefix.indexOf('"', 1) + 1 : cmdPrefix.indexOf(' ');
    }

    /** @return the last error. */
    public static String getLastError()
    {
        return lastError;
    }
}
