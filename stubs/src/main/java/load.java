/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The loader host: entry point of the loader, its status output, the arguments of the installer. */
public class load
{
    /** Starts the loader. */
    public static void main(String[] args)
    {
        JExpressLoader.main(args);
    }

    /** Prints a status line. */
    public static void statusLog(String msg)
    {
        System.out.println(msg);
    }

    /** Prints an exception. */
    public static void log(Throwable t)
    {
        t.printStackTrace();
    }

    /** Prints the error and ends the program. */
    public static void errorExit(String msg)
    {
        System.err.println(msg);
        System.exit(1);
    }

    /** Ends the program. */
    public static void exit()
    {
        System.exit(0);
    }

    /** Reports that the installer has run from the control url. */
    public static void installingFromFiles(String controlUrl)
    {
        statusLog("installed from " + controlUrl);
    }

    /** @return the arguments of the installer: the control url, "-q &lt;dir&gt;" if silent, then the extras. */
    public static String[] getInstallerArgs(String controlUrl, boolean applet, boolean silent, String dir,
        String extras)
    {
        List<String> args = new ArrayList<String>(Arrays.asList(controlUrl));
        if (silent)
            args.addAll(Arrays.asList("-q", dir));
        if (extras.length() > 0)
            args.addAll(Arrays.asList(extras.split(" +")));
        return args.toArray(new String[0]);
    }
}
