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
import java.util.Base64;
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
		xmpp.handle("mucroom", NS + "mucroom#updatenew", MucIqs::update);
		xmpp.handle("mucroom", NS + "mucroom#nickname", MucIqs::alias);
		xmpp.handle("invitemember", NS + "mucroom#invitemember", MucIqs::inviteMembers);
		xmpp.handle("kickmember", NS + "mucroom#kickmember", MucIqs::kick);
		xmpp.handle("mucroom", NS + "mucroomownerchange", MucIqs::transfer);
		xmpp.handle("quit", NS + "mucroom#quit", MucIqs::quit);
		xmpp.handle("roomdestroy", NS + "mucroom#roomdestroy", MucIqs::destroy);
		xmpp.handle("mucroom", NS + "mucroom#akeyid", MucIqs::akeyid);
		xmpp.handle("mucroom", NS + "mucroom#akeyidsearchswitch", MucIqs::akeyidSearch);
		xmpp.handle("publicmuc", NS + "publicmuc", MucIqs::publicRooms);
		xmpp.handle("mucroombasic", NS + "mucroombasic", MucIqs::search);
		xmpp.handle("mucroom", NS + "mucroom#sub", MucIqs::ask);
		xmpp.handle("mucroom", NS + "mucroom#request_new", MucIqs::requests);
		xmpp.handle("mucroom", NS + "mucroom#reply", MucIqs::reply);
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
				+ "'><invite from='" + XmppServer.bareJid(s.user) + "'><reason>" + Element.esc(reason) + "</reason></invite></x>"
				+ props("message.prop.timestamp", String.valueOf(System.currentTimeMillis())) + "</message>");
	}

	/** Smack's properties element of these names and string values. */
	static String props(String... kv) {
		StringBuilder sb = new StringBuilder("<properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append("<property><name>").append(kv[i]).append("</name><value type='string'>").append(Element.esc(kv[i + 1]))
					.append("</value></property>");
		}
		return sb.append("</properties>").toString();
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
					+ "</body>" + props("message.prop.ctrl.msgtype", t[2]) + "</message>");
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

	/** The room's version grows and each member's list changes with it (the users gone too). */
	private static void change(State state, State.Room r, String... gone) {
		r.version++;
		for (String m : r.members.keySet()) {
			touch(state, m, r.name);
		}
		for (String m : gone) {
			touch(state, m, r.name);
		}
	}

	private static long listVersion(State state, String user) {
		return state.accounts.get(user).mucVersion;
	}

	/** The room's owner, else forbidden. */
	private static State.Room owned(Session s, String name) throws XmppServer.StanzaError {
		State.Room r = room(s, name);
		if (!r.owner.equals(s.user)) {
			throw new XmppServer.StanzaError("auth", "forbidden", 403);
		}
		return r;
	}

	/**
	 * A muc#user presence from the room for the member (unavailable: gone with the reason) to each of
	 * the users: the member's JID, the actor's full JID, the room's and the recipient's list versions.
	 */
	private static void memberPresence(Session s, State.Room r, String member, String reason, List<String> to) {
		for (String m : to) {
			String xml;
			synchronized (s.xmpp.state) {
				xml = "<presence from='" + jid(r.name) + "/" + member + "' to='" + XmppServer.bareJid(m) + "'"
						+ (reason == null ? "" : " type='unavailable'") + "><x xmlns='" + MUC_USER + "'><item affiliation='"
						+ (reason == null ? "member' role='moderator'" : "none' role='none'") + " jid='" + XmppServer.bareJid(member)
						+ "' versioncode='" + r.version + "' mucroomlistversioncode='" + listVersion(s.xmpp.state, m) + "'><actor jid='"
						+ Element.esc(s.jid()) + "'/>" + (reason == null ? "" : "<reason>" + reason + "</reason>") + "</item></x></presence>";
			}
			send(s.xmpp, m, xml);
		}
	}

	/** The room's change (muc#roomupdate) from the user to each member: the room's JSON and the update in protoinfo. */
	private static void roomUpdate(Session s, State.Room r, Akeychat.MucRoomUpdatePresenceMessage.Builder update, List<String> to) {
		for (String m : to) {
			JSONObject room = new JSONObject();
			synchronized (s.xmpp.state) {
				JSONObject description = new JSONObject();
				description.put("news", r.news);
				description.put("security", r.security ? "security_group" : "plain_group");
				description.put("public_group", String.valueOf(r.isPublic));
				room.put("name", r.name);
				room.put("subject", r.subject);
				room.put("description", description.toJSONString());
				update.setVersioncode(r.version).setListversioncode(listVersion(s.xmpp.state, m)).setResource(s.resource);
				room.put("protoinfo", Base64.getEncoder().encodeToString(update.build().toByteArray()));
			}
			send(s.xmpp, m, "<message from='" + jid(r.name) + "/" + s.user + "' to='" + XmppServer.bareJid(m) + "'><x xmlns='"
					+ "http://jabber.org/protocol/muc#roomupdate'><roominfo>" + Element.esc(room.toJSONString()) + "</roominfo></x></message>");
		}
	}

	/**
	 * The owner sets the room's properties (subject, news, public, the AkeyID as akeyid keeps it, …): the new
	 * versions; the members are told.
	 */
	private static String update(Session s, Element iq, Element child) throws Exception {
		Akeychat.MucRoomSetPropertiesRequest req = Akeychat.MucRoomSetPropertiesRequest.parseFrom(AppIqs.req(child));
		State.Room r;
		List<String> members;
		long listVersion;
		synchronized (s.xmpp.state) {
			r = owned(s, req.getMucroommname());
			if (req.hasAkeyid()) {
				keepAkeyid(s.xmpp.state, r, req.getAkeyid());
			}
			r.subject = req.hasSubject() ? req.getSubject() : r.subject;
			r.news = req.hasNews() ? req.getNews() : r.news;
			r.isPublic = req.hasIsPublic() ? req.getIsPublic() : r.isPublic;
			r.akeyidSearch = req.hasAkeyidsearch() ? req.getAkeyidsearch() : r.akeyidSearch;
			change(s.xmpp.state, r);
			members = others(r, s.user);
			listVersion = listVersion(s.xmpp.state, s.user);
		}
		roomUpdate(s, r, Akeychat.MucRoomUpdatePresenceMessage.newBuilder().setUpdateFields(req), members);
		return AppIqs.result(child, Akeychat.MucRoomSetPropertiesResponse.newBuilder().setResult(ok()).setVersioncode(r.version)
				.setListversioncode(listVersion).build());
	}

	static Akeychat.OpBaseResult ok() {
		return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("ok").build();
	}

	/** {mucroom, nickname}: the member's alias in the room; the others are told (muc#memberinfoupdate). */
	private static String alias(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		State.Room r;
		List<String> members;
		long version, listVersion;
		synchronized (s.xmpp.state) {
			r = room(s, req.getString("mucroom"));
			r.members.put(s.user, req.getString("nickname"));
			change(s.xmpp.state, r);
			members = others(r, null);
			version = r.version;
			listVersion = listVersion(s.xmpp.state, s.user);
		}
		for (String m : members) {
			String protoinfo;
			synchronized (s.xmpp.state) {
				protoinfo = Base64.getEncoder().encodeToString(Akeychat.MucRoomUpdatePresenceMessage.newBuilder().setVersioncode(version)
						.setListversioncode(listVersion(s.xmpp.state, m)).setResource(s.resource).setUsername(s.user)
						.setNickname(req.getString("nickname")).build().toByteArray());
			}
			if (!m.equals(s.user)) {
				send(s.xmpp, m, "<message from='" + jid(r.name) + "/" + s.user + "' to='" + XmppServer.bareJid(m) + "'><x xmlns='"
						+ "http://jabber.org/protocol/muc#memberinfoupdate'><memberinfoupdate>" + Element.esc(AppServer.json("protoinfo",
								protoinfo)) + "</memberinfoupdate></x></message>");
			}
		}
		return answer(child, "success", version, listVersion);
	}

	/** {name, members}: the owner's contacts join the room, are invited, and the members hear of each. */
	private static String inviteMembers(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		List<String> added = new ArrayList<String>();
		List<String> members;
		State.Room r;
		synchronized (s.xmpp.state) {
			r = room(s, req.getString("name"));
			members = others(r, s.user);
			for (Object m : req.getJSONArray("members")) {
				String name = name((String) m);
				if (s.xmpp.state.accounts.containsKey(name) && !r.members.containsKey(name)) {
					r.members.put(name, "");
					added.add(name);
				}
			}
			change(s.xmpp.state, r);
			for (String m : added) {
				r.joined.put(m, listVersion(s.xmpp.state, m));
			}
		}
		for (String m : added) {
			invite(s, r.name, m, "");
			memberPresence(s, r, m, null, members);
		}
		synchronized (s.xmpp.state) {
			return answer(child, "success", r.version, listVersion(s.xmpp.state, s.user));
		}
	}

	/** {name, membersToRemove}: the owner removes members; every member and those removed hear of it. */
	private static String kick(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		List<String> gone = new ArrayList<String>();
		List<String> told;
		State.Room r;
		synchronized (s.xmpp.state) {
			r = owned(s, req.getString("name"));
			told = others(r, null);
			for (Object m : req.getJSONArray("membersToRemove")) {
				String name = name((String) m);
				if (!name.equals(r.owner) && r.members.remove(name) != null) {
					gone.add(name);
				}
			}
			change(s.xmpp.state, r, gone.toArray(new String[0]));
		}
		for (String m : gone) {
			memberPresence(s, r, m, "kick", told);
		}
		synchronized (s.xmpp.state) {
			return answer(child, "success", r.version, listVersion(s.xmpp.state, s.user));
		}
	}

	/** {mucroom, owner}: the owner hands the room to another member; the members are told. */
	private static String transfer(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		State.Room r;
		List<String> members;
		synchronized (s.xmpp.state) {
			r = owned(s, req.getString("mucroom"));
			String owner = name(req.getString("owner"));
			if (!r.members.containsKey(owner)) {
				throw new XmppServer.StanzaError("modify", "not-acceptable", 406);
			}
			r.owner = owner;
			change(s.xmpp.state, r);
			members = others(r, s.user);
		}
		roomUpdate(s, r, Akeychat.MucRoomUpdatePresenceMessage.newBuilder().setOwner(r.owner), members);
		return AppIqs.result(child, "success");
	}

	/** {name}: a member other than the owner leaves; the others and the user's other devices hear of it. */
	private static String quit(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		State.Room r;
		List<String> told;
		synchronized (s.xmpp.state) {
			r = room(s, req(child).getString("name"));
			if (r.owner.equals(s.user)) {
				throw new XmppServer.StanzaError("modify", "not-acceptable", 406);
			}
			told = others(r, null);
			r.members.remove(s.user);
			change(s.xmpp.state, r, s.user);
		}
		memberPresence(s, r, s.user, "quit", told);
		synchronized (s.xmpp.state) {
			return "<quit xmlns='" + child.ns + "'><result>success</result><mucroomlistversioncode>"
					+ listVersion(s.xmpp.state, s.user) + "</mucroomlistversioncode></quit>";
		}
	}

	/** {name}: the owner dissolves the room; every member hears of it (muc#user, reason destory). */
	private static String destroy(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		State.Room r;
		List<String> told;
		synchronized (s.xmpp.state) {
			r = owned(s, req(child).getString("name"));
			told = others(r, null);
			s.xmpp.state.rooms.remove(r.name);
			String[] all = told.toArray(new String[0]);
			r.members.clear();
			change(s.xmpp.state, r, all);
		}
		for (String m : told) {
			String xml;
			synchronized (s.xmpp.state) {
				xml = "<message from='" + jid(r.name) + "' to='" + XmppServer.bareJid(m) + "'><x xmlns='" + MUC_USER
						+ "'><item affiliation='none' role='none' mucroomlistversioncode='" + listVersion(s.xmpp.state, m) + "'><actor jid='"
						+ Element.esc(s.jid()) + "'/><reason>" + Element.esc(AppServer.json("reason", "destory", "subject", r.subject))
						+ "</reason></item></x></message>";
			}
			send(s.xmpp, m, xml);
		}
		synchronized (s.xmpp.state) {
			return answer(child, "success", r.version, listVersion(s.xmpp.state, s.user));
		}
	}

	/** {mucroomname, akeyid}: the room's AkeyID, once, unless another room or account has it. */
	private static String akeyid(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		synchronized (s.xmpp.state) {
			State.Room r = owned(s, req.getString("mucroomname"));
			keepAkeyid(s.xmpp.state, r, req.getString("akeyid"));
			change(s.xmpp.state, r);
		}
		return AppIqs.result(child, "success");
	}

	/** The room's AkeyID, found by it; one that a room or account has is refused (400, "is exist", as the app reads it). */
	private static void keepAkeyid(State state, State.Room r, String id) throws XmppServer.StanzaError {
		for (State.Room other : state.rooms.values()) {
			if (other.akeyid.equalsIgnoreCase(id)) {
				throw new XmppServer.StanzaError("cancel", "conflict", 400, "akeyid is exist");
			}
		}
		for (State.Account a : state.accounts.values()) {
			if (a.pub.getAkeyid().equalsIgnoreCase(id)) {
				throw new XmppServer.StanzaError("cancel", "conflict", 400, "akeyid is exist");
			}
		}
		r.akeyid = id;
		r.akeyidSearch = true;
	}

	/** {mucroomname, akeyidsearchswitch}: whether the room is found by its AkeyID. */
	private static String akeyidSearch(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		synchronized (s.xmpp.state) {
			State.Room r = owned(s, req.getString("mucroomname"));
			r.akeyidSearch = req.getBooleanValue("akeyidsearchswitch");
			change(s.xmpp.state, r);
		}
		return AppIqs.result(child, "success");
	}

	/** The room as a search finds it: its info, its owner, whether the user is a member. */
	private static Akeychat.MucroomBasicSearchInfo found(State state, State.Room r, String user) {
		return Akeychat.MucroomBasicSearchInfo.newBuilder().setMucroom(info(r).toBuilder().setMemberCount(r.members.size()))
				.setOwner(stranger(state.accounts.get(r.owner))).setIsMember(r.members.containsKey(user)).build();
	}

	/** The public rooms whose subject or AkeyID holds the filter, in pages (index from 1). */
	private static String publicRooms(Session s, Element iq, Element child) throws Exception {
		Akeychat.PublicMucGetRequest req = Akeychat.PublicMucGetRequest.parseFrom(AppIqs.req(child));
		List<Akeychat.MucroomBasicSearchInfo> found = new ArrayList<Akeychat.MucroomBasicSearchInfo>();
		synchronized (s.xmpp.state) {
			for (State.Room r : s.xmpp.state.rooms.values()) {
				if (r.isPublic && (r.subject.contains(req.getFilter()) || r.akeyid.equalsIgnoreCase(req.getFilter()))) {
					found.add(found(s.xmpp.state, r, s.user));
				}
			}
		}
		int from = Math.min(Math.max(req.getIndex() - 1, 0), found.size());
		return AppIqs.result(child, Akeychat.PublicMucGetResponse.newBuilder().setResult(ok()).setTotalCount(found.size())
				.addAllPublicMucList(found.subList(from, Math.min(from + Math.max(req.getLen(), 0), found.size()))).build());
	}

	/** The room of that AkeyID (when its search switch is on) or simple name. */
	private static String search(Session s, Element iq, Element child) throws Exception {
		String filter = Akeychat.MucroomBasicGetRequest.parseFrom(AppIqs.req(child)).getFilter();
		Akeychat.MucroomBasicGetResponse.Builder resp = Akeychat.MucroomBasicGetResponse.newBuilder().setResult(ok());
		synchronized (s.xmpp.state) {
			for (State.Room r : s.xmpp.state.rooms.values()) {
				if ((r.akeyidSearch && r.akeyid.equalsIgnoreCase(filter)) || r.name.equals(filter)) {
					resp.addMucrooms(found(s.xmpp.state, r, s.user));
				}
			}
		}
		return AppIqs.result(child, resp.build());
	}

	/** The request's JSON as request_new and the owner's notice carry it. */
	private static JSONObject request(State.Room r, String requester, String reason, String direction) {
		JSONObject o = new JSONObject();
		o.put("mucroomname", r.name);
		o.put("requester", requester);
		o.put("reason", reason);
		o.put("direction", direction);
		JSONObject description = new JSONObject();
		description.put("news", r.news);
		description.put("security", String.valueOf(r.security));
		description.put("avatarUrl", "");
		o.put("description", description.toJSONString());
		o.put("subject", r.subject);
		o.put("akeyid", r.akeyid);
		return o;
	}

	/** {mucroomname, reason}: a user not in the room asks to join; the owner is told (mucroom_request). */
	private static String ask(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = req(child);
		String body;
		String owner;
		synchronized (s.xmpp.state) {
			State.Room r = s.xmpp.state.rooms.get(req.getString("mucroomname"));
			if (r == null || r.members.containsKey(s.user)) {
				throw new XmppServer.StanzaError("cancel", "not-acceptable", 406);
			}
			r.requests.put(s.user, req.getString("reason"));
			body = request(r, s.user, req.getString("reason"), "from").toJSONString();
			owner = r.owner;
		}
		send(s.xmpp, owner, "<message from='" + ServerStandIn.SERVICE + "' to='" + XmppServer.bareJid(owner) + "'><body>"
				+ Element.esc(body) + "</body>" + props("message.prop.ctrl.msgtype", "mucroom_request", "message.prop.timestamp",
						String.valueOf(System.currentTimeMillis())) + "</message>");
		return AppIqs.result(child, "success");
	}

	/** The requests waiting: to the rooms the user owns (from), and the user's own (to). */
	private static String requests(Session s, Element iq, Element child) {
		JSONArray list = new JSONArray();
		synchronized (s.xmpp.state) {
			for (State.Room r : s.xmpp.state.rooms.values()) {
				for (Map.Entry<String, String> e : r.requests.entrySet()) {
					if (r.owner.equals(s.user)) {
						list.add(request(r, e.getKey(), e.getValue(), "from"));
					} else if (e.getKey().equals(s.user)) {
						list.add(request(r, e.getKey(), e.getValue(), "to"));
					}
				}
			}
		}
		return AppIqs.result(child, list.toJSONString());
	}

	/**
	 * [{mucroomname, requester, reply}]: the owner answers requests; one allowed joins the room, is
	 * invited, and the members hear of it. An unknown request is refused.
	 */
	private static String reply(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONArray req = JSON.parseArray(child.childText("req"));
		JSONArray versions = new JSONArray();
		List<Object[]> joined = new ArrayList<Object[]>();
		synchronized (s.xmpp.state) {
			for (int i = 0; i < req.size(); i++) {
				JSONObject o = req.getJSONObject(i);
				State.Room r = owned(s, o.getString("mucroomname"));
				String requester = o.getString("requester");
				if (r.requests.remove(requester) == null) {
					throw new XmppServer.StanzaError("modify", "bad-request", 400);
				}
				if ("allow".equals(o.getString("reply"))) {
					List<String> members = others(r, s.user);
					r.members.put(requester, "");
					change(s.xmpp.state, r);
					r.joined.put(requester, listVersion(s.xmpp.state, requester));
					joined.add(new Object[] { r, requester, members });
				}
				JSONObject v = new JSONObject();
				v.put("roomname", r.name);
				v.put("versioncode", r.version);
				versions.add(v);
			}
		}
		for (Object[] j : joined) {
			State.Room r = (State.Room) j[0];
			invite(s, r.name, (String) j[1], "");
			@SuppressWarnings("unchecked")
			List<String> members = (List<String>) j[2];
			memberPresence(s, r, (String) j[1], null, members);
		}
		synchronized (s.xmpp.state) {
			return "<mucroom xmlns='" + child.ns + "'><result>success</result><versioncodelist>" + Element.esc(versions.toJSONString())
					+ "</versioncodelist><mucroomlistversioncode>" + listVersion(s.xmpp.state, s.user) + "</mucroomlistversioncode></mucroom>";
		}
	}
}
