package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
   Mac OS X support for creating launch scripts and Java application bundles.
*/

public class MacOS
{
	/**
	   Log to a file.
	*/
	static Log log = null;

	/**
	   Name of the directory that the launch scripts are placed in.
	*/
	static String launchDirName = "";

	/**
	   Logging and debugging.
	*/
	static final boolean debugging = false;
	/**
	 * Base name of the log file opened by the no-argument constructor.
	 */
	public static final String MacOsLogFilename = "maccmds";
	/**
	 * Static and replaced by every constructor, so all instances share the UnixOS built by the
	 * most recently constructed MacOS.
	 */
	static UnixOS unixOS = null;

	/**
	   Mac OS X system directories and files.
	*/
	public static final String LaunchScriptExtension = ".command";
    public static final String MacAppDirExtension = ".app";
	/**
	 * Relative classpath entries are rewritten to start with this prefix, so they resolve from the
	 * parent of $APP_PACKAGE rather than from the current directory.
	 */
	public static final String MacAppVariable = "$APP_PACKAGE/..";
	public static final String ContentsDirName = "Contents";
	public static final String MacOsDirName = "MacOS";
	public static final String ResourcesDirName = "Resources";
	public static final String JavaDirName = "Java";
	public static final String InfoPropertyFilename = "Info.plist";
	public static final String InfoTemplateFilename = "Infotemplate.plist";
	public static final String PackageInfoFilename = "PkgInfo";

	/**
	   Templates utilized to save the application's properties.
	*/
	public static final String ClasspathTemplate = "<key>ClassPath</key>";
	public static final String KeyTemplate = "<key>";
	public static final String EndKeyTemplate = "</key>";
	public static final String ArrayTemplate = "<array>";
	public static final String EndArrayTemplate = "</array>";
	public static final String StringTemplate = "<string>";
	public static final String EndStringTemplate = "</string>";
	public static final String DictTemplate = "<dict>";
	public static final String EndDictTemplate = "</dict>";
	/**
	 * Twelve spaces, written before each <string> entry added to the ClassPath array so the new
	 * lines line up with the template.
	 */
	public static final String StringIndent = "            ";

	/**
	   Names of resources and the markers in the Info.plist template.
	*/
    String DefaultJavaIconFilename;
    /**
     * These are instance fields set only by initTemplates, which both constructors call first;
     * every method that builds a bundle reads them.
     */
    String JavaApplicationStubFilename;
    String JavaAppStubFilename;
    String LanguageProjectExtension;
    String DefaultFrameworkDir;
    String JavaAppStubTemplate;
    String MenuIconNameTemplate;
    String MenuLongNameTemplate;
    String PackageVersionTemplate;
    String PackageCopyrightTemplate;
    String InstalledByTemplate;
    String JvmVersionTemplate;
    String MenuExecutableFileTemplate;
    String MenuCommandLineArgumentsTemplate;
    String InstallJvmParametersTemplate;

	/**
	 * Replaces the static log with one writing to MacOsLogFilename; other MacOS instances then
	 * write to this log as well.
	 */
	public MacOS()
	{
		initTemplates();
		log = new Log(MacOsLogFilename);
		unixOS = new UnixOS(log);
	}

	/**
	 * log is static, so this assignment also changes the log used by every other MacOS instance.
	 */
	public MacOS(Log log)
	{
		initTemplates();
		this.log = log;
		unixOS = new UnixOS(log);
	}

	/**
	   Sets the name of the launch directory, and passes it on
	   to the Unix support.
	*/

	public void setLaunchDirName(String launchDirName)
	{
		// launchDirName is static and is shared by all instances; the UnixOS that exists now gets
		// the same value, but one created later by another constructor does not.
		this.launchDirName = launchDirName;

		unixOS.setLaunchDirName(launchDirName);
	}

	/**
	   Adds or modifies the MAC OS X launch script that runs the application.

	   @param javaCommand        the java command.

	   @param workingPath        full pathname except for the filename 
	                             of the working directory, e.g. /usr/bin.

	   @param mainClassFilename  the Java class file that the launch script runs.

	   @param filename           filename of the launch script, e.g. launch_jas.

	   @param commandLineArguments    any other commandline arguments you
	                                  may want to pass to the script.

	   @param jvmArguments       arguments for the jvm.

	   @param classpath          the classpath.

	   @return the filename of the launch script.
	*/

	public String addLaunchScript(String javaCommand,
                                      String workingPath,
                                      String mainClassFilename,
                                      String filename,
                                      String commandLineArguments,
                                      String jvmArguments,
                                      String classpath)
	{
		// Short form: no terminal, no keep-open, no compat mode, no executable and no desktop
		// link.
		return addLaunchScript(javaCommand, workingPath, mainClassFilename, filename,
                               false, // inTerminal
                               false, // keepOpen
                               false, // isCompat
                               "",    // executable
                               commandLineArguments, jvmArguments, classpath, false); // createDesktopLink
	}

