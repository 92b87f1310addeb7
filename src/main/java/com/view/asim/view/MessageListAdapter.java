/*
 * Adapter that maps chat items to rows and updates read state as rows are shown. getItemViewType
 * sorts each item by direction, type and burn flag into one of fifteen view types. getView reuses
 * a recycled row only when its holder has the same type, runs bindCommon for the sender, quote and
 * send state, then one type binder, and finally records unread received messages. Clicks and long
 * clicks go to the listeners the screen sets, with the message or user in the view's tag.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.asim.R;
import com.view.asim.event.ReadMsgEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.ChatTimeStamp;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.IMMessage;
import com.view.asim.model.User;
import com.view.asim.utils.FaceConversionUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 聊天界面的消息列表。各项(ChatMessageItem)为列表首尾的占位(header、bottom)、时间(time)、
 * 新消息分界(history_msg_hint)或一条消息(项的类型即消息类型)。
 * 消息按方向(收到 recv_message 在左、发出 send_message 在右)和类型(文字、图片、语音、视频、文件、名片)
 * 各用一种行；阅后即焚(burn_after_read)的文字、图片、语音、视频不直接显示，而是一个“点击查看”的块
 * (防截屏图片另有提示)；提示消息(tips)居中显示。
 * 各个可点的控件的 tag 为该条消息(头像为 "aim_user".hashCode() 键下的发送者 User)，
 * 点击、长按交给界面设置的监听。文件行的 tag 为 ViewHolderFileProgressShow，下载进度据此更新。
 * 收到的语音的第一个(左)复合图片、发出的语音的第三个(右)复合图片是播放时的动画。
 */
public class MessageListAdapter extends BaseAdapter {

	/**
	 * Received types are odd, sent types are even, and 0 marks centred rows; isLeft depends on
	 * this. For example, TYPE_LEFT_AUDIO 5 is odd and TYPE_RIGHT_AUDIO 6 is even.
	 */
	static final int TYPE_CENTER = 0;
	static final int TYPE_LEFT_TEXT = 1;
	static final int TYPE_RIGHT_TEXT = 2;
	static final int TYPE_LEFT_IMAGE = 3;
	static final int TYPE_RIGHT_IMAGE = 4;
	static final int TYPE_LEFT_AUDIO = 5;
	static final int TYPE_RIGHT_AUDIO = 6;
	static final int TYPE_LEFT_VIDEO = 7;
	static final int TYPE_RIGHT_VIDEO = 8;
	static final int TYPE_LEFT_FILE = 9;
	static final int TYPE_RIGHT_FILE = 10;
	static final int TYPE_LEFT_CARD = 11;
	static final int TYPE_RIGHT_CARD = 12;
	static final int TYPE_LEFT_BURN = 13;
	static final int TYPE_RIGHT_BURN = 14;
	/**
	 * Must stay one more than the highest type, because every value from getItemViewType has to be
	 * below getViewTypeCount.
	 */
	private static final int TYPE_COUNT = 15;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final List<ChatMessageItem> mItems;
	/**
	 * May be null or not yet initialised; thumbnails then stay on the placeholder.
	 */
	private final ImageLoader mImageLoader;
	/** single、group 或 unstable */
	private final String mChatType;
	private final Group mGroup;
	/**
	 * The other party in a single or burn chat. It is null in group chats, where senders come from
	 * mGroup.
	 */
	private final User mUser;

	/** 显示过的未读的收到消息，界面定时据此清会话的未读数 */
	private final List<ChatMessage> mUnreadMsgs = new ArrayList<ChatMessage>();
	/** 正在播放的语音消息的 uniqueId */
	private String mClickAudioMessageId = "";

