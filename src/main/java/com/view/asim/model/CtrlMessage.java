/*
 * Static helper only. The check calls equals on the constant string, so a null type returns false
 * instead of throwing.
 */
package com.view.asim.model;

/**
 * 控制消息(message.prop.type.ctrl)的类型判断
 */
public class CtrlMessage {

	/**
	 * 带附件的消息类型(图片、语音、视频、文件)和名片，它们与聊天消息一样经接收方确认并入库。
	 *
	 * @param msgType 消息属性message.prop.ctrl.msgtype的值，可为null
	 */
	public static boolean isAttachmentMsg(String msgType) {
		return "image".equals(msgType) || "audio".equals(msgType) || "video".equals(msgType)
				|| "file".equals(msgType) || "card".equals(msgType);
	}
}
