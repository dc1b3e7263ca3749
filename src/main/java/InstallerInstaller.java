/*
 * Downloads a named file from a control URL into the install folder under the Java home's bin
 * directory, and keeps a .bak copy of any earlier file until the new download succeeds.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.JarInstaller;
import com.valbeza.runtime.JRE;

import java.io.File;

/**
 * Downloads the specified jar file from the control url into the
 * installer directory.
 */
public class InstallerInstaller extends JarInstaller
    implements JExpressConstants
{
    public boolean getFile(String filename, String controlurl)
    {
        // Replace any previous copy
        getDirectory().mkdirs();
        File target = new File(getDirectory(), filename);
        File backup = new File(getDirectory(), filename + ".bak");
        backup.delete();
        // renameTo returns false when there was no earlier file, so hadPrevious also means that a
        // backup now exists.
        boolean hadPrevious = target.renameTo(backup);
        File file =
                downloadFile(filename, controlurl, getDirectory());
        boolean ok = false;
        if (file != null)
        {
            ok = true;
            if (hadPrevious)
                backup.delete();
        }
        else if (hadPrevious)
        {
            // On failure, the target is removed and the backup is renamed back, so the earlier
            // copy survives a failed download.
            target.delete();
            backup.renameTo(target);
        }
        return ok;
    }

    static public File getDirectory()
    {
        // The concatenation relies on getJavaHome ending in a separator, since "bin" is appended
        // directly after it.
        String path = JRE.getJavaHome() + "bin" + File.separator + "install";
        return new File(path);
    }
}
