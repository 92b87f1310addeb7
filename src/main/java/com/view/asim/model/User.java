/*
 * Holds profile, key, contact-book and display state for one user, and keeps the derived name
 * fields in step with the display name. setNickName and setRemarkNickName recompute pinyin,
 * initials and sort letter through refreshPY. loadNicknameAndNamePY restores stored values and
 * recomputes them only when the stored pinyin is empty. Identity is the JID alone, for both equals
 * and hashCode. The class is Parcelable through writeToParcel and the private Parcel constructor,
 * which must list fields in the same order. It is Cloneable through a shallow copy.
 */
package com.view.asim.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.asim.protobuf.Akeychat;
import com.view.asim.utils.CharacterParser;
import com.view.asim.utils.MD5;
import com.view.asim.utils.StringUtil;

/**
 * 一个用户(好友、陌生人、自己或手机通讯录联系人)。
 * 显示名的优先级：备注名(remarkNickName)、昵称、用户名；拼音、首字母和排序字母随显示名更新，
 * 排序字母"@"排在最前、"#"排在最后。性别为"Male"/"Female"(Akeychat.Sex的名字)。
 */
public class User implements Parcelable, Cloneable {

	/** 通讯录匹配列表中各行的类别(contacFriend) */
	public static final String CONTACT_USER = "contact_user";
	public static final String CONTACT_USER_TITLE = "contact_user_title";
	public static final String PHONE_USER = "phone_user";
	public static final String PHONE_USER_TITLE = "phone_user_title";
	public static final String FRIEND_USER = "friend_user";
	public static final String FRIEND_USER_TITLE = "friend_user_title";

	/** 对方客户端版本中的日期不早于它时支持新的暂态聊天计时 */
	private static final long UNSTABLE_CHAT_TIMER_VER_TIME = 150508;

	private String name;
	private String JID;
	private String nickName;
	private String remarkNickName;
	private String remark;
	private String gender;
	private String region;
	private String contactName;
	private String globalID;
	private String publicKey;
	private String privateKey;
	/**
	 * Starts at -1 until a value is set.
	 */
	private long sipAccountId = -1;
	private String bindingID;
	private boolean passcodeSwitch;
	private String headImgOrignal;
	private String headImgThumb;
	/**
	 * Kept only in memory. It is not written to the Parcel, and clone shares the same Bitmap
	 * object.
	 */
	private Bitmap headImg;
	private boolean showPhoneSwitch;
	private String akeyId;
	/**
	 * Both isSupportNewUnStableChat and isSupportNewUnStableChatTimer read only this field.
	 */
	private String appVer;
	/**
	 * Compared in complareFriendInfo, so any change in it marks the profile as different.
	 */
	private long versionCode;
	private String mPlatform;
	/**
	 * Starts true, unlike the other flags, and is parceled as 1 or 0.
	 */
	private boolean pushStatus = true;
	private boolean screenShotPunish;
	private String securityPhone;
	/**
	 * Written only by refreshPY, loadNicknameAndNamePY and the Parcel constructor.
	 */
	private String namepy;
	private String nameFirstChar;
	/**
	 * Set by refreshPY to one upper-case letter or "#". loadNicknameAndNamePY and setSortLetters
	 * can store any text.
	 */
	private String sortLetters;
	/**
	 * Set only by loadNicknameAndNamePY and the Parcel constructor; there is no separate setter.
	 */
	private String namecode;
	private String phoneName;
	private String phoneNumber;
	private String contacFriend;

	public User() {
	}

	/**
	 * 载入已保存的昵称、拼音等；拼音为空时按显示名重新计算
	 */
	public void loadNicknameAndNamePY(String nickName, String namepy, String sortLetters, String namecode,
			String nameFirstChar, String remarkNickName) {
		// The nickname and remark are stored before refreshPY may run, because refreshPY reads
		// them through getDisplayName.
		this.nickName = nickName;
		this.remarkNickName = remarkNickName;
		this.namecode = namecode;
		// When namepy is empty, the passed sortLetters and nameFirstChar are ignored and all three
		// are recomputed. Otherwise all three are taken as given, even if they no longer match the
		// names.
		if (StringUtil.isEmptyString(namepy)) {
			refreshPY();
		} else {
			this.namepy = namepy;
			this.sortLetters = sortLetters;
			this.nameFirstChar = nameFirstChar;
		}
	}