	/**
	   Adds or modifies the MAC OS X launch script that runs the application.

	   @param javaCommand        the java command.

	   @param workingPath        full pathname except for the filename 
	                             of the working directory, e.g. /usr/bin.

	   @param mainClassFilename  the Java class file that the launch script runs.

	   @param filename           filename of the launch script, e.g. launch_jas.

	   @param commandLineArguments    any other commandline arguments you
	                                  may want to pass to the script.

	   @param jvmArguments       arguments for the jvm.

	   @param classpath          the classpath.

	   @param createDesktopLink  a link to the launch script on the desktop.

	   @return the filename of the launch script.
	*/

	public String addLaunchScript(String javaCommand, 
                                      String workingPath,
                                      String mainClassFilename,
                                      String filename,
                                      boolean inTerminal,
                                      boolean keepOpen,
                                      boolean isCompat,
                                      String executable,
                                      String commandLineArguments,
                                      String jvmArguments,
                                      String classpath,
                                      boolean createDesktopLink)
	{
		String launchDirectory = workingPath;

		// The launch directory name is honoured only if it names an existing directory; otherwise
		// workingPath stays in effect.
		if (launchDirName != null && launchDirName.length() > 0)
		{
			File launchDir = new File(launchDirName);
			if (launchDir != null && launchDir.exists() && launchDir.isDirectory())
			{
				launchDirectory = launchDirName;
			}
		}

		// The suffix is added only once, e.g. "launch_jas" becomes "launch_jas.command" and
		// "launch_jas.command" is kept as it is. The literal must match LaunchScriptExtension.
		String script = filename;
		if (!script.endsWith(".command"))
			script = filename + ".command";

		log.write("unix launch script name: " + script);

		// UnixOS is told not to make a desktop link because the link is made below, using the Mac
		// desktop path and the ".command" name.
		unixOS.addLaunchScript(javaCommand, workingPath, mainClassFilename, script, 
                               inTerminal, keepOpen, isCompat, executable,
                               commandLineArguments, jvmArguments, classpath, false, false); // createDesktopLink autoboot

		if (createDesktopLink)
		{
			// The link has the same name as the script and points to workingPath/script.
			String desktopDirName = getDesktopDirectory();
			if (desktopDirName != null && desktopDirName.length() > 0)
			{
				File realScript = new File(workingPath, script);
				File link = new File(desktopDirName, script);

				unixOS.symbolicallyLinkFile(realScript.getPath(), link.getPath());
				log.write("Linked " + realScript.getPath() + " to " + link.getPath());
			}
			else
				log.write("Unable to get the user's home directory ");
		}
		else
			log.write("No desktop icon created for " + script);

		// Only the script's filename is returned, without its directory.
		return script;
	}

	/**
	   Adds or modifies the MAC OS X launcher that runs the application,
	   with a link on the desktop.

	   @param workingPath        full pathname except for the filename 
	                             of the working directory, e.g. /usr/bin.

	   @param filename           filename of the launcher, e.g. launch_jas.

	   @param isLaunchable       true to create a Java application bundle,
	                             false to create a launch script.

	   @return the filename of the launcher, or null if the creation fails.
	*/
	public String addMacLauncher(String javaCommand, 
                                     String workingPath,
                                     String mainClassFilename,
                                     String filename,
                                     boolean     isLaunchable,
                                     boolean     keepOpen,
                                     boolean     isCompat,
                                     String executable,
                                     String commandLineArguments,
                                     String jvmArguments,
                                     String    iconFilename,
                                     String        appVersion, 
                                     String        appClasspath, 
                                     String        jvmInstallParameters, 
                                     String        aboutApp,
                                     String        registeredTo)
	{
        // This overload always asks for a desktop link.
        return addMacLauncher(javaCommand, workingPath, mainClassFilename, filename, isLaunchable, keepOpen,
                              isCompat, executable, commandLineArguments, jvmArguments, iconFilename,
                              appVersion, appClasspath, jvmInstallParameters, aboutApp, registeredTo, true);
    }
	   
