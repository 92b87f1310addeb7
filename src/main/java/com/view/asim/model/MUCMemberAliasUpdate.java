/*
 * Wraps an optional MemberInfo inside an x element. toXML writes a memberinfoupdate child only
 * when a MemberInfo is set, and the child holds the JSON text from MemberInfo.toString. MemberInfo
 * keeps the Base64 text as given and decodes it once, in its constructor, so getUpdateMessage does
 * no further decoding.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 群成员昵称更新的扩展：memberinfoupdate子元素是JSON文本，其protoinfo为Base64的
 * MucRoomUpdatePresenceMessage。由MUCMemberInfoProvider解析。
 */
public class MUCMemberAliasUpdate implements PacketExtension {
	private static final String TAG = "MUCMemberAliasUpdate";
	public static String ELEMENT = "x";
	public static String NAME_SPACE = "http://jabber.org/protocol/muc#memberinfoupdate";

	private MemberInfo memberInfo;

	/**
	 * Starts with no MemberInfo, so toXML gives an empty x element until setMemberInfo is called.
	 */
	public MUCMemberAliasUpdate() {
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
		if (memberInfo != null) {
			buf.append("<memberinfoupdate>").append(memberInfo.toString()).append("</memberinfoupdate>");
		}
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	public MemberInfo getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(MemberInfo info) {
		this.memberInfo = info;
	}

	public static class MemberInfo {

		private String protoInfo;
		private Akeychat.MucRoomUpdatePresenceMessage updateMessage;

		/**
		 * @param protoInfo Base64的MucRoomUpdatePresenceMessage；解码失败时getUpdateMessage返回null
		 */
		public MemberInfo(String protoInfo) {
			this.protoInfo = protoInfo;
			try {
				// A failed decode is only logged. The raw text is still kept, so toString and
				// toXML still write it.
				updateMessage = Akeychat.MucRoomUpdatePresenceMessage.parseFrom(Base64.decode(protoInfo));
			} catch (Exception e) {
				Log.w(TAG, "parse member info update failed:" + e.getMessage());
			}
		}

		public Akeychat.MucRoomUpdatePresenceMessage getUpdateMessage() {
			return updateMessage;
		}

		@Override
		public String toString() {
			// Wraps the raw text as the single protoinfo value; for example "AAE=" gives
			// {"protoinfo":"AAE="}.
			return "{\"protoinfo\":\"" + protoInfo + "\"}";
		}
	}
}