	/**
	 * 按显示名计算拼音、拼音首字母和排序字母。例如"张三"得到"zhangsan"、"zs"和"Z"；
	 * 拼音不以英文字母开头时排序字母为"#"。
	 */
	private void refreshPY() {
		String displayName = getDisplayName();
		// With no display name at all, the old pinyin fields are left as they were rather than
		// cleared.
		if (StringUtil.isEmptyString(displayName)) {
			return;
		}
		namepy = CharacterParser.getPingYin(displayName);
		nameFirstChar = CharacterParser.getPinYinHeadChar(displayName);
		// Empty pinyin gives "#" but keeps nameFirstChar exactly as CharacterParser returned it.
		if (StringUtil.isEmptyString(namepy)) {
			sortLetters = "#";
			return;
		}
		String first = namepy.substring(0, 1).toUpperCase();
		// For example, pinyin "lisi" gives "L", and pinyin starting with a digit, such as "9a",
		// gives "#".
		sortLetters = first.matches("[A-Z]") ? first : "#";
	}

	/**
	 * Falls through to name, which may itself be null, when both nicknames are empty according to
	 * StringUtil.isEmptyString.
	 */
	public String getDisplayName() {
		if (!StringUtil.isEmptyString(remarkNickName)) {
			return remarkNickName;
		}
		if (!StringUtil.isEmptyString(nickName)) {
			return nickName;
		}
		return name;
	}

	public boolean userNickNameIsempty() {
		return StringUtil.isEmptyString(nickName);
	}

	/**
	 * 比较服务器返回的好友资料与本地的是否一致(版本号和各项公开资料)
	 */
	public boolean complareFriendInfo(User other) {
		if (other == null) {
			return false;
		}
		// Compares only profile fields. JID, remarkNickName, contact-book fields, privateKey,
		// sipAccountId, pushStatus, securityPhone and the cached pinyin are ignored, so changes to
		// those never make the result false. For example, the same versionCode with a different
		// nickName returns false.
		return versionCode == other.versionCode && same(name, other.name) && same(nickName, other.nickName)
				&& same(gender, other.gender) && same(region, other.region) && same(remark, other.remark)
				&& same(headImgThumb, other.headImgThumb) && same(headImgOrignal, other.headImgOrignal)
				&& same(publicKey, other.publicKey) && same(bindingID, other.bindingID)
				&& same(akeyId, other.akeyId) && same(appVer, other.appVer) && same(mPlatform, other.mPlatform)
				&& showPhoneSwitch == other.showPhoneSwitch && passcodeSwitch == other.passcodeSwitch
				&& screenShotPunish == other.screenShotPunish;
	}

