/*
 * Wraps another ExpandableListAdapter so its child rows can be swiped to reveal a menu, while
 * group rows and every data query pass straight through to the wrapped adapter. A new child row
 * puts the inner adapter's view inside a SwipeMenuLayout next to a SwipeMenuView built from
 * createMenu; a recycled row is rebound through the inner adapter and has its menu closed.
 * Subclasses fill the menu by overriding createMenu, which adds nothing here.
 */
package com.view.asim.newui.main.contacter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

import com.view.asim.newui.main.swipelist.SwipeMenu;
import com.view.asim.newui.main.swipelist.SwipeMenuLayout;
import com.view.asim.newui.main.swipelist.SwipeMenuView;

/**
 * 继承可跨系列的适配器
 */
public class ExpandableSwipeAdapter extends BaseExpandableListAdapter {
    /**
     * Used only to build each SwipeMenu.
     */
    private Context mContext;
    //持有跨系列带展开ListView的适配器
    private ExpandableListAdapter mAdapter;

    public ExpandableSwipeAdapter(Context context, ExpandableListAdapter adapter) {
        this.mAdapter = adapter;
        this.mContext = context;
    }

    @Override
    public int getGroupCount() {
        return mAdapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mAdapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAdapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAdapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mAdapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mAdapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Both branches make the same call, so the inner adapter alone decides header recycling.
        View categoryView;
        if (convertView == null) {
            //直接返回系列的视图，不可滑动
            categoryView = mAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
        } else {
            categoryView = mAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
        }
        return categoryView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SwipeMenuLayout childView;
        // For a new row the inner adapter gets a null convertView, so it inflates a fresh row that
        // becomes the swipe content. A recycled row's content (child 0) is handed back to the inner
        // adapter to rebind; the inner adapter must reuse it, as ExampleAdapter does.
        if (convertView == null) {
            View contentView = mAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            //改为可滑动的视图
            SwipeMenu menu = new SwipeMenu(mContext);
            menu.setViewType(0);
            createMenu(menu);
            // The parent must be a SwipeMenuExpandableView; any other list makes this cast throw
            // ClassCastException. The layout's open and close animations use that list's
            // interpolators.
            SwipeMenuView menuView = new SwipeMenuView(menu, (SwipeMenuExpandableView)parent);
            SwipeMenuExpandableView listView = (SwipeMenuExpandableView) parent;
            childView = new SwipeMenuLayout(contentView, menuView,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());
        } else {
            childView = (SwipeMenuLayout)convertView;
            mAdapter.getChildView(groupPosition, childPosition, isLastChild, childView.getChildAt(0), parent);
            // A row recycled while its menu was swiped open starts closed for its new item.
            childView.closeMenu();
        }
        // Swiping is turned on again on every bind.
        childView.setSwipEnable(true);
        return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return mAdapter.isChildSelectable(groupPosition, childPosition);
    }

    /**
     * ExpandableAdapter中单独设置Child设置右滑操作菜单，重写该方法
     * 设置右滑操作菜单内容
     * @param menu
     */
    public void createMenu(SwipeMenu menu){
    }
}
