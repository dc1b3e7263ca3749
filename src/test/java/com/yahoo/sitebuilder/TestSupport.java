package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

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
		edt(() -> frame().getSiteTree().select(asset));
		perform("openPageAsset");
		waitFor(() -> frame().getActivePage() != null && frame().getActivePage().getPageAsset() == asset);
		return frame().getActivePage();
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
			for (Window w : Window.getWindows()) {
				if (w instanceof ExceptionDialog && w.isShowing()) {
					edt(w::dispose);
					throw new AssertionError("internal error dialog shown (the error is on stderr)");
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; showing: " + call(() -> java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing)
						.map(w -> w instanceof JDialog ? ((JDialog) w).getTitle() : w.getClass().getSimpleName()).collect(java.util.stream.Collectors.toList())));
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
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && (title == null || String.valueOf(((JDialog) w).getTitle()).contains(title))) {
					found[0] = (JDialog) w;
					return true;
				}
			}
			return false;
		});
		return found[0];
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

	private static <T> T search(Container in, Class<T> type, Predicate<T> test) {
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

	/** Closes the pages open in the main window without saving them. */
	public static void closePages() {
		edt(() -> {
			for (Page page : frame().getOpenPages()) {
				frame().removePage(page);
			}
		});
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
}
