/*
 * Lets the user pick a location, either by typing it or by drilling through province, city and
 * district lists built from a JSON asset. onCreate must call initJsonData before initDatas, which
 * flattens the JSON into a province array and two lookup maps and then drops the parsed object;
 * only after that does init wire the views. Only one list level is visible at a time. Item clicks
 * move down a level, while onBlack, used by both the title and the back key, moves up or closes.
 * Each exit with a result puts a space-joined location under LOCATION, and picking a value equal
 * to the incoming one just closes.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.manager.AKeyManager;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.view.ClearEditText;
import com.view.asim.view.LocationAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvinceActivity extends SwipeBackActivity {
	// 所在省份
	private ListView provinceList;
	private LinearLayout provinceLayout;
	// 所在市
	private ListView citisList;
	// 所在区
	private ListView areaList;

	private TextView mTitleTxt = null;
	//位置输入框
	private ClearEditText locationTxt = null;
	//原位置
	private String mOldLocation = null;
	//位置标签
	public static final String LOCATION = "location";
	//省、市、区
	private String[] mProvinceDatas;

	private String province = null;
	private String city = null;
	private String district = null;
	
	/**
	 * City names per province name; a province whose JSON entry has no c array gets no entry here.
	 */
	private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/**
	 * District names keyed as province/city; present only for cities that have an a array.
	 */
	private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();
	/**
	 * 所有省
	 */
	private JSONObject mJsonObj;

	private LocationAdapter locationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_province);
		initJsonData();
		initDatas();
		init();
	}

	private void init() {
		// May be null when the caller passes no location, in which case any confirmed text counts
		// as a change.
		mOldLocation = getIntent().getStringExtra(LOCATION);
		provinceLayout = (LinearLayout) findViewById(R.id.province_ll);
		provinceList = (ListView) findViewById(R.id.province_list);
		citisList = (ListView) findViewById(R.id.citis_list);
		areaList = (ListView) findViewById(R.id.area_list);
		//设置旧位置
		locationTxt = (ClearEditText) findViewById(R.id.location_input);
		locationTxt.setText(mOldLocation);
		
		mTitleTxt = (TextView) findViewById(R.id.title_back_btn);
		mTitleTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBlack();
			}
		});
		findViewById(R.id.location_cfm_btn).setOnClickListener(

		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Trimmed before the comparison, so added surrounding spaces alone do not count as
				// a change.
				String newLocation = locationTxt.getText().toString().trim();
				if (!newLocation.equals(mOldLocation)) {
					// Typed text over 20 characters is rejected with a toast, and the screen stays
					// open.
					if (newLocation.length()>20) {
						Toast.makeText(context, getString(R.string.location_invalid), Toast.LENGTH_SHORT).show();
					}else {
						intent.putExtra(LOCATION, newLocation);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				} else {
					finish();
				}
			}
		});
		// 对listview的item添加一个事件监听器
		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 获取地区参数
				province = (String) parent.getItemAtPosition(position);
				// The chosen province is kept in a field because the city and area handlers and
				// onBlack build names and keys from it.
				String[] mCitisDatas = mCitisDatasMap.get(province);
				// 隐藏
				provinceLayout.setVisibility(View.GONE);

				// 构造一个新的LocationAdapter进行数据填充
				locationAdapter = new LocationAdapter(context, mCitisDatas);
				citisList.setAdapter(locationAdapter);
				locationAdapter.notifyDataSetChanged();
				citisList.setVisibility(View.VISIBLE);
			}
		});
		// 对listview的item添加一个事件监听器
		citisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 获取地区参数
				city = (String) parent.getItemAtPosition(position);
				// Uses the same province/city key format that initDatas builds.
				String[] mAreaDatas = mAreaDatasMap.get(province + "/" + city);

				if (null != mAreaDatas) {
					// 隐藏
					citisList.setVisibility(View.GONE);

					// 构造一个新的LocationAdapter进行数据填充
					locationAdapter = new LocationAdapter(context, mAreaDatas);
					areaList.setAdapter(locationAdapter);
					locationAdapter.notifyDataSetChanged();
					areaList.setVisibility(View.VISIBLE);
				} else {
					// Cities without districts end the pick here. Example: province A and city B
					// give the result "A B".
					Intent intent = new Intent();
					String newLocation = province + " " + city;
					if (!newLocation.equals(mOldLocation)) {
						intent.putExtra(LOCATION, newLocation);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						finish();
					}

				}
			}
		});
		// 对listview的item添加一个事件监听器
		areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取地区参数
				district = (String) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				// Joins the three levels with single spaces, e.g. "A B C".
				String newLocation = province + " " + city + " " + district;
				if (!newLocation.equals(mOldLocation)) {
					intent.putExtra(LOCATION, newLocation);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					finish();
				}
			}
		});

		// The province level is the starting list; onBlack rebuilds this same adapter when
		// returning from the city list.
		locationAdapter = new LocationAdapter(this, mProvinceDatas);
		provinceList.setAdapter(locationAdapter);
		locationAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshViewOnAUKeyStatusChange();
	}

	/**
	 * 读取assest下的地区
	 */
	private void initJsonData() {
		BufferedReader br = null;
		InputStream is = null;
		try {
			is = this.getAssets().open("city");
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = br.readLine();

			// If reading or parsing fails, mJsonObj stays null.
			mJsonObj = new JSONObject(line);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 三级遍历获取所有省、市、区
	 */
	private void initDatas() {
		// Expected shape: citylist is an array of provinces with name p and optional cities c;
		// each city has name n and optional districts a, each with name s.
		try {
			JSONArray jsonProviders = mJsonObj.getJSONArray("citylist");
			mProvinceDatas = new String[jsonProviders.length()];
			for (int i = 0; i < jsonProviders.length(); i++) {
				// 第一层遍历
				JSONObject p = jsonProviders.getJSONObject(i);
				String provinceName = p.getString("p");
				mProvinceDatas[i] = provinceName;

				// 第二层遍历
				JSONArray jsonCities = null;
				try {
					jsonCities = p.getJSONArray("c");
				} catch (Exception e) {
					// A province without cities still appears in mProvinceDatas but gets no map
					// entry.
					continue;
				}

				String[] mCitiesDatas = new String[jsonCities.length()];
				for (int j = 0; j < jsonCities.length(); j++) {
					JSONObject c = jsonCities.getJSONObject(j);

					String cityName = c.getString("n");
					mCitiesDatas[j] = cityName;

					// 第三层遍历
					JSONArray jsonAreas = null;
					try {
						jsonAreas = c.getJSONArray("a");
					} catch (Exception e) {
						// The city name is already stored, so the city is listed but has no
						// district entry; tapping it finishes with province and city only.
						continue;
					}

					String[] mAreasDatas = new String[jsonAreas.length()];
					for (int k = 0; k < jsonAreas.length(); k++) {
						JSONObject a = jsonAreas.getJSONObject(k);
						String areaName = a.getString("s");
						mAreasDatas[k] = areaName;
					}
					// Keyed by province and city name, so a city name repeated under another
					// province keeps its own districts.
					mAreaDatasMap.put(provinceName + "/" + cityName, mAreasDatas);
				}

				mCitisDatasMap.put(provinceName, mCitiesDatas);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Released once the maps are built; nothing reads it afterwards.
		mJsonObj = null;
	}
	
	private void refreshViewOnAUKeyStatusChange() {
		View mainHead = findViewById(R.id.main_head);
		// Chooses the theme from the security mode string; this runs only on resume.
		String securityMode = AKeyManager.getInstance().getSecMode();
		boolean bSecurity = "running_switch_on".equals(securityMode);
		if (bSecurity) { // 保密模式
			mainHead.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			this.mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else { // 普通版本
			mainHead.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			this.mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// Routes back to onBlack so it steps up one list level before it closes the screen; super
		// is skipped for this key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			onBlack();
			return false;

		}
		return super.onKeyDown(keyCode, event);

	}



	private void onBlack() {

		// Visibility decides the current level. Areas go back to the chosen province's cities,
		// cities go back to the province list, and the province level closes without setting a
		// result.
		if (areaList.getVisibility() == View.VISIBLE) {
			String[] mCitisDatas = mCitisDatasMap
					.get(province);

			// 隐藏
			areaList.setVisibility(View.GONE);

			// 构造一个新的LocationAdapter进行数据填充
			locationAdapter = new LocationAdapter(context, mCitisDatas);
			citisList.setAdapter(locationAdapter);
			locationAdapter.notifyDataSetChanged();
			citisList.setVisibility(View.VISIBLE);

		} else if (citisList.getVisibility() == View.VISIBLE) {
			// 隐藏
			citisList.setVisibility(View.GONE);

			// 构造一个新的LocationAdapter进行数据填充
			locationAdapter = new LocationAdapter(context, mProvinceDatas);
			provinceList.setAdapter(locationAdapter);
			locationAdapter.notifyDataSetChanged();
			provinceLayout.setVisibility(View.VISIBLE);
		} else {
			finish();
		}

	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On each touch-down whose raw Y lies within the province list's vertical span, the
		// keyboard of the focused view is hidden; the event is still dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();

			if (isHideInput(provinceList, ev) && v!=null) {

				HideSoftInput(v.getWindowToken());

			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/* 判断是否隐藏键盘 */

	private boolean isHideInput(View v, MotionEvent ev) {

		if (v != null) {
			// 得到输入框在屏幕中上下左右的位置
			int[] leftTop = { v.getLeft(), v.getTop() };
			// 得到输入框在屏幕中上下左右的位置
			v.getLocationInWindow(leftTop);
			int top = leftTop[1];

			// Only the vertical span is tested and horizontal position is ignored; the
			// window-relative top is compared with the screen-relative raw Y.
			int bottom = top + v.getHeight();

			// 触摸位置如果在输入框的上下左右，则说明触摸的是输入框
			if (ev.getRawY() > top && ev.getRawY() < bottom) {
				return true;
			} else {
				return false;
			}
		}

		return false;

	}

	/* 隐藏键盘 */

	private void HideSoftInput(IBinder token) {
		// A null token, as when the focused view is not attached to a window, is ignored.
		if (token != null) {

			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

}
