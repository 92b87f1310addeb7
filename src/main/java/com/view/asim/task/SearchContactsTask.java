/*
 * Finds out which phone-book numbers belong to registered accounts and hands a grouped list to the
 * add-contacts screen. onPreExecute shows the activity's progress dialog. doInBackground loads the
 * phone contacts and then runs search on the worker thread. search sends one multi-user search
 * packet over the XMPP connection, waits for the reply with the same packet ID, and returns a
 * result code that onPostExecute turns into UI: 0 fills the activity's list, 6 shows a
 * server-unavailable toast and 8 shows a no-results dialog. Codes 0 and 8 cast the activity to
 * AddUserContactsActivity.
 */
package com.view.asim.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.im.AddUserContactsActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.MultiUserSearchExtension;
import com.view.asim.model.User;
import com.view.asim.utils.CharacterParser;
import com.view.asim.utils.PinyinComparator;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.json.JSONArray;

/**
 * 搜索手机通讯录中已注册的用户
 */

public class SearchContactsTask extends AsyncTask<String, Integer, Integer> {

    private final static String TAG = "NewSearchContactsTask";

    private CharacterParser characterParser;
    private String name = null;
    /**
     * Written only by search on the worker thread and read in onPostExecute after it returns; it
     * holds a contact title, the contacts, a phone title, the phone-only users, a friend title and
     * the friends, in that order.
     */
    private List<User> mContactUsers = new ArrayList<User>();
    private ActivitySupport activity;
    private ProgressDialog pd;

    /**
     * The dialog belongs to the activity, so stopProgress and the error branches dismiss the
     * activity's own dialog.
     */
    public SearchContactsTask(ActivitySupport as) {
        activity = as;
        pd = as.getProgressDialog();
    }

    public void stopProgress() {
        pd.dismiss();
    }

    @Override
    protected void onPreExecute() {
        pd.setTitle(ApplicationContext.get().getString(R.string.please_wait));
        pd.setMessage(ApplicationContext.get().getString(R.string.searching_contacts));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Phone contacts must be loaded first, because search reads getPhoneContacters both to
        // build the request and to find the phone name of each match.
        ContacterManager.getInstance().initPhoneContacts();
        return search();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        pd.setMessage(ApplicationContext.get().getString(R.string.searching_contacts));
    }

    @Override
    protected void onPostExecute(Integer result) {

        switch (result) {
        // Unlike the 6, 7 and 8 branches, this branch does not dismiss pd.
        case 0:
            ((AddUserContactsActivity) activity).setContactUsers(mContactUsers);
            ((AddUserContactsActivity) activity).refresh();
            break;
        // search returns 6 when the reply times out or when any exception is thrown.
        case 6:

            pd.dismiss();
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.message_server_unavailable),
                    Toast.LENGTH_SHORT).show();
            break;
        case 7:
            pd.dismiss();
            Toast.makeText(activity, activity.getResources()
                    .getString(R.string.unrecoverable_error), Toast.LENGTH_SHORT).show();
            break;
        // search returns 8 only when the phone book gives no numbers to search.
        case 8:
            pd.dismiss();
            ((AddUserContactsActivity) activity).setNoneResults();
            new AlertDialog.Builder(activity)
                    .setMessage(
                            ApplicationContext.get().getString(R.string.searched_nothing))
                    .setTitle(ApplicationContext.get().getString(R.string.search_result))
                    .setNeutralButton(ApplicationContext.get().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
            break;
        default:
            break;
        }
        super.onPostExecute(result);
    }

    private Integer search() {

        Log.d(TAG, "start PhoneContacter");

        // reqList also tracks which numbers are still unmatched: each name the server returns is
        // removed in the loop, and the names left over become phone-only entries.
        ArrayList<String> reqList = new ArrayList<String>();
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();

        for (String key : ContacterManager.getInstance().getPhoneContacters().keySet()) {
            reqList.add(StringUtil.getNameByCellphone(key));
        }
        /* 如果用户没有手机通讯录则不需要搜索 */
        if (reqList.size() == 0) {
            return 8;
        }

        try {
            MultiUserSearchExtension req = new MultiUserSearchExtension(reqList);
            PacketCollector collector = conn
                    .createPacketCollector(new PacketIDFilter(req.getPacketID()));
            try {
                conn.sendPacket(req);
            } catch (Exception sendEx) {
                // Cancelling before the rethrow unregisters the collector; the outer catch then
                // turns the failure into code 6.
                collector.cancel();
                throw sendEx;
            }
            // Blocks the worker thread for up to Smack's packet reply timeout; a null result means
            // no reply arrived in time.
            MultiUserSearchExtension multiUserSearch = (MultiUserSearchExtension) collector
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());

            collector.cancel();

            if (multiUserSearch == null)
                return 6;
            else {

                JSONArray users = multiUserSearch.getUsers();
                String name; // 账户
                String nickName;// 昵称
                String phoneNumber;// 手机号
                String friend;// 标识是否为好友 yes：表示是好友 no：不是好友

                List<User> contactUsers = new ArrayList<User>();
                List<User> friendUsers = new ArrayList<User>();

                for (int i = 0; i < users.length(); i++) {
                    // Every entry needs string fields friend, name and nick; if one is missing,
                    // getString throws a JSONException, which ends the whole search with code 6.
                    friend = users.getJSONObject(i).getString("friend");
                    name = users.getJSONObject(i).getString("name");
                    nickName = users.getJSONObject(i).getString("nick");

                    phoneNumber = StringUtil.getCellphoneByName(name);

                    reqList.remove(name);

                    User u = new User();
                    u.setPhoneNumber(phoneNumber);
                    // The account name is converted back into a cellphone number, which is the key
                    // form of the phone-contacts map.
                    u.setPhoneName(ContacterManager.getInstance()
                            .getPhoneContacters().get(phoneNumber));
                    u.setNickName(nickName);

                    // Only non-friends get a JID; a friend value other than "yes" or "no" leaves
                    // the user out of every list.
                    if (friend.equals("yes")) {
                        u.setContacFriend(User.FRIEND_USER);
                        friendUsers.add(u);
                    } else if (friend.equals("no")) {
                        u.setContacFriend(User.CONTACT_USER);
                        u.setJID(StringUtil.getJidByName(name));
                        contactUsers.add(u);
                    }
                }

                // Numbers the server did not return become users built by the activity, sorted in
                // pinyin order.
                List<User> phoneUsers = AddUserContactsActivity
                        .filledUsers(reqList);
                Collections.sort(phoneUsers, new PinyinComparator());

                // A User that carries only a title type marks where each section of the list
                // begins.
                User u1 = new User();
                u1.setContacFriend(User.CONTACT_USER_TITLE);
                mContactUsers.add(u1);
                mContactUsers.addAll(contactUsers);

                User u2 = new User();
                u2.setContacFriend(User.PHONE_USER_TITLE);
                mContactUsers.add(u2);
                mContactUsers.addAll(phoneUsers);

                User u3 = new User();
                u3.setContacFriend(User.FRIEND_USER_TITLE);
                mContactUsers.add(u3);
                mContactUsers.addAll(friendUsers);

                Log.d(TAG, "end PhoneContacter");
                return 0;
            }
        } catch (Exception ex) {
            // Any failure, JSON parsing included, falls through to the return of 6.
            ex.printStackTrace();
            Log.d(TAG, "select phone error");
        }
        return 6;
    }

}
