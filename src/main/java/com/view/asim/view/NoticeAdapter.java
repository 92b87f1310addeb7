/*
 * Binds each Notice to a recycled notice_item row through a ViewHolder. The row's status and the
 * listeners passed in decide whether it shows the action buttons or a status text. Callers hand in
 * the click listeners and read the Notice back from the tag of the view that was tapped. After
 * replacing the list with setNoticeList, the caller must notify the adapter to redraw.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.manager.AvatarManager;
import com.view.asim.model.Notice;

import java.util.List;

/**
 * 通知列表(好友请求、入群申请)：每行头像、标题、内容，以及待处理时的按钮或处理结果。
 * 好友通知只有“同意”(accept_btn，对方的请求 add_request 待我同意时显示；我的请求 wait_accept 显示“等待验证”)；
 * 入群申请(待处理 wait_handle)有“同意”“拒绝”两个按钮。按钮与标题控件的 tag 均为该行的 Notice。
 */
public class NoticeAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private List<Notice> mNotices;
	/** 好友通知的“同意”，或入群申请的“同意” */
	private final View.OnClickListener mAcceptListener;
	/** 入群申请的“拒绝”；好友通知为 null */
	private final View.OnClickListener mRejectListener;
	private View.OnClickListener mItemListener;
	private View.OnLongClickListener mItemLongListener;

	/**
	 * Friend notices use this constructor, so the reject listener is null and rows in wait_handle
	 * show no buttons.
	 */
	public NoticeAdapter(Context context, List<Notice> notices, View.OnClickListener acceptListener) {
		this(context, notices, acceptListener, null);
	}

	/**
	 * allowListener becomes the accept listener, and group requests pass both listeners.
	 */
	public NoticeAdapter(Context context, List<Notice> notices, View.OnClickListener allowListener,
			View.OnClickListener rejectListener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mNotices = notices;
		mAcceptListener = allowListener;
		mRejectListener = rejectListener;
	}

	public void setNoticeList(List<Notice> notices) {
		mNotices = notices;
	}

	/** 点一行(行自己处理，不再经过列表的 OnItemClickListener) */
	public void setmItemListener(View.OnClickListener listener) {
		mItemListener = listener;
	}

	public void setmItemLongListener(View.OnLongClickListener listener) {
		mItemLongListener = listener;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows. getItem and getView still index
		// the list directly.
		return mNotices == null ? 0 : mNotices.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notice_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.new_user_avatar_img);
			holder.title = (TextView) convertView.findViewById(R.id.new_user_name_txt);
			holder.content = (TextView) convertView.findViewById(R.id.new_user_content_txt);
			holder.status = (TextView) convertView.findViewById(R.id.new_user_status_txt);
			holder.accept = (Button) convertView.findViewById(R.id.accept_btn);
			holder.reject = (Button) convertView.findViewById(R.id.reject_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Notice n = mNotices.get(position);
		holder.title.setText(n.getTitle());
		// Both the title and the buttons carry the Notice, so a listener can find which notice was
		// tapped from the view it receives.
		holder.title.setTag(n);
		holder.content.setText(n.getContent());
		AvatarManager.getInstance().displayAvatar("single", n.getAvatarUrl(), holder.avatar);

		holder.accept.setTag(n);
		holder.reject.setTag(n);
		holder.accept.setOnClickListener(mAcceptListener);
		// The listeners are set again on every bind because a recycled row may have belonged to
		// another notice. The reject listener may be null here.
		holder.reject.setOnClickListener(mRejectListener);

		String status = n.getStatus();
		// A button shows only if its listener exists. For example, an add_request row with the
		// two-argument constructor shows accept and hides reject. A wait_handle row there shows no
		// buttons and falls back to statusText, which returns an empty string.
		boolean waitAccept = "add_request".equals(status) && mAcceptListener != null;
		boolean waitHandle = "wait_handle".equals(status) && mRejectListener != null;
		holder.accept.setVisibility(waitAccept || waitHandle ? View.VISIBLE : View.GONE);
		holder.reject.setVisibility(waitHandle ? View.VISIBLE : View.GONE);
		// Buttons and status text are mutually exclusive: while an action is pending, the status
		// line is hidden.
		if (waitAccept || waitHandle) {
			holder.status.setVisibility(View.GONE);
		} else {
			holder.status.setText(statusText(n.getType(), status));
			holder.status.setVisibility(View.VISIBLE);
		}

		// A listener is set only when one is given, so without it a row keeps whatever listener it
		// already had.
		if (mItemListener != null) {
			convertView.setOnClickListener(mItemListener);
		}
		if (mItemLongListener != null) {
			convertView.setOnLongClickListener(mItemLongListener);
		}
		return convertView;
	}

	/** 已完成的通知中只有好友请求(已同意)与添加好友显示“已添加” */
	private String statusText(String type, String status) {
		// A complete status on other notice types yields an empty text.
		if ("complete".equals(status)) {
			boolean friend = "add_friend_notify".equals(type) || "acc_friend_notify".equals(type);
			return friend ? mContext.getString(R.string.have_added) : "";
		} else if ("wait_accept".equals(status)) {
			return mContext.getString(R.string.notice_wait_accept);
		} else if ("allow_join_group_2".equals(status)) {
			return mContext.getString(R.string.notice_allowed);
		} else if ("reject_join_group_2".equals(status)) {
			return mContext.getString(R.string.notice_rejected);
		}
		return "";
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView title;
		TextView content;
		TextView status;
		Button accept;
		Button reject;
	}
}