	/**
	   Adds or modifies the MAC OS X launcher that runs the application.

	   @param workingPath        full pathname except for the filename 
	                             of the working directory, e.g. /usr/bin.

	   @param filename           filename of the launcher, e.g. launch_jas.

	   @param isLaunchable       true to create a Java application bundle,
	                             false to create a launch script.

	   @param createDesktopLink  a link to the launcher on the desktop.

	   @return the filename of the launcher, or null if the creation fails.
	*/
    public String addMacLauncher(String javaCommand,
                                 String workingPath,
                                 String mainClassFilename,
                                 String filename,
                                 boolean isLaunchable,
                                 boolean keepOpen,
                                 boolean isCompat,
                                 String executable,
                                 String commandLineArguments,
                                 String jvmArguments,
                                 String    iconFilename,
                                 String    appVersion, 
                                 String    appClasspath, 
                                 String    jvmInstallParameters, 
                                 String    aboutApp,
                                 String    registeredTo,
                                 boolean createDesktopLink)
	{
		String launchName = null;
		String launchDirectory = workingPath;

		if (launchDirName != null && launchDirName.length() > 0)
		{
			File launchDir = new File(launchDirName);
			if (launchDir != null && launchDir.exists() && launchDir.isDirectory())
			{
				launchDirectory = launchDirName;
			}
		}

		//Strip off the extension if there is one.
		if (filename.endsWith(".command"))
		{
			// The index > 0 test keeps a filename of exactly ".command" unchanged, since its last
			// dot is at index 0 and stripping would leave an empty name. Otherwise
			// "launch_jas.command" becomes "launch_jas".
			int index = filename.lastIndexOf('.');
			if (index > 0)
				filename = filename.substring(0, index);
		}

		//Create a Java app launcher.
		if (isLaunchable)
		{
			launchName = createJavaAppLauncher(workingPath, mainClassFilename, filename, 
				                               commandLineArguments, jvmArguments, iconFilename, appVersion,
				                               appClasspath, jvmInstallParameters, aboutApp,
				                               registeredTo, createDesktopLink);
		}

		//Create a shell launch script.
		else
		{
			launchName = addLaunchScript(javaCommand, workingPath, mainClassFilename, filename, 
                                         isLaunchable, keepOpen, isCompat, executable,
                                         commandLineArguments, jvmArguments, iconFilename, createDesktopLink);
		}

		return launchName;
	}

	/**
	   Creates a MAC OS X Java application launcher that runs the application.

	   @param launchDirectory    directory the application bundle is created in.

	   @param launchBundleName   name of the bundle; if empty, launchFilename is used.

	   @param launchFilename     filename of the Java stub in the bundle.

	   @param classFilename      the main class filename.

	   @param commandLineArguments    any other commandline arguments you
	                                  may want to pass to the application.

	   @param createDesktopLink  use OS specific commands to create a link to the launcher on the desktop.

	   @return the filename of the launcher, or null if the creation fails.
	*/
	public String createJavaAppLauncher(String launchDirectory, 
                                        String launchBundleName,
                                        String launchFilename,
                                        String classFilename,
                                        String commandLineArguments,
                                        String iconFilename,
                                        String appVersion,
                                        String classpath,
                                        String jvmParameters,
                                        String aboutApp,
                                        String registeredTo,
                                        boolean createDesktopLink)
	{
		File appDirTree = null;
		boolean result = false;

		String bundleName;
		// launchBundleName must not be null. If it is empty, the bundle is named after the stub,
		// e.g. "jas" gives "jas.app" holding Contents/MacOS/jas.
		if (launchBundleName.length() > 0)
			bundleName = launchBundleName;
		else
			bundleName = launchFilename;

		String launcherFilename = bundleName + MacAppDirExtension;
		log.write("creating Java app launcher: " + launcherFilename);

		// The returned File is the bundle's Contents directory, not the .app directory. Everything
		// below is placed relative to Contents.
		appDirTree = buildJavaAppDirTree(launchDirectory, launcherFilename);
		if (appDirTree != null)
		{
			//Copy the icon to the resources directory.
			String iconName = copyIconToResources(launchDirectory, iconFilename, appDirTree);

			//Copy the application's stub.
			String appStub = copyJavaStub(appDirTree, launchFilename);
			// A missing icon does not stop the build, and iconName may be null. A missing stub
			// does stop it. From here on, each step runs only if every step before it succeeded,
			// because Info.plist needs the stub's name.
			result = appStub != null;

			//Copy the application's package info.
			if (result)
				result = copyPackageInfo(appDirTree);

			//Create and fill in the Info.plist file.
			if (result)
				result = buildInfoProperty(appDirTree, launchDirectory, appStub, bundleName, classFilename, commandLineArguments, iconName, appVersion,
                                           classpath, jvmParameters, aboutApp, registeredTo);

			//Optionally create a link from the desktop to the application launcher.
			if (result)
			{
				if (createDesktopLink)
				{
					String desktopDirName = getDesktopDirectory();
					if (desktopDirName != null && desktopDirName.length() > 0)
					{
						// The link points to launchDirectory/<bundle>.app and has the same name on
						// the desktop.
						File realLauncher = new File(launchDirectory, launcherFilename);
						File link = new File(desktopDirName, launcherFilename);

						unixOS.symbolicallyLinkFile(realLauncher.getPath(), link.getPath());
						log.write("Linked " + realLauncher.getPath() + " to " + link.getPath());
					}
					else
						log.write("Unable to get the user's home directory ");
				}
				else
					log.write("No desktop icon created for " + launcherFilename);
			}
			else
				log.write("not ok after buildInfoProperty");
		}

		// Any failed step makes the method return null, even though the partly built directory
		// tree remains on disk.
		if (!result)
			launcherFilename = null;

		return launcherFilename;
	}

