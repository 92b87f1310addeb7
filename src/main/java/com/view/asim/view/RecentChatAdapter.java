/*
 * Binds the recent-session list to recent_chat_item rows. getView reuses recycled rows through a
 * ViewHolder stored as the row tag, then fills the row from a ChatHisBean. Group sessions get
 * their name and avatar through GroupManager. Other sessions get them through ContacterManager,
 * with the peer JID as the fallback name. Items that are not ChatHisBean leave the recycled row's
 * old contents in place and only clear the name tag.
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
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FaceConversionUtil;

import java.util.List;

/**
 * 消息页的最近会话列表：每行对方(或群)头像与名字、最后一条消息、时间和未读数。
 * 名字控件的 tag 为该行的 ChatHisBean。直接显示调用者的列表，列表变化后 notifyDataSetChanged 即可。
 */
public class RecentChatAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final List<Object> mSessions;

	public RecentChatAdapter(Context context, List<Object> sessions) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSessions = sessions;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the ListView never asks for a row from it.
		return mSessions == null ? 0 : mSessions.size();
	}

	@Override
	public Object getItem(int position) {
		return mSessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so an id follows the slot, not the session, when
		// the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only for a freshly inflated row; a recycled row brings its
		// ViewHolder in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recent_chat_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar_img);
			holder.name = (TextView) convertView.findViewById(R.id.contact_name_txt);
			holder.time = (TextView) convertView.findViewById(R.id.msg_time_txt);
			holder.content = (TextView) convertView.findViewById(R.id.msg_content_txt);
			holder.unread = (TextView) convertView.findViewById(R.id.unread_msg_count_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object item = mSessions.get(position);
		// Clearing the tag keeps a recycled row from still carrying the previous row's
		// ChatHisBean.
		if (!(item instanceof ChatHisBean)) {
			holder.name.setTag(null);
			return convertView;
		}
		ChatHisBean bean = (ChatHisBean) item;
		holder.name.setTag(bean);

		String jid = bean.getWith();
		String name = jid;
		// For a group, the JID is first turned into a simple name and then looked up. An unknown
		// group keeps the JID as its name and gets the default group avatar.
		if ("group".equals(bean.getChatType())) {
			Group g = GroupManager.getInstance().getGroupbySimplename(
					GroupManager.getInstance().getSimpleNameByGroupname(jid));
			if (g != null) {
				name = g.getNickName();
				AvatarManager.getInstance().displayGroupAvatar(g, holder.avatar);
			} else {
				AvatarManager.getInstance().displayAvatar("group", null, holder.avatar);
			}
		} else {
			// If the JID is the logged-in user's own, the user from getPrivateCloud is used
			// instead of a contact lookup. The avatar call receives u even when it is null.
			User u = ContacterManager.getInstance().isUserMebyJID(jid) ? ContacterManager.getInstance().getPrivateCloud()
					: ContacterManager.getInstance().getUserIncontacters(jid);
			if (u != null && u.getDisplayName() != null) {
				name = u.getDisplayName();
			}
			AvatarManager.getInstance().displayUserAvatar(u, holder.avatar);
		}
		holder.name.setText(name);

		// 阅后即焚消息不显示内容
		if ("burn_after_read".equals(bean.getDestroy())) {
			holder.content.setText(R.string.this_is_should_burn_msg);
		} else {
			// Face codes in the content are converted at the content view's own text size, so the
			// emoticons match the text. Null content shows as empty.
			holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(mContext,
					bean.getContent() == null ? "" : bean.getContent(), (int) holder.content.getTextSize()));
		}

		// A missing or non-numeric timestamp leaves time at 0, and that shows an empty time
		// instead of an epoch date.
		long time = 0;
		try {
			time = Long.parseLong(bean.getTimestamp());
		} catch (Exception e) {
			// 没有时间
		}
		holder.time.setText(time > 0 ? DateUtil.getMDHM(time) : "");

		int unread = bean.getUnreadCount();
		if (unread > 0) {
			// Counts are capped for display: 150 shows as 99+ and 7 shows as 7. Zero or less hides
			// the badge, so a recycled row does not keep an old count.
			holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Child views of one row, found once when the row is inflated.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView time;
		TextView content;
		TextView unread;
	}
}
