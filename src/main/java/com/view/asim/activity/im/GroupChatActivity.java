/*
 * Runs the screen for one group conversation. On creation it binds the views, builds an
 * IGroupChatRecordPresenterImpl for mGroup, restores any saved draft and asks the presenter to
 * load messages. The presenter hands the loaded messages back through inflateAdapter, where the
 * adapter is given this class's click and long-click handlers. User actions either call the send
 * helpers inherited from BaseChatActivity or start other activities, whose results
 * onActivityResult routes by request code. Group changes arrive through a BroadcastReceiver
 * registered in onResume and through EventBus handlers, which refresh the mode, title and list or
 * close the screen. refreshMessage pushes the shared filter fields mCurUserMsg and
 * mSpecialAttentionSwitch into the presenter before every reload.
 */
package com.view.asim.activity.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.ImageGridViewActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.AddSpecialAttentionListResultEvent;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.event.CancelSpecialAttentionListResultEvent;
import com.view.asim.event.ComputeUnreadCountEvent;
import com.view.asim.event.DelReplyViewWhenRemoteDestroy;
import com.view.asim.event.DelSingleChatMsgEvent;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.event.GMemNicknameChangedEvent;
import com.view.asim.event.GroupEvent;
import com.view.asim.event.GroupRemoteDestroyEvent;
import com.view.asim.event.KickMemberEvent;
import com.view.asim.event.LoadMsgEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.RefreshMsgLoadEvent;
import com.view.asim.event.SendReportMessageEvent;
import com.view.asim.event.TranslateGroupOwnerEvent;
import com.view.asim.event.UserInfoChangedEvent;
import com.view.asim.listener.MessageClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.GroupUser;
import com.view.asim.model.MsgLongClickMenuItem;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.TempSaveMessage;
import com.view.asim.model.User;
import com.view.asim.presenter.impl.IGroupChatRecordPresenterImpl;
import com.view.asim.service.AsimCoreService;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.task.DelSingleChatMsgTask;
import com.view.asim.task.DownloadAudioTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.Compatibility;
import com.view.asim.utils.FaceConversionUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.OperationUtil;
import com.view.asim.utils.SoundMeter;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.SystemTool;
import com.view.asim.view.AkeyDialog;
import com.view.asim.view.FaceRelativeLayout;
import com.view.asim.view.FileSaveActivity;
import com.view.asim.view.FloatActionButton;
import com.view.asim.view.MessageListAdapter;
import com.view.asim.view.PullDownList;
import com.view.asim.view.TextDrawable;
import com.view.asim.view.intfer.IOtherGroupView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Most fields used here (mGroup, adapter, mChatRecordPresenter, mDestroy, mBlackboardSwitch, the
 * reply views and the audio player) are inherited from BaseChatActivity. This class adds the
 * group-specific filters, @-mention handling and the group mode rules that decide who may type,
 * speak or send media.
 */
public class GroupChatActivity extends BaseChatActivity implements IOtherGroupView {
	
	private static final String TAG = "GroupChatActivity";
	/**
	 * Bundle keys for pauseOnScroll and pauseOnFling. onSaveInstanceState writes them and
	 * onRestoreInstanceState reads them back, with defaults of false and true.
	 */
	private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	/**
	 * The input row, the add-more panel and the emoji panel. refreshMode shows or hides them
	 * according to the group's speaking rules.
	 */
	private LinearLayout linearLayout_editChoose,linearLayout_addChoose,
	linearLayout_faceChoose;
	/**
	 * Set only by the delete menu action: it takes the session's stored id, or generates one when
	 * there is no session or its id is empty, and passes it to DelSingleChatMsgTask.
	 */
	private String sessionId;
	/**
	 * status_banned and status_audio hold the group's only-owner-voice and only-audio flags as
	 * they were at the last secure-mode refreshMode. isChangedMode compares them with the current
	 * group, so the receiver re-runs refreshMode only when one of the flags has flipped.
	 */
	private boolean status_banned = false;
	private boolean status_audio = false;

	private InputMethodManager mImm;
	/**
	 * Set to true in onDestroy. The file-pick result (request code 13) checks it and finishes the
	 * screen when the result arrives after destruction.
	 */
	private boolean mIsOnDestory = false;
	/**
	 * True between onPause and onResume. An AKEY_STATUS_UPDATE broadcast asking to close group
	 * chat finishes the screen only while this flag is set.
	 */
	private boolean isOnPauseStatus =false;
	/**
	 * Guards registerReceiver in onResume, so repeated resumes register the receiver only once.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * At-message passed in the launch intent under "at_msg". onResume consumes it once and then
	 * sets it back to null.
	 */
	private ChatMessage mAtMsg = null;

	/**
	 * The same object as mChatRecordPresenter, cast once to the group type so group-only calls
	 * such as checkAtMessage and jumpToMessageListBottom need no cast.
	 */
	private IGroupChatRecordPresenterImpl mGroupChatPresenterImpl;
	
	private ImageView addbtn;
	private ImageView chat_emoji_btn;
	private ImageView groupInfo;

	@Override
	public void inflateTitle() {
		// Does nothing when no group is loaded. Otherwise it shows the group avatar in the title
		// icon and the group nickname as the title text.
		if(mGroup != null){
			AvatarManager.getInstance()
			.displayGroupAvatar(mGroup, groupInfo);
			userInfoName.setText(mGroup.getNickName());
		}
	}

	/**
	 * Opens the member picker when the user types '@' at the end of the input. The picked members
	 * come back as request code 23 and are turned into mention tokens by inflateAtContent. The
	 * forbidden_list extra carries the user names already mentioned, taken from mBeAtUserList.
	 */
	private TextWatcher mInputTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Fires only for a one-character insertion at the very end that is '@'. For example,
			// typing "hi@" gives start 2, length 3 and count 1, so the picker opens. Pasting "a@"
			// gives count 2, and '@' typed in the middle of the text fails the start check, so
			// neither opens it.
			if(start == s.length()-1 && (s.charAt(s.length()-1) == '@') && count == 1){
				Intent intent = new Intent();
				intent.setClass(context, UserListActivity.class);
				intent.putExtra("purpose", "select_a_user_at");
				intent.putStringArrayListExtra("forbidden_list",StringUtil.getUserNameListByUserList(mBeAtUserList));
				intent.putExtra("aim_group", mGroup.getSimpleName());
				startActivityForResult(intent,23);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {}

	};

