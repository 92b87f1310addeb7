/*
 * Server stand-in: the app's own IQs of log-in and sync (namespaces http://akey.im/protocol/xmpp/iq/…).
 * A request's payload is the text of its req child, Base64 of an Akeychat protobuf message (JSON for a
 * few); the answer is the same element with a result child, computed from the account's state.
 */
package server;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageLite;

class AppIqs {
	static final String NS = "http://akey.im/protocol/xmpp/iq/";

	static void register(XmppServer xmpp) {
		xmpp.handle("allinfosync", NS + "allinfosync", AppIqs::allSync);
		xmpp.handle("allinfocheck", NS + "allinfocheck", AppIqs::allInfoCheck);
		xmpp.handle("multiusersearch", NS + "multiusersearch", AppIqs::multiUserSearch);
		xmpp.handle("userpublicinfo", NS + "userpublicinfo", AppIqs::setPublicInfo);
		xmpp.handle("userproperties", NS + "userpropertiesset", AppIqs::setProperties);
		xmpp.handle("xiaomipush", NS + "xiaomipush", AppIqs::register);
		xmpp.handle("assurance", NS + "assurance", AppIqs::register);
	}

	/** The Base64 payload of the request's req child (empty for none). */
	static byte[] req(Element child) {
		String text = child.childText("req");
		return Base64.getMimeDecoder().decode(text == null ? "" : text);
	}

	/** The answer element: the request's element and namespace around result. */
	static String result(Element child, String result) {
		return "<" + child.name + " xmlns='" + child.ns + "'><result>" + Element.esc(result) + "</result></" + child.name + ">";
	}

	/** The answer of a setting that the app reads as text nodes: success, then the settings' new version. */
	static String success(Element child, long version) {
		return "<" + child.name + " xmlns='" + child.ns + "'><result>success</result><versioncode>" + version
				+ "</versioncode></" + child.name + ">";
	}

	static String result(Element child, MessageLite message) {
		return result(child, Base64.getEncoder().encodeToString(message.toByteArray()));
	}

	static State.Account account(Session s) {
		return s.xmpp.state.accounts.get(s.user);
	}

	/** Each section whose version the client has is older than the server's comes whole; else its version. */
	private static String allSync(Session s, Element iq, Element child) throws Exception {
		Akeychat.AllSyncRequest req = Akeychat.AllSyncRequest.parseFrom(req(child));
		Akeychat.AllSyncResponse.Builder resp = Akeychat.AllSyncResponse.newBuilder();
		synchronized (s.xmpp.state) {
			State.Account a = account(s);
			long pub = a.pub.getVersioncode();
			resp.setUserPublicSyncResponse(req.getMyPublicSync().getVersioncode() < pub ? a.pub.build()
					: Akeychat.UserPublicSyncResponse.newBuilder().setUsername(a.name).setVersioncode(pub).build());
			long priv = a.priv.getVersioncode();
			resp.setUserPrivateSyncResponse(req.getMyPrivateSync().getVersioncode() < priv ? a.priv.build()
					: Akeychat.UserPrivateSyncResponse.newBuilder().setUsername(a.name).setVersioncode(priv).build());
			Akeychat.AkeyXiaomiSyncResponse assistant = s.xmpp.state.assistant;
			resp.setAkeyXiaomiSyncResponse(req.getAkeyXiaomiSync().getVersioncode() < assistant.getVersioncode() ? assistant
					: Akeychat.AkeyXiaomiSyncResponse.newBuilder().setVersioncode(assistant.getVersioncode()).build());
			resp.setFriendsSyncResponse(friends(s.xmpp.state, a, req.getFriendsSyncRequest().getVersioncode()));
			resp.setMucRoomSyncResponse(MucIqs.sync(s.xmpp.state, a, req.getMucroomsSyncRequest().getVersioncode()));
		}
		return result(child, resp.build());
	}

	/** The friends (roster entries of subscription both) when the client's version is older. */
	private static Akeychat.FriendsSyncResponse friends(State state, State.Account a, long clientVersion) {
		Akeychat.FriendsSyncResponse.Builder b = Akeychat.FriendsSyncResponse.newBuilder().setVersioncode(a.friendsVersion);
		if (clientVersion < a.friendsVersion) {
			for (Map.Entry<String, String> e : a.roster.entrySet()) {
				State.Account friend = state.accounts.get(e.getKey());
				if (e.getValue().equals("both") && friend != null) {
					b.addAddFriends(friend.pub);
				}
			}
		}
		return b.build();
	}

	/** The MD5 of the Base64 text of each section asked for, as the client computes its own. */
	private static String allInfoCheck(Session s, Element iq, Element child) throws Exception {
		Akeychat.AllInfoCheckRequest req = Akeychat.AllInfoCheckRequest.parseFrom(req(child));
		Akeychat.AllInfoCheckResponse.Builder resp = Akeychat.AllInfoCheckResponse.newBuilder();
		synchronized (s.xmpp.state) {
			State.Account a = account(s);
			if (req.getPublicInfo()) {
				resp.setPublicInfoMessageMd5(md5(a.pub.build()));
			}
			if (req.getPrivateInfo()) {
				resp.setPrivateInfoMessageMd5(md5(a.priv.build()));
			}
			if (req.getAkeyXiaomiInfo()) {
				resp.setAkeyXiaomiInfoMessageMd5(md5(s.xmpp.state.assistant));
			}
			if (req.getFriends()) {
				resp.setFriendsMessageMd5(md5(friends(s.xmpp.state, a, 0)));
			}
			if (req.getMucrooms()) {
				resp.setMucroomsMessageMd5(md5(MucIqs.list(s.xmpp.state, a)));
			}
		}
		return result(child, resp.build());
	}

