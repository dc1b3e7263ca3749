/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** The installer's temp directory, made at first use, where the files it carries are put. */
public class TempFiles
{
    static File dir;

    /** @return the temp directory. */
    public static synchronized File getDefaultDirectory()
    {
        if (dir == null)
        {
            try
            {
                dir = Files.createTempDirectory("installer").toFile();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return dir;
    }

    /** @return the file of that name in the temp directory. */
    public static File getFile(String name)
    {
        return new File(getDefaultDirectory(), name);
    }

    /** Deletes the temp directory with its files. */
    public static synchronized void delete()
    {
        if (dir != null)
        {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                files[i].delete();
            dir.delete();
            dir = null;
        }
    }
}
