/*
 * Server stand-in: profiles, search and contacts. The app's IQs of user search (userbasic, user#search),
 * the public directory (publicuser), the private settings that IQs set one by one (search switches,
 * remarks, push switches), and the subscription presences between two accounts: a request (subscribe,
 * kept until answered and given again at the addressee's next log-in), its acceptance (subscribed),
 * after which both rosters change and both sides get the newsubscribe extension
 * (http://jabber.org/protocol/newsubscribe) with the Base64 of a SubscribedMessage, and the end of a
 * friendship (a roster item removed), which the other side gets in the same way; and a user's new
 * profile, told to the contacts by the presence property that the app reads.
 */
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

class ContactIqs {
	private static final String NS = AppIqs.NS;
	private static final String SUBSCRIBE_NS = "http://jabber.org/protocol/newsubscribe";

	static void register(XmppServer xmpp) {
		xmpp.handle("userbasic", NS + "userbasic", ContactIqs::userBasic);
		xmpp.handle("user", NS + "user#search", ContactIqs::search);
		xmpp.handle("publicuser", NS + "publicuser", ContactIqs::publicUsers);
		xmpp.handle("user", NS + "user#setsearchswitch", ContactIqs::setSearchSwitch);
		xmpp.handle("pushsoundswitch", NS + "userprop#setpushsoundswitch", ContactIqs::setPushSound);
		xmpp.handle("pushstatus", NS + "userprop#pushstatus", ContactIqs::setPushStatus);
		xmpp.handle("userexproperties", NS + "userexpropertiesset", ContactIqs::setExProperties);
	}

	/**
	 * The accounts that a key finds: its user name, the phone number of one who lets the phone be
	 * searched, or the AkeyID (any case) of one who lets it be searched.
	 */
	private static List<State.Account> find(State state, String key) {
		List<State.Account> found = new ArrayList<State.Account>();
		for (State.Account a : state.accounts.values()) {
			Akeychat.UserPrivateSyncResponse.Builder p = a.priv;
			if (a.name.equals(key) || (a.name.equals("u" + key) && (!p.hasPhonesearch() || p.getPhonesearch()))
					|| (a.pub.getAkeyid().equalsIgnoreCase(key) && !key.isEmpty() && (!p.hasAkeyidsearch() || p.getAkeyidsearch()))) {
				found.add(a);
			}
		}
		return found;
	}

	/** The fields of the public profile that the builder's message has too. */
	private static <B extends Message.Builder> B profile(State.Account a, B b) {
		for (Map.Entry<Descriptors.FieldDescriptor, Object> f : a.pub.getAllFields().entrySet()) {
			Descriptors.FieldDescriptor to = b.getDescriptorForType().findFieldByName(f.getKey().getName());
			if (to != null && !to.getName().equals("username")) {
				b.setField(to, to.getType() == Descriptors.FieldDescriptor.Type.ENUM
						? to.getEnumType().findValueByNumber(((Descriptors.EnumValueDescriptor) f.getValue()).getNumber()) : f.getValue());
			}
		}
		return b;
	}

	/** The fields of the public profile that a stranger sees. */
	private static Akeychat.StrangerInfo stranger(State.Account a) {
		return profile(a, Akeychat.StrangerInfo.newBuilder()).setUsername(a.name).build();
	}

	private static boolean friends(State.Account me, String other) {
		return "both".equals(me.roster.get(other));
	}

	/** UserBasicGetRequest (filter): the accounts it finds, whether each is a friend, their AkeyID. */
	private static String userBasic(Session s, Element iq, Element child) throws Exception {
		String filter = Akeychat.UserBasicGetRequest.parseFrom(AppIqs.req(child)).getFilter();
		Akeychat.UserBasicGetResponse.Builder resp = Akeychat.UserBasicGetResponse.newBuilder()
				.setResult(Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("ok"));
		synchronized (s.xmpp.state) {
			for (State.Account a : find(s.xmpp.state, filter)) {
				resp.addUsers(Akeychat.UserBasicSearchInfo.newBuilder().setUser(stranger(a))
						.setIsFriend(friends(AppIqs.account(s), a.name)).setAkeyid(a.pub.getAkeyid()));
			}
		}
		return AppIqs.result(child, resp.build());
	}

