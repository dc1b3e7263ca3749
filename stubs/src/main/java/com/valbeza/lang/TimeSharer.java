/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.lang;

/** Lets other threads run during long loops. */
public class TimeSharer
{
    /** Gives other threads a turn. */
    public static void yield()
    {
        Thread.yield();
    }
}
