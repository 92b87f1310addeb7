/*
 * Feeds a country picker list, showing each country's name and number, plus a letter header above
 * the first country of each initial. For each row, getView takes the initial's char from
 * getSectionForPosition. It shows the header only if getPositionForSection, a linear scan for the
 * first row with that initial, returns this row's position. Because headers mark the first
 * occurrence of each letter, they group rows properly only when the list is ordered by first
 * letter.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.model.CountryModel;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectorAdapter extends BaseAdapter
{
    private Context mContext;
    private List<CountryModel> mAllCountryDataList;
    

    public CountrySelectorAdapter(Context context, List<CountryModel> data)
    {
        this.mContext = context;
        
        // A null list becomes an empty one, so later size and get calls always have a list to work
        // on.
        if (data == null)
        {
            mAllCountryDataList = new ArrayList<CountryModel>();
        }
        else
        {
            this.mAllCountryDataList = data;
        }
    }

    @Override
    public int getCount()
    {
        return mAllCountryDataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mAllCountryDataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        CountryModel countryModel = mAllCountryDataList.get(position);
        
        // New rows inflate the item layout and keep their three text views in a ViewHolder stored
        // as the tag; recycled rows read the holder back instead of searching the layout again.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.coogame_country_item, null);
            viewHolder.country_name = (TextView)convertView.findViewById(R.id.country_name);
            viewHolder.country_number = (TextView)convertView.findViewById(R.id.country_number);
            viewHolder.country_sortName = (TextView)convertView.findViewById(R.id.country_catalog);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // 根据position获取分类的首字母的char ascii值
        int section = getSectionForPosition(position);
        // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section))
        {
            // Example with initials A, A, B: row 0 finds the first "A" at 0 and shows "A"; row 1
            // also finds 0, so its header is hidden; row 2 finds the first "B" at 2 and shows "B".
            viewHolder.country_sortName.setVisibility(View.VISIBLE);
            viewHolder.country_sortName.setText(countryModel.getCountryNameFirstLetter());
        }
        else
        {
            // Visibility is set on every bind, so a recycled row never keeps a header from its
            // previous position, and GONE also removes the header's space.
            viewHolder.country_sortName.setVisibility(View.GONE);
        }
        viewHolder.country_name.setText(countryModel.getCountryName());
        viewHolder.country_number.setText(countryModel.getCountryNumber());
        return convertView;
    }

    public static class ViewHolder
    {
        public TextView country_sortName;
        public TextView country_name;
        public TextView country_number;
    }

    /**
     * 返回首字母等于section的第一个位置，没有则返回-1。
     */
    public int getPositionForSection(int section)
    {
        // The scan starts from the top on each call, so binding one row costs time linear in the
        // list size.
        for (int i = 0; i < mAllCountryDataList.size(); i++)
        {
            char firstChar = mAllCountryDataList.get(i).getCountryNameFirstLetter().charAt(0);
            if (firstChar == section)
            {
                return i;
            }
        }
        
        return -1;
    }

    private int getSectionForPosition(int position)
    {
        // The first-letter char is widened to int, so sections compare as char codes; an empty
        // first-letter string throws here.
        return mAllCountryDataList.get(position).getCountryNameFirstLetter().charAt(0);
    }
}
