/*
 * Wraps a User with a per-group nickname and derives pinyin and an uppercase sort letter from
 * whichever name applies, for alphabetically grouped member lists. setmNickname trims the name and
 * calls refreshPY. loadNickname and unparceling set the nickname without recomputing anything, so
 * pinyin stays unset until refreshPY or updatePinYin runs, and until then the getters fall back to
 * "#". Only the user and the nickname cross a Parcel, and two instances are equal when their users
 * share a JID.
 */
package com.view.asim.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.view.asim.utils.CharacterParser;
import com.view.asim.utils.StringUtil;

public class GroupUser implements Parcelable{

	protected User user;
	
	private String mNickname = "";// 在群内的用户名
	public static final String NICKNAME = "nickname";
	public static final String USER_NAME = "username";
	private String mSortLetter;// first letter used for sorting
	private String mPinYin = null;//all pinyin of nickname

	public GroupUser(User user) {
		this.user = user;
	}
	
	public User getUser(){
		return this.user;
	}
	
	public void setUser(User user){
		this.user = user;
	}
	public String getmNickname() {
		return mNickname;
	}

	/**
	 * A null argument keeps the old nickname but still recomputes pinyin and the sort letter.
	 */
	public void setmNickname(String nickName) {
		if (nickName != null) {
			nickName = nickName.trim();
			this.mNickname = nickName;
		}
		refreshPY();
	}
	
	public void loadNickname(String nickName){
		this.mNickname = nickName;
	}

	/**
	 * Uses the user's own name pinyin when the nickname is empty. For example, pinyin starting
	 * with "zh" gives "Z", while pinyin starting with a digit, or empty pinyin, gives "#".
	 */
	public void refreshPY() {
		if (StringUtil.isEmptyString(mNickname)) {
			mPinYin = user.getNamepy();
		} else {
			mPinYin = CharacterParser.getPingYin(mNickname);
		}
		if (StringUtil.isEmptyString(mPinYin)) {
			mSortLetter = "#";
			return;
		}
		mSortLetter = mPinYin.substring(0, 1).toUpperCase();
		// 正则表达式判断首字母是否是英文字母
		if (!mSortLetter.matches("[A-Z]")) {
			mSortLetter = "#";
		}
	}

	@Override
	public String toString() {
		return "GroupUser: " + user + ",nickname:" + mNickname;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.user, flags);
		dest.writeString(this.mNickname);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		GroupUser temp = (GroupUser) obj;
		// Requires both instances to hold a non-null user, since the JID is read from each without
		// a check.
		return user.getJID().equals(temp.getUser().getJID());
	}
	
	@Override
	public GroupUser clone() {
		GroupUser result = new GroupUser(user);
		result.setmNickname(mNickname);
		return result;
	}
	
	public static final Parcelable.Creator<GroupUser> CREATOR = new Creator<GroupUser>(){
		
		@Override
		public GroupUser createFromParcel(Parcel source) {
			GroupUser gp = new GroupUser((User)source.readParcelable(User.class.getClassLoader()));
			gp.mNickname = source.readString();
			return gp;
		}

		@Override
		public GroupUser[] newArray(int size) {
			return new GroupUser[size];
		}
	};
	

	/**
	 * Picks the user's remark name first, then the group nickname, then the user's own display
	 * name. With no user and no nickname it returns an empty string.
	 */
	public String getDisplayName(){
		String result = "";
		if(user != null){
			result = user.getRemarkNickName();
			if(!StringUtil.isEmptyString(result)){
				return result;
			}
		}
		if(StringUtil.isEmptyString(mNickname)){
			if(user != null){
				result = user.getDisplayName();
			}
		} else {
			result = mNickname;
		}
		return result;
	}

	public String getSortLetters() {
		return StringUtil.isEmptyString(mSortLetter) ? "#" : mSortLetter;
	}

	public String getNamepy() {
		return StringUtil.isEmptyString(mPinYin) ? "#" : mPinYin;
	}

	/**
	 * An empty name returns with nothing changed. Empty pinyin returns after overwriting mPinYin,
	 * which leaves the previous sort letter in place.
	 */
	public void updatePinYin(String displayName) {
		if(StringUtil.isEmptyString(displayName)){
			return;
		}
		mPinYin = CharacterParser.getPingYin(displayName);
		if(StringUtil.isEmptyString(mPinYin)){
			return;
		}
		mSortLetter = mPinYin.substring(0, 1).toUpperCase();
		// 正则表达式判断首字母是否是英文字母
		if (!mSortLetter.matches("[A-Z]")) {
			mSortLetter = "#";
		}
	}

	public String getName() {
		return user != null ? user.getName() : "";
	}
}
