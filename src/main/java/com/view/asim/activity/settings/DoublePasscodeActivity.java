/*
 * Second-entry passcode screen: the user re-types a passcode on a ten-key pad labelled from
 * StringUtil.randomArr, and the result is compared with the "passcode" extra supplied by the
 * caller. Each key press writes the pressed button's label into the next of six EditText boxes,
 * tracked by clickcount. The sixth digit submits automatically, and the confirm button can submit
 * an entry of four or more digits earlier. A match returns RESULT_OK with the passcode, a mismatch
 * returns result code 1, and back returns RESULT_CANCELED. A static instance counter makes any
 * extra instance finish itself in onCreate.
 */
package com.view.asim.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.utils.StringUtil;

import java.util.List;

public class DoublePasscodeActivity extends ActivitySupport implements View.OnClickListener {

    private static final String TAG = "DoublePasscodeActivity";

    public static final String VERIFY_TYPE_KEY = "verify_type_key";
    public static final int VERIFY_TYPE_1 = 1;

    private String mHintContent = null;

    public static final int VERIFY_TYPE_DEFAULT = 256;
    /**
     * Counts live instances across the whole process. It is incremented in onCreate and
     * decremented in onDestroy, including for an instance that finished itself, so the count stays
     * balanced.
     */
    private static int INSTANCE_NUMBER = 0;//当前存在的实例数
    /**
     * Box ids in entry order; the filling loop walks this array and the input array built from it
     * has the same length.
     */
    private static int[] ID = new int[]{
            R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4,
            R.id.edittext5, R.id.edittext6};// 输入6位密码
    private EditText input[];
    private String firstPasswdWord = null;
    /**
     * Index of the last filled box: -1 means empty and 5 means all six are filled. A digit key
     * increments it before writing, and backspace clears that box before decrementing.
     */
    private int clickcount = -1;//控制点击的次数，0-5时有效

    private Context context;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        context = this;
        mIntent = getIntent();

        // setBtn later reads indices 0 to 9 of this list, so it must hold at least ten entries.
        numberList = StringUtil.randomArr();//获取随机数字

        // Passcode from the first entry, compared in confirmPasscode with equals on the typed
        // string. If the extra is absent, no typed passcode matches and result code 1 is returned.
        firstPasswdWord = mIntent.getStringExtra("passcode");
        // On a fresh instance mHintContent is still null, so the default double-entry hint is
        // shown.
        if (mHintContent == null || "".equals(mHintContent)) {
            mHintContent = getString(R.string.please_input_passcode_double);
        }

