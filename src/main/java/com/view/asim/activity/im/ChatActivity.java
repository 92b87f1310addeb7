/*
 * Runs a one-to-one chat. initVariables finds the views and creates the presenter, and initData
 * wires the buttons, restores any draft, and loads messages from the database. The presenter calls
 * inflateAdapter, which creates the list adapter once and attaches the click listeners from
 * setSelfDefineAdapter. Sending is gated by canSend, and picked or recorded media come back
 * through onActivityResult, keyed by request code. onResume and onPause register and clear the
 * current chat user, the proximity sensor and the draft, and onEventMainThread handlers remove
 * deleted messages or close the screen when its session is deleted. A SIP service is bound in
 * onCreate for voice calls and unbound in onDestroy.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.ImageGridViewActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.event.DelReplyViewWhenRemoteDestroy;
import com.view.asim.event.DelSingleChatMsgEvent;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.listener.MessageClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.MsgLongClickMenuItem;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.TempSaveMessage;
import com.view.asim.presenter.impl.ISingleChatRecordPresenterImpl;
import com.view.asim.sip.api.SipManager;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.task.DelSingleChatMsgTask;
import com.view.asim.task.DownloadAudioTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.FaceConversionUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.MakeCallsWithChoosen;
import com.view.asim.utils.SoundMeter;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.AkeyDialog;
import com.view.asim.view.FaceRelativeLayout;
import com.view.asim.view.FloatActionButton;
import com.view.asim.view.MessageListAdapter;
import com.view.asim.view.PullDownList;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single chat screen with one contact ("aim_user"). The message list comes from
 * ISingleChatRecordPresenterImpl; sending, recording and the shared receivers are in
 * BaseChatActivity.
 */
public class ChatActivity extends BaseChatActivity {

	private static final String TAG = "ChatActivity";
	/** Longer texts go out as several messages of at most this many chars. */
	private static final int MAX_TEXT_LENGTH = 300;

	/**
	 * Created on each voice-call click and kept so onStop can dismiss its chooser dialog.
	 */
	private MakeCallsWithChoosen mcwc;

	@Override
	public void inflateTitle() {
		// Nothing is drawn without a user.
		if (mUser != null) {
			AvatarManager.getInstance().displayUserAvatar(mUser, userInfo);
			userInfoName.setText(mUser.getDisplayName());
		}
	}

	@Override
	public void refreshTitle() {
		inflateTitle();
	}

