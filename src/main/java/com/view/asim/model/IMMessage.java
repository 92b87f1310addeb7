/*
 * Holds at most one parsed card. loadsCardInfo is the only method that sets it and replaces it on
 * every call, so getCardInfo returns null until a card has been loaded successfully.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;

import org.json.JSONObject;

/**
 * 即时消息的基类，带名片消息的解析。名片消息的内容是JSON：
 * {"name":..., "nickname":..., "akeyid":..., "photo_thumb_url":..., "card_type":"single"|"group"}
 */
public class IMMessage {
	private static final String TAG = "IMMessage";

	/**
	 * 名片内容：用户名(单人名片)或群简称(群名片)、昵称、AKey号、头像缩略图和名片类型
	 */
	public static class CardInfo {
		public String name;
		public String nickname;
		public String akeyId;
		public String avatarUrl;
		public String cardType;
	}

	private CardInfo cardInfo;

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	/**
	 * 从名片消息的内容解析名片；内容不是JSON时名片为null
	 */
	public void loadsCardInfo(String content) {
		// Cleared first so that null or invalid content never leaves an earlier card in place.
		cardInfo = null;
		if (content == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(content);
			CardInfo info = new CardInfo();
			// A missing key gives a null field instead of failing, so a JSON object with none of
			// these keys still yields a card with every field null.
			info.name = obj.optString("name", null);
			info.nickname = obj.optString("nickname", null);
			info.akeyId = obj.optString("akeyid", null);
			info.avatarUrl = obj.optString("photo_thumb_url", null);
			info.cardType = obj.optString("card_type", null);
			cardInfo = info;
		} catch (Exception e) {
			Log.w(TAG, "card content is not json:" + content);
		}
	}
}
