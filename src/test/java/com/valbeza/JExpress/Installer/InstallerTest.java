/*
 * Runs the installer twice, once through the example's main with a target folder and once directly
 * with property lists built by the test, then reads back the files it wrote. The second test
 * points user.home at the temporary folder, because the menu entry is written under it, and @After
 * puts the saved home back so later tests are not affected. The first test expects its menu entry
 * under a "home" subfolder of the target.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The installer steps on a Unix system (launcher and menu entry, uninstall list), run into a
 * fresh folder that also serves as the user's home.
 */
public class InstallerTest {
	/**
	 * Read when the instance is built, before any test changes it. JUnit builds a new instance for
	 * each test.
	 */
	private final String home = System.getProperty("user.home");
	private File dir;

	@Before
	public void makeFolder() throws IOException {
		// Each test gets its own new folder, so files from one run cannot satisfy the checks of
		// another.
		dir = Files.createTempDirectory("installer-test").toFile();
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void exampleInstallsLauncherMenuEntryAndUninstallList() throws Exception {
		InstallerExample.main(new String[] { dir.getPath() });
		File app = new File(dir, "app");
		File launcher = new File(app, "website-editor");
		List<String> script = Files.readAllLines(launcher.toPath());
		// The launcher's first line is not checked; its second line must change into the
		// application folder before java starts.
		assertEquals("cd \"" + app + "\"", script.get(1));
		assertTrue(script.get(2), script.get(2).matches(".*bin/java -cp .*classes.* com\\.yahoo\\.sitebuilder\\.ApplicationFrame"));
		// The menu entry runs the launcher directly, so the launcher must be executable.
		assertTrue(launcher.canExecute());
		File entry = new File(dir, "home/.local/share/applications/WebsiteEditor/Website Editor.desktop");
		assertTrue(Files.readAllLines(entry.toPath()).contains("Exec=\"" + launcher + "\""));
		// The lists are compared in order. The title and install folder come first, then a delfile
		// for the launcher, the menu entry, its folder and the uninstall file, then delmanifest
		// for the application folder.
		assertEquals(Arrays.asList("title\tWebsiteEditor", "installdir\t" + app, "delfile\t" + launcher, "delfile\t" + entry,
				"delfile\t" + entry.getParentFile(), "delfile\t" + new File(app, "uninstall"), "delmanifest\t" + app),
				Files.readAllLines(new File(app, "JExpress/uninstall").toPath()));
		assertFalse(new File(app, "JExpress/update.control").exists());
	}

	/**
	 * A menu without a short name is left out on Unix; an executable in a subfolder runs in that
	 * folder, which [$AppDir] in its arguments stands for.
	 */
	@Test
	public void menusFollowTheirNamesAndTheExecutableFolder() throws Exception {
		// Menu entries go under .local/share/applications of this home, inside the temporary
		// folder.
		System.setProperty("user.home", dir.getPath());
		PropertyList menus = new PropertyList();
		// Each menu is turned into text by InstallerExample.text and stored as a property value of
		// the menus list.
		menus.setProperty("1", InstallerExample.text(menu("Tool", "tool", "bin/tool.sh", "[$AppDir]/data.txt")));
		// The empty short name should leave this menu out, so no launcher and no .desktop file are
		// made for it.
		menus.setProperty("2", InstallerExample.text(menu("Nameless", "", "other.sh", "")));
		PropertyList install = new PropertyList();
		install.setProperty("packageName", "Tools");
		install.setProperty("applicationDirectory", new File(dir, "app").getPath());
		install.setBooleanProperty("autoupdateNever", true);
		install.setProperty("menus", InstallerExample.text(menus));
		new JExpressInstaller(install).install();

		File bin = new File(dir, "app/bin");
		// The launcher is named after the short name "tool". It changes into app/bin, runs tool.sh
		// relative to that folder, and its argument has [$AppDir] replaced by the bin path. For
		// example, [$AppDir]/data.txt becomes <dir>/app/bin/data.txt.
		assertEquals(Arrays.asList("#!/bin/sh", "cd \"" + bin + "\"", "tool.sh " + bin + "/data.txt"),
				Files.readAllLines(new File(dir, "app/tool").toPath()));
		// The menu folder takes the package name "Tools", and only the named menu has an entry in
		// it.
		assertEquals(Arrays.asList("Tool.desktop"), Arrays.asList(new File(dir, ".local/share/applications/Tools").list()));
	}

	/**
	 * Builds the four properties of one menu entry.
	 */
	private static PropertyList menu(String longName, String shortName, String executable, String arguments) {
		PropertyList menu = new PropertyList();
		menu.setProperty("longName", longName);
		menu.setProperty("shortName", shortName);
		menu.setProperty("executableFile", executable);
		menu.setProperty("commandLineArguments", arguments);
		return menu;
	}
}