	/**
	 * Any exception during setup closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.chat);
			// Without a contact the screen closes before any views or services are set up.
			// onDestroy and the lifecycle methods then skip their work because of the same null
			// check.
			if (mUser == null) {
				Log.w(TAG, "user is null finish activity");
				finish();
				return;
			}
			initVariables();
			initData();
			// The explicit package restricts the bind to this app. The matching unbind in
			// onDestroy also runs only when mUser is set.
			AkeyChatUtils.bindSipServiceForActivity(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(getPackageName()), this, connection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.d(TAG, "ChatActivity onCreate");
			e.printStackTrace();
			finish();
		}
	}

	private void initVariables() {
		replyView = findViewById(R.id.reply_view);
		replyPicShow = (ImageView) findViewById(R.id.reply_pic_show);
		replyName = (TextView) findViewById(R.id.reply_name);
		replyContent = (TextView) findViewById(R.id.reply_content);
		replyDelBtn = (ImageView) findViewById(R.id.reply_delbtn);
		audioManager = (AudioManager) ApplicationContext.get().getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) ApplicationContext.get().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is registered in onResume and unregistered in onPause.
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		mAkeyOnlineImg = (FloatActionButton) findViewById(R.id.aukey_online_img);
		mSpecialAttentionImg = (ImageView) findViewById(R.id.speicial_attention_img);
		mAttachManageImg = (ImageView) findViewById(R.id.attach_manage_img);
		titleBack = (ImageView) findViewById(R.id.title_back_btn);
		del_re = (LinearLayout) findViewById(R.id.del_re);
		rcChat_popup = findViewById(R.id.rcChat_popup);
		messagePaopao = (ImageView) findViewById(R.id.message_paopao);
		voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		mSensor = new SoundMeter();
		img1 = (ImageView) findViewById(R.id.img1);
		sc_img1 = (ImageView) findViewById(R.id.sc_img1);
		volume = (ImageView) findViewById(R.id.volume);
		voiceRecordBtn = (ImageView) findViewById(R.id.voice_record_img);
		messageInput = (EditText) findViewById(R.id.chat_content);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		messageSendBtn = (ImageView) findViewById(R.id.chat_normal_sendbtn);
		faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
		faceLayout.setActivityContext(this);
		mSomeBodyAtTxt = (TextView) findViewById(R.id.somebody_at_you);
		destroyBtn = (ImageView) findViewById(R.id.destroy_btn);
		mMainHeadView = findViewById(R.id.main_head);
		mMainHeadDivideView = findViewById(R.id.head_body_divide);
		addImgView = findViewById(R.id.ll_add_img_btn);
		addVideoView = findViewById(R.id.ll_add_video_btn);
		addVCardView = findViewById(R.id.ll_send_vcard_btn);
		voiceCallView = findViewById(R.id.ll_voice_call_btn);
		addFileView = findViewById(R.id.ll_send_file_btn);
		takePictureView = findViewById(R.id.ll_take_picture_btn);
		voiceView = findViewById(R.id.ll_audio_record);
		userInfo = (ImageView) findViewById(R.id.user_info);
		userInfoName = (TextView) findViewById(R.id.user_info_name);
		mGeneralListView = (PullDownList) findViewById(R.id.chat_list);
		mFastDownBtn = (ImageView) findViewById(R.id.fast_down);
		toolbarSendImage = (ImageView) findViewById(R.id.image_sml_btn);
		toolbarSendPhoto = (ImageView) findViewById(R.id.photo_sml_btn);
		toolbarSendVideo = (ImageView) findViewById(R.id.video_sml_btn);

		// The presenter is created after the views exist. The target message uid is handed over so
		// the presenter can position the list on it.
		mChatRecordPresenter = new ISingleChatRecordPresenterImpl(this, this, mUser);
		((ISingleChatRecordPresenterImpl) mChatRecordPresenter).mPositionMsgUid = mPositionMsgId;
	}

	private void initData() {
		initChatView();
		switchMessageMode(destroyBtn);
		// 群聊才有的黑板、特别关注、@提示
		// 单聊没有黑板按钮：mBlackboardImg 留空，BaseChatActivity 的黑板模式切换即不起作用
		findViewById(R.id.blackboard_switch_img).setVisibility(View.GONE);
		mSpecialAttentionImg.setVisibility(View.GONE);
		messagePaopao.setVisibility(View.GONE);
		mSomeBodyAtTxt.setVisibility(View.GONE);

		mAttachManageImg.setVisibility(View.VISIBLE);
		mAttachManageImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The attachment manager opens only in security mode.
				if (!AKeyManager.isSecurity()) {
					showToast(getString(R.string.no_sec_mode_forbidden_check_attach));
				} else {
					Intent intent = new Intent(context, AttachManageActivity.class);
					intent.putExtra("session_type", "session_singlechat");
					intent.putExtra("aim_user", mUser.getJID());
					startActivity(intent);
				}
			}
		});
		mAkeyOnlineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOrCloseSecMode();
			}
		});
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeInput();
				finish();
			}
		});
		userInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserInfoActivity.class);
				intent.putExtra("aim_user", mUser.getJID());
				// Chatting with one's own account opens the profile in ME_MODE.
				intent.putExtra("show_mode", ContacterManager.getInstance().isUserMebyJID(mUser.getJID()) ? UserInfoActivity.ME_MODE : UserInfoActivity.FRIEND_MODE);
				startActivity(intent);
			}
		});
		voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Turns off swipe-back while the record button is touched. Returning false leaves
				// the touch to the button's other handlers.
				setSwipeBackEnable(false);
				return false;
			}
		});
		findViewById(R.id.chat_voice_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSend()) {
					closeInput();
					faceLayout.hideFaceView();
					faceLayout.hideAddMoreView();
					// Toggles the voice panel. Showing it also scrolls the list to the bottom.
					if (voiceView.getVisibility() == View.VISIBLE) {
						voiceView.setVisibility(View.GONE);
					} else {
						voiceView.setVisibility(View.VISIBLE);
						mChatRecordPresenter.jumpToMessageListBottom();
					}
				}
			}
		});
		View.OnClickListener pickImages = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSend()) {
					// Request code 17 returns the chosen gallery images.
					startActivityForResult(new Intent(context, ImageGridViewActivity.class), 17);
				}
			}
		};
		toolbarSendImage.setOnClickListener(pickImages);
		addImgView.setOnClickListener(pickImages);
		View.OnClickListener capture = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// takePicture runs the canSend check itself.
				takePicture();
			}
		};
		toolbarSendPhoto.setOnClickListener(capture);
		takePictureView.setOnClickListener(capture);
		View.OnClickListener recordVideo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSend()) {
					// Request code 14 returns the recorded video path and thumbnail.
					startActivityForResult(new Intent(context, MediaRecorderActivity.class), 14);
				}
			}
		};
		toolbarSendVideo.setOnClickListener(recordVideo);
		addVideoView.setOnClickListener(recordVideo);
		addVCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSend()) {
					Intent intent = new Intent(context, RecentChatListActivity.class);
					intent.putExtra("purpose", "select_a_target_send_card");
					intent.putExtra("u_g_name_key", mUser.getName());
					startActivityForResult(intent, 26);
				}
			}
		});
		voiceCallView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mcwc = new MakeCallsWithChoosen(service, context, mUser, TAG);
				mcwc.showDialogandMakeCall();
			}
		});
		addFileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// canSend is checked first. A false result from selectFileSend shows the
				// unsupported toast.
				if (canSend() && !selectFileSend()) {
					showToast(getString(R.string.un_support_sendfile));
				}
			}
		});
		messageInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On release the keyboard opens and all panels close. On press the list scrolls
				// down. Returning false lets the EditText still place the cursor.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mImm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
					faceLayout.hideFaceView();
					faceLayout.hideAddMoreView();
					faceLayout.hideVoiceView();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mChatRecordPresenter.jumpToMessageListBottom();
				}
				return false;
			}
		});
		replyDelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearReply();
			}
		});
		messageSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInputText();
			}
		});

		// 草稿
		String draft = TempSaveMessage.getInstance().getmTempSaveMapList().get(getWith());
		// Drafts are keyed by the contact's JID. The burn mode saved with a draft is restored only
		// when a draft text exists.
		if (draft != null) {
			SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context, draft, 60);
			messageInput.setText(spannableString);
			messageInput.setSelection(spannableString.length());
			String destroy = TempSaveMessage.getInstance().getmTempSaveForBurnList().get(getWith());
			if (destroy != null) {
				mDestroy = destroy;
				setSwithImg(destroyBtn);
			}
		}
		initFastDown();
		// The second argument is true for this first load, and the list is then scrolled to the
		// latest message.
		mChatRecordPresenter.loadMessageFromDatabase(getWith(), true);
		mChatRecordPresenter.jumpToMessageListBottom();
	}

	/** Sending needs security mode, except to the customer service account. */
	private boolean canSend() {
		// For example, in normal mode a message to an ordinary contact is refused, but one to the
		// customer service account is allowed.
		if (!AKeyManager.isSecurity() && !isCustomer(getWith())) {
			Log.w(TAG, "normal mode ,forbidden send msg");
			showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
			return false;
		}
		return true;
	}

