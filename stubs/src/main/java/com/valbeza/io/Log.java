/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A log file &lt;name&gt;.log in the user's home directory, or in the temp directory after
 * setUseTempDirectory(true). The file is opened at the first message and appended to.
 */
public class Log
{
    static boolean alwaysFlush = true, useTempDirectory = false;

    final String name;

    boolean logging = true;

    PrintWriter out;

    /** A log named name; nothing is written until a message comes. */
    public Log(String name)
    {
        this.name = name;
    }

    /** Whether every message is flushed at once (true by default). */
    public static void setAlwaysFlush(boolean flush)
    {
        alwaysFlush = flush;
    }

    /** Whether logs go to the temp directory instead of the user's home directory. */
    public static void setUseTempDirectory(boolean useTemp)
    {
        useTempDirectory = useTemp;
    }

    /** Turns the writing of messages on or off. */
    public void setLogging(boolean on)
    {
        logging = on;
    }

    /** Writes a message line. */
    public synchronized void write(String msg)
    {
        if (!logging)
            return;
        if (out == null)
        {
            File dir = new File(System.getProperty(useTempDirectory ? "java.io.tmpdir" : "user.home"));
            try
            {
                out = new PrintWriter(new FileWriter(new File(dir, name + ".log"), true));
            }
            catch (IOException e)
            {
                logging = false;
                return;
            }
        }
        out.println(msg);
        if (alwaysFlush)
            out.flush();
    }

    /** Writes an exception with its stack trace. */
    public void write(Throwable t)
    {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        write(text.toString());
    }

    /** Stops logging and closes the file; setLogging(true) starts it again. */
    public synchronized void stopLogging()
    {
        logging = false;
        if (out != null)
            out.close();
        out = null;
    }
}
