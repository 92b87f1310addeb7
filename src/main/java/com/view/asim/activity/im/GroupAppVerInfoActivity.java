/*
 * Shows, as a dialog, the group members who cannot receive a file, and closes itself after 10
 * seconds. onCreate turns the JID list from the intent into User objects, looking in contacts
 * first and then strangers, and resolves the group from its name. onResume finishes at once if
 * either result is missing; otherwise it builds the dialog with the group's name, its avatar and a
 * grid of those users. Cancelling the dialog, the 10-second timer and onStop all end in unshow,
 * which dismisses the dialog, clears the fields and finishes the activity.
 */
package com.view.asim.activity.im;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.view.CircleImageView;
import com.view.asim.view.MyGridView;

import java.util.ArrayList;

/**
 * 以对话框方式显示群组中不支持接收该文件的成员，10秒后自动关闭
 */
public class GroupAppVerInfoActivity extends ActivitySupport {
    public static final String TAG = "GroupInfoActivity";
    /**
     * Intent extra keys: DATA_LIST_KEY carries a string list of member JIDs, DATA_GROUP_KEY the
     * group name.
     */
    public static final String DATA_LIST_KEY = "data_list_key";
    public static final String DATA_GROUP_KEY = "data_group_key";

    private ArrayList<String> unspportList = null;

    private ArrayList<User> unspportuserList = null;

    private Group mgroup = null;

    private Handler mHandler;

    /**
     * 群成员gridview显示信息
     */
    private class UserViewHodler {
        /**
         * Per-cell holder kept in the cell view's tag so recycled cells skip findViewById.
         */
        private ImageView avatar;
        private TextView elementNickName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure here is only logged; any field left null makes onResume finish the activity.
        try {
            super.onCreate(savedInstanceState);

            unspportList = getIntent().getStringArrayListExtra(
                    DATA_LIST_KEY);
            if (unspportList != null) {
                unspportuserList = new ArrayList<User>();
                // JIDs found neither among contacts nor among strangers are dropped, so the grid
                // can show fewer users than the intent listed.
                for (String jid : unspportList) {
                    User toUser = ContacterManager.getInstance().getUserIncontacters(jid);
                    if (toUser == null)
                        toUser = ContacterManager.getInstance().getOneStrangerByJid(jid);
                    if (toUser != null)
                        unspportuserList.add(toUser);
                }

                // The group name is first mapped to a simple name, and mgroup is looked up only
                // when that mapping exists; a null mgroup later makes onResume finish.
                if (GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra(DATA_GROUP_KEY)) != null)
                mgroup = GroupManager.getInstance().getGroupbySimplename
                                (GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra(
                                        DATA_GROUP_KEY)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 群成员信息对话框
     */
    private AlertDialog mDialog;

    /**
     * 以alter对话窗方式显示群信息
     */
    private void show() {
        if (mDialog != null)
            mDialog.show();
    }

    /**
     * The mDialog check makes unshow run once: whichever of cancel, timer or onStop comes first
     * does the work. Clearing mHandler does not remove the posted Runnable, but when that later
     * runs it finds mDialog null and does nothing.
     */
    private void unshow() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
            mHandler = null;
            unspportList = null;
            unspportuserList = null;
            mgroup = null;
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (unspportuserList == null || mgroup == null) {
            finish();
        } else {
            // The dialog is built only once; a later onResume while it exists leaves it as it is.
            if (mDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.unsupportsendfile_group));
                View view = LayoutInflater.from(context).inflate(R.layout.group_ver_info, null);
                MyGridView group_element_grid = (MyGridView) view.findViewById(R.id.group_element_grid);
                CircleImageView mGroupAvatar = (CircleImageView) view.findViewById(R.id.group_avatar_img);
                TextView mGroupNicknameTxt = (TextView) view.findViewById(R.id.group_nick_text);
                mGroupNicknameTxt.setText(mgroup.getNickName());
                AvatarManager.getInstance()
                        .displayGroupAvatar(mgroup, mGroupAvatar);


                GroupElementAdapter mAdapter = new GroupElementAdapter(unspportuserList);


                group_element_grid.setAdapter(mAdapter);
                group_element_grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                builder.setView(view);

                mDialog = builder.create();
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        unshow();
                    }
                });
                show();

                // The close timer is started only once and calls unshow after 10000 ms.
                if (mHandler == null) {
                    mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unshow();
                        }
                    }, 10000);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes the dialog and finishes the activity, so it is not shown again
        // on return.
        unshow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private class GroupElementAdapter extends BaseAdapter {

        private View.OnLongClickListener kickActionListener = null;
        private ArrayList<User> list;

        @Override
        public int getCount() {
            // A null list throws inside the try and is caught, so the count falls back to 0 and
            // the grid is empty.
            int count = 0;
            try {
                count = list.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }

        @Override
        public User getItem(int position) {
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            UserViewHodler holder;
            View view = convertView;
            try {
                final User user = getItem(arg0);

                Log.i(TAG, "getview in position:" + arg0);
                Log.i(TAG, "user info:" + user);

                // A new cell gets a holder stored in its tag; a recycled cell reads its holder
                // back from the tag.
                if (view == null) {
                    view = LayoutInflater.from(ApplicationContext.get())
                            .inflate(R.layout.circle_avatar_layout, arg2, false);
                    holder = new UserViewHodler();
                    holder.avatar = (ImageView) view.findViewById(R.id.group_element_avatar_img);
                    holder.elementNickName = (TextView) view.findViewById(R.id.group_element_nickname);
                    view.setTag(holder);
                } else {
                    holder = (UserViewHodler) view.getTag();
                }

                AvatarManager.getInstance().displayUserAvatar(user, holder.avatar);
                // The current user's own cell shows the "me" string instead of a display name. Any
                // exception while binding is only logged, and the view is returned as it stands.
                if (ContacterManager.getInstance().getUserMe().getJID().equals(user.getJID())) {
                    holder.elementNickName.setText(getString(R.string.me));
                } else
                    holder.elementNickName.setText(user.getDisplayName());
                // The User is kept on the avatar so a long-click listener can find it;
                // kickActionListener is attached only when it is non-null.
                holder.avatar.setTag(user);
                if (kickActionListener != null) {
                    holder.avatar.setOnLongClickListener(kickActionListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        private GroupElementAdapter(ArrayList<User> list) {
            this.list = list;
        }
    }
}
