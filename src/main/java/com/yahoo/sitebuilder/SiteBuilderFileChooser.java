/*
 * Makes a JFileChooser browse the active site through its assets. A FilterFileSystemView lists a
 * site folder from its DirectoryAsset, skipping hidden assets. Local assets appear as their real
 * files and all others as VirtualFile objects built from the site root plus the asset's relative
 * path. virtualizeFileIfNecessary applies the same mapping to single files given to the chooser
 * and returns null for hidden assets, which setCurrentDirectory and setSelectedFile then ignore.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * A file chooser which lists the active site's assets for folders under the site, hiding hidden assets and using
 * virtual files for assets that have no local file.
 */
public class SiteBuilderFileChooser extends JFileChooser {
	/**
	 * A File whose directory flag is fixed at construction and which reports that it exists, is
	 * not hidden and cannot be renamed. Because getCanonicalFile returns itself, the
	 * canonicalization in getFiles keeps it a VirtualFile.
	 */
	public static class VirtualFile extends File {
		private boolean directory;

		public VirtualFile(File physicalPath, boolean directory) {
			super(physicalPath.getPath());
			this.directory = directory;
		}

		public boolean exists() {
			return true;
		}

		/**
		 * Lists through the active site's DirectoryAsset for this path, wrapping each non-hidden
		 * child as a VirtualFile even if it exists locally. A path that is not a directory asset
		 * yields null.
		 */
		public File[] listFiles() {
			Site site = ApplicationFrame.getInstance().getActiveSite();
			File siteRoot = site.getLocalPath();
			RelativePathAsset asset = site.getRelativePathAsset(this);
			if (asset instanceof DirectoryAsset) {
				RelativePathAsset[] assets = ((DirectoryAsset) asset).list();
				List<File> result = new ArrayList<File>();
				for (int i = 0; i < assets.length; i++) {
					if (!assets[i].isHidden()) {
						result.add(new VirtualFile(new File(siteRoot, assets[i].getRelativePath().replace('/',
								File.separatorChar)), assets[i] instanceof DirectoryAsset));
					}
				}
				return result.toArray(new File[result.size()]);
			}
			return null;
		}

		public File getCanonicalFile() {
			return this;
		}

		public boolean isHiddenFile() {
			return false;
		}

		public boolean isDirectory() {
			return directory;
		}

		public boolean isFile() {
			return !directory;
		}

		/**
		 * The parent goes through virtualizeFileIfNecessary, so walking up gives a VirtualFile for
		 * an asset missing on disk, the plain File otherwise, and null for a hidden asset.
		 */
		public File getParentFile() {
			return SiteBuilderFileChooser.virtualizeFileIfNecessary(super.getParentFile());
		}

		public boolean renameTo(File dest) {
			return false;
		}
	}

	/**
	 * Constructor for a file chooser with no initial directory.
	 */
	public SiteBuilderFileChooser() {
		this((File) null);
	}

