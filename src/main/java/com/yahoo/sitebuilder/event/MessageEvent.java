/*
 * Wraps a Message as an event, keeping the object that raised it as the event source.
 */
package com.yahoo.sitebuilder.event;

import com.yahoo.sitebuilder.messaging.Message;

import java.util.EventObject;

public class MessageEvent extends EventObject {
	private Message newMessage;
	
	public MessageEvent(Object src, Message newMessage) {
		super(src);
		
		this.newMessage = newMessage;
	}
	
	public Message getNewMessage() {
		return newMessage;
	}
}
// EOF
