/*
 * Holds one chat message for storage, display and passing between Android components. The security
 * column packs the security level and key type into one string: getSecurityOptions builds it, and
 * the two set...BySecurityOptions methods split it back. updateStatus merges the changed fields of
 * a re-read row into a message already shown. Parcelable support writes every field in a fixed
 * order and reads it back in the same order, turning the attachment and @-list into JSON text
 * along the way.
 */
package com.view.asim.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;

/**
 * 一条聊天消息，对应im_msg_his表的一行。各字段取值：
 * dir：send_message/recv_message；chatType：single/group/unstable；
 * type：text/image/audio/video/file/card/tips等；security：plain/encryption/raw_encryption；
 * destroy：never_burn/burn_after_read/read_only等；readStatus：read/unread(新消息默认未读)；
 * status：inprogress/success/error/hide等。
 */
public class ChatMessage extends IMMessage implements Parcelable {

	/** security列中安全级别与密钥类型之间的分隔符，例如"encryption:akey.tf" */
	private static final String SECURITY_OPTIONS_SEPARATOR = ":";

	private String id;
	private String uniqueId;
	private String status;
	/**
	 * Unread by default, so a message built without an explicit read state counts as unread.
	 */
	private String readStatus = "unread";
	private String content;
	private String with;
	private String from;
	private String fromHD;
	private String type;
	private String dir;
	private String chatType;
	private String security;
	private String aKeyType;
	private String destroy;
	private String mAttention;
	private Attachment attachment;
	private String replyInfo;
	private JSONArray mBeAtJidsList;
	private String timestamp;
	private String time;
	/**
	 * -1 means no server sequence number yet. hasNormalSeqNO treats every value up to 0 the same
	 * way.
	 */
	private long mSeqNO = -1;
	private String unStableChatOwner;

	public ChatMessage() {
	}

	/**
	 * @return 存入security列的值：明文消息为"plain"，加密消息后接所用的密钥类型
	 */
	public String getSecurityOptions() {
		// With no key type the bare level is returned. For example, "encryption" with an empty
		// aKeyType is stored as "encryption", and a null security stays null.
		if (aKeyType == null || aKeyType.length() == 0 || security == null) {
			return security;
		}
		return security + SECURITY_OPTIONS_SEPARATOR + aKeyType;
	}

	/**
	 * Splits at the first separator, so "plain" gives "plain" and "encryption:akey.tf" gives
	 * "encryption". Call it with the same string as setAKeyTypeBySecurityOptions to restore both
	 * fields.
	 */
	public void setSecurityBySecurityOptions(String options) {
		if (options == null) {
			security = null;
		} else {
			int p = options.indexOf(SECURITY_OPTIONS_SEPARATOR);
			security = p < 0 ? options : options.substring(0, p);
		}
	}

	public void setAKeyTypeBySecurityOptions(String options) {
		if (options == null) {
			aKeyType = null;
		} else {
			int p = options.indexOf(SECURITY_OPTIONS_SEPARATOR);
			// Everything after the first separator is kept. For example, "a:b:c" gives "b:c", and
			// a string with no separator clears aKeyType.
			aKeyType = p < 0 ? null : options.substring(p + SECURITY_OPTIONS_SEPARATOR.length());
		}
	}

	/**
	 * 服务器分配的序号大于0；本地发出还没有回执的消息没有序号
	 */
	public boolean hasNormalSeqNO() {
		return mSeqNO > 0;
	}

	public boolean isMultiMediaMessage() {
		// Only these four types carry a file attachment. Card, text and tips messages return
		// false.
		return "image".equals(type) || "audio".equals(type) || "video".equals(type) || "file".equals(type);
	}

	/**
	 * @return 附件文件已在本地(自己发出的附件，或已下载完成的收到的附件)
	 */
	public boolean msgRecvFileisDownloaded() {
		return attachment != null && "download".equals(attachment.getFileStatus());
	}

