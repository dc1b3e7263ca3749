/*
 * Drives the message-page features through the main window. newMessage opens a message page from
 * the File menu and pushes its expiration a day ahead, and authorMessage saves that page as a file
 * in the site. The tests then preview a message in the MessagePanel, step between two messages
 * with the panel's arrow buttons, and publish as the message user, then check that a later sign-in
 * fetches the message. MessageManager's message list is static and shared, so the tests clear it
 * or count it rather than assume it starts empty.
 */
package com.yahoo.sitebuilder.messaging;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import java.awt.Container;
import java.io.File;
import java.util.Date;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Notices: authoring a message page and previewing it in the main window's panel, and fetching them from the server. */
public class MessagesTest {
	/**
	 * Wraps every test of the class in preferencesKept().
	 */
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();

	@BeforeClass
	public static void start() {
		// Runs once before the tests, so no page is open when the first test starts.
		closePages();
	}

	/** Starts a new message page from the File menu, expiring tomorrow (a new one expires at once). */
	private static MessagePage newMessage() {
		// Menu 0 of the menu bar is searched for the item by its text; the click is queued with
		// invokeLater and the test waits for the page instead.
		JMenuItem item = find(frame().getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, i -> "New Message Page".equals(i.getText()));
		SwingUtilities.invokeLater(item::doClick);
		waitFor(() -> frame().getActivePage() instanceof MessagePage);
		MessagePage page = (MessagePage) frame().getActivePage();
		// 86400000 ms is 24 hours, so the new message is still current while the test runs.
		edt(() -> ((MessageSettingsElement) page.getElementOfType("MessageSettings")).setExpiration(new Date(System.currentTimeMillis() + 86400000L)));
		return page;
	}

	/** Authors a message page and saves it in the site under the name; the save clears the changed mark once the file is written. */
	private static MessagePage authorMessage(File site, String name) {
		MessagePage page = newMessage();
		edt(() -> page.setModified(true));
		perform("savePageAs");
		choose("Save As", new File(site, name));
		// The save counts as finished only when the page's asset has become a MessageAsset and the
		// changed mark is clear.
		waitFor(() -> page.getPageAsset() instanceof MessageAsset && !page.isModifiedSinceLastSave());
		return page;
	}

	@Test
	public void authoredMessageIsPreviewedInThePanel() {
		File site = newFolder();
		openSite(site);
		MessagePage page = authorMessage(site, "note");
		// Saving under "note" writes note.tms, and the asset's path is the failure message.
		assertTrue(page.getPageAsset().getLocalPath().toString(), new File(site, "note.tms").exists());
		perform("preview");
		MessagePanel panel = find(frame(), MessagePanel.class, p -> true);
		// Preview leaves exactly one message in MessageManager, and the panel shows that message.
		waitFor(() -> MessageManager.getMessages().length == 1 && panel.getMessage() == MessageManager.getMessages()[0]);
		// The rendered image is Message.WIDTH pixels wide.
		assertEquals(Message.WIDTH, panel.getMessage().getImage().getWidth(null));
		perform("closePage");
	}

	@Test
	public void panelStepsThroughTheMessagesAndAPreviewStartsOver() {
		openSite(newFolder());
		MessagePage page = newMessage();
		Message first = call(page::createMessage);
		Message second = call(page::createMessage);
		edt(() -> {
			MessageManager.removeAllMessages();
			MessageManager.addMessage(first);
			MessageManager.addMessage(second);
			// After the two messages are added, nextMessage moves the panel from the first message
			// to the second.
			MessageManager.nextMessage();
		});
		MessagePanel panel = find(frame(), MessagePanel.class, p -> true);
		assertTrue(panel.getMessage() == second);
		// The NORTH arrow steps back to the first message and the SOUTH arrow steps forward again.
		click(panel, BasicArrowButton.class, b -> b.getDirection() == BasicArrowButton.NORTH);
		assertTrue(panel.getMessage() == first);
		click(panel, BasicArrowButton.class, b -> b.getDirection() == BasicArrowButton.SOUTH);
		assertTrue(panel.getMessage() == second);
		// a preview while the second message shows
		perform("preview");
		// Even with the second message showing, the preview leaves a single message, and that
		// message is the one shown.
		waitFor(() -> MessageManager.getMessages().length == 1 && panel.getMessage() == MessageManager.getMessages()[0]);
		perform("closePage");
	}

	/**
	 * Finds the first button of the type matching the predicate inside the container and clicks it
	 * through edt.
	 */
	private static <T extends AbstractButton> void click(Container in, Class<T> type, Predicate<T> which) {
		T button = find(in, type, which);
		edt(button::doClick);
	}

	@Test
	public void publishedMessagesReachUsersAtSignIn() throws Exception {
		File site = newFolder();
		openSite(site);
		authorMessage(site, "news.tms");
		perform("closePage");
		// Publishing while signed in as MESSAGE_USERNAME writes server_messages.bin under the
		// sitebuilder_messages user.
		signIn(MessageManager.MESSAGE_USERNAME);
		publish(true);
		assertTrue(new File(standIn(), "users/sitebuilder_messages/sitebuilder/server_messages.bin").exists());
		assertEquals(1, MessageManager.getMessages().length);
		// The list is emptied so that the count of 1 after signing in as "tester" can only come
		// from messages fetched again at sign-in.
		edt(MessageManager::removeAllMessages);
		signIn("tester");
		waitFor(() -> MessageManager.getMessages().length == 1);
	}
}
