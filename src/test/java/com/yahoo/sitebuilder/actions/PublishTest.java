/*
 * Exercises sign-in, publishing, error reports, import and content download against servers whose
 * files lie under the folder standIn() returns, so the tests check results by reading or writing
 * that folder directly. start signs tester in once before any test, and later tests rely on that
 * session; the sign-in test ends by signing tester in again. Actions are triggered by name with
 * perform and answered through the dialogs they open, and close dismisses leftover dialogs after
 * each test. All tests share the remote users/tester folder, so the one that needs an exact remote
 * state empties it first.
 */
package com.yahoo.sitebuilder.actions;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Sign-in, publishing, the control panel, error reports, site import and content packages against the
 * stand-in servers (started once per run on the ports of the server.* messages).
 */
public class PublishTest {
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();

	@BeforeClass
	public static void start() throws IOException {
		// Runs once for the class, so the first test starts with no pages open and tester signed
		// in.
		closePages();
		signIn("tester");
	}

	@After
	public void close() {
		closeDialogs();
	}

	@Test
	public void signInRefusesAWrongPasswordAndOffersToTryAgain() {
		// a password with signs that a form encodes
		Preferences.set(Preferences.KEY_USERNAME, "");
		perform("signIn");
		answerSignIn("guest", "a&b c", true);
		signedIn("guest");
		// Cleared again so the second sign-in asks afresh.
		Preferences.set(Preferences.KEY_USERNAME, "");
		perform("signIn");
		answerSignIn("tester", "wrong", true);
		// The wrong password brings a Warning; after OK the sign-in is asked again and accepts the
		// right password, leaving tester signed in for the tests that follow.
		press(dialog("Warning"), "OK");
		answerSignIn("tester", "secret", true);
		signedIn("tester");
	}

