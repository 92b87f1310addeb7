/*
 * Popup that lists image folders. A CommonAdapter fills each row from an ImageFloder, and a row
 * click passes the folder at that position to the listener.
 */
package com.view.asim.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.model.ImageFloder;

import java.util.List;

/**
 * 选相册目录的弹窗：列出各个含图片的目录(首张图片、目录名、图片数)，点一行通知 OnImageDirSelected。
 * contentView 为 popupwindow_list_layout，其中的 id_list_dir 列表显示目录。
 */
public class ListImageDirPopWindow extends PopupWindow {

	public interface OnImageDirSelected {
		public void selected(ImageFloder floder);
	}

	private final ListView mListDir;
	private OnImageDirSelected mImageDirSelected;

	public ListImageDirPopWindow(int width, int height, final List<ImageFloder> datas, View contentView) {
		// The final true makes the popup focusable, so it takes focus while it is shown.
		super(contentView, width, height, true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTouchable(true);
		setOutsideTouchable(true);

		mListDir = (ListView) contentView.findViewById(R.id.id_list_dir);
		mListDir.setAdapter(new CommonAdapter<ImageFloder>(contentView.getContext(), datas, R.layout.list_dir_item) {
			@Override
			public void convert(CommonViewHolder helper, ImageFloder item) {
				helper.setIamgeResource(R.id.id_dir_item_image, R.drawable.pictures_no);
				helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
				((TextView) helper.getView(R.id.id_dir_item_name)).setText(item.getName());
				((TextView) helper.getView(R.id.id_dir_item_count)).setText(item.getCount()
						+ mContext.getString(R.string.x_counts));
			}
		});
		mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is read at click time, so it may be set after construction; with
				// none set, clicks do nothing.
				if (mImageDirSelected != null) {
					// No header rows are added to this list, so the list position indexes datas
					// directly.
					mImageDirSelected.selected(datas.get(position));
				}
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected listener) {
		mImageDirSelected = listener;
	}
}
