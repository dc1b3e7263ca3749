/*
 * A wizard panel that, when it is shown on Windows, copies each configured menu shortcut from the
 * user's Start menu Programs folder into a package folder on the desktop, then moves on to the
 * next panel by itself. setActive starts the work. setDesktop gets both folders from getMenusDir
 * and getDesktopDir, which read the Explorer shell-folder registry keys, and then walks the
 * "menus" property list, copying a .LNK file or else a .PIF file for each entry. Each copied
 * target is appended to the uninstall list as a delfile line, so the uninstaller can remove it.
 * Progress and errors go to a log that is opened on first use and closed by setActive once the
 * step ends.
 */
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class CreateDesktopIcon extends WizardPanel implements
    InstallPropertyNames
{
  /**
   * Created on first use by startLog, so a panel that never logs opens no log file; stopLogging
   * closes it only if it exists.
   */
  Log desktopLog = null;
  private static final String LogFilename = "windesktop";

  /**
   * Shell Folders is read first; Users Shell Folders is the fallback when that value is null or
   * empty.
   */
  private static final String
    ShellFoldersKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\" +
                      "Shell Folders",
    UsersShellFoldersKey = "Software\\Microsoft\\Windows\\CurrentVersion\\" +
                           "Explorer\\Users Shell Folders";

  WindowsOS winOS;

  public CreateDesktopIcon(PropertyList p, Log l)
  {
    super(p, l);
    setLayout(new BorderLayout());
    JLabel titleLabel = new JLabel("Configuring the desktop", JLabel.CENTER);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    add(titleLabel);
    winOS = new WindowsOS();


  }

  /**
   * When activated, any exception from setDesktop is swallowed so the log is always closed and the
   * wizard always advances; deactivation does nothing.
   */
  public void setActive(boolean active)
  {
    if (active)
    {
      try
      {
        if (isWindows())
        {
          setDesktop();
        }
      }
      catch (Exception ex)
      {
      }

      stopLogging();
      showNextPanel();
    }
  }

  /** Writes the message to the desktop log, as log(Exception) does.
  */
  public void log(String msg)
  {
    startLog();
    desktopLog.write(msg);
  }

  public void setDesktop()
    throws Exception
  {
    winOS.clearError();
    log("setting up desktop");
    // Both folders come back ending in a separator, or as null, so file and folder names can be
    // appended to them directly below.
    String menusDir = getMenusDir();
    String desktopDir = getDesktopDir();
    log(menusDir);
    log(desktopDir);
    if (stringHasContent(menusDir) && stringHasContent(desktopDir))
    {
      String installDir = getPropertyList().getProperty(
          "applicationDirectory", "");
      // If applicationDirectory is not set it defaults to an empty string, and the uninstall path
      // becomes relative to the working directory.
      String uninstallDirName = installDir + File.separator + "JExpress";
      File uninst = new File(uninstallDirName, "uninstall");
      // Opened in append mode, so lines written by earlier install steps are kept; if the file
      // cannot be opened, the whole copy loop is skipped and the exception is logged.
      try (FileOutputStream fos = new FileOutputStream(uninst.getPath(), true);
           PrintWriter writer = new PrintWriter(fos))
      {
        String packageName = getPropertyList().getProperty(
            "packageName", "Java applications");

        PropertyList menus = getPropertyList().getPropertyListProperty(
            "menus");
        // Each value in the menus list is itself a serialized property list, parsed with
        // fromString; only entries with a non-empty longName produce a desktop icon.
        Enumeration names = menus.propertyNames();
        while (names.hasMoreElements())
        {
          String menuInfo = menus.getProperty( (String) names.nextElement());
          if (menuInfo != null)
          {
            PropertyList menu = new PropertyList();
            menu.fromString(menuInfo);
            String product =
                menu.getProperty("longName");
            if (stringHasContent(product))
            {

              File packageDesktopDir = new File(desktopDir + packageName);
              // The result of mkdir is ignored: an existing folder is fine, and a folder that
              // could not be created shows up later as a logged copy error.
              packageDesktopDir.mkdir();

              //assume we have a shortcut, otherwise use the PIF
              String source = menusDir + packageName +
                  File.separator + product + ".LNK";
              String target;
              // Example: with packageName "Tools" and longName "Editor", the source is
              // <Programs>\Tools\Editor.LNK; if that file is absent, the .PIF name is used for
              // both source and target without checking that it exists.
              if (new File(source).exists())
              {
                target = desktopDir + packageName +
                    File.separator + product + ".LNK";
              }
              else
              {
                source = menusDir + packageName +
                    File.separator + product + ".PIF";
                target = desktopDir + packageName +
                    File.separator + product + ".PIF";
              }
              // A failed copy is logged and the loop goes on to the next entry, and no delfile
              // line is written for that entry.
              try
              {
                FileSystem.copyFile(source, target);
                log("copied " + source + " to " + target);
                // One tab-separated delfile command per copied file, for the uninstaller to remove
                // on uninstall.
                writer.println("delfile\t" + target);

              }
              catch (Exception ex)
              {
                log(ex);
              }

            }

          }
        }
        writer.close();
        fos.close();

      }
      catch (Exception ex)
      {
        log(ex);
      }
    }
    else
    {
      log("menus and/or desktop dir unknown");
    }
  }

  /**
   * Returns the Programs folder path ending in a separator, or null when neither registry key
   * holds a value; each lookup is logged.
   */
  public String getMenusDir()
  {
    String menusDir =
      winOS.queryWindowsRegistry(ShellFoldersKey, "Programs");

    log("dir: " + menusDir);
    if ( (menusDir == null) || (menusDir.length() <= 0))
    {
      menusDir =
        winOS.queryWindowsRegistry(UsersShellFoldersKey, "Programs");
    log("dir2: " + menusDir);
    }
    if ( (menusDir != null) && !menusDir.endsWith(File.separator))
    {
      menusDir = menusDir + File.separator;
    }
    if (menusDir != null)
    {
      log("current users menu dir " + menusDir);
    }
    return menusDir;
  }

  /**
   * Looks up the Desktop value in Shell Folders first, then in Users Shell Folders, and appends a
   * separator; returns null if neither key has a value.
   */
  public String getDesktopDir()
  {
    String desktopDir = null;
      if (winOS.windowsNT())
      {
        desktopDir =
        winOS.queryWindowsRegistry(ShellFoldersKey, "Desktop");
        if ( (desktopDir == null) || (desktopDir.length() <= 0))
        {
          desktopDir =
          winOS.queryWindowsRegistry(UsersShellFoldersKey, "Desktop");
        }
      }
    else
    {
      desktopDir =
      winOS.queryWindowsRegistry(ShellFoldersKey, "Desktop");
      if ( (desktopDir == null) || (desktopDir.length() <= 0))
      {
        desktopDir =
        winOS.queryWindowsRegistry(UsersShellFoldersKey, "Desktop");
      }
    }
    if ( (desktopDir != null) && !desktopDir.endsWith(File.separator))
    {
      desktopDir = desktopDir + File.separator;
    }
      if (desktopDir != null)
      {
        log("desktop dir " + desktopDir);
      }
    return desktopDir;
  }

  /**
   * Both navigation buttons stay disabled, because the panel advances itself from setActive once
   * the copying is done.
   */
  @Override
  public boolean isNextButtonEnabled()
  {
    return false;
  }

  @Override
  public boolean isPreviousButtonEnabled()
  {
    return false;
  }


  private boolean stringHasContent(String str)
  {
    return ( (str != null) && (str.length() > 0));
  }

  private void log(Exception ex)
  {
    // Unlike log(String), this also switches logging on before writing, so exceptions are recorded
    // even if logging had been turned off.
    startLog();
    desktopLog.setLogging(true);
    desktopLog.write(ex);
  }

  /**
   * Lazily opens the log under a fixed name with logging enabled; later calls reuse the same
   * instance.
   */
  private void startLog()
  {
    if (desktopLog == null)
    {
      desktopLog = new Log(LogFilename);
      desktopLog.setLogging(true);
    }
  }

  private void stopLogging()
  {
    if (desktopLog != null)
    {
      desktopLog.stopLogging();
    }
  }

}
