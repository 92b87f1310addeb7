/*
 * Plain bean that is also Parcelable. All eleven fields are strings. writeToParcel writes them and
 * the private Parcel constructor reads them back in the same order, and CREATOR uses that
 * constructor to rebuild a Notice after it is passed between components. No field is derived from
 * another, and no method checks the values of type, status, readStatus or dispStatus.
 */
package com.view.asim.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条通知(好友请求、入群申请/邀请、群变动等)。
 * type如add_friend_notify、acc_friend_notify、group_request_notify_1/2；
 * status如add_request、wait_accept、complete、wait_handle、wait_reply、allow_join_group_1/2、
 * reject_join_group_1/2；readStatus为read/unread；dispStatus为display等。
 */
public class Notice implements Parcelable {

	private String id;
	private String title;
	private String content;
	private String with;
	private String src;
	private String type;
	private String status;
	private String readStatus;
	private String dispStatus;
	private String time;
	private String avatarUrl;

	public Notice() {
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them. A Parcel stores no
	 * field names, so a new field has to go at the same position in both methods, or every later
	 * field shifts into the wrong slot.
	 */
	private Notice(Parcel in) {
		id = in.readString();
		title = in.readString();
		content = in.readString();
		with = in.readString();
		src = in.readString();
		type = in.readString();
		status = in.readString();
		readStatus = in.readString();
		dispStatus = in.readString();
		time = in.readString();
		avatarUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are allowed. Parcel records a null marker, so readString on the other side
		// gives back null rather than empty text.
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(with);
		dest.writeString(src);
		dest.writeString(type);
		dest.writeString(status);
		dest.writeString(readStatus);
		dest.writeString(dispStatus);
		dest.writeString(time);
		dest.writeString(avatarUrl);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
		@Override
		public Notice createFromParcel(Parcel in) {
			return new Notice(in);
		}

		@Override
		public Notice[] newArray(int size) {
			// Returns an array of nulls with the requested size, for the framework to fill.
			return new Notice[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getDispStatus() {
		return dispStatus;
	}

	public void setDispStatus(String dispStatus) {
		this.dispStatus = dispStatus;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