	private static boolean same(String a, String b) {
		// Two nulls are equal; a null and any string are not.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 客户端版本号中的日期(yymmdd)，取版本号最后一段的数字，例如"2.1.0.150508b"得到150508；没有时为0
	 */
	private static long getVerTime(String appVer) {
		if (appVer == null) {
			return 0;
		}
		// lastIndexOf returns -1 when there is no dot, so the whole string is used. For example,
		// "3.0.1" gives 1. "beta" leaves no digits, so parseLong throws and 0 is returned. More
		// than 19 digits overflows and also gives 0.
		String last = appVer.substring(appVer.lastIndexOf('.') + 1).replaceAll("[^0-9]", "");
		try {
			return Long.parseLong(last);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 上报了版本号的客户端支持新的暂态聊天，老客户端不上报版本号
	 */
	public boolean isSupportNewUnStableChat() {
		return !StringUtil.isEmptyString(appVer);
	}

	public boolean isSupportNewUnStableChatTimer() {
		// For example, appVer "3.0.1" yields 1, which is below the constant, so the result is
		// false. A null appVer yields 0 and is also false.
		return getVerTime(appVer) >= UNSTABLE_CHAT_TIMER_VER_TIME;
	}

	public static Akeychat.Sex transformSex(String gender) {
		// Anything other than exactly "Female", including null or lower-case text, maps to Male.
		return Akeychat.Sex.Female.name().equals(gender) ? Akeychat.Sex.Female : Akeychat.Sex.Male;
	}

	public static Akeychat.AppPlt transformPlatform(String platform) {
		// Matches enum names exactly and case-sensitively; null or unknown text falls back to
		// Android.
		for (Akeychat.AppPlt plt : Akeychat.AppPlt.values()) {
			if (plt.name().equals(platform)) {
				return plt;
			}
		}
		return Akeychat.AppPlt.Android;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJID() {
		return JID;
	}

	public void setJID(String jID) {
		JID = jID;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
		// Recomputes pinyin at once, but the result changes only when no remark nickname is set,
		// since the remark takes precedence in getDisplayName.
		refreshPY();
	}

	public String getRemarkNickName() {
		return remarkNickName;
	}

	public void setRemarkNickName(String remarkNickName) {
		this.remarkNickName = remarkNickName;
		// Setting null or empty makes the display name fall back to the nickname and then to name,
		// and the sort fields follow.
		refreshPY();
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getGlobalID() {
		return globalID;
	}

	public void setGlobalID(String globalID) {
		this.globalID = globalID;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public long getSipAccountId() {
		return sipAccountId;
	}

	public void setSipAccountId(long sipAccountId) {
		this.sipAccountId = sipAccountId;
	}

	public String getBindingID() {
		return bindingID;
	}

	public void setBindingID(String bindingID) {
		this.bindingID = bindingID;
	}

	public boolean getPasscodeSwitch() {
		return passcodeSwitch;
	}

	public void setPasscodeSwitch(boolean passcodeSwitch) {
		this.passcodeSwitch = passcodeSwitch;
	}

	public String getHeadImgOrignal() {
		return headImgOrignal;
	}

	public void setHeadImgOrignal(String headImgOrignal) {
		this.headImgOrignal = headImgOrignal;
	}

	public String getHeadImgThumb() {
		return headImgThumb;
	}

	public void setHeadImgThumb(String headImgThumb) {
		this.headImgThumb = headImgThumb;
	}

	/**
	 * @return 头像缩略图地址的MD5，没有头像时为null
	 */
	public String getHeadImgHash() {
		// Recomputed on every call from the current thumbnail address.
		return headImgThumb == null ? null : MD5.MD5Hash(headImgThumb);
	}

	public Bitmap getHeadImg() {
		return headImg;
	}

	public void setHeadImg(Bitmap headImg) {
		this.headImg = headImg;
	}

	public boolean getShowPhoneSwitch() {
		return showPhoneSwitch;
	}

	/**
	 * @param showPhoneSwitch "true"或"on"为打开
	 */
	public void setShowPhoneSwitch(String showPhoneSwitch) {
		// Matching is exact, so "TRUE", "1" or null all turn the switch off.
		this.showPhoneSwitch = "true".equals(showPhoneSwitch) || "on".equals(showPhoneSwitch);
	}

	public String getAkeyId() {
		return akeyId;
	}

	public void setAkeyId(String akeyId) {
		this.akeyId = akeyId;
	}

	public String getAppVer() {
		return appVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public long getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(long versionCode) {
		this.versionCode = versionCode;
	}

	public String getmPlatform() {
		return mPlatform;
	}

	public void setmPlatform(String platform) {
		this.mPlatform = platform;
	}

	public boolean getPushStatus() {
		return pushStatus;
	}

	public void setPushStatus(boolean pushStatus) {
		this.pushStatus = pushStatus;
	}

	public boolean isScreenShotPunish() {
		return screenShotPunish;
	}

	public void setScreenShotPunish(boolean screenShotPunish) {
		this.screenShotPunish = screenShotPunish;
	}

	public String getSecurityPhone() {
		return securityPhone;
	}

	public void setSecurityPhone(String securityPhone) {
		this.securityPhone = securityPhone;
	}

	public String getNamepy() {
		// Returns empty text instead of null, so callers can compare or sort without a null check.
		return namepy == null ? "" : namepy;
	}

	public String getNameFirstChar() {
		return nameFirstChar;
	}

	public String getSortLetters() {
		// A user whose sort letter was never computed reads as "#", for example one with no
		// display name.
		return StringUtil.isEmptyString(sortLetters) ? "#" : sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getNamecode() {
		return namecode;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getContacFriend() {
		return contacFriend;
	}

	public void setContacFriend(String contacFriend) {
		this.contacFriend = contacFriend;
	}

	@Override
	public User clone() {
		try {
			// Shallow copy: the clone shares the same String and Bitmap objects, and only the
			// field values themselves are copied.
			return (User) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * 同一个JID即同一个用户
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof User)) {
			return false;
		}
		User other = (User) o;
		// A user with a null JID equals no other instance, not even one that also has a null JID.
		// hashCode returns 0 for such users, which stays consistent with this.
		return JID != null && JID.equals(other.JID);
	}

	@Override
	public int hashCode() {
		return JID == null ? 0 : JID.hashCode();
	}

	@Override
	public String toString() {
		return "User [name=" + name + ", jid=" + JID + ", nick=" + nickName + ", remarkNick=" + remarkNickName
				+ ", ver=" + versionCode + ", appVer=" + appVer + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor exactly. headImg is left out, so a copy
		// rebuilt from the Parcel has no bitmap.
		dest.writeString(name);
		dest.writeString(JID);
		dest.writeString(nickName);
		dest.writeString(remarkNickName);
		dest.writeString(remark);
		dest.writeString(gender);
		dest.writeString(region);
		dest.writeString(contactName);
		dest.writeString(globalID);
		dest.writeString(publicKey);
		dest.writeString(privateKey);
		dest.writeLong(sipAccountId);
		dest.writeString(bindingID);
		// Booleans are written as the ints 1 or 0 and read back with != 0.
		dest.writeInt(passcodeSwitch ? 1 : 0);
		dest.writeString(headImgOrignal);
		dest.writeString(headImgThumb);
		dest.writeInt(showPhoneSwitch ? 1 : 0);
		dest.writeString(akeyId);
		dest.writeString(appVer);
		dest.writeLong(versionCode);
		dest.writeString(mPlatform);
		dest.writeInt(pushStatus ? 1 : 0);
		dest.writeInt(screenShotPunish ? 1 : 0);
		dest.writeString(securityPhone);
		dest.writeString(namepy);
		dest.writeString(nameFirstChar);
		dest.writeString(sortLetters);
		dest.writeString(namecode);
		dest.writeString(phoneName);
		dest.writeString(phoneNumber);
		dest.writeString(contacFriend);
	}

	private User(Parcel in) {
		// Reads in writeToParcel's order; any mismatch would shift every later field into the
		// wrong slot.
		name = in.readString();
		JID = in.readString();
		nickName = in.readString();
		remarkNickName = in.readString();
		remark = in.readString();
		gender = in.readString();
		region = in.readString();
		contactName = in.readString();
		globalID = in.readString();
		publicKey = in.readString();
		privateKey = in.readString();
		sipAccountId = in.readLong();
		bindingID = in.readString();
		passcodeSwitch = in.readInt() != 0;
		headImgOrignal = in.readString();
		headImgThumb = in.readString();
		showPhoneSwitch = in.readInt() != 0;
		akeyId = in.readString();
		appVer = in.readString();
		versionCode = in.readLong();
		mPlatform = in.readString();
		pushStatus = in.readInt() != 0;
		screenShotPunish = in.readInt() != 0;
		securityPhone = in.readString();
		namepy = in.readString();
		nameFirstChar = in.readString();
		sortLetters = in.readString();
		namecode = in.readString();
		phoneName = in.readString();
		phoneNumber = in.readString();
		contacFriend = in.readString();
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
