/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The files the installer carries (class path resources), and the last error. */
public class LangUtilities
{
    static String lastError;

    static Exception lastException;

    /** Writes the resource named like the file (at the class path root) to that file; false if there is none. */
    public static boolean getResourceAsFile(String path)
    {
        File file = new File(path);
        try (InputStream in = LangUtilities.class.getResourceAsStream("/" + file.getName()))
        {
            if (in == null)
            {
                rememberError("no resource " + file.getName());
                return false;
            }
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e)
        {
            rememberError(path, e);
            return false;
        }
    }

    /** @return whether an error was remembered since the last clearError. */
    public static boolean isError()
    {
        return lastError != null;
    }

    /** @return the last exception, or null. */
    public static Exception getLastException()
    {
        return lastException;
    }

    /** @return the last error message, or null. */
    public static String getLastError()
    {
        return lastError;
    }

    /** Forgets the last error. */
    public static void clearError()
    {
        lastError = null;
        lastException = null;
    }

    /** Remembers an exception as the last error. */
    public static void rememberError(Exception e)
    {
        rememberError(String.valueOf(e.getMessage()), e);
    }

    /** Remembers a message as the last error. */
    public static void rememberError(String msg)
    {
        rememberError(msg, null);
    }

    /** Remembers a message and its exception as the last error. */
    public static void rememberError(String msg, Exception e)
    {
        lastError = msg;
        lastException = e;
    }
}
