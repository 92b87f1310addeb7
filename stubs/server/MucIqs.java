/*
 * Server stand-in: group chats (rooms NAME@conference.server.example). A room is made by mucroom (create)
 * with its members, who are invited by a muc#user message; each member's group list has a version that
 * grows with each change of the user's rooms, and allinfosync answers the rooms changed since the client's
 * version (added, updated, deleted), allinfocheck the MD5 of the list as the client computes its own. A
 * join presence is answered by the room; a message to the room gets the room's next seq no and goes to
 * every member (the sender's sessions too: its receipt), online or kept for the next presence; the read
 * receipts sent to mucmessagestatus reach the sender (someone read, all read) and answer the read-by list.
 * The changes of group info go to the members as the app reads them: muc#user presences (a member
 * invited, kicked or gone) and messages (kicked, destroyed), muc#roomupdate and muc#memberinfoupdate.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.asim.protobuf.Akeychat;

class MucIqs {
	private static final String NS = AppIqs.NS;
	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	private static final String CONFERENCE = "@conference." + ServerStandIn.SERVICE;

	static void register(XmppServer xmpp) {
		xmpp.handle("create", NS + "mucroom", MucIqs::create);
		xmpp.handle("mucmessagestatus", NS + "mucmessagestatus", MucIqs::readBy);
		xmpp.handle("joinallmucroom", NS + "joinallmucroom", (s, iq, child) -> "");
		xmpp.handle("mucroom", NS + "mucroom#request_new", (s, iq, child) -> AppIqs.result(child, "[]"));
	}

	static String jid(String room) {
		return room + CONFERENCE;
	}

	/** The user's group list changes with the room: its new version. */
	private static long touch(State state, String user, String room) {
		State.Account a = state.accounts.get(user);
		a.mucVersion++;
		a.mucChanged.put(room, a.mucVersion);
		return a.mucVersion;
	}

	/** The room as the client describes its own (GroupManager.getGroupInfoList). */
	private static Akeychat.MucRoomInfo info(State.Room r) {
		Akeychat.MucRoomInfo.Builder b = Akeychat.MucRoomInfo.newBuilder().setMucroommname(r.name).setVersioncode(r.version)
				.setSubject(r.subject).setOwner(r.owner).setSecurity(r.security).setOnlyOwnerVoice(false).setOnlyAudio(false)
				.setAkeyidsearch(r.akeyidSearch).setScreenshotPunish(false);
		if (!r.news.isEmpty()) {
			b.setNews(r.news);
		}
		if (!r.akeyid.isEmpty()) {
			b.setAkeyid(r.akeyid);
		}
		List<String> names = new ArrayList<String>(r.members.keySet());
		Collections.sort(names);
		for (String name : names) {
			Akeychat.MucMemberInfo.Builder m = Akeychat.MucMemberInfo.newBuilder().setUsername(name);
			if (!r.members.get(name).isEmpty()) {
				m.setNickname(r.members.get(name));
			}
			b.addMemberinfolist(m);
		}
		return b.setIsPublic(r.isPublic).build();
	}

	/** The user's rooms by name, as allinfocheck's MD5 takes them. */
	static Akeychat.MucRoomSyncResponse list(State state, State.Account a) {
		Akeychat.MucRoomSyncResponse.Builder b = Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(a.mucVersion);
		for (State.Room r : state.rooms.values()) {
			if (r.members.containsKey(a.name)) {
				b.addAddMucRooms(info(r));
			}
		}
		List<Akeychat.MucRoomInfo> rooms = new ArrayList<Akeychat.MucRoomInfo>(b.getAddMucRoomsList());
		rooms.sort((x, y) -> x.getMucroommname().compareTo(y.getMucroommname()));
		return b.clearAddMucRooms().addAllAddMucRooms(rooms).build();
	}

	/**
	 * The rooms changed for the user since the client's version: one joined since is added (with its
	 * members who are not the user's friends), another the user is in is updated, one the user left is
	 * deleted.
	 */
	static Akeychat.MucRoomSyncResponse sync(State state, State.Account a, long clientVersion) {
		Akeychat.MucRoomSyncResponse.Builder b = Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(a.mucVersion);
		HashSet<String> strangers = new HashSet<String>();
		for (Map.Entry<String, Long> e : a.mucChanged.entrySet()) {
			State.Room r = state.rooms.get(e.getKey());
			if (e.getValue() <= clientVersion) {
				continue;
			} else if (r == null || !r.members.containsKey(a.name)) {
				b.addDeleteMucRooms(e.getKey());
			} else if (r.joined.get(a.name) > clientVersion) {
				b.addAddMucRooms(info(r));
				strangers.addAll(r.members.keySet());
			} else {
				Akeychat.MucRoomInfo i = info(r);
				Akeychat.MucMemberUpdateInfo.Builder members = Akeychat.MucMemberUpdateInfo.newBuilder()
						.addAllUpdateMucMembers(i.getMemberinfolistList());
				b.addUpdateMucRooms(Akeychat.MucRoomUpdateInfo.newBuilder().setMucroommname(r.name).setVersioncode(r.version)
						.setSubject(r.subject).setOwner(r.owner).setNews(r.news).setAkeyid(r.akeyid)
						.setAkeyidsearch(r.akeyidSearch).setIsPublic(r.isPublic).addMemberinfolist(members));
			}
		}
		for (String name : strangers) {
			State.Account other = state.accounts.get(name);
			if (!name.equals(a.name) && !"both".equals(a.roster.get(name)) && other != null) {
				b.addSyncMucStrangers(stranger(other));
			}
		}
		return b.build();
	}

	static Akeychat.StrangerInfo stranger(State.Account a) {
		return Akeychat.StrangerInfo.newBuilder().setUsername(a.name).setNickname(a.pub.getNickname()).setSex(a.pub.getSex())
				.setRegion(a.pub.getRegion()).setAkeyid(a.pub.getAkeyid()).build();
	}

	/** The user's room of that name, else item-not-found. */
	private static State.Room room(Session s, String name) throws XmppServer.StanzaError {
		State.Room r = s.xmpp.state.rooms.get(name);
		if (r == null || !r.members.containsKey(s.user)) {
			throw new XmppServer.StanzaError("cancel", "item-not-found", 404);
		}
		return r;
	}

	/** The user name of a member as the app names it (a name or a JID). */
	private static String name(String member) {
		return member.contains("@") ? member.substring(0, member.indexOf('@')) : member;
	}

	private static JSONObject req(Element child) {
		return JSON.parseObject(child.childText("req"));
	}

	/** An answer of result, versions: the request's element with result, versioncode and mucroomlistversioncode. */
	private static String answer(Element child, String result, long version, long listVersion) {
		return "<" + child.name + " xmlns='" + child.ns + "'><result>" + result + "</result><versioncode>" + version
				+ "</versioncode><mucroomlistversioncode>" + listVersion + "</mucroomlistversioncode></" + child.name + ">";
	}

	/** {name, subject, members, description (JSON: news, security, public_group, …), reason}: the room, its members invited. */
	private static String create(Session s, Element iq, Element child) {
		JSONObject req = req(child);
		JSONObject description = JSON.parseObject(req.getString("description"));
		State state = s.xmpp.state;
		List<String> invited = new ArrayList<String>();
		long version, listVersion;
		synchronized (state) {
			State.Room r = new State.Room(req.getString("name"));
			r.subject = req.getString("subject");
			r.owner = s.user;
			r.news = description.getString("news") == null ? "" : description.getString("news");
			r.security = "security_group".equals(description.getString("security"));
			r.isPublic = "true".equals(description.getString("public_group"));
			r.members.put(s.user, "");
			for (Object m : req.getJSONArray("members")) {
				if (state.accounts.containsKey(name((String) m))) {
					r.members.put(name((String) m), "");
				}
			}
			state.rooms.put(r.name, r);
			for (String m : r.members.keySet()) {
				r.joined.put(m, touch(state, m, r.name));
				if (!m.equals(s.user)) {
					invited.add(m);
				}
			}
			version = r.version;
			listVersion = state.accounts.get(s.user).mucVersion;
		}
		for (String m : invited) {
			invite(s, req.getString("name"), m, req.getString("reason"));
		}
		return answer(child, "success", version, listVersion);
	}

	/** The room's invitation of a member (muc#user invite), kept while the member is offline. */
	private static void invite(Session s, String room, String member, String reason) {
		send(s.xmpp, member, "<message from='" + jid(room) + "' to='" + XmppServer.bareJid(member) + "'><x xmlns='" + MUC_USER
				+ "'><invite from='" + XmppServer.bareJid(s.user) + "'><reason>" + Element.esc(reason) + "</reason></invite></x></message>");
	}

	/** A stanza to the user's sessions, or kept until the user's next presence. */
	static void send(XmppServer xmpp, String user, String xml) {
		if (!xmpp.deliver(XmppServer.bareJid(user), xml)) {
			synchronized (xmpp.state) {
				if (!xmpp.state.offline.containsKey(user)) {
					xmpp.state.offline.put(user, new ArrayList<String>());
				}
				xmpp.state.offline.get(user).add(xml);
			}
		}
	}

	/** A presence to a room (ROOM/NICK): the room's answer from that occupant; a room the user is not in gives 404. */
	static boolean presence(Session s, Element presence) {
		String to = presence.attr("to");
		if (to == null || !to.contains(CONFERENCE)) {
			return false;
		}
		if ("unavailable".equals(presence.attr("type"))) {
			return true;
		}
		String room = to.substring(0, to.indexOf('@'));
		boolean member;
		synchronized (s.xmpp.state) {
			State.Room r = s.xmpp.state.rooms.get(room);
			member = r != null && r.members.containsKey(s.user);
		}
		String head = "<presence from='" + Element.esc(to) + "' to='" + Element.esc(s.jid()) + "'";
		s.send(member ? head + "><x xmlns='" + MUC_USER + "'><item affiliation='member' role='participant' jid='"
				+ Element.esc(s.jid()) + "'/></x></presence>"
				: head + " type='error'><error code='404' type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></presence>");
		return true;
	}

	/** Messages to a room or to the read receipts' service (mucmessagestatus.…); false for others. */
	static boolean route(Session s, Element message) {
		String to = message.attr("to");
		if (to.startsWith("mucmessagestatus.")) {
			read(s, message);
			return true;
		}
		if (!to.contains(CONFERENCE)) {
			return false;
		}
		String room = to.substring(0, to.indexOf('@'));
		Element p = message.child("properties");
		String body = message.childText("body");
		List<String> members;
		String xml;
		synchronized (s.xmpp.state) {
			State.Room r = s.xmpp.state.rooms.get(room);
			if (r == null || !r.members.containsKey(s.user)) {
				return true;
			}
			message.attrs.put("from", jid(room) + "/" + s.user);
			long seq = r.messages.size() + 1;
			xml = message.toXml("jabber:client");
			if (p != null) {
				xml = xml.replace("</properties>", "<property><name>message.prop.seqNo</name><value type=\"string\">" + seq
						+ "</value></property></properties>");
			}
			r.messages.add(new State.Stored(seq, message.attr("id"), s.user, "text", body, xml));
			r.readBy.put(message.attr("id"), new HashSet<String>());
			members = new ArrayList<String>(r.members.keySet());
		}
		for (String m : members) {
			send(s.xmpp, m, xml);
		}
		return true;
	}

	/**
	 * A member's read receipts ({mucroom, messageidlist}): each message of another is read by the user;
	 * its sender hears that someone read it, and that all have once every other member has.
	 */
	private static void read(Session s, Element message) {
		JSONObject body = JSON.parseObject(message.childText("body"));
		List<String[]> told = new ArrayList<String[]>();
		synchronized (s.xmpp.state) {
			State.Room r = s.xmpp.state.rooms.get(body.getString("mucroom"));
			JSONArray ids = body.getJSONArray("messageidlist");
			for (State.Stored m : r == null ? Collections.<State.Stored>emptyList() : r.messages) {
				if (ids.contains(m.id) && !m.from.equals(s.user) && r.readBy.get(m.id).add(s.user)) {
					boolean all = r.readBy.get(m.id).containsAll(others(r, m.from));
					told.add(new String[] { m.from, m.id, all ? "muc_all_read_receipts" : "muc_someone_read_receipts", r.name });
				}
			}
		}
		for (String[] t : told) {
			send(s.xmpp, t[0], "<message from='mucmessagestatus." + ServerStandIn.SERVICE + "' to='" + XmppServer.bareJid(t[0])
					+ "'><body>" + Element.esc(AppServer.json("mucroom", t[3], "messageid", new AppServer.Raw("[\"" + t[1] + "\"]")))
					+ "</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'><property><name>"
					+ "message.prop.ctrl.msgtype</name><value type='string'>" + t[2] + "</value></property></properties></message>");
		}
	}

	private static List<String> others(State.Room r, String user) {
		List<String> list = new ArrayList<String>(r.members.keySet());
		list.remove(user);
		return list;
	}

	/** {mucroom, messageid, messagetype}: each other member of the room and whether it read the message. */
	private static String readBy(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		JSONArray statuses = new JSONArray();
		synchronized (s.xmpp.state) {
			State.Room r = room(s, req.getString("mucroom"));
			for (State.Stored m : r.messages) {
				if (m.id.equals(req.getString("messageid"))) {
					for (String member : others(r, m.from)) {
						boolean read = r.readBy.get(m.id).contains(member);
						JSONObject status = new JSONObject();
						status.put("username", member);
						status.put("status", read ? "read" : "unread");
						statuses.add(status);
					}
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("return_code", 0);
		result.put("description", "ok");
		result.put("mucmemstatus", statuses);
		return AppIqs.result(child, result.toJSONString());
	}
}
