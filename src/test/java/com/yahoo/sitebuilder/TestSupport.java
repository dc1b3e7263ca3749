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

	/** Makes a new empty folder for a test. */
	public static File newFolder() {
		try {
			return Files.createTempDirectory("sitebuilder-test").toFile();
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
		SwingUtilities.invokeLater(() -> Util.getAction(frame(), key).actionPerformed(new ActionEvent(frame(), ActionEvent.ACTION_PERFORMED, key)));
		idle();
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
				throw new AssertionError("timed out");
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

	/** Sleeps without interruption. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
