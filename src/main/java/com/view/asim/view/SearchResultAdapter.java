/*
 * Binds a flat list of mixed search results (users, groups, messages, call records, Stg users and
 * groups, section titles and "check all" rows) to list rows. getItemViewType reads each model's
 * own type code, and getView uses it both to inflate and cache a holder per row layout and to pick
 * the binding branch. Binding fills an avatar through setAvatarImage and the manager singletons, a
 * title, and up to two detail lines through per-kind text helpers that colour the part matching
 * mSearchKeyWords. Listeners set through the setters are attached at bind time with the row's
 * model stored as the clicked view's tag, so callers should set the keyword and listeners before
 * calling refreshList.
 */
package com.view.asim.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.CSearchResultModel;
import com.view.asim.model.GSearchResultModel;
import com.view.asim.model.Group;
import com.view.asim.model.MSearchResultModel;
import com.view.asim.model.SearchResultModel;
import com.view.asim.model.StgGSearchResultModel;
import com.view.asim.model.StgUSearchResultModel;
import com.view.asim.model.USearchResultModel;
import com.view.asim.model.User;

import java.util.List;

/**
 * Each list position maps straight to one entry of items; section titles and "check all" rows are
 * ordinary entries in the same list, told apart only by their type code.
 */
public class SearchResultAdapter extends BaseAdapter {
    private static final String TAG = "SearchResultAdapter";

    private Context mCntx;
    private LayoutInflater mInflater;
    /**
     * Held by reference and replaced wholesale by refreshList; getView, getItem and
     * getItemViewType all index into it by position.
     */
    private List<SearchResultModel> items;
    /**
     * Attached to the action button of Stg user rows, with the row's model as the button's tag.
     */
    private View.OnClickListener mAddUserListener;
    /**
     * Attached to the action button of Stg group rows, whose label is always set to the join
     * request string.
     */
    private View.OnClickListener mJoinGroupListener;
    /**
     * Shared by every row kind except titles; the listener tells rows apart through the model
     * stored as the clicked view's tag.
     */
    private View.OnClickListener mItemListener;

    /**
     * Keyword that the text helpers colour. Matching lowercases the row text but not this value,
     * so an upper-case keyword finds no match in any text.
     */
    private String mSearchKeyWords = "";

    /**
     * Takes effect when a row is next bound. Passing null does not detach a listener already set
     * on a recycled view.
     */
    public void setmAddUserListener(View.OnClickListener mAddUserListener) {
        this.mAddUserListener = mAddUserListener;
    }

    /**
     * Like the other listener setters, it is read only in getView, so rows already on screen keep
     * their old listener until they are rebound.
     */
    public void setmJoinGroupListener(View.OnClickListener mJoinGroupListener) {
        this.mJoinGroupListener = mJoinGroupListener;
    }

    /**
     * getView checks this for null on every row. When it is null, views reused from earlier rows
     * keep their earlier listener and model tag.
     */
    public void setmItemListener(View.OnClickListener mItemListener) {
        this.mItemListener = mItemListener;
    }

    /**
     * The inflater comes from the given context, and the context is kept to resolve strings,
     * colours and drawables during binding.
     */
    public SearchResultAdapter(Context context, List<SearchResultModel> items){
        this.items = items;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCntx = context;
    }

    /**
     * Does not notify the list. The new keyword only colours rows bound afterwards, so set it
     * before refreshList or before the list redraws.
     */
    public void setmSearchKeyWords(String mSearchKeyWords) {
        this.mSearchKeyWords = mSearchKeyWords;
    }

