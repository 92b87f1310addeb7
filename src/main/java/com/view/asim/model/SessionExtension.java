/*
 * Per-conversation state: the peer (with), an unread count, a time value, and the last plain and
 * security message texts for single and multiple chats. It also holds long sequence numbers for
 * messages and for status sends, plus a session id, a chat type and a sync flag. Each field is set
 * and read on its own, and reset is the only method that touches two fields at once. The strings
 * start as "", the numbers as 0 and isMsgSyc as true.
 */
package com.view.asim.model;

public class SessionExtension {

    private String with;

    private int unread;

    private long premierTime;

    private String lastPlainMessage = "";

    private String lastPlainMultMessage = "";

    private String lastSecurityMessage = "";

    private String lastSecurityMultMessage = "";

    private long firstMessageSeqNo;

    private long lastMessageSeqNo;

    private long localLastMessageSeq;

    private String sessionId = "";

    private long firstStatueSendSeq;

    private long lastStatueSendSeq;

    private String chatType = "";

    /**
     * Starts true and changes only when setMsgSyc is called.
     */
    private boolean isMsgSyc = true;

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    /**
     * Stored as a primitive long but exposed as Long, so the getter boxes the value and the setter
     * unboxes its argument. Passing null to the setter throws NullPointerException.
     */
    public Long getPremierTime() {
        return premierTime;
    }

    public void setPremierTime(Long premierTime) {
        this.premierTime = premierTime;
    }

    // session id
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public long getFirstMessageSeqNo() {
        return firstMessageSeqNo;
    }

    public void setFirstMessageSeqNo(long firstMessageSeqNo) {
        this.firstMessageSeqNo = firstMessageSeqNo;
    }

    public long getLastMessageSeqNo() {
        return lastMessageSeqNo;
    }

    public void setLastMessageSeqNo(long lastMessageSeqNo) {
        this.lastMessageSeqNo = lastMessageSeqNo;
    }

    public long getLocalLastMessageSeq() {
        return localLastMessageSeq;
    }

    public void setLocalLastMessageSeq(long localLastMessageSeq) {
        this.localLastMessageSeq = localLastMessageSeq;
    }


    public long getFirstStatueSendSeq() {
        return firstStatueSendSeq;
    }

    /**
     * Despite the parameter name, the value goes into firstStatueSendSeq and the message sequence
     * fields are left untouched. The same holds for setLastStatueSendSeq.
     */
    public void setFirstStatueSendSeq(long firstMessageSeqNo) {
        this.firstStatueSendSeq = firstMessageSeqNo;
    }

    public long getLastStatueSendSeq() {
        return lastStatueSendSeq;
    }

    public void setLastStatueSendSeq(long lastMessageSeqNo) {
        this.lastStatueSendSeq = lastMessageSeqNo;
    }

    public String getLastSecurityMultMessage() {
        return lastSecurityMultMessage;
    }

    public void setLastSecurityMultMessage(String content) {
        lastSecurityMultMessage = content;
    }


    public String getLastPlainMessage() {
        return lastPlainMessage;
    }

    public void setLastPlainMessage(String content) {
        this.lastPlainMessage = content;
    }

    public String getLastPlainMultMessage() {
        return lastPlainMultMessage;
    }

    public void setLastPlainMultMessage(String content) {
        this.lastPlainMultMessage = content;
    }

    public String getLastSecurityMessage() {
        return lastSecurityMessage;
    }

    public void setLastSecurityMessage(String content) {
        this.lastSecurityMessage = content;
    }


    /**
     * Sets both status-send bounds to -1, so a reset session differs from a never-set one, where
     * both are 0. Message sequence numbers, texts and the unread count are kept.
     */
    public void reset() {
        firstStatueSendSeq = -1;
        lastStatueSendSeq = -1;
    }

    public boolean isMsgSyc() {
        return isMsgSyc;
    }

    public void setMsgSyc(boolean msgSyc) {
        isMsgSyc = msgSyc;
    }

    @Override
    public String toString() {
        // Prints only with and the two last single-chat texts, under the labels lastUid and
        // lastmultiUid.
        return "with:" + with + " , lastUid:" + lastPlainMessage + " , lastmultiUid:" + lastSecurityMessage;
    }
}