	/**
	 * Builds the message menu from getLongClickOperationOptions(msg), shows it in an AkeyDialog
	 * and acts on the chosen item's op type. The message comes from the pressed view's tag. A long
	 * press within 500 ms of mClickTime is ignored; the burn, receipt and click handlers also set
	 * mClickTime.
	 */
	View.OnLongClickListener mChatMessageOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {
			if(System.currentTimeMillis() - mClickTime < 500){
				Log.w(TAG, "frenquently long click ignore");
			}
			else{
				final ChatMessage msg = (ChatMessage)v.getTag();
				String[] strings = getLongClickOperationOptions(msg);
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
						R.layout.alert_dialog_item, strings);
				ListView listView = new ListView(context);
				listView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				listView.setAdapter(arrayAdapter);

				final AkeyDialog alert = new AkeyDialog(context).setContentView(listView)
						.setCanceledOnTouchOutside(true).setBackground(getResources().getDrawable(R.drawable.radius_bg_white));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int which, long id) {
						// The clicked row index is mapped to a menu item through
						// mOpItems.keyAt(which). The row order in the strings array must therefore
						// match mOpItems' key order, or the wrong action runs.
						MsgLongClickMenuItem menuItem = mOpItems.get(mOpItems.keyAt(which));
						int opt = menuItem.getmOpType();
						Log.i(TAG, "which it:"+which);
						// Op type -1 marks a row that does nothing and leaves the dialog open.
						// Every other type dismisses the dialog first.
						if(opt == -1){
						} else{
							alert.dismiss();

							// Reply: scrolls to the bottom and fills the reply bar with a
							// thumbnail and label for images and videos, a fixed label for audio,
							// file and card messages, or the text with emoji spans for anything
							// else. The message is stored as the reply bar's tag, and every send
							// path reads that tag as replyQuoteMsg.
							if(opt == 0){
								mChatRecordPresenter.jumpToMessageListBottom();
								replyView.setVisibility(View.VISIBLE);
								if(msg.getType().equals("image") || msg.getType().equals("video")){
									replyPicShow.setVisibility(View.VISIBLE);
									String imgPath = msg.getAttachment().getThumbUri();
									replyPicShow.setImageBitmap(null);
									imageLoader.displayImage("file://" + imgPath,replyPicShow);
									if(msg.getType().equals("image")){
										replyContent.setText(getResources().getString(R.string.ref_get_a_picture));
									}else if(msg.getType().equals("video")){
										replyContent.setText(getResources().getString(R.string.ref_get_a_video));
									}
								}else{
									replyPicShow.setVisibility(View.GONE);
									if(msg.getType().equals("audio")){
										replyContent.setText(getResources().getString(R.string.ref_get_a_voice));
									}else if(msg.getType().equals("file")){
										replyContent.setText(getResources().getString(R.string.ref_get_a_file));
									}else if(msg.getType().equals("card")){
										replyContent.setText(getResources().getString(R.string.ref_get_a_card));
									}else{
										SpannableString spannableString = FaceConversionUtil.getInstace()
												.getExpressionString(context,msg.getContent(), 40);
										replyContent.setText(spannableString);
									}
								}
								// Starts with the generic "somebody" label and replaces it with
								// the sender's group display name only while the sender is still a
								// member.
								replyName.setText(getString(R.string.somebody));
								if(mGroup.getMemberByJID(msg.getFrom()) != null){
									GroupUser u = mGroup.getMemberByJID(msg.getFrom());
									if(u != null){	
										replyName.setText(u.getDisplayName());									
									}
								}
								replyView.setTag(msg);
							} else if(2 == opt){
								String content = msg.getContent();
								mClipMan.setText(content);
							} else if(3 == opt){
								mForwardMsg = (ChatMessage)v.getTag();
								String msgType = mForwardMsg.getType();
								if("video".equals(msgType)){
									if(!FileUtil.checkPathValid(mForwardMsg.getAttachment().getSrcUri())){
										showToast(getResources().getString(R.string.need_download_before_forward));
										return;
									}
								}
								else if("image".equals(msgType)){
									String imageSrcUri = "";
									if(mForwardMsg.getAttachment().getAntiShot() == 1){
										imageSrcUri =mForwardMsg.getAttachment().getOriginUri();
									}else{
										imageSrcUri =mForwardMsg.getAttachment().getSrcUri();
									}
									if(!FileUtil.checkPathValid(imageSrcUri)){
										showToast(getResources().getString(R.string.need_download_before_forward));
										return;
									}
								} else if("file".equals(mForwardMsg.getType())){
									String srcUrl = mForwardMsg.getAttachment().getSrcUri();
									if(srcUrl == null || srcUrl.length() == 0){
										showToast(getResources().getString(R.string.need_download_before_forward));
										return;
									}else if("recv_message".equals(mForwardMsg.getDir()) && "undownload".equals(mForwardMsg.getAttachment().getFileStatus())){
										showToast(getResources().getString(R.string.need_download_before_forward));
										return;
									}
									File file = new File(srcUrl);
									if(file == null || !file.exists()){
										showToast(getResources().getString(R.string.file_not_exist_ct_forward));
										return;
									}
								} 
								Log.i(TAG, "translate msg:"+mForwardMsg.toString());
								Intent intent = new Intent();
								intent.setClass(context, RecentChatListActivity.class);
								intent.putExtra("message_type",msg.getType());
								if("card".equals(msg.getType())){
									intent.putExtra("purpose", "forward_card_select_a_target");
								}
								startActivityForResult(intent,20);
							} else if(4 == opt){
								Log.d(TAG, "remove,hide message id "+msg.getUniqueId());
								if("audio".equals(msg.getType())){
									stopPlayAudio();
								}
								SessionExtension session = SessionManager.getInstance().getSession(msg.getWith());
								if(session == null || (session != null &&  TextUtils.isEmpty(session.getSessionId()))){
									sessionId = SessionManager.getInstance().generateSessionID(msg.getWith());
								}else{
									sessionId = session.getSessionId();
								}
								// A list item with a sequence number below 1 is re-read from the
								// database, in case the stored row has since been given one.
								if(msg.getmSeqNO() < 1){
									ChatMessage tempmsg = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
									if(tempmsg != null){
										msg.setmSeqNO(tempmsg.getmSeqNO());
									}
								}
								List<Long> seqNos = new ArrayList<Long>();
								seqNos.add(msg.getmSeqNO());
								Log.i(TAG, "delete-singleChatMsg,session id:"+sessionId+",seqNo:"+msg.getmSeqNO());
								// Local-only path: deletes the history row and its attachment,
								// updates the session's last message if this one was the latest,
								// and removes the item from the list at once.
								if(msg.getmSeqNO() < 1){
									MessageManager.getInstance().delChatHisById(msg.getId());
									MessageManager.getInstance().deleteChatMessageAttachment(msg);
									SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
									mChatRecordPresenter.removeMessage(msg);
								}
								else{
									DelSingleChatMsgTask mDelSingleChatMsgTask = new DelSingleChatMsgTask(GroupChatActivity.this,sessionId,seqNos);
									mDelSingleChatMsgTask.execute(new String[] {
										"DelSingleChatMsg"
									});
								}
							} else if(5 == opt){
								Log.d(TAG, "destory,hide message id "+msg.getUniqueId());

								MessageManager.getInstance().updateStatusByUniqueId(msg.getUniqueId(), "on_destroy");
								ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());

								if("audio".equals(chatMessage.getType())){
									stopPlayAudio();
								}
								if("burn_after_read".equals(chatMessage.getDestroy())){
									MessageManager.getInstance().hideMessageByUniqueId(chatMessage.getUniqueId());
									EventBus.getDefault().post(new BurnMsgEvent(chatMessage));
								}
								Intent intent = new Intent();
								intent.setAction(Constant.REMOTE_DESTROY_ACTION);
								intent.putExtra("immessage.remotedestroy.key.message", chatMessage);
								sendBroadcast(intent);
								EventBus.getDefault().post(new RefreshMessageEvent(chatMessage,false, false));
							} else if( 1 == opt){
								Log.i(TAG, "translate general msg to attention msg");
								ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
								Intent intent = new Intent();
								intent.setAction(Constant.TRANSLATE_TO_ATTEN_MSG_ACTION);
								intent.putExtra("msg_obj_key", chatMessage);
								sendBroadcast(intent);
							}else if(6 == opt){
								Log.i(TAG, "only sb  msg");
								mCurUserMsg = msg.getFrom();
								if(mGroup != null && mGroup.getMemberByJID(mCurUserMsg) != null){
									refreshMessage(true);
								}else{
									mCurUserMsg = null;
									showToast(getString(R.string.not_in_group));
								}
							}else if(7 == opt){
								Log.i(TAG, "specail atttention");
								if(getString(R.string.add_attention_list).equals(menuItem.getContent())){
									GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(mGroup,msg.getFrom().split("@")[0],"GroupChatActivity");
								}else if(getString(R.string.cancel_attention_list).equals(menuItem.getContent())){
									GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(mGroup,msg.getFrom().split("@")[0],"GroupChatActivity");
								}
							}else if(8 == opt){
								if(!"undownload".equals(msg.getStatus()) && !"error".equals(msg.getStatus())){
									Intent intent = new Intent(GroupChatActivity.this, FileSaveActivity.class);
									intent.putExtra("download_file_message", msg);
									startActivity(intent);
								}else {
									Toast.makeText(context, getResources().getString(R.string.first_download), Toast.LENGTH_SHORT).show();
								}
							}else if(9 == opt){
								if(mGroup != null){
									String name = msg.getFrom().split("@")[0];
									GroupUser user = mGroup.getMemberByName(name);
									if(user == null){
										showToast(getString(R.string.not_in_group));
									}else if(AppConfigManager.getInstance().getUsername().equals(name)){
										OperationUtil.showKickOwerDialog(user,GroupChatActivity.this,mGroup.getName());
									}else{
										OperationUtil.showKickMemberDialog(user,mGroup,GroupChatActivity.this);
									}
								}
							}else if(10 == opt) {
								if( "file".equals(msg.getType()) && !"download".equals(msg.getStatus())){
									Toast.makeText(context, getResources().getString(R.string.first_download), Toast.LENGTH_SHORT).show();
								}else if("audio".equals(msg.getType()) && "unread".equals(msg.getReadStatus())){
									Toast.makeText(context, getResources().getString(R.string.first_listen), Toast.LENGTH_SHORT).show();
								}else {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										   if(mGroup != null){
											   EventBus.getDefault().post(new SendReportMessageEvent(GroupChatActivity.this, msg, mGroup));
										   }
										}
									});
									builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.setMessage(getString(R.string.report_msg_confim));
									builder.setCancelable(true);
									builder.show();
								}
							}
						}
					}
				});
				alert.setPositiveButton("OK", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.show();
				mGeneralListView.removeListViewLongPress();
			}
			// Always returns true, so the long press is consumed even when it was ignored for
			// being too fast.
			return true;
		}
	};
	
	View.OnLongClickListener mAvatarLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(mGroup.isOnlyAudio()){
				Log.w(TAG, "had only audio,what do you at?");
			}else if(mGroup.isOnlyOwnerVoice() && !mGroup.isOwner(AppConfigManager.getInstance().getUsername())){
				Log.w(TAG, "had only owner voice,what do you at?");
			}else{
				// The User object is stored on the avatar view under the key
				// "aim_user".hashCode(). The plain click handler below reads the same key.
				User u = (User)v.getTag(("aim_user").hashCode());
				// isLongClick=true makes inflateAtContent write the "@\t" prefix itself and use
				// the tagged User instead of looking the JID up in the group.
				inflateAtContent(u.getJID(), true,u,false,false);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and finishes the activity, so a half-initialised
		// chat screen is never shown.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.chat);
			
			init();
		}
		catch(Exception e){
			Log.d(TAG, "GroupChatActivity onCreate");
			e.printStackTrace();
			finish();
		}
	}
	
	private void init() {
		initVariables();
		initData();
	}

	/**
	 * Binds every view and system service. mGroup is read after super.onCreate, so the base class
	 * must have resolved it by then; without it the screen finishes. mPositionMsgId is handed to
	 * the presenter so the first load can position the list at that message.
	 */
	private void initVariables() {
		
		replyView = findViewById(R.id.reply_view);
		replyPicShow = (ImageView)findViewById(R.id.reply_pic_show);
		replyName = (TextView)findViewById(R.id.reply_name);
		replyContent = (TextView)findViewById(R.id.reply_content);
		replyDelBtn = (ImageView)findViewById(R.id.reply_delbtn);
		
		linearLayout_editChoose = (LinearLayout) findViewById(R.id.input_edit_text_parent_layout);
		chat_emoji_btn = (ImageView) findViewById(R.id.chat_emoji_btn);
		addbtn = (ImageView) findViewById(R.id.chat_add_more_btn);
		linearLayout_faceChoose = (LinearLayout) findViewById(R.id.ll_facechoose);
		linearLayout_addChoose = (LinearLayout) findViewById(R.id.ll_add_operation);
		audioManager = (AudioManager) ApplicationContext.get().getSystemService(Context.AUDIO_SERVICE);

		mSensorManager = (SensorManager) ApplicationContext.get().getSystemService(Context.SENSOR_SERVICE);
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// finds all the views that we need to use
		mAkeyOnlineImg = (FloatActionButton) findViewById(R.id.aukey_online_img);
		mBlackboardImg = (ImageView) findViewById(R.id.blackboard_switch_img);
		mSpecialAttentionImg = (ImageView) findViewById(R.id.speicial_attention_img);
		mAttachManageImg = (ImageView) findViewById(R.id.attach_manage_img);
		mClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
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

		mImm = (InputMethodManager) messageInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		messageSendBtn = (ImageView) findViewById(R.id.chat_normal_sendbtn);
		faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
		faceLayout.setActivityContext(GroupChatActivity.this);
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
		groupInfo = (ImageView) findViewById(R.id.user_info);
		userInfoName = (TextView) findViewById(R.id.user_info_name);
		mGeneralListView = (PullDownList) findViewById(R.id.chat_list);
		mFastDownBtn = (ImageView) findViewById(R.id.fast_down);

		toolbarSendImage = (ImageView) findViewById(R.id.image_sml_btn);
		toolbarSendPhoto = (ImageView) findViewById(R.id.photo_sml_btn);
		toolbarSendVideo = (ImageView) findViewById(R.id.video_sml_btn);
		if(mGroup == null){
			Log.w(TAG, "group is null finish activity");
			finish();
		}else{
			mChatRecordPresenter = new IGroupChatRecordPresenterImpl(this,this,this,mGroup);
			mGroupChatPresenterImpl = (IGroupChatRecordPresenterImpl)mChatRecordPresenter;
			mGroupChatPresenterImpl.mPositionMsgUid = mPositionMsgId;
		}
	}

	/**
	 * Wires all listeners, restores the draft and at-state from the launch intent and
	 * TempSaveMessage, then calls refreshMessage(true) last so the first load sees the restored
	 * filters.
	 */
	private void initData() {
		// set some view's data
		initChatView();
		
		String chatContentString = messageInput.getText().toString();
		if(chatContentString == null){
			chatContentString = "";
		}
		messageInput.setSelection(chatContentString.length(), chatContentString
				.length());
		messageInput.setText(chatContentString);
		switchMessageMode(destroyBtn);

		mGeneralListView.setOnPDListen(mPullDownListener);
		mGeneralListView.setCacheColorHint(Color.TRANSPARENT);
		// Pauses image loading while the list scrolls or flings. onResume replaces this listener
		// through applyScrollListener with the saved pause flags.
		mGeneralListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		
		mBlackboardImg.setVisibility(View.VISIBLE);
		// Toggles between normal mode ("") and attention mode ("attention") through
		// switchToAttentionMode. Any other mBlackboardSwitch value only reloads the list.
		mBlackboardImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("".equals(mBlackboardSwitch)) {
					switchToAttentionMode(true);
					showToast(getResources().getString(R.string.attention_msg_mode));
				} else if ("attention".equals(mBlackboardSwitch)) {
					switchToAttentionMode(false);
					showToast(getResources().getString(R.string.general_msg_mode));
				}
				refreshMessage(true);
			}
		});

		mSpecialAttentionImg.setVisibility(View.VISIBLE);
		// Turns the special attention filter on only if the group's attention list is non-empty;
		// an empty list reverts the switch and shows a toast. Both directions clear mCurUserMsg,
		// so the sender filter and this filter are never active together.
		mSpecialAttentionImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mGroup != null){
					if ("spec_attn_off".equals(mSpecialAttentionSwitch)) {
						Log.i(TAG, "off-br");
						mSpecialAttentionSwitch = "spec_attn_on";
						JSONArray attentionList = mGroup.getmAttentionList();
						if(attentionList == null || attentionList.size() == 0){
							showToast(getString(R.string.no_special_atten_mem));
							mSpecialAttentionSwitch = "spec_attn_off";
							return;
						}
						mCurUserMsg = null;
						mSpecialAttentionImg.setImageResource(R.drawable.special_attention_image);
						refreshMessage(true);
					}
					else if ("spec_attn_on".equals(mSpecialAttentionSwitch)) {
						Log.i(TAG, "on-br");
						mSpecialAttentionSwitch = "spec_attn_off";
						mSpecialAttentionImg.setImageResource(R.drawable.un_focus);
						mCurUserMsg = null;
						refreshMessage(true);
					}
				}
			}
		});
		
		mAttachManageImg.setVisibility(View.VISIBLE);
		// The attachment manager opens only in secure mode and is given the group's full name with
		// session type "session_groupchat".
		mAttachManageImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					showToast(getString(R.string.no_sec_mode_forbidden_check_attach));
				}
				else{
					Intent intent = new Intent();
					intent.setClass(context, AttachManageActivity.class);
					intent.putExtra("session_type", "session_groupchat");
					intent.putExtra("aim_group", mGroup.getName());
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
		
		// The back arrow first drops an active "only this sender" filter and reloads. Only a press
		// without that filter hides the keyboard and leaves the screen; onKeyDown applies the same
		// rule to the hardware back key.
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isOnlyWatchSomeGuysMsg()){
					mCurUserMsg = null;
					refreshTitleView();
					refreshMessage(true);
				}
				else{
					closeInput();
					finish();
				}
			}
		});

		// Jumps to the message picked by the presenter for a null target, then runs
		// alertTurnOnSecurityModeToRead(false).
		messagePaopao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChatRecordPresenter.jumpToMessage(null);
				alertTurnOnSecurityModeToRead(false);
			}
		});

		// 每次群聊界面的群图标点进群聊的详情界面
		groupInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("aim_group", groupId);
				intent.setClass(GroupChatActivity.this, GroupInfoActivity.class);
				startActivity(intent);
			}
		});
		
		// Disables swipe-back as soon as the record button is touched, so a finger drag while
		// recording is not taken as a back gesture. Returning false leaves the button's own touch
		// handling in place.
		voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSwipeBackEnable(false);
				return false;
			}
		});

		// Voice panel toggle, allowed only in secure mode. The keyboard and the other two panels
		// are closed first, so only one input surface is open, and opening the panel scrolls the
		// list to the bottom.
		findViewById(R.id.chat_voice_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
				}
				else{
					closeInput();
					faceLayout.hideFaceView();
					faceLayout.hideAddMoreView();
					if (voiceView.getVisibility() == View.VISIBLE) {
						voiceView.setVisibility(View.GONE);
					} else {
						voiceView.setVisibility(View.VISIBLE);
						mChatRecordPresenter.jumpToMessageListBottom();
					}
				}
			}
		});

		// The request code 17 result is handled in onActivityResult as a list of image paths.
		toolbarSendImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ImageGridViewActivity.class);
				startActivityForResult(intent, 17);
			}
		});

		toolbarSendPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePicture();
			}
		});
		
		// The request code 14 result carries the recorded video path and thumbnail path.
		toolbarSendVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, MediaRecorderActivity.class);
				startActivityForResult(intent, 14);
			}
		});
		
		// Touch down scrolls the list to the bottom. Touch up shows the keyboard and hides the
		// emoji, add-more and voice panels. Returning false lets the EditText still place the
		// cursor.
		messageInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.d(TAG, "touch message input edit text");
					mImm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
					faceLayout.hideFaceView();
					faceLayout.hideAddMoreView();
					faceLayout.hideVoiceView();
				}
				else if(event.getAction() == MotionEvent.ACTION_DOWN){
					mChatRecordPresenter.jumpToMessageListBottom();
				}

				return false;
			}
		});

		// The at-hint bar carries its message as the view tag. Clicking it marks that mention
		// consumed and opens the message.
		mSomeBodyAtTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ChatMessage msg = (ChatMessage) v.getTag();
				startConsumeAtMessageProgress(msg);
			}
		});
		
		// Cancelling the reply clears the tag as well as hiding the bar, because the send paths
		// check the tag, not the visibility.
		replyDelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				replyView.setVisibility(View.GONE);
				replyView.setTag(null);
			}
		});

		// Text longer than 300 chars is sent as several messages. Each round cuts at 296 plus the
		// value StringUtil.charsBeforeHighSurrogate returns for chars 296 to 299. When that value is 4, the cut
		// is at 300, or at 299 when char 299 is a UTF-16 high surrogate (D83D or D83C), so an
		// emoji's surrogate pair is never split between two messages. For example, a 650-char text
		// with no surrogates, where charsBeforeHighSurrogate returns 4 each time, goes out as chunks of 300,
		// 300 and 50.
		View.OnClickListener sendMessageListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					Log.w(TAG, "normal mode ,forbidden send msg");
					showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
				}else{
					String message = messageInput.getText().toString();
					if ("".equals(message.trim())) {
						showToast(getString(R.string.can_not_send_empty));
					} else {
						try {
							isSendGroup = true;
							// mBlackboardSwitch is read once, so every chunk of a long text goes
							// out in the same mode even if the switch changes meanwhile. The reply
							// quote is re-read from the tag each round and attached to every
							// chunk.
							String attentionSwitch = mBlackboardSwitch;
							while(isSendGroup){
								ChatMessage replyQuoteMsg = null;
								if(replyView.getTag() != null){
									replyQuoteMsg = (ChatMessage)replyView.getTag();
								}
								// The last chunk, of 300 chars or fewer, clears isSendGroup;
								// continue then re-tests the loop condition and leaves the loop.
								if (message.length() <= 300) {
									isSendGroup = false;
									if(replyQuoteMsg != null){
										sendMessageWithReply(message, replyQuoteMsg, mDestroy, true, attentionSwitch);
									} else {
										sendMessage(message, mDestroy, true, attentionSwitch);
									}
									continue;
								} else {
									int i = StringUtil.charsBeforeHighSurrogate(message.substring(296,300));
									if ( i == 4) {
										String s = StringUtil.string2Unicode(message.substring(299,300));
										if ("d83d".equals(s) || "d83c".equals(s) ) {
											if(replyQuoteMsg != null){
												sendMessageWithReply(message.substring(0,299), replyQuoteMsg, mDestroy, true, attentionSwitch);
												message = message.substring(299,message.length());
											} else {
												sendMessage(message.substring(0,299), mDestroy, true, attentionSwitch);
												message = message.substring(299,message.length());
											}
										}else{
											if(replyQuoteMsg != null){
												sendMessageWithReply(message.substring(0,300), replyQuoteMsg, mDestroy, true, attentionSwitch);
												message = message.substring(300,message.length());
											} else {
												sendMessage(message.substring(0,300), mDestroy, true, attentionSwitch);
												message = message.substring(300,message.length());
											}
										}
									}
									else{
										if(replyQuoteMsg != null){
											sendMessageWithReply(message.substring(0,i+296), replyQuoteMsg, mDestroy, true, attentionSwitch);
											message = message.substring(i+296, message.length());
										} else {
											sendMessage(message.substring(0,i+296), mDestroy, true, attentionSwitch);
											message = message.substring(i+296, message.length());
										}
									}
								}
								// In antiShot mode only the first chunk is sent. The rest is
								// dropped from the input and a toast explains the limit.
								if ("antiShot".equals(mDestroy)){
									Toast.makeText(getContext(), getResources().getString(R.string.noshot_limit4words), Toast.LENGTH_SHORT).show();
									isSendGroup = false;
								}
							}
							// After a full send, the input, the text draft, the burn-mode draft
							// and the @-user draft for this group are all cleared, so onPause does
							// not restore stale state.
							messageInput.setText("");
							TempSaveMessage.getInstance().getmTempSaveMapList().remove(getWith());
							TempSaveMessage.getInstance().getmTempSaveForBurnList().remove(getWith());
							TempSaveMessage.getInstance().getmTempSaveForAtMessageUserList().remove(getWith());
							if(replyView.getTag() != null){
								replyView.setTag(null);
								replyView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							showToast(getResources().getString(R.string.send_message_failure));
							e.printStackTrace();
							// message holds only the unsent remainder at this point. If a middle
							// chunk fails, only the text not yet sent returns to the input.
							messageInput.setText(message);
							if(replyView.getTag() != null){
								replyView.setTag(null);
								replyView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		};
		messageSendBtn.setOnClickListener(sendMessageListener);

		addImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					Log.w(TAG, "normal mode ,forbidden send msg");
					showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
				}
				else{
					Intent intent = new Intent(GroupChatActivity.this, ImageGridViewActivity.class);
					startActivityForResult(intent, 17);
				}
			}
		});

		addVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					Log.w(TAG, "normal mode ,forbidden send msg");
					showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
				}
				else{
					Intent intent = new Intent();
					intent.setClass(context, MediaRecorderActivity.class);
					startActivityForResult(intent, 14);
				}
			}
		});
		
		// Card sending opens RecentChatListActivity to pick a card target, passing this group's
		// simple name, or null when no group is loaded.
		addVCardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					Log.w(TAG, "normal mode ,forbidden send msg");
					showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
				}else{
					String simpleName = null;
					if(mGroup != null){
						simpleName = mGroup.getSimpleName();
					}
					Intent intent = new Intent();
					intent = new Intent();
					intent.setClass(context, RecentChatListActivity.class);
					intent.putExtra("purpose", "select_a_target_send_card");
					intent.putExtra("u_g_name_key", simpleName);
					startActivityForResult(intent, 26);
				}
			}
		});

		// Voice calls are always refused in a group chat with a toast.
		voiceCallView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(getResources().getString(R.string.voicecall_forbidden_in_groupchat));
			}
		});
		
		addFileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AKeyManager.isSecurity()){
					Log.w(TAG, "normal mode ,forbidden send msg");
					showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
				}
				else{
					// selectFileSend returns false when no file chooser can be started, and the
					// user is told that file sending is unsupported.
					if(!selectFileSend()){
						showToast(getString(R.string.un_support_sendfile));
					}
				}
			}
		});

		takePictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		// A launch intent may ask to open on an at-message ("at_msg", handled in onResume) or to
		// show only one sender's messages ("watch_sb_msg_key").
		mAtMsg = (ChatMessage) getIntent().getParcelableExtra("at_msg");
		mCurUserMsg = getIntent().getStringExtra("watch_sb_msg_key");
		// 获取简单草稿
		String content = TempSaveMessage.getInstance()
				.getmTempSaveMapList().get(getWith());
		// A saved text draft for this group also brings back its burn mode and its @-user list.
		// Without a text draft, only the text entry is removed; the other two maps keep their
		// entries.
		if (content != null) {
			SpannableString spannableString = FaceConversionUtil
					.getInstace().getExpressionString(context, content, 60);
			messageInput.setText(spannableString);
			messageInput
					.setSelection(spannableString.length(), spannableString.length());
			String destroy = TempSaveMessage
					.getInstance().getmTempSaveForBurnList().get(getWith());
			if (destroy != null) {
				mDestroy = destroy;
				setSwithImg(destroyBtn);
			} else {
				TempSaveMessage.getInstance().getmTempSaveForBurnList()
						.remove(getWith());
			}
			List<User> mAtUserList = TempSaveMessage
					.getInstance().getmTempSaveForAtMessageUserList()
					.get(getWith());
			if(mAtUserList != null){
				if (mAtUserList.size() > 0) {
					mBeAtUserList = (ArrayList<User>) mAtUserList;
					// onPause saves the draft trimmed, which drops the closing tab of a mention at
					// the end. Appending "\t" lets the pattern @\t...\t match it again. For
					// example, "hi @\tBob\t" is saved as "hi @\tBob" and restored as "hi
					// @\tBob\t", which dealExpression then turns into a red name span.
					String chatString = messageInput.getText().toString() + "\t";
					Pattern sinaPatten = Pattern.compile("@\\t[^\\t]{1,}\\t",
							Pattern.CASE_INSENSITIVE);
					SpannableString spanBuilder = new SpannableString(chatString);
					dealExpression(spanBuilder, sinaPatten, 0);
					messageInput.setText(spanBuilder);
					messageInput.setSelection(spanBuilder.length());
				}
			}else{
				TempSaveMessage.getInstance()
						.getmTempSaveForAtMessageUserList().remove(getWith());
			}

		} else {
			TempSaveMessage.getInstance().getmTempSaveMapList().remove(getWith());
		}
		// The watcher is attached only after the draft is restored, so a draft ending in '@' does
		// not open the member picker.
		messageInput.addTextChangedListener(mInputTextWatcher);
		initFastDown();
		refreshMessage(true);
	}

	/**
	 * Camera capture, allowed only in secure mode. The photo goes to a generated file under this
	 * chat's image directory, whose parent folders are created first. The request code follows
	 * mDestroy: "never_burn" uses 12, "read_only" 16, and both "burn_after_read" and "antiShot"
	 * use 15. Any other value starts nothing.
	 */
	private void takePicture() {
		if(!AKeyManager.isSecurity()){
			Log.w(TAG, "normal mode ,forbidden send msg");
			showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
		}else{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			String fileSaveName = FileUtil.genCaptureImageName(getWith());
			mTempCaptureImgFile = new File(FileUtil.getImagePathByWith(getWith())+fileSaveName);
			File imageDir = mTempCaptureImgFile.getParentFile();
			if(!imageDir.exists()){
				Log.d(TAG, "=====create dir=====");
				imageDir.mkdirs();
			}
			Log.d(TAG, "start capture image from camera: "+ mTempCaptureImgFile);
			Uri uri = Uri.fromFile(mTempCaptureImgFile);
			intent.putExtra("output", uri);
			if ("never_burn".equals(mDestroy)) {
				startActivityForResult(intent,12);
			} else if ("burn_after_read".equals(mDestroy)) {
				startActivityForResult(intent,15);
			} else if ("read_only".equals(mDestroy)) {
				startActivityForResult(intent,16);
			} else if ("antiShot".equals(mDestroy)){
				startActivityForResult(intent,15);
			}
		}
	}
	
	/**
	 * Installs this screen's handlers on a new adapter. Each MessageClickListener ignores taps
	 * while isFling() is true, so a tap that ends a fling does not open a message. A null adapter
	 * is logged and skipped.
	 */
	private void setSelfDefineAdapter(MessageListAdapter adp) {
		if(adp == null){
			Log.w(TAG, "adapter is null implement listener failed");
			return;
		}
		adp.setmRefHeadLongClickListener(mChatMessageOnLongClickListener);
		adp.setMessageContentLongClickListener(mChatMessageOnLongClickListener);
		adp.setAvatarLongClickListener(mAvatarLongClickListener);
		adp.setLeftAvatarClickListener(new MessageClickListener(this)
		{
			@Override
			public void onClick(View v)
			{
				if(!isFling())leftAvatarClickImpl(v);
			}
		});
		
		adp.setRightAvatarClickListener(new MessageClickListener(this)
		{
			@Override
			public void onClick(View v)
			{
				if(!isFling())rightAvatarClickImpl(v);
			}
		});
		
		adp.setSentFailedClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())sendFailedClickImpl(v);
			}
		});
		
		adp.setFileClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())fileClickImpl(v);
			}
		});
		
		adp.setLeftAudioClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())leftAudioClickImpl(v);
			}
		});

		adp.setRightAudioClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())rightAudioClickImpl(v);
			}
		});
		
		adp.setImageClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())imageClickImpl(v);
			}
		});
		
		adp.setVideoClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())videoClickImpl(v);
			}
		});
		
		adp.setRightBurnClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())rightBurnClickImpl(v);
			}
		});
		
		adp.setLeftBurnClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())leftBurnClickImpl(v);
			}
		});
		adp.setmReceiptClickListener(new MessageClickListener(this)
		{
			
			@Override
			public void onClick(View v)
			{
				if(!isFling())receiptClickImpl(v);
			}
		});
		cardViewOnclick();
		// Tapping the quoted header of a reply scrolls to the message being quoted.
		adp.setmRefHeadClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ChatMessage msg = (ChatMessage)v.getTag();
				queryRefMessagePosition(msg);
			}
		});
	}
	
	/**
	 * Looks up the quoted message by the ref uid stored in the attachment. When the presenter
	 * reports a position other than -1, the list scrolls there after a 300 ms delay. A missing ref
	 * uid leaves refMsg null, and that result is passed to getMessagePosition unchanged.
	 */
	private void queryRefMessagePosition(ChatMessage msg) {
		Log.i(TAG,"before query ref_msg p,current position:" + mCurrentPosition);
		ChatMessage refMsg = null;
		if(msg.getAttachment() != null && !TextUtils.isEmpty(msg.getAttachment().getRefUid())){
			String msgUid = msg.getAttachment().getRefUid();
			refMsg = MessageManager.getInstance().getOneMessageByUniqueId(msgUid);
			Log.i(TAG,"query ref_msg p, ref_msg is:"+refMsg);
		}
		final int p = mChatRecordPresenter.getMessagePosition(refMsg);
		
		if(-1 !=p){
			mCurrentPosition = p;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					positioningMessageListView(p, true, 0);
				}
			},300);
		}
		Log.i(TAG,"after query ref_msg p,current position:" + mCurrentPosition + ",p:"+p);
	}

	/**
	 * Resending is offered only for messages with status "error" while the network is up and the
	 * user has joined. With only-owner-voice set, only the owner may resend, and with only-audio
	 * also set only audio. With only-audio alone, anyone may resend audio. For example, a
	 * non-owner in an only-owner-voice group gets the banned toast, and the owner of an only-audio
	 * group resending text gets the audio-only toast.
	 */
	private void sendFailedClickImpl(View v) {
		final ChatMessage msg = (ChatMessage)v.getTag();
		if(msg.getStatus().equals("error")){
			Log.i(TAG, "group get with :"+ msg.getWith());
			Log.i(TAG, "group  :"+ mGroup.getNickName());
			Log.i(TAG, "group isJoin before:"+mGroup.isJoined());
			if(isNetWorkAvaliable() && mGroup.isJoined()){
				Log.i(TAG, "group isJoin after:"+mGroup.isJoined());
				if(mGroup.isOnlyOwnerVoice()){
					if(mGroup.isOnlyAudio()){
						if(AppConfigManager.getInstance().getUsername().equals(mGroup.getOwner())){
							if(!"audio".equals(msg.getType())){
								Toast.makeText(getContext(), getResources().getString(R.string.group_audio_select_mode_resend), Toast.LENGTH_SHORT).show();
							}
							else{
								showResendDialog(msg);
							}
						}else{
							Toast.makeText(getContext(), getResources().getString(R.string.group_banned_select_mode), Toast.LENGTH_SHORT).show();
						}
					}else{
						if(AppConfigManager.getInstance().getUsername().equals(mGroup.getOwner())){
							showResendDialog(msg);
						}else{
							Toast.makeText(getContext(), getResources().getString(R.string.group_banned_select_mode), Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					if(mGroup.isOnlyAudio()){
						if(!"audio".equals(msg.getType())){
							Toast.makeText(getContext(), getResources().getString(R.string.group_audio_select_mode_resend), Toast.LENGTH_SHORT).show();
						}
						else{
							showResendDialog(msg);
						}
					}else{
						showResendDialog(msg);
					}
				}
			}else{
				Toast.makeText(getContext(), getResources().getString(R.string.send_file_failure), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Incoming audio: the playing animation is the left compound drawable (index 0) of the
	 * bubble's text view.
	 */
	private void leftAudioClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		volumeIcon = (AnimationDrawable)((TextView)v.findViewById(R.id.btn_left_audio)).getCompoundDrawables()[0];
		handleLeftAudioClick(msg);
	}

	/**
	 * When the audio file is on disk, the first play marks it read in memory and in the database,
	 * broadcasts a group read receipt with its unique id and recomputes the unread count. Tapping
	 * the clip that is already playing only stops it. Otherwise any playing clip is stopped and
	 * the new one starts. A missing file starts a download instead.
	 */
	private void handleLeftAudioClick(ChatMessage msg) {
		if(msg == null){
			Log.w(TAG,"empty message");
			return;
		}
		Attachment attachment = msg.getAttachment();
		String audioName = attachment.getSrcUri();
			if(!StringUtil.isEmptyString(audioName) && FileUtil.isFileExist(audioName)){
				adapter.setmClickAudioMessageId(msg.getUniqueId());
				if("unread".equals(MessageManager.getInstance().getReadStatus(msg.getId()))){
					msg.setReadStatus("read");
					MessageManager.getInstance().updateReadStatusForAudio(msg.getId(), "read");
					mChatRecordPresenter.justReplaceThisMsg(msg);
					ArrayList<String> audioreadlist = new ArrayList<String>();
					audioreadlist.add(msg.getUniqueId());
					
					Intent intent = new Intent();
					intent.setAction(Constant.READ_RECEIPTS_ACTION);
					intent.putExtra("immessage.receipts.key.peer", mGroup.getName());
					intent.putExtra("message.prop.type.chat", "group");
					intent.putStringArrayListExtra("immessage.receipts.key.messages", audioreadlist);
					sendBroadcast(intent);
					audioreadlist.clear();
					prepareUnreadCountNumData();
				}
				
				// aukeyAudio records whether the clip carries an AKey type; initMusicPlayParams
				// clears it again when playback ends.
				if (msg.getAKeyType() != null && !msg.getAKeyType().isEmpty()) {
					aukeyAudio = true;
				} else {
					aukeyAudio = false;
				}

				if (playAudioNow) {
					Log.i(TAG, "stop the received playing audio");
					stopPlayAudio();

					if (audioName.equals(audioNowUrl)) {
						return;// 点击了同一个语音，结束播放
					}
				}
				playMusic(audioName);
				audioNowUrl = audioName;
			}else{
				DownloadAudioTask.downloadAudio(context,msg);
				Log.w(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
			}
	}

	/**
	 * Outgoing audio: no read receipt is sent. The animation is the right compound drawable (index
	 * 2). volumeIcon is replaced only after stopPlayAudio, so stopping the previous clip stops its
	 * own animation and not the new one.
	 */
	private void rightAudioClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		Attachment attachment = msg.getAttachment();
		String audioName = attachment.getSrcUri();
			if(!StringUtil.isEmptyString(audioName) && FileUtil.isFileExist(audioName)){
				adapter.setmClickAudioMessageId(msg.getUniqueId());
				Drawable[] d = ((TextView)v.findViewById(R.id.btn_right_audio)).getCompoundDrawables();

				if (msg.getAKeyType() != null && !msg.getAKeyType().isEmpty()) {
					aukeyAudio = true;
				} else {
					aukeyAudio = false;
				}
				if (playAudioNow) {
					Log.i(TAG, "stop the sent playing audio");
					stopPlayAudio();

					if (audioName.equals(audioNowUrl)) {
						return;// 点击了同一个语音，结束播放
					}
				}
				volumeIcon = (AnimationDrawable) d[2];
				playMusic(audioName);
				audioNowUrl = audioName;
			}
			else {
				DownloadAudioTask.downloadAudio(context,msg);
				android.util.Log.e("GroupChatActivity", "onClick: DOWN LOAD AUDIO ASYNC...");
			}
	}

	private void videoClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		handleVideoClick(msg);
	}

	/**
	 * Sends a group read receipt the first time an unread video is opened, then opens
	 * VideoPreviewActivity in either case.
	 */
	private void handleVideoClick(ChatMessage msg) {
		if(msg == null){
			Log.w(TAG, "msg is null do not handle video click");
			return;
		}
		if("unread".equals(MessageManager.getInstance().getReadStatus(msg.getId()))){
			msg.setReadStatus("read");
			MessageManager.getInstance().updateReadStatusForVideo(msg.getId(), "read");
			mChatRecordPresenter.justReplaceThisMsg(msg);
			ArrayList<String> videoreadlist = new ArrayList<String>();
			videoreadlist.add(msg.getUniqueId());
			
			Intent intent = new Intent();
			intent.setAction(Constant.READ_RECEIPTS_ACTION);
			intent.putExtra("immessage.receipts.key.peer", mGroup.getName());
			intent.putExtra("message.prop.type.chat", "group");
			intent.putStringArrayListExtra("immessage.receipts.key.messages", videoreadlist);
			sendBroadcast(intent);
			videoreadlist.clear();
		}
		Intent intent = new Intent();
		intent.putExtra("message.im.key", msg);
		intent.setClass(context, VideoPreviewActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens one of your own burn messages in the viewer for its type: images in
	 * ImagePreviewActivity, videos in VideoPreviewActivity, everything else in
	 * BurnMsgViewActivity. Audio whose file is missing is downloaded instead of opened. Launches
	 * less than a second after mClickTime are dropped, so a double tap opens one viewer.
	 */
	private void rightBurnClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		Intent intent = new Intent();
		intent.putExtra("start_mode_key", true);
		if (msg.getType().equals("image")) {
			intent.setClass(context,ImagePreviewActivity.class);
			intent.putExtra("burn_message_left_or_right_tag", "right");
			intent.putExtra("burn_message_single_or_group_tag", "group");
			intent.putExtra("burn_message_group_tag", groupId);
			intent.putExtra("message.im.key", msg);

		} else if (msg.getType().equals("video")) {
			if(msg.getAttachment().getSrcUri() != null && msg.getAttachment().getSrcUri().length() > 0 && !new File(msg.getAttachment().getSrcUri()).exists()){
				showToast(getString(R.string.broken_media_video_file));
			}
			else{
				intent.setClass(context, VideoPreviewActivity.class);
				intent.putExtra("burn_message_left_or_right_tag", "right");
				intent.putExtra("burn_message_single_or_group_tag", "group");
				intent.putExtra("burn_message_group_tag", groupId);
				intent.putExtra("message.im.key", msg);
			}
		} else {
			if("audio".equals(msg.getType())){
				Attachment attachment = msg.getAttachment();
				if(attachment == null){
					android.util.Log.e(TAG, "click burn audio >> attachment=null");
					return;
				}
				String srcUri = attachment.getSrcUri();
				if(StringUtil.isEmptyString(srcUri)|| !FileUtil.isFileExist(srcUri)){
					android.util.Log.w(TAG, "rightBurnClickImpl: no audio file , download...");
					DownloadAudioTask.downloadAudio(context,msg);
					return;
				}
			}
			intent.setClass(context, BurnMsgViewActivity.class);
			intent.putExtra("burn_message_left_or_right_tag", "right");
			intent.putExtra("burn_message_single_or_group_tag", "group");
			intent.putExtra("burn_message_group_tag", groupId);
			intent.putExtra("message.im.key", msg);
		}
		if(System.currentTimeMillis() - mClickTime > 1000L){
			mClickTime = System.currentTimeMillis();
			startActivity(intent);
		}
	}

	private void leftBurnClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		handleLeftBurnClick(msg);
	}

	/**
	 * Same routing as the right-side handler, for received burn messages. Here audio is downloaded
	 * only when its path is empty, not when the file is missing. The at-message consumer also
	 * calls this for any burn-after-read message.
	 */
	private void handleLeftBurnClick(ChatMessage msg) {
		if(msg == null){
			Log.w(TAG, "msg is null do not handle left burn click ");
		}else{
			
			Intent intent = new Intent();
			intent.putExtra("start_mode_key", true);
			String msgType = msg.getType();
			if ("image".equals(msgType)) {
				intent.setClass(context, ImagePreviewActivity.class);
				intent.putExtra("burn_message_left_or_right_tag", "left");
				intent.putExtra("burn_message_single_or_group_tag", "group");
				intent.putExtra("burn_message_group_tag", groupId);
				intent.putExtra("message.im.key", msg);
			} else if ("video".equals(msgType)) {
				intent.setClass(context, VideoPreviewActivity.class);
				intent.putExtra("burn_message_left_or_right_tag", "left");
				intent.putExtra("burn_message_single_or_group_tag", "group");
				intent.putExtra("burn_message_group_tag", groupId);
				intent.putExtra("message.im.key", msg);
			} else {
				if("audio".equals(msgType)){
					Attachment attachment = msg.getAttachment();
					if(attachment == null){
						Log.e(TAG,"click burn audio >> attachment=null");
						return;
					}
					String srcUri = attachment.getSrcUri();
					if(StringUtil.isEmptyString(srcUri)){
						DownloadAudioTask.downloadAudio(context,msg);
						return;
					}
				}
				intent.setClass(context, BurnMsgViewActivity.class);
				intent.putExtra("burn_message_left_or_right_tag", "left");
				intent.putExtra("burn_message_single_or_group_tag", "group");
				Log.d(TAG, "groupId :"+ groupId);
				intent.putExtra("burn_message_group_tag", groupId);
				intent.putExtra("message.im.key", msg);
			}
			if(System.currentTimeMillis() - mClickTime > 1000L){
				mClickTime = System.currentTimeMillis();
				startActivity(intent);
			}
		}
	}

	private void fileClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		handleFileClick(msg);
	}

	/**
	 * Files not yet downloaded are queued with DownloadFileManager using their list position, and
	 * a received file is marked read with a group read receipt. While a download is already
	 * running, the visible row's state label is set to "downloading". A downloaded file is marked
	 * "download", the list is redrawn and the file is opened.
	 */
	private void handleFileClick(ChatMessage msg) {
		if(msg == null){
			Log.w(TAG, "message is null do not handle file click");
			return;
		}
		final int p = mChatRecordPresenter.getMessagePosition(msg);
		if(!msg.msgRecvFileisDownloaded()){
			if (!DownloadFileManager.getIntance().isDownloading(msg.getUniqueId())) {
				Log.i(TAG, "not isDownloading");
				DownloadFileManager.getIntance().addDownloadFileRunnable(msg, msg.getUniqueId(), this, mChatType, p);
				if("recv_message".equals(msg.getDir())){
					msg.setReadStatus("read");
					MessageManager.getInstance().updateReadStatusForAudio(msg.getId(), "read");
					
					ArrayList<String> filelist = new ArrayList<String>();
					filelist.add(msg.getUniqueId());
					Intent intent = new Intent();
					intent.setAction(Constant.READ_RECEIPTS_ACTION);
					intent.putExtra("immessage.receipts.key.peer", mGroup.getName());
					intent.putExtra("message.prop.type.chat", "group");
					intent.putStringArrayListExtra("immessage.receipts.key.messages", filelist);
					sendBroadcast(intent);
				}
				mChatRecordPresenter.justReplaceThisMsg(msg);
			} else {
				Log.i(TAG, "isDownloading");
				MessageListAdapter.ViewHolderFileProgressShow mViewHolderLeftFile = getViewHolderByPos(p);
				if (mViewHolderLeftFile != null) {
					mViewHolderLeftFile.getmFilestate().setText(getString(R.string.downloading));
				}
			}
		}
		else if (msg.msgRecvFileisDownloaded()) {
			Log.i(TAG, "downloaded and open file");
			msg.getAttachment().setFileStatus("download");
			this.notifyDataChanged();
			openFile(msg);
		}
	}

	private void imageClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		handleImageClickEvent(msg);
	}
	
	/**
	 * Permanent images open in a swipeable gallery. The gallery gets the unique ids of all image
	 * messages plus the tapped message as the start item. Other destroy modes open only the tapped
	 * image, and "read_only" also sets start_mode_key.
	 */
	private void handleImageClickEvent(ChatMessage msg) {
		if(msg == null){
			Log.w(TAG, "message is null");
			return;
		}
		if ("never_burn".equals(msg.getDestroy())) {
			Intent intent = new Intent();
			List<String> messageId = new ArrayList<String>();
			for (ChatMessage message : getAllImageMessage()) {
				messageId.add(message.getUniqueId());
			}
			intent.putStringArrayListExtra("message.im.key",(ArrayList<String>)messageId);
			intent.putExtra("message.im.key.count", msg);
			intent.putExtra("unstable_chat", false);
			intent.setClass(context, ChatImagePreviewActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("message.im.key", msg);
			intent.setClass(context, ImagePreviewActivity.class);
			if("read_only".equals(msg.getDestroy())){
				intent.putExtra("start_mode_key", true);
			}
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the per-member receipt details unless the message has been remotely destroyed. The
	 * one-second mClickTime window also applies here.
	 */
	private void receiptClickImpl(View v) {
		ChatMessage msg = (ChatMessage)v.getTag();
		if(!"on_destroy".equals(msg.getStatus())){
			Intent intent = new Intent(context,GroupReceiptDetailsActivity.class);
			intent.putExtra("message.im.key", msg);
			intent.putExtra("aim_group", groupId);
			if(System.currentTimeMillis() - mClickTime > 1000L){
				mClickTime = System.currentTimeMillis();
				startActivity(intent);
			}
		}
	}

	/**
	 * Opens another member's profile in friend mode when the JID is in the contacts, otherwise in
	 * stranger mode, with the group's simple name for group context.
	 */
	private void leftAvatarClickImpl(View v) {
		Intent intent = new Intent();
		User u = (User)v.getTag(("aim_user").hashCode());
		if(u == null){
			Log.w(TAG, "user is null some error happened");
			return;
		}
		if (ContacterManager.getInstance().contactersContainsKey(u.getJID())) {
			intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
		} else {
			intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
		}
		intent.putExtra("aim_user", u.getJID());
		intent.putExtra("group_mode", 1);
		intent.putExtra("group_name_key", mGroup.getSimpleName());
		intent.setClass(GroupChatActivity.this, UserInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Your own avatar always opens the profile in ME_MODE.
	 */
	private void rightAvatarClickImpl(View v) {
		Intent intent = new Intent();
		User u = (User)v.getTag(("aim_user").hashCode());
		intent.putExtra("show_mode", UserInfoActivity.ME_MODE);
		intent.putExtra("aim_user", u.getJID());
		intent.putExtra("group_mode", 1);
		intent.putExtra("group_name_key", mGroup.getSimpleName());
		intent.setClass(GroupChatActivity.this, UserInfoActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed. All input panels are closed first, and the reply
		// quote is read once so every media path can attach it. A result code of 1 shows a
		// decode-failure toast instead.
		super.onActivityResult(requestCode, resultCode, data);
		//可以根据多个请求代码来作相应的操作
		if(resultCode == Activity.RESULT_OK){
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			ChatMessage replyQuoteMsg = null;
			if(replyView.getTag() != null){
				replyQuoteMsg = (ChatMessage)replyView.getTag();
			}
			Uri uri;
			switch (requestCode) {
			// Camera results for request codes 12, 16 and 15 all forward the captured file to
			// ImageChooseActivity as request 18 when checkMediaFile returns false. Codes 12 and 16
			// also set mDestroy to "never_burn" and "read_only"; code 15 keeps the current mode.
			case 12:{
				mDestroy = "never_burn";
				if(!checkMediaFile(mTempCaptureImgFile)){
					uri = Uri.fromFile(mTempCaptureImgFile);
					Intent intent = new Intent(this,ImageChooseActivity.class);
					intent.putExtra("image.path", uri.getPath());
					startActivityForResult(intent,18);
				}
				break;
			}
			case 16:{
				mDestroy = "read_only";
				if(!checkMediaFile(mTempCaptureImgFile)){
					uri = Uri.fromFile(mTempCaptureImgFile);
					Intent intent = new Intent(this,ImageChooseActivity.class);
					intent.putExtra("image.path", uri.getPath());
					startActivityForResult(intent,18);
				}
				break;
			}
			case 15:{
				if(!checkMediaFile(mTempCaptureImgFile)){
					uri = Uri.fromFile(mTempCaptureImgFile);
					Intent intent = new Intent(this,ImageChooseActivity.class);
					intent.putExtra("image.path", uri.getPath());
					startActivityForResult(intent,18);
				}
				break;
			}
			// The confirmed photo path has every "%3A" replaced by "/" before parsing; for example
			// "a%3Ab" becomes "a/b". mImageCountForGroupAttention grows by one per confirmed
			// photo. The image is sent only if judgeMediaFileSize accepts it, and the reply bar is
			// cleared after a successful send.
			case 18:{
				String imagePath = data.getStringExtra("image.path");
				tempuri = Uri.parse(imagePath.replaceAll("%3A", "/"));
				mImageCountForGroupAttention++;
				Log.i(TAG, "send image from local: " + tempuri.toString());
				if(judgeMediaFileSize(tempuri)){
					try {
						if(replyQuoteMsg != null){
							sendImageWithReply(tempuri, replyQuoteMsg, mDestroy, true, mBlackboardSwitch,0,null);
						}else {
							sendImage(tempuri, mDestroy, true, mBlackboardSwitch,0,null);
						}
						if(replyView.getTag() != null){
							replyView.setTag(null);
							replyView.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						Log.i(TAG, "send image encounter exception");
						e.printStackTrace();
						break;
					}
				}
				tempuri = null;
				break;
			}
			// A picked file is resolved to a filesystem path and rejected if the path is invalid
			// or the file is too large. Files with an image MIME type are prepared with
			// prepareImageFileBeforeSend and sent as images. Anything else is sent as a file in
			// "never_burn" mode. If the screen was destroyed while the chooser was open, it
			// finishes once the send has been attempted.
			case 13:{
				if (mIsOnDestory) {
					Log.d(TAG,"this activity had invoked onDestory methods.");
				} else {
					Log.d(TAG,"this activity doesn't invoked onDestory method,,mIsOnDestory:"+mIsOnDestory);
				}
				if(data != null){
					uri = data.getData();
					Log.i(TAG, "send file from local: " + uri.toString());
					String filePath = FileUtil.getPath(ApplicationContext.get(), uri);
					Log.i(TAG, "send file from local: " + filePath);
					if(!FileUtil.checkPathValid(filePath)){
						showToast(getString(R.string.media_file_does_not));
						break;
					}
					
					try {
						if(judgeMediaFileSize(filePath)){
							String type = FileUtil.getMIMEType(filePath);
							if(type != null && type.contains("image")){
								String tem = AkeyChatUtils.prepareImageFileBeforeSend(filePath);
								sendImageWithReply(tem, replyQuoteMsg, mDestroy, mSpecialAttentionSwitch, 0,"");
							}
							else{
								sendFileWithReply(uri, replyQuoteMsg,"never_burn",true,mSpecialAttentionSwitch);
							}
							if(replyView.getTag() != null){
								replyView.setTag(null);
								replyView.setVisibility(View.GONE);
							}
							
						}
						else{
							Log.i(TAG, "send too big file");
							showToast(getString(R.string.file_size_over_limit));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mIsOnDestory) {
					finish();
				}
				break;
			}
			// Forward target. Every branch that starts a chat finishes this screen, and each
			// target chat gets mForwardMsg and the current secure mode. message_forwarding reopens
			// a group chat for the chosen group with FLAG_ACTIVITY_CLEAR_TOP. A one-user list
			// opens a single chat, except that files cannot go to a customer-service account. A
			// null list skips that branch and uses u_g_name_key; an empty list does nothing.
			case 20:{
				if(data.getBooleanExtra("message_forwarding", false)){
					Intent intent = new Intent(context,GroupChatActivity.class);
					intent.putExtra("message.prop.chattype", "group");
					intent.putExtra("aim_group", data.getStringExtra("aim_group"));
					intent.putExtra("message.im.key", mForwardMsg);
					intent.putExtra("start_mode_key", AKeyManager.isSecurity());
					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					break;
				}
				ArrayList<String> selectUsers = data.getStringArrayListExtra("aim_user_list");
				if(selectUsers == null || selectUsers.size() != 0){
					if(selectUsers != null && selectUsers.size() == 1){
						Log.i(TAG, "Create single Chat With Forward msg");
						if(isCustomer(selectUsers.get(0))){
							if("file".equals(mForwardMsg.getType())){
								showToast(String.format(getString(R.string.file_can_not_sendto_customeservice), 
										ContacterManager.getInstance().getUserIncontacters(selectUsers.get(0)).getDisplayName()));
								finish();
								break;
							}
							
						}
						mForwardMsg.setWith(selectUsers.get(0));
						Log.d(TAG, "we will transmit message is:"+ mForwardMsg);
						Intent intent = new Intent(context,ChatActivity.class);
						intent.putExtra("message.prop.chattype", "single");
						intent.putExtra("aim_user", selectUsers.get(0));
						intent.putExtra("message.im.key", mForwardMsg);
						intent.putExtra("start_mode_key", AKeyManager.isSecurity());
						intent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						break;
					}else{
						String name = data.getStringExtra("u_g_name_key");
						if(name != null){
							mForwardMsg.setWith(name);
							if("single".equals(data.getStringExtra("select_a_chat"))){
								Intent intent = new Intent(context,ChatActivity.class);
								intent.putExtra("message.prop.chattype", "single");
								intent.putExtra("aim_user", name);
								intent.putExtra("message.im.key", mForwardMsg);
								intent.putExtra("start_mode_key", AKeyManager.isSecurity());
								intent.setFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								break;
							}else if("group".equals(data.getStringExtra("select_a_chat"))){
								Intent intent = new Intent(context,GroupChatActivity.class);
								intent.putExtra("message.prop.chattype", "group");
								intent.putExtra("aim_group", data.getStringExtra("aim_group"));
								intent.putExtra("message.im.key", mForwardMsg);
								intent.putExtra("start_mode_key", AKeyManager.isSecurity());
								intent.setFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								break;
							}
						}
					}
					// Reached with more than one selected user, or when the name-based branch
					// matched neither "single" nor "group". A new group is created from the
					// selected users and the forwarded message is passed along.
					Log.i(TAG, "Create group Chat With Forward msg");
					CreateGroupTask mCreateGroupTask = new CreateGroupTask(this,selectUsers,mForwardMsg,true);
					mCreateGroupTask.execute(new String[] {
						"CreateGroup"
					});
				}
				break;
			}
			case 14:{
				String videoPath = data.getStringExtra("video.path");
				String thumbPath = data.getStringExtra("video.thumb.path");
				Log.d(TAG, "capture micro video from local: " + videoPath+", thumb: "+thumbPath);
				try {
					if(replyQuoteMsg != null){
						sendVideoWithReply(videoPath,thumbPath,replyQuoteMsg,mDestroy,true,mBlackboardSwitch);
					}else {
						sendVideo(videoPath,thumbPath, mDestroy, true, mBlackboardSwitch);
					}
					if(replyView.getTag() != null){
						replyView.setTag(null);
						replyView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// A multi-image pick sets mImageCountForGroupAttention to the number of picked images
			// and sends each image that passes the size check. In antiShot mode with more than one
			// image, the first accepted image is sent and the loop stops with a toast; for
			// example, 3 picks send 1.
			case 17: {
				ArrayList<String> imageUrl = data.getStringArrayListExtra("imageUrl");
				mImageCountForGroupAttention = imageUrl.size();
				for(String temp : imageUrl) {
					tempuri = Uri.parse(temp.replaceAll("%3A", "/"));
					Log.i(TAG, "send image from local: " + tempuri.toString());
					if(judgeMediaFileSize(tempuri)){
						try {
							if(replyQuoteMsg != null){
								sendImageWithReply(tempuri, replyQuoteMsg, mDestroy, true, mBlackboardSwitch,0,null);
							}else {
								sendImage(tempuri, mDestroy, true, mBlackboardSwitch,0,null);
							}
							if(replyView.getTag() != null){
								replyView.setTag(null);
								replyView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							Log.i(TAG, "send image encounter exception");
							e.printStackTrace();
						}
						if ("antiShot".equals(mDestroy) && imageUrl.size() != 1) {
							Toast.makeText(getContext(), getResources().getString(R.string.noshot_limit4image), Toast.LENGTH_SHORT).show();
							break;
						}
						tempuri = null;
					}
				}
				break;
			}
			// Builds mention tokens for picked members. The user already typed '@', so the first
			// member gets only "\t" before the name and later ones get "@\t", giving
			// "@\tBob\t@\tAnn\t". Any negative result from inflateAtContent (limit, duplicate, too
			// long, not found) stops the loop.
			case 23:{
				ArrayList<String> selectUser = data.getStringArrayListExtra("aim_user_list");
				if(selectUser.size() == 0){
					Log.w(TAG, "select user count is 0");
					break;
				}else if(selectUser.size()  >= 1){
					for(int index = 0;index < selectUser.size();index++){
						String jid = selectUser.get(index);
						int ret = 0;
						if(index >0){
							ret = inflateAtContent(jid,false,null,true,false);
						}else{
							ret = inflateAtContent(jid,false,null,false,true);
						}
						if(ret < 0){break;}
					}
				}else{
					Log.w(TAG, "select user count is more than 1");
					break;
				}
				break;
			}
			default:
				break;
			}

		}else if(resultCode == 1){
			showToast(String.format(getString(R.string.media_file_does_not_decodefile)));
		}
		
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
		pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	/**
	 * Passes the sender filter to the presenter; a null JID clears it. It takes effect on the next
	 * load.
	 */
	protected void setOnlyWatchSomebody(String jid){
		((IGroupChatRecordPresenterImpl)mChatRecordPresenter).setOnlyWatchSomebody(jid);
	}

	/**
	 * Plays an audio file on the voice-call stream: sets the playing flag, updates audio focus,
	 * starts the bubble animation, then resets and prepares the shared MediaPlayer. Both normal
	 * completion and any exception end in initMusicPlayParams, so the flags and animation are
	 * always reset.
	 */
	private void playMusic(String name) {
		Log.d(TAG, "play audio file: "+ name);
		try {
			playAudioNow = true;
			muteAudioFocus(this, playAudioNow);
			
			if (volumeIcon != null) {
				volumeIcon.start();
			}
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					initMusicPlayParams();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			initMusicPlayParams();
		}
	}

	/**
	 * Returns audio to its idle state: normal audio mode, both flags cleared, focus released,
	 * animation stopped, and the adapter's clicked-audio id cleared so no row still shows as
	 * playing. Errors are only printed.
	 */
	private void initMusicPlayParams() {
		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			playAudioNow = false;
			aukeyAudio = false;
			muteAudioFocus(context, playAudioNow);
			if (volumeIcon != null) {
				volumeIcon.stop();
			}
			adapter.setmClickAudioMessageId("");
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the at-hint bar with "[sender]" followed by a preview. Sender names longer than 9
	 * chars are cut, so "Christopher" becomes "Christoph...". Mention tokens in the content are
	 * replaced by a space, so "hi @\tBob\t!" reads "hi  !". Burn-after-read content is replaced by
	 * a fixed label. A notification is dispatched only when this group is not the chat currently
	 * shown.
	 */
	@Override
	public void generateAtTextView(ChatMessage msg){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if(msg == null){
			sb.append(getString(R.string.somebody));
		}
		String from = msg.getFrom();
		GroupUser u = mGroup.getMemberByJID(from);
		if(u == null){
			sb.append(getString(R.string.somebody));
		}
		else{
			String disName = u.getDisplayName();
			if(disName.length() > 9){
				disName = disName.substring(0,9)+"...";
			}
			sb.append(disName);
		}
		sb.append("]");
		String disnameCont = sb.toString();
		String content = msg.getContent();
		String type = msg.getType();
		if(!StringUtil.empty(content)){
			// With "replyMe" the preview reads as a reply to you. Otherwise cards and attention
			// messages get their own labels, and plain mentions get the "@ you" wording.
			if("replyMe".equals(msg.getReplyInfo())){
				sb.append(getString(R.string.x_at_ref_you));
				sb.append(getString(R.string.chinese_colon));
			if("card".equals(type)){
				sb.append(getString(R.string.you_recv_a_card_msg));
			}else{
				String temp = content.replaceAll("@\\t[^\\t^@\\t]*\\t", " ");
				sb.append(temp);
			}
		}else{
				if("card".equals(type)){
					sb.append(getString(R.string.chinese_colon));
					sb.append(getString(R.string.get_a_card));
				}
				else if("attention".equals(msg.getmAttention())){
					sb.append(getString(R.string.chinese_colon));
					if("burn_after_read".equals(msg.getDestroy())){
						sb.append(getString(R.string.send_a_attention_msg));
					}else{
						sb.append(msg.getContent());
					}
				}
				else{
					sb.append(" @ ");
					sb.append(getString(R.string.x_at_you));
					sb.append(getString(R.string.chinese_colon));
					if("burn_after_read".equals(msg.getDestroy())){
						sb.append(getString(R.string.this_is_should_burn_msg));
					}else{
						String temp = content.replaceAll("@\\t[^\\t^@\\t]*\\t", " ");
						sb.append(temp);
					}
				}
			}
		}
		mSomeBodyAtTxt.setText(FaceConversionUtil.getInstace().getExpressionString(ApplicationContext.get(), sb.toString(),disnameCont.length(),50));
		mSomeBodyAtTxt.setVisibility(View.VISIBLE);
		mSomeBodyAtTxt.setTag(msg);
		String jid = AsimApplication.getmCurrentChatUser();
		if (jid == null || !jid.equals(getWith())) {
			NoticeManager.getInstance().dispatchIMGroupAtMessageNotify(mGroup,mGroup.getUserByJid(msg.getFrom()), true, msg);
		}else{
			Log.d(TAG, "new at message notice from "+from + " won't dispatch");
		}
	}

	/**
	 * Reload order matters: the special attention switch and the sender filter are pushed into the
	 * presenter before loadMessageFromDatabase, so the load applies them. The title is refreshed
	 * first so it matches the filter.
	 */
	protected void refreshMessage(boolean needToBottom) {
		Log.i(TAG, "new message action refresh message list in gchat,att:"+mBlackboardSwitch);
		if (mGroup != null) {
			setmSpecialAttentionSwtich(mSpecialAttentionSwitch);
			setOnlyWatchSomebody(mCurUserMsg);
			refreshTitleView();
			mChatRecordPresenter.loadMessageFromDatabase(mGroup.getName(), true);
			mGroupChatPresenterImpl.jumpToMessageListBottom();
		}else{
			Log.w(TAG, "error status,do not refresh");
		}
	}
	
	private void setmSpecialAttentionSwtich(String attent) {
		((IGroupChatRecordPresenterImpl)mChatRecordPresenter).setmSpecialAttentionSwitch(attent);
	}
	
	/**
	 * Runs on an EventBus background thread. It reloads only for events matching this group name
	 * and chat type, then recounts unread group messages and re-checks pending at-messages.
	 */
	public void onEventAsync(LoadMsgEvent event){
		String type = event.getType();
		String with = event.getWith();
		if(with.equals(getWith()) && type.equals(mChatType)){
			mChatRecordPresenter.loadMessageFromDatabase(getWith(),true);
			mUnreadMsgCount = MessageManager.getInstance().getMsgCountByWithAndReadStatus(mGroup.getName(), "unread", "group");
			mGroupChatPresenterImpl.checkAtMessage();
		}
		else{
			Log.w(TAG, "other chat ignore");
		}
	}
	
	/**
	 * Redraws from the presenter's in-memory pool without a database read, then updates the
	 * at-hint.
	 */
	@Override
	protected void refreshMessageView(boolean needToBottom) {
		mChatRecordPresenter.displayAllMessageInPool();
		mGroupChatPresenterImpl.checkAtMessage();
	}

	/**
	 * Applies the secure or normal theme to the title bar, list and buttons. In secure mode the
	 * input area stays hidden when only the owner may speak and the current user is not the owner.
	 * In normal mode the input area is always hidden, so no message can be composed.
	 */
	@Override
	protected void refreshViewOnAUKeyStatusChange() {
		if(mGroup  == null){
			Log.w(TAG, "sorry grouo is null do not update view");
			return;
		}
		groupAKeyStatus();
		Log.w(TAG, "group is security:"+mGroup.isSecurity()+",app sec:"+AKeyManager.isSecurity());
		if (AKeyManager.isSecurity()) {
			mMainHeadView.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			titleBack.setBackgroundResource(R.drawable.title_clickable_background_black);
			messagePaopao.setBackgroundResource(R.drawable.title_clickable_background_black);
			mGeneralListView.setBackgroundResource(R.color.newmaincolor);
			mMainHeadDivideView.setBackgroundResource(R.color.grayblack);
			mBlackboardImg.setBackgroundResource(R.drawable.title_clickable_background_black);
			mSpecialAttentionImg.setBackgroundResource(R.drawable.title_clickable_background_black);
			mAttachManageImg.setBackgroundResource(R.drawable.title_clickable_background_black);
			if ((mGroup.isOnlyOwnerVoice()) && (!mGroup.isOwner(AppConfigManager.getInstance().getUsername())) ) {
				faceLayout.setVisibility(View.GONE);
			}
			else {
				faceLayout.setBackgroundResource(R.color.newmaincolor);
				faceLayout.setVisibility(View.VISIBLE);
			}
		} else {
			mMainHeadView.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			titleBack.setBackgroundResource(R.drawable.title_clickable_background);
			messagePaopao.setBackgroundResource(R.drawable.title_clickable_background);
			mGeneralListView.setBackgroundColor(getResources().getColor(R.color.bg_light_green));
			mMainHeadDivideView.setBackgroundResource(R.color.linegray);
			mBlackboardImg.setBackgroundResource(R.drawable.title_clickable_background);
			mSpecialAttentionImg.setBackgroundResource(R.drawable.title_clickable_background);
			mAttachManageImg.setBackgroundResource(R.drawable.title_clickable_background);
			faceLayout.setVisibility(View.GONE);
		}
		updateAKeyIcon();
	}
	
	@Override
	protected void onResume() {
		// Each resume re-checks that GroupManager still knows the group and finishes if not.
		// Otherwise it resyncs the title, registers the receiver once, re-applies the group mode
		// and scroll listener, and updates the AKey icons.
		super.onResume();
		isOnPauseStatus = false;
		boolean exist = false;
		if(!GroupManager.getInstance().groupExists(mGroup.getName())){
			exist = true;
		}
		if(mGroup == null || exist){
			finish();
			Log.w(TAG, "group is null?"+(mGroup == null)+",group doesn't exist:"+exist);
		}else{
			if (!userInfoName.getText().equals(mGroup.getNickName())) {
				userInfoName.setText(mGroup.getNickName());
			}
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
			filter.addAction(Constant.RECV_REQUEST_GROUPMODE_REFRESH_ACTION);
			filter.addAction(Constant.AKEY_STATUS_UPDATE);
			if(!mReceiverRegistered){
				registerReceiver(receiver, filter);
				mReceiverRegistered = true;
			}
			
			refreshMode();
			applyScrollListener();
			groupAKeyStatus();
			refreshTitleView();
			updateAKeyIcon();
			
			// Marks this group as the chat on screen; generateAtTextView compares against it to
			// skip notifications, and onPause clears it again.
			AsimApplication.setmCurrentChatUser(mGroup.getName());

			// The proximity sensor listener is registered here and released in onPause, so it is
			// active only while the screen is visible.
			mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			
			if(mAtMsg != null){
				startConsumeAtMessageProgress(mAtMsg);
				mAtMsg = null;
			}
			// On the first resume with an adapter ready, the list is snapped to the bottom without
			// delay.
			if((isFirstComeIn) && (adapter != null)){
				positionToBottomWithoutDelay();
				isFirstComeIn = false;
			}
			refreshVisibleChatItems();
		}
	}

	/**
	 * Re-installs the image-loader scroll listener with the pause flags that
	 * onRestoreInstanceState may have restored.
	 */
	private void applyScrollListener() {
		mGeneralListView.setOnScrollListener(new ListViewScrollListener(imageLoader, pauseOnScroll, pauseOnFling));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mImm != null && messageInput != null){
			mImm.hideSoftInputFromWindow(messageInput.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Override
	protected void onPause() {
		// Pausing resets the audio mode, releases the sensor, stops any playback and its
		// animation, and stops voice capture. Capture is stopped as an error when a call is active
		// while the record button is held. The current-chat marker is cleared.
		super.onPause();
		isOnPauseStatus = true;
		if (audioManager != null) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		if(mSensorManager != null){
			mSensorManager.unregisterListener(this);//immediately release sensor instance
		}
		if (mMediaPlayer != null && mMediaPlayer.isPlaying() || isPause) {
			mMediaPlayer.stop();
			isPause = false;
		}
		if (playAudioNow && volumeIcon != null) {
			volumeIcon.stop();
			playAudioNow = false;
		}
		updateAKeyIcon();
		if((adapter != null) && ((adapter.getmClickAudioMessageId() != null)&&(!adapter.getmClickAudioMessageId().isEmpty()))){
			initMusicPlayParams();
		}
		
		try {
			if (service != null && service.isCalling() && isTouchDown) {
				stopCollectVoice(false,true);
				isTouchDown = false;
			} else {
				stopCollectVoice(false,false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		AsimApplication.setmCurrentChatUser(null);
		// A non-empty input is saved as a trimmed draft together with the burn mode and the @-user
		// list. An empty input removes a stale draft if either the text map or the @-user map
		// still holds an entry for this group.
		if (!messageInput.getText().toString().trim().isEmpty()) {
			TempSaveMessage.getInstance().SaveMessage(getWith(),
					messageInput.getText().toString().trim(), mDestroy, mBeAtUserList,true);
		}else if(messageInput.getText().toString().trim().isEmpty() && (TempSaveMessage.getInstance().getmTempSaveMapList().containsKey(getWith()))){
			TempSaveMessage.getInstance().removeList(getWith());
		}else if(messageInput.getText().toString().trim().isEmpty() && TempSaveMessage.getInstance().getmTempSaveForAtMessageUserList().containsKey(getWith())){
			TempSaveMessage.getInstance().removeList(getWith());
		}
	}

	/**
	 * Resets the record button and hint, sets flag to 1, and passes 1 or 0 to stop according to
	 * isError.
	 */
	@Override
	protected void stopCollectVoice(boolean isSend, boolean isError) {
		voiceRecordBtn.setBackgroundResource(R.drawable.new_start_audio_record_normal);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		flag = 1;
		if (isError) {
			stop(isSend, 1, isError);
		} else {
			stop(isSend, 0, isError);
		}
	}

	/**
	 * The AKey button is shown to the owner whatever the group's security, to other members only
	 * when the group is secure, and hidden when the group has no owner.
	 */
	private void groupAKeyStatus() {
		String owner = mGroup.getOwner();
		if (owner != null) {
			if (AppConfigManager.getInstance().getUsername().equals(owner)) {
				mAkeyOnlineImg.setVisibility(View.VISIBLE);
			} else {
				if(mGroup.isSecurity()){
					mAkeyOnlineImg.setVisibility(View.VISIBLE);
				} else {
					mAkeyOnlineImg.setVisibility(View.GONE);
				}
			}
		} else {
			mAkeyOnlineImg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Every step is in one try, so a failure such as an unregistered receiver is printed and
		// super.onDestroy still runs from finally. The at-message subscriber is unsubscribed so
		// its main-thread callback cannot reach the destroyed screen.
		try{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			if (mImm != null) {
				Log.d(TAG, "hide soft input in mimm is not null");
				mImm.hideSoftInputFromWindow(messageInput.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			mIsOnDestory = true;
			unregisterReceiver(receiver);
			
			if(mConsumeAtMsgSubsriber != null){
				mConsumeAtMsgSubsriber.unsubscribe();;
				mConsumeAtMsgSubsriber = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			super.onDestroy();
		}
	}

	/**
	 * Listens for group-info refreshes, group-mode refreshes and AKey status updates. Both group
	 * actions re-fetch mGroup through groupId, so they always replace the shared group object
	 * before comparing modes.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Group-info refreshes for other groups are ignored. A group that can no longer be
			// fetched means it was dissolved or the user was removed, and the screen finishes. A
			// sender filter whose member left is cleared before the redraw.
			if(action.equals(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION)){
				final String groupName = intent.getStringExtra("aim_group");
				if(groupName == null || !groupName.equals(getWith())){
					Log.w(TAG, "rabbish ignore,groupName:"+groupName);
					return;
				}
				mGroup = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupId));
				if(mGroup == null){
					Log.i(TAG, "group is destroyed or I have been kicked, so close the chat view");
					finish();
					return;
				}
				if(mGroup.getMemberByJID(mCurUserMsg) == null){
					mCurUserMsg = null;
					setOnlyWatchSomebody(mCurUserMsg);
					refreshTitleView();
				}
				refreshMessageView(false);
				if (!userInfoName.getText().equals(mGroup.getNickName())) {
					userInfoName.setText(mGroup.getNickName());
				}
				// refreshMode re-runs only when a mode flag actually changed, and any open popup
				// is dismissed so it cannot act on the old mode.
				if(isChangedMode()){
					refreshMode();
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
			if(action.equals(Constant.RECV_REQUEST_GROUPMODE_REFRESH_ACTION)){
				mGroup = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupId));
				if (mGroup == null) {
					Log.w(TAG, "rabbish ignore,mGroup:"+mGroup);
					return;
				}
				if(isChangedMode()){
					refreshMode();
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
			// akey status
			if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
				String purpose = intent.getStringExtra("aukey.status.secmode.changed");
				// The AKey-driven close applies only while the screen is paused, so a visible chat
				// is never closed by it.
				if ("aukey.status.changed.to.close.groupchat".equals(purpose) && isOnPauseStatus) {
					Log.i(TAG, "---akey status changes,and close groupchat activity---");
					finish();
				}
			}
		}
	};
	
	/**
	 * With a sender filter the title reads only_watch_x, the member's display name (left out if
	 * they are no longer a member), then x_msg. Without one it shows the group nickname, cut at 10
	 * chars, so "ProjectAlpha" becomes "ProjectAlp...".
	 */
	protected void refreshTitleView() {
		if(mGroup != null){
			StringBuilder sb = new StringBuilder();
			if(isOnlyWatchSomeGuysMsg()){
				sb.append(getString(R.string.only_watch_x));
				if(mGroup.getMemberByJID(mCurUserMsg) !=null){
					GroupUser u = mGroup.getMemberByJID(mCurUserMsg);
					if(u != null){
						sb.append(u.getDisplayName());
					}
				}
				sb.append(getString(R.string.x_msg));
			}else{
				String groupname = mGroup.getNickName();
				if(groupname.length() > 10){
					groupname = groupname.substring(0,10)+"...";
				}
				sb.append(groupname);
			}
			userInfoName.setText(sb.toString());
		}
	}

	@Override
	protected void stopPlayAudio() {
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
		initMusicPlayParams();
	}
	
	/**
	 * Turns an adapter position into the row view's file holder. Header views are added to the
	 * index, and the index is then taken relative to the first visible row. For example, position
	 * 5 with one header and first visible 3 gives index 6 and child 3. Off-screen rows, -1, and
	 * rows whose tag is not a file holder give null.
	 */
	public MessageListAdapter.ViewHolderFileProgressShow getViewHolderByPos(int pos) {
		View tmp = null;
		MessageListAdapter.ViewHolderFileProgressShow holder = null;
		if(pos != -1){
			int index = pos;
			if(mGeneralListView.getHeaderViewsCount() > 0){
				index += mGeneralListView.getHeaderViewsCount();
			}
			int firstVisible = mGeneralListView.getFirstVisiblePosition();
			int lastVisible = mGeneralListView.getLastVisiblePosition();
			if(index <= lastVisible && index >= firstVisible){
				if((index - firstVisible) >= 0){
					tmp = mGeneralListView.getChildAt(index- firstVisible);
					Object tag = tmp.getTag();
					if(tag instanceof MessageListAdapter.ViewHolderFileProgressShow){
						 holder = (MessageListAdapter.ViewHolderFileProgressShow) tag;
					}
				}
			}
		}
		return holder;
	}

	/**
	 * Appends a "@\tname\t" token to the input and records the user in mBeAtUserList. The group
	 * nickname is preferred over the user's nickname. Return values: 0 added, -1 already 5
	 * mentions, -4 token already in the text, -2 resulting text 1500 chars or longer, -3 user not
	 * found. A listed user whose token was deleted from the text is dropped from the list and
	 * added again.
	 */
	private int inflateAtContent(String jid, boolean isLongClick,User user,boolean needAppendAt,boolean needAppendTab){
		GroupUser gu = mGroup.getMemberByJID(jid);	
		if(mBeAtUserList != null && mBeAtUserList.size() >= 5){
			Log.w(TAG, "only 5 can be at at same time.");
			showToast(getString(R.string.at_person_overflow));
			return -1;
		}else{
			if(mBeAtUserList != null && mBeAtUserList.contains(user)){
				Log.w(TAG,"user had in be at list,u:"+user);
				String displayName = gu != null ? gu.getDisplayName() : null;
				if(gu == null || TextUtils.isEmpty(displayName)){
					displayName = user.getDisplayName();
				}
				String content  = messageInput.getText().toString();
				if(content == null){
					content = "";
				}
				if(content.contains("@\t"+displayName+"\t")){
					showToast(getString(R.string.have_at_x_guy)+displayName);
					return -4;
				}else{
					Log.w(TAG, "at content had been delete");
					mBeAtUserList.remove(user);
				}
			}
			
			User u;
			if(isLongClick){
				u = user;
			}
			else{
				u = mGroup.getUserByJid(jid);
			}
			
			if(u != null){
				StringBuilder chatContent = new StringBuilder();
				chatContent.append(messageInput.getText().toString());
				if(isLongClick){
					chatContent.append("@\t");
				}
				if(needAppendAt){
					chatContent.append("@\t");
				}
				if(needAppendTab){
					chatContent.append("\t");
				}
				if(gu != null && !TextUtils.isEmpty(gu.getmNickname())){
					chatContent.append(gu.getmNickname());
				}else{
					chatContent.append(u.getNickName());
				}
			
				chatContent.append('\t');
				String chatString = chatContent.toString();
				if(chatString.length() < 1500) {
					if(mBeAtUserList == null){
						mBeAtUserList = new ArrayList<User>();
					}
					Pattern sinaPatten = Pattern.compile("@\\t[^\\t]{1,}\\t",Pattern.CASE_INSENSITIVE);
					int size = 60;
					// Emoji in the rebuilt text are drawn at size 60, or 80 when the screen is at
					// least 1080 px wide.
					if(SystemTool.screenWidth() >= 1080){
						size = 80;
					}
					SpannableString spanBuilder = FaceConversionUtil.getInstace().getExpressionString(context,chatString, size);
					dealExpression(spanBuilder, sinaPatten, 0);
					messageInput.setText(spanBuilder);
					messageInput.setSelection(spanBuilder.length());
					mBeAtUserList.add(u);
					return 0;
				}
				else{
					Log.w(TAG, "too much content,at cancel");
					return -2;
				}
			}
			else{
				Log.w(TAG, "cant find user in contacters");
				return -3;
			}
		}
	}
	
	/**
	 * Replaces each @\tname\t match that starts at or after start with an ImageSpan of a red
	 * 16-size TextDrawable. Keys longer than 10 chars are shown cut, so "@\tAlexandrina\t" is
	 * drawn as "@\tAlexandr...\t", while the underlying text stays unchanged. After each span it
	 * recurses with start at the match end.
	 */
	private void dealExpression(SpannableString spanBuilder, Pattern patten, int start) {
		Matcher matcher = patten.matcher(spanBuilder);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			final TextDrawable d = new TextDrawable(this);
			if(key.length() > 10){
				String tK = key.substring(0,10)+"...\t";
				d.setText(tK);
			}
			else{
				d.setText(key);
			}
			d.setTextSize(16);
			d.setTextColor(getResources().getColor(R.color.red));
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.setTextAlign(Layout.Alignment.ALIGN_CENTER);
			int end = matcher.start() + key.length();
			ImageSpan is = new ImageSpan(d);
			spanBuilder.setSpan(is, matcher.start(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (end < spanBuilder.length()) {
				dealExpression(spanBuilder, patten, end);
			}
		}
	}
	
	/**
	 * Only one at-message consumption runs at a time. A new one unsubscribes the previous
	 * subscriber, so only the latest result is acted on, and onDestroy unsubscribes the last.
	 */
	protected Subscriber mConsumeAtMsgSubsriber;
	private void startConsumeAtMessageProgress(final ChatMessage msg){
		if(mConsumeAtMsgSubsriber != null){
			mConsumeAtMsgSubsriber.unsubscribe();
		}
		mConsumeAtMsgSubsriber = new Subscriber<String>() {
			@Override
			public void onCompleted() {
				Log.i(TAG, "consume at message complete");
			}
			@Override
	        public void onError(Throwable e) {
	            Log.w(TAG, "consume at message error");
	            e.printStackTrace();
	        }

	        @Override
	        public void onNext(String result) {
	        	// A "finish" result clears notifications and opens the message as a tap would:
	        	// burn-after-read first, then by type. It then re-checks for the next pending
	        	// at-message. Any other result does nothing.
	        	if("finish".equals(result)){
					NoticeManager.getInstance().clearMessageNotify();
					String type = msg.getType();
					if("burn_after_read".equals(msg.getDestroy())){
						handleLeftBurnClick(msg);
					}else if("image".equals(type)){
						handleImageClickEvent(msg);
					}else if("audio".equals(type)){
						handleLeftAudioClick(msg);
					}else if("video".equals(type)){
						handleVideoClick(msg);
					}else if("file".equals(type)){
						handleFileClick(msg);
					}else if("card".equals(type)){
						handleCardClick(msg);
					}
					mGroupChatPresenterImpl.checkAtMessage();
	        	}
	        }
		};
		
		// consumeOneAtMsg runs on an RxJava io thread and its result is delivered on the Android
		// main thread, so the database work never blocks the UI and the view work never runs off
		// it.
		Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				String result = MessageManager.getInstance().consumeOneAtMsg(msg);
				subscriber.onNext(result);
				subscriber.onCompleted();
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(mConsumeAtMsgSubsriber);
	}
	
	/**
	 * The count is computed by the onEventAsync handler below, off the main thread.
	 */
	@Override
	protected void prepareUnreadCountNumData() {
		if(mGroup != null){
			EventBus.getDefault().post(new ComputeUnreadCountEvent(mGroup.getName()));
		}
	}
	
	/**
	 * Recounts only for this group's name and only while the app is in the foreground.
	 */
	public void onEventAsync(ComputeUnreadCountEvent event){
		if(mGroup != null){
			final String groupName = mGroup.getName();
			if(!StringUtil.isEmptyString(groupName) && groupName.equals(event.mWith) && !AsimCoreService.isBackground(ApplicationContext.get())){
				mChatRecordPresenter.computeUnreadCount(event.mWith);
			}
		}
	}
	
	/**
	 * Handles "group" loads for this group: redisplays the pool, finds the target message and
	 * positions the list on it without delay, then sets isLoad.
	 */
	public void onEventMainThread(RefreshMsgLoadEvent event){
		if("group".equals(event.type)){
			if(mGroup != null && mGroup.getName().equals(event.with)){
				mChatRecordPresenter.displayAllMessageInPool();
				final int p = mChatRecordPresenter.getMessagePosition(event.target);
				mChatRecordPresenter.displayAllMessageInPool();
				Log.i(TAG, "start position message:");
				if(-1 !=p ){
					mCurrentPosition = p;
					positioningMessageListView(p, false, 0);
				}
				isLoad = true;
			}
		}
	}
	
	/**
	 * Applies the group's speaking rules, and only in secure mode; in normal mode the input area
	 * is just hidden. Only-owner-voice with only-audio gives the owner voice input only and
	 * everyone else no input. Only-owner-voice alone gives the owner full input and hides it for
	 * others. Only-audio alone gives everyone voice input only. Neither flag restores full input.
	 * Disabled controls are drawn at alpha 122 or 127 of 255.
	 */
	@SuppressLint("NewApi")
	public void refreshMode(){
		Log.d(TAG, "refresh banned :" + mGroup.isOnlyOwnerVoice() + " audio :" + mGroup.isOnlyAudio());
		// 群模式变更
		if(!AKeyManager.isSecurity()){
			faceLayout.setVisibility(View.GONE);
		}else{
			// Stores the flags seen now, so isChangedMode can tell whether a later broadcast
			// really changed the mode.
			status_banned = mGroup.isOnlyOwnerVoice();
			status_audio = mGroup.isOnlyAudio();
			if (mGroup.isOnlyOwnerVoice()) {
				if (mGroup.isOnlyAudio()) {
					Log.d(TAG, "5");
					if(mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
						// 群主
						linearLayout_editChoose.setVisibility(View.VISIBLE);
						faceLayout.setVisibility(View.VISIBLE);
						chat_emoji_btn.setEnabled(false);
						toolbarSendPhoto.setEnabled(false);
						toolbarSendVideo.setEnabled(false);
						toolbarSendImage.setEnabled(false);
						messageInput.setEnabled(false);
						messageInput.setAlpha(0.5f);
						addbtn.setEnabled(false);
						messageSendBtn.setEnabled(false);
						// setImageAlpha is used when Compatibility.isCompatible(16) holds,
						// otherwise ImageView.setAlpha(int); both take 0 to 255.
						if (Compatibility.isCompatible(16)) {
							chat_emoji_btn.setImageAlpha(122);
							addbtn.setImageAlpha(122);
							messageSendBtn.setImageAlpha(122);
							toolbarSendPhoto.setImageAlpha(122);
							toolbarSendVideo.setImageAlpha(122);
							toolbarSendImage.setImageAlpha(122);
						}
						else {
							chat_emoji_btn.setAlpha(122);
							addbtn.setAlpha(122);
							messageSendBtn.setAlpha(122);
							toolbarSendPhoto.setAlpha(122);
							toolbarSendVideo.setAlpha(122);
							toolbarSendImage.setAlpha(122);
						}
						linearLayout_addChoose.setVisibility(View.GONE);
						linearLayout_faceChoose.setVisibility(View.GONE);
						voiceView.setVisibility(View.VISIBLE);
					}else{
						// A non-owner is stopped mid-recording when the group becomes owner-only,
						// so a recording cannot be sent after the rule changes.
						try {
							stopCollectVoice(false, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						showToast(getResources().getString(R.string.group_banned_mode) + "、" +
								getResources().getString(R.string.group_audio_mode));
						faceLayout.setVisibility(View.GONE);
						voiceView.setVisibility(View.GONE);
					}
				}else{
					Log.d(TAG, "6");
					if(mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
						linearLayout_editChoose.setVisibility(View.VISIBLE);
						faceLayout.setVisibility(View.VISIBLE);
						
						chat_emoji_btn.setEnabled(true);
						toolbarSendPhoto.setEnabled(true);
						toolbarSendVideo.setEnabled(true);
						toolbarSendImage.setEnabled(true);
						messageInput.setEnabled(true);
						messageInput.setAlpha(1f);
						addbtn.setEnabled(true);
						messageSendBtn.setEnabled(true);
						if (Compatibility.isCompatible(16)) {
							chat_emoji_btn.setImageAlpha(255);
							addbtn.setImageAlpha(255);
							messageSendBtn.setImageAlpha(255);
							toolbarSendPhoto.setImageAlpha(255);
							toolbarSendVideo.setImageAlpha(255);
							toolbarSendImage.setImageAlpha(255);
						}
						else {
							chat_emoji_btn.setAlpha(255);
							addbtn.setAlpha(255);
							messageSendBtn.setAlpha(255);
							toolbarSendPhoto.setAlpha(255);
							toolbarSendVideo.setAlpha(255);
							toolbarSendImage.setAlpha(255);
						}
						voiceView.setVisibility(View.GONE);
					}else{
						try {
							stopCollectVoice(false, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						showToast(getResources().getString(R.string.group_banned_mode));
						faceLayout.setVisibility(View.GONE);
						voiceView.setVisibility(View.GONE);
					}
				}
			}else{
				if (mGroup.isOnlyAudio()) {
					Log.d(TAG, "7");
					closeInput();
					faceLayout.setVisibility(View.VISIBLE);
					linearLayout_editChoose.setVisibility(View.VISIBLE);
					chat_emoji_btn.setEnabled(false);
					toolbarSendPhoto.setEnabled(false);
					toolbarSendVideo.setEnabled(false);
					toolbarSendImage.setEnabled(false);
					messageInput.setEnabled(false);
					messageInput.setAlpha(0.5f);
					addbtn.setEnabled(false);
					messageSendBtn.setEnabled(false);
					if (Compatibility.isCompatible(16)) {
						chat_emoji_btn.setImageAlpha(127);
						addbtn.setImageAlpha(127);
						messageSendBtn.setImageAlpha(127);
						toolbarSendPhoto.setImageAlpha(127);
						toolbarSendVideo.setImageAlpha(127);
						toolbarSendImage.setImageAlpha(127);
					}
					else {
						chat_emoji_btn.setAlpha(127);
						addbtn.setAlpha(127);
						messageSendBtn.setAlpha(127);
						toolbarSendPhoto.setAlpha(127);
						toolbarSendVideo.setAlpha(127);
						toolbarSendImage.setAlpha(127);
					}
					linearLayout_addChoose.setVisibility(View.GONE);
					linearLayout_faceChoose.setVisibility(View.GONE);
					voiceView.setVisibility(View.VISIBLE);
					if(!mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
						showToast(getResources().getString(R.string.group_audio_mode));
					}
				}else{
					Log.d(TAG, "8");
					linearLayout_editChoose.setVisibility(View.VISIBLE);
					faceLayout.setVisibility(View.VISIBLE);
					faceLayout.setVisibility(View.VISIBLE);
					chat_emoji_btn.setEnabled(true);
					toolbarSendPhoto.setEnabled(true);
					toolbarSendVideo.setEnabled(true);
					toolbarSendImage.setEnabled(true);
					messageInput.setEnabled(true);
					messageInput.setAlpha(1f);
					addbtn.setEnabled(true);
					messageSendBtn.setEnabled(true);
					if (Compatibility.isCompatible(16)) {
						chat_emoji_btn.setImageAlpha(255);
						addbtn.setImageAlpha(255);
						messageSendBtn.setImageAlpha(255);
						toolbarSendPhoto.setImageAlpha(255);
						toolbarSendVideo.setImageAlpha(255);
						toolbarSendImage.setImageAlpha(255);
					}
					else {
						chat_emoji_btn.setAlpha(255);
						addbtn.setAlpha(255);
						messageSendBtn.setAlpha(255);
						toolbarSendPhoto.setAlpha(255);
						toolbarSendVideo.setAlpha(255);
						toolbarSendImage.setAlpha(255);
					}
					voiceView.setVisibility(View.GONE);
					if(!mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
						try {
							stopCollectVoice(false, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			hideSoftInput(messageSendBtn.getWindowToken());
		}
	}
	
	/**
	 * True when either the only-owner-voice or the only-audio flag differs from the snapshot taken
	 * in refreshMode.
	 */
	private boolean isChangedMode() {
		return (status_banned != mGroup.isOnlyOwnerVoice()) || (status_audio != mGroup.isOnlyAudio());
	}
	
	@Override
	protected void refreshUserAvatorAfterLoadDown(String jid){}

	/**
	 * Runs off the main thread. It redraws the rows only when the changed user is a member of this
	 * group, because rows show member names and avatars.
	 */
	public void onEventAsync(UserInfoChangedEvent event){
		if(mGroup != null){
			GroupUser gu = mGroup.getMemberByName(event.mUser.getName());
			if(gu != null){
				refreshVisibleChatItems();
			}
		}
	}

	/**
	 * Posts notifyDataSetChanged to the UI thread, because callers such as the async user-info
	 * handler run on background threads.
	 */
	private void refreshVisibleChatItems() {
		if(adapter != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		else{
			Log.w(TAG, "error staus,give up refresh");
		}
	}
	
	/**
	 * Closes the screen when this group reports that the current user was kicked or that the group
	 * was dissolved.
	 */
	public void onEventMainThread(GroupEvent event) {
		if(mGroup != null && event != null){
			int type = event.getmEventType();
			if(mGroup.getSimpleName().equals(event.getmGroupSimpleName())){
				if(GroupEvent.BE_KICKED == type || GroupEvent.BE_DISSOLVED == type){
					finish();
				}
			}
		}
	}
	
	/**
	 * Re-applies the speaking rules only when ownership passes from someone else to the current
	 * user, since owner-only controls now apply to them.
	 */
	public void onEventMainThread(TranslateGroupOwnerEvent event){
		if(mGroup != null && event != null){
			if(mGroup.getSimpleName().equals(event.simpleName)){
				String me = AppConfigManager.getInstance().getUsername();
				if(!event.originalOwner.equals(me) && event.newOwner.equals(me)){
					refreshMode();
				}
			}
		}
	}
	
	public void onEventMainThread(GMemNicknameChangedEvent event){
		if(mGroup != null && mGroup.getSimpleName().equals(event.mSimpleName)){
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Removes each deleted message from the list, and clears the reply bar if it was quoting one
	 * of them so a deleted message is never sent as a quote.
	 */
	public void onEventMainThread(DelSingleChatMsgEvent event){
		if(event.msgs != null){
			for(ChatMessage msg : event.msgs){
				mChatRecordPresenter.removeMessage(msg);
				if(replyView.getTag() != null){
					ChatMessage replyMsg = (ChatMessage) replyView.getTag();
					if(msg.getUniqueId().equals(replyMsg.getUniqueId())){
						replyView.setTag(null);
						replyView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the reply bar when the message it quotes was remotely destroyed.
	 */
	public void onEventMainThread(DelReplyViewWhenRemoteDestroy event){
		if(event.msg != null && replyView.getTag() != null){
			ChatMessage replyMsg = (ChatMessage) replyView.getTag();
			if(event.msg.getUniqueId().equals(replyMsg.getUniqueId())){
				replyView.setTag(null);
				replyView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finishes the screen when this group's session was deleted and is no longer found.
	 */
	public void onEventMainThread(DeleteSessionEvent event){
		final String with = event.mWith;
		if(getWith().equals(with)){
			SessionExtension session = SessionManager.getInstance().getSession(getWith());
			if(session == null){
				finish();
			}
		}
	}
	
	/**
	 * Runs off the main thread. If the current user was kicked, the screen closes. If the kicked
	 * member is the one being filtered, the filter is dropped and the list reloaded on the UI
	 * thread. Otherwise that member's messages are removed and the list redrawn. Names are
	 * compared with the JID part before '@'.
	 */
	public void onEventAsync(KickMemberEvent event){
		final String name = event.getmName();
		final String simpleName = event.getmGroupSimpleName();
		if(mGroup != null  && name != null && simpleName != null && simpleName.equals(mGroup.getSimpleName())){
			if(AppConfigManager.getInstance().getUsername().equals(name)){
				finish();
			}else if(mCurUserMsg != null && mCurUserMsg.split("@")[0].equals(name)){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCurUserMsg = null;
						refreshMessage(false);
					}
				});
				
			}
			else{
				removeSomeGuysMessage(StringUtil.getJidByName(name));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshMessageView(false);
					}
				});
			}
		}
	}

	/**
	 * The first call creates the adapter for group mode and binds it, which also installs this
	 * class's handlers through bindListViewAdapter. Later calls only notify. Both cases scroll to
	 * the last item.
	 */
	@Override
	public void inflateAdapter(List<ChatMessageItem> items) {
		if(adapter == null){
			adapter = new MessageListAdapter(context, items, ImageLoader.getInstance(), "group", mGroup);
			bindListViewAdapter(adapter);
			mGeneralListView.setSelection(adapter.getCount());
			Log.i(TAG, "bind list and adapter,count:"+adapter.getCount());
		}
		else{
			Log.i(TAG, "adapter is not nullnotify:"+adapter.getCount());
			adapter.notifyDataSetChanged();
			mGeneralListView.setSelection(adapter.getCount());
		}
	}

	/**
	 * The base binding runs first, then this screen's own click handlers are added.
	 */
	@Override
	public void bindListViewAdapter(MessageListAdapter adapter) {
		super.bindListViewAdapter(adapter);
		setSelfDefineAdapter(adapter);
	}
	
	/**
	 * Shows the add result only for requests tagged "GroupChatActivity", so results requested from
	 * other screens show no toast here.
	 */
	public void onEventMainThread(AddSpecialAttentionListResultEvent event){
		event.getmAddResult();
		String hintContent = event.getmResultHintConet();
		String comes = event.getComes();
		if(hintContent != null && "GroupChatActivity".equals(comes)){
			showToast(hintContent);
		}
	}
	
	public void onEventMainThread(CancelSpecialAttentionListResultEvent event){
		String comes = event.getComes();
		if("GroupChatActivity".equals(comes)){
			if(event.mResultHintConet != null){
				showToast(event.mResultHintConet);
			}
			// After a successful removal while the special attention filter is on, an emptied list
			// turns the filter off. Either way the sender filter is cleared and the list reloads.
			if("success".equals(event.mAddResult) && "spec_attn_on".equals(mSpecialAttentionSwitch)){
				JSONArray attentionList = mGroup.getmAttentionList();
				if(attentionList == null || attentionList.size() == 0){
					mSpecialAttentionSwitch = "spec_attn_off";
					mSpecialAttentionImg.setImageResource(R.drawable.un_focus);
				}
				else{
					mSpecialAttentionImg.setImageResource(R.drawable.special_attention_image);
				}
				mCurUserMsg = null;
				refreshMessage(true);
			}
		}
	}
	
	/**
	 * After a full sync the screen closes if the group is gone. Otherwise the presenter handles
	 * the sync.
	 */
	@Override
	protected void handleSyncAllFinishEvent() {
		if (mGroup == null) {
			Log.w(TAG, "sync all finish mgroup is null finish group chat");
			finish();
		} else if (!(GroupManager.getInstance().isGroupExist(mGroup.getSimpleName()))) {
			Log.w(TAG, "group is not exist:" + mGroup.getSimpleName() + ",finish g-c-a");
			finish();
		} else {
			mChatRecordPresenter.handleSyncAllFinishEvent();
		}
	}

	/**
	 * The presenter always handles the remote destroy. The at-hint is cleared only when the event
	 * names this group.
	 */
	public void onEventMainThread(GroupRemoteDestroyEvent event) {
		mChatRecordPresenter.handleSessionRemoteDestroy(event);
		String mSimpleName = event.mGroupSimpleName;
		if(mGroup != null && mSimpleName != null && mGroup.getSimpleName().equals(mSimpleName)){
			clearAtMessageHint();
		}
	}
	/**
	 * Hides the at-hint and clears the group at-notification for the sender stored in the hint's
	 * tag. The name is the JID part before '@'.
	 */
	@Override
	public void clearAtMessageHint() {
		mSomeBodyAtTxt.setVisibility(View.GONE);
		ChatMessage msgTag = (ChatMessage) mSomeBodyAtTxt.getTag();
		if(msgTag != null ){
			NoticeManager.getInstance().clearGroupAtMessageNotify(mGroup.getName(),msgTag.getFrom().split("@")[0]);
		}
	}

	/**
	 * Back with an active sender filter clears it, reloads and pushes up the chat record, and
	 * consumes the key. Any other key, or back without a filter, goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && isOnlyWatchSomeGuysMsg()){
			mCurUserMsg = null;
			setOnlyWatchSomebody(mCurUserMsg);
			refreshTitleView();
			mChatRecordPresenter.loadMessageFromDatabase(getWith(), true);
			mChatRecordPresenter.pushUpChatRecord();
		}
		else{
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}
	
	/**
	 * The group's full name serves as the conversation key for drafts, sessions and loads; it is
	 * null when no group is loaded.
	 */
	@Override
	protected String getWith() {
		return mGroup == null ? null : mGroup.getName();
	}

	@Override
	public void refreshTitle() {
		refreshTitleView();
	}
}
