/*
 * Builds a searchable country picker from a string array resource and returns the chosen country's
 * name and number to the caller. onCreate binds the views and creates the adapter over an empty
 * allCountryList. Only then does getCountryList fill that same list, attach pinyin and a first
 * letter to each entry, sort it with CountryComparator and notify the adapter. Touching a sidebar
 * letter asks the adapter for that section's row and scrolls there. Tapping a row puts the entry's
 * name and number in the result Intent and closes the screen.
 */
package com.view.asim.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.model.CountryModel;
import com.view.asim.utils.CharacterParser;
import com.view.asim.view.CountrySelectorAdapter;
import com.view.asim.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountrySelectorActivity extends ActivitySupport {

	private static final String TAG = "CountrySelectorActivity";
	private ListView country_list;
	private SideBar sidebar_view;
	private TextView alphabetic_txt;
	private List<CountryModel> allCountryList;       //ListView需要的数据
	private CountrySelectorAdapter adapter;         //完成ListView内容的显示
	private CountryComparator mPinyinComparator;        //根据拼音排列ListView里面的数据类
	private TextView mBackTxtBtn;
	
	
	
	
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.country_selector_activity);
		
		country_list = (ListView) findViewById(R.id.country_list);
		sidebar_view = (SideBar) findViewById(R.id.sidebar_view);
		alphabetic_txt = (TextView) findViewById(R.id.alphabetic_txt);
		alphabetic_txt.setBackgroundColor(Color.parseColor("#caebd0"));
		sidebar_view.setTextView(alphabetic_txt);
		
		mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn_for_selector_country_code);
		mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		 allCountryList = new ArrayList<CountryModel>();
		 mPinyinComparator = new CountryComparator();          //根据拼音排列ListView里面的数据类
		 // The list is handed over while still empty; getCountryList adds to this same list object
		 // and then calls notifyDataSetChanged.
		 adapter = new CountrySelectorAdapter(context,allCountryList);
		 country_list.setAdapter(adapter); 
		 
		 sidebar_view.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// Only the first character of the touched string is used; a result of -1 means no
				// row has that letter, and the scroll position is left unchanged.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					country_list.setSelection(position);
				}
				
			}
		});
		 
		 country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The row position indexes allCountryList directly, so the list must keep the
					// order it was sorted into in getCountryList.
					String countrtNum = allCountryList.get(position).getCountryNumber();
					String countrtName = allCountryList.get(position).getCountryName();
					
					Log.d(TAG, "countryName :" + countrtName  + " countryNumber :" + countrtNum);
					
					Intent resultIntent = new Intent();
					resultIntent.putExtra("countryName", countrtName);
					resultIntent.putExtra("countryNumber", countrtNum);
					
					// Only a row tap sets RESULT_OK with extras; the back button finishes without
					// setting a result.
					setResult(RESULT_OK, resultIntent);
				
					finish();
					
				}      
			});
		 
		 // Must run after the adapter is created, because it fills allCountryList and then
		 // notifies the adapter.
		 getCountryList();
	}
	
	private void getCountryList() {
		 // 获取列表内容
        String[] country_list = getResources().getStringArray(R.array.country_code_list_ch);
        
        for(int i=0;i<country_list.length;i++) {
        	 // Each entry is "name*number", for example "France*33", which gives name "France" and
        	 // number "33"; the asterisk is escaped because split takes a regex, and an entry with
        	 // no asterisk has no countries[1] and throws ArrayIndexOutOfBoundsException.
        	 String[] countries = country_list[i].split("\\*");
             String name = countries[0];
             String number = countries[1];

             CountryModel model = new CountryModel(name, number);
             model.setCountryNamePinYin(CharacterParser.getPingYin(name));

             String pinYin = model.getCountryNamePinYin();
             // The first letter is the uppercased first character of the pinyin, so "faguo" gives
             // "F"; with no pinyin the entry is marked "#".
             if (pinYin != null) {
                 model.setCountryNameFirstLetter(pinYin.substring(0, 1).toUpperCase());
             } else {
                 model.setCountryNameFirstLetter("#");
             }

             allCountryList.add(model);
        }
       
        // Sorting happens before the notify call, so the list is first drawn in sorted order.
        Collections.sort(allCountryList, mPinyinComparator);
        adapter.notifyDataSetChanged();
		
	}
	
	
	public class CountryComparator implements Comparator<CountryModel>{

		@Override
		public int compare(CountryModel lhs, CountryModel rhs) {
			// Entries marked "@" sort ahead of all others and "#" entries sort after them; for
			// example, lhs "#" against rhs "B" fails the first test, passes the second and returns
			// 1, placing lhs later.
			if ("@".equals(lhs.getCountryNameFirstLetter())
                    || "#".equals(rhs.getCountryNameFirstLetter())) {
                return -1;
            } else if ("#".equals(lhs.getCountryNameFirstLetter())
                    || "@".equals(rhs.getCountryNameFirstLetter())) {
                return 1;
            } else {
                // This branch is reached only when neither side is marked "#", so for entries
                // built by getCountryList both pinyin strings are non-null here.
                return lhs.getCountryNamePinYin().compareTo(rhs.getCountryNamePinYin());
            }
		}
		
	}
	
	

}
