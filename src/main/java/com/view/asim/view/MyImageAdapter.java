/*
 * Binds each image entry to a thumbnail plus a selection marker, and records the user's picks as
 * full paths. In recent mode the items are already full paths; otherwise each one is joined to
 * mDirPath with "/". Tapping a thumbnail toggles its selection, updates the marker and dark
 * overlay, and posts RefreshBtn on the default EventBus. Selection lives in one list shared by all
 * bound items and exposed by getImagePathList.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片适配器
 * 
 */
public class MyImageAdapter extends CommonAdapter<String>
{

	/** 用户选择的图片, 存储为图片的完整路径 */
	private ArrayList<String> mSelectedImage = new ArrayList<String>();

	/** 文件夹路径 */
	private String mDirPath;
	private boolean isRecent = false ;
	private Context mContext ;

	/**
	 * Empty type whose only use here is as an EventBus event.
	 */
	public class RefreshBtn{}
	public MyImageAdapter(Context context, List<String> mDatas, int itemLayoutId, String dirPath, boolean isRecent)
	{
		super(context, mDatas, itemLayoutId);
		this.mContext = context;
		this.mDirPath = dirPath;
		this.isRecent = isRecent ;
	}

	@Override
	public void convert(final CommonViewHolder helper, final String item)
	{
		// set default
		helper.setIamgeResource(R.id.id_item_image, R.drawable.pictures_no);
		helper.setIamgeResource(R.id.id_item_select, R.drawable.picture_unselected);
		if(isRecent)
			helper.setImageByUrl(R.id.id_item_image, item);
		else
			helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);
		// The item starts out looking unselected; the check at the end of convert reapplies the
		// selected look.
		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * 选择则将图片变暗，反之则反之
			 */
			@Override
			public void onClick(View v)
			{
				if(isRecent)//最近相册:
				{
					// 已经选择过该图片,则在图片上显示黑色遮罩层,取消选择后去掉遮罩层
					if (mSelectedImage.contains(item))
					{
						mSelectedImage.remove(item);
						mSelect.setImageResource(R.drawable.picture_unselected);
						mImageView.setColorFilter(null);
					}
					else
					// 未选择该图片
					{
						// The check is size > 8, so a tenth pick is refused with a toast and at
						// most nine images can be chosen.
						if (mSelectedImage.size() > 8)
						{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.maxCount_image),
									Toast.LENGTH_SHORT).show();
							return;
						}
						mSelectedImage.add(item);
						mSelect.setImageResource(R.drawable.pictures_selected);
						Log.d("XXXX", "path :" + item) ;
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
					
					// Posted after each completed toggle; a refused pick returns before reaching
					// it.
					EventBus.getDefault().post(new RefreshBtn());
				}
				else
				{
					// 已经选择过该图片,则在图片上显示黑色遮罩层,取消选择后去掉遮罩层
					if (mSelectedImage.contains(mDirPath + "/" + item))
					{
						mSelectedImage.remove(mDirPath + "/" + item);
						mSelect.setImageResource(R.drawable.picture_unselected);
						mImageView.setColorFilter(null);
					}
					else
					// 未选择该图片
					{
						if (mSelectedImage.size() > 8)
						{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.maxCount_image),
									Toast.LENGTH_SHORT).show();
							return;
						}
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(R.drawable.pictures_selected);
						Log.d("XXXX", "path :" + mDirPath + "/" + item) ;
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
					
					EventBus.getDefault().post(new RefreshBtn());
				}
			}

		});

		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if(isRecent)
		{
			// Images already in the list get the marker and overlay again whenever they are bound.
			if (mSelectedImage.contains(item))
			{
				mSelect.setImageResource(R.drawable.pictures_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}
		}
		else
		{
			if (mSelectedImage.contains(mDirPath + "/" +item))
			{
				mSelect.setImageResource(R.drawable.pictures_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}
		}
		
	}

	public int getSelectedCount()
	{
		return mSelectedImage.size();
	}

	public ArrayList<String> getImagePathList()
	{
		// Returns the adapter's own list, not a copy, so changes by the caller alter the
		// selection.
		return mSelectedImage;
	}

	public void setmSelectedImage(ArrayList<String> mSelectedImage)
	{
		// The list is adopted by reference, so later taps modify the caller's list.
		this.mSelectedImage = mSelectedImage;
	}

	
}
