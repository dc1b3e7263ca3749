/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Downloads files that lie beside a control url. */
public class JarInstaller
{
    boolean ok, firewallError;

    /** Downloads the file name beside url into dir; null if that fails. */
    public File downloadFile(String name, String url, File dir)
    {
        ok = false;
        firewallError = false;
        File file = new File(dir, name);
        try (InputStream in = new URL(new URL(url), name).openStream())
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ok = true;
        }
        catch (UnknownHostException e)
        {
            firewallError = true;
        }
        catch (IOException e)
        {
        }
        return ok ? file : null;
    }

    /** @return whether the last download worked. */
    public boolean isOk()
    {
        return ok;
    }

    /** @return whether the last download failed because the host could not be reached by name. */
    public boolean isFirewallError()
    {
        return firewallError;
    }
}