	/**
	 * Sends the input as text messages of at most 300 chars; a cut never splits a surrogate pair.
	 * In antiShot mode only the first part goes out. The input and the draft are cleared after.
	 */
	private void sendInputText() {
		if (!canSend()) {
			return;
		}
		String message = messageInput.getText().toString();
		// Whitespace-only input is refused, but the text is sent untrimmed.
		if ("".equals(message.trim())) {
			showToast(getString(R.string.can_not_send_empty));
			return;
		}
		// Read once, so every part of a split message carries the same quote.
		ChatMessage replyQuoteMsg = (ChatMessage) replyView.getTag();
		try {
			while (message.length() > 0) {
				// For example, 650 characters go out as 300, 300 and 50. If character 300 is a
				// high surrogate, that part ends at 299 and the pair moves to the next part.
				int cut = Math.min(MAX_TEXT_LENGTH, message.length());
				if (cut < message.length() && Character.isHighSurrogate(message.charAt(cut - 1))) {
					cut--;
				}
				sendMessageWithReply(message.substring(0, cut), replyQuoteMsg, mDestroy, true, "");
				message = message.substring(cut);
				// In antiShot mode the first part is sent, any remainder is dropped with a toast,
				// and the loop stops.
				if ("antiShot".equals(mDestroy)) {
					if (message.length() > 0) {
						showToast(getString(R.string.noshot_limit4words));
					}
					break;
				}
			}
			// The input and draft are cleared only after every part has gone out.
			messageInput.setText("");
			TempSaveMessage.getInstance().removeList(getWith());
		} catch (Exception e) {
			showToast(getString(R.string.send_message_failure));
			e.printStackTrace();
			// The failed part and all text after it are put back into the input.
			messageInput.setText(message);
		}
		// The quote is cleared whether sending succeeded or failed.
		clearReply();
	}

	private void clearReply() {
		// The tag holds the quoted message. A null tag means no quote.
		replyView.setTag(null);
		replyView.setVisibility(View.GONE);
	}

	/**
	 * Request codes by burn mode: never_burn 12, burn_after_read and antiShot 15, read_only 16.
	 */
	private void takePicture() {
		if (!canSend()) {
			return;
		}
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The photo path lives in this chat's image folder. Parent folders are created so the
		// camera can write the file.
		mTempCaptureImgFile = new File(FileUtil.getImagePathByWith(getWith()) + FileUtil.genCaptureImageName(getWith()));
		File imageDir = mTempCaptureImgFile.getParentFile();
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		// "output" is the MediaStore.EXTRA_OUTPUT key, so the camera writes the full image to this
		// file.
		intent.putExtra("output", Uri.fromFile(mTempCaptureImgFile));
		if ("never_burn".equals(mDestroy)) {
			startActivityForResult(intent, 12);
		} else if ("read_only".equals(mDestroy)) {
			startActivityForResult(intent, 16);
		} else {
			startActivityForResult(intent, 15);
		}
	}

