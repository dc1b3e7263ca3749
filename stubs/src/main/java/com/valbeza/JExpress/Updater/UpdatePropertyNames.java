/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.JExpress.Updater;

/** Names of the updater's properties; a marker, as the installer steps use none of them. */
public interface UpdatePropertyNames
{
}
