/*
 * Server stand-in: one client's XMPP session. The stream and its features, SASL ASIM (the app's
 * DIGEST-MD5, with the JDK's javax.security.sasl server side, whose response carries asim-response,
 * resource, app_plt and version_code; the check label is recomputed as stubs/native/checkapp-jni.c does),
 * then the stanzas: IQs to their handlers (XmppServer), presences and messages to their addressees.
 */
package server;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

class Session implements Runnable {
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	/** The app's package name: the first input of the check label. */
	private static final String APP_PACKAGE = "com.view.asim";

	final XmppServer xmpp;
	private final Socket socket;
	private final OutputStream out;
	private SaslServer sasl;
	private boolean saslFailed;
	private boolean restart;
	/** The user, once authenticated; the resource, once bound. */
	String user;
	String resource;
	/** What the SASL response said of the app: its platform and version. */
	String appPlatform;
	String appVersion;
	/** Whether the session registered for Xiaomi push, and for the delivery assurance. */
	boolean push;
	boolean assured;
	/** The last presence the client broadcast, or null before its first. */
	Element presence;

	Session(XmppServer xmpp, Socket socket) throws Exception {
		this.xmpp = xmpp;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	String jid() {
		return XmppServer.bareJid(user) + "/" + resource;
	}

	@Override
	public void run() {
		try {
			Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			XmlPullParser parser = parser(reader);
			while (true) {
				int ev = parser.next();
				if (ev == XmlPullParser.START_TAG && parser.getName().equals("stream")) {
					openStream();
				} else if (ev == XmlPullParser.START_TAG) {
					stanza(Element.read(parser));
					if (restart) {
						restart = false;
						parser = parser(reader);
					}
				} else if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			close();
		}
	}

	private static XmlPullParser parser(Reader reader) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(reader);
		return parser;
	}

	void send(String xml) {
		try {
			synchronized (out) {
				out.write(xml.getBytes("UTF-8"));
				out.flush();
			}
		} catch (Exception e) {
			close();
		}
	}

	void close() {
		if (resource != null) {
			xmpp.offline(this);
			if (presence != null && !"unavailable".equals(presence.attr("type"))) {
				Element gone = new Element("presence", "jabber:client");
				gone.attrs.put("type", "unavailable");
				gone.attrs.put("from", jid());
				CoreIqs.broadcastPresence(this, gone);
			}
		}
		try {
			socket.close();
		} catch (Exception e) {
			// closed already
		}
	}

	private void openStream() {
		StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client' ")
				.append("xmlns:stream='http://etherx.jabber.org/streams' id='").append(Integer.toHexString(hashCode()))
				.append("' from='").append(ServerStandIn.SERVICE).append("' version='1.0'><stream:features>");
		if (user == null) {
			sb.append("<mechanisms xmlns='").append(SASL_NS).append("'><mechanism>ASIM</mechanism></mechanisms>");
		} else {
			sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
		}
		send(sb.append("</stream:features>").toString());
	}

	private void stanza(Element el) throws Exception {
		if (SASL_NS.equals(el.ns)) {
			sasl(el);
		} else if (user == null) {
			return; // nothing counts before the log-in (a refused client's last presence)
		} else if (el.name.equals("iq")) {
			iq(el);
		} else if (resource == null) {
			return;
		} else if (el.name.equals("presence")) {
			CoreIqs.presence(this, el);
		} else if (el.name.equals("message")) {
			CoreIqs.message(this, el);
		}
	}

	private void sasl(Element el) throws Exception {
		if (el.name.equals("auth") && "ASIM".equals(el.attr("mechanism")) && user == null) {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put(Sasl.QOP, "auth");
			props.put("com.sun.security.sasl.digest.realm", ServerStandIn.SERVICE);
			sasl = Sasl.createSaslServer("DIGEST-MD5", "xmpp", null, props, new Callbacks());
			saslFailed = false;
			challenge(sasl.evaluateResponse(new byte[0]));
		} else if (el.name.equals("response") && sasl != null && !saslFailed) {
			String response = new String(Base64.getDecoder().decode(el.text()), "UTF-8");
			int extra = response.indexOf(",asim-response=");
			Map<String, String> fields = new HashMap<String, String>();
			String digest = extra < 0 ? response : response.substring(0, extra);
			if (extra >= 0) {
				for (String kv : response.substring(extra + 1).split(",")) {
					int eq = kv.indexOf('=');
					fields.put(kv.substring(0, eq), kv.substring(eq + 1));
				}
			}
			if (!String.valueOf(checkLabel(digest)).equals(fields.get("asim-response"))) {
				fail("failed-app-illegal");
				xmpp.server.print("log-in refused, the app is not genuine: " + fields);
				return;
			}
			byte[] rspauth;
			try {
				rspauth = sasl.evaluateResponse(digest.getBytes("UTF-8"));
			} catch (SaslException e) {
				fail("failed-notauth");
				return;
			}
			user = sasl.getAuthorizationID();
			appPlatform = fields.get("app_plt");
			appVersion = fields.get("version_code");
			sasl.dispose();
			sasl = null;
			restart = true;
			send("<success xmlns='" + SASL_NS + "'>" + Base64.getEncoder().encodeToString(rspauth) + "</success>");
		} else if (el.name.equals("response") || el.name.equals("abort")) {
			send("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure>");
		}
	}

	/** A challenge that carries a failure in the app's form: reslut="failed-…". */
	private void fail(String result) throws Exception {
		saslFailed = true;
		challenge(("reslut=\"" + result + "\"").getBytes("UTF-8"));
	}

	private void challenge(byte[] data) {
		send("<challenge xmlns='" + SASL_NS + "'>" + Base64.getEncoder().encodeToString(data) + "</challenge>");
	}

	/** The check label: the 32-bit FNV-1a hash of "<package>:<digest response>", as a signed int. */
	static int checkLabel(String digestResponse) throws Exception {
		int hash = 0x811c9dc5;
		for (byte b : (APP_PACKAGE + ":" + digestResponse).getBytes("UTF-8")) {
			hash ^= b & 0xff;
			hash *= 16777619;
		}
		return hash;
	}

	/** The account's password for the digest; a user with no account gets none that can match. */
	private class Callbacks implements CallbackHandler {
		@Override
		public void handle(Callback[] callbacks) {
			String name = null;
			for (Callback cb : callbacks) {
				if (cb instanceof RealmCallback) {
					((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
				} else if (cb instanceof NameCallback) {
					name = ((NameCallback) cb).getDefaultName();
				} else if (cb instanceof PasswordCallback) {
					State.Account account;
					synchronized (xmpp.state) {
						account = xmpp.state.accounts.get(name);
					}
					String password = account == null ? xmpp.state.newId(false) + "!" : account.password;
					((PasswordCallback) cb).setPassword(password.toCharArray());
				} else if (cb instanceof AuthorizeCallback) {
					AuthorizeCallback ac = (AuthorizeCallback) cb;
					ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
					ac.setAuthorizedID(ac.getAuthenticationID());
				}
			}
		}
	}

	private void iq(Element iq) throws Exception {
		String type = iq.attr("type");
		String to = iq.attr("to");
		if (XmppServer.user(to) != null && !XmppServer.user(to).equals(user)) {
			iq.attrs.put("from", resource == null ? XmppServer.bareJid(user) : jid());
			if (!xmpp.deliver(to, iq.toXml("jabber:client")) && ("get".equals(type) || "set".equals(type))) {
				error(iq, new XmppServer.StanzaError("cancel", "service-unavailable", 503));
			}
			return;
		}
		if (!"get".equals(type) && !"set".equals(type)) {
			return;
		}
		Element child = iq.children.isEmpty() ? null : iq.children.get(0);
		XmppServer.IqHandler handler = child == null ? null : xmpp.handler(child.name, child.ns);
		if (handler == null) {
			xmpp.server.print("IQ not implemented, from " + user + ": "
					+ (child == null ? "(empty)" : "<" + child.name + " xmlns='" + child.ns + "'>"));
			error(iq, new XmppServer.StanzaError("cancel", "feature-not-implemented", 501));
			return;
		}
		try {
			String result = handler.handle(this, iq, child);
			send("<iq type='result' id='" + Element.esc(iq.attr("id")) + "' from='" + Element.esc(to == null ? ServerStandIn.SERVICE : to)
					+ "' to='" + Element.esc(resource == null ? XmppServer.bareJid(user) : jid()) + "'>" + result + "</iq>");
		} catch (XmppServer.StanzaError e) {
			error(iq, e);
		} catch (Exception e) {
			xmpp.server.print("IQ <" + child.name + " xmlns='" + child.ns + "'> from " + user + " not understood: " + e);
			error(iq, new XmppServer.StanzaError("modify", "bad-request", 400));
		}
	}

	private void error(Element iq, XmppServer.StanzaError e) {
		// the request's child is not echoed: the app reads an error answer as a plain IQ
		StringBuilder sb = new StringBuilder("<iq type='error' id='").append(Element.esc(iq.attr("id"))).append("'>");
		sb.append("<error code='").append(e.code).append("' type='").append(e.type).append("'><").append(e.condition)
				.append(" xmlns='").append(STANZAS_NS).append("'/></error></iq>");
		send(sb.toString());
	}
}
