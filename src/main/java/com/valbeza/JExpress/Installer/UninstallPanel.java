/*
 * Builds an uninstaller for the installed application the first time the wizard shows this panel,
 * then moves straight on to the next panel. setActive fills the shared path fields (appDir,
 * jExpressDir, commandFile, uninstallFile, javaHomeDir) and picks a platform branch, and every
 * helper reads those fields, so none of them can run before setActive. On Windows it copies a
 * helper executable, writes registry and menu spec files, writes a tab-separated command file,
 * copies the uninstaller jar and registers an uninstall command in the registry. On other systems
 * it writes a command file listing what to delete and adds a Unix launch script or a Mac launcher
 * that runs the uninstaller jar.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * UI panel of the Java installer.
 *
 */
public class UninstallPanel extends WizardPanel implements JExpressConstants, InstallerConstants, InstallPropertyNames {

    /**
     * Set once by initFields: KeyPrefix is the registry path under which each program's uninstall
     * key is created, and Quote is a double quote used to wrap command-line paths that contain
     * spaces.
     */
    String KeyPrefix,Quote, UninstallSpecFilename;
    JLabel uninstallNotice;
    /**
     * Guards setActive so the uninstaller is built at most once until reset clears the flag.
     */
    boolean uninstallDone;
    JExpressInstaller installer;
    String programName,programID,appDir,javaHomeDir;
    /**
     * jExpressDir is appDir/JExpress and commandFile is the "uninstall" command file inside it.
     * uninstallFile starts in javaHomeDir, but getUninstallerJar may point it at the user's home
     * or the application directory when the first copy fails.
     */
    File jExpressDir, commandFile, winPgmsExe, uninstallFile;
    /**
     * Created by the constructor; used for the registry writes and for 8.3 short path lookups.
     */
    WindowsOS windowsOS;
    Log log,errorLog;

    /**
     * On each activation it first builds the uninstaller if that has not been done yet, then
     * always advances the wizard. Any exception from the platform branch is caught, and its
     * localized NoUninstaller message replaces the notice text.
     */
    public void setActive(boolean activeMode){
        if(activeMode){
            if(!uninstallDone){
                installer.logToInstaller("Installing uninstaller");
                programName = getPropertyList().getProperty("packageName");
                // The registry DisplayName, the key name and the command file title all use
                // programID. It is the trimmed package name unless the installer has multiple
                // components, in which case the trimmed installType is used.
                programID = programName.trim();

                if(JExpressInstaller.getInstaller().multipleComponents())
                    programID = getPropertyList().getProperty("installType").trim();

                appDir=getPropertyList().getProperty("applicationDirectory");
                String errorMsg = null;
                // The folder must exist before any spec, command or batch file is written into it,
                // because each of those writers opens a FileOutputStream there.
                jExpressDir = new File(appDir,"JExpress");
                jExpressDir.mkdirs();
                commandFile = new File(jExpressDir, "uninstall");

                winPgmsExe = new File(jExpressDir, "WinCmds.exe");

                javaHomeDir = JRE.getJavaHome();
                // An empty Java home makes jExpressDir the first target for the uninstaller jar.
                if(javaHomeDir.length() <= 0)
                    javaHomeDir = jExpressDir.getPath();

                String filename = "JExpressUninstaller.jar";

                uninstallFile = new File(javaHomeDir, filename);
                    log.write("uninstall filename " + filename);
                try{
                    if(OS.isWindows()) {
                        createWindowsUninstall();
                    } else {
                        createUnixUninstall();
                    }
                } catch(Exception e) {
                    errorMsg = getLocalizedString("NoUninstaller");
                    installer.logException(this,errorMsg,e);
                }

                // Set even when building failed, so a later activation does not retry unless reset
                // is called.
                uninstallDone = true;
                if(errorMsg!=null)
                    UiUtilities.update(uninstallNotice,errorMsg);
                // Ends the uninstall log after every helper has finished writing to it.
                log.stopLogging();
            }

            // Runs on every activation, so the panel never waits for the user.
            showNextPanel();
        }
    }

    /**
     * All three navigation buttons are disabled because the panel advances itself once its work is
     * done.
     */
    public boolean isNextButtonEnabled(){
        return false; // disable while in this panel
    }

    public boolean isPreviousButtonEnabled(){
        return false;
    }

