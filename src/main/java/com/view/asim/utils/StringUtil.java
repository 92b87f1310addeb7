/*
 * Provides string helpers for the chat client. They convert between user names, phone numbers and
 * user or group JIDs using the configured XMPP service name, build display text for group tips,
 * generate message ids, and convert between text, hex and bytes. All methods are static. The only
 * shared state is the SecureRandom used for ids and for the keypad shuffle. Several helpers read
 * the ApplicationContext, AppConfigManager, ContacterManager and GroupManager singletons, so their
 * results depend on those being set up.
 */
package com.view.asim.utils;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.R;
import com.view.asim.abkey.utils.TypeConversionUtil;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.AKey;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;

import org.jivesoftware.smack.packet.Message;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 字符串工具：用户名、JID、群名之间的转换，十六进制，消息 id 等。
 * 用户名为 "u" 加手机号(国外号码带 00 和国家码)，JID 为 用户名@XMPP服务名，
 * 群的 JID 为 群名@conference.XMPP服务名。
 */
public class StringUtil {

	/** stringFilter 用：去掉字母、数字、下划线以外的字符。 */
	public static final String PASSWORD = "[^a-zA-Z0-9_]";

	private static final String USER_PREFIX = "u";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getStringFromResource(int resId) {
		// Relies on ApplicationContext.get() returning a context.
		return ApplicationContext.get().getString(resId);
	}

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyString(String s) {
		return empty(s);
	}

	private static String xmppServiceName() {
		return AppConfigManager.getInstance().getServer().getXmppServiceName();
	}

	/**
	 * 用户名转为 JID；已是 JID 时去掉资源部分后原样返回。null 得 null。
	 */
	public static String getJidByName(String name) {
		if (name == null) {
			return null;
		}
		// Anything containing "@" is taken as a JID, and a resource is cut off at the first "/",
		// so "u1@host/res" gives "u1@host".
		if (name.contains("@")) {
			int slash = name.indexOf('/');
			return slash < 0 ? name : name.substring(0, slash);
		}
		return name + "@" + xmppServiceName();
	}

	/** JID 中 @ 之前的用户名(ContacterManager.getUserNameByJid)；null 得 null。 */
	public static String getUserNameByJid(String jid) {
		return jid == null ? null : ContacterManager.getInstance().getUserNameByJid(jid);
	}

	/** 群名转为群的 JID；已含 @ 时原样返回。 */
	public static String getGroupNameBySimpleName(String simpleName) {
		// A null name and a name that already contains "@" both pass through unchanged.
		if (simpleName == null || simpleName.contains("@")) {
			return simpleName;
		}
		return simpleName + "@conference." + xmppServiceName();
	}

	/** 同 getGroupNameBySimpleName。 */
	public static String generateGroupNameBySimpleName(String simpleName) {
		return getGroupNameBySimpleName(simpleName);
	}

	/** 用户名中的手机号："u13800138000" 得 "13800138000"。 */
	public static String getCellphoneByName(String name) {
		// The prefix is removed only when present, so a bare number passes through unchanged.
		if (name != null && name.startsWith(USER_PREFIX)) {
			return name.substring(USER_PREFIX.length());
		}
		return name;
	}

	public static String getNameByCellphone(String cellphone) {
		return cellphone == null ? null : USER_PREFIX + cellphone;
	}

	/**
	 * 写入密钥的用户 id：用户名的 UTF-8 字节补 0 到 AKeyManager.AKEY_USER_ID_LEN(64)字节后的十六进制。
	 */
	public static String getAKeyUserIdByName(String name) {
		// The id is always 64 bytes, or 128 hex characters. Longer names are cut to 64 bytes,
		// shorter ones are padded with zero bytes, and a null name throws NullPointerException.
		byte[] id = new byte[64];
		byte[] b = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		System.arraycopy(b, 0, id, 0, Math.min(b.length, id.length));
		return getHexString(id);
	}

	/** 绑定 id("akey.bt_序列号_路径")中的密钥类型(AKey.getTypeByName)；null 得 null。 */
	public static String getAKeyTypeByName(String bindingId) {
		return bindingId == null ? null : AKey.getTypeByName(bindingId);
	}

	/** 绑定 id 中的序列号，即第一个与第二个 "_" 之间的部分；没有时为 ""。 */
	public static String getAKeySn(String bindingId) {
		if (bindingId == null) {
			return "";
		}
		// "akey.bt_123_path" gives "123", and a string with no "_" gives a single part and so "".
		String[] parts = bindingId.split("_");
		return parts.length >= 2 ? parts[1] : "";
	}

	/** 未设置密钥口令时使用的默认口令。 */
	public static String getDefaultPasscode() {
		return getStringFromResource(R.string.default_passcode);
	}

	/** 数据库中保存的开关("true"/"false")。 */
	public static boolean getDBSwicth(String value) {
		// Anything other than "true" in any letter case, including null, counts as off.
		return "true".equalsIgnoreCase(value);
	}

	/**
	 * 消息的唯一 id：23 位数字，13 位毫秒时间加 10 位随机数。
	 */
	public static String genMessageUniqueId(ChatMessage msg) {
		return newUniqueId();
	}

	public static String genCtrlMessageUniqueId(Message msg) {
		return newUniqueId();
	}

	private static String newUniqueId() {
		// The unsigned shift makes the value non-negative before the modulo. Time 1234567890123
		// with random 42 gives "12345678901230000000042".
		long random = (RANDOM.nextLong() >>> 1) % 10000000000L;
		return String.format("%013d%010d", DateUtil.getRightTime() % 10000000000000L, random);
	}

