/*
 * Server stand-in: single chats. A chat message (text, or the control message of an attachment or a card)
 * gets the next seq no of the two users' chat, is kept there as delivered, goes to the addressee's sessions
 * and to the sender's own, where it is the receipt that gives the sender its seq no; another message goes to
 * the addressee, or is kept until the addressee's next presence. The app's receipts and destroy commands
 * change the status of the messages they name. The IQs of history (sessionmessage, sessionmessagestatus,
 * messagemanagement) and of the sessions (changedmessagesync, session#delete, singlechatmessage#delete,
 * clearallmessage) are answered from the chats; what the user's other devices must follow goes to them as a
 * presence (…/presence/session#cleanunread, …).
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.MessageStatus;
import com.google.protobuf.MessageLite;

class ChatIqs {
	private static final String NS = AppIqs.NS;
	private static final String PRESENCE_NS = "http://akey.im/protocol/xmpp/presence/";
	private static final List<String> ATTACHMENTS = Arrays.asList("image", "audio", "video", "file", "card");

	static void register(XmppServer xmpp) {
		xmpp.handle("changedmessagesync", NS + "changedmessagesync", ChatIqs::sync);
		xmpp.handle("sessionmessage", NS + "sessionmessage", ChatIqs::messages);
		xmpp.handle("sessionmessagestatus", NS + "sessionmessagestatus", ChatIqs::statuses);
		xmpp.handle("messagemanagement", NS + "messagemanagement", ChatIqs::files);
		xmpp.handle("session", NS + "session#delete", ChatIqs::deleteSession);
		xmpp.handle("singlechatmessage", NS + "singlechatmessage#delete", ChatIqs::deleteMessages);
		xmpp.handle("clearallmessage", NS + "clearallmessage", ChatIqs::clearAll);
	}

	/** The message's Smack properties by name. */
	private static Map<String, String> props(Element message) {
		Map<String, String> props = new HashMap<String, String>();
		Element p = message.child("properties");
		for (Element prop : p == null ? Collections.<Element>emptyList() : p.children) {
			props.put(prop.childText("name"), prop.childText("value"));
		}
		return props;
	}

	/** The chat of two users, made at its first message. */
	private static State.Chat chat(State state, String a, String b) {
		String[] users = { a, b };
		Arrays.sort(users);
		String id = users[0] + "_" + users[1];
		if (!state.chats.containsKey(id)) {
			state.chats.put(id, new State.Chat(id, users));
		}
		return state.chats.get(id);
	}

	/** The chat of that id in which the user takes part. */
	private static State.Chat chat(Session s, String id) throws XmppServer.StanzaError {
		State.Chat chat = s.xmpp.state.chats.get(id);
		if (chat == null || !Arrays.asList(chat.users).contains(s.user)) {
			throw new XmppServer.StanzaError("cancel", "item-not-found", 404);
		}
		return chat;
	}

	/** Routes a message of the session's user, its from already set. */
	static void route(Session s, Element message) {
		String to = message.attr("to");
		String peer = XmppServer.user(to);
		Map<String, String> props = props(message);
		String ctrl = props.get("message.prop.ctrl.msgtype");
		String body = message.childText("body");
		boolean chat = "chat".equals(message.attr("type"))
				&& ("message.prop.type.chat".equals(props.get("message.prop.type")) || ATTACHMENTS.contains(ctrl));
		String xml = message.toXml("jabber:client");
		boolean stored = false;
		State state = s.xmpp.state;
		synchronized (state) {
			if (peer != null && state.accounts.containsKey(peer)) {
				State.Chat c = chat(state, s.user, peer);
				if (chat && !"unstable".equals(props.get("message.prop.chattype"))) {
					long seq = c.messages.size() + 1;
					xml = xml.replace("</properties>", "<property><name>message.prop.seqNo</name><value type=\"string\">" + seq
							+ "</value></property></properties>");
					State.Stored kept = new State.Stored(seq, message.attr("id"), s.user, ctrl == null ? "text" : ctrl, body, xml);
					if (props.containsKey("message.prop.storage")) {
						kept.files.addAll(JSON.parseObject(props.get("message.prop.storage")).getJSONArray("files")
								.toJavaList(String.class));
					}
					c.messages.add(kept);
					stored = true;
				} else if (ctrl != null) {
					command(c, s.user, ctrl, body);
				}
			} else {
				peer = null;
			}
		}
		if (!s.xmpp.deliver(to, xml) && peer != null && !stored) {
			synchronized (state) {
				if (!state.offline.containsKey(peer)) {
					state.offline.put(peer, new ArrayList<String>());
				}
				state.offline.get(peer).add(xml);
			}
		}
		if (chat && !s.user.equals(peer)) {
			s.xmpp.deliver(XmppServer.bareJid(s.user), xml);
		}
	}

	/**
	 * What a control message of the user changes in the chat: a receipt the status of the peer's message
	 * named in its body; a burn also takes it from the user's history; a recall (remote_destroy), a
	 * conversation's destruction (jid_remote_destroy) or the destruction of a list takes the user's messages
	 * from both histories.
	 */
	private static void command(State.Chat c, String user, String ctrl, String body) {
		List<String> ids = new ArrayList<String>();
		if ("bulk_remote_destroy".equals(ctrl)) {
			JSONObject json = JSON.parseObject(body);
			ids.addAll(json.getJSONArray("destroy_msgs_id_list_key").toJavaList(String.class));
		} else {
			ids.add(body);
		}
		for (State.Stored m : c.messages) {
			boolean mine = m.from.equals(user);
			if ("jid_remote_destroy".equals(ctrl) || (mine && ids.contains(m.id) && ctrl.endsWith("remote_destroy"))) {
				m.status = MessageStatus.Deleted;
				m.deletedFor.addAll(Arrays.asList(c.users));
			} else if (!mine && ids.contains(m.id) && "recv_receipts".equals(ctrl) && m.status == MessageStatus.Sended) {
				m.status = MessageStatus.Received;
			} else if (!mine && ids.contains(m.id) && "read_receipts".equals(ctrl)) {
				m.status = MessageStatus.Readed;
			} else if (!mine && ids.contains(m.id) && "destroy_receipts".equals(ctrl)) {
				m.status = MessageStatus.Destroyed;
				m.deletedFor.add(user);
			}
		}
	}

	/** The stanzas kept for the session's user while offline. */
	static void flush(Session s) {
		List<String> kept;
		synchronized (s.xmpp.state) {
			kept = s.xmpp.state.offline.remove(s.user);
		}
		for (String xml : kept == null ? Collections.<String>emptyList() : kept) {
			s.send(xml);
		}
	}

	/** The message's status as the user sees it: a received one is read up to the user's read mark. */
	private static MessageStatus status(State.Chat c, State.Stored m, String user) {
		if (m.deletedFor.contains(user)) {
			return MessageStatus.Deleted;
		}
		if (m.from.equals(user) || m.status == MessageStatus.Destroyed) {
			return m.status;
		}
		return m.seq <= c.read.getOrDefault(user, 0L) ? MessageStatus.Readed : m.status;
	}

	/** The messages of the chat that the user still has. */
	private static List<State.Stored> visible(State.Chat c, String user) {
		List<State.Stored> list = new ArrayList<State.Stored>();
		for (State.Stored m : c.messages) {
			if (!m.deletedFor.contains(user)) {
				list.add(m);
			}
		}
		return list;
	}

	private static int unread(State.Chat c, String user) {
		int n = 0;
		for (State.Stored m : visible(c, user)) {
			n += !m.from.equals(user) && m.seq > c.read.getOrDefault(user, 0L) ? 1 : 0;
		}
		return n;
	}

	/**
	 * The client's sessions (id, unread count, last seq no): one it reports read (unread 0) is read up to
	 * its last seq no, and the user's other devices are told. The answer: the user's chats that the client
	 * lacks (added) and those it knows otherwise (updated), each with its last seq no and unread count.
	 */
	private static String sync(Session s, Element iq, Element child) throws Exception {
		Akeychat.ChangedMessageSyncRequest req = Akeychat.ChangedMessageSyncRequest.parseFrom(AppIqs.req(child));
		Akeychat.ChangedMessageSyncResponse.Builder resp = Akeychat.ChangedMessageSyncResponse.newBuilder();
		List<String> cleaned = new ArrayList<String>();
		synchronized (s.xmpp.state) {
			Map<String, Akeychat.ChangedChatSessionInfo> known = new HashMap<String, Akeychat.ChangedChatSessionInfo>();
			for (Akeychat.ChangedChatSessionInfo info : req.getChangedSessionListList()) {
				known.put(info.getSessionId(), info);
				State.Chat c = s.xmpp.state.chats.get(info.getSessionId());
				if (c != null && Arrays.asList(c.users).contains(s.user) && info.getUnReadCount() == 0 && unread(c, s.user) > 0) {
					c.read.put(s.user, Math.max(c.read.getOrDefault(s.user, 0L), info.getLastMessageSeqNo()));
					cleaned.add(c.id);
				}
			}
			for (State.Chat c : s.xmpp.state.chats.values()) {
				List<State.Stored> list = visible(c, s.user);
				if (!Arrays.asList(c.users).contains(s.user) || list.isEmpty()) {
					continue;
				}
				long last = list.get(list.size() - 1).seq;
				String peer = c.users[0].equals(s.user) ? c.users[1] : c.users[0];
				Akeychat.ChatSessionInfo info = Akeychat.ChatSessionInfo.newBuilder().setSessionId(c.id)
						.setPeername(XmppServer.bareJid(peer)).setType(Akeychat.ChatType.SingleChat)
						.setLastMessageSeqNo(last).setUnReadCount(unread(c, s.user)).build();
				Akeychat.ChangedChatSessionInfo mine = known.get(c.id);
				if (mine == null) {
					resp.addAddedSessionList(info);
				} else if (mine.getLastMessageSeqNo() != last || mine.getUnReadCount() != info.getUnReadCount()) {
					resp.addUpdatedSessionList(info);
				}
			}
		}
		for (String id : cleaned) {
			tellOwn(s, "session#cleanunread", Akeychat.ChatSessionCleanUnreadPresence.newBuilder().setSessionId(id).build());
		}
		return AppIqs.result(child, resp.build());
	}

	/** The user's messages of the chat from a seq no: len after it (positive) or up to it (negative). */
	private static String messages(Session s, Element iq, Element child) throws Exception {
		Akeychat.ChatSessionMessageGetRequest req = Akeychat.ChatSessionMessageGetRequest.parseFrom(AppIqs.req(child));
		long from = req.getLen() < 0 ? req.getMessageSeqNo() + req.getLen() + 1 : req.getMessageSeqNo();
		long to = req.getLen() < 0 ? req.getMessageSeqNo() : req.getMessageSeqNo() + req.getLen() - 1;
		Akeychat.ChatSessionMessageGetResponse.Builder resp = Akeychat.ChatSessionMessageGetResponse.newBuilder();
		synchronized (s.xmpp.state) {
			State.Chat c = chat(s, req.getSessionId());
			for (State.Stored m : visible(c, s.user)) {
				if (m.seq >= from && m.seq <= to) {
					resp.addMsgs(Akeychat.IMMessage.newBuilder().setContent(m.xml).setSeqNo(m.seq).setStatus(status(c, m, s.user)));
				}
			}
		}
		return AppIqs.result(child, resp.build());
	}

	/** The status of each message of the chat from the first seq no to the last. */
	private static String statuses(Session s, Element iq, Element child) throws Exception {
		Akeychat.ChatSessionMessageStatusGetRequest req = Akeychat.ChatSessionMessageStatusGetRequest.parseFrom(AppIqs.req(child));
		Akeychat.ChatSessionMessageStatusGetResponse.Builder resp = Akeychat.ChatSessionMessageStatusGetResponse.newBuilder()
				.setResult(ok());
		synchronized (s.xmpp.state) {
			State.Chat c = chat(s, req.getSessionId());
			for (State.Stored m : c.messages) {
				if (m.seq >= req.getFirstMessageSeqNo() && m.seq <= req.getLastMessageSeqNo()) {
					resp.addMsgs(Akeychat.IMMessageStatus.newBuilder().setId(m.id).setSeqNo(m.seq).setStatus(status(c, m, s.user)));
				}
			}
		}
		return AppIqs.result(child, resp.build());
	}

	/**
	 * The user's file messages of the chat whose body or a file name holds the filter, newest first: len of them from
	 * index (1 is the first).
	 */
	private static String files(Session s, Element iq, Element child) throws Exception {
		Akeychat.MessageManagementGetRequest req = Akeychat.MessageManagementGetRequest.parseFrom(AppIqs.req(child));
		List<String> found = new ArrayList<String>();
		synchronized (s.xmpp.state) {
			for (State.Stored m : visible(chat(s, req.getSessionId()), s.user)) {
				if (req.getMsgtype().name().equalsIgnoreCase(m.type) && (String.valueOf(m.body).contains(req.getFilter())
						|| m.files.stream().anyMatch(f -> String.valueOf(f).contains(req.getFilter())))) {
					found.add(0, m.xml);
				}
			}
		}
		int from = Math.min(Math.max(req.getIndex() - 1, 0), found.size());
		return AppIqs.result(child, Akeychat.MessageManagementGetResponse.newBuilder().setResult(ok()).setTotalCount(found.size())
				.addAllMsgContent(found.subList(from, Math.min(from + Math.max(req.getLen(), 0), found.size()))).build());
	}

	/** The whole chat leaves the user's history. */
	private static String deleteSession(Session s, Element iq, Element child) throws Exception {
		Akeychat.ChatSessionDeleteRequest req = Akeychat.ChatSessionDeleteRequest.parseFrom(AppIqs.req(child));
		synchronized (s.xmpp.state) {
			for (State.Stored m : chat(s, req.getSessionId()).messages) {
				m.deletedFor.add(s.user);
			}
		}
		tellOwn(s, "session#delete", Akeychat.ChatSessionDeletePresence.newBuilder().setSessionId(req.getSessionId()).build());
		return AppIqs.result(child, Akeychat.ChatSessionDeleteResponse.newBuilder().setResult(ok()).build());
	}

	/** The messages of those seq nos leave the user's history. */
	private static String deleteMessages(Session s, Element iq, Element child) throws Exception {
		Akeychat.ChatMessageDeleteRequest req = Akeychat.ChatMessageDeleteRequest.parseFrom(AppIqs.req(child));
		synchronized (s.xmpp.state) {
			for (State.Stored m : chat(s, req.getSessionId()).messages) {
				if (req.getSeqNosList().contains(m.seq)) {
					m.deletedFor.add(s.user);
				}
			}
		}
		tellOwn(s, "singlechatmessage#delete", Akeychat.ChatMessageDeletePresence.newBuilder()
				.setSessionId(req.getSessionId()).addAllSeqNos(req.getSeqNosList()).build());
		return AppIqs.result(child, Akeychat.ChatMessageDeleteResponse.newBuilder().setResult(ok()).build());
	}

	/** Every chat leaves the user's history. */
	private static String clearAll(Session s, Element iq, Element child) {
		synchronized (s.xmpp.state) {
			for (State.Chat c : s.xmpp.state.chats.values()) {
				for (State.Stored m : Arrays.asList(c.users).contains(s.user) ? c.messages : Collections.<State.Stored>emptyList()) {
					m.deletedFor.add(s.user);
				}
			}
		}
		tellOwn(s, "clearallmessage", null);
		return "<" + child.name + " xmlns='" + child.ns + "'/>";
	}

	private static Akeychat.OpBaseResult ok() {
		return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("ok").build();
	}

	/** A presence from the session to the user's sessions, its x element of the namespace carrying the payload. */
	private static void tellOwn(Session s, String ns, MessageLite payload) {
		s.xmpp.deliver(XmppServer.bareJid(s.user), "<presence from='" + Element.esc(s.jid()) + "'><x xmlns='" + PRESENCE_NS + ns + "'>"
				+ (payload == null ? "" : Base64.getEncoder().encodeToString(payload.toByteArray())) + "</x></presence>");
	}
}
