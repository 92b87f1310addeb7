package com.view.asim.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the state of one call of the SIP voice engine (the engine cannot be had here): the
 * call id, the invite state (the numbers CallsUtils maps to labels), the remote contact and the
 * last SIP status code.
 */
public class SipCallSession implements Parcelable {
	public static final int STATE_NULL = 0;
	public static final int STATE_CALLING = 1;
	public static final int STATE_INCOMING = 2;
	public static final int STATE_EARLY = 3;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_CONFIRMED = 5;
	public static final int STATE_DISCONNECTED = 6;

	private int callId = -1;
	private int callState = STATE_NULL;
	private String remoteContact;
	private long accId = -1;
	private int lastStatusCode = 0;

	public SipCallSession() {
	}

	public SipCallSession(SipCallSession other) {
		callId = other.callId;
		callState = other.callState;
		remoteContact = other.remoteContact;
		accId = other.accId;
		lastStatusCode = other.lastStatusCode;
	}

	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		remoteContact = in.readString();
		accId = in.readLong();
		lastStatusCode = in.readInt();
	}

	/** A call that is neither ended nor not yet started. */
	public boolean isActive() {
		return callState != STATE_NULL && callState != STATE_DISCONNECTED;
	}

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public int getCallState() {
		return callState;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public void setRemoteContact(String remoteContact) {
		this.remoteContact = remoteContact;
	}

	public long getAccId() {
		return accId;
	}

	public void setAccId(long accId) {
		this.accId = accId;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public void setLastStatusCode(int lastStatusCode) {
		this.lastStatusCode = lastStatusCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeString(remoteContact);
		dest.writeLong(accId);
		dest.writeInt(lastStatusCode);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		@Override
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		@Override
		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
