/*
 * Feeds an expandable contact list in which each GroupItem gives a header row (title plus an
 * expand/collapse arrow) and its items list gives child rows, each a User or a Group. Child rows
 * are bound through a ChildHolder cached in the view tag, and the bound model object is left in
 * the name TextView's tag for click handlers to read. Click, long-click and swipe-menu listeners
 * are stored by their setters and used while rows are built or tapped. createMenu builds two swipe
 * actions, and onItemClick forwards taps on them with the row position.
 */
package com.view.asim.newui.main.contacter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AvatarManager;
import com.view.asim.model.CustomerService;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.newui.main.swipelist.SwipeMenu;
import com.view.asim.newui.main.swipelist.SwipeMenuItem;
import com.view.asim.newui.main.swipelist.SwipeMenuLayout;
import com.view.asim.newui.main.swipelist.SwipeMenuView;

import java.util.List;

public class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements SwipeMenuView.OnSwipeItemClickListener
{
    private static final String TAG = "ExampleAdapter";
    /**
     * The caller's list is kept as given, and every count and lookup reads it directly, so it must
     * be set before the list first asks for rows.
     */
    private List<GroupItem> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * mTempObject, mTempGroup and mTempUser are overwritten on every getRealChildView call and
     * hold only the row bound last.
     */
    private Object mTempObject = null;
    private Group mTempGroup;
    private User mTempUser;

    public ExampleAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list without notifying the view; refreshlist does the same and then calls
     * notifyDataSetChanged.
     */
    public void setData(List<GroupItem> items)
    {
        this.items = items;
    }

    public void refreshlist(List<GroupItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setMenuClickOperation(){}

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Indexes straight into the nested lists, so an out-of-range position throws
        // IndexOutOfBoundsException.
        return items.get(groupPosition).items.get(childPosition);
    }

