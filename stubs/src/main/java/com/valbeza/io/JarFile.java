/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;

/** A jar file from which single entries are taken. */
public class JarFile
{
    final java.util.jar.JarFile jar;

    /** Opens the jar file jarName in dir. */
    public JarFile(File dir, String jarName) throws IOException
    {
        jar = new java.util.jar.JarFile(new File(dir, jarName));
    }

    /** Copies the entry into dir under its own name. */
    public void unarchiveFileToDirectory(String entryName, File dir) throws IOException
    {
        ZipEntry entry = jar.getEntry(entryName);
        if (entry == null)
            throw new FileNotFoundException(entryName);
        try (InputStream in = jar.getInputStream(entry))
        {
            Files.copy(in, new File(dir, entryName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Closes the jar file. */
    public void close() throws IOException
    {
        jar.close();
    }
}
