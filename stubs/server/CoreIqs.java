/*
 * Server stand-in: the standard XMPP part that the app's Smack uses: resource binding, session, roster,
 * the password change (jabber:iq:register), presence (to the contacts that see it) and message routing (see
 * ChatIqs).
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CoreIqs {
	private static final String ROSTER_NS = "jabber:iq:roster";

	static void register(XmppServer xmpp) {
		xmpp.handle("bind", "urn:ietf:params:xml:ns:xmpp-bind", CoreIqs::bind);
		xmpp.handle("session", "urn:ietf:params:xml:ns:xmpp-session", (s, iq, child) -> "");
		xmpp.handle("query", ROSTER_NS, CoreIqs::roster);
		xmpp.handle("query", "jabber:iq:register", CoreIqs::changePassword);
	}

	private static String bind(Session s, Element iq, Element child) {
		String resource = child.childText("resource");
		s.resource = resource == null || resource.isEmpty() ? Integer.toHexString(s.hashCode()) : resource;
		s.xmpp.online(s);
		return "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + Element.esc(s.jid()) + "</jid></bind>";
	}

	/** get: the account's roster; set: adds, renames or removes entries, pushed to the user's sessions. */
	private static String roster(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		State state = s.xmpp.state;
		StringBuilder items = new StringBuilder();
		synchronized (state) {
			State.Account account = state.accounts.get(s.user);
			if ("get".equals(iq.attr("type"))) {
				for (Map.Entry<String, String> e : account.roster.entrySet()) {
					items.append(item(state, e.getKey(), e.getValue()));
				}
				return "<query xmlns='" + ROSTER_NS + "'>" + items + "</query>";
			}
			for (Element item : child.children) {
				String contact = XmppServer.user(item.attr("jid"));
				if (contact == null) {
					throw new XmppServer.StanzaError("modify", "bad-request", 400);
				}
				if ("remove".equals(item.attr("subscription"))) {
					account.roster.remove(contact);
					ContactIqs.removed(s, account, contact);
					items.append("<item jid='").append(XmppServer.bareJid(contact)).append("' subscription='remove'/>");
				} else {
					if (!account.roster.containsKey(contact)) {
						account.roster.put(contact, "none");
					}
					items.append(item(state, contact, account.roster.get(contact)));
				}
				account.friendsVersion++;
			}
		}
		for (Session own : s.xmpp.sessions(s.user)) {
			own.send("<iq type='set' id='push" + System.nanoTime() + "'><query xmlns='" + ROSTER_NS + "'>" + items + "</query></iq>");
		}
		return "";
	}

	static String item(State state, String contact, String subscription) {
		State.Account other = state.accounts.get(contact);
		String name = other == null ? contact : other.pub.getNickname();
		return "<item jid='" + XmppServer.bareJid(contact) + "' name='" + Element.esc(name) + "' subscription='"
				+ subscription + "'/>";
	}

	/** set with the user's own name: the new password. */
	private static String changePassword(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		String password = child.childText("password");
		String username = child.childText("username");
		if (!"set".equals(iq.attr("type")) || password == null || password.isEmpty()
				|| (username != null && !username.equals(s.user))) {
			throw new XmppServer.StanzaError("modify", "not-acceptable", 406);
		}
		synchronized (s.xmpp.state) {
			s.xmpp.state.accounts.get(s.user).password = password;
		}
		s.xmpp.server.print("password changed: " + s.user);
		return "";
	}

	private static final String RECEIPTS_NS = "http://akey.im/protocol/xmpp/extend/server-receipts";

	/**
	 * The server's receipt of a presence or message with an id, for a session registered for the
	 * delivery assurance (the app resends what gets none).
	 */
	private static void receipt(Session s, Element stanza) {
		if (s.assured && stanza.attr("id") != null) {
			s.send("<message from='" + ServerStandIn.SERVICE + "' to='" + Element.esc(s.jid()) + "'><received xmlns='"
					+ RECEIPTS_NS + "' id='" + Element.esc(stanza.attr("id")) + "' type='" + stanza.name + "' timestamp='"
					+ System.currentTimeMillis() + "'/></message>");
		}
	}

	/** A broadcast presence goes to the contacts that see the user; the first one fetches theirs. */
	static void presence(Session s, Element presence) {
		receipt(s, presence);
		if (MucIqs.presence(s, presence) || ContactIqs.presence(s, presence)) {
			return;
		}
		String to = presence.attr("to");
		presence.attrs.put("from", s.jid());
		if (to != null) {
			s.xmpp.deliver(to, presence.toXml("jabber:client"));
			return;
		}
		boolean first = s.presence == null;
		s.presence = presence;
		broadcastPresence(s, presence);
		if (first && !"unavailable".equals(presence.attr("type"))) {
			ChatIqs.flush(s);
			for (String contact : contacts(s, "to")) {
				for (Session other : s.xmpp.sessions(contact)) {
					Element p = other.presence;
					if (p != null && !"unavailable".equals(p.attr("type"))) {
						s.send(p.toXml("jabber:client"));
					}
				}
			}
		}
	}

	static void broadcastPresence(Session s, Element presence) {
		String xml = presence.toXml("jabber:client");
		for (String contact : contacts(s, "from")) {
			s.xmpp.deliver(XmppServer.bareJid(contact), xml);
		}
		for (Session own : s.xmpp.sessions(s.user)) {
			if (own != s) {
				own.send(xml);
			}
		}
	}

	/** The user's contacts whose subscription is both or the given one (to or from). */
	private static List<String> contacts(Session s, String direction) {
		List<String> list = new ArrayList<String>();
		synchronized (s.xmpp.state) {
			State.Account account = s.xmpp.state.accounts.get(s.user);
			for (Map.Entry<String, String> e : account.roster.entrySet()) {
				if (e.getValue().equals("both") || e.getValue().equals(direction)) {
					list.add(e.getKey());
				}
			}
		}
		return list;
	}

	/** A message goes to its addressee (ChatIqs.route); the client's receipts of what it got end here. */
	static void message(Session s, Element message) {
		String to = message.attr("to");
		if (to == null || to.startsWith("serverreceipts.")) {
			return;
		}
		receipt(s, message);
		message.attrs.put("from", s.jid());
		if (!MucIqs.route(s, message)) {
			ChatIqs.route(s, message);
		}
	}
}