	/** {"key":K}: a JSON array of the accounts it finds: name, akeyid, nick, friend (yes/no). */
	private static String search(Session s, Element iq, Element child) {
		StringBuilder sb = new StringBuilder("[");
		String key = JSON.parseObject(child.childText("req")).getString("key");
		synchronized (s.xmpp.state) {
			for (State.Account a : find(s.xmpp.state, key == null ? "" : key)) {
				sb.append(sb.length() > 1 ? "," : "").append(AppServer.json("name", a.name, "akeyid", a.pub.getAkeyid(),
						"nick", a.pub.getNickname(), "friend", friends(AppIqs.account(s), a.name) ? "yes" : "no"));
			}
		}
		return AppIqs.result(child, sb.append(']').toString());
	}

	/**
	 * PublicUserGetRequest (filter, index from 1, len): the other accounts whose public switch is on and
	 * whose nickname, phone number or AkeyID holds the filter, that page of them and their count.
	 */
	private static String publicUsers(Session s, Element iq, Element child) throws Exception {
		Akeychat.PublicUserGetRequest req = Akeychat.PublicUserGetRequest.parseFrom(AppIqs.req(child));
		List<Akeychat.StrangerInfo> all = new ArrayList<Akeychat.StrangerInfo>();
		synchronized (s.xmpp.state) {
			for (State.Account a : s.xmpp.state.accounts.values()) {
				String text = a.pub.getNickname() + " " + a.name.substring(1) + " " + a.pub.getAkeyid();
				if (a.priv.getPublicSwitch() && !a.name.equals(s.user) && text.contains(req.getFilter())) {
					all.add(stranger(a));
				}
			}
		}
		int from = Math.min(Math.max(req.getIndex(), 1) - 1, all.size());
		return AppIqs.result(child, Akeychat.PublicUserGetResponse.newBuilder().setTotalCount(all.size())
				.addAllPublicUserList(all.subList(from, Math.min(from + Math.max(req.getLen(), 0), all.size()))).build());
	}

	/** Sets one private setting from the request's JSON ("on"/"open" is true) and answers success. */
	private static String setSwitch(Session s, Element child, String key, String field) {
		JSONObject req = JSON.parseObject(child.childText("req"));
		long version;
		synchronized (s.xmpp.state) {
			Akeychat.UserPrivateSyncResponse.Builder priv = AppIqs.account(s).priv;
			priv.setField(priv.getDescriptorForType().findFieldByName(field), "on".equals(req.getString(key)));
			version = priv.getVersioncode() + 1;
			priv.setVersioncode(version);
		}
		return AppIqs.success(child, version);
	}

	/** {"phonesearch":"on"|"off"|"","akeyidsearch":…}: the one that is not empty. */
	private static String setSearchSwitch(Session s, Element iq, Element child) {
		String key = JSON.parseObject(child.childText("req")).getString("phonesearch").isEmpty() ? "akeyidsearch" : "phonesearch";
		return setSwitch(s, child, key, key);
	}

	private static String setPushSound(Session s, Element iq, Element child) {
		return setSwitch(s, child, "pushsoundswitch", "pushsoundswitch");
	}

	/** {"jid":J,"pushstatus":"open"|"close"}: the push switch of that contact or group. */
	private static String setPushStatus(Session s, Element iq, Element child) {
		JSONObject req = JSON.parseObject(child.childText("req"));
		long version;
		synchronized (s.xmpp.state) {
			Akeychat.UserPrivateSyncResponse.Builder priv = AppIqs.account(s).priv;
			Akeychat.UserPrivateWithProperties.Builder with = priv.getWithPropertiesBuilder();
			for (int i = with.getPushstatusCount() - 1; i >= 0; i--) {
				if (with.getPushstatus(i).getWithId().equals(req.getString("jid"))) {
					with.removePushstatus(i);
				}
			}
			with.addPushstatus(Akeychat.UserPrivateWithBoolean.newBuilder().setWithId(req.getString("jid"))
					.setValue("open".equals(req.getString("pushstatus"))));
			version = priv.getVersioncode() + 1;
			priv.setVersioncode(version);
		}
		return AppIqs.success(child, version);
	}

