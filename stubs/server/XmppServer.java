/*
 * Server stand-in: the XMPP server (plain TCP, as XmppConnectionManager configures it). It accepts the
 * connections, keeps the sessions that are online, and dispatches each IQ to the handler registered for
 * its child element and namespace; an IQ with no handler gets feature-not-implemented and a console line.
 * Handler classes (CoreIqs, AppIqs, …) register themselves in the constructor: a later namespace is one
 * more class registered there.
 */
package server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class XmppServer {
	/**
	 * Answers one IQ of type get or set: returns the result's child XML ("" for an empty result); a
	 * request it can't read (any other exception) gets bad-request.
	 */
	interface IqHandler {
		String handle(Session session, Element iq, Element child) throws Exception;
	}

	/**
	 * An IQ's error answer: its type (cancel, modify, auth, wait) and condition (RFC 6120); with a text,
	 * the app's own error form: the text in place of the request's payload, which the app reads as the error.
	 */
	static class StanzaError extends Exception {
		final String type;
		final String condition;
		final int code;
		final String text;

		StanzaError(String type, String condition, int code) {
			this(type, condition, code, null);
		}

		StanzaError(String type, String condition, int code, String text) {
			super(condition);
			this.type = type;
			this.condition = condition;
			this.code = code;
			this.text = text;
		}
	}

	final ServerStandIn server;
	final State state;
	private final Map<String, IqHandler> handlers = new HashMap<String, IqHandler>();
	/** The sessions online (resource bound), by user name. */
	private final Map<String, List<Session>> online = new HashMap<String, List<Session>>();
	private final ServerSocket listener;

	XmppServer(ServerStandIn server) throws Exception {
		this.server = server;
		this.state = server.state;
		CoreIqs.register(this);
		AppIqs.register(this);
		ChatIqs.register(this);
		FileServer.register(this);
		ContactIqs.register(this);
		SecurityIqs.register(this);
		MucIqs.register(this);
		listener = new ServerSocket(ServerStandIn.XMPP_PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = listener.accept();
						new Thread(new Session(XmppServer.this, socket), "xmpp-session").start();
					}
				} catch (Exception e) {
					// listener closed
				}
			}
		}, "xmpp-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Registers the handler of the IQs whose child element is element in namespace ns. */
	void handle(String element, String ns, IqHandler handler) {
		handlers.put(ns + " " + element, handler);
	}

	IqHandler handler(String element, String ns) {
		return handlers.get(ns + " " + element);
	}

	void stop() {
		try {
			listener.close();
		} catch (Exception e) {
			// already closed
		}
		for (Session s : sessions(null)) {
			s.close();
		}
	}

	/** The online sessions of the user, or of everyone for null. */
	List<Session> sessions(String user) {
		List<Session> list = new ArrayList<Session>();
		synchronized (online) {
			for (Map.Entry<String, List<Session>> e : online.entrySet()) {
				if (user == null || e.getKey().equals(user)) {
					list.addAll(e.getValue());
				}
			}
		}
		return list;
	}

	/** A session whose resource is bound goes online; one already there with its full JID is replaced. */
	void online(Session session) {
		Session replaced = null;
		synchronized (online) {
			List<Session> list = online.get(session.user);
			if (list == null) {
				list = new ArrayList<Session>();
				online.put(session.user, list);
			}
			for (Session s : list) {
				if (s.jid().equals(session.jid())) {
					replaced = s;
				}
			}
			list.remove(replaced);
			list.add(session);
		}
		if (replaced != null) {
			replaced.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
			replaced.close();
		}
		server.print("online: " + session.jid());
	}

	void offline(Session session) {
		synchronized (online) {
			List<Session> list = online.get(session.user);
			if (list != null) {
				list.remove(session);
				if (list.isEmpty()) {
					online.remove(session.user);
				}
			}
		}
	}

	/**
	 * Delivers a stanza to its addressee: the session of a full JID, else every session of the user.
	 * Returns false when the addressee is not online.
	 */
	boolean deliver(String to, String xml) {
		String user = user(to);
		if (user == null) {
			return false;
		}
		int slash = to.indexOf('/');
		boolean sent = false;
		for (Session s : sessions(user)) {
			if (slash < 0 || s.jid().equals(to)) {
				s.send(xml);
				sent = true;
			}
		}
		return sent;
	}

	/** The user name of a JID (its node), or null for the server's own. */
	static String user(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		return at < 0 ? null : jid.substring(0, at);
	}

	static String bareJid(String user) {
		return user + "@" + ServerStandIn.SERVICE;
	}
}