    /**
     * Scratch fields shared by every child bind; v and holder are reassigned at the start of each
     * call before they are used.
     */
    View v = null;
    ChildHolder holder = null;
    SwipeMenuLayout layout = null;

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The ID is only the position inside its group, so the same ID repeats across groups.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent)
    {
        // The runtime type of this object picks the User or Group branch below; an object of any
        // other type leaves the holder's views as the previous bind set them.
        mTempObject = getChild(groupPosition, childPosition);

        if (convertView == null)
        {
            // 获取子项的视图！
            v = inflater.inflate(R.layout.contact_expand_item, null);
            // Caching the looked-up views in the tag lets a recycled row skip findViewById.
            holder = new ChildHolder();

            holder.text = v.findViewById(R.id.contact_name_txt);
            holder.ivDivider = v.findViewById(R.id.alphabetic_divide_img);
            holder.tvRemark = v.findViewById(R.id.contact_remark_txt);
            holder.headimage = v.findViewById(R.id.contact_head_img);
            holder.securityImage = v.findViewById(R.id.security_img);
            holder.users = v.findViewById(R.id.group_user_number);

            // The click listener is attached only when a row is first inflated; the long-click
            // listener is set on every bind below because a recycled row may change between user
            // and group. Both listener setters must be called before rows are built.
            v.setOnClickListener(onClickListener);
            v.setTag(holder);
        } else
        {
            v = convertView;
            holder = (ChildHolder) v.getTag();
        }
        // Rows showing a Group get null, so a long press does nothing on them.
        v.setOnLongClickListener(mTempObject instanceof User ? onLongClickListener : null);


        if (mTempObject instanceof User)
        {
            mTempUser = (User) mTempObject;
            // Customer-service contacts always show getDisplayName; other users fall back to
            // getName when the display name is null.
            if (CustomerService.isCustomerServiceJid(mTempUser.getJID()))
            {
                holder.text.setText(mTempUser.getDisplayName());
            } else
            {
                if (mTempUser.getDisplayName()!=null)
                    holder.text.setText(mTempUser.getDisplayName());
                else
                    holder.text.setText(mTempUser.getName());
            }
            AvatarManager.getInstance().displayUserAvatar(mTempUser, holder.headimage, holder.text);

            // Each path sets the badge's visibility, so a recycled row never keeps a badge from
            // the contact it showed before; a return of 0 means the binding ID matched no key
            // type.
            if (mTempUser.getBindingID()!= null && mTempUser.getBindingID().length()>0){
                int i = getUserAKeyImage(mTempUser);
                if (i!=0){
                    holder.securityImage.setImageResource(i);
                    holder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    holder.securityImage.setVisibility(View.GONE);
                }
            } else {
                holder.securityImage.setVisibility(View.GONE);
            }

            // A remark made only of spaces trims to length 0 and is hidden like a null one.
            if (mTempUser.getRemark()!=null && mTempUser.getRemark().trim().length() != 0){
                holder.tvRemark.setText(mTempUser.getRemark());
                holder.tvRemark.setVisibility(View.VISIBLE);
            } else {
                holder.tvRemark.setVisibility(View.GONE);
            }

            // The member count is only for groups and is hidden on user rows.
            holder.users.setVisibility(View.GONE);
        } else if (mTempObject instanceof Group)
        {
            mTempGroup = (Group) mTempObject;
            holder.text.setText(mTempGroup.getNickName());
            // Secure groups always get the same fixed badge; users get theirs from
            // getUserAKeyImage.
            if (mTempGroup.isSecurity()){
                holder.securityImage.setImageResource(R.drawable.skey_gray);
                holder.securityImage.setVisibility(View.VISIBLE);
            } else {
                holder.securityImage.setVisibility(View.GONE);
            }
            holder.tvRemark.setVisibility(View.GONE);
            // Shows the member count followed by 人, so a group with 3 members shows "3人".
            holder.users.setText(mTempGroup.getMemberListName().size() + "人");
            holder.users.setVisibility(View.VISIBLE);
            AvatarManager.getInstance().displayGroupAvatar(mTempGroup, holder.headimage);
        }

        // Set after the branches, so the tag matches what the row now shows.
        holder.text.setTag(mTempObject);
        return v;
    }

    @Override
    public int getRealChildrenCount(int groupPosition)
    {
        return items.get(groupPosition).items.size();
    }

    @Override
    public GroupItem getGroup(int groupPosition)
    {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Scratch fields for header binding, reassigned on every getGroupView call.
     */
    View groupView = null;
    GroupHolder holderGroup = null;

    /**
     * The arrow image is set on every bind, so a recycled header follows the current isExpanded
     * state.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent)
    {
        GroupItem item = getGroup(groupPosition);
        if (convertView == null)
        {
            holderGroup = new GroupHolder();
            // 获取父项的视图
            groupView = inflater.inflate(R.layout.contact_list_item, parent, false);
            holderGroup.indicator = groupView.findViewById(R.id.indicator);
            holderGroup.title = groupView.findViewById(R.id.text);
            groupView.setTag(holderGroup);
        } else
        {
            groupView = convertView;
            holderGroup = (GroupHolder) convertView.getTag();
        }
        holderGroup.title.setText(item.title);
        if (isExpanded)
        {
            holderGroup.indicator.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else
        {
            holderGroup.indicator.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        }

        return groupView;
    }

    private static class GroupHolder
    {
        TextView title;
        ImageView indicator;
    }

    private static class ChildHolder
    {
        ImageView headimage;
        ImageView securityImage;
        TextView text;
        ImageView ivDivider;
        TextView users;
        TextView tvRemark;
    }

    /**
     * Items are added destroy first, then delete, which makes their indices 0 and 1 as later
     * passed to onItemClick; each is 90 dp wide converted to pixels by dp2px.
     */
    public void createMenu(SwipeMenu menu)
    {
        // create "destroy" item
        SwipeMenuItem itemDestroy = new SwipeMenuItem(context);
        itemDestroy.setBackground(new ColorDrawable(Color.rgb(218, 165, 32)));
        itemDestroy.setWidth(dp2px(90));
        itemDestroy.setTitle(context.getResources().getString(R.string.remote_destroy_session_msg));
        itemDestroy.setTitleSize(20);
        itemDestroy.setTitleColor(Color.WHITE);
        menu.addMenuItem(itemDestroy);

        // create "delete" item
        SwipeMenuItem itemDelete = new SwipeMenuItem(context);
        itemDelete.setTitle(context.getResources().getString(R.string.delete));
        itemDelete.setTitleSize(20);
        itemDelete.setTitleColor(Color.WHITE);
        itemDelete.setWidth(dp2px(90));
        itemDelete.setBackground(new ColorDrawable(Color.rgb(236, 79, 80)));
        menu.addMenuItem(itemDelete);
    }

    /**
     * Scales by screen density and drops the fraction: 90 dp at density 1.5 gives 135 px.
     */
    private int dp2px(int dp)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Picks a drawable pair by substrings of the binding ID, tested in the order akey.bt, akey.tf,
     * akey.sw, then akey.usb or '@', so the first match wins; "x.akey.usb" gives the ukey pair. A
     * null user or an ID that matches nothing returns 0.
     */
    private int getUserAKeyImage(User u)
    {
        if (u == null)
        {
            Log.w(TAG, "user is null");
            return 0;
        }

        int sourceOn;
        int sourceOff;

        // securityState keeps the value "stop" throughout, so every matched ID returns sourceOff.
        String securityState = "stop";

        if ((u.getBindingID() != null) && (u.getBindingID().contains("akey.bt")))
        {
            sourceOn = R.drawable.bkey_normal;
            sourceOff = R.drawable.bkey_gray;
        } else if ((u.getBindingID() != null) && (u.getBindingID().contains("akey.tf")))
        {
            sourceOn = R.drawable.tkey_normal;
            sourceOff = R.drawable.tkey_gray;

        } else if ((u.getBindingID() != null) && (u.getBindingID().contains("akey.sw")))
        {
            sourceOn = R.drawable.skey_normal;
            sourceOff = R.drawable.skey_gray;

        } else if (((u.getBindingID() != null) && (u.getBindingID().contains("akey.usb"))) || ((u.getBindingID() != null) && (u.getBindingID().contains("@"))))
        {
            sourceOn = R.drawable.ukey_normal;
            sourceOff = R.drawable.ukey_gray;
        } else
        {
            return 0;
        }

        if (!"stop".equals(securityState))
        {
            return sourceOn;
        } else
        {
            return sourceOff;
        }
    }

    /**
     * view.getPosition identifies the row and index the tapped menu item; with no listener set the
     * tap is ignored.
     */
    @Override
    public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index)
    {
        if (onMenuItemClickListener != null)
            onMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
    }

    /**
     * Filled by setOnSwipeItemClickListener and read only in onItemClick.
     */
    private AnimatedExpandableListView.OnMenuItemClickListener onMenuItemClickListener;

    public void setOnSwipeItemClickListener(AnimatedExpandableListView.OnMenuItemClickListener onMenuItemClickListener)
    {
        this.onMenuItemClickListener = onMenuItemClickListener;

    }

    private View.OnLongClickListener onLongClickListener;

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener)
    {
        this.onLongClickListener = onLongClickListener;
    }

    private View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

}
