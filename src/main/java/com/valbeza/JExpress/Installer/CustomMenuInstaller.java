/*
 * Creates the menu entries or launchers for an installed product and, unless auto-update is turned
 * off, installs the updater jar beside it. addMenus first checks prerequisites: the updater jar,
 * and on Windows WinCmds.exe and the WindowsOS helper. addItems then reads each menu entry from
 * the installer's "menus" property list and filters it by OS and install type. For each kept entry
 * it builds a JVM command prefix and hands it to addMenuItem, which dispatches to the Windows,
 * macOS or other-system launcher code. Launchers of Java programs are collected in javaMenus and
 * written, with the updater's own settings, to JExpress/update.control through the shared
 * updateProperties list.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CustomMenuInstaller implements JExpressConstants, InstallerConstants,
                                            InstallPropertyNames, UpdatePropertyNames {

   final String ClassExtension = ".class";

   final String JavaHomeVariable = "[$JavaHomeDir]";

   final String Quote = "\"";

   final char BackSlash = '\\';

   final char ForwardSlash = '/';

   /**
    * Contents of JExpress/update.control under the application directory; filled in by
    * installUpdater, saveUpdaterMenuSettings and addJavaMenusToUpdater, and read and written by
    * the update-property methods.
    */
   PropertyList updateProperties = null;

   /**
    * Source of every product property read here, including the menus list and the
    * applicationDirectory that all paths are built from.
    */
   JExpressInstaller installer = null;

   /**
    * Menu log named "menus", created in the constructor and stopped at the end of addMenus; every
    * logMessage call writes to it.
    */
   Log log = null;

   /**
    * Passed to StartAppPatcher when a Windows launcher executable is patched.
    */
   Log errorLog = null;

   /**
    * Created only by okToAddMenus on Windows; getCommandPrefix, getCurrentDir,
    * createPropertiesFile and addWindowsMenuItem dereference it on that platform, so okToAddMenus
    * must run first.
    */
   WindowsOS windowsOS = null;

   /**
    * Set once installUpdater has run, even if it failed, so later calls do nothing.
    */
   boolean updaterInstalled = false;

   /**
    * Holds the tellUserHowToStart setting read at the start of addItems; it is written back to the
    * property list each time a Windows menu item is attempted.
    */
   boolean tellUserHowToStart = false;

   /**
    * Names of the launchers created for Java programs,
    * passed on to the updater.
    */
   Vector javaMenus = null;

   /**
    * Add menus.
    */
   public boolean addMenus() {
      // okToAddMenus extracts the files the menu code needs; if any extraction fails, no menus are
      // added and false is returned.
      boolean ok = okToAddMenus();

      if ( ok )
         addItems();

      // The log is stopped whether or not menus were added.
      log.stopLogging();

      return ok;
   }

   /**
    * Add menus.
    */
   void addItems() {
      // The updater is installed first because addItem, through saveUpdaterMenuSettings, reads and
      // rewrites the update.control file that installUpdater creates.
      if ( needUpdater() )
         installUpdater();

      // Remember the setting and clear it; it is restored when a Windows menu is added.
      tellUserHowToStart = getPropertyList().getBooleanProperty("tellUserHowToStart");
      getPropertyList().setBooleanProperty("tellUserHowToStart", false);

      // Every menu goes into one folder named after the product, or "Applications" when
      // packageName is unset.
      String folderName = installer.getProperty("packageName", "Applications");

      PropertyList pl = getPropertyList().getPropertyListProperty("menus");
      // Each entry of "menus" is itself a serialized property list describing one menu item;
      // entries with a null value are skipped.
      for ( Enumeration e = pl.propertyNames();
            e.hasMoreElements(); ) {
         String key = (String)e.nextElement();

         // get menu item
         String entry = pl.getProperty(key);
         if ( entry != null ) {
            logMessage("---- start menu ----");
            PropertyList curMenu = new PropertyList();
            curMenu.fromString(entry);
            if ( menuOkToInstall(curMenu) )
               addItem(folderName, curMenu);
            logMessage("---- end menu ----");
         }

         // Yields between menu entries so other tasks sharing the time sharer can run while menus
         // are built.
         TimeSharer.yield();
      }

      // After all menus exist, the on-demand update menu is added and, if addMenuItem recorded any
      // Java launchers, their names are stored in update.control.
      if ( needUpdater() ) {
         createUpdateOnDemandMenu(folderName);
         Enumeration e = javaMenus.elements();
         if ( e.hasMoreElements() )
            addJavaMenusToUpdater();
      }
   }

   /**
    * Windows needs a non-empty longName and other systems a non-empty shortName; that name also
    * becomes menuName for the install-type check. When CustomInstaller reports multiple file
    * groups, components or directory installs, a menu whose associatedInstallType differs from the
    * chosen installType is rejected.
    */
   boolean menuOkToInstall(PropertyList curMenu) {
      boolean ok = true;

      String menuName = "";

      String longName = curMenu.getProperty("longName", "").trim();
      String shortName = curMenu.getProperty("shortName", "").trim();

      if ( OS.isWindows() ) {
         if ( longName.length() > 0 )
            menuName = longName;
         else {
            ok = false;
            logMessage(shortName + " does not include a long name so it won't be installed on Windows.");
         }
      }
      else {
         if ( shortName.length() > 0 )
            menuName = shortName;
         else {
            ok = false;
            logMessage(longName + " does not include a short name so it won't be installed on this OS.");
         }
      }

      // Only install the menus matching the chosen install type.
      if ( ok && (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) ||
          CustomInstaller.multipleDirInstall() ) {
         String type = getPropertyList().getProperty("installType", "").trim();
         String associatedInstallType = curMenu.getProperty("associatedInstallType", "").trim();
         if ( type.length() > 0 && associatedInstallType.length() > 0 ) {
            ok = type.equals(associatedInstallType);
            if ( ok ) {
               // Servlet installs keep a separate application directory per menu.
               if ( JExpressInstaller.getInstaller().isServlet() ) {
                  // For servlet installs each menu has its own directory under the key
                  // applicationDirectory plus the menu name, e.g. applicationDirectoryMyApp.
                  // Copying it into applicationDirectory makes addItem and getApplicationDirectory
                  // use it for this menu.
                  String applicationDirectory = getPropertyList().getProperty("applicationDirectory" + menuName);
                  getPropertyList().setProperty("applicationDirectory", applicationDirectory);
               }
            }
            else  {
               logMessage(menuName + " is not associated with the install type: " +
                          type + ". It is associated with: " + associatedInstallType);
            }
         }
         else if ( JExpressInstaller.getInstaller().isServlet() ) {
            // Servlet installs drop a menu when either install type is blank.
            ok = false;
         }
      }

      return ok;
   }

   /**
    * Add menu item.
    */
   void addItem(String folderName, PropertyList curMenu) {
      // Resolves everything one menu entry needs (command prefixes, flags, icon path, executable
      // and its working directory) and passes it on to addMenuItem.
      String applicationDirectory = getApplicationDirectory();
      // Two prefixes are built from the same directory and classpath, the second asking for the
      // console JVM; the menu's useJavaConsole flag picks between them below.
      String commandPrefix = getCommandPrefix(applicationDirectory, getClasspath());
      String consoleCommandPrefix = getCommandPrefix(applicationDirectory, getClasspath(), true);

      String consoleCommand = commandPrefix;
      String longName = curMenu.getProperty("longName");
      String shortName = curMenu.getProperty("shortName");
      boolean prefixJava = getUseJavaCommandPrefix(curMenu);
      boolean useJavaConsole = getUseJavaConsole(curMenu);
      boolean useSwing = getUseSwing(curMenu);
      // With auto-update at every startup, getExecutableFile and getCommandLineArguments
      // substitute the JUpdate class and its arguments for the menu's own program.
      String executableFile = getExecutableFile(curMenu);
      String commandLineArguments = getCommandLineArguments(curMenu);
      String iconFileName = curMenu.getProperty("iconFilename");

      if ( needUpdater() ) {
         // Records this menu's console and Swing flags in update.control; with several menus, the
         // last one processed wins.
         saveUpdaterMenuSettings(useJavaConsole, useSwing);
         // Auto-updating Java programs at every startup needs Swing.
         if ( installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup") &&
              prefixJava )
            useSwing = true;
      }

      // Use the console prefix only if the menu asks for it.
      String consolePrefixToUse;
      if ( useJavaConsole )
         consolePrefixToUse = consoleCommandPrefix;
      else
         consolePrefixToUse = commandPrefix;

      String fullIconFileName = "";
      // Only the icon's base name is kept and looked up in the application directory; for example
      // images/app.ico becomes <appDir>/app.ico once both slash kinds are turned into the platform
      // separator.
      if ( iconFileName != null && iconFileName.length() > 0 ) {
         iconFileName = iconFileName.replace(ForwardSlash, File.separatorChar);
         iconFileName = iconFileName.replace(BackSlash, File.separatorChar);
         File iconFile = new File(iconFileName);
         fullIconFileName = applicationDirectory + File.separator + iconFile.getName();
         logMessage("Path to local icon basename: " + fullIconFileName);
      }
      else
         logMessage("No icon file specified for menu");

      // The working directory defaults to the application directory and moves into the
      // executable's own subdirectory when the executable is given by a relative path.
      String workingDirectory = applicationDirectory;
      if ( executableFile != null ) {
         executableFile = executableFile.replace(ForwardSlash, File.separatorChar);
         executableFile = executableFile.replace(BackSlash, File.separatorChar);
         // The original property, not the possibly replaced executableFile, decides the working
         // directory, so with auto-update the JUpdate class still runs from the program's
         // directory.
         String origExecutableFile = curMenu.getProperty("executableFile", "");
         origExecutableFile = origExecutableFile.replace(ForwardSlash, File.separatorChar);
         origExecutableFile = origExecutableFile.replace(BackSlash, File.separatorChar);
         // A colon at index 1 (a drive letter such as C:) or a leading separator marks an absolute
         // path. For a relative bin/run.exe the working directory becomes <appDir>/bin and the
         // executable is reduced to run.exe.
         if ( origExecutableFile.indexOf(':') != 1 &&
              origExecutableFile.indexOf(File.separatorChar) != 0 ) {
            int index = origExecutableFile.lastIndexOf(File.separator);
            if ( index != -1 ) {
               String dirName = origExecutableFile.substring(0, index);
               workingDirectory = applicationDirectory + File.separator + dirName;
               index = executableFile.lastIndexOf(File.separator);
               if ( index != -1 )
                  executableFile = executableFile.substring(index + 1); // drop "\" too!
            }
         }
         else {
            // An absolute executable gets an empty working directory.
            workingDirectory = "";
            logMessage("executableFile contains the full path " + origExecutableFile);
         }
      }

      logMessage("add menu to folder: " + folderName);

      // The chosen prefix, not necessarily the plain one, is passed, and sharedWorkingDirectory is
      // always empty from here.
      addMenuItem(folderName, consolePrefixToUse, getClasspath(), applicationDirectory,
                  workingDirectory, longName, shortName,
                  prefixJava, useJavaConsole, useSwing,
                  executableFile, commandLineArguments, "", fullIconFileName);
   }

   /**
    * Both checks must pass: the updater jar must extract when auto-update is enabled, and on
    * Windows WinCmds.exe must extract or already be present in the temp files.
    */
   boolean okToAddMenus() {
      boolean ok = true;

      if ( needUpdater() ) {
         ok = installer.extractFile(getUpdaterJarFilename());
         if ( !ok )
            JExpressInstaller.getInstaller().logError("unable to extract " + getUpdaterJarFilename());
      }

      if ( ok && OS.isWindows() ) {
         // The WindowsOS helper is created here, before any menu is built, because the prefix and
         // Windows menu code use it.
         windowsOS = new WindowsOS();

         ok = false;
         File winCmds = TempFiles.getFile("WinCmds.exe");
         if ( installer.extractFile(winCmds.getPath()) || winCmds.exists() )
            ok = true;

         if ( !ok )
            JExpressInstaller.getInstaller().logError("unable to extract " + winCmds.getPath());
      }

      return ok;
   }

   /**
    * Builds one platform launcher. Command-line variables are expanded, a .class suffix is removed
    * for JVM runs and the classpath may be rewritten. All text inputs are then trimmed and
    * separator-normalized before dispatching to Windows, macOS or the launch-script code for other
    * systems. Apart from commandLineArguments, the strings are trimmed without null checks, so
    * they must be non-null.
    */
   void addMenuItem(String topMenuName,
                    String cmdPrefix, String classpath,
                    String applicationDirectory, String workingDirectory,
                    String longName, String shortName,
                    boolean prefixJava, boolean useJavaConsole, boolean useSwing,
                    String executableFile, String commandLineArguments,
                    String sharedWorkingDirectory, String iconFileName) {
      int index;
      String javaHome;

      // Replace the [$AppDir] and [$JavaHomeDir] variables in the arguments.
      if ( commandLineArguments != null ) {
    	  index = -1;
          // [$AppDir] expands to the working directory, not the application directory; each pass
          // replaces the first occurrence until none is left.
          while( (index = commandLineArguments.indexOf("[$AppDir]")) != -1 ) {
             commandLineArguments = commandLineArguments.substring(0, index) +
                                    workingDirectory + commandLineArguments.substring(index + "[$AppDir]".length());
          }
          index = -1;
          while( (index = commandLineArguments.indexOf(JavaHomeVariable) ) != -1 ) {
             // Java home is looked up for each occurrence and its trailing separator is removed,
             // so [$JavaHomeDir]/bin with a home of /usr/java/ becomes /usr/java/bin.
             javaHome = JRE.getJavaHome();
             if ( javaHome.endsWith(File.separator) )
                javaHome = javaHome.substring(0, javaHome.lastIndexOf(File.separator));
             commandLineArguments = commandLineArguments.substring(0, index) +
                                    javaHome + commandLineArguments.substring(index + JavaHomeVariable.length());
          }

          // Backslashes become the platform separator; forward slashes are left as they are.
          commandLineArguments = commandLineArguments.replace(BackSlash, File.separatorChar);
      }

      // Drop the .class extension from Java class names run by a JVM.
      if ( prefixJava && executableFile != null ) {
         // A class file name such as app/Main.class becomes app/Main, but only when the
         // lower-cased prefix contains jre or java.
         if ( executableFile.indexOf(ClassExtension) != -1 ) {
            String temp = cmdPrefix.toLowerCase();
            int jex = -1;
            if ( (jex = temp.indexOf("jre")) < 0 )
               jex = temp.indexOf("java");
            if ( jex >= 0 )
               executableFile = executableFile.substring(0, executableFile.lastIndexOf(ClassExtension));
         }
      }

      // Adjust a local classpath when Swing isn't required.
      if ( ((index = cmdPrefix.indexOf("-cp \".\" ")) != -1) ||
           ((index = cmdPrefix.indexOf("-cp . ")) != -1) ) {
         if ( !useSwing ) {
            String temp = JRE.adjustJreClasspath(cmdPrefix, workingDirectory, true, useSwing);
            if ( temp != null && temp.length() > 0 )
               cmdPrefix = temp;
         }
      }

      // Ensures a separating space between the prefix and whatever is appended to it.
      if ( !cmdPrefix.endsWith(" ") )
         cmdPrefix += ' ';

      String menuName = topMenuName.trim();
      String startDir = applicationDirectory.trim();
      String workDir = workingDirectory.trim();
      String menuTitle = longName.trim();
      String menuFileName = shortName.trim();
      String iconName = iconFileName.trim();
      iconName = iconName.replace(ForwardSlash, File.separatorChar);
      iconName = iconName.replace(BackSlash, File.separatorChar);
      String execFileName = executableFile.trim();
      execFileName = execFileName.replace(ForwardSlash, File.separatorChar);
      execFileName = execFileName.replace(BackSlash, File.separatorChar);
      String args = (commandLineArguments != null) ? commandLineArguments.trim() : "";

      logMessage("OS name is " + System.getProperty("os.name"));
      logMessage("Menu item long name is " + menuTitle);
      logMessage("Menu item short name is " + menuFileName);
      logMessage("Path to icon basename is " + iconName);
      // Windows needs the long name as the menu title and an .ico icon; other systems need the
      // short name, which also names the launcher file.
      if ( OS.isWindows() ) {
         if ( menuTitle.length() > 0 ) {
            String iconFilename = iconName;
            // The .ico file is found or extracted into the working directory; an empty string
            // means no icon.
            iconFilename = getIconFilename(iconFilename, "ico", workDir);
            addWindowsMenuItem(menuName, cmdPrefix, startDir, workDir, menuTitle,
                               prefixJava, useJavaConsole, useSwing, execFileName, args,
                               iconFilename);
            // Restores the tellUserHowToStart value that addItems cleared, now that a Windows item
            // has been attempted.
            getPropertyList().setBooleanProperty("tellUserHowToStart", tellUserHowToStart);
         }
      }
      else {
         if ( menuFileName.length() > 0 ) {
            logMessage("OS is " + System.getProperty("os.name"));
            if ( OS.isMac() ) {
               addMacOsLauncher(menuName, cmdPrefix, classpath, startDir, workDir,
                                menuTitle, menuFileName,
                                prefixJava, useJavaConsole, useSwing, execFileName,
                                args, iconName);
            }
            else {
               // A UnixOS helper sharing the menu log writes the launch script; startDir is set as
               // its launch directory before the script is added.
               String iconFilename = getKdeIconFilename(iconName, workDir);
               UnixOS unix = new UnixOS(log);
               unix.setLaunchDirName(startDir);
               unix.addLaunchScript(menuName, workDir, menuTitle, menuFileName,
                                    prefixJava, useJavaConsole, useSwing,
                                    cmdPrefix, execFileName, args, iconFilename);
            }

            // Remember launchers of Java programs for the updater.
            if ( prefixJava ) {
               // Only launchers that exist as workDir/menuFileName are recorded, by base name, for
               // addJavaMenusToUpdater.
               File lnkFile = new File(workDir, menuFileName);
               if ( lnkFile.exists() )
                  javaMenus.addElement(lnkFile.getName());
            }
         }
      }
   }

   /**
    * Builds a macOS launcher. [$JavaHomeDir] in the JVM parameters is expanded, but [$AppDir] is
    * left for getExtraMacJvmParameters to rewrite. A full launcher carrying version, classpath,
    * JVM parameters and application name is made only when installedCreatedBy starts with
    * "JExpress Developer"; otherwise a launch script is made.
    */
   void addMacOsLauncher(String topMenuName,
                         String cmdPrefix, String classpath,
                         String startDir, String workDir,
                         String menuTitle, String menuFileName,
                         boolean prefixJava, boolean useJavaConsole, boolean useSwing,
                         String execFileName, String args, String iconName) {
      boolean relativize = false, relativizeJavaHome = true;
      String iconFilename = null;

      iconFilename = getIconFilename(iconName, "icns", workDir);
      String jvmParameters = getExtraMacJvmParameters(workDir, relativize, relativizeJavaHome);

      // Used by the developer version only.
      String applicationName = installer.getProperty("packageName", "") + " by " +
                               installer.getProperty("author", "") +
                               " (" + installer.getProperty("packageCopyright", "") + ')';
      String applicationVersion = installer.getProperty("packageVersion", "");
      String author = JExpressInstaller.getInstaller().installedCreatedBy();

      String launcherName = null;
      MacOS mac = new MacOS(log);
      mac.setLaunchDirName(startDir);
      if ( author.startsWith("JExpress Developer") ) {
         launcherName = mac.addMacLauncher(topMenuName, workDir, menuTitle, menuFileName,
                                 prefixJava, useJavaConsole, useSwing,
                                 cmdPrefix, execFileName, args, iconFilename,
                                 applicationVersion, classpath, jvmParameters,
                                 applicationName, author);
      }
      else
         launcherName = mac.addLaunchScript(topMenuName, workDir, menuTitle, menuFileName,
                                 prefixJava, useJavaConsole, useSwing,
                                 cmdPrefix, execFileName, args, iconFilename, false);

      // Remember launchers of Java programs for the updater.
      if ( prefixJava ) {
         // Records the launcher name returned by MacOS if that file exists in workDir.
         File lnkFile = new File(workDir, launcherName);
         if ( lnkFile.exists() )
            javaMenus.addElement(lnkFile.getName());
      }
   }

   /**
    * For Java programs with startapp.exe available, a copy renamed after the menu title is placed
    * in the install directory and paired with a properties file, and the menu points at it.
    * Otherwise, or if the properties file can't be written, the menu runs the command prefix and
    * executable directly through WindowsOS.
    */
   void addWindowsMenuItem(String topMenuName,
                           String cmdPrefix, String startDir, String workDir,
                           String menuTitle,
                           boolean prefixJava, boolean useJavaConsole, boolean useSwing,
                           String execFileName, String args, String iconFileName) {
      int index;
      String execFileToRun = null;
      String shortMenuTitle = null;
      boolean addOldStyleMenu = true;

      logMessage("    menu name " + menuTitle);
      logMessage("  install dir " + startDir);
      logMessage("    start dir " + workDir);
      logMessage("     use Java " + String.valueOf(prefixJava));
      logMessage("  use console " + String.valueOf(useJavaConsole));
      logMessage("    use Swing " + String.valueOf(useSwing));
      logMessage("   cmd prefix " + cmdPrefix);
      logMessage("   executable " + execFileName);
      logMessage("     cmd args " + args);
      logMessage("    icon file " + iconFileName);

      // Check for startapp file before creating directory.
      File startApp = null;
      try {
         startApp = TempFiles.getFile("startapp.exe");
         // startApp is cleared when the file is neither present nor retrievable from resources; an
         // exception leaves it as it was, and the exists check below then decides.
         if ( startApp == null || (!startApp.exists() && !LangUtilities.getResourceAsFile(startApp.getPath())) )
            startApp = null;
      }
      catch (Exception e) {
         logMessage("using old style menus because startapp.exe doesn't exist ");
      }

      if ( prefixJava && startApp != null && startApp.exists() ) {
         try {
            boolean createdLauncher = true;
            shortMenuTitle = menuTitle;
            // Remove spaces if necessary.
            index = shortMenuTitle.indexOf(" ");
            // Spaces are removed so the copy has a space-free name: "My App" becomes MyApp.exe in
            // startDir.
            while ( index > -1 ) {
               shortMenuTitle = shortMenuTitle.substring(0, index) + shortMenuTitle.substring(index + 1);
               index = shortMenuTitle.indexOf(" ");
            }

            // Create the executable
            execFileToRun = shortMenuTitle + ".exe";
            File execFile = new File(startDir, execFileToRun);
            String execFilePath = execFile.getPath();

            // If the command line is too long, put the arguments into the properties file.
            long totalSize = (execFilePath + ' ' + args).length();
            String propsArgs = "";
            int limit = 120;
            if ( totalSize > limit ) {
               propsArgs = args;
               args = "";
            }

            // Any earlier launcher of the same name is replaced by a fresh copy of startapp.exe.
            if ( execFile.exists() )
               execFile.delete();
            FileSystem.copyFile(startApp, execFile);

            // The properties file is named after the space-free title, e.g.
            // JExpress/MyApp.properties; this relative name is what the patcher and the javaMenus
            // list receive.
            String propsFilename = createPropertiesFile(cmdPrefix, startDir, workDir, menuTitle,
                                                        prefixJava, useJavaConsole, useSwing,
                                                        execFileName, propsArgs, shortMenuTitle);
            if ( propsFilename != null ) {
               logMessage("    creating the launcher " + propsFilename);
               // The patcher is constructed for the copied executable with the properties file and
               // install directory; no reference to it is kept.
               new StartAppPatcher(errorLog,
                                   execFilePath,
                                   propsFilename,
                                   startDir);
               javaMenus.addElement(propsFilename);
            }
            else {
               createdLauncher = false;
               logMessage("    unable to create launcher");
            }

            if ( createdLauncher ) {
               // Once the launcher exists the fallback is skipped; the menu points at the copied
               // exe in startDir and passes only the args that stayed on the command line.
               addOldStyleMenu = false;

               logMessage("  menu folder " + topMenuName);
               logMessage("    menu item " + menuTitle);
               logMessage("  install dir " + startDir);
               logMessage("   executable " + execFile.getName());
               logMessage("    icon file " + iconFileName);
               windowsOS.addMenuItem(topMenuName, menuTitle, startDir,
                                     execFile.getName(),
                                     args, "", iconFileName);
            }
         }
         catch (Exception e) { }
      }

      // The old-style item runs the JVM command itself from workDir; a false return is logged with
      // WindowsOS's last error.
      if ( addOldStyleMenu ) {
         boolean added = false;
         added = windowsOS.addMenuItem(topMenuName, menuTitle, workDir,
                                       prefixJava, useJavaConsole, useSwing,
                                       cmdPrefix, execFileName, args, "", iconFileName);
         if ( !added )
            logMessage(WindowsOS.getLastError());
      }
   }

   /**
    * Create the properties file used by startapp.exe on Windows.
    */
   String createPropertiesFile(String cmdPrefix, String startDir,
                               String workDir, String menuTitle,
                               boolean prefixJava, boolean useJavaConsole, boolean useSwing,
                               String execFileName, String args, String propsFilename) {
      // WindowsOS splits the command into the program to run and its arguments; these, the title
      // and the working directory are stored for startapp.exe.
      String execFilename = windowsOS.getExecutable(workDir, prefixJava, useJavaConsole, useSwing,
                                                    cmdPrefix, execFileName);
      String cmdArgs = windowsOS.getArguments(workDir, prefixJava, useJavaConsole, useSwing,
                                              cmdPrefix, execFileName, args);

      if ( execFileName.indexOf(' ') != -1 && !execFileName.startsWith(Quote) )
         execFileName = Quote + execFileName + Quote;

      logMessage(" product name " + menuTitle);
      logMessage("   executable " + execFilename);
      logMessage("     cmd args " + cmdArgs);

      PropertyList pl = new PropertyList();
      pl.setProperty("programName", menuTitle);
      pl.setProperty("execFilename", execFilename);
      pl.setProperty("args", cmdArgs);
      pl.setProperty("startDir", workDir);

      // The properties go into the JExpress subdirectory of the install directory.
      File installDir = new File(startDir, "JExpress");
      // The directory may already exist; the mkdirs result is not checked, so a missing directory
      // shows up as a failed write below.
      installDir.mkdirs();
      propsFilename += ".properties";
      propsFilename = "JExpress" + File.separator + propsFilename;
      File file = new File(startDir, propsFilename);

      FileOutputStream out = null;
      try {
         out = new FileOutputStream(file);
         pl.save(out, "Menu for " + menuTitle);
         out.close();
      }
      catch (Exception e) {
         // On any write failure null is returned, which makes addWindowsMenuItem fall back to the
         // old-style menu.
         propsFilename = null;
         if ( out != null ) {
            try {
               out.close();
            }
            catch (Exception e2) {
            }
         }
      }

      // The returned name is relative to startDir.
      return propsFilename;
   }

   /**
    * Extracts an icon into installDir, first from the <safePackageName>Jex.jar archive in that
    * directory and, if that throws, from the installer's resources. Returns false only when both
    * fail; getIconFilename checks the file's existence itself rather than this result.
    */
   boolean extractIconFile(File file, File installDir) {
      JarFile jarFile = null;
      boolean ok = true;
      String jarFilename = installer.getProperty("safePackageName") + "Jex.jar";

      try {
         jarFile = new JarFile(installDir, jarFilename);
         jarFile.unarchiveFileToDirectory(file.getName(), installDir);
         jarFile.close();
         jarFile = null;
         logMessage(file.getName() + " extracted from " + jarFilename + " to " + installDir);
      }
      catch (Exception e) {
         // go for the resources approach
         if ( installer.getResourceAsFile(file.getName(), installDir.getPath()) )
            logMessage(file.getName() + " extracted from resources to " + installDir);
         else {
            ok = false;
            String msg = "Unable to extract " +
                         file.getName() + " from " + jarFilename;
         }
      }

      // jarFile is nulled after a successful close, so this only closes it when an exception
      // interrupted the archive path.
      if ( jarFile != null ) {
         try {
            jarFile.close();
         }
         catch (Exception e) {
         }
      }

      return ok;
   }

   boolean needUpdater() {
      // Auto-update is on unless autoupdateNever is set.
      return ( !installer.getPropertyList().getBooleanProperty("autoupdateNever") );
   }

   void createUpdateOnDemandMenu(String folderName) {
      // Only when on-demand updating is chosen does the product folder get an extra "Update
      // <folder>" item, with short name "update", running the JUpdate class from the updater jar
      // with Swing and no console.
      if ( installer.getPropertyList().getBooleanProperty("autoupdateOnDemand") ) {
         String applicationDirectory = getApplicationDirectory();
         String commandPrefix = getCommandPrefix(applicationDirectory, getUpdaterClasspath());

         // JUpdate runs in the JExpress subdirectory, so make sure it exists.
         File installDir = new File(applicationDirectory, "JExpress");
         installDir.mkdirs();

         String iconFilename = "";
         // The updater icon base name jexupd gets the platform's extension: ico on Windows, icns
         // on macOS, png or xpm elsewhere.
         if ( OS.isWindows() )
            iconFilename = getIconFilename("jexupd", "ico", applicationDirectory);
         else if ( OS.isMac() )
            iconFilename = getIconFilename("jexupd", "icns", applicationDirectory);
         else
            iconFilename = getKdeIconFilename("jexupd", applicationDirectory);
         logMessage("update icon filename " + iconFilename);
         addMenuItem(folderName, commandPrefix, getUpdaterClasspath(),
                     applicationDirectory, applicationDirectory,
                     "Update " + folderName, "update",
                     true, /* java */ false /* console */, true, // swing
                     "com.valbeza.JExpress.Updater.JUpdate", getUpdateOnDemandCommandLineArguments(),
                     "", iconFilename);
      }
   }

   /**
    * Save user's updater menu option.
    */
   void saveUpdaterMenuSettings(boolean useJavaConsole, boolean useSwing) {
      // The existing update.control is loaded into updateProperties first, so these two flags are
      // merged into it; if it can't be read, nothing is written.
      File instDir = getUpdaterDir();
      if ( updateProperties == null )
         updateProperties = new PropertyList();
      if ( loadUpdatePropertyList(instDir)) {
         updateProperties.setBooleanProperty("useJavaConsole", useJavaConsole);
         updateProperties.setBooleanProperty("useSwing", useSwing);
         saveUpdatePropertyList(instDir);
      }
   }

   /**
    * Resolves an icon name to a usable path. The extension is added if missing, so jexupd with ico
    * gives jexupd.ico. A name that exists as given is returned unchanged; otherwise the icon is
    * extracted into tempPath and the full path there is returned, or an empty string when it still
    * isn't found. Null or empty input also yields an empty string.
    */
   String getIconFilename(String filename, String iconExt, String tempPath) {
      String iconFileName = filename;

      if ( iconFileName != null && iconFileName.length() > 0 ) {
         if ( !iconFileName.endsWith(iconExt) )
            iconFileName += '.' + iconExt;
         File iconFile = new File(iconFileName);
         if ( !iconFile.exists() ) {
            logMessage("Unable to find icon file: " + iconFileName);
            File path = new File(tempPath);
            extractIconFile(iconFile, path);
            iconFile = new File(path, iconFileName);
            if ( iconFile.exists() ) {
               // Use the full path.
               iconFileName = iconFile.getPath();
            }
            else {
               // no icon file
               logMessage("Unable to extract icon file: " + iconFileName);
               iconFileName = "";
            }
         }
      }
      else
         iconFileName = "";

      logMessage("full icon filename:" + iconFileName);

      return iconFileName;
   }

   // Prefer a png icon, fall back to xpm.
   String getKdeIconFilename(String filename, String tempPath) {
      // An empty png result triggers a second lookup and extraction attempt for xpm.
      String iconFileName = getIconFilename(filename, "png", tempPath);
      if ( iconFileName == null || iconFileName.length() <= 0 )
         iconFileName = getIconFilename(filename, "xpm", tempPath);
      return iconFileName;
   }

   /**
    * Copy the updater jar into place and write its update properties.
    */
   void installUpdater() {
      File file;

      // Copies the updater jar from the temp files into <appDir>/JExpress and rebuilds
      // update.control. Values loaded from an existing file are kept, and the install's JVM
      // parameters, classpath, image, look-and-feel, theme pack and custom hook settings are
      // written over them.
      if ( !updaterInstalled ) {
         try {
            String baseFilename = getUpdaterJarFilename();
            file = TempFiles.getFile(baseFilename);

            // put jar file into the install directory
            File instDir = getUpdaterDir();
            instDir.mkdirs();
            FileSystem.copyFile(file.getPath(), instDir.getPath());

            updateProperties = new PropertyList();
            // With no readable update.control, the file starts with empty userName and password
            // entries.
            if ( !loadUpdatePropertyList(instDir) ) {
               // use empty name and password by default
               updateProperties.setProperty("userName", "");
               updateProperties.setProperty("password", "");
            }

            String options = installer.getPropertyList().getProperty("installJvmParameters", "");
            options = JRE.convertFileSeparator(options);
            updateProperties.setProperty("jvmParameters", options);

            String tempClasspath = installer.getPropertyList().getProperty("installUserClasspath", "");
            tempClasspath = JRE.convertFileSeparator(tempClasspath);
            // Both ; and : are mapped to the platform path separator so the classpath list uses
            // the running system's form.
            tempClasspath = tempClasspath.replace(';', File.pathSeparatorChar);
            tempClasspath = tempClasspath.replace(':', File.pathSeparatorChar);
            updateProperties.setProperty("userClasspath", tempClasspath);

            // program name
            updateProperties.setProperty("packageName", installer.getPropertyList().getProperty("packageName"));

            // Only the base name of the image file is kept.
            String instFilename = "installImageFilename";
            // For example images/splash.jpg is stored as splash.jpg; jexupd.jpg is the default.
            instFilename = installer.getPropertyList().getProperty(instFilename, "jexupd.jpg");
            File instFile = new File(instFilename);
            instFilename = instFile.getName();
            updateProperties.setProperty("updateImageFilename", instFilename);

            String propName;

            propName = "installImagePosition";
            instFilename = installer.getPropertyList().getProperty(propName, "North");
            updateProperties.setProperty("updateImagePosition", instFilename);

            propName = "installButtonsPosition";
            instFilename = installer.getPropertyList().getProperty(propName, "South");
            updateProperties.setProperty("updateButtonsPosition", instFilename);

            propName = "nativeLookAndFeel";
            updateProperties.setBooleanProperty(propName, installer.getPropertyList().getBooleanProperty(propName, true));

            propName = "metalLookAndFeel";
            updateProperties.setBooleanProperty(propName, installer.getPropertyList().getBooleanProperty(propName, false));

            propName = "customLookAndFeel";
            updateProperties.setBooleanProperty(propName, installer.getPropertyList().getBooleanProperty(propName, false));

            propName = "themePackFilename";
            String themePackFilename = installer.getPropertyList().getProperty(propName, "");
            if (themePackFilename != null && themePackFilename.length() > 0) {
               // The theme pack is copied from the installer's temp directory only if it exists
               // there, and the stored path is relative to the application directory, e.g.
               // JExpress/theme.zip.
               File themePack = new File(installer.getTempDirectory(), themePackFilename);
               if (themePack.exists()) {
                  // install the file into the JExpress subdir
                  try {
                     String path = installer.getPropertyList().getProperty("applicationDirectory");
                     File instDir2 = new File(path, "JExpress");
                     FileSystem.copyFile(themePack, new File(instDir2, themePackFilename));
                     themePackFilename = "JExpress" + File.separator + themePackFilename;
                     updateProperties.setProperty(propName, themePackFilename);
                  }
                  catch (Exception e) {
                     logMessage("unable to install updater's theme pack " + themePackFilename);
                  }
               }
            }

            // The custom hook and textFileExtensions values are copied as they are, defaulting to
            // empty strings.
            propName = "customBeforeUpdate";
            updateProperties.setProperty(propName, installer.getPropertyList().getProperty(propName, ""));

            propName = "customAfterGetFileList";
            updateProperties.setProperty(propName, installer.getPropertyList().getProperty(propName, ""));

            propName = "customAfterFilesCompared";
            updateProperties.setProperty(propName, installer.getPropertyList().getProperty(propName, ""));

            propName = "customAfterFilesDownloaded";
            updateProperties.setProperty(propName, installer.getPropertyList().getProperty(propName, ""));

            propName = "customAfterUpdate";
            updateProperties.setProperty(propName, installer.getPropertyList().getProperty(propName, ""));

            propName = "textFileExtensions";
            updateProperties.setProperty(propName, installer.getPropertyList().getProperty(propName, ""));

            saveUpdatePropertyList(instDir);

         }
         catch (Exception e) {
            installer.logException(this, "Unable to install auto-update.", e);
         }
         // Set even after a failure so the install is attempted only once.
         updaterInstalled = true;
      }
   }

   /**
    * Used by addJavaMenusToUpdater to reload from the default updater directory.
    */
   private final boolean loadUpdatePropertyList() {
      return loadUpdatePropertyList(getUpdaterDir());
   }

   /**
    * Merges the file's entries into the existing updateProperties, which must already be non-null;
    * returns false if the file can't be opened or read.
    */
   private final boolean loadUpdatePropertyList(File instDir) {
      boolean ok = false;
      FileInputStream in = null;

      try {
         String propFileName = updatePropertiesFilename(instDir);
         in = new FileInputStream(propFileName);
         if ( in != null ) {
            updateProperties.load(in);
            in.close();
            ok = true;
         }
      }
      catch (Exception e) {
         ok = false;
         if ( in != null ) {
            try {
               in.close();
            }
            catch (Exception e2) {
            }
         }
      }

      return ok;
   }

   /**
    * The updater directory is the JExpress subdirectory of the current applicationDirectory, which
    * menuOkToInstall may have changed for a servlet menu; it is null if building it throws.
    */
   private final File getUpdaterDir() {
      File curDir = null;

      try {
         curDir = new File(getApplicationDirectory(), "JExpress");
      }
      catch (Exception e) {
         installer.logException(this, "Unable to install auto-update.", e);
      }

      return curDir;
   }

   public boolean saveUpdatePropertyList() {
      return saveUpdatePropertyList(getUpdaterDir());
   }

   /**
    * Writes updateProperties to update.control in instDir, replacing the file; failures are logged
    * and reported as false.
    */
   public boolean saveUpdatePropertyList(File instDir) {
      FileOutputStream out = null;
      boolean ok = false;
      String filename = null;

      filename = updatePropertiesFilename(instDir);
      try {
         out = new FileOutputStream(filename);
         updateProperties.save(out, "JExpress Update Properties");
         out.close();
         out = null;
         ok = true;
      }
      catch (Exception e) {
         ok = false;
         if ( out != null ) {
            try {
               out.close();
            }
            catch (Exception e2) {
            }
         }
         logMessage("unable to save update properties " + filename);
      }

      return ok;
   }

   private final String updatePropertiesFilename(File instDir) {
      // Load and save both use this name, so the updater directory holds a single update.control
      // file.
      File file = new File(instDir, "update.control");
      return file.getPath();
   }

   /**
    * Joins the recorded launcher names with commas, so a and b give a,b, and stores them as
    * javaMenus after reloading update.control, which keeps its other settings.
    */
   private final void addJavaMenusToUpdater() {
      String allMenus = "";
      String curMenu = null;

      for ( Enumeration menus = javaMenus.elements();
            menus.hasMoreElements(); ) {
         if ( allMenus.length() > 0 )
            allMenus += ',';
         curMenu = (String)menus.nextElement();
         allMenus += curMenu;
      }

      if ( loadUpdatePropertyList() ) {
         updateProperties.setProperty("javaMenus", allMenus);
         saveUpdatePropertyList();
      }
   }

   private final String getCommandPrefix(String applicationDirectory, String classpath) {
      return getCommandPrefix(applicationDirectory, classpath, false);
   }

   /**
    * Builds the start of a JVM command line: the executable, the extra JVM parameters (which end
    * in a space when present) and a -cp option. For example java, -Xmx64m and lib/app.jar give
    * "java -Xmx64m -cp lib/app.jar ". The consolePrefix flag goes to JRE.getNativeExecutable to
    * choose the executable.
    */
   private final String getCommandPrefix(String applicationDirectory, String classpath, boolean consolePrefix) {
      String commandPrefix = "";
      String jvmExec = installer.getProperty("jvmCommandName", "");
      logMessage("jvm command name is " + jvmExec);
      jvmExec = JRE.getNativeExecutable(jvmExec, consolePrefix);
      logMessage("executable is " + jvmExec);

      if ( OS.isWindows() ) {
         // On Windows the path from windowsOS.getAncientShortPath replaces the JVM path when it is
         // non-empty.
         String path = windowsOS.getAncientShortPath(jvmExec);
         if ( path != null && path.length() > 0 )
            jvmExec = path;
      }

      // Both variables are expanded here, [$AppDir] to applicationDirectory.
      String jvmCmdPrefix = getExtraJvmParameters(applicationDirectory, true, true);

      // Double quote the classpath if it contains spaces.
      if ( classpath.indexOf(" ") != -1 && classpath.indexOf(Quote) == -1 )
         classpath = Quote + classpath + Quote;

      // Double quote the executable if it contains spaces.
      if ( jvmExec.indexOf(" ") != -1 && !jvmExec.startsWith(Quote) )
         jvmExec = Quote + jvmExec + Quote;

      commandPrefix = jvmExec + ' ' + jvmCmdPrefix + "-cp " + classpath + ' ';

      return commandPrefix;
   }

   /**
    * Build the JVM parameters set for this product, replacing the
    * [$AppDir] and [$JavaHomeDir] variables if requested.
    */
   String getExtraJvmParameters(String applicationDirectory, boolean relativize, boolean relativizeJavaHome) {
      // With applicationDirectory /opt/app and relativize set, -Dhome=[$AppDir] becomes
      // "-Dhome=/opt/app ". An empty setting is returned unchanged.
      String extraJvmParameters = installer.getProperty("installJvmParameters", "");
      if ( extraJvmParameters.length() > 0 ) {
         // Add space so that when converting directory separator, it doesn't
         // get converted if it comes at the end of the parameters.
         if ( !extraJvmParameters.endsWith(" ") )
            extraJvmParameters += ' ';

         if ( relativize ) {
            int index = -1;
            while( (index = extraJvmParameters.indexOf("[$AppDir]")) != -1 ) {
               extraJvmParameters = extraJvmParameters.substring(0, index) +
                                    applicationDirectory +
                                    extraJvmParameters.substring(index + "[$AppDir]".length());
            }
         }

         if ( relativizeJavaHome ) {
            int index = -1;
            String javaHome = JRE.getJavaHome();
            // A separator is appended for the log and then stripped inside the loop before
            // substitution, so the inserted home never ends in a separator.
            if ( !javaHome.endsWith(File.separator) )
               javaHome += File.separator;
            logMessage("javaHome is " + javaHome);
            while( (index = extraJvmParameters.indexOf(JavaHomeVariable)) != -1 ) {
               if ( javaHome.endsWith(File.separator) )
                  javaHome = javaHome.substring(0, javaHome.lastIndexOf(File.separator));
               extraJvmParameters = extraJvmParameters.substring(0, index) +
                                    javaHome + extraJvmParameters.substring(index + JavaHomeVariable.length());
            }
         }

         // Use the proper file separator for the JRE
         extraJvmParameters = JRE.convertFileSeparator(extraJvmParameters);
      }
      return extraJvmParameters;
   }

   String getExtraMacJvmParameters(String applicationDirectory, boolean relativize, boolean relativizeJavaHome) {
      // addMacOsLauncher calls this with relativize false, so [$AppDir] survives the first pass
      // and is replaced here; -Dlib=[$AppDir]/lib becomes -Dlib=$APP_PACKAGE/../lib.
      String extraJvmParameters = getExtraJvmParameters(applicationDirectory, relativize, relativizeJavaHome);
      if ( extraJvmParameters.length() > 0 ) {
         // Add space so that when converting directory separator, it doesn't
         // get converted if it comes at the end of the parameters.
         if ( !extraJvmParameters.endsWith(" ") )
            extraJvmParameters += ' ';

         int index = -1;
         while( (index = extraJvmParameters.indexOf("[$AppDir]")) != -1 ) {
            extraJvmParameters = extraJvmParameters.substring(0, index) +
                                 "$APP_PACKAGE/.." +
                                 extraJvmParameters.substring(index + "[$AppDir]".length());
         }
      }
      return extraJvmParameters;
   }

   String getClasspath() {
      String classpath = "";
      // With auto-update at every startup, menus start JUpdate, so the classpath is the updater
      // jar path; otherwise it is the user classpath.
      if ( installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup") ) {
         classpath = getUpdaterClasspath();
         logMessage("classpath with auto-update is " + classpath);
      }
      else {
         classpath = installer.getUserClasspath();
         logMessage("classpath is " + classpath);
      }

      return classpath;
   }

   String getUpdaterClasspath() {
      // A relative path, ./JExpress/JExpressUpdater.jar, which the JVM resolves against the
      // directory it is started in.
      return "." + File.separator + "JExpress" + File.separator +
              getUpdaterJarFilename();
   }

   String getCurrentDir() {
      // Returns the application directory as one command-line word: Windows uses the path from
      // windowsOS.getAncientShortPath, and any remaining space adds double quotes.
      String currentDir = getApplicationDirectory();
      if ( OS.isWindows() )
         currentDir = windowsOS.getAncientShortPath(currentDir);

      if ( currentDir.indexOf(" ") != -1 )
         currentDir = Quote + currentDir + Quote;

      return currentDir;
   }

   boolean getUseJavaCommandPrefix(PropertyList pl) {
      return ( pl.getBooleanProperty("useJavaCommandPrefix") );
   }

   boolean getUseJavaConsole(PropertyList pl) {
      // Console use defaults to off when the menu omits it.
      return ( pl.getBooleanProperty("useJavaConsole", false) );
   }

   boolean getUseSwing(PropertyList pl) {
      // Swing defaults to on, so only an explicit false turns it off.
      return ( pl.getBooleanProperty("useSwing", true) );
   }

   boolean autoupdateEveryStartup(PropertyList pl) {
      // True only when both the install-wide autoupdateEveryStartup flag and this menu's
      // useJavaCommandPrefix are set, so non-Java menus are never routed through the updater.
      boolean b = false;
      if ( installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup") &&
           getUseJavaCommandPrefix(pl) ) {
         b = true;
      }
      return b;
   }

   String getExecutableFile(PropertyList pl) {
      String file;
      // A rerouted menu runs the JUpdate class, and its own executable moves into the arguments
      // built by getUpdateEveryStartupCommandLineArguments.
      if ( autoupdateEveryStartup(pl) )
         file = "com.valbeza.JExpress.Updater.JUpdate";
      else
         file = pl.getProperty("executableFile");
      return file;
   }

   String getCommandLineArguments(PropertyList pl) {
      String args;
      if ( autoupdateEveryStartup(pl) )
         args = getUpdateEveryStartupCommandLineArguments(pl);
      else
         args = pl.getProperty("commandLineArguments");
      return args;
   }

   String getUpdateOnDemandCommandLineArguments() {
      String downloadUrl = installer.getProperty("downloadUrl");
      // The updates location is the download URL with /updates appended, adding the slash only
      // when missing, and quoted if it contains a space.
      if ( !downloadUrl.endsWith("/") )
         downloadUrl += '/';
      downloadUrl += "updates";
      if ( downloadUrl.indexOf(" ") != -1 )
         downloadUrl = Quote + downloadUrl + Quote;

      // JUpdate takes the current dir and the updates URL.
      return getCurrentDir() + ' ' + downloadUrl;
   }

   /**
    * Forms JUpdate's full argument list: current directory, updates location, the program's
    * executableFile (quoted if it has a space), then the menu's own arguments, e.g. /opt/app
    * <updates> app.Main -v.
    */
   String getUpdateEveryStartupCommandLineArguments(PropertyList pl) {
      String args = pl.getProperty("commandLineArguments", "");
      String appName = pl.getProperty("executableFile");
      if ( appName.indexOf(" ") != -1 )
         appName = Quote + appName + Quote;
      args = getUpdateOnDemandCommandLineArguments() + ' ' + appName + ' ' + args;
      return args;
   }

   String getUpdaterJarFilename() {
      // The same name is used for extraction, for the copy into JExpress and for the updater
      // classpath.
      return "JExpressUpdater.jar";
   }

   String getApplicationDirectory() {
      // menuOkToInstall may replace this per menu for servlet installs.
      return installer.getProperty("applicationDirectory");
   }

   PropertyList getPropertyList() {
      return installer.getPropertyList();
   }

   void logMessage(String msg) {
      log.write(msg);
   }

   /**
    * Resets the per-run state; the constructor then creates javaMenus, so it is never null
    * afterwards.
    */
   private final void initializeFields() {
      updateProperties = null;
      updaterInstalled = false;
      javaMenus = null;
   }

   /**
    * Only the installer and error log are supplied; the menu log is opened here and the Windows
    * helper is left for okToAddMenus.
    */
   CustomMenuInstaller(JExpressInstaller installer, Log errorLog) {
      initializeFields();

      this.installer = installer;
      this.errorLog = errorLog;

      // Names of the Java launchers, passed on to the updater.
      javaMenus = new Vector();

      log = new Log("menus");
   }
}