    public boolean isCancelButtonEnabled(){
        return false;
    }

    /**
     * After reset, the next setActive(true) rebuilds every file and the registry entry from the
     * current properties.
     */
    public void reset(){
        // install the uninstaller again on the next activation
        uninstallDone = false;
    }

    /**
     * The order matters: the helper executable must be available, then the spec files are written,
     * then the command file that names them, and the registry entry is written only if the
     * uninstaller jar was obtained. Without the executable nothing else is done.
     */
    void createWindowsUninstall(){
        File exeFile = TempFiles.getFile("WinCmds.exe");
        // Because of short-circuiting, the temp copy's existence is checked only when
        // getWindowsExe fails. In that case the copy below is attempted again.
        if(getWindowsExe("WinCmds.exe") || exeFile.exists()){
            try{
                FileSystem.copyFile(exeFile.getPath(), jExpressDir.getPath());
            }catch(Exception e){
                log.write("unable to copy WinCmds.exe to " + jExpressDir.getPath());
            }

            createWindowsRegistryDeleteInfo();
            createWindowsMenusDeleteInfo();
            writeWindowsCommandFile(commandFile);
            // Built from the bare file name, so it resolves against the process working directory.
            // Its existence is accepted as success when extraction and copying fail.
            File jarFile = new File(uninstallFile.getName());
            if(getUninstallerJar(uninstallFile.getName()) || jarFile.exists())
                registerWindowsUninstall(commandFile);
            else
                log.write("unable to extract uninstaller jar file " + uninstallFile.getName());
        }else{
            log.write("unable to get WinCmds.exe");
        }
    }

    /**
     * The command file is written even if the jar cannot be copied, but the launch script is added
     * only when the jar copy succeeds.
     */
    void createUnixUninstall(){
        writeUnixCommandFile(commandFile);

        // copy the uninstall jar file and add the uninstall script/command/desktop file
        if(getUninstallerJar(uninstallFile.getName()))
            writeUnixUninstallScript(commandFile);
        else
            log.write("unable to get " + uninstallFile.getName());
    }

    String getApplicationDirectory(){
        return JExpressInstaller.getInstaller().getProperty("applicationDirectory");
    }

    /**
     * On Windows File.separator is a backslash, so with programID "MyApp" the key is the Uninstall
     * path from initFields followed by \MyApp.
     */
    String getWindowsProgramKey(){
        return KeyPrefix + File.separator + programID;
    }

    // extract the exe file and copy it to the JExpress directory
    boolean getWindowsExe(String installFilename){
        boolean copiedExe = false;
        File file = TempFiles.getFile(installFilename);
        if(!installer.extractFile(installFilename) && !file.exists()){
            installer.logError("Unable to extract file " + installFilename);
        }else{
            try{
                FileSystem.copyFile(file.getPath(), jExpressDir);
                copiedExe = true;
                log.write("copied " + installFilename + " to " + jExpressDir);
            }catch(Exception e){
                installer.logException(this,"Unable to copy " + file.getPath() +
                    " to " +jExpressDir.getPath(), e);
            }
        }
        return copiedExe;
    }

