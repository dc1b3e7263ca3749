/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 * Windows only; the stand-in keeps it minimal.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;

/** Ties a copied Windows launcher to its properties file; does nothing in the stand-in. */
public class StartAppPatcher
{
    /** Patches nothing: the stand-in has no Windows launcher to patch. */
    public StartAppPatcher(Log log, String exePath, String propertiesFile, String startDir)
    {
    }
}
