/*
 * Feeds a list view with one row per recent-chat entry, showing a name, an avatar, a security
 * badge and, for group chats, a member count. Rows are inflated once and reused through a holder
 * kept in the view's tag, so getView must set every widget it touches on each pass. The entry's
 * chat type picks the branch: "single" resolves the peer through the contact manager, "group"
 * through the group manager, and either falls back to the raw JID when the lookup finds nothing.
 * refreshList swaps the backing list and asks the view to redraw.
 */
package com.view.asim.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.Group;
import com.view.asim.model.User;

import java.util.List;

public class RecentChatListAdapter extends BaseAdapter{
    
    private static final String TAG = "RecentChatListAdapter";
    private Context context;
    private LayoutInflater mInflater;
    private List<ChatHisBean> chatHisList;
    

    public RecentChatListAdapter(Context context, List<ChatHisBean> chatHisList) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.chatHisList = chatHisList;
    }   
    
    /**
     * A null argument is ignored and the current list kept, so callers clear the rows by passing
     * an empty list.
     */
    public void refreshList(List<ChatHisBean> inviteUsers){
        if(inviteUsers != null) {
            this.chatHisList = inviteUsers;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return chatHisList != null ? chatHisList.size():0;  
    }

    @Override
    public Object getItem(int position) {
        return chatHisList != null ? chatHisList.get(position):null;  
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entry when refreshList reorders
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No null check is needed here because getCount reports zero rows for a null list, so
        // getView is not asked for any.
        ChatHisBean notice = chatHisList.get(position);
        ViewHolderx holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recent_chat_list_item, null);
            holder=new ViewHolderx();
            holder.nameTxt=(TextView) convertView.findViewById(R.id.contact_name_txt);
            holder.avatarImg = (ImageView) convertView.findViewById(R.id.contact_avatar_img);
            holder.security_img = (ImageView) convertView.findViewById(R.id.security_img);
            holder.groupNumTxt = (TextView) convertView.findViewById(R.id.group_member);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
            
        } else {
            holder=(ViewHolderx) convertView.getTag();
        }
        
        String jid = notice.getWith();
        // The JID is the label of last resort, used whenever the user or group lookup below
        // returns null.
        String mainNickname = jid;
        if("single".equals(notice.getChatType())) {
            holder.groupNumTxt.setVisibility(View.GONE);
            
            User u = null;
            // When both the entry's sender and its peer match the current user, the row shows the
            // user from getPrivateCloud rather than a contact lookup.
            if(ContacterManager.getInstance().isUserMebyJID(notice.getFrom())
                    && ContacterManager.getInstance().isUserMebyJID(jid)){
                u = ContacterManager.getInstance().getPrivateCloud();
            }else{
                u = ContacterManager.getInstance().getUserIncontacters(jid);
            }
            
            if(u == null) {
                Log.e(TAG, "the user in chat his been does not exists.");
                holder.nameTxt.setText(mainNickname);
                holder.security_img.setVisibility(View.GONE);
                // Clearing the drawable keeps a recycled row from showing the previous entry's
                // avatar.
                holder.avatarImg.setImageDrawable(null);
            }else{
                mainNickname = u.getDisplayName();
                
                holder.nameTxt.setText(mainNickname);
                // The badge appears only for users with a non-empty binding ID.
                if(!TextUtils.isEmpty(u.getBindingID())) {
                    holder.security_img.setVisibility(View.VISIBLE);
                }else{
                    holder.security_img.setVisibility(View.GONE);
                }
                
                AvatarManager.getInstance().displayUserAvatar(u, holder.avatarImg);
            }
            
        }else if("group".equals(notice.getChatType())){
            // Groups are stored by simple name, so the JID is converted before the lookup.
            Group g = GroupManager.getInstance()
                    .getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(jid));
            if(g == null) {
                Log.e(TAG, "the group in chat his been does not exists.");
                holder.nameTxt.setText(mainNickname);
                holder.groupNumTxt.setVisibility(View.GONE);
                holder.security_img.setVisibility(View.GONE);
                holder.avatarImg.setImageDrawable(null);
            }else{
                if(g.isSecurity()) {
                    holder.security_img.setVisibility(View.VISIBLE);
                }else{
                    holder.security_img.setVisibility(View.GONE);
                }
                
                // The text is the member count followed by the x_p string, e.g. five members gives
                // "5" plus that suffix.
                holder.groupNumTxt.setText(g.getMemberMap().size() + context.getString(R.string.x_p));
                holder.groupNumTxt.setVisibility(View.VISIBLE);
                mainNickname = g.getNickName();
                
                holder.nameTxt.setText(mainNickname);
                AvatarManager.getInstance().displayGroupAvatar(g, holder.avatarImg);
            }
            
        }
        
        
        return convertView;
    }


    
    public class ViewHolderx{
        public  TextView nameTxt;
        public  TextView groupNumTxt;
        public  ImageView avatarImg;
        public  ImageView security_img;
    }

}
