/*
 * Wraps another FileSystemView and forwards each overridden query to it, so subclasses can
 * override only the calls they need to change. The one exception is getSystemTypeDescription,
 * which returns null for SiteBuilderFileChooser.VirtualFile instances without asking the wrapped
 * view.
 */
package com.yahoo.sitebuilder;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public abstract class FilterFileSystemView extends FileSystemView {

    /**
     * The wrapped view; package-private, so code in this package can read or replace it.
     */
    FileSystemView parent;

    /**
     * parent must not be null, because every forwarding call dereferences it.
     */
    public FilterFileSystemView(FileSystemView parent) {
        this.parent = parent;
    }

    public File createFileObject(File dir, String filename) {
        return parent.createFileObject(dir, filename);
    }

    public File createFileObject(String path) {
        return parent.createFileObject(path);
    }

    public File createNewFolder(File containingDir) throws IOException {
        return parent.createNewFolder(containingDir);
    }

    /**
     * The parameter named parent shadows the field, hence this.parent.
     */
    public File getChild(File parent, String fileName) {
        return this.parent.getChild(parent, fileName);
    }

    public File getDefaultDirectory() {
        return parent.getDefaultDirectory();
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        return parent.getFiles(dir, useFileHiding);
    }

    public File getHomeDirectory() {
        return parent.getHomeDirectory();
    }

    public File getParentDirectory(File dir) {
        return parent.getParentDirectory(dir);
    }

    public File[] getRoots() {
        return parent.getRoots();
    }

    public String getSystemDisplayName(File f) {
        return parent.getSystemDisplayName(f);
    }

    public Icon getSystemIcon(File f) {
        return parent.getSystemIcon(f);
    }

    public String getSystemTypeDescription(File f) {
        // Virtual files are never passed to the wrapped view here; they get null as their type
        // description.
        return f instanceof SiteBuilderFileChooser.VirtualFile? null: parent.getSystemTypeDescription(f);
    }

    public boolean isComputerNode(File dir) {
        return parent.isComputerNode(dir);
    }

    public boolean isDrive(File dir) {
        return parent.isDrive(dir);
    }

    public boolean isFileSystem(File f) {
        return parent.isFileSystem(f);
    }

    public boolean isFileSystemRoot(File dir) {
        return parent.isFileSystemRoot(dir);
    }

    public boolean isFloppyDrive(File dir) {
        return parent.isFloppyDrive(dir);
    }

    public boolean isHiddenFile(File f) {
        return parent.isHiddenFile(f);
    }

    public boolean isParent(File folder, File file) {
        return parent.isParent(folder, file);
    }

    public boolean isRoot(File f) {
        return parent.isRoot(f);
    }

    public Boolean isTraversable(File f) {
        return parent.isTraversable(f);
    }

}