	/**
	Builds directory tree for the application bundle.

	@param path      full pathname except for the filename 
	                       of the directory, e.g. /usr/bin.
	@param appName    name of the application directory, e.g. jas.app.
	@return the Contents directory, or null if the tree can't be created.
	*/
	public File buildAppDirTree(String path, String appName)
	{
		File appDirTree = null;
		File jdkDirTree = null;
		File jdkResourcesDirTree = null;
		File macOsDirTree = null;

		//Make sure appName ends in .app
		if (!appName.endsWith(MacAppDirExtension))
			appName += MacAppDirExtension;

		// appName is given the suffix only if it lacks it, e.g. "jas" becomes "jas.app".
		appDirTree = new File(path, appName);
		// mkdir creates one level only, so path must already exist. mkdir also returns false when
		// the directory already exists, so success is judged by exists() and isDirectory(); this
		// lets the method run again on an existing bundle.
		appDirTree.mkdir();

		//Create the Contents directory. 
		if (appDirTree.exists() && appDirTree.isDirectory())
		{
			jdkDirTree = new File(appDirTree, ContentsDirName);
			jdkDirTree.mkdir();

			if (jdkDirTree.exists() && jdkDirTree.isDirectory())
			{
				//Create the MacOS dir.
				macOsDirTree = new File(jdkDirTree, MacOsDirName);
				macOsDirTree.mkdir();

				if (macOsDirTree.exists() && macOsDirTree.isDirectory())
				{
					//Create the Resources dir and languages subdirs.
					jdkResourcesDirTree = new File(jdkDirTree, ResourcesDirName);
					jdkResourcesDirTree.mkdir();
					if (jdkResourcesDirTree.exists() && jdkResourcesDirTree.isDirectory())
					{
						File langDir = null;

						//Create one directory for each of the supported languages.
						String lang = Locale.ENGLISH.getLanguage() + LanguageProjectExtension;
						// The language folders are named by their ISO code plus ".lproj", e.g.
						// "en.lproj", "fr.lproj", "de.lproj", "it.lproj", "ja.lproj". The result
						// of each mkdir is ignored, so a missing language folder does not fail the
						// build.
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = Locale.FRENCH.getLanguage() + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = Locale.GERMAN.getLanguage() + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = Locale.ITALIAN.getLanguage() + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = Locale.JAPANESE.getLanguage() + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = "es" + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = "pl" + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = "pt" + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();

						lang = "nl" + LanguageProjectExtension;
						langDir = new File(jdkResourcesDirTree, lang);
						langDir.mkdir();
					}
					else
					{
						log.write("unable to create Mac resources directory: " + jdkResourcesDirTree.getPath());
						jdkDirTree = null;
					}
				}
				else
				{
					log.write("unable to create Mac OS directory: " + macOsDirTree.getPath());
					jdkDirTree = null;
				}
			}
			else
			{
				log.write("unable to create Mac contents directory: " + jdkDirTree.getPath());
				jdkDirTree = null;
			}
		}
		else
		{
			jdkDirTree = null;
			log.write("unable to create Mac app directory: " + appDirTree.getPath());
		}

		// Returns Contents on success. Returns null if any of .app, Contents, Contents/MacOS or
		// Contents/Resources could not be made.
		return jdkDirTree;
	}

	/**
	   Deletes a prior launch script.

	   @param launchScript       full pathname of the launch script.
	*/

	public void deleteLaunchScript(String launchScript)
	{
		// Does nothing if the file is absent. The result of delete is ignored.
		File file = new File(launchScript);
		if (file.exists())
			file.delete();
	}

	/**
	   Returns the user's desktop directory, or a reasonable substitute.
	   for example, /Users/someone/Desktop
	
	   @return a string containing the desktop directory.
	*/					
    public String getDesktopDirectory()
    {
        // If user.home does not exist, the relative name "Desktop" is returned, so the result is
        // never empty. The Desktop folder itself is not checked.
        String desktopDirName = "Desktop";
        File userHome = new File(System.getProperty("user.home"));
        if (userHome != null && userHome.exists())
        {
			File desktopDir = new File(userHome, "Desktop");
			desktopDirName = desktopDir.getPath();
		}
        else
			log.write("Unable to get the user's desktop directory");

		return desktopDirName;
	}

	/**
	   Returns the error status. If true, an error occurred.
	   
	   @return true if prior methods encountered an exception, false otherwise.
	*/

	public static boolean isError()
	{
		// Error state is kept by LangUtilities, not by this class, so errors recorded by other
		// classes are reported here too.
		return LangUtilities.isError();
	}

