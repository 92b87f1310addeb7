/*
 * Holds the user's privacy and notification flags: nine booleans that start as false, each with a
 * getter and a setter. Nothing here stores, loads or checks the values, and the setters accept any
 * combination. toString prints all nine flags on one line.
 */
package com.view.asim.model;

/**
 * Privacy config
 * 
 */
public class PrivacyConfig {

	/** 是否开启阅后即焚通知 */
	private boolean destroyReceipts;

	/** 是否开启发送和已读回执 */
	private boolean recvAndReadReceipts;

	/** 是否显示阅后即焚 */
	private boolean showReceipts;
	
	
	/**
	 * touchId and publicSwitch are declared below; Java lets methods use a field declared later in
	 * the class.
	 */
	public boolean isTouchId() {
		return touchId;
	}

	public void setTouchId(boolean touchId) {
		this.touchId = touchId;
	}

	public boolean isPublicSwitch() {
		return publicSwitch;
	}

	public void setPublicSwitch(boolean publicSwitch) {
		this.publicSwitch = publicSwitch;
	}

	/**
	 * destroyReceipts, recvAndReadReceipts and showReceipts are separate flags, and setting one
	 * never changes the others.
	 */
	public boolean isDestroyReceipts() {
		return destroyReceipts;
	}

	public void setDestroyReceipts(boolean destroyReceipts) {
		this.destroyReceipts = destroyReceipts;
	}

	public boolean isRecvAndReadReceipts() {
		return recvAndReadReceipts;
	}

	public void setRecvAndReadReceipts(boolean recvAndReadReceipts) {
		this.recvAndReadReceipts = recvAndReadReceipts;
	}

	public boolean isShowReceipts() {
		return showReceipts;
	}

	public void setShowReceipts(boolean showReceipts) {
		this.showReceipts = showReceipts;
	}

	/**
	 * All nine fields appear in the output, including the ones declared after this method, so a
	 * new flag has to be added here by hand.
	 */
	@Override
	public String toString() {
		return "PrivacyConfig{destroyReceipts=" + destroyReceipts
				+ ", recvAndReadReceipts=" + recvAndReadReceipts
				+ ", showReceipts=" + showReceipts + ", showPhoneNums="
				+ showPhoneNums + ", searchAsimIds=" + searchAsimIds
				+ ", searchPhoneNums=" + searchPhoneNums
				+ ", messageNoticeVoice=" + messageNoticeVoice
				+ ", publicSwitch=" + publicSwitch + ", touchId=" + touchId
				+ "}";
	}

	/** 好友可以看到你的手机号 */
	private boolean showPhoneNums;	
	
	/** 其他人可通过asimid搜索到你 */ 
	private boolean searchAsimIds;
	
	/** 其他人可通过手机号搜索到你 */
	private boolean searchPhoneNums;
	
	/** 有新消息时是否使用提示音 */
	private boolean messageNoticeVoice;
	
	/**是否开启文件的公有读写权限*/
	private boolean publicSwitch;
	
	/**是否打开触屏解锁*/
	private boolean touchId;
	

	/**
	 * The three visibility and search flags below are kept independently; nothing ties
	 * showPhoneNums to searchPhoneNums.
	 */
	public boolean isShowPhoneNums() {
		return showPhoneNums;
	}

	public void setShowPhoneNums(boolean showPhoneNums) {
		this.showPhoneNums = showPhoneNums;
	}

	public boolean isSearchAsimIds() {
		return searchAsimIds;
	}

	public void setSearchAsimIds(boolean searchAsimIds) {
		this.searchAsimIds = searchAsimIds;
	}

	public boolean isSearchPhoneNums() {
		return searchPhoneNums;
	}

	public void setSearchPhoneNums(boolean searchPhoneNums) {
		this.searchPhoneNums = searchPhoneNums;
	}

	public boolean isMessageNoticeVoice() {
		return messageNoticeVoice;
	}

	public void setMessageNoticeVoice(boolean messageNoticeVoice) {
		this.messageNoticeVoice = messageNoticeVoice;
	}

}
