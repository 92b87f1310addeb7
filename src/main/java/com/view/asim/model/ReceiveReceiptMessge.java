/*
 * Mutable holder. toXML writes one self-closing receipt element with all four values as
 * attributes.
 */
package com.view.asim.model;

/**
 * 收到的发送回执(服务器回执或自己其他设备的回显)，交给MessageReliabilityWorker按id清除待确认的消息。
 * messageType为"message"或"presence"。
 */
public class ReceiveReceiptMessge {

	private String messageID;
	private String messageType;
	private String timestamp;
	/**
	 * Starts at -1, so a receipt that never got a sequence number is written as seqno="-1".
	 */
	private long mSeqNO = -1;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public long getmSeqNO() {
		return mSeqNO;
	}

	public void setmSeqNO(long seqNO) {
		this.mSeqNO = seqNO;
	}

	public String toXML() {
		// For example, id "m1", type "message", timestamp "1000" and seqno 5 give <receipt id="m1"
		// type="message" timestamp="1000" seqno="5"/>.
		return "<receipt id=\"" + messageID + "\" type=\"" + messageType + "\" timestamp=\"" + timestamp
				+ "\" seqno=\"" + mSeqNO + "\"/>";
	}
}