    /**
     * A null list is ignored, so the previous results stay on screen. Otherwise the new list
     * replaces the old one by reference and all visible rows are rebound.
     */
    public void refreshList(List<SearchResultModel> models) {
        if(models != null){
            this.items = models;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Reports zero rows while items is null, so the list never calls the other methods with a
        // position before data arrives.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across refreshList when entries
        // shift.
        return position;
    }

    /**
     * Holds the views of a user row in search_result_u_g_item, which group and call rows also
     * inflate. t1 and t2 are the two optional detail lines.
     */
    class ViewHolderUser{
        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView t1;
        private TextView t2;
    }

    /**
     * All "check all" holders below share search_result_more_item and keep only its clickable view
     * and its single text.
     */
    class ViewHolderMoreUser{
        private View view;
        private TextView text;
    }

    class ViewHolderGroup{
        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView t1;
        private TextView t2;
    }

    class ViewHolderMoreGroup{
        private View view;
        private TextView text;
    }

    /**
     * Message rows use their own layout with one content line instead of t1 and t2.
     */
    class ViewHolderMessage{
        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView content;
    }

    class ViewHolderMoreMessage{
        private View view;
        private TextView text;
    }

    /**
     * Same fields and layout as ViewHolderUser, but the binding fills t1 and t2 in a different
     * order.
     */
    class ViewHolderCall{
        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView t1;
        private TextView t2;
    }

    class ViewHolderMoreCall{
        private View view;
        private TextView text;
    }

    /**
     * Section header row; it has no clickable view, so title rows never get mItemListener.
     */
    class ViewHolderTitle{
        private TextView text;
    }

    /**
     * Layout search_result_remote_item adds the action button btn to the user row fields.
     */
    class ViewHolderStgUser{
        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView t1;
        private TextView t2;
        private Button btn;
    }

    class ViewHolderMoreStgUser{
        private View view;
        private TextView text;
    }

    /**
     * Shares search_result_remote_item with Stg user rows; only the listener and label given to
     * btn differ.
     */
    class ViewHolderStgGroup{
        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView t1;
        private TextView t2;
        private Button btn;
    }

    class ViewHolderMoreStgGroup{
        private View view;
        private TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type chooses both the layout and the holder class, so it has to match the type the
        // recycled convertView was built for.
        int type = getItemViewType(position);
        // The model is fetched before the holder so every branch below can cast it to its subtype.
        SearchResultModel model = items.get(position);

        ViewHolderUser vhU_G = null;
        ViewHolderMoreUser vhMoreU_G = null;
        ViewHolderGroup vhG = null;
        ViewHolderMoreGroup vhMoreG = null;
        ViewHolderMessage vhMsg = null;
        ViewHolderMoreMessage vhMoreMsg = null;
        ViewHolderCall vhCall = null;
        ViewHolderMoreCall vhMoreCall = null;
        ViewHolderTitle vhTitle = null;
        ViewHolderStgUser vhStgUser = null;
        ViewHolderMoreStgUser vhMoreStgUser = null;
        ViewHolderStgGroup vhStgGroup = null;
        ViewHolderMoreStgGroup vhMoreStgGroup = null;

        // A fresh row: inflate the layout for this type, look up its child views once, and store
        // the holder as the row's tag so reuse can skip findViewById.
        if(null == convertView){
            switch(type){
                case SearchResultModel.TYPE_USER:
                    vhU_G = new ViewHolderUser();
                    // Passing no parent to inflate means the row is not attached here; the list
                    // attaches the returned view itself.
                    convertView = mInflater.inflate(R.layout.search_result_u_g_item, null);
                    vhU_G.view = convertView.findViewById(R.id.view);
                    vhU_G.avatar = (ImageView)convertView.findViewById(R.id.avatar_img);
                    vhU_G.title = (TextView)convertView.findViewById(R.id.display_name_txt);
                    vhU_G.t1 = (TextView)convertView.findViewById(R.id.t1);
                    vhU_G.t2 = (TextView)convertView.findViewById(R.id.t2);
                    // The holder is stored on the root row view, while the model tag set later
                    // goes on the inner R.id.view child.
                    convertView.setTag(vhU_G);
                    break;
                case SearchResultModel.TYPE_MORE_USER:
                    vhMoreU_G = new ViewHolderMoreUser();
                    convertView = mInflater.inflate(R.layout.search_result_more_item, null);
                    vhMoreU_G.view = convertView.findViewById(R.id.view);
                    vhMoreU_G.text = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(vhMoreU_G);
                    break;
                case SearchResultModel.TYPE_GROUP:
                    vhG = new ViewHolderGroup();
                    // Group rows reuse the user row layout; only the holder class differs, which
                    // keeps the recycled tag cast in step with the type.
                    convertView = mInflater.inflate(R.layout.search_result_u_g_item, null);
                    vhG.view = convertView.findViewById(R.id.view);
                    vhG.avatar = (ImageView)convertView.findViewById(R.id.avatar_img);
                    vhG.title = (TextView)convertView.findViewById(R.id.display_name_txt);
                    vhG.t1 = (TextView)convertView.findViewById(R.id.t1);
                    vhG.t2 = (TextView)convertView.findViewById(R.id.t2);
                    convertView.setTag(vhG);
                    break;
                case SearchResultModel.TYPE_MORE_GROUP:
                    vhMoreG = new ViewHolderMoreGroup();
                    convertView = mInflater.inflate(R.layout.search_result_more_item, null);
                    vhMoreG.view = convertView.findViewById(R.id.view);
                    vhMoreG.text = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(vhMoreG);
                    break;
                case SearchResultModel.TYPE_MESSAGE:
                    vhMsg = new ViewHolderMessage();
                    convertView = mInflater.inflate(R.layout.search_result_msg_item, null);
                    vhMsg.view = convertView.findViewById(R.id.view);
                    vhMsg.avatar = (ImageView)convertView.findViewById(R.id.avatar_img);
                    vhMsg.title = (TextView)convertView.findViewById(R.id.display_name_txt);
                    vhMsg.content = (TextView)convertView.findViewById(R.id.content);
                    convertView.setTag(vhMsg);
                    break;
                case SearchResultModel.TYPE_MORE_MESSAGE:
                    vhMoreMsg = new ViewHolderMoreMessage();
                    convertView = mInflater.inflate(R.layout.search_result_more_item, null);
                    vhMoreMsg.view = convertView.findViewById(R.id.view);
                    vhMoreMsg.text = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(vhMoreMsg);
                    break;
                case SearchResultModel.TYPE_CALL:
                    vhCall = new ViewHolderCall();
                    // Call rows also reuse the user row layout.
                    convertView = mInflater.inflate(R.layout.search_result_u_g_item, null);
                    vhCall.view = convertView.findViewById(R.id.view);
                    vhCall.avatar = (ImageView)convertView.findViewById(R.id.avatar_img);
                    vhCall.title = (TextView)convertView.findViewById(R.id.display_name_txt);
                    vhCall.t1 = (TextView)convertView.findViewById(R.id.t1);
                    vhCall.t2 = (TextView)convertView.findViewById(R.id.t2);
                    convertView.setTag(vhCall);
                    break;
                case SearchResultModel.TYPE_MORE_CALL:
                    vhMoreCall = new ViewHolderMoreCall();
                    convertView = mInflater.inflate(R.layout.search_result_more_item, null);
                    vhMoreCall.view = convertView.findViewById(R.id.view);
                    vhMoreCall.text = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(vhMoreCall);
                    break;
                // Only the header text is looked up; title rows carry no listeners and no avatar.
                case SearchResultModel.TYPE_TITLE:
                    vhTitle = new ViewHolderTitle();
                    convertView = mInflater.inflate(R.layout.search_result_title_item, null);
                    vhTitle.text = (TextView)convertView.findViewById(R.id.search_category_title);
                    convertView.setTag(vhTitle);
                    break;
                case SearchResultModel.TYPE_STG_USER:
                    vhStgUser = new ViewHolderStgUser();
                    // Stg user rows use the remote layout, which includes op_btn.
                    convertView = mInflater.inflate(R.layout.search_result_remote_item, null);
                    vhStgUser.view = convertView.findViewById(R.id.view);
                    vhStgUser.avatar = (ImageView)convertView.findViewById(R.id.avatar_img);
                    vhStgUser.title = (TextView)convertView.findViewById(R.id.display_name_txt);
                    vhStgUser.t1 = (TextView)convertView.findViewById(R.id.t1);
                    vhStgUser.t2 = (TextView)convertView.findViewById(R.id.t2);
                    vhStgUser.btn = (Button) convertView.findViewById(R.id.op_btn);
                    convertView.setTag(vhStgUser);
                    break;
                case SearchResultModel.TYPE_STG_GROUP:
                    vhStgGroup = new ViewHolderStgGroup();
                    convertView = mInflater.inflate(R.layout.search_result_remote_item, null);
                    vhStgGroup.view = convertView.findViewById(R.id.view);
                    vhStgGroup.avatar = (ImageView) convertView.findViewById(R.id.avatar_img);
                    vhStgGroup.title = (TextView) convertView.findViewById(R.id.display_name_txt);
                    vhStgGroup.t1 = (TextView) convertView.findViewById(R.id.t1);
                    vhStgGroup.t2 = (TextView) convertView.findViewById(R.id.t2);
                    vhStgGroup.btn = (Button) convertView.findViewById(R.id.op_btn);
                    convertView.setTag(vhStgGroup);
                    break;
                case SearchResultModel.TYPE_MORE_STG_USER:
                    vhMoreStgUser = new ViewHolderMoreStgUser();
                    convertView = mInflater.inflate(R.layout.search_result_more_item, null);
                    vhMoreStgUser.view = convertView.findViewById(R.id.view);
                    vhMoreStgUser.text = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(vhMoreStgUser);
                    break;
                case SearchResultModel.TYPE_MORE_STG_GROUP:
                    vhMoreStgGroup = new ViewHolderMoreStgGroup();
                    convertView = mInflater.inflate(R.layout.search_result_more_item, null);
                    vhMoreStgGroup.view = convertView.findViewById(R.id.view);
                    vhMoreStgGroup.text = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(vhMoreStgGroup);
                    break;
                // An unknown type inflates nothing, so convertView stays null and no holder is
                // set.
                default:
                    break;
            }
        }
        else{
            // A recycled row is handed back only for the same view type, so the tag can be cast to
            // the holder class for this type without a check.
            switch(type){
                case SearchResultModel.TYPE_MORE_CALL:
                    vhMoreCall = (ViewHolderMoreCall) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_USER:
                    vhU_G = (ViewHolderUser) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_STG_GROUP:
                    vhStgGroup = (ViewHolderStgGroup) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_MORE_USER:
                    vhMoreU_G = (ViewHolderMoreUser) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_GROUP:
                    vhG = (ViewHolderGroup) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_MORE_GROUP:
                    vhMoreG = (ViewHolderMoreGroup) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_MESSAGE:
                    vhMsg = (ViewHolderMessage) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_MORE_MESSAGE:
                    vhMoreMsg = (ViewHolderMoreMessage) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_CALL:
                    vhCall = (ViewHolderCall) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_TITLE:
                    vhTitle = (ViewHolderTitle) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_STG_USER:
                    vhStgUser = (ViewHolderStgUser) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_MORE_STG_USER:
                    vhMoreStgUser = (ViewHolderMoreStgUser) convertView.getTag();
                    break;
                case SearchResultModel.TYPE_MORE_STG_GROUP:
                    vhMoreStgGroup = (ViewHolderMoreStgGroup) convertView.getTag();
                    break;
            }
        }

        // Binding always overwrites text, visibility and listeners for the chosen type, because a
        // recycled row still shows the values of whatever position used it before.
        switch (type) {
            case SearchResultModel.TYPE_USER:
                // Avatar lookup dispatches again on the model's type inside setAvatarImage; for
                // TYPE_USER it resolves the user by name.
                setAvatarImage(vhU_G.avatar, model);
                USearchResultModel uModel = (USearchResultModel)model;
                SparseArray<String> map1 = uModel.getmContentArray();

                // The title is coloured where it contains the keyword; setTitleText leaves it
                // plain when there is no match.
                setTitleText(vhU_G.title, model.getDisplayName());
                // Shows zero, one or two detail lines depending on how many matched fields the
                // model carries; any further fields are not shown.
                if(uModel.getmContentArray().size() <= 0){
                    vhU_G.t1.setVisibility(View.GONE);
                    vhU_G.t2.setVisibility(View.GONE);
                }
                else if(uModel.getmContentArray().size() == 1){
                    vhU_G.t1.setVisibility(View.VISIBLE);
                    // SparseArray keeps its keys in ascending order, so keyAt(0) is the matched
                    // field with the lowest key code. For example, with keys 3 and 1 present, t1
                    // gets field 1 and t2 gets field 3.
                    int key = map1.keyAt(0);
                    setUserText(vhU_G.t1, uModel, key);
                    vhU_G.t2.setVisibility(View.GONE);
                }
                else if(uModel.getmContentArray().size() >= 2){
                    vhU_G.t1.setVisibility(View.VISIBLE);
                    vhU_G.t2.setVisibility(View.VISIBLE);
                    int key1 = map1.keyAt(0);
                    setUserText(vhU_G.t1, uModel, key1);
                    int key2 = map1.keyAt(1);
                    setUserText(vhU_G.t2, uModel, key2);
                }

                // The model goes on the clickable child view so the shared item listener can read
                // which result was tapped through getTag.
                if(null != mItemListener){
                    vhU_G.view.setOnClickListener(mItemListener);
                    vhU_G.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MORE_USER:
                StringBuilder sb1 = new StringBuilder();
                // Built as the check_all string, a space, the result count, a space and the
                // x_result string; with a count of 12 that gives check_all + " 12 " + x_result.
                sb1.append(mCntx.getString(R.string.check_all)).append(" ").append(model.getCount()).append(" ").append(mCntx.getString(R.string.x_result));
                vhMoreU_G.text.setText(sb1.toString());

                if(null != mItemListener){
                    vhMoreU_G.view.setOnClickListener(mItemListener);
                    vhMoreU_G.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_GROUP:
                setAvatarImage(vhG.avatar, model);
                GSearchResultModel gModel = (GSearchResultModel)model;
                SparseArray<String> map2 = gModel.getmContentArray();

                setTitleText(vhG.title, model.getDisplayName());
                if(gModel.getmContentArray().size() <= 0){
                    vhG.t1.setVisibility(View.GONE);
                    vhG.t2.setVisibility(View.GONE);
                }
                else if(gModel.getmContentArray().size() == 1){
                    vhG.t1.setVisibility(View.VISIBLE);
                    int key = map2.keyAt(0);
                    setGroupText(vhG.t1, gModel, key);
                    vhG.t2.setVisibility(View.GONE);
                }
                else if(gModel.getmContentArray().size() >= 2){
                    vhG.t1.setVisibility(View.VISIBLE);
                    vhG.t2.setVisibility(View.VISIBLE);
                    int key1 = map2.keyAt(0);
                    setGroupText(vhG.t1, gModel, key1);
                    int key2 = map2.keyAt(1);
                    setGroupText(vhG.t2, gModel, key2);
                }

                if(null != mItemListener){
                    vhG.view.setOnClickListener(mItemListener);
                    vhG.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MORE_GROUP:
                StringBuilder sb2 = new StringBuilder();
                sb2.append(mCntx.getString(R.string.check_all)).append(" ").append(model.getCount()).append(" ").append(mCntx.getString(R.string.x_result));
                vhMoreG.text.setText(sb2.toString());

                if(null != mItemListener){
                    vhMoreG.view.setOnClickListener(mItemListener);
                    vhMoreG.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MESSAGE:
                MSearchResultModel mModel = (MSearchResultModel)model;
                SparseArray<String> map3 = mModel.getmContentArray();

                // Message titles are set as plain text, with no keyword colouring, unlike the
                // other row kinds.
                vhMsg.title.setText(model.getDisplayName());

                // When the message name is the logged-in user's own name, the avatar comes from
                // the private cloud contact's head image instead of the normal lookup.
                if(AppConfigManager.getInstance().getUsername().equals(mModel.getName())){
                    User privateCloud = ContacterManager.getInstance().getPrivateCloud();
                    vhMsg.avatar.setImageBitmap(privateCloud.getHeadImg());
                }
                else{
                    setAvatarImage(vhMsg.avatar, model);
                }

                // Only the first matched field is shown; with no matched field the content line is
                // left as it was.
                if(mModel.getmContentArray().size() >= 1){
                    int key = map3.keyAt(0);
                    setMessageText(vhMsg.content, mModel, key);
                }

                if(null != mItemListener){
                    vhMsg.view.setOnClickListener(mItemListener);
                    vhMsg.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MORE_MESSAGE:
                StringBuilder sb3 = new StringBuilder();
                sb3.append(mCntx.getString(R.string.check_all)).append(" ").append(model.getCount()).append(" ").append(mCntx.getString(R.string.x_result));
                vhMoreMsg.text.setText(sb3.toString());

                if(null != mItemListener){
                    vhMoreMsg.view.setOnClickListener(mItemListener);
                    vhMoreMsg.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_CALL:
                setAvatarImage(vhCall.avatar, model);
                CSearchResultModel cModel = (CSearchResultModel)model;
                SparseArray<String> map5 = cModel.getmContentArray();

                setTitleText(vhCall.title, model.getDisplayName());

                // With one entry t1 shows the stored value followed by the x_call_log string. With
                // no entries neither line's visibility or text is changed.
                if(cModel.getmContentArray().size() == 1){
                    vhCall.t1.setVisibility(View.VISIBLE);
                    vhCall.t2.setVisibility(View.GONE);
                    int key = map5.keyAt(0);
                    vhCall.t1.setText(new StringBuilder().append(map5.get(key)).append(mCntx.getString(R.string.x_call_log)).toString());

                }
                else if(cModel.getmContentArray().size() >= 2){
                    vhCall.t1.setVisibility(View.VISIBLE);
                    vhCall.t2.setVisibility(View.VISIBLE);
                    int key1 = map5.keyAt(0);
                    // With two or more entries the first entry goes to the lower line t2 as a
                    // count-style text, and the second entry goes to t1 as a labelled, coloured
                    // field.
                    vhCall.t2.setText(new StringBuilder().append(map5.get(key1)).append(mCntx.getString(R.string.x_call_log)).toString());
                    int key2 = map5.keyAt(1);
                    // setCalllogText picks the label from the key code of the second entry.
                    setCalllogText(vhCall.t1, cModel, key2);
                }

                if(null != mItemListener){
                    vhCall.view.setOnClickListener(mItemListener);
                    vhCall.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MORE_CALL:
                StringBuilder sb4 = new StringBuilder();
                sb4.append(mCntx.getString(R.string.check_all)).append(" ").append(model.getCount()).append(" ").append(mCntx.getString(R.string.x_result));
                vhMoreCall.text.setText(sb4.toString());

                if(null != mItemListener){
                    vhMoreCall.view.setOnClickListener(mItemListener);
                    vhMoreCall.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_TITLE:
                vhTitle.text.setText(model.getDisplayName());

                break;
            case SearchResultModel.TYPE_STG_USER:
                setAvatarImage(vhStgUser.avatar, model);
                StgUSearchResultModel stguModel = (StgUSearchResultModel)model;
                SparseArray<String> map6 = stguModel.getmContentArray();

                setTitleText(vhStgUser.title, model.getDisplayName());

                // Same zero, one or two line layout as user rows, using the Stg user text helper.
                if(stguModel.getmContentArray().size() <= 0){
                    vhStgUser.t1.setVisibility(View.GONE);
                    vhStgUser.t2.setVisibility(View.GONE);
                }
                else if(stguModel.getmContentArray().size() == 1){
                    vhStgUser.t1.setVisibility(View.VISIBLE);
                    vhStgUser.t2.setVisibility(View.GONE);
                    int key = map6.keyAt(0);
                    setStgUserText(vhStgUser.t1, stguModel, key);
                }
                else if(stguModel.getmContentArray().size() >= 2){
                    vhStgUser.t1.setVisibility(View.VISIBLE);
                    int key1 = map6.keyAt(0);
                    setStgUserText(vhStgUser.t1, stguModel, key1);
                    vhStgUser.t2.setVisibility(View.VISIBLE);
                    int key2 = map6.keyAt(1);
                    setStgUserText(vhStgUser.t2, stguModel, key2);
                }

                // The action button receives the model as its tag so the add listener knows which
                // user to act on.
                if(null != mAddUserListener){
                    vhStgUser.btn.setOnClickListener(mAddUserListener);
                    vhStgUser.btn.setTag(model);
                }

                if(null != mItemListener){
                    vhStgUser.view.setOnClickListener(mItemListener);
                    vhStgUser.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MORE_STG_USER:
                StringBuilder sb6 = new StringBuilder();
                sb6.append(mCntx.getString(R.string.check_all)).append(" ").append(model.getCount()).append(" ").append(mCntx.getString(R.string.x_result));
                vhMoreStgUser.text.setText(sb6.toString());

                if(null != mItemListener){
                    vhMoreStgUser.view.setOnClickListener(mItemListener);
                    vhMoreStgUser.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_STG_GROUP:
                setAvatarImage(vhStgGroup.avatar, model);
                StgGSearchResultModel stggModel = (StgGSearchResultModel)model;
                SparseArray<String> map7 = stggModel.getmContentArray();

                setTitleText(vhStgGroup.title, model.getDisplayName());
                if(stggModel.getmContentArray().size() <= 0){
                    vhStgGroup.t1.setVisibility(View.GONE);
                    vhStgGroup.t2.setVisibility(View.GONE);
                }
                else if(stggModel.getmContentArray().size() >= 1){
                    vhStgGroup.t1.setVisibility(View.VISIBLE);
                    vhStgGroup.t2.setVisibility(View.GONE);
                    int key1 = map7.keyAt(0);
                    setStgGroupText(vhStgGroup.t1, stggModel, key1);
                }

                if(null != mJoinGroupListener){
                    vhStgGroup.btn.setOnClickListener(mJoinGroupListener);
                    vhStgGroup.btn.setTag(model);
                }
                // The button label is set on every bind, so a recycled row always shows the join
                // request text.
                vhStgGroup.btn.setText(mCntx.getString(R.string.request_join));

                if(null != mItemListener){
                    vhStgGroup.view.setOnClickListener(mItemListener);
                    vhStgGroup.view.setTag(model);
                }

                break;
            case SearchResultModel.TYPE_MORE_STG_GROUP:
                StringBuilder sb7 = new StringBuilder();
                sb7.append(mCntx.getString(R.string.check_all)).append(" ").append(model.getCount()).append(" ").append(mCntx.getString(R.string.x_result));
                vhMoreStgGroup.text.setText(sb7.toString());

                if(null != mItemListener){
                    vhMoreStgGroup.view.setOnClickListener(mItemListener);
                    vhMoreStgGroup.view.setTag(model);
                }

                break;
            default:
                break;
        }

        // Returned whether freshly inflated or recycled; it carries the holder as its tag for the
        // next reuse.
        return convertView;
    }

    /**
     * Picks the avatar source from the model's own type code, not the position's view type; call
     * rows are drawn as user avatars.
     */
    protected void setAvatarImage(ImageView v, SearchResultModel m) {

        // A null model logs a warning and leaves the ImageView showing whatever image it had.
        if(null == m){
            Log.w(TAG, " m is null some error happened");
            return;
        }

        int type = m.getType();
        switch(type){
            case SearchResultModel.TYPE_USER:
            case SearchResultModel.TYPE_CALL:
                setUserAvatar(v, m);
                break;
            case SearchResultModel.TYPE_GROUP:
                setGroupAvatar(v, m);
                break;
            case SearchResultModel.TYPE_STG_USER:
                setStgUserAvatar(v, m);
                break;
            case SearchResultModel.TYPE_STG_GROUP:
                setStgGroupAvatar(v, m);
                break;
            case SearchResultModel.TYPE_MESSAGE:
                // The model name decides whether a message row shows a group avatar or a user
                // avatar.
                String name = m.getName();
                // group chat names contain an underscore
                if(name.contains("_")){
                    setGroupAvatar(v, m);
                }
                else{
                    setUserAvatar(v, m);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Looks the group up among known groups by its name. When none is found, only a warning is
     * logged and no fallback image is set, unlike the user and Stg helpers.
     */
    private void setGroupAvatar(ImageView v, SearchResultModel m) {
        Group g = GroupManager.getInstance().getGroupbySimplename(m.getName());
        if(null == g){
            Log.w(TAG, "group is null some error happened");
            return;
        }

        AvatarManager.getInstance().displayGroupAvatar(g, v);
    }

    /**
     * Stg groups come from the temporary group store; when none is found the generic group picture
     * is shown instead.
     */
    private void setStgGroupAvatar(ImageView v, SearchResultModel m) {
        Group g = GroupManager.getInstance().getOneGroupFromTempGroup(m.getName());
        if(null == g){
            Log.w(TAG, "stg group is null some error happened");
            v.setImageResource(R.drawable.ic_contact_list_picture_group);
            return;
        }

        AvatarManager.getInstance().displayGroupAvatar(g, v);
    }

    /**
     * The logged-in user's own name resolves to the local user record; any other name goes through
     * the contact lookup. When no user is found, the default male avatar is shown.
     */
    private void setUserAvatar(ImageView v, SearchResultModel m) {
        User u = null;
        if(AppConfigManager.getInstance().getUsername().equals(m.getName())){
            u = ContacterManager.getInstance().getUserMe();
        }
        else{
            u = ContacterManager.getInstance().getUserInfoByName(m.getName(), false, false);
        }

        if(null == u){
            Log.w(TAG, "user is null some error happened");
            v.setImageResource(R.drawable.default_avatar_male);
            return;
        }

        AvatarManager.getInstance().displayUserAvatar(u, v);
    }

    /**
     * Stg users come from the temporary user store and fall back to the default male avatar.
     */
    private void setStgUserAvatar(ImageView v, SearchResultModel m) {
        User u = ContacterManager.getInstance().getOneTempUser(m.getName());
        if(null == u){
            Log.w(TAG, " stg user is null some error happened");
            v.setImageResource(R.drawable.default_avatar_male);
            return;
        }

        AvatarManager.getInstance().displayUserAvatar(u, v);
    }

    /**
     * Builds "label:value" and colours the keyword inside the value. The label comes from the
     * field key; an unknown key leaves it empty, so the text starts with the colon.
     */
    private void setUserText(TextView tv, USearchResultModel m, int key) {
        if(null == m){
            Log.w(TAG, "m is null set nickname is failed");
            return;
        }

        String field = "";
        switch(key){
            case SearchResultModel.U_AKEY:
                field = mCntx.getString(R.string.asimid);
                break;
            case SearchResultModel.U_PHONE:
                field = mCntx.getString(R.string.mobile_no);
                break;
            case SearchResultModel.U_NICKNAME:
                field = mCntx.getString(R.string.nickname);
                break;
            case SearchResultModel.U_REMARK:
                field = mCntx.getString(R.string.signature);
                break;
            case SearchResultModel.U_AREA:
                field = mCntx.getString(R.string.region);
                break;
            default:
                break;
        }

        // The value is read again from the model with the same key that chose the label, so the
        // label and the text always refer to one field.
        String content = m.getmContentArray().get(key);
        SpannableStringBuilder style = new SpannableStringBuilder(field+":"+content);
        // The match index in the value is shifted past the label and the colon. For example, with
        // label "Nickname", value "BobSmith" and keyword "smith", the index is 3 and start = 3 + 8
        // + 1 = 12, so the span covers characters 12 to 17, "Smith".
        int start = content.toLowerCase().indexOf(mSearchKeyWords) + field.length() + 1;
        int end = start + mSearchKeyWords.length();
        int color = mCntx.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(style);
    }

    /**
     * Same "label:value" layout as setUserText but with the call record key codes; only three
     * fields have labels.
     */
    private void setCalllogText(TextView tv, CSearchResultModel m, int key) {
        if(null == m){
            Log.w(TAG, "m is null set nickname is failed");
            return;
        }

        String field = "";
        switch(key){
            case SearchResultModel.C_AKEYID:
                field = mCntx.getString(R.string.asimid);
                break;
            case SearchResultModel.C_PHONE:
                field = mCntx.getString(R.string.mobile_no);
                break;
            case SearchResultModel.C_NICK:
                field = mCntx.getString(R.string.nickname);
                break;
            default:
                break;
        }

        String content = m.getmContentArray().get(key);
        SpannableStringBuilder style = new SpannableStringBuilder(field+":"+content);
        int start = content.toLowerCase().indexOf(mSearchKeyWords) + field.length() + 1;
        int end = start + mSearchKeyWords.length();
        int color = mCntx.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(style);
    }

    /**
     * Same steps as setUserText, but reading from the Stg user model.
     */
    private void setStgUserText(TextView tv, StgUSearchResultModel m, int key) {
        if(null == m){
            Log.w(TAG, "m is null set nickname is failed");
            return;
        }

        String field = "";
        switch(key){
            case SearchResultModel.U_AKEY:
                field = mCntx.getString(R.string.asimid);
                break;
            case SearchResultModel.U_PHONE:
                field = mCntx.getString(R.string.mobile_no);
                break;
            case SearchResultModel.U_NICKNAME:
                field = mCntx.getString(R.string.nickname);
                break;
            case SearchResultModel.U_REMARK:
                field = mCntx.getString(R.string.signature);
                break;
            case SearchResultModel.U_AREA:
                field = mCntx.getString(R.string.region);
                break;
            default:
                break;

        }

        String content = m.getmContentArray().get(key);
        SpannableStringBuilder style = new SpannableStringBuilder(field+":"+content);
        int start = content.toLowerCase().indexOf(mSearchKeyWords) + field.length() + 1;
        int end = start + mSearchKeyWords.length();
        int color = mCntx.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(style);
    }

    /**
     * Colours the first keyword match in the title. When the lowercased title has no match,
     * indexOf returns -1 and no span is added.
     */
    private void setTitleText(TextView tv, String title) {
        SpannableStringBuilder style=new SpannableStringBuilder(title);
        int start = title.toLowerCase().indexOf(mSearchKeyWords);
        if(-1 != start){
            int color = mCntx.getResources().getColor(R.color.main_green);
            style.setSpan(new ForegroundColorSpan(color), start, start + mSearchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        tv.setText(style);
    }

    /**
     * Builds "label:value" for a group field. The member field is handled separately because its
     * value holds several names.
     */
    private void setGroupText(TextView tv, GSearchResultModel m, int key) {
        if(null == m){
            Log.w(TAG, "m is null set nickname is failed");
            return;
        }

        String field = "";
        switch(key){
            case SearchResultModel.G_AKEY:
                field = mCntx.getString(R.string.asimid);
                break;
            case SearchResultModel.G_NEWS:
                field = mCntx.getString(R.string.group_description);
                break;
            case SearchResultModel.G_MEM_DN:
                // member list is a JSON array of display names; highlight the keyword in each
                field = mCntx.getString(R.string.include_mem);
                StringBuilder sb = new StringBuilder();
                sb.append(field).append(":");
                String content = m.getmContentArray().get(key);
                int color = mCntx.getResources().getColor(R.color.main_green);
                // The stored value is parsed as a JSON array, and each element is read as one
                // display name.
                JSONArray array = JSONArray.parseArray(content);
                int[] position = new int[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    // The separator goes in front of every name except the first, so the list
                    // reads name, separator, name.
                    if(i>0 && i<array.size()){
                        sb.append(mCntx.getString(R.string.splitflag));
                    }
                    String dName = array.getString(i);
                    // Records where the keyword starts inside this name, counted from the start of
                    // the whole text. For example, with "Members:" (length 8), names "Ann" and
                    // "Joanna", a one-character separator and keyword "ann", the positions are 8 +
                    // 0 = 8 and 12 + 2 = 14.
                    position[i] = sb.length() + (dName.toLowerCase().indexOf(mSearchKeyWords));
                    sb.append(dName);
                }
                SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
                // One span is added per name, so every member name containing the keyword is
                // coloured, not just the first.
                for(int p : position) {
                    style.setSpan(new ForegroundColorSpan(color), p, p+mSearchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                tv.setText(style);
                return;
        }

        // Plain fields use the same offset rule as setUserText: the index inside the value plus
        // the label length plus one for the colon.
        String content = m.getmContentArray().get(key);
        SpannableStringBuilder style = new SpannableStringBuilder(field+":"+content);
        int start = content.toLowerCase().indexOf(mSearchKeyWords) + field.length() + 1;
        int end = start + mSearchKeyWords.length();
        int color = mCntx.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(style);
    }

    /**
     * This uses the same key codes as setGroupText, and renders the member case the same way:
     * the label, a colon, then the names.
     */
    private void setStgGroupText(TextView tv, StgGSearchResultModel m, int key) {
        if(null == m){
            Log.w(TAG, "m is null set nickname is failed");
            return;
        }

        String field = "";
        switch(key){
            case SearchResultModel.G_AKEY:
                field = mCntx.getString(R.string.asimid);
                break;
            case SearchResultModel.G_NEWS:
                field = mCntx.getString(R.string.group_description);
                break;
            case SearchResultModel.G_MEM_DN:
                field = mCntx.getString(R.string.include_mem);
                StringBuilder sb = new StringBuilder();
                sb.append(field).append(":");
                String content = m.getmContentArray().get(key);
                int color = mCntx.getResources().getColor(R.color.main_green);
                // The member value is parsed as a JSON array here too, with one span per array
                // element.
                JSONArray array = JSONArray.parseArray(content);
                int[] position = new int[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    if(i>0 && i<array.size()){
                        sb.append(mCntx.getString(R.string.splitflag));
                    }
                    String dName = array.getString(i);
                    position[i] = sb.length() + (dName.toLowerCase().indexOf(mSearchKeyWords));
                    sb.append(dName);
                }
                SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
                for(int p : position) {
                    style.setSpan(new ForegroundColorSpan(color), p, p+mSearchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                tv.setText(style);
                return;
        }

        // Non-member fields take the same "label:value" path as setGroupText.
        String content = m.getmContentArray().get(key);
        SpannableStringBuilder style = new SpannableStringBuilder(field+":"+content);
        int start = content.toLowerCase().indexOf(mSearchKeyWords) + field.length() + 1;
        int end = start + mSearchKeyWords.length();
        int color = mCntx.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(style);
    }

    /**
     * The message label is the sender rather than a field name: "me" for the logged-in user, the
     * contact's display name otherwise, or nothing when the contact cannot be found.
     */
    private void setMessageText(TextView tv, MSearchResultModel m, int key) {
        if(null == m){
            Log.w(TAG, "m is null set nickname is failed");
            return;
        }

        String field = "";
        // Only M_CONTENT sets a label. Any other key leaves it empty, and then the colon is left
        // out too.
        switch(key){
            case SearchResultModel.M_CONTENT:
                String name = m.getmSrc();
                if(AppConfigManager.getInstance().getUsername().equals(name)){
                    field = mCntx.getString(R.string.me);
                }
                else{
                    User user = ContacterManager.getInstance().getUserInfoByName(name, false, false);
                    if(null != user){
                        field = user.getDisplayName();
                    }
                }
                break;
        }

        StringBuilder sb = new StringBuilder();
        if(!"".equals(field)){
            sb.append(field).append(":");
        }

        // When several messages matched, the row shows only the count followed by the
        // x_relate_chat_record string, for example "3" followed by that string, with no sender
        // label.
        if(m.getmMsgCount() > 1){
            tv.setText(m.getmMsgCount() + mCntx.getString(R.string.x_relate_chat_record));
        }
        else if("never_burn".equals(m.getmDestroy())){
            // For example, sender "Ann", content "Hello World" and keyword "world" give "Ann:Hello
            // World" with length 15; 15 - 11 + 6 = 10, so the span covers 10 to 15, "World".
            String content = m.getmContentArray().get(key);
            sb.append(content);
            SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
            // The offset counts whatever label precedes the content in the builder.
            int start = sb.length() - content.length() + content.toLowerCase().indexOf(mSearchKeyWords);
            int end = start + mSearchKeyWords.length();
            int color = mCntx.getResources().getColor(R.color.main_green);
            style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(style);
        }
        else if("burn_after_read".equals(m.getmDestroy())){
            // Burn-after-read messages show the sender label and a fixed notice instead of their
            // content, so that content is not displayed here.
            sb.append(mCntx.getString(R.string.this_is_should_burn_msg));
            tv.setText(sb.toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is whatever type code the model carries, so every code has to fall inside
        // the range declared by getViewTypeCount.
        SearchResultModel model = items.get(position);
        return model.getType();
    }

    @Override
    public int getViewTypeCount() {
        // The list keeps one recycle pool per type, and each type code returned by getItemViewType
        // must be below this count.
        return SearchResultModel.MAX_TYPE_COUNT;
    }
}