        setContentView(R.layout.passcode_input);
        // The counter is incremented before the check, so a second concurrent instance sees 2 and
        // finishes; its onDestroy brings the count back to 1.
        INSTANCE_NUMBER++;
        if (INSTANCE_NUMBER > 1){
            finish();
        }else {
            ((TextView) findViewById(R.id.text2)).setText(mHintContent);
            findViewById(R.id.confirm).setOnClickListener(this);
            findViewById(R.id.backnum).setOnClickListener(this);
            // Size 6 matches the six ids in ID; isBeyondInputLimit measures fullness against this
            // array's length.
            input = new EditText[6];
            for (int i = 0; i < ID.length; i++) {
                input[i] = (EditText) findViewById(ID[i]);

            }

            btnID_0 = (Button) findViewById(R.id.num0);
            btnID_0.setOnClickListener(this);
            btnID_1 = (Button) findViewById(R.id.num1);
            btnID_1.setOnClickListener(this);
            btnID_2 = (Button) findViewById(R.id.num2);
            btnID_2.setOnClickListener(this);
            btnID_3 = (Button) findViewById(R.id.num3);
            btnID_3.setOnClickListener(this);
            btnID_4 = (Button) findViewById(R.id.num4);
            btnID_4.setOnClickListener(this);
            btnID_5 = (Button) findViewById(R.id.num5);
            btnID_5.setOnClickListener(this);
            btnID_6 = (Button) findViewById(R.id.num6);
            btnID_6.setOnClickListener(this);
            btnID_7 = (Button) findViewById(R.id.num7);
            btnID_7.setOnClickListener(this);
            btnID_8 = (Button) findViewById(R.id.num8);
            btnID_8.setOnClickListener(this);
            btnID_9 = (Button) findViewById(R.id.num9);
            btnID_9.setOnClickListener(this);

            // The digit written into a box is the button's label, not the digit in its id, so the
            // num1 key may enter any digit the list put there.
            setBtn();
        }
    }

    private Button btnID_0;
    private Button btnID_1;
    private Button btnID_2;
    private Button btnID_3;
    private Button btnID_4;
    private Button btnID_5;
    private Button btnID_6;
    private Button btnID_7;
    private Button btnID_8;
    private Button btnID_9;
    private List<String> numberList;
    private Intent mIntent;
    private void setBtn(){
        btnID_0.setText(numberList.get(0));
        btnID_1.setText(numberList.get(1));
        btnID_2.setText(numberList.get(2));
        btnID_3.setText(numberList.get(3));
        btnID_4.setText(numberList.get(4));
        btnID_5.setText(numberList.get(5));
        btnID_6.setText(numberList.get(6));
        btnID_7.setText(numberList.get(7));
        btnID_8.setText(numberList.get(8));
        btnID_9.setText(numberList.get(9));
    }

    private void confirmPasscode() {
        // Joins the non-empty boxes in order. Boxes fill from index 0 and are cleared from the
        // top, so the filled ones always form a prefix.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (!"".equals(input[i].getText().toString())) {
                sb.append(input[i].getText().toString());
            }
        }

        String passcode = sb.toString();

        // Entries shorter than four digits stay on screen with a toast. For example, three digits
        // and confirm leaves the activity open with those digits kept.
        if (passcode.length() < 4) {
            showToast(getResources().getString(R.string.passcode_too_short));
            return;
        }

        if (!passcode.equals(firstPasswdWord)) {
            Intent intent = new Intent();
            // Result code 1 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the
            // caller can tell a mismatch from a cancel.
            setResult(1, intent);
            finish();
        } else {
            Intent intent = new Intent();
            // The caller reads the confirmed passcode from the "passcode" extra.
            intent.putExtra("passcode", passcode);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.num1:
                // Every digit key follows this pattern. It does nothing when all six boxes are
                // full; otherwise it advances clickcount, writes the key's label into that box,
                // and submits when index 5 is reached. For example, clickcount 4 becomes 5, box 5
                // is filled and confirmPasscode runs with six digits.
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_1.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;
            case R.id.num2:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_2.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num3:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_3.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num4:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_4.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num5:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_5.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num6:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_6.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num7:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_7.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num8:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_8.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.num9:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_9.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.backnum:
                // At -1 no box is filled, so there is nothing to erase.
                if (clickcount >= 0) {
                    input[clickcount].setText("");
                    clickcount--;
                }
                break;


            case R.id.num0:
                if(!isBeyondInputLimit()){
                    clickcount++;
                    if(clickcount > 5) { clickcount = 5;}
                    else{
                        input[clickcount].setText(btnID_0.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    }
                }
                break;


            case R.id.confirm:
                // time starts at 0, so the first press always passes. Later presses within 2000 ms
                // of the last accepted press are ignored: accepted at t, a press at t+1500 is
                // dropped and one at t+2500 runs.
                if (System.currentTimeMillis() - time > 2 * 1000) {
                    confirmPasscode();
                    time = System.currentTimeMillis();
                }

                break;
            default:
                break;
        }
    }
    private long time;

    /***
     * 此方法用来判断当前密码输入是否已满6位
     */
    private boolean isBeyondInputLimit(){
        // True once every box is filled. With input.length 6, clickcount 5 gives 6 <= 6 (full),
        // while clickcount 4 gives 6 <= 5 (room left).
        if (input.length <= clickcount +1) return true;
        return false;
    }

    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        // Reports cancellation, so the caller can tell backing out from a mismatch.
        setResult(Activity.RESULT_CANCELED, intent);
        Log.i(TAG, "passcode input cancel");
        finish();
    }

    protected void onDestroy() {
        // Balances the increment made in onCreate, so a later launch is allowed again.
        INSTANCE_NUMBER--;
        super.onDestroy();
    }
}