	private View.OnClickListener mLeftAvatarClickListener;
	private View.OnClickListener mRightAvatarClickListener;
	private View.OnLongClickListener mAvatarLongClickListener;
	private View.OnLongClickListener mMessageContentLongClickListener;
	private View.OnClickListener mSentFailedClickListener;
	private View.OnClickListener mFileClickListener;
	private View.OnClickListener mLeftAudioClickListener;
	private View.OnClickListener mRightAudioClickListener;
	private View.OnClickListener mImageClickListener;
	private View.OnClickListener mVideoClickListener;
	private View.OnClickListener mLeftBurnClickListener;
	private View.OnClickListener mRightBurnClickListener;
	private View.OnClickListener mCardListener;
	private View.OnClickListener mReceiptClickListener;
	private View.OnClickListener mRefHeadClickListener;
	private View.OnLongClickListener mRefHeadLongClickListener;

	/** 群聊 */
	public MessageListAdapter(Context context, List<ChatMessageItem> items, ImageLoader imageLoader, String chatType,
			Group group) {
		this(context, items, imageLoader, chatType, group, null);
	}

	/** 单聊、阅后即焚会话，user 为对方 */
	public MessageListAdapter(Context context, List<ChatMessageItem> items, ImageLoader imageLoader, String chatType,
			User user) {
		this(context, items, imageLoader, chatType, null, user);
	}

