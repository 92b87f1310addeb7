/*
 * Displays contact rows with name, remark, key id, gender icon and avatar, and in SELECT mode a
 * selection icon per row. Selection state lives in a caller-supplied list of booleans that runs
 * parallel to the user list and is toggled by switchSelectStatus. Users whose name is in the
 * forbidden set show a forbidden icon regardless of that flag. Each row carries its User under
 * VIEW_TAG_KEY's hash code, and the icon's tag holds "forbidden", "selected" or "unselect" so
 * click code can read the state from the view.
 */
package com.view.asim.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AvatarManager;
import com.view.asim.model.User;

import java.util.List;
import java.util.Set;

public class AddressBookUserAdapter extends BaseAdapter {

	private static final String TAG = "AddressBookUserAdapter";

	/**
	 * Names of users that cannot be selected; null means none are forbidden.
	 */
	private Set<String> mForbiddenSet;

	private List<User> list;
	private LayoutInflater layoutinfater;
	private Context context;
	private User mTempUser;
	/**
	 * In SELECT mode this list needs an entry for every position of the user list, because getView
	 * reads it by position.
	 */
	private List<Boolean> isSelectedList;

	public static final int SELECT = 7;// 选择模式
	public static final int DISPLAY = 3;// 展示模式

	/**
	 * Starts in DISPLAY; setMode does not notify the list, so a change appears on the next
	 * getView.
	 */
	private int mMode = DISPLAY;

	//tag used in view.
	public static String VIEW_TAG_KEY = "view_tag_key";

	public AddressBookUserAdapter(Context context, List<User> list, List<Boolean> isSelectedList, Set<String> set) {
		this.list = list;
		this.isSelectedList = isSelectedList;
		layoutinfater = LayoutInflater.from(context);
		this.context = context;
		this.mForbiddenSet = set;
	}

	public void setMode(int mode) {

		this.mMode = mode;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public User getItem(int p) {
		return list.get(p);
	}

	@Override
	public long getItemId(int p) {
		return p;
	}

	/**
	 * @param p:the selection position of source data
	 */
	public void switchSelectStatus(int p) {
		// Flips the flag at p and redraws; a null list, or p at or beyond its size, only logs a
		// warning.
		if (isSelectedList == null) {
			Log.w(TAG, "is-select-list is null");
		} else if (p >= isSelectedList.size()) {
			Log.w(TAG, "illegal p do not update");
		} else {
			Boolean isSelected = isSelectedList.get(p);
			isSelectedList.set(p, !isSelected);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * These are fields shared across getView calls rather than locals, so after each call they
	 * hold the last row built.
	 */
	View v = null;

	ViewHolderShow holder = null;

	@Override
	public View getView(int p, View convertView, ViewGroup parent) {

		mTempUser = getItem(p);
		if (convertView == null) {
			v = layoutinfater.inflate(R.layout.address_book_item, null);
			holder = new ViewHolderShow();
			holder.nickname = (TextView) v.findViewById(R.id.address_book_nickname_txt);
			holder.akeyId = (TextView) v.findViewById(R.id.address_book_akeyid_txt);
			holder.akeyIdLayout = v.findViewById(R.id.address_book_akeyid_layout);
			holder.remark = (TextView) v.findViewById(R.id.address_book_remark_txt);
			holder.remarkLayout = v.findViewById(R.id.address_book_remark_layout);

			holder.avatar = (ImageView) v.findViewById(R.id.address_book_avatar);
			holder.gender = (ImageView) v.findViewById(R.id.address_book_gender);
			holder.isSelectView = (ImageView) v.findViewById(R.id.address_is_select_view);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolderShow) v.getTag();
		}

		// Falls back to the raw user name only when the display name is null; an empty display
		// name is still shown.
		if (mTempUser.getDisplayName() != null) {
			holder.nickname.setText(mTempUser.getDisplayName());
		} else {
			holder.nickname.setText(mTempUser.getName());
		}

		holder.nickname.setTag(mTempUser);

		String remark = mTempUser.getRemark();

		// Empty values are written as empty text so that a recycled row does not keep the previous
		// user's remark or key id.
		if (TextUtils.isEmpty(remark)) {

			holder.remark.setText("");
		} else {

			holder.remark.setText(remark);
		}

		String akeyid = mTempUser.getAkeyId();
		if (TextUtils.isEmpty(akeyid)) {
			holder.akeyId.setText("");
		} else {

			holder.akeyId.setText(akeyid);
		}

		String gender = mTempUser.getGender();
		// Only an exact, case-sensitive "Female" or "Male" shows an icon; anything else, null
		// included, hides it with GONE.
		if ("Female".equals(gender)) {
			holder.gender.setVisibility(View.VISIBLE);
			holder.gender.setImageResource(R.drawable.sex_woman_icon);
		} else if ("Male".equals(gender)) {
			holder.gender.setVisibility(View.VISIBLE);
			holder.gender.setImageResource(R.drawable.sex_man_icon);
		} else {
			holder.gender.setVisibility(View.GONE);
		}

		if (SELECT == mMode) {
			holder.isSelectView.setVisibility(View.VISIBLE);
			//is in forbidden-ignore-list , show forbidden select icon
			if (isUserExistsInIgnoreList(mTempUser)) {
				holder.isSelectView.setImageResource(R.drawable.forbidden_select_contact);
				holder.isSelectView.setTag("forbidden");
			} else {
				//normal contacter, judge if selected now
				if (isSelectedList.get(p)) {
					holder.isSelectView.setTag("selected");
					holder.isSelectView.setImageResource(R.drawable.selected);
				} else {
					holder.isSelectView.setTag("unselect");
					holder.isSelectView.setImageResource(R.drawable.unselect1);
				}
			}
		} else {
			holder.isSelectView.setVisibility(View.GONE);
		}

		// The tag is keyed by the string's hashCode, so readers must pass VIEW_TAG_KEY.hashCode()
		// as the key too.
		v.setTag(VIEW_TAG_KEY.hashCode(), mTempUser);

		// Avatar loading is handed to AvatarManager, which also receives the name view.
		AvatarManager.getInstance().displayUserAvatar(mTempUser, holder.avatar, holder.nickname);
		return v;
	}

	/**
	 * judge user's id is exist in forbidden list
	 */
	private boolean isUserExistsInIgnoreList(User u) {

		// Matches on getName, not on the display name.
		return (mForbiddenSet == null) ? false : mForbiddenSet.contains(u.getName());
	}

	class ViewHolderShow {
		TextView nickname;
		TextView akeyId;
		View akeyIdLayout;
		TextView remark;
		View remarkLayout;
		ImageView avatar;
		ImageView gender;
		ImageView isSelectView;
	}
}
