/*
 * Binds a list of FileInfo rows into a list view where ticking a folder unticks the one ticked
 * before. getView reuses rows through a holder kept in the view tag. It shows the checkbox only
 * for directories and reads each row's checked state from isSelected, keyed by position. A
 * checkbox click unticks the row at currentPosition, toggles the clicked row, records its
 * displayed name in currentName and redraws. refreshList swaps the data and fills isSelected, so
 * it must run before any checkbox is clicked; getCurrentName then reports the ticked folder's
 * name.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.model.FileInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileFolderAdapter extends BaseAdapter {
	private Context mContext;
	private List<FileInfo> list;
	 /**
	  * Checked state per row position; it stays empty until refreshList fills it, and onClick
	  * unboxes its values directly.
	  */
	 private  Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	 protected String currentName;
	 /**
	  * Position of the last clicked row; it starts at 0, so the first click looks up row 0's entry
	  * before any row was picked.
	  */
	 protected int currentPosition=0;

	public FileFolderAdapter() {
	}


	public FileFolderAdapter(Context context, List<FileInfo> list) {
		this.mContext = context;
		this.list = list;
	}

	
	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public FileInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	 class ViewHolderSelect {
		TextView time;
		TextView name;
		ImageView typeImage;
		CheckBox is_select;
		LinearLayout is_select_img_layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolderSelect select;
		// A new row has its child views looked up once and cached in its tag; a recycled row
		// reuses that holder.
		if (convertView == null) {
			select = new ViewHolderSelect();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_floder_item, null);
			select.name = (TextView) convertView.findViewById(R.id.file_name_txt);
			select.time = (TextView) convertView.findViewById(R.id.file_time_txt);
			select.typeImage = (ImageView) convertView.findViewById(R.id.file_icon);
			select.is_select = (CheckBox) convertView.findViewById(R.id.is_select_img);
			select.is_select_img_layout = (LinearLayout) convertView.findViewById(R.id.is_select_img_layout);
			convertView.setTag(select);
		} else {
			select = (ViewHolderSelect) convertView.getTag();
		}

		FileInfo fileInfo = list.get(position);
		select.name.setText(fileInfo.getName());
		select.time.setText(fileInfo.getStrTime());
		// Only directories can be ticked; file rows hide the checkbox and it takes no space.
		if (fileInfo.isDir()) {
			select.is_select.setVisibility(View.VISIBLE);
		}else{
			select.is_select.setVisibility(View.GONE);
		}
		select.typeImage.setBackgroundResource(fileInfo.getImageResID());
		// Skipped while the map is empty, so before the first refreshList a recycled checkbox
		// keeps whatever state it last showed.
		if (isSelected != null && isSelected.size()>0) {
			select.is_select.setChecked(isSelected.get(position));
		}
		
		// Single selection: clear the previously selected row before toggling this one
		select.is_select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Example: row 2 is ticked and the user clicks row 5, so row 2 becomes false here,
            	// then row 5 becomes true below and currentName takes row 5's name.
            	if(isSelected.get(currentPosition)){
            		isSelected.put(currentPosition, false);
				}
            	currentPosition=position;
                // Unchecking a row clears currentName, so it names only the checked folder.
                if(isSelected.get(position)){
                    isSelected.put(position, false);
                    currentName=null;
                }else{
                    isSelected.put(position, true);
                    currentName=select.name.getText().toString();
                }
                // Redraws the list so the row unticked above shows its new state, since only the
                // clicked checkbox updates itself.
                notifyDataSetChanged();
            }
        });
		
		select.name.setTag(fileInfo);
		return convertView;
	}

	/**
	 * Keys are positions 0 to size-1, so every refresh clears all picks and currentName.
	 * currentPosition is left as it was.
	 */
	public void refreshList(List<FileInfo> mFiles) {
		list=mFiles;
		currentName=null;
		for (int i = 0; i < list.size(); i++) { 
	        isSelected.put(i, false); 
	    } 
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the name text of the last ticked row, or null after refreshList.
	 */
	public String getCurrentName(){
		return currentName;
	}
}