	/**
	 * Constructor for a new file chooser at the specified path.
	 * 
	 * @param initial
	 *            the starting directory for the file chooser
	 */
	public SiteBuilderFileChooser(File initial) {
		super();
		setFileSystemView(new FilterFileSystemView(getFileSystemView()) {
			public File[] getFiles(File dir, boolean useFileHiding) {

				// Make it canonical
				try {
					// The canonical form lets the site match the folder against its path. On
					// IOException dir is used as given.
					dir = dir.getCanonicalFile();
				} catch (IOException e) {
					// Quietly ignore.
				}

				// Get the site
				Site site = ApplicationFrame.getInstance().getActiveSite();
				if (site != null) {
					File sitePath = site.getLocalPath();
					if (site.isFileUnderSite(dir)) {
						RelativePathAsset asset = site.getRelativePathAsset(dir);
						if (asset != null && asset instanceof DirectoryAsset) {
							RelativePathAsset[] list = ((DirectoryAsset) asset).list();
							List<File> result = new ArrayList<File>();
							for (int i = 0; i < list.length; ++i) {
								if (!list[i].isHidden()) {
									// Local assets are listed by their real path; others become
									// VirtualFile objects so the chooser can still show them.
									if (list[i] instanceof LocalAsset) {
										result.add(list[i].getLocalPath());
									} else {
										result.add(new VirtualFile(new File(sitePath, list[i].getRelativePath().replace(
												'/', File.separatorChar)), list[i] instanceof DirectoryAsset));
									}
								}
							}
							return result.toArray(new File[result.size()]);
						}
					}
				}
				// Folders outside the site, or paths that are not a DirectoryAsset, fall back to
				// the VirtualFile's own listing or the platform view.
				return dir instanceof VirtualFile ? dir.listFiles() : super.getFiles(dir, useFileHiding);
			}

			public File createFileObject(String path) {
				return SiteBuilderFileChooser.virtualizeFileIfNecessary(super.createFileObject(path));
			}

			public File getParentDirectory(File dir) {
				if (dir instanceof VirtualFile) {
					return dir.getParentFile();
				}
				return super.getParentDirectory(dir);
			}

			public String getSystemDisplayName(File file) {
				if (file instanceof VirtualFile) {
					return file.getName();
				}
				return super.getSystemDisplayName(file);
			}

			public Icon getSystemIcon(File file) {
				if (file instanceof VirtualFile) {
					// Virtual entries take their icon from the matching site asset at small size
					// and fast quality. A real file that no longer exists gets no icon.
					return ApplicationFrame.getInstance().getActiveSite().getRelativePathAsset(file).getIcon(Asset.SMALL_ICON, Asset.QUALITY_FAST);
				}
				if (file.exists()) {
					return super.getSystemIcon(file);
				}
				return null;
			}
            
            public File createNewFolder(File containingDir)
            throws IOException {
                // A folder created on disk inside the site is registered through addAsset so that
                // later site-based listings include it. Virtual folders are refused with an
                // IOException.
                if (!(containingDir instanceof VirtualFile)) {
                    File file = super.createNewFolder(containingDir);
                    Site site = ApplicationFrame.getInstance().getActiveSite();
                    if ((site != null) && site.isFileUnderSite(file)) {
                        site.addAsset(file);
                    }
                    return file;
                }
                throw new IOException("can't create new folder under virtual directory");
            }
		});
		setCurrentDirectory(initial);
	}

	/**
	 * Returns null for a hidden site asset and a VirtualFile for a site asset whose file does not
	 * exist. In every other case, including when there is no active site, it returns the file
	 * unchanged.
	 */
	public static File virtualizeFileIfNecessary(File file) {
		if (file != null) {
			Site site = ApplicationFrame.getInstance().getActiveSite();
			if (site != null && site.isFileUnderSite(file)) {
				File sitePath = site.getLocalPath();
				RelativePathAsset asset = site.getRelativePathAsset(file);
				if (asset != null) {
                    if (asset.isHidden()) {
                        return null; // suppress hidden resources
                    } else if (!file.exists()) {
                        file = new VirtualFile(new File(sitePath, asset.getRelativePath().replace('/', File.separatorChar)), asset instanceof DirectoryAsset);
                    }
                }
			}
		}
		return file;
	}

	/**
	 * Simple override.
	 * 
	 * @see JFileChooser#setCurrentDirectory
	 */
	public void setCurrentDirectory(File file) {
		if (file != null) {
			file = virtualizeFileIfNecessary(file);
			// A hidden asset leaves the current directory as it was.
			if (file == null) {
				return;
			}
		}
		super.setCurrentDirectory(file);
	}

	/**
	 * @see JFileChooser#setSelectedFile
	 */
	public void setSelectedFile(File file) {
		if (file != null) {
			file = virtualizeFileIfNecessary(file);
			if (file == null) {
				return;
			}
		}
		super.setSelectedFile(virtualizeFileIfNecessary(file));
	}

	public void cancelSelection() {
		super.cancelSelection();
		// Thread.dumpStack prints the current call stack to standard error after the cancel has
		// gone through.
		Thread.dumpStack();
	}
}