	/**
	   Returns the last exception that occurred.
	   
	   @return the last exception encountered.
	*/

	public static Exception getLastException()
	{
		return LangUtilities.getLastException();
	}

	/**
	   Returns the last error message.
	*/

	public static String getLastError()
	{
		return LangUtilities.getLastError();
	}

	/**
	   Clears all error information.
	*/

	public static void clearError()
	{
		LangUtilities.clearError();
	}

	void rememberError(Exception e)
	{
		LangUtilities.rememberError(e);
	}

	void rememberError(String pmsg)
	{
		LangUtilities.rememberError(pmsg);
	}

	void rememberError(String msg, Exception e)
	{
		LangUtilities.rememberError(msg, e);
	}

	void logException(String msg, Exception e)
	{
		// Writes to the log and also records the error, so isError() and getLastError() reflect
		// it.
		log.write(msg);
		log.write("Exception: " + e.getMessage());

		rememberError(msg, e);
	}

	void debug(String msg)
	{
		// debugging is a compile-time false, so this never writes anything unless that constant is
		// changed.
		if (debugging)
		{
			log.write(msg);
		}
	}

	// -----------------------
	// Private Methods
	// -----------------------

	/**
	   Creates the Java app directory tree.
	*/

	private final File buildJavaAppDirTree(String path, String appName)
	{
		File appDirTree = null;
		File resourceDirTree = null;

		// appDirTree here is Contents, so the Java folder ends up at Contents/Resources/Java.
		appDirTree = buildAppDirTree(path, appName);

		if (appDirTree != null)
		{
			if (appDirTree.exists() && appDirTree.isDirectory())
			{
				//Save the Java files in the resource directory.
				resourceDirTree = new File(appDirTree, MacOS.ResourcesDirName);
				File javaDir = new File(resourceDirTree, JavaDirName);
				// The result of mkdir is ignored, so a missing Java folder does not fail the
				// build.
				javaDir.mkdir();
			}
		}

		return appDirTree;
	}

	private final String copyIconToResources(String launchDirectory, String iconFilename, File appDirTree)
	{
		String iconName = null;

		//Install the application's icon file, or the default icon if that fails.
		boolean result = false;
		String iconSpecified = "";
		File icon = null;
		// A null or empty iconFilename goes straight to the default icon.
		if (iconFilename != null && iconFilename.length() > 0)
		{
			iconSpecified = iconFilename;
			icon = new File(iconFilename);
			result = copyIconFile(icon, appDirTree);
		}

		if (result)
		{
			// Info.plist refers to the icon by this file name, which is the source file's own
			// name, since copyIconFile keeps it.
			iconName = icon.getName();
			log.write("installed icon file to resources " + iconName);
		}
		else
		{
			log.write("unable to copy icon file to resources " + iconSpecified);

			//If a default icon is defined, try to copy it to the resources.
			File defaultIcon = new File(TempFiles.getDefaultDirectory(), DefaultJavaIconFilename);
			// The default icon is taken from the resources only when it is not already in the temp
			// directory, so later calls reuse the extracted copy. A failed extraction leaves no
			// icon, and the method returns null.
			if (defaultIcon != null && !defaultIcon.exists())
			{
                if (!LangUtilities.getResourceAsFile(defaultIcon.getPath()))
                {
                    log.write("Unable to extract " + defaultIcon.getPath());
                    defaultIcon = null;
                }
			}

			//Default icon? Save it to the resources directory.
			if (defaultIcon != null)
			{
				result = copyIconFile(defaultIcon, appDirTree);
				if (result)
				{
					iconName = defaultIcon.getName();
					log.write("installed default icon file to resources " + iconName);
				}
				else
				{
					iconName = null;
					log.write("unable to install any icon to resources");
				}
			}
			else
			{
				iconName = null;
				log.write("unable to install any icon to resources");
			}
		}

		return iconName;
	}

	private final boolean copyIconFile(File srcFile, File appDirTree)
	{
		File destDir = null;
		boolean result = false;

		// Returns false without logging when the source is null or missing.
		if (srcFile != null && srcFile.exists())
		{
			destDir = new File(appDirTree, MacOS.ResourcesDirName);

			try
			{
				// The destination is Contents/Resources, a directory, so the copy keeps the source
				// file's name.
				FileSystem.copyFile(srcFile, destDir);
				result = true;
			}
			catch (Exception e)
			{
				result = false;
				logException("Unable to copy icon file (" + srcFile.getPath() + ") to " + destDir.getPath(), e);
			}
		}

		return result;
	}

