/*
 * Shows public groups as list rows, one per group, filling in avatar, membership label, name,
 * owner, member count, security icon and id. getView reuses a recycled row and its ViewHolderShow
 * when given one, and otherwise inflates a new row. The current row, holder and group are kept in
 * fields that each call overwrites. Each row also carries its group under a tag key, so code
 * handling the row can read the group back.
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
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;
import com.view.asim.model.User;

import java.util.List;

/**
 * 公开群列表适配器
 */
public class PublicGroupAdapter extends BaseAdapter {

	private List<Group> list;
	private LayoutInflater mInflater;
	private Group mTempGroup;
    private Context context;
    /**
     * Its hashCode is the key for the per-row group tag set at the end of getView; readers must
     * use the same key.
     */
    public static String VIEW_TAG_KEY = "view_tag_key";
	private static final String TAG = "PublicGroupAdapter";
	/**
	 * Scratch fields rewritten on every getView call; they only hold the row being built.
	 */
	View view=null;
	ViewHolderShow holder=null;
	int invokeTimes=0;

	public PublicGroupAdapter(Context context, List<Group> list) {
		this.list = list;
	    this.mInflater = LayoutInflater.from(context);
	    this.context=context;
	
	}
	

	/**
	 * 获取list数量
	 */
	@Override
	public int getCount() {

		// The list is held by reference and must not be null here.
		return list.size();
	}

	/**
	 * 获取当前子item
	 */
	@Override
	public Group getItem(int position) {

		return list.get(position);
	}

	/**
	 * 获取item ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * reused the view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        mTempGroup = getItem(position);
		if (convertView==null){
         view =mInflater.inflate(R.layout.public_group_item,null);
		 holder=new ViewHolderShow();
		 holder.groupavatar=(ImageView)view.findViewById(R.id.public_group_avatar);
		 holder.groupnickname=(TextView)view.findViewById(R.id.public_group_nickname_txt);
		 holder.ismember=(TextView)view.findViewById(R.id.public_group_ismember_txt);
		 holder.ownername=(TextView)view.findViewById(R.id.public_group_owner_name);
		 holder.totalnum=(TextView)view.findViewById(R.id.public_group_total_num);
		 holder.security=(ImageView)view.findViewById(R.id.public_group_security_img);
		 holder.asimid=(TextView)view.findViewById(R.id.public_group_asimid);
		 view.setTag(holder);

		}else {
			// A recycled row already holds its ViewHolderShow as tag, so only the contents below
			// are reset.
			view = convertView;
			 holder = (ViewHolderShow) view.getTag();
		}
		//显示头像
	    AvatarManager.getInstance().displayGroupAvatar(mTempGroup, holder.groupavatar);
		// Membership is checked by the logged-in user's name against the group name; for
		// non-members the label is hidden and cleared so a reused row does not keep an old label.
		Boolean ismember= GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(),mTempGroup.getName());
		if(ismember){
			holder.ismember.setVisibility(View.VISIBLE);
			holder.ismember.setText(R.string.public_group_ismember);
		}else {
			holder.ismember.setVisibility(View.GONE);
			holder.ismember.setText("");
		}
		//群名称
		if(mTempGroup.getNickName()!=null){
		String groupNickName=mTempGroup.getNickName();
		holder.groupnickname.setText(groupNickName);}else {
			holder.groupnickname.setText("");
		}

		//群主
		 User owner= mTempGroup.getmOwner();
		 if(owner!=null){
           holder.ownername.setText(owner.getNickName());}else {
			holder.ownername.setText("");
		}


	    //群成员总人数
		holder.totalnum.setText("(" + mTempGroup.getMemberCount() + "人" + ")");

		if(mTempGroup.isSecurity()){
			holder.security.setVisibility(View.VISIBLE);
			holder.security.setImageResource(R.drawable.skey_gray);
		}else {
			holder.security.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(mTempGroup.getAkeyId())){
			holder.asimid.setText(mTempGroup.getAkeyId());}else {
			holder.asimid.setText("");
		}

		view.setTag(VIEW_TAG_KEY.hashCode(),mTempGroup);
		return view;
	}
   class ViewHolderShow{
	   ImageView groupavatar;
	   TextView groupnickname;
	   TextView ismember;
	   TextView ownername;
	   // 群成员总人数
	   TextView totalnum;
	   ImageView security;
	   TextView asimid;

   }

}
