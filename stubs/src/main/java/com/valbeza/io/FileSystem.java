/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files. */
public class FileSystem
{
    /** Copies a file over another, or into a directory under its own name. */
    public static void copyFile(File from, File to) throws IOException
    {
        if (to.isDirectory())
            to = new File(to, from.getName());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies a file over another, or into a directory under its own name. */
    public static void copyFile(String from, String to) throws IOException
    {
        copyFile(new File(from), new File(to));
    }

    /** Copies a file over another, or into a directory under its own name. */
    public static void copyFile(String from, File to) throws IOException
    {
        copyFile(new File(from), to);
    }
}