	/**
	 * {"name":N,"alias":A} (a contact's remark; empty removes it) or {"name":N,"focusList":L} (a
	 * group's): kept in the private settings' with_properties.
	 */
	private static String setExProperties(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = JSON.parseObject(child.childText("req"));
		String value = req.containsKey("alias") ? req.getString("alias") : req.getString("focusList");
		if (req.getString("name") == null || value == null) {
			throw new XmppServer.StanzaError("cancel", "feature-not-implemented", 501);
		}
		long version;
		synchronized (s.xmpp.state) {
			Akeychat.UserPrivateSyncResponse.Builder priv = AppIqs.account(s).priv;
			Akeychat.UserPrivateWithProperties.Builder with = priv.getWithPropertiesBuilder();
			boolean alias = req.containsKey("alias");
			List<Akeychat.UserPrivateWithString> list = new ArrayList<Akeychat.UserPrivateWithString>(
					alias ? with.getAliasList() : with.getFocusListList());
			list.removeIf(w -> w.getWithId().equals(req.getString("name")));
			if (!value.isEmpty()) {
				list.add(Akeychat.UserPrivateWithString.newBuilder().setWithId(req.getString("name")).setValue(value).build());
			}
			if (alias) {
				with.clearAlias().addAllAlias(list);
			} else {
				with.clearFocusList().addAllFocusList(list);
			}
			version = priv.getVersioncode() + 1;
			priv.setVersioncode(version);
		}
		return AppIqs.success(child, version);
	}

	// ------------------------------------------------------------------ subscriptions

	/** A presence to send once the state is unlocked: the addressee's bare JID and the XML. */
	private static void add(List<String[]> out, String user, String xml) {
		out.add(new String[] { XmppServer.bareJid(user), xml });
	}

	/**
	 * A subscription presence (subscribe, subscribed) to another account: both rosters
	 * change and the addressee hears of it. The first available presence of a session also gets the
	 * requests that wait for its user. Returns whether the presence was one of these.
	 */
	static boolean presence(Session s, Element p) {
		String type = p.attr("type");
		List<String[]> out = new ArrayList<String[]>();
		State state = s.xmpp.state;
		synchronized (state) {
			if (p.attr("to") == null && s.presence == null && !"unavailable".equals(type)) {
				for (State.Account a : state.accounts.values()) {
					if (a.asks.containsKey(s.user)) {
						add(out, s.user, ask(a.name, a.asks.get(s.user)));
					}
				}
			}
			State.Account me = state.accounts.get(s.user);
			if (p.attr("to") == null && String.valueOf(p.childText("status")).startsWith("update.")) {
				update(s, me, p.childText("status"), out);
				send(s, out);
				return true;
			}
			State.Account other = state.accounts.get(XmppServer.user(p.attr("to")));
			if (other == null || other == me || !("subscribe".equals(type) || "subscribed".equals(type))) {
				send(s, out);
				return false;
			}
			if (type.equals("subscribe")) {
				me.roster.putIfAbsent(other.name, "none");
				me.asks.put(other.name, p.childText("status") == null ? "" : p.childText("status"));
				if (sees(other, me.name)) {
					approve(s, other, me, out);
				} else {
					add(out, other.name, ask(me.name, me.asks.get(other.name)));
				}
			} else if (type.equals("subscribed") && other.asks.containsKey(me.name)) {
				approve(s, me, other, out);
			}
		}
		send(s, out);
		return true;
	}

	/**
	 * The user took the contact off the roster: the contact's subscriptions with the user end too,
	 * and the contact, when a subscription ended, gets the newsubscribe notice of it.
	 */
	static void removed(Session s, State.Account me, String contact) {
		List<String[]> out = new ArrayList<String[]>();
		State state = s.xmpp.state;
		State.Account other = state.accounts.get(contact);
		me.asks.remove(contact);
		if (other != null && (set(state, other, me.name, "from", false, out) | set(state, other, me.name, "to", false, out))) {
			add(out, other.name, notice("unsubscribe", me.name, Akeychat.SubscribeType.UnSubscribed, me, other, other));
		}
		send(s, out);
	}

	/**
	 * The user's new profile (status update.info or update.akeyid) goes to the contacts that see the
	 * user and to the user's devices as the presence property presence.prop.update.info: the Base64 of a
	 * UserPublicPresenceMessage with the profile, its version and the addressee's friends version, which
	 * grows with a friend's profile.
	 */
	private static void update(Session s, State.Account me, String status, List<String[]> out) {
		for (State.Account a : s.xmpp.state.accounts.values()) {
			if (a == me || sees(me, a.name)) {
				a.friendsVersion += a == me ? 0 : 1;
				Akeychat.UserPublicPresenceMessage m = Akeychat.UserPublicPresenceMessage.newBuilder().setUsername(me.name)
						.setUserversioncode(me.pub.getVersioncode()).setFriendsversioncode(a.friendsVersion)
						.setUpdateFields(profile(me, Akeychat.UserPublicSetRequest.newBuilder())).build();
				add(out, a.name, "<presence from='" + Element.esc(s.jid()) + "'><status>" + Element.esc(status)
						+ "</status><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'><property><name>"
						+ "presence.prop.update.info</name><value type='string'>" + Base64.getEncoder().encodeToString(m.toByteArray())
						+ "</value></property></properties></presence>");
			}
		}
	}

