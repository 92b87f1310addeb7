/*
 * Keeps chat messages in a concurrent map keyed by each message's unique id, and finds the oldest
 * or newest one by scanning every entry and comparing timestamps. Adding a message whose id is
 * already present replaces the earlier one. Each scan parses the timestamp string with
 * Long.parseLong, so a non-numeric timestamp throws NumberFormatException out of the scan. Some
 * scans consider only messages whose hasNormalSeqNO() is true. When no message qualifies, or the
 * pool is empty, the scans return null.
 */
package com.view.asim.model;

import android.text.TextUtils;

import com.view.asim.dbg.Log;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ChatMessage Pool,for message resource managemnt
 */
public class MessagePool extends ConcurrentHashMap<String, ChatMessage> {

	private String TAG = "MessagePool";

	/*
	 * add a new message
	 */
	public void addOneMessage(ChatMessage msg) {
		// The unique id is the map key, so a null message or one with a null or empty id is logged
		// and dropped; ConcurrentHashMap would also reject a null key.
		if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
			Log.w(TAG, "msg item is null");
			return;
		}

		this.put(msg.getUniqueId(), msg);
	}

	/*
	 * get a message
	 */
	public synchronized ChatMessage getOneMessage(String uId) {
		// Returns null when no message has this id; ConcurrentHashMap.get throws
		// NullPointerException for a null id.
		return this.get(uId);
	}

	/*
	 * remove a message
	 */
	public void removeOneMessage(String uId) {
		this.remove(uId);
	}

	/*
	 * get the oldest msg
	 */
	public synchronized ChatMessage getoldestMessage() {
		ChatMessage tmsg = null, msg = null;
		// -1 means no candidate has been chosen yet; the first counted message replaces it.
		long timeStamp = -1;
		String key = null;
		Set<String> keySet = ((AbstractMap<String, ChatMessage>) this).keySet();

		if (keySet == null) {
			Log.w(TAG, "key set is null ,query failed");
			return tmsg;
		}

		Iterator<String> it = keySet.iterator();
		while (it != null && it.hasNext()) {

			key = it.next();
			// The key set iterator of a ConcurrentHashMap is weakly consistent, so a key may have
			// been removed since it was listed, and get then returns null.
			tmsg = this.get(key);
			if (tmsg == null) {
				continue;
			}
			long curMsgTimeStamp = Long.parseLong(tmsg.getTimestamp());

			if (timeStamp == -1) {
				timeStamp = curMsgTimeStamp;
				msg = tmsg;
				continue;
			}

			// The comparison is strict, so on equal timestamps the message met first in iteration
			// order is kept; for example, with timestamps 300, 100 and 100 the first 100 wins.
			if (timeStamp > curMsgTimeStamp) {
				msg = tmsg;
				timeStamp = curMsgTimeStamp;
			}
		}

		return msg;
	}

	/*
	 * get oldest msg except the tips msg;
	 */
	public synchronized ChatMessage getoldestMessageExceptTips() {
		ChatMessage tmsg = null, msg = null;
		long timeStamp = -1;
		String key = null;
		Set<String> keySet = ((AbstractMap<String, ChatMessage>) this).keySet();

		if (keySet == null) {
			Log.w(TAG, "key set is null ,query failed");
			return tmsg;
		}

		Iterator<String> it = keySet.iterator();
		while (it != null && it.hasNext()) {

			key = it.next();
			tmsg = this.get(key);
			if (tmsg == null) {
				continue;
			}
			long curMsgTimeStamp = Long.parseLong(tmsg.getTimestamp());

			// Only a message with hasNormalSeqNO() can become the first candidate. Messages
			// without it are never chosen, because both checks require it.
			if (timeStamp == -1 && tmsg.hasNormalSeqNO()) {
				timeStamp = curMsgTimeStamp;
				msg = tmsg;
				continue;
			}

			if (timeStamp > curMsgTimeStamp && tmsg.hasNormalSeqNO()) {
				msg = tmsg;
				timeStamp = curMsgTimeStamp;
			}
		}
		return msg;
	}

	/*
	 * get the smallest SeqNO msg
	 */
	public ChatMessage getSmallestSeqNOMessage() {
		// Chooses by timestamp, not by sequence number, among messages with hasNormalSeqNO(). It
		// makes the same choice as getoldestMessageExceptTips but is not synchronized.
		ChatMessage tmsg = null, msg = null;
		long timeStamp = -1;
		String key = null;
		Set<String> keySet = ((AbstractMap<String, ChatMessage>) this).keySet();

		if (keySet == null) {
			Log.w(TAG, "key set is null ,query failed");
			return msg;
		}

		Iterator<String> it = keySet.iterator();
		while (it != null && it.hasNext()) {

			key = it.next();
			tmsg = this.get(key);
			if (tmsg == null) {
				continue;
			}
			long curMsgTimeStamp = Long.parseLong(tmsg.getTimestamp());

			if (timeStamp == -1 && (tmsg.hasNormalSeqNO())) {
				timeStamp = curMsgTimeStamp;
				msg = tmsg;
				continue;
			}

			if (timeStamp > curMsgTimeStamp && (tmsg.hasNormalSeqNO())) {
				msg = tmsg;
				timeStamp = curMsgTimeStamp;
			}
		}

		return msg;
	}

	/*
	 * get the newest msg
	 */
	public ChatMessage getNewestMessage() {
		ChatMessage tmsg = null, msg = null;
		long timeStamp = -1;
		String key = null;
		Set<String> keySet = ((AbstractMap<String, ChatMessage>) this).keySet();

		if (keySet == null) {
			Log.w(TAG, "key set is null ,query failed");
			return msg;
		}

		Iterator<String> it = keySet.iterator();
		while (it != null && it.hasNext()) {

			key = it.next();
			tmsg = this.get(key);
			if (tmsg == null) {
				continue;
			}
			long curMsgTimeStamp = Long.parseLong(tmsg.getTimestamp());

			if (timeStamp == -1) {
				timeStamp = curMsgTimeStamp;
				msg = tmsg;
				continue;
			}

			// The test is reversed from the oldest-message scan, so the largest timestamp wins,
			// and the first one met wins on ties.
			if (timeStamp < curMsgTimeStamp) {
				msg = tmsg;
				timeStamp = curMsgTimeStamp;
			}
		}

		return msg;
	}

	/*
	 * get the bigest seq msg
	 */
	public ChatMessage getBigestSeqNOMessage() {
		ChatMessage tmsg = null, msg = null;
		long timeStamp = -1;
		String key = null;
		Set<String> keySet = ((AbstractMap<String, ChatMessage>) this).keySet();

		if (keySet == null) {
			Log.w(TAG, "key set is null ,query failed");
			return msg;
		}

		Iterator<String> it = keySet.iterator();
		while (it != null && it.hasNext()) {

			key = it.next();
			tmsg = this.get(key);
			if (tmsg == null) {
				continue;
			}
			long curMsgTimeStamp = Long.parseLong(tmsg.getTimestamp());

			// The newest message with hasNormalSeqNO() is chosen by timestamp; messages without it
			// are skipped.
			if (timeStamp == -1 && tmsg.hasNormalSeqNO()) {
				timeStamp = curMsgTimeStamp;
				msg = tmsg;
				continue;
			}

			if (timeStamp < curMsgTimeStamp && tmsg.hasNormalSeqNO()) {
				msg = tmsg;
				timeStamp = curMsgTimeStamp;
			}
		}

		return msg;
	}

	/**
	 * get message count
	 * 
	 * @return
	 */
	public int getMessageCount() {
		if (this == null) {
			return 0;
		} else {
			return this.size();
		}
	}

}
