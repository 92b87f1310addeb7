/*
 * Shows one burn-after-read message passed in as "message.im.key": text is shown with emoticons,
 * and audio gets a play button backed by a lazily created MediaPlayer. onDestroy releases the
 * player and then calls burn, so the message is burned however the screen closes. burn is static
 * and takes a Context, so it can run without this screen.
 */
package com.view.asim.activity.im;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.FaceConversionUtil;

import de.greenrobot.event.EventBus;

/**
 * 查看一条阅后即焚消息("message.im.key")：文字直接显示，语音可播放。
 * 关闭界面时焚毁收到的这条消息。
 */
public class BurnMsgViewActivity extends ActivitySupport {
	private static final String TAG = "BurnMsgViewActivity";

	private ChatMessage mMsg;
	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.burn_msg_view);
		mMsg = getIntent().getParcelableExtra("message.im.key");
		// onDestroy still runs after this finish. burn returns at once for a null message.
		if (mMsg == null) {
			Log.w(TAG, "no message to show");
			finish();
			return;
		}
		findViewById(R.id.title_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView contentTxt = (TextView) findViewById(R.id.burn_content_txt);
		Button playBtn = (Button) findViewById(R.id.burn_audio_play_btn);
		if ("audio".equals(mMsg.getType())) {
			contentTxt.setVisibility(View.GONE);
			playBtn.setVisibility(View.VISIBLE);
			playBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAudio();
				}
			});
		} else {
			playBtn.setVisibility(View.GONE);
			contentTxt.setText(FaceConversionUtil.getInstace().getExpressionString(context, mMsg.getContent(), 60));
		}
	}

	private void playAudio() {
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			}
			// reset lets the same player replay the file from the start on each click.
			mPlayer.reset();
			mPlayer.setDataSource(mMsg.getAttachment().getSrcUri());
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			// Playback errors are only logged and the screen stays open.
			Log.w(TAG, "play burn audio failed: " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Called after the player is released, so the attachment deleted by burn is no longer in
		// use by this screen.
		burn(this, mMsg);
		super.onDestroy();
	}

	/**
	 * 焚毁一条已看过的、收到的阅后即焚单聊或群聊消息：把消息隐藏(内容清为 hide)，删掉附件，
	 * 发出焚毁回执，并通知聊天界面移除它。自己发出的和临时会话的消息不在这里焚毁。
	 */
	public static void burn(Context context, ChatMessage msg) {
		// Burns only when every condition holds: the message is non-null, burn_after_read,
		// received, and not from an unstable chat.
		if (msg == null || !"burn_after_read".equals(msg.getDestroy()) || !"recv_message".equals(msg.getDir())
				|| "unstable".equals(msg.getChatType())) {
			return;
		}
		Log.i(TAG, "burn message " + msg.getUniqueId());
		MessageManager.getInstance().hideMessageByUniqueId(msg.getUniqueId());
		MessageManager.getInstance().deleteChatMessageAttachment(msg);
		Intent burnIntent = new Intent(Constant.DESTROY_RECEIPTS_ACTION);
		burnIntent.putExtra("immessage.receipts.key.message", msg);
		ApplicationContext.get().sendBroadcast(burnIntent);
		// Posted after the database hide, so listeners that reload see the message gone.
		EventBus.getDefault().post(new BurnMsgEvent(msg));
	}
}
