/*
 * Adapts a list of PhotoModel items to a three-column grid for choosing an avatar. Each cell is
 * square and sized from the screen width. Reused PhotoItemForAvator views are bound to each
 * position's image, checked state and click callback.
 */
package com.view.asim.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.view.asim.R;
import com.view.asim.model.PhotoModel;

import java.util.ArrayList;

public class PhotoSelectorForAvatorAdapter extends MBaseAdapter<PhotoModel> {

    private int horizentalNum = 3;
    private int itemWidth;
    private AbsListView.LayoutParams itemLayoutParams;
    private PhotoItemForAvator.onItemClickListener mCallback;

    /**
     * Leaves the item size and callback unset, so cells built through it would have null layout
     * params.
     */
    @SuppressWarnings("unused")
    private PhotoSelectorForAvatorAdapter(Context context,
            ArrayList<PhotoModel> models) {
        super(context, models);
    }

    public PhotoSelectorForAvatorAdapter(Context context,
            ArrayList<PhotoModel> models, int screenWidth,
            PhotoItemForAvator.onItemClickListener mCallback) {
        super(context, models);
        setItemWidth(screenWidth);
        this.mCallback = mCallback;
    }

    /**
     * Splits the width minus the two gaps into three equal cells, for example (1080 - 2 * 6) / 3 =
     * 356 with 6-pixel spacing; integer division drops any remainder.
     */
    public void setItemWidth(int screenWidth) {
        int horizentalSpace = context.getResources().getDimensionPixelSize(
                R.dimen.sticky_item_horizontalSpacing);
        itemWidth = (screenWidth - (horizentalNum - 1) * horizentalSpace) / horizentalNum;
        itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
    }

    @Override
    public View getView(int position, View convView, ViewGroup parent) {
        PhotoItemForAvator photoItemForAvator;
        // Only a PhotoItemForAvator is reused. New cells get the current layout params and reused
        // cells keep the ones set when they were created.
        if (convView == null || !(convView instanceof PhotoItemForAvator)) {
            photoItemForAvator = new PhotoItemForAvator(context);
            photoItemForAvator.setLayoutParams(itemLayoutParams);
            convView = photoItemForAvator;
        } else {
            photoItemForAvator = (PhotoItemForAvator) convView;
        }
        photoItemForAvator.setImageDrawable(models.get(position));
        photoItemForAvator.setSelected(models.get(position).isChecked());
        // The position is bound again on every call because a recycled cell may now show a
        // different item.
        photoItemForAvator.setOnClickListener(mCallback, position);
        return convView;
    }
}
