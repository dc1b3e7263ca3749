/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.runtime;

/** Which operating system runs. */
public class OS
{
    static final String name = System.getProperty("os.name");

    /** @return whether this is Windows. */
    public static boolean isWindows()
    {
        return name.startsWith("Windows");
    }

    /** @return whether this is Mac OS. */
    public static boolean isMac()
    {
        return name.startsWith("Mac");
    }

    /** @return whether this is Windows 95. */
    public static boolean isWindows95()
    {
        return name.equals("Windows 95");
    }

    /** @return whether this is Windows 98. */
    public static boolean isWindows98()
    {
        return name.equals("Windows 98");
    }
}