	/**
	 * 用数据库中更新后的消息刷新发送状态、阅读状态、时间和序号
	 */
	public void updateStatus(ChatMessage newMsg) {
		// A null row, for example one already deleted, leaves this message unchanged.
		if (newMsg == null) {
			return;
		}
		status = newMsg.status;
		readStatus = newMsg.readStatus;
		// time is replaced only together with timestamp, so the two never get out of step when the
		// new row has no timestamp.
		if (newMsg.timestamp != null) {
			timestamp = newMsg.timestamp;
			time = newMsg.time;
		}
		// A newer row without a sequence number does not overwrite one this message already holds.
		if (newMsg.hasNormalSeqNO()) {
			mSeqNO = newMsg.mSeqNO;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromHD() {
		return fromHD;
	}

	public void setFromHD(String fromHD) {
		this.fromHD = fromHD;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getAKeyType() {
		return aKeyType;
	}

	public void setAKeyType(String aKeyType) {
		this.aKeyType = aKeyType;
	}

	public String getDestroy() {
		return destroy;
	}

	public void setDestroy(String destroy) {
		this.destroy = destroy;
	}

	public String getmAttention() {
		return mAttention;
	}

	public void setmAttention(String attention) {
		this.mAttention = attention;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public String getReplyInfo() {
		return replyInfo;
	}

	public void setReplyInfo(String replyInfo) {
		this.replyInfo = replyInfo;
	}

	public JSONArray getmBeAtJidsList() {
		return mBeAtJidsList;
	}

	public void setmBeAtJidsList(JSONArray beAtJidsList) {
		this.mBeAtJidsList = beAtJidsList;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getmSeqNO() {
		return mSeqNO;
	}

	public void setmSeqNO(long seqNO) {
		this.mSeqNO = seqNO;
	}

	public String getUnStableChatOwner() {
		return unStableChatOwner;
	}

	public void setUnStableChatOwner(String unStableChatOwner) {
		this.unStableChatOwner = unStableChatOwner;
	}

	@Override
	public String toString() {
		// Shows the combined security string and leaves out content and attachment.
		return "ChatMessage [id=" + id + ", uniqueId=" + uniqueId + ", type=" + type + ", dir=" + dir + ", chatType="
				+ chatType + ", with=" + with + ", from=" + from + ", status=" + status + ", readStatus=" + readStatus
				+ ", security=" + getSecurityOptions() + ", destroy=" + destroy + ", timestamp=" + timestamp
				+ ", seqNO=" + mSeqNO + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor field for
		// field. Adding a field means adding it to both places.
		dest.writeString(id);
		dest.writeString(uniqueId);
		dest.writeString(status);
		dest.writeString(readStatus);
		dest.writeString(content);
		dest.writeString(with);
		dest.writeString(from);
		dest.writeString(fromHD);
		dest.writeString(type);
		dest.writeString(dir);
		dest.writeString(chatType);
		dest.writeString(security);
		dest.writeString(aKeyType);
		dest.writeString(destroy);
		dest.writeString(mAttention);
		// The attachment goes through dumps and comes back through loads. Because dumps always
		// writes the int fields, a non-null attachment is still non-null after the round trip.
		dest.writeString(attachment == null ? null : attachment.dumps());
		dest.writeString(replyInfo);
		// Written as fastjson text and rebuilt with JSONArray.parseArray on read. Null is written
		// as null.
		dest.writeString(mBeAtJidsList == null ? null : mBeAtJidsList.toJSONString());
		dest.writeString(timestamp);
		dest.writeString(time);
		dest.writeLong(mSeqNO);
		dest.writeString(unStableChatOwner);
	}

	private ChatMessage(Parcel in) {
		id = in.readString();
		uniqueId = in.readString();
		status = in.readString();
		readStatus = in.readString();
		content = in.readString();
		with = in.readString();
		from = in.readString();
		fromHD = in.readString();
		type = in.readString();
		dir = in.readString();
		chatType = in.readString();
		security = in.readString();
		aKeyType = in.readString();
		destroy = in.readString();
		mAttention = in.readString();
		attachment = Attachment.loads(in.readString());
		replyInfo = in.readString();
		String jids = in.readString();
		mBeAtJidsList = jids == null ? null : JSONArray.parseArray(jids);
		timestamp = in.readString();
		time = in.readString();
		mSeqNO = in.readLong();
		unStableChatOwner = in.readString();
		// Nothing from IMMessage is written to the parcel, so for card messages the inherited
		// loadsCardInfo rebuilds that part from content.
		if ("card".equals(type)) {
			loadsCardInfo(content);
		}
	}

	/**
	 * Android requires this static CREATOR to rebuild messages from a Parcel, for example from
	 * Intent extras.
	 */
	public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};
}
