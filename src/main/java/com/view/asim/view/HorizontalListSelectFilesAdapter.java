/*
 * Shows the files chosen so far as items with a type icon and a name. It reads straight from the
 * list it was given, so changes to that list appear once the adapter is notified of them.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.model.FileInfo;

import java.util.List;

public class HorizontalListSelectFilesAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<FileInfo> mFiles = null;

	public HorizontalListSelectFilesAdapter(Context context, List<FileInfo> data) {
		this.mContext = context;
		this.mFiles = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Each bind reads its entry by position from that list and reuses the holder of a recycled
		// view.
		final FileInfo fileInfo = mFiles.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.selected_file_item, null);
            viewHolder.select_file_av = (LinearLayout) convertView.findViewById(R.id.select_file_av);
            viewHolder.select_file_head =  (ImageView) convertView.findViewById(R.id.select_file_head);
            viewHolder.select_file_name = (TextView) convertView.findViewById(R.id.select_file_name);
            convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The FileInfo is put on the item's container view, so a handler on that view can find
		// which file it stands for.
		viewHolder.select_file_av.setTag(fileInfo);
		viewHolder.select_file_head.setImageResource(fileInfo.getImageResID());
		viewHolder.select_file_name.setText(fileInfo.getName());	
		return convertView;
	}
	private static class ViewHolder {
        private LinearLayout select_file_av;
        private ImageView select_file_head;
        private TextView select_file_name;
    }
}
