package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.actions.ToggleAction;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import stubs.server.FilestoreServer;

/**
 * Shared by the job tests: one main window for the whole run (it is a singleton), started as
 * {@link ApplicationFrame#main} starts it but without the welcome and tip dialogs, sites in fresh
 * folders, and the means to answer the dialogs a job opens.
 */
public final class TestSupport {
	/** How long a test waits for the program, in milliseconds. */
	public static final long TIMEOUT = 20000;

	private TestSupport() {
	}

	private static boolean started;

	/** Returns the main window, starting it on first use. */
	public static synchronized ApplicationFrame frame() {
		if (!started) {
			started = true;
			Preferences.setBoolean(Preferences.KEY_SHOW_WELCOME, false);
			Preferences.setBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY, false);
			ApplicationFrame.setLookAndFeel(Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL), false);
			edt(() -> ApplicationFrame.getInstance().setVisible(true));
		}
		return ApplicationFrame.getInstance();
	}

	/** Makes a new empty folder for a test, below the test run's home folder. */
	public static File newFolder() {
		try {
			File base = new File(System.getProperty("user.home"), "folders");
			base.mkdirs();
			return Files.createTempDirectory(base.toPath(), "site").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens a folder as the active site the way the program does at start, and returns it. */
	public static Site openSite(File folder) {
		frame();
		CountDownLatch opened = new CountDownLatch(1);
		NewSiteAction.newSite(folder, opened::countDown);
		await(opened);
		idle();
		return frame().getActiveSite();
	}

	/** Opens a page of the active site in the main window, through the {@code openPageAsset} action. */
	public static Page openPage(String relativePath) {
		PageAsset asset = (PageAsset) frame().getActiveSite().getAsset(relativePath);
		performOn(asset, "openPageAsset");
		waitFor(() -> frame().getActivePage() != null && frame().getActivePage().getPageAsset() == asset);
		return frame().getActivePage();
	}

	/**
	 * Selects an asset in the site tree and starts an action of its popup, in one event, before a
	 * page taking the focus can clear the tree's selection.
	 */
	public static void performOn(Asset asset, String key) {
		SwingUtilities.invokeLater(() -> {
			frame().getSiteTree().select(asset);
			Util.getAction(frame(), key).actionPerformed(new ActionEvent(frame(), ActionEvent.ACTION_PERFORMED, key));
		});
		idle();
	}

	/** Starts the action of a menu, toolbar or popup key on the event thread, and waits until it has been handed on. */
	public static void perform(String key) {
		perform(frame(), key);
	}

	/** Runs on the event thread and waits; a failure there fails the test. */
	public static void edt(Runnable r) {
		call(() -> {
			r.run();
			return null;
		});
	}

	/** Computes on the event thread. */
	public static <T> T call(Callable<T> c) {
		Object[] result = new Object[2];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = c.call();
				} catch (Throwable t) {
					result[1] = t;
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits until the events queued so far have been handled. */
	public static void idle() {
		edt(() -> { });
	}

	/**
	 * Waits until the condition holds, failing after {@link #TIMEOUT}, or at once when the program
	 * shows its internal error dialog (closed here, so that the program prints the error).
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!call(condition::getAsBoolean)) {
			Window error = showing(ExceptionDialog.class);
			if (error != null) {
				edt(error::dispose);
				throw new AssertionError("internal error dialog shown (the error is on stderr)");
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; showing: " + call(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
						.map(w -> w instanceof JDialog ? ((JDialog) w).getTitle() : w.getClass().getSimpleName()).collect(Collectors.toList())));
			}
			sleep(50);
		}
	}

	/** Waits for a latch, failing after {@link #TIMEOUT}. */
	public static void await(CountDownLatch latch) {
		try {
			if (!latch.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
				throw new AssertionError("timed out");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a showing dialog whose title contains the text (any dialog for null). */
	public static JDialog dialog(String title) {
		JDialog[] found = new JDialog[1];
		waitFor(() -> (found[0] = showingDialogs(title).findFirst().orElse(null)) != null);
		return found[0];
	}

	/** The showing dialogs whose title contains the text (all for null), oldest first; for use on the event thread. */
	private static Stream<JDialog> showingDialogs(String title) {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
			&& (title == null || String.valueOf(((JDialog) w).getTitle()).contains(title))).map(JDialog.class::cast);
	}

	/** Clicks the button with this text (mnemonic markup removed) inside a container. */
	public static void press(Container in, String text) {
		AbstractButton button = find(in, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null) {
			throw new AssertionError("no button " + text);
		}
		SwingUtilities.invokeLater(button::doClick);
		idle();
	}

	/** Finds the first component of a type that matches, depth first, or null. */
	public static <T> T find(Container in, Class<T> type, Predicate<T> test) {
		return call(() -> search(in, type, test));
	}

	/** Waits until a component of a type that matches is inside a container, and returns it. */
	public static <T> T waitFind(Container in, Class<T> type, Predicate<T> test) {
		Object[] found = new Object[1];
		waitFor(() -> (found[0] = search(in, type, test)) != null);
		return type.cast(found[0]);
	}

	/** Finds the first component of a type that matches, depth first, or null; on the event thread. */
	public static <T> T search(Container in, Class<T> type, Predicate<T> test) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = search((Container) c, type, test);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * A rule for a test class ({@code @ClassRule}) or for each test ({@code @Rule}): starts the main
	 * window, and afterwards puts the preferences back as they were.
	 */
	public static TestRule preferencesKept() {
		return new ExternalResource() {
			private Runnable restore;

			protected void before() {
				frame();
				restore = keepPreferences();
			}

			protected void after() {
				restore.run();
			}
		};
	}

	/** Remembers the program's preferences; running the result puts them back as they were. */
	public static Runnable keepPreferences() {
		java.util.prefs.Preferences node = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);
		java.util.Map<String, String> saved = new java.util.HashMap<>();
		try {
			for (String key : node.keys()) {
				saved.put(key, node.get(key, null));
			}
		} catch (java.util.prefs.BackingStoreException e) {
			throw new IllegalStateException(e);
		}
		return () -> {
			try {
				node.clear();
			} catch (java.util.prefs.BackingStoreException e) {
				throw new IllegalStateException(e);
			}
			saved.forEach(node::put);
		};
	}

	/** Starts the action of a key in another window of the program, as {@link #perform(String)} does in the main window. */
	public static void perform(SiteBuilderWindow window, String key) {
		SwingUtilities.invokeLater(() -> Util.getAction(window, key).actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, key)));
		idle();
	}

	/** Makes the window the active one, as a click into it does; without a window manager a window may not get the focus back by itself. */
	public static void activate(Window window) {
		long[] next = { 0 };
		waitFor(() -> {
			if (System.currentTimeMillis() > next[0]) {
				next[0] = System.currentTimeMillis() + 1000;
				window.toFront();
				window.requestFocus();
			}
			return window.isActive();
		});
	}

	/** Closes the pages open in the main window without saving them, their elements deselected first. */
	public static void closePages() {
		edt(() -> {
			for (Page page : frame().getOpenPages()) {
				page.deselectAll();
				frame().removePage(page);
			}
		});
	}

	/** Ends a test: disposes the dialogs still showing and closes the open pages. */
	public static void closeAll() {
		closeDialogs();
		closePages();
	}

	/**
	 * Sends a mouse event of the first button, with extra modifiers such as
	 * {@code InputEvent.CTRL_DOWN_MASK}, to a component on the event thread.
	 */
	public static void mouse(Component c, int id, int x, int y, int modifiers, int clicks) {
		edt(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(),
				modifiers | java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, java.awt.event.MouseEvent.BUTTON1)));
	}

	/** Disposes the dialogs still showing, such as those a failed test left open. */
	public static void closeDialogs() {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
		});
	}

	/** Sleeps without interruption. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Writes a text file (UTF-8) below a folder, making its folders, and returns it. */
	public static File write(File folder, String path, String text) {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/** Writes a 20 x 10 PNG below a folder, making its folders, and returns it. */
	public static File image(File folder, String path) {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		try {
			ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/** Reads a file as UTF-8 text. */
	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes pages into a folder, given as name and body pairs ({@code "index.html", "<p>Hi</p>", ...}),
	 * opens the folder as the active site and its first page, and returns that page.
	 */
	public static Page openSitePage(File folder, String... namesAndBodies) {
		for (int i = 0; i < namesAndBodies.length; i += 2) {
			write(folder, namesAndBodies[i], "<html><body>" + namesAndBodies[i + 1] + "</body></html>");
		}
		openSite(folder);
		return openPage("/" + namesAndBodies[0]);
	}

	/**
	 * Installs a content package holding one template in the given page types, as a download
	 * installs it, and returns its file; deleting that file removes it again.
	 */
	public static File installTemplate(String key, String variants, String html) throws IOException {
		File zip = File.createTempFile(key, ".zip");
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
			out.putNextEntry(new java.util.zip.ZipEntry("resources/package.properties"));
			out.write(("template." + key + ".name=Tests/" + key + "\ntemplate." + key + ".variants=" + variants + "\ntemplate." + key
				+ ".html.path=resources/" + key + "/page.html\ntemplate." + key + ".icon.path=resources/" + key + "/icon.gif\n").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new java.util.zip.ZipEntry("resources/" + key + "/page.html"));
			out.write(html.getBytes(StandardCharsets.UTF_8));
		}
		try {
			return Site.installContentPackage(zip.toURI().toURL(), key + ".zip", new ProgressTracker());
		} finally {
			zip.delete();
		}
	}

	/** The elements of a type on a page, in the page's order (not those inside tables or groups). */
	public static <T> List<T> elements(Page page, Class<T> type) {
		return Arrays.stream(page.getElements()).filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** Picks files in the file chooser of a showing dialog of this title (any dialog for null) and approves them. */
	public static void choose(String title, File... files) {
		JFileChooser[] found = new JFileChooser[1];
		waitFor(() -> showingDialogs(title).anyMatch(d -> (found[0] = search(d, JFileChooser.class, c -> true)) != null));
		JFileChooser chooser = found[0];
		edt(() -> {
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
		});
		// later, as approving may show a dialog that waits for an answer
		SwingUtilities.invokeLater(chooser::approveSelection);
		idle();
	}

	/** The showing window of this class, or null. */
	public static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	/** The state of a toggle action of the main window. */
	public static boolean state(String key) {
		return call(() -> ((ToggleAction) Util.getAction(frame(), key)).getState());
	}

	/** A drop of data of one flavor, as from the desktop (a file list) or from an asset window. */
	public static DropTargetDropEvent drop(DropTarget target, DataFlavor flavor, Object data, int action) {
		return new DropTargetDropEvent(target.getDropTargetContext(), new Point(), action, action) {
			public boolean isDataFlavorSupported(DataFlavor f) {
				return flavor.equals(f);
			}

			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { flavor };
					}

					public boolean isDataFlavorSupported(DataFlavor f) {
						return flavor.equals(f);
					}

					public Object getTransferData(DataFlavor f) {
						return data;
					}
				};
			}

			public void acceptDrop(int a) {
			}

			public void dropComplete(boolean success) {
			}
		};
	}

	private static File standIn;

	/**
	 * The folder of the stand-in server, started on first use; member "tester" (and "sitebuilder_messages"), password
	 * "secret", and "guest", whose password "a&b c" holds signs that a form encodes.
	 */
	public static synchronized File standIn() throws IOException {
		if (standIn == null) {
			standIn = newFolder();
			write(standIn, "members.properties", "tester=secret\nsitebuilder_messages=secret\nguest=a&b c\n");
			FilestoreServer.main(new String[] { standIn.getPath(), "8077" });
		}
		return standIn;
	}

	/** Signs a member in through the sign-in dialog. */
	public static void signIn(String member) throws IOException {
		standIn();
		frame();
		Preferences.set(Preferences.KEY_USERNAME, "");
		perform("signIn");
		answerSignIn(member, "secret", true);
		signedIn(member);
	}

	/** Waits until the member is signed in and the progress dialog of the sign-in is gone. */
	public static void signedIn(String member) {
		waitFor(() -> member.equals(Preferences.get(Preferences.KEY_USERNAME)) && Util.getCookies() != null);
		waitFor(() -> !titled("Signing In"));
	}

	/** Answers the sign-in dialog, whose member field is editable or not. */
	public static void answerSignIn(String member, String secret, boolean editable) {
		JDialog d = dialog("Sign In");
		JTextField user = find(d, JTextField.class, f -> !(f instanceof JPasswordField));
		JPasswordField password = find(d, JPasswordField.class, f -> true);
		Assert.assertEquals(editable, user.isEditable());
		edt(() -> {
			user.setText(member);
			password.setText(secret);
		});
		press(d, "OK");
	}

	/** Publishes the active site through the publish dialog, all files or the changed ones. */
	public static void publish(boolean allFiles) {
		perform("publish");
		JDialog d = dialog("Publish Site");
		press(d, allFiles ? "Publish all files" : "Publish changed files only");
		press(d, "OK");
		press(dialog("Publishing Complete"), "OK");
		waitFor(() -> !titled("Publishing"));
	}

	/** On the event thread: whether a dialog of exactly this title shows. */
	private static boolean titled(String title) {
		return Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
	}
}
