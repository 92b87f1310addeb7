/*
 * Binds a list of FileInfo entries to file rows and keeps a parallel boolean array recording which
 * rows are selected. The array is sized to the list in the constructor and again in refreshList,
 * which clears every flag, so selections never carry over to a new list. getView shows the select
 * icon only for files and picks the selected or unselected image from the array. It also stores
 * the FileInfo in the name view's tag for click handlers to read.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.model.FileInfo;

import java.util.List;

public class FilesAdapter extends BaseAdapter {
    private static final String TAG = "FilesAdapter";

    private List<FileInfo> list;
    private Context context;
    private LayoutInflater layoutinfater;
    private View.OnClickListener contacterOnClick = null;
    /**
     * One flag per list position; its length matches the list only while the list is replaced
     * through refreshList.
     */
    private boolean[] is_select;

    public FilesAdapter(Context context, List<FileInfo> list) {
        super();
        this.list = list;
        layoutinfater = LayoutInflater.from(context);
        this.context = context;
        is_select = new boolean[list.size()];
        setFalse();
    }

    public void setFalse() {
        for (int i = 0; i < is_select.length; i++) {
            is_select[i] = false;
        }
    }

    /**
     * Returns the first selected index, or -1 if none is selected; later selections are not
     * reported.
     */
    public int getSelectPosition() {
        for (int i = 0; i < is_select.length; i++) {
            if (is_select[i])
                return i;
        }
        return -1;
    }

    public void updateSelection(int position, boolean isSeleceted) {
        // Negative positions, such as the -1 returned by getSelectPosition, are ignored.
        if (position >= 0) {
            is_select[position] = isSeleceted;
        }
    }

    public void updateSelection(FileInfo fileInfo, boolean isSeleceted) {

        // Finds the entry by list equality and updates only its first occurrence; an entry not in
        // the list changes nothing.
        if (list.contains(fileInfo)) {
            int position = list.indexOf(fileInfo);
            is_select[position] = isSeleceted;
        }
    }

    public int getCount() {
        return list.size();
    }

    public void refreshList(List<FileInfo> list) {
        this.list = list;
        is_select = new boolean[this.list.size()];
        setFalse();
        notifyDataSetChanged();
    }

    public FileInfo getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolderSelect viewHolder = null;
        if (convertView == null) {
            view = layoutinfater.inflate(R.layout.file_item, null);
            viewHolder = new ViewHolderSelect();
            viewHolder.name = (TextView) view.findViewById(R.id.file_name_txt);
            viewHolder.size = (TextView) view.findViewById(R.id.file_size_txt);
            viewHolder.time = (TextView) view.findViewById(R.id.file_time_txt);
            viewHolder.typeImage = (ImageView) view.findViewById(R.id.file_type_img);
            viewHolder.is_select = (ImageView) view.findViewById(R.id.is_select_img);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolderSelect) view.getTag();
        }
        FileInfo tmpFile = getItem(position);
        viewHolder.typeImage.setBackgroundResource(tmpFile.getImageResID());
        viewHolder.name.setText(tmpFile.getName());
        viewHolder.time.setText(tmpFile.getStrTime());
        viewHolder.size.setText(tmpFile.getStrSize());
        // Folders hide the select icon with INVISIBLE, so it keeps its space and rows line up.
        if (!tmpFile.isDir()) {
            viewHolder.is_select.setVisibility(View.VISIBLE);
        } else {
            viewHolder.is_select.setVisibility(View.INVISIBLE);
        }
        if (is_select[position]) {
            viewHolder.is_select.setImageResource(R.drawable.selected);
        } else {
            viewHolder.is_select.setImageResource(R.drawable.unselect1);
        }

        // The row click listener, when set, is attached to every row on each bind.
        if (contacterOnClick != null) {
            view.setOnClickListener(contacterOnClick);
        }

        viewHolder.name.setTag(tmpFile);
        return view;
    }

    class ViewHolderSelect {
        TextView name;
        TextView size;
        TextView time;
        ImageView typeImage;
        ImageView is_select;
    }

    public void setOnClickListener(View.OnClickListener onClick) {
        this.contacterOnClick = onClick;
    }
}