	static String md5(MessageLite message) throws Exception {
		StringBuilder sb = new StringBuilder();
		byte[] text = Base64.getEncoder().encodeToString(message.toByteArray()).getBytes("UTF-8");
		for (byte b : MessageDigest.getInstance("MD5").digest(text)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** {"names":[…]} → a JSON array of those that have an account: name, nick, friend (yes/no). */
	private static String multiUserSearch(Session s, Element iq, Element child) {
		StringBuilder sb = new StringBuilder("[");
		String names = child.childText("req");
		synchronized (s.xmpp.state) {
			State.Account me = account(s);
			for (String name : names == null ? new String[0] : names.replaceAll(".*\\[|\\].*|\"", "").split(",")) {
				State.Account a = s.xmpp.state.accounts.get(name.trim());
				if (a != null) {
					sb.append(sb.length() > 1 ? "," : "").append(AppServer.json("name", a.name, "nick", a.pub.getNickname(),
							"friend", "both".equals(me.roster.get(a.name)) ? "yes" : "no"));
				}
			}
		}
		return result(child, sb.append(']').toString());
	}

	/**
	 * The fields the request sets go into the public profile, whose version grows; an AkeyID that
	 * another account has (in any case) is refused with code 400.
	 */
	private static String setPublicInfo(Session s, Element iq, Element child) throws Exception {
		Akeychat.UserPublicSetRequest req = Akeychat.UserPublicSetRequest.parseFrom(req(child));
		long version;
		synchronized (s.xmpp.state) {
			for (State.Account a : s.xmpp.state.accounts.values()) {
				if (req.hasAkeyid() && !a.name.equals(s.user) && a.pub.getAkeyid().equalsIgnoreCase(req.getAkeyid())) {
					throw new XmppServer.StanzaError("cancel", "conflict", 400);
				}
			}
			Akeychat.UserPublicSyncResponse.Builder pub = account(s).pub;
			for (Map.Entry<Descriptors.FieldDescriptor, Object> f : req.getAllFields().entrySet()) {
				pub.setField(pub.getDescriptorForType().findFieldByName(f.getKey().getName()), f.getValue());
			}
			version = pub.getVersioncode() + 1;
			pub.setVersioncode(version);
		}
		return result(child, Akeychat.UserPublicSetResponse.newBuilder().setVersioncode(version)
				.setResult(Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("ok")).build());
	}

	/** The switches that userpropertiesset sets ("on"/"off"), and their fields in the private settings. */
	private static final Map<String, String> SWITCHES = Map.of("sendDestroyReceipts", "send_destroy_receipts",
			"sendRecvReadReceipts", "send_recv_read_receipts", "showReceiptsLabel", "show_receipts_label",
			"securityModeAutoClose", "security_mode_auto_close", "autoScanABKey", "auto_scan_ABKey",
			"secModeSwitchHidden", "sec_mode_switch_hidden", "publicSwitch", "public_switch");

	/** The app lock's names in appLock. */
	private static final Map<String, Akeychat.AppLockType> LOCKS = Map.of("ABKey", Akeychat.AppLockType.ABKEY_LOCK,
			"pattern", Akeychat.AppLockType.PATTERN_LOCK, "close", Akeychat.AppLockType.CLOSE_LOCK);

	/**
	 * {"autoScanABKey":"on",…} (JSON in req): the switches in the account's private settings, and the
	 * app lock (appLock, with its pattern in appLockPattern), whose versioncode grows; the answer's text
	 * are success and that version. Another property is not implemented here.
	 */
	private static String setProperties(Session s, Element iq, Element child) throws XmppServer.StanzaError {
		JSONObject req = JSON.parseObject(child.childText("req"));
		if (req == null || req.containsKey("appLock") && !LOCKS.containsKey(req.getString("appLock"))
				|| !SWITCHES.keySet().containsAll(req.keySet()) && !Set.of("appLock", "appLockPattern").containsAll(req.keySet())) {
			throw new XmppServer.StanzaError("cancel", "feature-not-implemented", 501);
		}
		long version;
		synchronized (s.xmpp.state) {
			Akeychat.UserPrivateSyncResponse.Builder priv = account(s).priv;
			for (String key : req.keySet()) {
				String value = req.getString(key);
				if (key.equals("appLock")) {
					priv.setAppLock(LOCKS.get(value));
				} else if (key.equals("appLockPattern") && (value == null || value.isEmpty())) {
					priv.clearAppLockPattern();
				} else if (key.equals("appLockPattern")) {
					priv.setAppLockPattern(value);
				} else {
					priv.setField(priv.getDescriptorForType().findFieldByName(SWITCHES.get(key)), "on".equals(value));
				}
			}
			version = priv.getVersioncode() + 1;
			priv.setVersioncode(version);
		}
		return success(child, version);
	}

	/**
	 * The session registers for (operation add) or leaves (remove) Xiaomi push or the delivery
	 * assurance: {"operation":"add",…}.
	 */
	private static String register(Session s, Element iq, Element child) {
		boolean add = String.valueOf(child.childText("req")).contains("\"operation\":\"add\"");
		if (child.name.equals("xiaomipush")) {
			s.push = add;
		} else {
			s.assured = add;
		}
		return "";
	}
}
