package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.event.MessageEvent;
import com.yahoo.sitebuilder.event.MessageListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Timer;

/**
 * The message manager is responsible for keeping track of messages.
 */
public class MessageManager
{
	public static final String MESSAGE_USERNAME = "sitebuilder_messages";

	/** The classes that may appear in serialized message data. */
	private static final Set<String> MESSAGE_CLASSES = new HashSet<String>(Arrays.asList(
			Message.class.getName(),
			ArrayList.class.getName(),
			LinkedList.class.getName(),
			HashMap.class.getName(),
			LinkedHashMap.class.getName(),
			Rectangle.class.getName(),
			URL.class.getName(),
			Date.class.getName(),
			int[].class.getName()));

	/** The default new message (shown when nothing else is). */
	private static final Message DEFAULT_MESSAGE = new Message(null, new HashMap(), -1, null, new int[] {});

	/** The index of the current message. */
	private static int index;

	/** A list of messages. */
	private static List<Message> messages = new ArrayList<Message>();

	/** A list of message listeners. */
	private static List<MessageListener> messageListeners = new ArrayList<MessageListener>();

	/**
	 * When the program is started, load the messages that were downloaded
	 * last and start the timer that shows the next message periodically.
	 */
	static
	{
		loadMessagesFromPreferences();
		Timer t = new Timer(1 * 60 * 1000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MessageManager.nextMessage();
			}
		});
		t.start();
	}
	
	/**
	 * Load the previously downloaded messages and add the default message.
	 */
	private static void loadMessagesFromPreferences()
	{
		try {
			int messageCount = Preferences.getInt(Preferences.KEY_DOWNLOADED_MESSAGE_COUNT);
			for (int i=0; i<messageCount; i++) {
				byte[] bytes = Preferences.getDynamicByteArray("MessageManager.message."+i, null);
				if (bytes==null) {
					continue;
				}
				try {
					ObjectInputStream ois = createMessageInputStream(new ByteArrayInputStream(bytes));
					Message message = (Message)ois.readObject();
					messages.add(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		messages.add(0, DEFAULT_MESSAGE);
		index = 0;
		sortMessages();

		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
	}
	
	public static void loadMessagesFromServer() throws IOException
	{
		String urlString = Util.msg("server.messages.url") + MESSAGE_USERNAME+"/sitebuilder/server_messages.bin";
		URL url = new URL(urlString);
		InputStream in = url.openConnection().getInputStream();
		try {
			ObjectInputStream ois = createMessageInputStream(in);
			try {
				messages = (List<Message>)ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		} finally {
			in.close();
		}

		messages.add(0, DEFAULT_MESSAGE);
		index = 0;
		sortMessages();

		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));

		saveMessagesToPreferences();
	}
	
	/**
	 * Create an object input stream that only resolves the classes making up messages.
	 */
	private static ObjectInputStream createMessageInputStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!MESSAGE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in message data");
				}
				return super.resolveClass(desc);
			}

			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("proxy", "unexpected class in message data");
			}
		};
	}

	private static void saveMessagesToPreferences()
	{
		try {
			Message[] messages = MessageManager.getMessages();
			Preferences.setInt(Preferences.KEY_DOWNLOADED_MESSAGE_COUNT, messages.length);
			for (int i=0; i<messages.length; i++) {
				Preferences.setDynamicByteArray("MessageManager.message."+i, messages[i].toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Return the current message.
	 */
	public static Message getCurrentMessage()
	{
		return index < messages.size() ? messages.get(index) : null;
	}
	
	/**
	 * Return an array of all messages currently being managed (excluding the default message).
	 */
	public static Message[] getMessages()
	{
		List<Message> messageCopy = new ArrayList<Message>(messages);
		messageCopy.remove(DEFAULT_MESSAGE);
		return messageCopy.toArray(new Message[messageCopy.size()]);
	}
	
	/**
	 * Sort the messages by priority.
	 */
	private static void sortMessages()
	{
		Collections.sort(messages, new Comparator<Message>()
		{
			public int compare(Message o1, Message o2)
			{
				return o2.getPriority() - o1.getPriority();
			}
		});
	}
	
	/**
	 * Remove all messages from the list of messages.
	 */
	public static void removeAllMessages()
	{
		messages.clear();
		index = 0;
		nextMessage();
	}
	
	/**
	 * Add a message if it is showable, keeping the messages sorted by priority.
	 */
	public static void addMessage(Message message)
	{
		if (message.isShowable()) {
			messages.add(message);
			sortMessages();
		}
	}

	/**
	 * Add a message listener.
	 */
	public static void addMessageListener(MessageListener messageListener)
	{
		messageListeners.add(messageListener);
	}

	/**
	 * Remove a message listener.
	 */
	public static void removeMessageListener(MessageListener messageListener)
	{
		messageListeners.remove(messageListener);
	}
	
	/**
	 * Fire the message event that the current message has changed.
	 */
	private static void fireMessageChanged(MessageEvent e)
	{
		for (int i=0; i<messageListeners.size(); i++) {
			MessageListener ml = messageListeners.get(i);
			ml.messageChanged(e);
		}
	}
	
	/**
	 * Remove messages that are no longer showable.  A message that is not
	 * showable is either no longer valid or has expired.
	 */
	private static void removeUnshowableMessages()
	{
		boolean modified = false;
		for (int i=messages.size()-1; i>=0; i--) {
			Message message = messages.get(i);
			if (!message.isShowable()) {
				messages.remove(i);
				if (index>i) {
					index--;
				}
				modified = true;
			}
		}
		if (modified) {
			saveMessagesToPreferences();
		}
	}
	
	/**
	 * Go to the next message.
	 */
	public static void nextMessage()
	{
		Message currentMessage = getCurrentMessage();

		int priority = currentMessage != null ? currentMessage.getPriority() : -1;
		removeUnshowableMessages();
		if (!messages.contains(currentMessage)) {
			priority = -1;
		}

		int newIndex = index+1;
		while (true) {
			if (newIndex>=messages.size()) {
				newIndex = 0;
			}
			if (newIndex==index) {
				break;
			}
			Message message = messages.get(newIndex);
			if (message.getPriority()>=priority) {
				break;
			}
			newIndex++;
		}
		index = newIndex;
		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
	}
	
	/**
	 * Go to the previous message.
	 */
	public static void previousMessage()
	{
		Message currentMessage = getCurrentMessage();
		int priority = currentMessage != null ? currentMessage.getPriority() : -1;
		removeUnshowableMessages();
		if (!messages.contains(currentMessage)) {
			priority = -1;
		}
		int newIndex = index-1;
		while (true) {
			if (newIndex<0) {
				newIndex = Math.max(messages.size()-1, 0);
			}
			if (newIndex==index) {
				break;
			}
			Message message = messages.get(newIndex);
			if (message.getPriority()>=priority) {
				break;
			}
			newIndex--;
		}
		index = newIndex;
		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
	}
}
