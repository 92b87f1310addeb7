/*
 * Base class for handlers that are given a newly established XMPP connection through
 * newConnection.
 */
package com.view.asim.listener;

import org.jivesoftware.smack.XMPPConnection;

public abstract class XmppConnectionChangeListener {
	public abstract void newConnection(XMPPConnection connection);
}
