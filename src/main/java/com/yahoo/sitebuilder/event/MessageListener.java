/*
 * Callback that receives a MessageEvent carrying a changed Message.
 */
package com.yahoo.sitebuilder.event;

import java.util.EventListener;

public interface MessageListener extends EventListener {
	void messageChanged(MessageEvent messageEvent);
}
// EOF