	/**
	 * Message clicks are ignored while the list is flinging.
	 */
	private void setSelfDefineAdapter(MessageListAdapter adp) {
		// One long-click handler serves both the quote header and the message body.
		adp.setmRefHeadLongClickListener(mMessageLongClickListener);
		adp.setMessageContentLongClickListener(mMessageLongClickListener);
		adp.setLeftAvatarClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) openUserInfo(mUser.getJID(), UserInfoActivity.FRIEND_MODE);
			}
		});
		adp.setRightAvatarClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) openUserInfo(ContacterManager.getInstance().getUserMe().getJID(), UserInfoActivity.ME_MODE);
			}
		});
		adp.setSentFailedClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				ChatMessage msg = (ChatMessage) v.getTag();
				// Only messages in error status offer a resend, and only when the network is
				// available.
				if (!isFling() && "error".equals(msg.getStatus())) {
					if (isNetWorkAvaliable()) {
						showResendDialog(msg);
					} else {
						showToast(getString(R.string.send_file_failure));
					}
				}
			}
		});
		adp.setFileClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) handleFileClick((ChatMessage) v.getTag());
			}
		});
		adp.setLeftAudioClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) {
					ChatMessage msg = (ChatMessage) v.getTag();
					// A received audio message is marked read when played.
					markRead(msg);
					// The left bubble's animation is its left compound drawable, index 0. The
					// right bubble uses the right drawable, index 2.
					Drawable[] d = ((TextView) v.findViewById(R.id.btn_left_audio)).getCompoundDrawables();
					handleAudioClick(msg, d[0]);
				}
			}
		});
		adp.setRightAudioClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) {
					Drawable[] d = ((TextView) v.findViewById(R.id.btn_right_audio)).getCompoundDrawables();
					handleAudioClick((ChatMessage) v.getTag(), d[2]);
				}
			}
		});
		adp.setImageClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) handleImageClick((ChatMessage) v.getTag());
			}
		});
		adp.setVideoClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) {
					ChatMessage msg = (ChatMessage) v.getTag();
					markRead(msg);
					Intent intent = new Intent(context, VideoPreviewActivity.class);
					intent.putExtra("message.im.key", msg);
					startActivity(intent);
				}
			}
		});
		MessageClickListener burnClick = new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				if (!isFling()) handleBurnClick((ChatMessage) v.getTag());
			}
		};
		adp.setLeftBurnClickListener(burnClick);
		adp.setRightBurnClickListener(burnClick);
		cardViewOnclick();
		adp.setmRefHeadClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatMessage msg = (ChatMessage) v.getTag();
				// Jumps to the quoted message. When it is not in the loaded list,
				// getMessagePosition gives -1 and nothing happens.
				if (msg.getAttachment() != null && !TextUtils.isEmpty(msg.getAttachment().getRefUid())) {
					ChatMessage refMsg = MessageManager.getInstance()
							.getOneMessageByUniqueId(msg.getAttachment().getRefUid());
					int p = mChatRecordPresenter.getMessagePosition(refMsg);
					if (p != -1) {
						mCurrentPosition = p;
						positioningMessageListView(p, true, 0);
					}
				}
			}
		});
	}

	private void openUserInfo(String jid, int showMode) {
		Intent intent = new Intent(context, UserInfoActivity.class);
		intent.putExtra("aim_user", jid);
		intent.putExtra("show_mode", showMode);
		startActivity(intent);
	}

	/**
	 * A received unread message is marked read once and a read receipt for it is broadcast.
	 */
	private void markRead(ChatMessage msg) {
		// Read status comes from the database, not the in-memory copy, so a second click sends no
		// second receipt.
		if (msg != null && "recv_message".equals(msg.getDir())
				&& "unread".equals(MessageManager.getInstance().getReadStatus(msg.getId()))) {
			msg.setReadStatus("read");
			MessageManager.getInstance().updateReadStatusForAudio(msg.getId(), "read");
			mChatRecordPresenter.justReplaceThisMsg(msg);
			ArrayList<String> readList = new ArrayList<String>();
			readList.add(msg.getUniqueId());
			Intent intent = new Intent(Constant.READ_RECEIPTS_ACTION);
			// The receipt broadcast carries the peer JID, the chat type and a one-item list of
			// unique ids.
			intent.putExtra("immessage.receipts.key.peer", mUser.getJID());
			intent.putExtra("message.prop.type.chat", "single");
			intent.putStringArrayListExtra("immessage.receipts.key.messages", readList);
			sendBroadcast(intent);
		}
	}

	/**
	 * A local audio file is played, a missing one downloaded. Clicking the bubble that is
	 * playing only stops it.
	 */
	private void handleAudioClick(ChatMessage msg, Drawable icon) {
		String audioName = msg.getAttachment() == null ? null : msg.getAttachment().getSrcUri();
		// With no path or no file on disk, the audio is downloaded instead of played.
		if (StringUtil.isEmptyString(audioName) || !FileUtil.isFileExist(audioName)) {
			DownloadAudioTask.downloadAudio(context, msg);
			return;
		}
		// Clicking the playing bubble stops it and returns. Clicking another bubble stops the
		// current audio and plays the new one.
		if (playAudioNow) {
			stopPlayAudio();
			if (audioName.equals(audioNowUrl)) {
				return;
			}
		}
		adapter.setmClickAudioMessageId(msg.getUniqueId());
		// An audio message counts as AKey audio when its AKey type is non-empty.
		aukeyAudio = msg.getAKeyType() != null && !msg.getAKeyType().isEmpty();
		// Only an AnimationDrawable can be started and stopped, so any other icon is ignored.
		volumeIcon = icon instanceof AnimationDrawable ? (AnimationDrawable) icon : null;
		playMusic(audioName);
		// Recorded after playMusic, so the next click on the same file acts as a stop.
		audioNowUrl = audioName;
	}

	private void playMusic(String name) {
		try {
			// Set before muteAudioFocus, which receives the new playing state.
			playAudioNow = true;
			muteAudioFocus(this, playAudioNow);
			if (volumeIcon != null) {
				volumeIcon.start();
			}
			// Stopped and reset so the shared player can take a new source.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			// Playback uses the voice-call audio stream.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			// On completion the playing state, the icon animation and the list highlight are all
			// reset.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					initMusicPlayParams();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the same reset runs, so the UI does not stay in the playing state.
			initMusicPlayParams();
		}
	}

	private void initMusicPlayParams() {
		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			playAudioNow = false;
			aukeyAudio = false;
			muteAudioFocus(context, playAudioNow);
			if (volumeIcon != null) {
				volumeIcon.stop();
			}
			// Clearing the highlighted id and notifying the adapter redraws the bubbles as idle.
			adapter.setmClickAudioMessageId("");
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void stopPlayAudio() {
		// stop is called only while playing. The state reset always runs.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		initMusicPlayParams();
	}

	/**
	 * never_burn images open the gallery of all image messages, others a single preview.
	 */
	private void handleImageClick(ChatMessage msg) {
		if (msg == null) {
			return;
		}
		Intent intent = new Intent();
		// never_burn images open a gallery that receives the unique ids of all image messages,
		// plus the clicked message.
		if ("never_burn".equals(msg.getDestroy())) {
			ArrayList<String> messageIds = new ArrayList<String>();
			for (ChatMessage message : getAllImageMessage()) {
				messageIds.add(message.getUniqueId());
			}
			intent.putStringArrayListExtra("message.im.key", messageIds);
			intent.putExtra("message.im.key.count", msg);
			intent.putExtra("unstable_chat", false);
			intent.setClass(context, ChatImagePreviewActivity.class);
		} else {
			intent.putExtra("message.im.key", msg);
			// The preview starts in read-only mode only for read_only messages.
			intent.putExtra("start_mode_key", "read_only".equals(msg.getDestroy()));
			intent.setClass(context, ImagePreviewActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * A burn message opens its viewer by type; burn audio must be on disk first. Clicks within one
	 * second of the last are dropped.
	 */
	private void handleBurnClick(ChatMessage msg) {
		if (msg == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("start_mode_key", true);
		// Received messages are tagged "left" and sent ones "right".
		intent.putExtra("burn_message_left_or_right_tag", "recv_message".equals(msg.getDir()) ? "left" : "right");
		intent.putExtra("burn_message_single_or_group_tag", "single");
		intent.putExtra("message.im.key", msg);
		if ("image".equals(msg.getType())) {
			intent.setClass(context, ImagePreviewActivity.class);
		} else if ("video".equals(msg.getType())) {
			intent.setClass(context, VideoPreviewActivity.class);
		} else {
			if ("audio".equals(msg.getType())) {
				Attachment attachment = msg.getAttachment();
				// Burn audio without an attachment is ignored. Audio missing on disk is downloaded
				// and the viewer is not opened.
				if (attachment == null) {
					return;
				}
				if (StringUtil.isEmptyString(attachment.getSrcUri()) || !FileUtil.isFileExist(attachment.getSrcUri())) {
					DownloadAudioTask.downloadAudio(context, msg);
					return;
				}
			}
			intent.setClass(context, BurnMsgViewActivity.class);
		}
		// Drops clicks within 1000 ms of the last opened viewer. mClickTime also blocks
		// long-clicks for 500 ms.
		if (System.currentTimeMillis() - mClickTime > 1000L) {
			mClickTime = System.currentTimeMillis();
			startActivity(intent);
		}
	}

	/**
	 * A file not yet downloaded is queued (unless it is downloading); a downloaded one is opened.
	 */
	private void handleFileClick(ChatMessage msg) {
		if (msg == null) {
			return;
		}
		// The list position lets the download report progress to the right row.
		int p = mChatRecordPresenter.getMessagePosition(msg);
		if (msg.msgRecvFileisDownloaded()) {
			openFile(msg);
		} else if (!DownloadFileManager.getIntance().isDownloading(msg.getUniqueId())) {
			DownloadFileManager.getIntance().addDownloadFileRunnable(msg, msg.getUniqueId(), this, mChatType, p);
			// Marked read when the download is queued, not when it finishes.
			markRead(msg);
		} else {
			MessageListAdapter.ViewHolderFileProgressShow holder = getViewHolderByPos(p);
			if (holder != null) {
				// While a download is already running, only the visible row's state text is
				// refreshed.
				holder.getmFilestate().setText(getString(R.string.downloading));
			}
		}
	}

	/**
	 * The long-click menu: 0 reply, 2 copy, 3 forward, 4 delete, 5 remote destroy.
	 */
	private View.OnLongClickListener mMessageLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A long-click within 500 ms of a burn click is consumed without showing the menu.
			if (System.currentTimeMillis() - mClickTime < 500) {
				return true;
			}
			final ChatMessage msg = (ChatMessage) v.getTag();
			ListView listView = new ListView(context);
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			listView.setAdapter(new ArrayAdapter<String>(context, R.layout.alert_dialog_item,
					getLongClickOperationOptions(msg)));
			final AkeyDialog alert = new AkeyDialog(context).setContentView(listView).setCanceledOnTouchOutside(true)
					.setBackground(getResources().getDrawable(R.drawable.radius_bg_white));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
					// The row index is mapped through mOpItems.keyAt, so the option list must be
					// in the same order as the mOpItems keys.
					MsgLongClickMenuItem menuItem = mOpItems.get(mOpItems.keyAt(which));
					// An item with op type -1 keeps the dialog open and does nothing.
					if (menuItem.getmOpType() != -1) {
						alert.dismiss();
						handleMenuOperation(menuItem.getmOpType(), msg);
					}
				}
			});
			alert.show();
			return true;
		}
	};

	private void handleMenuOperation(int opt, ChatMessage msg) {
		if (opt == 0) {
			replyView.setVisibility(View.VISIBLE);
			replyPicShow.setVisibility(View.GONE);
			// The quote shows one's own name for sent messages and the contact's name for received
			// ones.
			replyName.setText("send_message".equals(msg.getDir())
					? ContacterManager.getInstance().getUserMe().getDisplayName() : mUser.getDisplayName());
			if ("text".equals(msg.getType())) {
				replyContent.setText(FaceConversionUtil.getInstace().getExpressionString(context, msg.getContent(), 40));
			} else if ("image".equals(msg.getType())) {
				replyContent.setText(getString(R.string.ref_get_a_picture));
			} else if ("video".equals(msg.getType())) {
				replyContent.setText(getString(R.string.ref_get_a_video));
			} else if ("audio".equals(msg.getType())) {
				replyContent.setText(getString(R.string.ref_get_a_voice));
			} else if ("file".equals(msg.getType())) {
				replyContent.setText(getString(R.string.ref_get_a_file));
			} else if ("card".equals(msg.getType())) {
				replyContent.setText(getString(R.string.ref_get_a_card));
			}
			// The tag is read by the next send or media result as the quoted message.
			replyView.setTag(msg);
			mChatRecordPresenter.jumpToMessageListBottom();
		} else if (opt == 2) {
			mClipMan.setText(msg.getContent());
		} else if (opt == 3) {
			// 媒体和文件要在本地才能转发
			Attachment att = msg.getAttachment();
			if (msg.isMultiMediaMessage() && att != null) {
				// For antiShot attachments the original file is checked, not the source file.
				String src = att.getAntiShot() == 1 ? att.getOriginUri() : att.getSrcUri();
				if (!FileUtil.checkPathValid(src)
						|| ("recv_message".equals(msg.getDir()) && "undownload".equals(att.getFileStatus()))) {
					showToast(getString(R.string.need_download_before_forward));
					return;
				}
			}
			// Kept until result 20 arrives in forwardTo.
			mForwardMsg = msg;
			Intent intent = new Intent(context, RecentChatListActivity.class);
			intent.putExtra("message_type", msg.getType());
			if ("card".equals(msg.getType())) {
				intent.putExtra("purpose", "forward_card_select_a_target");
			}
			startActivityForResult(intent, 20);
		} else if (opt == 4) {
			if ("audio".equals(msg.getType())) {
				stopPlayAudio();
			}
			deleteMessage(msg);
		} else if (opt == 5) {
			// The status is stored first, so the copy read back already says on_destroy.
			MessageManager.getInstance().updateStatusByUniqueId(msg.getUniqueId(), "on_destroy");
			ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
			if ("audio".equals(chatMessage.getType())) {
				stopPlayAudio();
			}
			// A burn-after-read message is also hidden locally, and listeners are told it was
			// burned.
			if ("burn_after_read".equals(chatMessage.getDestroy())) {
				MessageManager.getInstance().hideMessageByUniqueId(chatMessage.getUniqueId());
				EventBus.getDefault().post(new BurnMsgEvent(chatMessage));
			}
			// The broadcast asks the other side to destroy the message. The refresh event then
			// updates the lists.
			Intent intent = new Intent(Constant.REMOTE_DESTROY_ACTION);
			intent.putExtra("immessage.remotedestroy.key.message", chatMessage);
			sendBroadcast(intent);
			EventBus.getDefault().post(new RefreshMessageEvent(chatMessage, false, false));
		}
	}

	/**
	 * A message without a server sequence number is only removed locally; one with a number is
	 * deleted on the server too, by DelSingleChatMsgTask.
	 */
	private void deleteMessage(ChatMessage msg) {
		// An in-memory copy may lack the sequence number, so the stored copy's number is used when
		// the in-memory one is below 1.
		if (msg.getmSeqNO() < 1) {
			ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
			if (stored != null) {
				msg.setmSeqNO(stored.getmSeqNO());
			}
		}
		// For example, a sequence number of 0 is deleted locally along with its attachment and
		// session preview. A number of 42 is sent to DelSingleChatMsgTask.
		if (msg.getmSeqNO() < 1) {
			MessageManager.getInstance().delChatHisById(msg.getId());
			MessageManager.getInstance().deleteChatMessageAttachment(msg);
			SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
			mChatRecordPresenter.removeMessage(msg);
		} else {
			SessionExtension session = SessionManager.getInstance().getSession(msg.getWith());
			// When there is no session or its id is empty, a session id is generated from the
			// contact.
			String sessionId = (session == null || TextUtils.isEmpty(session.getSessionId()))
					? SessionManager.getInstance().generateSessionID(msg.getWith()) : session.getSessionId();
			List<Long> seqNos = new ArrayList<Long>();
			seqNos.add(msg.getmSeqNO());
			new DelSingleChatMsgTask(this, sessionId, seqNos).execute(new String[] { "DelSingleChatMsg" });
		}
	}

	/**
	 * Request codes: 12, 15 and 16 camera shots (then the image chooser, 18); 18 the chosen image;
	 * 13 a picked file; 14 a recorded video; 17 gallery images; 20 a forward target.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 is reported as a media file that could not be decoded.
		if (resultCode == 1) {
			showToast(getString(R.string.media_file_does_not_decodefile));
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// Read once so all images from one result share the quote.
		ChatMessage replyQuoteMsg = (ChatMessage) replyView.getTag();
		try {
			switch (requestCode) {
			case 12:
			case 15:
			case 16:
				// Code 12 switches to never_burn and 16 to read_only. Code 15 keeps the current
				// mode, burn_after_read or antiShot.
				if (requestCode == 12) {
					mDestroy = "never_burn";
				} else if (requestCode == 16) {
					mDestroy = "read_only";
				}
				// The chooser opens only when checkMediaFile returns false. Its result returns as
				// code 18.
				if (!checkMediaFile(mTempCaptureImgFile)) {
					Intent intent = new Intent(this, ImageChooseActivity.class);
					intent.putExtra("image.path", Uri.fromFile(mTempCaptureImgFile).getPath());
					startActivityForResult(intent, 18);
				}
				break;
			case 18:
				sendImageUri(data.getStringExtra("image.path"), replyQuoteMsg);
				break;
			case 17: {
				ArrayList<String> paths = data.getStringArrayListExtra("imageUrl");
				for (String path : paths) {
					sendImageUri(path, replyQuoteMsg);
					// 防截屏模式一次只发一张
					if ("antiShot".equals(mDestroy) && paths.size() > 1) {
						showToast(getString(R.string.noshot_limit4image));
						break;
					}
				}
				break;
			}
			case 13: {
				Uri uri = data.getData();
				// Converts the picked content URI to a file path for the checks below.
				String filePath = FileUtil.getPath(ApplicationContext.get(), uri);
				if (!FileUtil.checkPathValid(filePath)) {
					showToast(getString(R.string.media_file_does_not));
				} else if (!judgeMediaFileSize(filePath)) {
					showToast(getString(R.string.file_size_over_limit));
				} else {
					String type = FileUtil.getMIMEType(filePath);
					// Picked images are sent as images in the current mode. All other files are
					// sent as never_burn files.
					if (type != null && type.contains("image")) {
						sendImageWithReply(AkeyChatUtils.prepareImageFileBeforeSend(filePath), replyQuoteMsg, mDestroy,
								"", 0, "");
					} else {
						sendFileWithReply(uri, replyQuoteMsg, "never_burn", true, "");
					}
				}
				break;
			}
			case 14:
				sendVideoWithReply(data.getStringExtra("video.path"), data.getStringExtra("video.thumb.path"),
						replyQuoteMsg, mDestroy, true, "");
				break;
			case 20:
				// Returns before clearReply. forwardTo usually finishes the screen anyway.
				forwardTo(data);
				return;
			default:
				return;
			}
		} catch (Exception e) {
			// Errors are only printed, and the quote is still cleared afterwards.
			e.printStackTrace();
		}
		clearReply();
	}

	private void sendImageUri(String path, ChatMessage replyQuoteMsg) throws Exception {
		// Encoded colons are replaced by slashes before the path is parsed.
		tempuri = Uri.parse(path.replaceAll("%3A", "/"));
		// The image is sent only when judgeMediaFileSize accepts it.
		if (judgeMediaFileSize(tempuri)) {
			sendImageWithReply(tempuri, replyQuoteMsg, mDestroy, true, "", 0, null);
		}
		tempuri = null;
	}

	/**
	 * A forward to one contact or a chosen chat reopens that chat with the message; several users
	 * get a new group first.
	 */
	private void forwardTo(Intent data) {
		Intent intent = null;
		ArrayList<String> selectUsers = data.getStringArrayListExtra("aim_user_list");
		// A group target is used when the picker flags a forward, or when a group chat was chosen
		// without a user list.
		if (data.getBooleanExtra("message_forwarding", false)
				|| (selectUsers == null && "group".equals(data.getStringExtra("select_a_chat")))) {
			intent = new Intent(context, GroupChatActivity.class);
			intent.putExtra("message.prop.chattype", "group");
			intent.putExtra("aim_group", data.getStringExtra("aim_group"));
		} else if (selectUsers != null && selectUsers.size() > 1) {
			// Several users first get a new group through CreateGroupTask. This screen stays open.
			new CreateGroupTask(this, selectUsers, mForwardMsg, true).execute(new String[] { "CreateGroup" });
			return;
		} else {
			// Exactly one chosen user is the target. Otherwise the chosen chat's name is used, and
			// a null target aborts.
			String with = selectUsers != null && selectUsers.size() == 1 ? selectUsers.get(0)
					: data.getStringExtra("u_g_name_key");
			if (with == null) {
				return;
			}
			// File messages cannot be forwarded to the customer service account.
			if (isCustomer(with) && "file".equals(mForwardMsg.getType())) {
				showToast(String.format(getString(R.string.file_can_not_sendto_customeservice),
						ContacterManager.getInstance().getUserIncontacters(with).getDisplayName()));
				return;
			}
			// The message is retargeted before it is handed to the new chat screen.
			mForwardMsg.setWith(with);
			intent = new Intent(context, ChatActivity.class);
			intent.putExtra("message.prop.chattype", "single");
			intent.putExtra("aim_user", with);
		}
		intent.putExtra("message.im.key", mForwardMsg);
		intent.putExtra("start_mode_key", AKeyManager.isSecurity());
		// CLEAR_TOP brings the target chat to the front and this screen finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void refreshMessageView(boolean needToBottom) {
		// needToBottom is ignored and the presenter redraws its whole pool.
		mChatRecordPresenter.displayAllMessageInPool();
	}

	/**
	 * Security mode uses the dark theme; the input bar shows in security mode and for the
	 * customer service account.
	 */
	@Override
	protected void refreshViewOnAUKeyStatusChange() {
		boolean sec = AKeyManager.isSecurity();
		mMainHeadView.setBackgroundColor(getResources().getColor(sec ? R.color.newmaincolor : R.color.blackish_green));
		int titleBg = sec ? R.drawable.title_clickable_background_black : R.drawable.title_clickable_background;
		titleBack.setBackgroundResource(titleBg);
		mAttachManageImg.setBackgroundResource(titleBg);
		mGeneralListView.setBackgroundColor(getResources().getColor(sec ? R.color.newmaincolor : R.color.bg_light_green));
		mMainHeadDivideView.setBackgroundResource(sec ? R.color.grayblack : R.color.linegray);
		// The input bar is hidden in normal mode except for the customer service account.
		faceLayout.setVisibility(sec || isCustomer(getWith()) ? View.VISIBLE : View.GONE);
		if (sec) {
			faceLayout.setBackgroundResource(R.color.newmaincolor);
		}
		updateAKeyIcon();
	}

	@Override
	protected void prepareUnreadCountNumData() {
		mChatRecordPresenter.computeUnreadCount(getWith());
	}

	@Override
	protected void handleSyncAllFinishEvent() {
		mChatRecordPresenter.handleSyncAllFinishEvent();
	}

	@Override
	protected void refreshUserAvatorAfterLoadDown(String jid) {
		// Only the current contact's avatar refresh updates the title.
		if (mUser != null && mUser.getJID().equals(jid)) {
			inflateTitle();
		}
	}

	/**
	 * The contact's JID, or null without a user; drafts and events are keyed by it.
	 */
	@Override
	protected String getWith() {
		return mUser == null ? null : mUser.getJID();
	}

	/**
	 * The adapter is created once; later calls only notify it. Both scroll to the last item.
	 */
	@Override
	public void inflateAdapter(List<ChatMessageItem> items) {
		if (adapter == null) {
			adapter = new MessageListAdapter(context, items, ImageLoader.getInstance(), "single", mUser);
			bindListViewAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// Selecting getCount scrolls to the last row.
		mGeneralListView.setSelection(adapter.getCount());
	}

	@Override
	public void bindListViewAdapter(MessageListAdapter adapter) {
		// The base binding runs first, then this screen's click listeners are attached.
		super.bindListViewAdapter(adapter);
		setSelfDefineAdapter(adapter);
	}

	/**
	 * The visible file row of a data position, or null when it is off screen or not a file row.
	 */
	public MessageListAdapter.ViewHolderFileProgressShow getViewHolderByPos(int pos) {
		if (pos == -1) {
			return null;
		}
		// For example, with data position 5 and one header the list index is 6. With first visible
		// 4, that is child 2.
		int index = pos + mGeneralListView.getHeaderViewsCount();
		int firstVisible = mGeneralListView.getFirstVisiblePosition();
		if (index < firstVisible || index > mGeneralListView.getLastVisiblePosition()) {
			return null;
		}
		Object tag = mGeneralListView.getChildAt(index - firstVisible).getTag();
		return tag instanceof MessageListAdapter.ViewHolderFileProgressShow
				? (MessageListAdapter.ViewHolderFileProgressShow) tag : null;
	}

	@Override
	protected void stopCollectVoice(boolean isSend, boolean isError) {
		voiceRecordBtn.setBackgroundResource(R.drawable.new_start_audio_record_normal);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		flag = 1;
		// An error stops the recording with code 1, otherwise with 0.
		stop(isSend, isError ? 1 : 0, isError);
	}

	/**
	 * Registers this contact as the current chat, so its notifications are suppressed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mUser == null) {
			return;
		}
		inflateTitle();
		mGeneralListView.setOnScrollListener(new ListViewScrollListener(imageLoader, pauseOnScroll, pauseOnFling));
		// Set on resume and cleared on pause, so only the visible chat counts as current.
		AsimApplication.setmCurrentChatUser(mUser.getJID());
		mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		// Jumps to the bottom only on the first resume after the adapter exists.
		if (isFirstComeIn && adapter != null) {
			positionToBottomWithoutDelay();
			isFirstComeIn = false;
		}
	}

	/**
	 * Stops playback, the sensor and any recording; a non-empty input is kept as the draft.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mUser == null) {
			return;
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
		mSensorManager.unregisterListener(this);
		// Stops playback whether it is playing or paused.
		if (mMediaPlayer.isPlaying() || isPause) {
			mMediaPlayer.stop();
			isPause = false;
		}
		if (playAudioNow) {
			initMusicPlayParams();
		}
		try {
			// Any recording is stopped without sending. It counts as an error only when a call is
			// active while the button is held.
			stopCollectVoice(false, service != null && service.isCalling() && isTouchDown);
			isTouchDown = false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		AsimApplication.setmCurrentChatUser(null);
		String text = messageInput.getText().toString().trim();
		// A trimmed non-empty input is saved as the draft with the current burn mode. An empty
		// input removes the draft.
		if (!text.isEmpty()) {
			TempSaveMessage.getInstance().SaveMessage(getWith(), text, mDestroy, null, false);
		} else {
			TempSaveMessage.getInstance().removeList(getWith());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mcwc != null) {
			// Dismisses any open call chooser so it does not outlive the visible screen.
			mcwc.dismissChoosenDialog();
		}
		if (mImm != null && messageInput != null) {
			mImm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// The flag is set first, and the base onDestroy runs in finally even if the unbind
			// fails.
			mIsOnDestory = true;
			if (mUser != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				AkeyChatUtils.unbindSipServiceForActivity(this, connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	/** A deleted message leaves the list, and the quote bar if it quoted it. */
	public void onEventMainThread(DelSingleChatMsgEvent event) {
		if (event.msgs != null) {
			for (ChatMessage msg : event.msgs) {
				mChatRecordPresenter.removeMessage(msg);
				// Reuses the quote handler so a quote of a deleted message is cleared too.
				onEventMainThread(new DelReplyViewWhenRemoteDestroy(msg));
			}
		}
	}

	public void onEventMainThread(DelReplyViewWhenRemoteDestroy event) {
		ChatMessage replyMsg = (ChatMessage) replyView.getTag();
		// Matched by unique id. Other quotes stay.
		if (event.msg != null && replyMsg != null && event.msg.getUniqueId().equals(replyMsg.getUniqueId())) {
			clearReply();
		}
	}

	/** The screen closes when its session is deleted. */
	public void onEventMainThread(DeleteSessionEvent event) {
		// Closes only when the event is for this contact and the session is really gone.
		if (getWith() != null && getWith().equals(event.mWith)
				&& SessionManager.getInstance().getSession(getWith()) == null) {
			finish();
		}
	}
}
