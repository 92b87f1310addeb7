/*
 * Turns a list of users into list-view rows, picking one of six row kinds for each user from its
 * contact-friend marker. Three kinds are section title rows; the other three are user rows with
 * invitation, request or added controls. Each clickable view gets its user as tag before the
 * matching caller-supplied listener is attached, so the listener can read the user back. Letter
 * headers for phone users rely on getSectionForPosition and getPositionForSection scanning the
 * same list, which setUserList can replace at any time.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.model.User;

import java.util.List;

/**
 * 适配器，显示手机所有联系人
 */
public class PhoneContactAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Row kinds returned by getItemViewType: 1 to 3 are title rows holding a single text, and 4 to
	 * 6 are user rows sharing one layout.
	 */
	public static final  int VALUE_CONTACT_USER_TITLE=1;
	public static final  int VALUE_PHONE_USER_TITLE=2;
	public static final  int VALUE_FRIEND_USER_TITLE=3;
	public static final  int VALUE_CONTACT_USER=4;
	public static final  int VALUE_PHONE_USER=5;
	public static final  int VALUE_FRIEND_USER=6;

	private Context mContext;

    /**
     * Can be null, which getCount turns into zero rows; getItem, getView and the section methods
     * index it without a check.
     */
    private List<User> mContactUsers = null;

	/**
	 * Attached in getView: the first to the invitation button of phone users, the second to the
	 * request button of contact users, the third to the whole info area of friend users.
	 */
	private View.OnClickListener minvitationListener = null;
	private View.OnClickListener maddListener = null;
	private View.OnClickListener addedListener = null;
    // 填充 view
    private LayoutInflater mInflater = null;

	/**
	 * Format pattern read once from resources; getView fills it with the display name and then the
	 * phone name for contact and friend rows.
	 */
	private String phoneAndNiceName;

	/**
	 * 初始化
	 * @param context
	 */

	public PhoneContactAdapter(Context context, List<User> list,
							   View.OnClickListener invitationClickListener, View.OnClickListener addClickListener, View.OnClickListener addedListener) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);
		this.mContactUsers = list;
		this.minvitationListener = invitationClickListener;
		this.maddListener = addClickListener;
		this.addedListener =addedListener;
		this.phoneAndNiceName=context.getResources().getString(R.string.new_user_name_string);
	}

	/**
	 * 设置ListView数据
	 * @param list
	 */
	public void setUserList(List<User> list) {
		// The new list replaces the old one by reference, and notifyDataSetChanged makes the list
		// view ask for counts and rows again.
		this.mContactUsers = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mContactUsers == null ? 0 : mContactUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mContactUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		User user = this.mContactUsers.get(position);
		return parseContentType(user);
	}

	/**
	 * 获取item type
	 * @param user
	 * @return
     */

	private int parseContentType(User user) {
		int type;
		// The marker must not be null, since equals is called on it; any value that matches none
		// of the five constants falls through to VALUE_FRIEND_USER.
		String ContactFriend = user.getContacFriend();
			if (ContactFriend.equals(User.CONTACT_USER_TITLE)) {
				type = VALUE_CONTACT_USER_TITLE;
			} else if (ContactFriend.equals(User.PHONE_USER_TITLE)) {
				type = VALUE_PHONE_USER_TITLE;
			} else if (ContactFriend.equals(User.FRIEND_USER_TITLE)) {
				type = VALUE_FRIEND_USER_TITLE;

			} else if (ContactFriend.equals(User.PHONE_USER)) {
				type = VALUE_PHONE_USER;
			} else if (ContactFriend.equals(User.CONTACT_USER)) {
				type = VALUE_CONTACT_USER;
			} else {
				type = VALUE_FRIEND_USER;
			}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		User user = this.mContactUsers.get(position);
		int type = getItemViewType(position);

		ViewHolder holder = null;
		ViewHolderTitle holderTitle = null;
		// Both holders were set to null just above, so this test always passes and a fresh row is
		// inflated on each call; convertView is never reused, so a recycled view of another kind
		// never reaches the filling step below.
		if (convertView == null ||  holderTitle == null || holder == null
				|| holderTitle == null
				|| holder == null || holderTitle == null
				|| holder == null) {
			switch (type) {
			case VALUE_CONTACT_USER_TITLE: {//contact title
				ViewHolderTitle viewHolderTitle = new ViewHolderTitle();
				convertView = mInflater.inflate(R.layout.phone_content_title_item, null);
				viewHolderTitle.tvContentTitle = (TextView) convertView.findViewById(R.id.content_title);
				viewHolderTitle.tvContentTitle.setText(mContext.getString(R.string.without_adding));
				convertView.setTag(viewHolderTitle);
			}
				break;

			case VALUE_PHONE_USER_TITLE: {

				ViewHolderTitle viewHolderTitle = new ViewHolderTitle();
				convertView = mInflater.inflate(R.layout.phone_content_title_item, null);
				viewHolderTitle.tvContentTitle = (TextView) convertView.findViewById(R.id.content_title);
				viewHolderTitle.tvContentTitle.setText(mContext.getString(R.string.no_registered_users));
				convertView.setTag(viewHolderTitle);
			}
			break;
			case VALUE_FRIEND_USER_TITLE: {

				ViewHolderTitle viewHolderTitle = new ViewHolderTitle();
				convertView = mInflater.inflate(R.layout.phone_content_title_item, null);
				viewHolderTitle.tvContentTitle = (TextView) convertView.findViewById(R.id.content_title);
				viewHolderTitle.tvContentTitle.setText(mContext.getString(R.string.has_been_added));
				convertView.setTag(viewHolderTitle);
			}
			break;
			case VALUE_CONTACT_USER: {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.add_contact_friends_item, null);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.catalog);
				holder.tvName = (TextView) convertView.findViewById(R.id.new_user_name_txt);
				holder.tvNumber = (TextView) convertView.findViewById(R.id.new_user_phone_txt);
				holder.bInvitation= (Button) convertView.findViewById(R.id.invitation_btn );
				holder.btnAdd=(Button)convertView.findViewById(R.id.have_added_btn);
				holder.btnRequest=(Button)convertView.findViewById(R.id.request_btn);
				convertView.setTag(holder);
			}
			break;
			case VALUE_PHONE_USER: {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.add_contact_friends_item, null);
				holder.tvTitle= (TextView) convertView.findViewById(R.id.catalog);
				holder.tvName = (TextView) convertView.findViewById(R.id.new_user_name_txt);
				holder.tvNumber = (TextView) convertView.findViewById(R.id.new_user_phone_txt);
				holder.bInvitation= (Button) convertView.findViewById(R.id.invitation_btn );
				holder.btnAdd=(Button)convertView.findViewById(R.id.have_added_btn);
				holder.btnRequest=(Button)convertView.findViewById(R.id.request_btn);
				convertView.setTag(holder);
			}
			break;
			case VALUE_FRIEND_USER: {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.add_contact_friends_item, null);
				holder.tvTitle= (TextView) convertView.findViewById(R.id.catalog);
				holder.tvName= (TextView) convertView.findViewById(R.id.new_user_name_txt);
				holder.tvNumber= (TextView) convertView.findViewById(R.id.new_user_phone_txt);
				holder.bInvitation= (Button) convertView.findViewById(R.id.invitation_btn );
				holder.btnAdd=(Button)convertView.findViewById(R.id.have_added_btn);
				holder.btnRequest=(Button)convertView.findViewById(R.id.request_btn);
				// Only friend rows keep this area, because it is the click target for
				// addedListener below.
				holder.linearLayout=(LinearLayout)convertView.findViewById(R.id.phone_content);
				convertView.setTag(holder);
			}
			break;
			default:
				break;
			}
		}

		
		// Second pass fills user rows; holder is non-null here only for kinds 4 to 6, the only
		// cases that touch it, while title rows were completed above.
		switch (type) {
		
		// The request button is tagged with the user so maddListener can read it from the clicked
		// view; the other two buttons are hidden.
		case VALUE_CONTACT_USER: {
			holder.tvNumber.setText(user.getPhoneNumber());
			holder.tvName.setText(String.format(phoneAndNiceName,user.getDisplayName(),user.getPhoneName()));
			holder.btnAdd.setVisibility(View.GONE);
			holder.bInvitation.setVisibility(View.GONE);
			holder.btnRequest.setVisibility(View.VISIBLE);
			holder.btnRequest.setTag(user);
			holder.btnRequest.setOnClickListener(maddListener);

		}
			break;
		case VALUE_PHONE_USER: {
			// A letter header shows only on the first row of its letter: for sort letters starting
			// with A, section is 65 and getPositionForSection(65) returns the first index
			// beginning with A or a, so only that row matches and later A rows hide the header.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(user.getSortLetters());
			} else {
				holder.tvTitle.setVisibility(View.GONE);
			}
			holder.tvName.setText(user.getPhoneName());
			holder.tvNumber.setText(user.getPhoneNumber());
			holder.bInvitation.setVisibility(View.VISIBLE);
			holder.btnAdd.setVisibility(View.GONE);
			holder.btnRequest.setVisibility(View.GONE);
			holder.bInvitation.setTag(user);
			holder.bInvitation.setOnClickListener(minvitationListener);
		}
			break;
		// Friend rows tag and listen on the info area, not a button; the visible added button gets
		// no listener here.
		case VALUE_FRIEND_USER: {
			holder.tvNumber.setText(user.getPhoneNumber());
			holder.tvName.setText(String.format(phoneAndNiceName,user.getDisplayName(),user.getPhoneName()));
			holder.bInvitation.setVisibility(View.GONE);
			holder.btnAdd.setVisibility(View.VISIBLE);
			holder.btnRequest.setVisibility(View.GONE);
			holder.linearLayout.setTag(user);
			holder.linearLayout.setOnClickListener(addedListener);

		}
			break;
		default:
			break;
		}
		
		return convertView;
	}

	class ViewHolderTitle {
		//标题
		public TextView tvContentTitle;
	}

	/**
	 * Holder for the shared user-row layout; linearLayout is filled only for friend rows and stays
	 * null for contact and phone rows.
	 */
	class ViewHolder {
        //标题
        public TextView tvTitle;
        //姓名
		public TextView tvName;
        //手机号
        public TextView tvNumber;
        //邀请按钮
        public Button bInvitation;
        //已添加
        public Button btnAdd;
        //发送请求
        public Button btnRequest;
        /**
         * 好友显示位置：包含姓名、nice name、手机号
         */
        public LinearLayout linearLayout;


    }

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Scans every row, skipping those without sort letters, and returns the first index whose
		// upper-cased first letter equals the section code, or -1 when none does; since no
		// position equals -1, that letter gets no header.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mContactUsers.get(i).getSortLetters();
			if (sortStr == null) {
				continue;
			}
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the raw first character of the sort letters as an int, with no case
		// change; the row's sort letters must be non-null and non-empty.
		return this.mContactUsers.get(position).getSortLetters().charAt(0);
	}
}
