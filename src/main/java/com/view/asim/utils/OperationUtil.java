/*
 * Static helpers behind the contact and group-member menus: deleting a friend after checks and a
 * confirmation dialog, kicking a member or dissolving a group after confirmation, and building the
 * long-press menu for a group member. Friend deletion checks its guards in order: null user,
 * customer-service JID, active unstable chat, server connection, then ongoing voice call.
 * Confirmed actions are wrapped in a BaseHandler and run through OperationAsyncTask. Results reach
 * the UI as EventBus events such as ToastEvent, RefreshMessageEvent and UserDeletedEvent. Direct
 * feedback goes through showToast.
 */
package com.view.asim.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.activity.im.UnStableInCallScreen;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.event.UserDeletedEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.AkeyMenuOperation;
import com.view.asim.model.CustomerService;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;
import com.view.asim.task.OperationAsyncTask;
import com.view.asim.view.AkeyDialog;
import com.view.asim.worker.BaseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;

public class OperationUtil {
	public static final String TAG = "OperationUtil";
	  /**
	   * Returns -1 when deletion is refused outright: null user, customer-service JID, or an
	   * active unstable chat with that user, which also finishes the activity. Returns 0 in every
	   * other case, including when the connection check fails (checkisConnected shows its own
	   * toast) and when a voice call with the user is running. The confirmation dialog only opens
	   * when connected and not in a call with this user.
	   */
	  public static int deleteOneFriend(User u,final Activity activity){
		  if(u==null){
			  Log.w(TAG, "be deleted user is null");
			  return -1;
		  }else{
			  final String jid=u.getJID();
			  if(CustomerService.isCustomerServiceJid(jid)){
				   showToast(String.format(activity.getString(R.string.delete_customerservice_hint), u.getDisplayName()));
				  return -1;
			  }else{
				  if(jid.equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatJID())){
					  showToast(u.getDisplayName()+activity.getString(R.string.in_a_voice_call_new_unstablemessage_with_you)+activity.getString(R.string.apoint)+activity.getString(R.string.eidt_wait));
					  activity.finish(); 
					  return -1;
				  }else{
					  if(checkisConnected()){
						  // The current call user may be null, so it is checked before its JID is
						  // compared with the target's JID.
						  if(NoticeManager.getInstance().getmCurrentCallUser()!=null&&NoticeManager.getInstance().getmCurrentCallUser().getJID().equals(u.getJID())){
							  showToast(NoticeManager.getInstance().getmCurrentCallUser().getDisplayName()+activity.getString(R.string.in_a_voice_call_with_you)+activity.getString(R.string.apoint)+activity.getString(R.string.eidt_wait));
							  return 0;
						  }else{
							  showDeleteDialog(activity, u);
						  }
					  }
				  }
			  }
		  }
		  return 0;
	  }
	/**
	 * The unstable-chat check is repeated inside the Yes handler because a chat can start while
	 * the dialog is open. In that case the in-call screen is brought forward and nothing is
	 * deleted.
	 */
	public static void showDeleteDialog(final Activity activity, final User u) {
		final AkeyDialog dialog = new AkeyDialog(activity);
		dialog.setMessage(activity.getString(R.string.delete_user_confim),activity.getResources().getColor(R.color.grayText)).setPositiveButton(activity.getString(R.string.yes), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				//判断是否是通话的人
				if(u.getJID().equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatJID())){
					showToast(u.getDisplayName()+activity.getString(R.string.in_a_voice_call_new_unstablemessage_with_you)+activity.getString(R.string.apoint)+activity.getString(R.string.eidt_wait));
					Intent mIntent = new Intent();
				    mIntent.setClass(activity,UnStableInCallScreen.class);
	        		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        		activity.startActivity(mIntent);
				}else{
					new OperationAsyncTask(activity, new BaseHandler() {
						@Override
						public void execute() {
							// The clone is used for the server, stranger, notice and call-log
							// steps, while the remark name is cleared on the original u.
							User user=u.clone();
							String jid=u.getJID();
							// Server-side removal comes first. If either call throws, a failure
							// toast is posted and execute returns, so none of the local cleanup
							// below runs.
							try {
								ContacterManager.getInstance().removeSubscriber(jid);
								ContacterManager.getInstance().sendSubscribe(Presence.Type.unsubscribe, user.getJID());
							} catch (Exception e) {
								e.printStackTrace();
								EventBus.getDefault().post(new ToastEvent(StringUtil.getStringFromResource(R.string.delete_failed)));
								return ;
							}
							//如果是群成员，添加到陌生人里，但数据库仍然保留
							if(GroupManager.getInstance().isSomeBodyInGroups(user.getName())){
								ContacterManager.getInstance().addOrUpdateStrangerInRamAndDB(user);
							}
							if(!TextUtils.isEmpty(u.getRemarkNickName())){
								u.setRemarkNickName("");
							}
							// Clears the global current chat user, which is needed if the deleted
							// friend's chat was the one open.
							AsimApplication.setmCurrentChatUser(null);
							//清除IM提醒
							NoticeManager.getInstance().clearIMMessageNotify(user);
							//删除提醒
							NoticeManager.getInstance().delNoticeByWith(jid);
							NoticeManager.getInstance().generateDeleteFriendNotice(user, "delete_friend_notify");
							//删除聊天记录
							MessageManager.getInstance().delChatHisByName(jid);
							//更新UI
							EventBus.getDefault().post(new RefreshMessageEvent(null, false,false));
							//删除通话记录
							CallLogManager.getInstance().delCallLogsByName(user.getName());
							// The local user record is deleted after notices, chat history and
							// call logs. UserDeletedEvent is posted last, so listeners run only
							// after every cleanup step has finished.
							ContacterManager.getInstance().delUserLocal(user.getName());
							EventBus.getDefault().post(new UserDeletedEvent(user));
						}
					}, R.string.deling_user,true).execute("deluser");
				}
			}
		}).setNegativeButton(activity.getString(R.string.no), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		}).setCanceledOnTouchOutside(true).show();
	}
	/**
	  * 检查是否已连接，没有连接直接提示
	  * @return
	  */
	  public static boolean checkisConnected(){
		  // A connection counts as usable only when it exists and is authenticated. On failure the
		  // toast is shown here, so callers just return.
		  Context context=ApplicationContext.get();
		  XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		  boolean isConnected=true;
		  if(connection==null||!connection.isAuthenticated()){
			  isConnected=false;
			  showToast(context.getString(R.string.message_server_unavailable)+context.getString(R.string.apoint)+context.getString(R.string.eidt_wait));
		  }
		  return isConnected;
	  }
	  /**
	   * Uses the application context instead of an activity, so a caller can finish its activity
	   * right after showing a message, as deleteOneFriend does.
	   */
	  public static void showToast(String msg){
		  Context context=ApplicationContext.get();
		  Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	  }

	/**
	 * Used when the owner long-presses their own entry. Confirming dissolves the whole group named
	 * by name. If any argument is null, only a warning is logged and no dialog appears.
	 */
	public static void showKickOwerDialog(GroupUser user, final Activity activity,
			final String name) {
		if(user!=null&&name!=null&&activity!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			  builder.setTitle(user.getUser().getDisplayName() );
			  builder.setMessage(activity.getString(R.string.group_owner_kickout));
			  builder.setCancelable(true)
					  .setPositiveButton(activity.getString(R.string.yes),
							  new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int id) {
									  dialog.cancel();
										new OperationAsyncTask(activity, new BaseHandler() {
											@Override
											public void execute() {
												destoryGroup(name);
											}
										}, R.string.desing_group,true).execute("desgroup");
								  }

							  }

					  )

	  .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int id) {
			  dialog.cancel();
		  }
	  }

	  );
			  AlertDialog alert =
					  builder.create();
			  alert.show();
		}else{	Log.w(TAG, "some var is null,pls check them");	}
	}
	/**
	 * Messages of the group are hidden before the group itself is destroyed.
	 */
	public static void destoryGroup(String name) {
		MessageManager.getInstance().hideAllMessagesByGroup(name);
		GroupManager.getInstance().destroyOneGroup(name);
	}
	
	/**
	 * Confirms removal of one member from group. The kick itself runs inside OperationAsyncTask. A
	 * null argument only logs a warning.
	 */
	public static void showKickMemberDialog(final GroupUser user,final Group group, final Activity activity) {
		if(user!=null&&group!=null&&activity!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			  builder.setTitle(user.getUser().getDisplayName() );
			  builder.setMessage(activity.getString(R.string.kick_member_confirm));
			  builder.setCancelable(true)
					  .setPositiveButton(activity.getString(R.string.yes),
							  new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int id) {
									  dialog.cancel();
										new OperationAsyncTask(activity, new BaseHandler() {
											@Override
											public void execute() {
												try {
													// Only one JID is sent per kick. Only the exact
													// result "kick_failed" or an exception produces
													// a toast.
													JSONArray jids = new JSONArray();
													jids.put(user.getUser().getJID());
													String kick = GroupManager.getInstance().kickMemberFromExistGroup(group.getName(), jids);
													if("kick_failed".equals(kick)){
														EventBus.getDefault().post(new ToastEvent(StringUtil.getStringFromResource(R.string.kick_failed)));
													}
												} catch (Exception e) {
													e.printStackTrace();
													EventBus.getDefault().post(new ToastEvent(StringUtil.getStringFromResource(R.string.kick_failed)));
												}
											}
										}, R.string.kiking_member,false).execute("kikmem");
								  }

							  }

					  )

	  .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int id) {
			  dialog.cancel();
		  }
	  }

	  );
			  AlertDialog alert =
					  builder.create();
			  alert.show();
		}else{	Log.w(TAG, "some var is null,pls check them");	}
	}

	/**
	 * Appends the attention toggle to the caller's list, then shows every operation as a list
	 * dialog. The toggle is left out when u is the logged-in user. It reads "cancel" if u is
	 * already in the group's attention list and "add" otherwise.
	 */
	public static void doAddOrCancelSpecialAttentionOperation(final ArrayList<AkeyMenuOperation> operations,final User u,final Activity activity,final Group mGroup) {
		if(u!=null&&mGroup!=null&&activity!=null&&operations!=null){
			if(!AppConfigManager.getInstance().getUsername().equals(u.getName())){
					if(mGroup.isMemberInAttentionList(u.getName())){
						String attention = activity.getString(R.string.cancel_attention_list);
						operations.add(new AkeyMenuOperation(attention, new AkeyMenuOperation.OpCallback() {
							@Override
							public void execute() {
								GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(mGroup, u.getName(),"GroupInfoActivity");
							}
						}));
					}else{
						String attention = activity.getString(R.string.add_attention_list);
						operations.add(new AkeyMenuOperation(attention, new AkeyMenuOperation.OpCallback() {
							@Override
							public void execute() {
								GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(mGroup, u.getName(),"GroupInfoActivity");
							}
						}));
					}
			}
		   // Labels are built in list order, so a dialog index maps straight to the same entry in
		   // operations.
		   int length = operations.size();
		   String[] strings= new String[length];
		   int i=0;
		   for (AkeyMenuOperation op : operations) {
			   strings[i++]= op.getmName();
		}
		new AlertDialog.Builder(activity).setItems(strings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, which = 1 runs operations.get(1), the second item added.
				operations.get(which).doOperation();
			}
		}).show();
		}else{	Log.w(TAG, "some var is null,pls check them-do add-orcancel");	}
	}

	/**
	 * Reopens GroupChatActivity for group g, filtered to u's messages. The intent carries the JID
	 * as watch_sb_msg_key and the current AKeyManager.isSecurity() value as start_mode_key.
	 * CLEAR_TOP reuses an existing chat screen in the task.
	 */
	public static void watchSomeoneMsg(User u,Activity context,Group g) {
		if(u!=null&&context!=null&&g!=null){
			Intent intoGroup = new Intent();
			intoGroup.setClass(context, GroupChatActivity.class);
			intoGroup.putExtra("message.prop.chattype", "group");
			intoGroup.putExtra("aim_group", g.getName());
			intoGroup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intoGroup.putExtra("watch_sb_msg_key", u.getJID());
          intoGroup.putExtra("start_mode_key",AKeyManager.isSecurity());
			context.startActivity(intoGroup);
		}else{	Log.w(TAG, "user is null,watch failed.");	}
	}
	/***
	 * 长按群人成员弹出菜单
	 * @param v
	 * @param currentgroup
	 * @param activity
	 * @return
	 */
	public static boolean  hanldeGroupMemberLongClick(View v, Group currentgroup,Activity activity) {
		// The view must carry its GroupUser as a tag under the key "aim_user".hashCode(). When the
		// tag is missing or not a GroupUser, no menu opens, yet the method still returns true.
		final Object obj=v.getTag("aim_user".hashCode());//群成员
		final Group group=currentgroup;
		String kickMember =activity.getString(R.string.kick_member) ;
		if(obj==null){
			Log.w(TAG, "obj is null,pls check data");
		  }else{
			  if(obj instanceof GroupUser){
				  final GroupUser user=(GroupUser) obj;
				  final User u=user.getUser();
				StringBuilder sb=new StringBuilder();
				  if(u==null){
					  Log.w(TAG, "group user is null");
				  }else{
					  final Activity context=activity;
					  final ArrayList<AkeyMenuOperation> operations=new ArrayList<AkeyMenuOperation>();
					  // Builds the label from only_watch_x, a pronoun and x_msg. The pronoun is
					  // "me" for the logged-in user, he or her for "Male" or "Female", and the
					  // literal "Ta" for any other gender, including null.
					  sb.append(context.getString(R.string.only_watch_x));
					  if(u.getName().equals(AppConfigManager.getInstance().getUsername())){
						  sb.append(context.getString(R.string.me));
					  }else{
						if("Male".equals((u.getGender()))){
							sb.append(context.getString(R.string.he));
						}else if("Female".equals(u.getGender())){
							sb.append(context.getString(R.string.her));
						}else{
							sb.append("Ta");
						}
					  }
					  sb.append(context.getString(R.string.x_msg));
					  operations.add(new AkeyMenuOperation(sb.toString(), new AkeyMenuOperation.OpCallback() {
						@Override
						public void execute() {
							watchSomeoneMsg(u, context,group);
						}
					}));
					  // The kick entry appears only when the logged-in user owns the group. Menu
					  // order is watch, then kick, then the attention toggle.
					  if(AppConfigManager.getInstance().getUsername().equals(group.getOwner())){
							  operations.add(new AkeyMenuOperation(kickMember, new AkeyMenuOperation.OpCallback() {
									@Override
									public void execute() {
										// Decided at click time: a tap on the owner's own entry
										// offers to dissolve the group, while any other member
										// gets the kick dialog. Each path first checks the
										// connection.
										boolean clickOwner = user.getUser().getJID()
												.equals(ContacterManager.getInstance().getUserMe().getJID());
										if(!clickOwner){
											if(OperationUtil.checkisConnected()){
												showKickMemberDialog(user, group, context);
											}
										}else{
											if(OperationUtil.checkisConnected()){
												showKickOwerDialog(user, context,group.getName());
											}
										}
									}
								}));
					  }
					  // Shows the menu. The attention toggle is added there unless u is the
					  // logged-in user.
					  doAddOrCancelSpecialAttentionOperation(operations,u,context,group);
				  }
			  }
		  }
		return true;
	};
}