	private static void send(Session s, List<String[]> out) {
		for (String[] o : out) {
			s.xmpp.deliver(o[0], o[1]);
		}
	}

	/** Whether the account's contact sees its presence (subscription from or both). */
	private static boolean sees(State.Account a, String contact) {
		String sub = a.roster.get(contact);
		return "from".equals(sub) || "both".equals(sub);
	}

	/**
	 * Gives (on) or takes away (off) one direction of the account's subscription with the contact:
	 * "to" (it sees the contact) or "from" (the contact sees it), and pushes the changed item. Returns
	 * whether the subscription changed.
	 */
	private static boolean set(State state, State.Account a, String contact, String direction, boolean on, List<String[]> out) {
		String sub = a.roster.get(contact);
		if (sub == null && !on) {
			return false;
		}
		boolean to = "to".equals(sub) || "both".equals(sub);
		boolean from = "from".equals(sub) || "both".equals(sub);
		if (direction.equals("to") ? to == on : from == on) {
			return false;
		}
		to = direction.equals("to") ? on : to;
		from = direction.equals("from") ? on : from;
		a.roster.put(contact, to && from ? "both" : to ? "to" : from ? "from" : "none");
		a.friendsVersion++;
		add(out, a.name, "<iq type='set' id='push" + System.nanoTime() + "'><query xmlns='jabber:iq:roster'>"
				+ CoreIqs.item(state, contact, a.roster.get(contact)) + "</query></iq>");
		return true;
	}

	/**
	 * The approver lets the requester see it: both rosters change, the requester gets the approval and
	 * the approver's presence; when neither saw the other before, both get the newsubscribe notice
	 * that they are friends now.
	 */
	private static void approve(Session s, State.Account approver, State.Account requester, List<String[]> out) {
		State state = s.xmpp.state;
		boolean strangers = !sees(approver, requester.name) && !sees(requester, approver.name);
		requester.asks.remove(approver.name);
		set(state, approver, requester.name, "from", true, out);
		set(state, requester, approver.name, "to", true, out);
		if (strangers) {
			add(out, requester.name, notice("subscribed", approver.name, Akeychat.SubscribeType.Subscribed, requester, approver, requester));
			add(out, approver.name, notice("subscribed", requester.name, Akeychat.SubscribeType.Subscribed, requester, approver, approver));
		} else {
			add(out, requester.name, "<presence type='subscribed' from='" + XmppServer.bareJid(approver.name) + "'/>");
		}
		for (Session online : s.xmpp.sessions(approver.name)) {
			if (online.presence != null && !"unavailable".equals(online.presence.attr("type"))) {
				add(out, requester.name, online.presence.toXml("jabber:client"));
			}
		}
	}

	/** A friend request as the addressee gets it: from the requester's bare JID, its message as status. */
	private static String ask(String from, String status) {
		return "<presence type='subscribe' from='" + XmppServer.bareJid(from) + "'>"
				+ (status.isEmpty() ? "" : "<status>" + Element.esc(status) + "</status>") + "</presence>";
	}

	/** A presence with the newsubscribe extension: subscriber, authorizer, their profiles, the addressee's friends version. */
	private static String notice(String type, String from, Akeychat.SubscribeType subscribe, State.Account subscriber,
			State.Account authorizer, State.Account to) {
		Akeychat.SubscribedMessage m = Akeychat.SubscribedMessage.newBuilder().setType(subscribe)
				.setSubscriber(subscriber.name).setAuthorizer(authorizer.name).setSubscriberUserinfo(subscriber.pub.build())
				.setAuthorizerUserinfo(authorizer.pub.build()).setFriendsVersioncode(to.friendsVersion).build();
		return "<presence type='" + type + "' from='" + XmppServer.bareJid(from) + "'><x xmlns='" + SUBSCRIBE_NS + "'>"
				+ Base64.getEncoder().encodeToString(m.toByteArray()) + "</x></presence>";
	}
}
