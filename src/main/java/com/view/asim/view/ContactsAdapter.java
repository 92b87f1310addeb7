/*
 * Adapter for the contact picker, keeping rows and selection flags in two parallel lists.
 * fillSelection keeps the two lists the same length and runs on construction, on refresh, before
 * each selection change and in getView. getView works out the letter header by scanning for the
 * first item with the same initial and takes the name and avatar from the User behind the item. In
 * select mode it chooses the mark, and forbidden names take priority over the selection flag.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.manager.AvatarManager;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人列表(UserListActivity)：各项为 User 或 GroupUser，按拼音排好序，同一首字母的第一行上方显示该字母。
 * 展示模式(MODE_DISPLAY)只列出；选择模式(MODE_SELECT)每行右侧显示选中/未选标记，
 * 名单 forbiddenNames 里的人(如已是群成员)显示为不可选，标记的 tag 为 "forbidden"。
 * 名字控件的 tag 为该项，另以 "aim_user".hashCode() 为键也存放该项(长按群成员时用)。
 */
public class ContactsAdapter extends BaseAdapter {

	public static final int MODE_DISPLAY = 1;
	public static final int MODE_SELECT = 2;

	private final LayoutInflater mInflater;
	private List<Object> mList;
	private final int mMode;
	/** 与 mList 一一对应的选中状态 */
	private List<Boolean> mIsSelected;
	private final List<String> mForbiddenNames;

	private View.OnClickListener mOnClickListener;
	private View.OnLongClickListener mGroupMemberLongClickListener;

	public ContactsAdapter(Context context, List<Object> list, int mode, List<Boolean> isSelected,
			List<String> forbiddenNames) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mMode = mode;
		mIsSelected = isSelected;
		mForbiddenNames = forbiddenNames;
		fillSelection();
	}

	/**
	 * Pads the flags with false, or trims them from the end, until there is one per item. For
	 * example, 3 flags and 5 items gives two more false entries. A list passed in by the caller is
	 * changed in place; only a null one is replaced with a new list.
	 */
	private void fillSelection() {
		if (mIsSelected == null) {
			mIsSelected = new ArrayList<Boolean>();
		}
		while (mIsSelected.size() < getCount()) {
			mIsSelected.add(false);
		}
		while (mIsSelected.size() > getCount()) {
			mIsSelected.remove(mIsSelected.size() - 1);
		}
	}

	/** 换成新的列表，全部取消选中 */
	public void refreshList(List<Object> list) {
		mList = list;
		// Clearing first means every item of the new list starts unselected, instead of keeping
		// old flags by position.
		mIsSelected.clear();
		fillSelection();
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setmGroupMemberLongClickListener(View.OnLongClickListener listener) {
		mGroupMemberLongClickListener = listener;
	}

	/** 设置第 position 项的选中状态 */
	public void updateSelection(int position, boolean selected) {
		fillSelection();
		// Positions outside the list, including -1 from a failed lookup, are ignored without
		// notifying.
		if (position >= 0 && position < mIsSelected.size()) {
			mIsSelected.set(position, selected);
			notifyDataSetChanged();
		}
	}

	/** 设置与 item 相同(equals)的那一项的选中状态 */
	public void updateSelection(User item, boolean selected) {
		updateSelection(indexOf(item), selected);
	}

	public void updateSelection(GroupUser item, boolean selected) {
		updateSelection(indexOf(item), selected);
	}

	private int indexOf(Object item) {
		// List.indexOf matches by equals and returns the first match.
		return item == null || mList == null ? -1 : mList.indexOf(item);
	}

	/** 全部取消选中 */
	public void setFalse() {
		for (int i = 0; i < mIsSelected.size(); i++) {
			mIsSelected.set(i, false);
		}
		notifyDataSetChanged();
	}

	/** 首字母为 section 的第一项的位置，没有时为 -1 */
	public int getPositionForSection(int section) {
		// Compares the uppercased first sort letter with section as a char code, so section 'B'
		// (66) matches both "b…" and "B…". Items without sort letters never match.
		for (int i = 0; i < getCount(); i++) {
			String letters = sortLettersOf(mList.get(i));
			if (letters != null && letters.length() > 0 && Character.toUpperCase(letters.charAt(0)) == section) {
				return i;
			}
		}
		return -1;
	}

	private static String sortLettersOf(Object item) {
		if (item instanceof User) {
			return ((User) item).getSortLetters();
		} else if (item instanceof GroupUser) {
			return ((GroupUser) item).getSortLetters();
		}
		return null;
	}

	/**
	 * GroupUser rows are shown through their wrapped User. Other types give null, which the name,
	 * avatar and forbidden checks allow for.
	 */
	private static User userOf(Object item) {
		if (item instanceof User) {
			return (User) item;
		} else if (item instanceof GroupUser) {
			return ((GroupUser) item).getUser();
		}
		return null;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contacts_item, parent, false);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.contact_catalog_txt);
			holder.avatar = (ImageView) convertView.findViewById(R.id.contact_head_img);
			holder.name = (TextView) convertView.findViewById(R.id.contact_name_txt);
			holder.select = (ImageView) convertView.findViewById(R.id.is_select_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Brings the flags in line with the list in case the list changed size without
		// refreshList.
		fillSelection();

		Object item = mList.get(position);
		User u = userOf(item);

		// 同一首字母只在第一行上方显示
		String letters = sortLettersOf(item);
		String section = letters == null || letters.length() == 0 ? null : letters.substring(0, 1).toUpperCase();
		// The header shows only on the first row with this initial, so for sorted items A, A, B,
		// rows 0 and 2 show "A" and "B". The scan is linear, so each row can cost one pass over
		// the list.
		if (section != null && getPositionForSection(section.charAt(0)) == position) {
			holder.catalog.setText(section);
			holder.catalog.setVisibility(View.VISIBLE);
		} else {
			holder.catalog.setVisibility(View.GONE);
		}

		// A group member's group display name comes first, then the user's display name, then the
		// user's name.
		String name = item instanceof GroupUser ? ((GroupUser) item).getDisplayName()
				: (u == null ? null : u.getDisplayName());
		if (name == null && u != null) {
			name = u.getName();
		}
		holder.name.setText(name);
		holder.name.setTag(item);
		holder.name.setTag("aim_user".hashCode(), item);
		AvatarManager.getInstance().displayUserAvatar(u, holder.avatar);

		if (mMode == MODE_SELECT) {
			holder.select.setVisibility(View.VISIBLE);
			// The forbidden check by user name wins over the selection flag, so a forbidden user
			// shows as forbidden even when flagged selected.
			if (u != null && mForbiddenNames != null && mForbiddenNames.contains(u.getName())) {
				holder.select.setImageResource(R.drawable.forbidden_select_contact);
				holder.select.setTag("forbidden");
			} else if (mIsSelected.get(position)) {
				holder.select.setImageResource(R.drawable.selected);
				holder.select.setTag("selected");
			} else {
				holder.select.setImageResource(R.drawable.unselect);
				holder.select.setTag("unselected");
			}
		} else {
			holder.select.setVisibility(View.GONE);
			holder.select.setTag(null);
		}

		// 行自己的点击、长按(展示群成员时)，未设置时交给列表的 OnItemClickListener
		if (mOnClickListener != null) {
			convertView.setOnClickListener(mOnClickListener);
		}
		if (mGroupMemberLongClickListener != null) {
			convertView.setOnLongClickListener(mGroupMemberLongClickListener);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView catalog;
		ImageView avatar;
		TextView name;
		ImageView select;
	}
}