    // write the registry key the uninstaller deletes
    void createWindowsRegistryDeleteInfo(){
        File file = new File(jExpressDir,"specreg");
        try{
            FileOutputStream out = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(out);
            writer.println("delete\t"+KeyPrefix+"\t"+programID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            writer.close();
            out.close();
        }catch(Exception e){
            installer.logException(this,"Unable to write to " +
                file.getPath(), e);
}
    }

    // write the program menus the uninstaller deletes
    void createWindowsMenusDeleteInfo(){
        File file = new File(jExpressDir,"specmenu");
        try{
            FileOutputStream out = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(out);
            // Each value in the "menus" list is itself a serialized PropertyList, which is parsed
            // with fromString to read its names.
            PropertyList menuList = getPropertyList().getPropertyListProperty("menus");

            String key, menuString, longName,shortName,menuName;
            PropertyList thisMenuProp;
            Enumeration e = menuList.propertyNames();
            while(e.hasMoreElements()){
                key = (String)e.nextElement();
                menuString = menuList.getProperty(key);
                if(menuString!=null){
                    thisMenuProp = new PropertyList();
                    thisMenuProp.fromString(menuString);
                    longName = thisMenuProp.getProperty("longName");
                    // An empty longName falls back to shortName. If both are missing, the menu is
                    // skipped.
                    if(longName==null||longName.length()<=0)
                        longName = thisMenuProp.getProperty("shortName");
                    if(longName==null)
                        continue;
                    shortName = longName;

                    // strip spaces from the name
                    int newIndex;
                    for(newIndex = shortName.indexOf(" "); newIndex > -1; newIndex = shortName.indexOf(" ")){ //$NON-NLS-1$ //$NON-NLS-2$
                        shortName=shortName.substring(0,newIndex)+shortName.substring(newIndex+1);
                    }

                    menuName = longName;
                    writer.println("deleteProgramsMenu");//$NON-NLS-1$
                    writer.println(programName);
                    writer.println(menuName);
                    writer.println("currentUser");//$NON-NLS-1$
                }
            }

            // With on-demand updates, an extra record removes the "Update <programName>" menu
            // entry.
            if(installer.getPropertyList().getBooleanProperty("autoupdateOnDemand")){
                writer.println("deleteProgramsMenu");//$NON-NLS-1$
                writer.println(programName);
                writer.println("Update " + programName);//$NON-NLS-1$
                writer.println("currentUser");//$NON-NLS-1$
            }
            writer.close();
            out.close();
        }catch(Exception e){
            installer.logException(this,"Unable to write to " +
                file.getPath(), e);
        }
    }

    // explicitly remove any launchers we added
    void removeMenuLaunchers(PrintWriter writer){
        PropertyList menuList = getPropertyList().getPropertyListProperty("menus");

        String key, menuString, longName, shortName;
        PropertyList thisMenuProp;
        Enumeration e = menuList.propertyNames();
        while(e.hasMoreElements()){

            key = (String)e.nextElement();
            menuString = menuList.getProperty(key);

            if(menuString!=null){
                thisMenuProp = new PropertyList();
                thisMenuProp.fromString(menuString);
                longName = thisMenuProp.getProperty("longName");
                if(longName==null||longName.length()<=0)
                    longName = thisMenuProp.getProperty("shortName");
                shortName = longName;

                // try removing launchers for this menu
                removeLauncher(writer, shortName);
            }
        }
        if(!installer.getPropertyList().getBooleanProperty("autoupdateNever"))
            removeLauncher(writer, "Update " + programName);
    }

    /**
     * Removes every space before building the paths. For example, "Update My App" becomes
     * "UpdateMyApp", which yields records for appDir\UpdateMyApp.exe and
     * jExpressDir\UpdateMyApp.properties.
     */
    void removeLauncher(PrintWriter writer, String filename) {
        // try removing executable launchers and launcher info files
        int newIndex;
        newIndex = filename.indexOf(" ");
        while (newIndex > -1) {
            filename = filename.substring(0,newIndex)+filename.substring(newIndex+1);
            newIndex = filename.indexOf(" ");
        }
        writer.println("delfile\t" + appDir + File.separator + filename + ".exe"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.println("delfile\t" + jExpressDir + File.separator + filename + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // write the uninstall command file for Windows
    void writeWindowsCommandFile(File commandFile){
        PrintWriter writer = null;
        try{
            FileOutputStream out = new FileOutputStream(commandFile);
            writer = new PrintWriter(out);
            writer.println("title\t" + programID);//$NON-NLS-1$
            writer.println("installdir\t" + appDir);//$NON-NLS-1$

            File regFile = new File(jExpressDir,"specreg");
            writer.println(winPgmsExe.getCanonicalPath()+"\tregistry\t"+regFile.getCanonicalPath());//$NON-NLS-1$

            File menuFile = new File(jExpressDir,"specmenu");
            writer.println(winPgmsExe.getCanonicalPath()+"\tprogramsMenu\t"+menuFile.getCanonicalPath());//$NON-NLS-1$

            // explicitly remove any launchers we added
            removeMenuLaunchers(writer);


            // remove update.control
            if(!installer.getPropertyList().getBooleanProperty("autoupdateNever")) {
                // update.control is listed only when updates are not disabled, matching the update
                // launcher records above.
                writer.println("delfile\t" + appDir + File.separator + "JExpress" + File.separator + "update.control");
            }

            writer.println("delmanifest\t" + appDir);

            writer.close();
            out.close();
        }catch(Exception e){
            installer.logException(this,"Unable to write to " +
                commandFile.getPath(), e);
        }finally{
            // Closes the writer if an exception skipped the close in the try block. A second close
            // on an already closed PrintWriter has no effect.
            if(writer!=null)
                writer.close();
        }
    }

    /**
     * The full Java command line is used directly as UninstallString. When it is longer than 255
     * characters, a short batch-file invocation is registered instead. For example, a
     * 300-character command becomes "CMD.exe /c <short path of uninstall.bat>".
     */
    void registerWindowsUninstall(File commandFile){
        String cmd = createWinUninstallCommand(commandFile); //assemble Java cmd line
        String uninstallString = cmd; //init with Java cmd line
        if(cmd.length()>255){
            uninstallString = createUninstallBatchFile(cmd);
            if(uninstallString==null||uninstallString.length()<0)
                uninstallString = cmd;
        }
        // Both values go under the same programID key, which is the key that specreg tells the
        // uninstaller to delete.
        windowsOS.replaceWindowsRegistry(getWindowsProgramKey(),"DisplayName",programID);
        windowsOS.replaceWindowsRegistry(getWindowsProgramKey(),"UninstallString",uninstallString);
    }

    // use a batch file when the uninstall command line is too long for the Registry
    private final String createUninstallBatchFile(String cmd){
        String uninstallString = cmd;
        // These locals shadow the fields of the same names, so the uninstallFile field that points
        // at the jar is not changed here.
        File jExpressDir = new File(appDir,"JExpress");
        File uninstallFile = new File(jExpressDir,"uninstall.bat");
        try{
            FileOutputStream out = new FileOutputStream(uninstallFile);
            PrintWriter writer = new PrintWriter(out);

            writer.println("echo off");
            writer.println("echo Uninstalling " + programName);
            writer.println("echo This batch file is required because the uninstall command line too long for Windows registry.");

            String appShortDir = getWindowsShortName(new File(appDir));

            writer.println("cd " + appShortDir);
            writer.println(cmd);
            writer.close();
            out.close();

            String uninstallShortPath = getWindowsShortName(uninstallFile);
            String cmdExe;
            if(OS.isWindows95()||OS.isWindows98())
                cmdExe = "command.com";
            else
                cmdExe = "CMD.exe";
            uninstallString = cmdExe+" /c " + uninstallShortPath;
        }catch(Exception e){
            installer.logException(this,"Unable to write to " +
                uninstallFile.getPath(), e);
        }
        return uninstallString;
    }

    // return the path from getAncientShortPath(),
    // which returns the path as an 8.3 MS-DOS path.
    private final String getWindowsShortName(File file){
        String path=null;
        try{
            path = file.getCanonicalPath();
        }catch(Exception notExpected){
            path = file.getAbsolutePath();
        }
        String newPath = windowsOS.getAncientShortPath(path);
        if(newPath!=null && newPath.length()>0)
            path = newPath;
        return path;
    }

    // build the java command line that runs the uninstaller
    private final String createWinUninstallCommand(File commandFile){
        // The result has the form "<jvm> -cp [<swing jar>;]<uninstaller jar>
        // com.valbeza.JExpress.Uninstaller.JUninstall <command file>".
        String jvm = installer.getProperty("jvmCommandName","");
        String jvmExe = JRE.getNativeExecutable(jvm);

        // get Windows 8.3 paths
        String jvmShortExe = windowsOS.getAncientShortPath(jvmExe);
        if(jvmShortExe == null || jvmShortExe.length() <= 0)
            jvmShortExe = jvmExe;

        log.write("jvm command name is " + jvm);
        log.write("jvm executable is " + jvmExe);
        log.write("jvm exe is " + jvmShortExe);

        String jarName = getWindowsShortName(uninstallFile);
        String commandName = getWindowsShortName(commandFile);

        // add the Swing path to the classpath only if it exists
        String jarPath = JRE.getSwingPath();
        // quote paths that contain a space
        if(jarName.indexOf(" ") != -1 && !jarName.startsWith(Quote))
            jarName = Quote + jarName + Quote;
        if(commandName.indexOf(" ") != -1 && !commandName.startsWith(Quote))
            commandName = Quote + commandName + Quote;
        File swingRtJar = new File(jarPath);
        // When the Swing jar exists, it is placed first on the classpath, joined by the platform
        // path separator. For example, "C:\Program Files\swing.jar" becomes "\"C:\Program
        // Files\swing.jar\";<jar>". Otherwise the classpath is only the uninstaller jar.
        if(swingRtJar.exists()){
            if(jarPath.indexOf(" ") != -1 && !jarPath.startsWith(Quote))
                jarPath = Quote + jarPath + Quote;
            jarPath += File.pathSeparator + jarName;
        }else
            jarPath = jarName ;

        return jvmShortExe + " -cp " + jarPath + " com.valbeza.JExpress.Uninstaller.JUninstall " + commandName;
    }

    /**
     * The menu directories start as relative placeholder paths and are then replaced with <KDE or
     * GNOME menu dir>/<packageName>. The records follow the same tab-separated format as the
     * Windows command file: delfile, deltree and a final delmanifest.
     */
    void writeUnixCommandFile(File file){
        String menuName = installer.getProperty("packageName", "JavaApplications");
        File kdeMenuDir = new File(menuName + "kde");
        File gnomeMenuDir = new File(menuName + "gnome");

        UnixOS unixOS = new UnixOS();
        if(unixOS!=null){
            kdeMenuDir = new File(unixOS.getKdeMenuDir(), menuName);
            gnomeMenuDir = new File(unixOS.getGnomeMenuDir(), menuName);
        }

        String desktopDir="";
        // The desktop directory is looked up only on a Mac, and only the Mac-specific records
        // below use it.
        if(OS.isMac())
            desktopDir = (new MacOS()).getDesktopDirectory();


        try{
            FileOutputStream out = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(out);


            writer.println("title\t" + programID);//$NON-NLS-1$
            writer.println("installdir\t" + appDir);//$NON-NLS-1$

            PropertyList menuList = getPropertyList().getPropertyListProperty("menus");
            String key, menuString, shortName, longName;
            PropertyList thisMenuProp;
            Enumeration e = menuList.propertyNames();
            while(e.hasMoreElements()){
                key = (String)e.nextElement();
                menuString = menuList.getProperty(key);
                if(menuString!=null){
                    thisMenuProp = new PropertyList();
                    thisMenuProp.fromString(menuString);
                    shortName = thisMenuProp.getProperty("shortName");
                    // longName falls back to shortName when it is empty. Entries with no shortName
                    // add no records at all.
                    longName = thisMenuProp.getProperty("longName", "");
                    if(longName.length() <= 0)
                        longName = shortName;

                    if(shortName != null && shortName.length() > 0) {
                        File appFile = new File(appDir,shortName);
                        writer.println("delfile\t" + appFile.getPath());
                        // On a Mac, each launcher also has a .command script, a .app on the
                        // desktop and a .app bundle in appDir. The bundle is listed as deltree
                        // because it is a directory.
                        if(OS.isMac()) {
                            File appFileCmd = new File(appDir,shortName + ".command");
                            writer.println("delfile\t" + appFileCmd.getPath());
                            File desktopApp = new File(desktopDir, longName + ".app");
                            writer.println("delfile\t" + desktopApp.getPath());
                            File jExpressApp = new File(appDir, longName + ".app");
                            writer.println("deltree\t" + jExpressApp.getPath());
                        }
                        // A .desktop file is listed only if it exists while the installer runs, so
                        // missing menu entries add no records.
                        if(kdeMenuDir.exists()){
                            File kdeInfo = new File(kdeMenuDir,longName + ".desktop");
                            if(kdeInfo.exists())
                                writer.println("delfile\t" + kdeInfo.getPath());
                        }
                        if(gnomeMenuDir.exists()){
                            File kdeInfo = new File(gnomeMenuDir,longName + ".desktop");
                            if(kdeInfo.exists())
                                writer.println("delfile\t" + kdeInfo.getPath());
                        }
                    }
                }
            }

            // Update files are listed unless autoupdateNever is set: the update script, its Mac
            // variants, update.control and the "Update <packageName>.desktop" menu entries.
            if(!installer.getPropertyList().getBooleanProperty("autoupdateNever")) {
                writer.println("delfile\t" + appDir + File.separator + "update");

                if(OS.isMac()) {
                    String appName = "Update " + programName + ".app";
                    writer.println("delfile\t" + appDir + File.separator + "update.command");
                    File desktopApp = new File(desktopDir, appName);
                    writer.println("delfile\t" + desktopApp.getPath());
                    writer.println("deltree\t" + appDir + File.separator + appName);
                }

                writer.println("delfile\t" + appDir + File.separator + "JExpress" + File.separator +
                    "update.control");

                if(kdeMenuDir.exists()){
                    File kdeUpdateInfo = new File(kdeMenuDir,"Update " + menuName + ".desktop");
                    writer.println("delfile\t" + kdeUpdateInfo.getPath());
                }
                if(gnomeMenuDir.exists()){
                    File gnomeUpdateInfo = new File(gnomeMenuDir,"Update " + menuName + ".desktop");
                    writer.println("delfile\t" + gnomeUpdateInfo.getPath());
                }
            }
            // The menu directories themselves are listed after the files inside them.
            if(kdeMenuDir.exists())
                writer.println("delfile\t" + kdeMenuDir.getPath());
            if(gnomeMenuDir.exists())
                writer.println("delfile\t" + gnomeMenuDir.getPath());

            // The uninstall launcher and, on a Mac, its .command script, .app bundle and .DS_Store
            // are listed too, just before delmanifest closes the record list.
            writer.println("delfile\t" + appDir + File.separator + "uninstall");
            if(OS.isMac()) {
                File cmd = new File(appDir, "uninstall.command");
                writer.println("delfile\t" + cmd.getPath());
                File app = new File(appDir, "uninstall.app");
                writer.println("deltree\t" + app.getPath());
                File dsstore = new File(appDir, ".DS_Store");
                writer.println("delfile\t" + dsstore.getPath());
            }
            writer.println("delmanifest\t" + appDir);

            writer.close();
            out.close();
        }catch(Exception e){
            installer.logException(this,"Unable to write to " +
                file.getPath(), e);
        }
    }

    // write the launch script for the uninstall jar file
    void writeUnixUninstallScript(File commandFilespec){
        String path;

        try{
            path = this.uninstallFile.getCanonicalPath();
        } catch(Exception notExpected){
            path = this.uninstallFile.getAbsolutePath();
        }

       File uninstallFileDirSpec = new File(path);
       boolean gui = true, jvm32bit = false;
       boolean firstJre = true;
       String classpath = uninstallFileDirSpec.getPath();
       String javaCommandPrefix = JRE.getCommandPrefix("", classpath, "", jvm32bit, firstJre);
       String commandFilespecstring = commandFilespec.getPath();
       log.write("commandPrefix " + javaCommandPrefix);
       log.write("commandFilePath " + commandFilespecstring);
       log.write("classpath " + classpath);

       // make a Mac application bundle or a unix launch script
       if(OS.isMac())
           addMacUninstaller(appDir, "uninstall",gui,jvm32bit,firstJre,javaCommandPrefix,
                "com.valbeza.JExpress.Uninstaller.JUninstall", commandFilespecstring, classpath);
       else{
           UnixOS unix = new UnixOS(log);
           unix.setLaunchDirName(appDir);
           unix.addLaunchScript(
                "",appDir,"uninstall",
                "uninstall",gui,jvm32bit,firstJre,javaCommandPrefix,"com.valbeza.JExpress.Uninstaller.JUninstall",
                commandFilespecstring + " &", "",
                false, false);
       }
    }

    /**
     * Derives the display name by capitalizing executableName, so "uninstall" becomes "Uninstall".
     * executableName must therefore be non-empty. When the installer was created by "JExpress
     * Developer", a full Mac launcher is built with version, info string and creator; otherwise a
     * plain launch script is added.
     */
    void addMacUninstaller(String appDir, String executableName, boolean gui, boolean jvm32bit, boolean firstJre,
        String commandNameSpec, String mainClass, String args, String classpath){

        String lowercase = executableName.toLowerCase();
        String uppercase = executableName.toUpperCase();
        String capitalized = uppercase.substring(0,1) + lowercase.substring(1);

        String infoString = installer.getProperty("packageName","") + " " + installer.getProperty("packageCopyright","") + " " + installer.getProperty("author","");


        String shortVersionStr = installer.getProperty("packageVersion","");


        String creator = JExpressInstaller.getInstaller().installedCreatedBy();

        MacOS mac = new MacOS(log);
        mac.setLaunchDirName(appDir);

        if(creator.startsWith("JExpress Developer"))
            mac.addMacLauncher(
                    "", appDir,
                    capitalized, executableName,
                    gui, jvm32bit, firstJre, commandNameSpec,
                    mainClass, args, "",
                    shortVersionStr, classpath, "", infoString, creator, false);
        else
            mac.addLaunchScript("", appDir, capitalized, executableName, gui, jvm32bit, firstJre, commandNameSpec, mainClass, args, "", false);
    }

    // copy the extracted uninstaller jar to the java home directory,
    // falling back to the user's home directory and then the application directory
    boolean getUninstallerJar(String installFilename){
        boolean copiedFile = false;
        if(installer.extractFile(installFilename)){
                copiedFile = copyUninstallerJar(installFilename, this.javaHomeDir);
                if(!copiedFile) {
                    String userDir = System.getProperty("user.home", "");
                    if(userDir.length() > 0) {
                        copiedFile = copyUninstallerJar(installFilename, userDir);
                        if(copiedFile)
                            this.uninstallFile = new File(userDir,"JExpressUninstaller.jar");
                    }
                }
            if(!copiedFile) {
                copiedFile = copyUninstallerJar(installFilename, appDir);
                if(copiedFile)
                    this.uninstallFile = new File(appDir,"JExpressUninstaller.jar");
                else
                    installer.logError("Unable to copy " + installFilename);
            }
        }else
            installer.logError("Unable to extract file " + installFilename);

        return copiedFile;
    }

    /**
     * Copies the extracted temp file into destDir. Any exception is swallowed and reported only as
     * a false result, so getUninstallerJar can move on to its next target.
     */
    boolean copyUninstallerJar(String installFilename, String destDir){
        boolean copiedFile = false;
         try{
            File file = TempFiles.getFile(installFilename);
            FileSystem.copyFile(file.getPath(), destDir);
            copiedFile = true;
        }catch(Exception e){ }
        return copiedFile;
    }

    private final String getLocalizedString(String key){
        return JExpressInstaller.getInstaller().getLocalizedString(key);
    }

    public String getName(){
        return "UninstallPanel";
    }

    /**
     * The key prefix joins the registry path segments with backslashes, independent of
     * File.separator.
     */
    private final void initFields(){
        KeyPrefix = "HKEY_LOCAL_MACHINE" + "\\" + "SOFTWARE" + "\\" + "Microsoft" + "\\" +
                	"Windows" + "\\" + "CurrentVersion" + "\\" + "Uninstall";

        Quote = "\"";

        UninstallSpecFilename = "uninstall";
        uninstallDone = false;
    }

    /**
     * The BoxLayout set after the BorderLayout replaces it, so the panel stacks its single child
     * vertically inside a 12-pixel empty border. The notice label is centered between vertical
     * spacers in a GridBagControl layout.
     */
    public UninstallPanel(PropertyList pl, Log errorLog){
        super(pl, errorLog);
        initFields();
        this.errorLog = errorLog;
        setLayout(new BorderLayout());
        EmptyBorder emptyBorder = new EmptyBorder(12,12,12,12);


        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        setBorder(emptyBorder);

        JPanel mainPanel = new JPanel();

        GridBagControl vg = new GridBagControl(mainPanel);
        vg.addVerticalSpace();
        uninstallNotice = new JLabel(getLocalizedString("SettingUpUninstaller"),SwingConstants.CENTER);
        // The bold 12-point font is applied through LocaleTranslator rather than directly on the
        // label.
        LocaleTranslator.setFont(uninstallNotice,new Font("BoldFont", Font.BOLD, 12));
        vg.addCentered(uninstallNotice);
        vg.endRow();
        vg.addVerticalSpace();
        add(mainPanel);

        // installer, programName, programID and windowsOS are ready at construction, and setActive
        // recomputes the names from the properties current at activation. The "uninstall" log is
        // created here and is stopped at the end of setActive.
        installer = JExpressInstaller.getInstaller();
        programName = getPropertyList().getProperty("packageName");
        programID = programName.trim();
        if(this.windowsOS == null)
            this.windowsOS = new WindowsOS();
        log = new Log("uninstall");
    }
}