	/**
	 * 群提示消息的内容：jid 为 null 时为 resId 的文字，否则为 "成员显示名 文字"。
	 */
	public static String generateGroupTipsContent(int resId, String groupName, String jid) {
		String text = getStringFromResource(resId);
		if (jid == null) {
			return text;
		}
		String name = getUserNameByJid(jid);
		String displayName = null;
		// The group is looked up by the part before "@", so both a simple name and a group JID
		// work.
		Group g = groupName == null ? null
				: GroupManager.getInstance().getGroupbySimplename(groupName.split("@")[0]);
		GroupUser gu = g == null ? null : g.getMemberByName(name);
		if (gu != null) {
			displayName = gu.getDisplayName();
		}
		// The name is the member display name in the group, then the contact display name, then
		// the plain user name.
		if (empty(displayName)) {
			User u = ContacterManager.getInstance().getUserIncontacters(name);
			displayName = u != null ? u.getDisplayName() : name;
		}
		return displayName + " " + text;
	}

	/**
	 * 群中除自己以外各成员的显示名，以 "、" 分隔。
	 */
	public static String generateGroupMemberNicknameExceptForMe(String groupName) {
		StringBuilder sb = new StringBuilder();
		Group g = groupName == null ? null
				: GroupManager.getInstance().getGroupbySimplename(groupName.split("@")[0]);
		if (g == null || g.getMemberMap() == null) {
			return "";
		}
		String me = AppConfigManager.getInstance().getUsername();
		for (Map.Entry<String, GroupUser> e : g.getMemberMap().entrySet()) {
			// Entries keyed by the logged-in username are skipped.
			if (e.getKey().equals(me)) {
				continue;
			}
			if (sb.length() > 0) {
				// The separator goes only between names, so there is none at the start or end.
				sb.append("、");
			}
			sb.append(e.getValue().getDisplayName());
		}
		return sb.toString();
	}

	public static ArrayList<String> getUserNameListByUserList(List<User> users) {
		ArrayList<String> names = new ArrayList<String>();
		if (users != null) {
			for (User u : users) {
				names.add(u.getName());
			}
		}
		return names;
	}

	public static JSONArray arrayListToJsonArray(List<String> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			array.addAll(list);
		}
		return array;
	}

	/** 数字 0~9 的随机排列，用于口令键盘。 */
	public static List<String> randomArr() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			list.add(String.valueOf(i));
		}
		// Shuffled with the shared SecureRandom so the keypad layout is not predictable from time
		// seeds.
		Collections.shuffle(list, RANDOM);
		return list;
	}

	/** 去掉 str 中与正则 regex 匹配的字符。 */
	public static String stringFilter(String str, String regex) {
		// The regex is compiled on each call; with PASSWORD, "a-b_c!" becomes "ab_c".
		return Pattern.compile(regex).matcher(str).replaceAll("");
	}

	/**
	 * 长消息分段时用：text 开头有几个字符可以留在本段而不拆开 emoji 的代理对，
	 * 即第一个高代理(代理对的前半)之前的字符数，没有时为 text 的长度。
	 */
	public static int charsBeforeHighSurrogate(String text) {
		// "ab" followed by an emoji gives 2, because the emoji's high surrogate sits at index 2.
		for (int i = 0; i < text.length(); i++) {
			if (Character.isHighSurrogate(text.charAt(i))) {
				return i;
			}
		}
		return text.length();
	}

	/** 各字符的 UTF-16 编码，小写十六进制，每个 4 位："\uD83D" 得 "d83d"。 */
	public static String string2Unicode(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			sb.append(String.format("%04x", (int) text.charAt(i)));
		}
		return sb.toString();
	}

	/** 文本(UTF-8)的十六进制，用于二维码内容。 */
	public static String stringToHex(String text) {
		try {
			return getHexString(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** stringToHex 的逆变换；不是十六进制时为 null。 */
	public static String hexToString(String hex) {
		byte[] b = HexString2Bytes(hex);
		try {
			return b == null ? null : new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** 小写十六进制，无分隔(TypeConversionUtil.getHexString)。 */
	public static String getHexString(byte[] b) {
		return TypeConversionUtil.getHexString(b);
	}

	/**
	 * 十六进制文本转为字节，奇数位时前面补 0；null 或含非十六进制字符时为 null。
	 */
	public static byte[] HexString2Bytes(String hex) {
		// An empty string yields an empty array, while null or any non-hex character yields null.
		if (hex == null || !(hex.isEmpty() || isHexString(hex))) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			// "abc" becomes "0abc" and then the bytes 0x0a and 0xbc.
			hex = "0" + hex;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// parseInt gives 0–255, and the byte cast wraps "ff" to -1.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static boolean isHexString(String s) {
		return s != null && s.matches("[0-9a-fA-F]+");
	}

	public static boolean isDecimalString(String s) {
		return s != null && s.matches("[0-9]+");
	}

	/** 字节倒序的新数组(密钥的字节序转换)。 */
	public static byte[] revertByteArray(byte[] b) {
		// Returns a new array and leaves the input unchanged.
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/** 日志用的十六进制转储，每行 16 字节。 */
	public static String printableBytes(byte[] b) {
		if (b == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xFF));
			// A CRLF follows every 16th byte, and a space follows every other byte.
			sb.append(i % 16 == 15 ? "\r\n" : " ");
		}
		return sb.toString();
	}
}