	private final boolean copyPackageInfo(File appDirTree)
	{
		boolean result = false;

		//Extract the package info file.
		File pkgInfoFile = new File(TempFiles.getDefaultDirectory(), PackageInfoFilename);
		// The file is extracted once into the temp directory and reused by later calls. If
		// extraction fails, the method returns false.
		if ((pkgInfoFile != null && !pkgInfoFile.exists()))
		{
            if (!LangUtilities.getResourceAsFile(pkgInfoFile.getPath()))
            {
                log.write("Unable to extract " + pkgInfoFile.getPath());
                pkgInfoFile = null;
            }
		}

		if (pkgInfoFile != null)
		{
			try
			{
				// PkgInfo is copied into Contents, next to Info.plist.
				FileSystem.copyFile(pkgInfoFile, appDirTree);
				result = true;
			}
			catch (Exception e)
			{
				result = false;
				logException("Unable to copy " + pkgInfoFile.getPath() + " to " + appDirTree.getPath(), e);
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	private final String copyJavaStub(File appDirTree, String launchFilename)
	{
		String appStub = null;
		File srcFile = null;
		File destFile = null;
		File destDir = null;

		//Use the system's Java application stub if there is one,
		//otherwise extract the bundled stub.
		srcFile = new File(DefaultFrameworkDir, JavaApplicationStubFilename);
		// The system's stub under DefaultFrameworkDir is preferred. The bundled JavaAppStub is
		// used only when that file does not exist.
		if (srcFile == null || !srcFile.exists())
		{
			srcFile = new File(TempFiles.getDefaultDirectory(), JavaAppStubFilename);
			// The bundled stub is extracted once into the temp directory and reused afterwards.
			if ((srcFile != null && !srcFile.exists()))
			{
               if (!LangUtilities.getResourceAsFile(srcFile.getPath()))
               {
                   log.write("Unable to extract " + srcFile.getPath());
                   srcFile = null;
               }
			}
		}

		if (srcFile != null)
		{
			destDir = new File(appDirTree, MacOsDirName);
			// The stub is renamed to launchFilename inside Contents/MacOS, e.g.
			// Contents/MacOS/jas.
			destFile = new File(destDir, launchFilename);

			try
			{
				FileSystem.copyFile(srcFile, destFile);
				if (destFile != null && destFile.exists())
				{
					// 0754 makes the stub readable, writable and executable by the owner, readable
					// and executable by the group, and readable only by others.
					unixOS.chmod("0754", destFile.getPath());
					log.write("configured Java stub: " + destFile.getPath());
				}
				else
					log.write("Java stub file doesn't exist: " + destFile.getPath());

				// This name replaces the JavaAppStubTemplate marker in Info.plist.
				appStub = destFile.getName();
			}
			catch (Exception e)
			{
				appStub = null;
				logException("Unable to copy " + srcFile.getPath() + " to " + destFile.getPath(), e);
			}
		}
		else
		{
			appStub = null;
		}

		return appStub;
	}

	private final boolean buildInfoProperty(File appDirTree, String launchDirectory,
                                            String appStub, String launchBundleName,
                                            String classFilename,
                                            String commandLineArguments,
                                            String iconName, String appVersion,
                                            String appClasspath, String jvmInstallParameters, 
                                            String aboutApp, String registeredTo)
	{
		File infoTemplateFile = null;
		boolean result = false;

		//Extract the default properties file.
		infoTemplateFile = new File(TempFiles.getDefaultDirectory(), InfoTemplateFilename);
		// The template is extracted once into the temp directory and reused by later calls.
		if ((infoTemplateFile != null && !infoTemplateFile.exists()))
		{
            if (!LangUtilities.getResourceAsFile(infoTemplateFile.getPath()))
            {
                log.write("Unable to extract " + infoTemplateFile.getPath());
                infoTemplateFile = null;
            }
		}

		if (infoTemplateFile != null)
		{
			try
			{
				// The template is copied into Contents and then read from there to write
				// Info.plist beside it. The copy is deleted afterwards, so only Info.plist
				// remains.
				FileSystem.copyFile(infoTemplateFile, appDirTree);
				result = modifyInfoProperties(appDirTree, launchDirectory, appStub, launchBundleName, classFilename, commandLineArguments, iconName, appVersion,
											  appClasspath, jvmInstallParameters, aboutApp, registeredTo);
				File templateFile = new File(appDirTree, InfoTemplateFilename);
				// Runs after modifyInfoProperties has returned, because that method reads this
				// file.
				templateFile.delete();
			}
			catch (Exception e)
			{
				result = false;
				logException("Unable to copy " + infoTemplateFile.getPath() + " to " + appDirTree.getPath(), e);
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	private final boolean modifyInfoProperties(File appDirTree, String launchDirectory, String appStub,
                                               String bundleName, String classFilename, String commandLineArguments,
                                               String iconFilename, String appVersion, String appClasspath,
                                               String jvmInstallParameters, String aboutApp, String registeredTo)
	{
		File infoFile = null;
		boolean success = true;

		try
		{
			/**
			   Read the template and write the filled-in Info.plist.
			*/

			File templateFile = new File(appDirTree, InfoTemplateFilename);
			FileReader fr = new FileReader(templateFile);
			BufferedReader defaultsReader = new BufferedReader(fr);

			/**
			   Markers in the template that are filled in:

			   JEX_JavaAppStub - The name of the stub application.

			   ClassPath - The application's classpath.

			   JEX_MenuIconName - Filename of the icon.

			   JEX_MenuLongName - The bundle name.

			   JEX_PackageVersion - version of the application.

			   JEX_JvmVersion - version of the running jvm.

			   JEX_MenuExecutableFile - main class filename.

			   JEX_MenuCommandLineArguments - commandline arguments 
			   for the application.

			   JEX_InstallJvmParameters - jvm parameters.

			   JEX_PackageCopyright - text about the application.

			   JEX_InstalledBy - who the application is installed by.

			*/

			PrintWriter infoWriter = null;

			infoFile = new File(appDirTree, InfoPropertyFilename);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(infoFile);
				infoWriter = new PrintWriter(fos);
				// The template is copied line by line, with markers replaced as each line passes
				// through.
				String defaultsLine = defaultsReader.readLine();

				while (defaultsLine != null)
				{
					int index;

					//Create a line by copying defaults up to the place where
					//we find a marker.
                    index = defaultsLine.indexOf(JavaAppStubTemplate);
					// Only one marker is replaced per line, namely the first one in this chain,
					// and only at its first occurrence. A line holding two markers keeps the
					// second one as literal text. A null value is written as the text "null",
					// which can happen for iconFilename when no icon could be installed.
					if (index != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + appStub + defaultsLine.substring(index + JavaAppStubTemplate.length());
						log.write("Java stub app: " + appStub);
					}
					else if ((index = defaultsLine.indexOf(MenuIconNameTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + iconFilename + defaultsLine.substring(index + MenuIconNameTemplate.length());
						log.write("icon filename: " + iconFilename);
					}
					else if ((index = defaultsLine.indexOf(MenuLongNameTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + bundleName + defaultsLine.substring(index + MenuLongNameTemplate.length());
						log.write("bundle name: " + bundleName);
					}
					else if ((index = defaultsLine.indexOf(PackageVersionTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + appVersion + defaultsLine.substring(index + PackageVersionTemplate.length());
						log.write("app version: " + appVersion);
					}
					else if ((index = defaultsLine.indexOf(JvmVersionTemplate)) != -1)
					{
						// If java.version is unset, "1.3" is written.
						String jvmVersion = System.getProperty("java.version", "1.3");
						defaultsLine = defaultsLine.substring(0, index) + jvmVersion + defaultsLine.substring(index + JvmVersionTemplate.length());
						log.write("jvm version: " + jvmVersion);
					}
					else if ((index = defaultsLine.indexOf(MenuExecutableFileTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + classFilename + defaultsLine.substring(index + MenuExecutableFileTemplate.length());
						log.write("main class filename: " + classFilename);
					}
					else if ((index = defaultsLine.indexOf(MenuCommandLineArgumentsTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + commandLineArguments + defaultsLine.substring(index + MenuCommandLineArgumentsTemplate.length());
						log.write("command line arguments: " + commandLineArguments);
					}
					else if ((index = defaultsLine.indexOf(InstallJvmParametersTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + jvmInstallParameters + defaultsLine.substring(index + InstallJvmParametersTemplate.length());
						log.write("jvm parameters: " + jvmInstallParameters);
					}
					else if ((index = defaultsLine.indexOf(PackageCopyrightTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + aboutApp + defaultsLine.substring(index + PackageCopyrightTemplate.length());
						log.write("info about app: " + aboutApp);
					}
					else if ((index = defaultsLine.indexOf(InstalledByTemplate)) != -1)
					{
						defaultsLine = defaultsLine.substring(0, index) + registeredTo + defaultsLine.substring(index + InstalledByTemplate.length());
						log.write("installed by: " + registeredTo);
					}
					else if ((index = defaultsLine.indexOf(ClasspathTemplate)) != -1)
					{
						//Add the classpath to the file.
						if (appClasspath != null && appClasspath.length() > 0)
						{
							// The ClassPath key line is written here. addClasspath then consumes
							// the lines that follow and returns the line that stopped it,
							// unwritten. The block below writes that line and moves on. If it
							// returns null, the loop ends. With an empty classpath, the key line
							// simply passes through unchanged.
							infoWriter.println(defaultsLine);
							defaultsLine = addClasspath(appClasspath, defaultsReader, infoWriter);
                        }
						else
							log.write("no classpath defined");
					}

					// defaultsLine is null only when addClasspath reached the end of the input or
					// failed to read, and in that case nothing more is read.
					if (defaultsLine != null)
					{
						infoWriter.println(defaultsLine);
						defaultsLine = defaultsReader.readLine();
					}
				}

				infoWriter.close();
				fos.close();
			}
			catch (Exception e)
			{
				success = false;
				logException("Unable to save the updated properties " + infoFile.getPath(), e);
			}
			finally
			{
				if (infoWriter != null)
					infoWriter.close();
			}

			defaultsReader.close();
			fr.close();
		}
		catch (IOException e)
		{
			success = false;
			logException("Unable to build " + InfoPropertyFilename + " in " + appDirTree.getPath(), e);
		}

		return success;
	}

	private final String addClasspath(String classpath, BufferedReader reader, PrintWriter writer)
	{
		String line = null;
		boolean readingArray = false;
		boolean done = false;

		//Skip over any original class path.
		while (!done)
		{
			try
			{
				line = reader.readLine();
				// Lines are copied through until one holds <key>, </key>, </array> or </dict>.
				// That line is not written here; it is returned so the caller can write it after
				// the new entries.
				if (line != null && line.indexOf(KeyTemplate) < 0 && line.indexOf(EndKeyTemplate) < 0 
					 && line.indexOf(EndArrayTemplate) < 0 && line.indexOf(EndDictTemplate) < 0)
				{
					writer.println(line);

					// New entries are added only if an <array> line was passed. They are then
					// written just before the closing </array>.
					if (line.indexOf(ArrayTemplate) >= 0)
						readingArray = true;
				}
				else
					done = true;
			}
			catch (Exception e)
			{
				line = null;
				done = true;
				logException("Unable to readLine of info.plist", e);
			}
		}

		//Add the archive file components of the new classpath.
		if (readingArray && line.indexOf(EndArrayTemplate) >= 0)
		{
			// Example with ":" as the separator: "lib/a.jar:./b.jar" writes "lib/a.jar" in this
			// loop and leaves "./b.jar" as the last component. The results are
			// "$APP_PACKAGE/../lib/a.jar" and "$APP_PACKAGE/../b.jar".
			int separator = classpath.indexOf(File.pathSeparator);
			while (separator != -1)
			{
				String component = getClasspathComponent(classpath, separator);
				writer.println(StringIndent + StringTemplate + component + EndStringTemplate);

				classpath = classpath.substring(separator + 1);
				separator = classpath.indexOf(File.pathSeparator);
			}

			//Add the last component.
			String component = getClasspathComponent(classpath, classpath.length());
			writer.println(StringIndent + StringTemplate + component + EndStringTemplate);
		}
		else
			log.write("unable to set the classpath: " + line);

		// Returns the stopping line, or null at the end of the input or after a read error.
		return line;
	}

	private final String getClasspathComponent(String classpath, int separator)
	{
        
        // separator is the end index of this component within classpath, i.e. the separator's
        // position or classpath.length() for the last component.
        String component = classpath.substring(0, separator);

        if (component.startsWith("."))
        {
            if (component.length() > 1)
            {
				// With "/" as the separator: "." gives "$APP_PACKAGE/..", "./lib/a.jar" gives
				// "$APP_PACKAGE/../lib/a.jar", ".." gives "$APP_PACKAGE/../..", and "lib/a.jar"
				// gives "$APP_PACKAGE/../lib/a.jar".
				if (component.startsWith("." + File.separator))
					component = MacAppVariable + classpath.substring(1, separator);
				else
					component = MacAppVariable + File.separator + component;
			}
			else
				component = MacAppVariable;
        }
        else if (component.startsWith(File.separator))
        {
            // Absolute entries such as "/opt/x.jar" are kept unchanged.
            ;
        }
        else
			component = MacAppVariable + File.separator + component;

		return component;
	}

	/**
	 * The marker strings must match the text in the Infotemplate.plist resource exactly, since
	 * each is found with indexOf and replaced verbatim.
	 */
	private final void initTemplates()
    {
        DefaultJavaIconFilename = "JavaApp.icns";
        JavaApplicationStubFilename = "JavaApplicationStub";
        JavaAppStubFilename = "JavaAppStub";
        LanguageProjectExtension = ".lproj";
        DefaultFrameworkDir = "/System/Library/Frameworks/JavaVM.framework/Versions/A/Resources/MacOS";
        JavaAppStubTemplate = "JEX_JavaAppStub";
        MenuIconNameTemplate = "JEX_MenuIconName";
        MenuLongNameTemplate = "JEX_MenuLongName";
        PackageVersionTemplate = "JEX_PackageVersion";
        PackageCopyrightTemplate = "JEX_PackageCopyright";
        InstalledByTemplate = "JEX_InstalledBy";
        JvmVersionTemplate = "JEX_JvmVersion";
        MenuExecutableFileTemplate = "JEX_MenuExecutableFile";
        MenuCommandLineArgumentsTemplate = "JEX_MenuCommandLineArguments";
        InstallJvmParametersTemplate = "JEX_InstallJvmParameters";
    }
}
