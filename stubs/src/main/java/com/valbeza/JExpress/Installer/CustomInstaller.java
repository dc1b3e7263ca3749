/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.JExpress.Installer;

/** What kind of install runs: the stand-in installs one component into one directory. */
public class CustomInstaller
{
    /** @return false: there is one group of files. */
    public static boolean multipleFileGroups()
    {
        return false;
    }

    /** @return false: there is one component. */
    public static boolean multipleComponents()
    {
        return false;
    }

    /** @return false: everything goes into one directory. */
    public static boolean multipleDirInstall()
    {
        return false;
    }
}
