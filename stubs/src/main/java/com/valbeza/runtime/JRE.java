/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Java runtime that runs the installer, and Java command lines for it. */
public class JRE
{
    /** @return java.home, with a separator at the end. */
    public static String getJavaHome()
    {
        return System.getProperty("java.home") + File.separator;
    }

    /** @return the path of the JVM command name (default java) in the Java home's bin directory. */
    public static String getNativeExecutable(String name)
    {
        return getNativeExecutable(name, false);
    }

    /** @return the path of the JVM command name; with console, javaw becomes java. */
    public static String getNativeExecutable(String name, boolean console)
    {
        if (name == null || name.length() == 0 || (console && name.equals("javaw")))
            name = "java";
        return getJavaHome() + "bin" + File.separator + name + (OS.isWindows() ? ".exe" : "");
    }

    /** @return where Swing lies in a 1.1 runtime: lib/swingall.jar. */
    public static String getSwingPath()
    {
        return getJavaHome() + "lib" + File.separator + "swingall.jar";
    }

    /** @return the path with the other system's file separators turned into this one's. */
    public static String convertFileSeparator(String path)
    {
        return path.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
    }

    /** @return the command prefix unchanged: Swing is part of every runtime this runs on. */
    public static String adjustJreClasspath(String commandPrefix, String dir, boolean relative, boolean useSwing)
    {
        return commandPrefix;
    }

    /** @return "&lt;jvm&gt; [&lt;jvm parameters&gt;] -cp &lt;classpath&gt; " (this runtime's JVM, whatever the flags). */
    public static String getCommandPrefix(String jvmName, String classpath, String jvmParameters,
        boolean jvm32bit, boolean firstJre)
    {
        String jvm = getNativeExecutable(jvmName);
        if (jvm.indexOf(' ') != -1)
            jvm = '"' + jvm + '"';
        if (classpath.indexOf(' ') != -1)
            classpath = '"' + classpath + '"';
        return jvm + ' ' + (jvmParameters.length() > 0 ? jvmParameters + ' ' : "") + "-cp " + classpath + ' ';
    }

    /**
     * Starts "&lt;class&gt; &lt;arguments&gt;" (double quotes group an argument) in a new JVM in dir,
     * without waiting; the two flags are not used.
     */
    public static void launchCommand(String command, String classpath, String jvmParameters, File dir,
        boolean flag1, boolean flag2) throws IOException
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(getNativeExecutable(""));
        if (jvmParameters.trim().length() > 0)
            cmd.addAll(Arrays.asList(jvmParameters.trim().split(" +")));
        cmd.add("-cp");
        cmd.add(classpath);
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (m.find())
            cmd.add(m.group(1) != null ? m.group(1) : m.group(2));
        new ProcessBuilder(cmd).directory(dir).inheritIO().start();
    }
}