	private MessageListAdapter(Context context, List<ChatMessageItem> items, ImageLoader imageLoader,
			String chatType, Group group, User user) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mImageLoader = imageLoader;
		mChatType = chatType;
		mGroup = group;
		mUser = user;
	}

	public List<ChatMessage> getUnreadMsgs() {
		return mUnreadMsgs;
	}

	public String getmClickAudioMessageId() {
		return mClickAudioMessageId;
	}

	public void setmClickAudioMessageId(String id) {
		mClickAudioMessageId = id;
	}

	/** uniqueId 为 msgId 的消息所在的位置，没有时为 -1 */
	public int getPositionByMsgID(String msgId) {
		if (msgId == null || mItems == null) {
			return -1;
		}
		// Linear scan that returns the first item whose message has this uniqueId.
		for (int i = 0; i < mItems.size(); i++) {
			Object value = mItems.get(i).getValue();
			if (value instanceof ChatMessage && msgId.equals(((ChatMessage) value).getUniqueId())) {
				return i;
			}
		}
		return -1;
	}

	public void setLeftAvatarClickListener(View.OnClickListener l) {
		mLeftAvatarClickListener = l;
	}

	public void setRightAvatarClickListener(View.OnClickListener l) {
		mRightAvatarClickListener = l;
	}

	public void setAvatarLongClickListener(View.OnLongClickListener l) {
		mAvatarLongClickListener = l;
	}

	public void setMessageContentLongClickListener(View.OnLongClickListener l) {
		mMessageContentLongClickListener = l;
	}

	public void setSentFailedClickListener(View.OnClickListener l) {
		mSentFailedClickListener = l;
	}

	public void setFileClickListener(View.OnClickListener l) {
		mFileClickListener = l;
	}

	public void setLeftAudioClickListener(View.OnClickListener l) {
		mLeftAudioClickListener = l;
	}

	public void setRightAudioClickListener(View.OnClickListener l) {
		mRightAudioClickListener = l;
	}

	public void setImageClickListener(View.OnClickListener l) {
		mImageClickListener = l;
	}

	public void setVideoClickListener(View.OnClickListener l) {
		mVideoClickListener = l;
	}

	public void setLeftBurnClickListener(View.OnClickListener l) {
		mLeftBurnClickListener = l;
	}

	public void setRightBurnClickListener(View.OnClickListener l) {
		mRightBurnClickListener = l;
	}

	public void setmCardListener(View.OnClickListener l) {
		mCardListener = l;
	}

	public void setmReceiptClickListener(View.OnClickListener l) {
		mReceiptClickListener = l;
	}

	public void setmRefHeadClickListener(View.OnClickListener l) {
		mRefHeadClickListener = l;
	}

	public void setmRefHeadLongClickListener(View.OnLongClickListener l) {
		mRefHeadLongClickListener = l;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Object value = mItems.get(position).getValue();
		if (!(value instanceof ChatMessage)) {
			// Time stamps, the history divider and the placeholders carry no ChatMessage and share
			// the centred row.
			return TYPE_CENTER;
		}
		ChatMessage msg = (ChatMessage) value;
		String type = msg.getType();
		if (type == null || "tips".equals(type)) {
			return TYPE_CENTER;
		}
		// Any direction other than "send_message", including null, is treated as received and goes
		// on the left.
		boolean left = !"send_message".equals(msg.getDir());
		// Burn is checked before the type, so a burn image becomes a burn row and never an image
		// row.
		if (isBurn(msg)) {
			return left ? TYPE_LEFT_BURN : TYPE_RIGHT_BURN;
		}
		if ("image".equals(type)) {
			return left ? TYPE_LEFT_IMAGE : TYPE_RIGHT_IMAGE;
		} else if ("audio".equals(type)) {
			return left ? TYPE_LEFT_AUDIO : TYPE_RIGHT_AUDIO;
		} else if ("video".equals(type)) {
			return left ? TYPE_LEFT_VIDEO : TYPE_RIGHT_VIDEO;
		} else if ("file".equals(type)) {
			return left ? TYPE_LEFT_FILE : TYPE_RIGHT_FILE;
		} else if ("card".equals(type)) {
			return left ? TYPE_LEFT_CARD : TYPE_RIGHT_CARD;
		}
		// Unknown types fall back to a text row.
		return left ? TYPE_LEFT_TEXT : TYPE_RIGHT_TEXT;
	}

	/** 阅后即焚的文字、图片、语音、视频只显示“点击查看” */
	private static boolean isBurn(ChatMessage msg) {
		String type = msg.getType();
		return "burn_after_read".equals(msg.getDestroy())
				&& ("text".equals(type) || "image".equals(type) || "audio".equals(type) || "video".equals(type));
	}

	private static boolean isLeft(int viewType) {
		return viewType % 2 == 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessageItem item = mItems.get(position);
		int viewType = getItemViewType(position);
		if (viewType == TYPE_CENTER) {
			return getCenterView(item, convertView, parent);
		}

		ChatMessage msg = (ChatMessage) item.getValue();
		ViewHolder holder = null;
		// Sent and received rows use different layouts, and file rows use a holder subclass. A
		// view is therefore reused only when its stored type matches exactly; centred rows tag a
		// TextView and always fail this test.
		if (convertView != null && convertView.getTag() instanceof ViewHolder
				&& ((ViewHolder) convertView.getTag()).viewType == viewType) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = createHolder(viewType, parent);
			convertView = holder.row;
		}

		// bindCommon hides every content view first, so each type binder only has to show its own.
		bindCommon(holder, msg, isLeft(viewType));
		switch (viewType) {
		case TYPE_LEFT_TEXT:
		case TYPE_RIGHT_TEXT:
			bindText(holder, msg);
			break;
		case TYPE_LEFT_IMAGE:
		case TYPE_RIGHT_IMAGE:
			bindImage(holder, msg);
			break;
		case TYPE_LEFT_AUDIO:
		case TYPE_RIGHT_AUDIO:
			bindAudio(holder, msg, viewType == TYPE_LEFT_AUDIO);
			break;
		case TYPE_LEFT_VIDEO:
		case TYPE_RIGHT_VIDEO:
			bindVideo(holder, msg);
			break;
		case TYPE_LEFT_FILE:
		case TYPE_RIGHT_FILE:
			bindFile((ViewHolderFileProgressShow) holder, msg);
			break;
		case TYPE_LEFT_CARD:
		case TYPE_RIGHT_CARD:
			bindCard(holder, msg);
			break;
		default:
			bindBurn(holder, msg, viewType == TYPE_LEFT_BURN);
			break;
		}

		if (isLeft(viewType) && "unread".equals(msg.getReadStatus()) && !mUnreadMsgs.contains(msg)) {
			// contains uses equals, so each unread received message is collected once even when
			// its row is bound again. Only text and cards in single or group chats are also marked
			// read here. Other types, and messages in unstable chats, stay unread until opened.
			mUnreadMsgs.add(msg);
			// 单聊、群聊的文字、名片显示即已读(MessageManager 记下并发已读回执)；其余的打开时才读
			if (("single".equals(mChatType) || "group".equals(mChatType)) && (viewType == TYPE_LEFT_TEXT || viewType == TYPE_LEFT_CARD)) {
				msg.setReadStatus("read");
				EventBus.getDefault().post(new ReadMsgEvent(msg));
			}
		}
		return convertView;
	}

	/** 时间、提示消息、新消息分界和首尾的占位 */
	private View getCenterView(ChatMessageItem item, View convertView, ViewGroup parent) {
		// A recycled message row carries a ViewHolder tag, not a TextView, so it is not reused
		// here.
		if (convertView == null || !(convertView.getTag() instanceof TextView)) {
			convertView = mInflater.inflate(R.layout.msg_row_center, parent, false);
			convertView.setTag(convertView.findViewById(R.id.msg_center_txt));
		}
		TextView text = (TextView) convertView.getTag();
		CharSequence content = null;
		Object value = item.getValue();
		if ("time".equals(item.getType()) && value instanceof ChatTimeStamp) {
			content = ((ChatTimeStamp) value).timeStampStr;
		} else if ("history_msg_hint".equals(item.getType())) {
			content = mContext.getString(R.string.msg_history_hint);
		} else if (value instanceof ChatMessage) {
			content = ((ChatMessage) value).getContent();
		}
		text.setText(content);
		// Items with no text, such as the header and bottom placeholders, hide the text view.
		text.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	private ViewHolder createHolder(int viewType, ViewGroup parent) {
		boolean left = isLeft(viewType);
		boolean file = viewType == TYPE_LEFT_FILE || viewType == TYPE_RIGHT_FILE;
		// File rows need the subclass so the progress views can be reached from the row's tag.
		ViewHolder holder = file ? new ViewHolderFileProgressShow() : new ViewHolder();
		View row = mInflater.inflate(left ? R.layout.msg_row_left : R.layout.msg_row_right, parent, false);
		holder.row = row;
		holder.viewType = viewType;
		holder.avatar = (ImageView) row.findViewById(R.id.msg_avatar_img);
		holder.nickname = (TextView) row.findViewById(R.id.msg_nickname_txt);
		holder.ref = (TextView) row.findViewById(R.id.msg_ref_txt);
		holder.text = (TextView) row.findViewById(R.id.msg_text_txt);
		holder.image = (ImageView) row.findViewById(R.id.msg_image_img);
		holder.audioLayout = row.findViewById(R.id.msg_audio_layout);
		holder.audio = (TextView) row.findViewById(left ? R.id.btn_left_audio : R.id.btn_right_audio);
		holder.audioUnread = row.findViewById(R.id.msg_audio_unread_img);
		holder.videoLayout = row.findViewById(R.id.msg_video_layout);
		holder.video = (ImageView) row.findViewById(R.id.msg_video_img);
		holder.fileLayout = row.findViewById(R.id.msg_file_layout);
		holder.fileName = (TextView) row.findViewById(R.id.msg_file_name_txt);
		holder.fileSize = (TextView) row.findViewById(R.id.msg_file_size_txt);
		holder.cardLayout = row.findViewById(R.id.msg_card_layout);
		holder.cardName = (TextView) row.findViewById(R.id.msg_card_name_txt);
		holder.cardId = (TextView) row.findViewById(R.id.msg_card_id_txt);
		holder.burn = (TextView) row.findViewById(R.id.msg_burn_txt);
		holder.sending = row.findViewById(R.id.msg_sending_pb);
		holder.sendFailed = row.findViewById(R.id.msg_send_failed_img);
		holder.receipt = (TextView) row.findViewById(R.id.msg_receipt_txt);
		if (file) {
			ViewHolderFileProgressShow fileHolder = (ViewHolderFileProgressShow) holder;
			fileHolder.mProgressBar = (ProgressBar) row.findViewById(R.id.msg_file_pb);
			fileHolder.mTextView = (TextView) row.findViewById(R.id.msg_file_progress_txt);
			fileHolder.mFilestate = (TextView) row.findViewById(R.id.msg_file_state_txt);
		}
		// loading_anim goes into slot 0 for received audio and slot 2 for sent audio. bindAudio
		// reads back the same slot and casts it to AnimationDrawable, so the two must match.
		if (viewType == TYPE_LEFT_AUDIO) {
			holder.audio.setCompoundDrawablesWithIntrinsicBounds(
					mContext.getResources().getDrawable(R.drawable.loading_anim), null, null, null);
		} else if (viewType == TYPE_RIGHT_AUDIO) {
			holder.audio.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mContext.getResources().getDrawable(R.drawable.loading_anim), null);
		}
		row.setTag(holder);
		return holder;
	}

	/** 头像、群聊里的发送者名字、引用、发送状态；先把各种内容都藏起来 */
	private void bindCommon(ViewHolder holder, ChatMessage msg, boolean left) {
		User sender = null;
		String senderName = null;
		if (!left) {
			// Sent messages always show the user's own avatar.
			sender = ContacterManager.getInstance().getUserMe();
		} else if (mGroup != null) {
			// In a group the sender is found by the message's from JID: first among the members,
			// with their group display name, then among the contacts.
			GroupUser gu = mGroup.getMemberByJID(msg.getFrom());
			if (gu != null) {
				sender = gu.getUser();
				senderName = gu.getDisplayName();
			} else {
				sender = ContacterManager.getInstance().getUserIncontacters(msg.getFrom());
			}
		} else {
			sender = mUser;
		}
		holder.avatar.setTag("aim_user".hashCode(), sender);
		AvatarManager.getInstance().displayUserAvatar(sender, holder.avatar);
		holder.avatar.setOnClickListener(left ? mLeftAvatarClickListener : mRightAvatarClickListener);
		// Only received avatars get a long-click listener; sent avatars get none.
		holder.avatar.setOnLongClickListener(left ? mAvatarLongClickListener : null);
		if (holder.nickname != null) {
			// Only group chats show a name. It is the member display name, else the user's display
			// name, else the raw from JID.
			if ("group".equals(mChatType)) {
				holder.nickname.setText(senderName != null ? senderName
						: (sender != null ? sender.getDisplayName() : msg.getFrom()));
				holder.nickname.setVisibility(View.VISIBLE);
			} else {
				holder.nickname.setVisibility(View.GONE);
			}
		}

		holder.text.setVisibility(View.GONE);
		holder.image.setVisibility(View.GONE);
		holder.audioLayout.setVisibility(View.GONE);
		holder.videoLayout.setVisibility(View.GONE);
		holder.fileLayout.setVisibility(View.GONE);
		holder.cardLayout.setVisibility(View.GONE);
		holder.burn.setVisibility(View.GONE);

		// 回复的消息上方显示被引用的消息
		Attachment att = msg.getAttachment();
		if (att != null && !TextUtils.isEmpty(att.getRefUid())) {
			// With a quoted sender the text reads "name: body"; without one, only the body is
			// shown.
			String refSrc = att.getRefSrc() == null ? "" : refName(att.getRefSrc()) + ": ";
			holder.ref.setText(refSrc + (att.getRefBody() == null ? "" : att.getRefBody()));
			holder.ref.setTag(msg);
			holder.ref.setOnClickListener(mRefHeadClickListener);
			holder.ref.setOnLongClickListener(mRefHeadLongClickListener);
			holder.ref.setVisibility(View.VISIBLE);
		} else {
			holder.ref.setVisibility(View.GONE);
		}

		if (!left) {
			String status = msg.getStatus();
			// "inprogress" shows the spinner and "error" shows the failed icon; any other status
			// shows neither.
			holder.sending.setVisibility("inprogress".equals(status) ? View.VISIBLE : View.GONE);
			holder.sendFailed.setVisibility("error".equals(status) ? View.VISIBLE : View.GONE);
			holder.sendFailed.setTag(msg);
			holder.sendFailed.setOnClickListener(mSentFailedClickListener);
			// 单聊显示对方的接收状态(已送达、已读)，群聊显示可点的已读详情；隐私设置“显示消息回执”关闭时都不显示
			String read = msg.getReadStatus();
			boolean show = AppConfigManager.getInstance().getPrivacyShowSwitch();
			boolean peer = show && "single".equals(mChatType) && ("peer_received".equals(read) || "peer_read".equals(read));
			// In a single chat with read status "peer_read", the peer-read text is shown. A group
			// message with status "success" shows the plain receipt text only when a receipt
			// listener is set. With the privacy switch off, neither appears.
			boolean receipt = peer || show && "group".equals(mChatType) && "success".equals(status) && mReceiptClickListener != null;
			holder.receipt.setVisibility(receipt ? View.VISIBLE : View.GONE);
			holder.receipt.setText(!peer ? R.string.msg_receipt
					: "peer_read".equals(read) ? R.string.msg_peer_read : R.string.msg_peer_received);
			holder.receipt.setTag(msg);
			// The receipt listener is attached in single chats too, with the message as the tag.
			holder.receipt.setOnClickListener(mReceiptClickListener);
		}
	}

	/** 被引用消息的发送者，如同消息行的发送者：自己为“我”，单聊为对方，群聊为群成员或联系人(备注或昵称) */
	private String refName(String jid) {
		// The own account is detected by JID first, so quoting oneself gives the "me" string in
		// any chat.
		if (ContacterManager.getInstance().isUserMebyJID(jid)) {
			return mContext.getString(R.string.me);
		}
		GroupUser gu = mGroup == null ? null : mGroup.getMemberByJID(jid);
		// In a single chat any other JID is taken to be the peer, so mUser's display name is used
		// without comparing JIDs.
		User user = mGroup == null ? mUser : ContacterManager.getInstance().getUserIncontacters(jid);
		// The order is group member display name, then user display name, then the raw JID.
		return gu != null ? gu.getDisplayName() : user != null ? user.getDisplayName() : jid;
	}

	/** 内容控件：显示、tag 为消息、点击与长按 */
	private void showContent(View view, ChatMessage msg, View.OnClickListener click) {
		view.setVisibility(View.VISIBLE);
		view.setTag(msg);
		// A null listener, as passed for text, also clears a listener left from a recycled row.
		view.setOnClickListener(click);
		view.setOnLongClickListener(mMessageContentLongClickListener);
	}

	private void bindText(ViewHolder holder, ChatMessage msg) {
		String content = msg.getContent() == null ? "" : msg.getContent();
		// Faces are sized to the text view's font size in pixels.
		holder.text.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, content,
				(int) holder.text.getTextSize()));
		showContent(holder.text, msg, null);
	}

	private void bindImage(ViewHolder holder, ChatMessage msg) {
		displayThumb(holder.image, msg.getAttachment());
		showContent(holder.image, msg, mImageClickListener);
	}

	private void bindVideo(ViewHolder holder, ChatMessage msg) {
		displayThumb(holder.video, msg.getAttachment());
		showContent(holder.videoLayout, msg, mVideoClickListener);
	}

	/** 缩略图(没有时用原图)，本地路径按 file:// 载入 */
	private void displayThumb(ImageView view, Attachment att) {
		// The placeholder is set first, so a recycled view never shows another message's picture
		// while loading or when nothing can be loaded.
		view.setImageResource(R.drawable.pictures_no);
		if (att == null || mImageLoader == null || !mImageLoader.isInited()) {
			return;
		}
		// The thumbnail comes first, and the original is used when there is no thumbnail.
		String uri = !TextUtils.isEmpty(att.getThumbUri()) ? att.getThumbUri() : att.getSrcUri();
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		mImageLoader.displayImage(uri.startsWith("/") ? "file://" + uri : uri, view);
	}

	private void bindAudio(ViewHolder holder, ChatMessage msg, boolean left) {
		Attachment att = msg.getAttachment();
		// Without an attachment the length shows as 0 seconds.
		int seconds = att == null ? 0 : att.getAudioLength();
		holder.audio.setText(mContext.getString(R.string.msg_audio_length, seconds));
		holder.audioLayout.setVisibility(View.VISIBLE);
		showContent(holder.audio, msg, left ? mLeftAudioClickListener : mRightAudioClickListener);
		if (holder.audioUnread != null) {
			holder.audioUnread.setVisibility("unread".equals(msg.getReadStatus()) ? View.VISIBLE : View.GONE);
		}
		// 只有正在播放的那条保持动画，其余停在第一帧
		AnimationDrawable anim = (AnimationDrawable) holder.audio.getCompoundDrawables()[left ? 0 : 2];
		// This method never starts the animation. It only stops and rewinds it on rows that are
		// not the playing message, such as a recycled row that earlier showed the playing one.
		if (!TextUtils.equals(mClickAudioMessageId, msg.getUniqueId()) && anim.isRunning()) {
			anim.stop();
			anim.selectDrawable(0);
		}
	}

	private void bindFile(ViewHolderFileProgressShow holder, ChatMessage msg) {
		Attachment att = msg.getAttachment();
		holder.fileName.setText(att == null ? msg.getContent() : att.getFilename());
		holder.fileSize.setText(att == null ? null : att.getFileSize());
		// The progress views start hidden on every bind; download updates reach them through the
		// holder in the row's tag.
		holder.mProgressBar.setVisibility(View.GONE);
		holder.mTextView.setVisibility(View.GONE);
		// Sent files count as present locally; received ones depend on msgRecvFileisDownloaded.
		if ("send_message".equals(msg.getDir()) || msg.msgRecvFileisDownloaded()) {
			holder.mFilestate.setText(R.string.file_downloaded);
		} else {
			holder.mFilestate.setText(R.string.file_undownload);
		}
		showContent(holder.fileLayout, msg, mFileClickListener);
	}

	private void bindCard(ViewHolder holder, ChatMessage msg) {
		IMMessage.CardInfo card = msg.getCardInfo();
		// Without card info, the message content is used as the name and the id is cleared.
		holder.cardName.setText(card == null ? msg.getContent() : card.nickname);
		holder.cardId.setText(card == null ? null : card.akeyId);
		showContent(holder.cardLayout, msg, mCardListener);
	}

	private void bindBurn(ViewHolder holder, ChatMessage msg, boolean left) {
		Attachment att = msg.getAttachment();
		// The anti-screenshot text is used only for burn images whose antiShot equals 1.
		boolean antiShot = "image".equals(msg.getType()) && att != null && att.getAntiShot() == 1;
		holder.burn.setText(antiShot ? R.string.msg_antishot_click_to_view : R.string.msg_burn_click_to_view);
		showContent(holder.burn, msg, left ? mLeftBurnClickListener : mRightBurnClickListener);
	}

	/** 一行消息的控件 */
	static class ViewHolder {
		View row;
		/**
		 * Compared in getView to decide whether a recycled row fits.
		 */
		int viewType;
		ImageView avatar;
		TextView nickname;
		TextView ref;
		TextView text;
		ImageView image;
		View audioLayout;
		TextView audio;
		View audioUnread;
		View videoLayout;
		ImageView video;
		View fileLayout;
		TextView fileName;
		TextView fileSize;
		View cardLayout;
		TextView cardName;
		TextView cardId;
		TextView burn;
		View sending;
		View sendFailed;
		TextView receipt;
	}

	/** 文件行：下载进度条、进度百分比和下载状态 */
	public static class ViewHolderFileProgressShow extends ViewHolder {
		private ProgressBar mProgressBar;
		private TextView mTextView;
		private TextView mFilestate;

		public ProgressBar getmProgressBar() {
			return mProgressBar;
		}

		public TextView getmTextView() {
			return mTextView;
		}

		public TextView getmFilestate() {
			return mFilestate;
		}
	}
}
