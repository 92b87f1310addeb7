/*
 * Compound view that inflates country_relative_view into itself and exposes its two text views for
 * setting country labels. getCountryCode and getCountryName parse the current-country text in a
 * "Name(+code)" form, and each falls back to a default when parsing throws.
 */
package com.view.asim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;

public class CountryRelativeLayout extends RelativeLayout
{
    private TextView mCountryCurrentText;
    private TextView mCountryText;
    private static final String TAG = "CountryRelativeLayout";

    public CountryRelativeLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public CountryRelativeLayout(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * All three constructors route here. The text views must be found before the log line, because
     * getCountryCode reads mCountryCurrentText.
     */
    private void init(final Context context)
    {
        View.inflate(context, R.layout.country_relative_view, this);
        mCountryCurrentText = (TextView)findViewById(R.id.country_current_text);
        mCountryText = (TextView)findViewById(R.id.country_text);
        Log.d(TAG," " + getCountryCode());
    }

    public void setmCountryCurrentText(final String currentCountry)
    {
        mCountryCurrentText.setText(currentCountry);
    }

    public void setmCountryText(final String countryText)
    {
        mCountryText.setText(countryText);
    }
    
    /**
     * Example: "China(+86)" splits on "+" to "86)", then on ")" to "86". Text without "+" makes
     * index 1 out of range, and the preset "86" is returned instead.
     */
    public String getCountryCode() {
        String codeString = "86";
        String countryCodeString = mCountryCurrentText.getText().toString();
        try {
            codeString = countryCodeString.split("\\+")[1].split("\\)")[0];
            Log.d(TAG," " + codeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codeString;
    }
    
    /**
     * Example: "China(+86)" yields "China", and text without "(" is returned whole. The china_name
     * string is used only when splitting leaves no pieces, as when the text consists solely of "("
     * characters.
     */
    public String getCountryName() {
        String nameString;
        String countryNameString = mCountryCurrentText.getText().toString();
        try {
            nameString = countryNameString.split("\\(")[0];
            Log.d(TAG," " + nameString);
        } catch (Exception e) {
            e.printStackTrace();
            nameString = getResources().getString(R.string.china_name);
        }
        return nameString;
    }
    
}