	@Test
	public void publishesTheSiteIntoTheChosenRemoteFolder() throws Exception {
		File folder = newFolder();
		write(folder, "index.html", "<html><body><p>Hello</p></body></html>");
		openSite(folder);
		// Creates the remote www folder so the publish has it to target.
		new File(standIn(), "users/tester/www").mkdirs();
		Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, "www");
		publish(true);
		String page = read(new File(standIn(), "users/tester/www/index.html"));
		// The published page gains a sitebuilder version comment while keeping the page text.
		assertTrue(page, page.contains("<!--$sitebuilder version=") && page.contains("Hello"));
		assertEquals("www", Preferences.get(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH));
	}

	@Test
	public void publishesOnlyChangedFilesOfTheChosenSiteFolder() throws Exception {
		File folder = newFolder();
		File a = write(folder, "docs/a.txt", "a");
		write(folder, "docs/b.txt", "b");
		write(folder, "docs/q&a=1.txt", "q");
		write(folder, "docsold/c.txt", "c");
		openSite(folder);
		// An empty remote path with local path /docs puts the files of docs straight under
		// users/tester, without a docs folder.
		Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, "");
		Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH, "/docs");
		File remote = new File(standIn(), "users/tester");
		publish(true);
		assertTrue(new File(remote, "a.txt").exists() && new File(remote, "b.txt").exists());
		// signs that split a query stay in the name
		assertEquals("q", read(new File(remote, "q&a=1.txt")));
		// docsold begins with docs but is another folder, so none of it is published.
		assertFalse(new File(remote, "c.txt").exists() || new File(remote, "docsold").exists());

		// Deleting both remote copies shows which files the second publish sends: only the changed
		// a.txt comes back.
		new File(remote, "a.txt").delete();
		new File(remote, "b.txt").delete();
		write(folder, "docs/a.txt", "changed");
		// Five seconds ahead makes a.txt surely newer than the first publish.
		a.setLastModified(System.currentTimeMillis() + 5000);
		publish(false);
		assertEquals("changed", read(new File(remote, "a.txt")));
		assertFalse(new File(remote, "b.txt").exists());
	}

	@Test
	public void controlPanelWithoutBrowserShowsItsAddress() {
		Preferences.setBoolean(Preferences.KEY_SHOW_WHCP_BROWSER_WARNING, true);
		perform("whControlPanel");
		press(dialog("Opening Browser"), "OK");
		JDialog d = dialog("Warning");
		// The Warning shows the control panel address in a text field, which carries
		// member=tester.
		assertTrue(find(d, JTextField.class, f -> true).getText().contains("member=tester"));
		press(d, "OK");
	}

	@Test
	public void sendsAnErrorReportToTheServer() throws Exception {
		File log = new File(standIn(), "errorlog");
		// Reported from its own thread so that this thread stays free to find and press the report
		// dialog.
		new Thread(() -> Util.reportException(new IllegalStateException("report me"))).start();
		// not waitFor, which fails on this dialog
		long end = System.currentTimeMillis() + TIMEOUT;
		JDialog report = null;
		while (report == null && System.currentTimeMillis() < end) {
			report = call(() -> showing(ExceptionDialog.class));
			// Polls every 50 ms until the dialog shows or TIMEOUT passes.
			sleep(50);
		}
		press(report, "Send Report");
		// The server writes each report as a file under errorlog; the first must contain the
		// exception message.
		waitFor(() -> log.list().length > 0 && read(log.listFiles()[0]).contains("report me"));
	}

	@Test
	public void importsTheSiteFromTheServer() throws Exception {
		File remote = new File(standIn(), "users/tester");
		// Only these files, none that other tests published there (a file the new site has too would be asked about).
		remote.mkdirs();
		// Reverse order visits children before their folders, so each folder is already empty when
		// it is deleted.
		try (Stream<Path> files = Files.walk(remote.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		write(remote, "docs/about.html", "<html><body>About</body></html>");
		// A file under _auto, which the import must skip, as the last assertion checks.
		write(remote, "_auto/x.png", "x");
		File folder = newFolder();
		Site site = openSite(folder);
		// With the warning off its dialog is skipped, and the empty remote path imports from the
		// root.
		Preferences.setBoolean(Preferences.KEY_SHOW_IMPORT_WARNING, false);
		Preferences.set(Preferences.KEY_LAST_IMPORT_REMOTE_PATH, "");
		perform("importSite");
		press(dialog("Import Site"), "OK");
		press(dialog("Import Complete"), "OK");
		assertTrue(new File(folder, "docs/about.html").exists() && site.getAsset("/docs/about.html") != null);
		assertFalse(new File(folder, "_auto/x.png").exists());
	}

	@Test
	public void downloadsAContentPackage() throws Exception {
		// nanoTime gives the package a name no earlier run has used in the content folder.
		String name = "pkg" + System.nanoTime();
		File content = new File(standIn(), "content");
		// The properties describe the package for the download list, and the gif is its single
		// clip art.
		write(content, name + "/resources/package.properties", "description=Test art\n");
		write(content, name + "/resources/site/clipart/test/dot.gif", "");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(content, name + ".zip")))) {
			zip.putNextEntry(new ZipEntry("resources/site/clipart/test/dot.gif"));
			// The zip holds a real gif, copied from the blank template, at the path the site later
			// receives.
			zip.write(Files.readAllBytes(new File("src/main/resources/resources/templates/blank/blank.gif").toPath()));
		}
		Site site = openSite(newFolder());
		perform("downloadNewContent");
		JDialog d = dialog("Download New Content");
		JCheckBox box = waitFind(d, JCheckBox.class, c -> true);
		edt(() -> box.setSelected(true));
		press(d, "Download");
		JDialog done = dialog("Download Complete");
		// The completion text counts one clip art, the single gif.
		assertTrue(find(done, JLabel.class, l -> String.valueOf(l.getText()).contains("and 1 clip art")) != null);
		press(done, "OK");
		waitFor(() -> site.getAsset("/clipart/test/dot.gif") != null);
		// delete returns true only if the file exists, so this also checks that the download went
		// into the install directory's content folder.
		assertTrue(new File(Util.getInstallDirectory(), "content/" + name + ".zip").delete());
		edt(site::refresh);
	}

	@Test
	public void expiredSignInAsksToSignInAgainAndRetries() throws Exception {
		write(standIn(), "users/tester/keep.txt", "kept");
		// The expired T cookie makes the next server read fail its sign-in check.
		Util.setCookies("Y=tester; T=expired");
		String[] text = new String[1];
		// The read runs on its own thread because it waits for the sign-in answered below before
		// retrying.
		Thread reader = new Thread(() -> {
			try {
				text[0] = new String(new ServerFile("@geocities/sitebuilder:/keep.txt").getInputStream().readAllBytes());
			} catch (IOException e) {
				text[0] = e.toString();
			}
		});
		reader.start();
		press(dialog("Warning"), "OK");
		answerSignIn("tester", "secret", false);
		// Waits at most TIMEOUT; the retried read must return the text written above.
		reader.join(TIMEOUT);
		assertEquals("kept", text[0]);
	}

	@Test
	public void missingRemoteFileIsReportedAsNotFound() throws Exception {
		ServerFile missing = new ServerFile("@geocities/sitebuilder:/missing.html");
		assertFalse(missing.exists());
		try {
			missing.getInputStream();
			// Reached only if getInputStream did not throw.
			throw new AssertionError("read of a missing file");
		} catch (FilestoreException e) {
			assertEquals(ServerFile.RESULT_NOT_FOUND, e.getResultCode());
		}
	}
}
