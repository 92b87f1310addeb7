/*
 * Server stand-in: all it knows, in memory: accounts (password, public and private profile, roster), the
 * SMS-code requests of sign-up and password reset, the app version offered for upgrade, the Bluetooth key's
 * firmware offered to its firmware check, the log
 * collection reports, the single chats with their messages, the stanzas kept for users offline and the
 * uploaded files, the group chats (rooms). Callers lock the State object itself around reads and changes.
 */
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.asim.protobuf.Akeychat;

class State {
	/** An account, by its user name (u + cellphone). */
	static class Account {
		final String name;
		String password;
		/** Public profile; its versioncode grows with each change. */
		final Akeychat.UserPublicSyncResponse.Builder pub;
		/** Private settings; its versioncode grows with each change. */
		final Akeychat.UserPrivateSyncResponse.Builder priv;
		/** Roster: contact user name to subscription (none, to, from, both). */
		final Map<String, String> roster = new LinkedHashMap<String, String>();
		long friendsVersion = 1;
		/** Friend requests sent and not yet accepted: contact user name to the request's message. */
		final Map<String, String> asks = new LinkedHashMap<String, String>();
		/** The version of the user's group list, and the list version at which each room last changed for the user. */
		long mucVersion;
		final Map<String, Long> mucChanged = new LinkedHashMap<String, Long>();

		Account(String name, String password, String nickname, Akeychat.Sex sex) {
			this.name = name;
			this.password = password;
			pub = Akeychat.UserPublicSyncResponse.newBuilder().setUsername(name).setVersioncode(1)
					.setNickname(nickname == null ? name : nickname).setSex(sex).setShowPhoneSwitch(false)
					.setPasscode(false).setScreenshotPunish(false);
			priv = Akeychat.UserPrivateSyncResponse.newBuilder().setUsername(name).setVersioncode(1);
		}
	}

	/**
	 * An SMS-code request: the user it is for (null until named) and the code sent to the user's phone;
	 * for the security phone, that phone and the code sent to it.
	 */
	static class SmsRequest {
		final String purpose;
		String username;
		String code;
		String phone;
		String phoneCode;

		SmsRequest(String purpose) {
			this.purpose = purpose;
		}
	}

	/** The app version offered by the upgrade check, or null: its number, file URL and MD5. */
	static class Upgrade {
		final String version;
		final String url;
		final String md5;

		Upgrade(String version, String url, String md5) {
			this.version = version;
			this.url = url;
			this.md5 = md5;
		}
	}

	/**
	 * A single chat between two users, whose id is their names sorted and joined by "_" (as the app
	 * makes it): its messages (seq no = index + 1) and each user's last read seq no.
	 */
	static class Chat {
		final String id;
		final String[] users;
		final List<Stored> messages = new ArrayList<Stored>();
		final Map<String, Long> read = new HashMap<String, Long>();

		Chat(String id, String[] users) {
			this.id = id;
			this.users = users;
		}
	}

	/**
	 * A chat message: its type (text, image, file, …), body and XML as delivered; its status, and the users who
	 * deleted it from their history.
	 */
	static class Stored {
		final long seq;
		final String id;
		final String from;
		final String type;
		final String body;
		final String xml;
		Akeychat.MessageStatus status = Akeychat.MessageStatus.Sended;
		final Set<String> deletedFor = new HashSet<String>();
		/** The file names that its message.prop.storage lists (a file message's; the body may be ciphertext). */
		final List<String> files = new ArrayList<String>();

		Stored(long seq, String id, String from, String type, String body, String xml) {
			this.seq = seq;
			this.id = id;
			this.from = from;
			this.type = type;
			this.body = body;
			this.xml = xml;
		}
	}

	/**
	 * A group chat (room) by its simple name: its properties, whose version grows with each change, its
	 * members (user name to alias) with the list version at which each joined, its messages (seq no =
	 * index + 1) with who read each, and the requests to join it (requester to note).
	 */
	static class Room {
		final String name;
		String subject;
		String owner;
		String news = "";
		String akeyid = "";
		boolean security;
		boolean isPublic;
		boolean akeyidSearch;
		long version = 1;
		final Map<String, String> members = new LinkedHashMap<String, String>();
		final Map<String, Long> joined = new HashMap<String, Long>();
		final List<Stored> messages = new ArrayList<Stored>();
		final Map<String, Set<String>> readBy = new HashMap<String, Set<String>>();
		final Map<String, String> requests = new LinkedHashMap<String, String>();

		Room(String name) {
			this.name = name;
		}
	}

	/** The assistant (小秘书) that every account has among its contacts. */
	final Akeychat.AkeyXiaomiSyncResponse assistant = Akeychat.AkeyXiaomiSyncResponse.newBuilder()
			.setUsername("customerservice").setVersioncode(1).setNickname("小秘书").setSex(Akeychat.Sex.Female)
			.setRemark("").setRegion("").setPhotoThumbUrl("").setPhotoOriginalUrl("").build();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, SmsRequest> smsRequests = new LinkedHashMap<String, SmsRequest>();
	/** Log collection reports: collect id to the status (and log URL) that the app reported. */
	final Map<String, String> collectResults = new LinkedHashMap<String, String>();
	Upgrade upgrade;
	final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	/** Stanzas kept for a user who was offline, delivered at the user's next presence. */
	final Map<String, List<String>> offline = new HashMap<String, List<String>>();
	/** Uploaded files by key: the content type and the bytes. */
	final Map<String, Object[]> files = new HashMap<String, Object[]>();
	/** The Bluetooth key's firmware (module mcu) offered by the firmware check, or null. */
	Upgrade firmware;

	private final SecureRandom random = new SecureRandom();

	/** A new request id, or an SMS code of six digits. */
	synchronized String newId(boolean digits) {
		if (digits) {
			return String.format("%06d", random.nextInt(1000000));
		}
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
