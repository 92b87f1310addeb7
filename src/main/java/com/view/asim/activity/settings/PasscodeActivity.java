/*
 * Collects a passcode on a keypad whose ten buttons are labelled from the shuffled list
 * StringUtil.randomArr returns, and hands it back to the caller as the "passcode" extra. Each key
 * press writes its label into the next of six boxes, tracked by clickcount. Filling the sixth box
 * or pressing confirm calls confirmPasscode, which needs at least four characters. With "open" in
 * OPENPASSCODE the code goes to DoublePasscodeActivity, and onActivityResult either forwards the
 * confirmed code or resets the keypad. A static counter closes any duplicate instance.
 */
package com.view.asim.activity.settings;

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

public class PasscodeActivity extends ActivitySupport implements View.OnClickListener {

    private static final String TAG = "PasscodeActivity";
    /**
     * Intent extra read in onCreate; when it equals VERIFY_TYPE_1 the prompt
     * please_input_passcode_2 is shown, and any other value or its absence leaves the default
     * prompt.
     */
    public static final String VERIFY_TYPE_KEY = "verify_type_key";
    public static final int VERIFY_TYPE_1 = 0x01;
    public static final String OPENPASSCODE = "open_passcode";

    /**
     * Fallback for a missing VERIFY_TYPE_KEY extra; it differs from VERIFY_TYPE_1, so the default
     * prompt is used.
     */
    public static final int VERIFY_TYPE_DEFAULT = 256;

    private Button btnID_0, btnID_1, btnID_2, btnID_3, btnID_4, btnID_5,
            btnID_6, btnID_7, btnID_8, btnID_9;
    private Intent mIntent;
    /**
     * Key labels in button order num0 to num9; the list is replaced with a fresh one after a
     * failed confirmation.
     */
    private List<String> numberList;
    /**
     * Box ids in fill order; input[i] is looked up from ID[i], and input.length, here 6, caps how
     * many characters can be entered.
     */
    private static int[] ID = new int[] { R.id.edittext1, R.id.edittext2,
            R.id.edittext3, R.id.edittext4, R.id.edittext5, R.id.edittext6 };
    private EditText[] input;
    /**
     * Holds the OPENPASSCODE extra. Null means the code is returned directly, and "open" means it
     * is confirmed in DoublePasscodeActivity. Any other value makes confirmPasscode do nothing
     * after the length check.
     */
    private String Flag_Open_Passcode = null;
    /**
     * Time of the last accepted confirm press, used to ignore repeat presses within two seconds.
     */
    private long time = 0;
    private String mHintContent = null;
    private TextView ErrorText;
    /**
     * Index of the last filled box, running from -1 when all boxes are empty to 5 when all six are
     * full; the next character goes into box clickcount + 1.
     */
    private int clickcount = -1;
    /**
     * Static, so it counts live instances across the process; it is raised in onCreate and lowered
     * in onDestroy.
     */
    private static int INSTANCE_NUMBER = 0;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        mIntent = getIntent();
        numberList = StringUtil.randomArr();
        if (mIntent != null) {
            int verify_type = mIntent.getIntExtra(VERIFY_TYPE_KEY, VERIFY_TYPE_DEFAULT);
            if (verify_type == VERIFY_TYPE_1) {
                mHintContent = getString(R.string.please_input_passcode_2);
            }
            if (mIntent.getStringExtra(OPENPASSCODE) != null) {
                Flag_Open_Passcode = mIntent.getStringExtra(OPENPASSCODE);
            }
        }

        // Covers both a missing verify type and an empty string from the resource.
        if (mHintContent == null || "".equals(mHintContent)) {
            mHintContent = getString(R.string.please_input_passcode);
        }

        setContentView(R.layout.passcode_input);
        INSTANCE_NUMBER++;
        // A second instance raises the count to 2 and finishes without binding any views or
        // listeners.
        if (INSTANCE_NUMBER > 1) {
            // 已有一个实例在运行，关闭当前实例
            finish();
        } else {
            TextView title = (TextView) findViewById(R.id.text2);
            title.setText(mHintContent);
            findViewById(R.id.confirm).setOnClickListener(this);
            ErrorText = (TextView) findViewById(R.id.text_error);
            findViewById(R.id.backnum).setOnClickListener(this);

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
            setBtn();
        }
    }

    /**
     * Button numX shows numberList.get(X), so the list needs at least ten entries; what gets
     * entered is the label shown on a button, not its position.
     */
    private void setBtn() {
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

    /**
     * Joins the non-empty boxes in order, so the code length equals the number of filled boxes.
     * For example, four presses give a four-character code that passes, while three presses show
     * the too-short toast and keep the entered characters.
     */
    private void confirmPasscode() {
        // Get the passcode
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (!"".equals(input[i].getText().toString())) {
                sb.append(input[i].getText().toString());
            }

        }
        String passcode = sb.toString();
        if (passcode.length() < 4) {
            showToast(getResources().getString(R.string.passcode_too_short));
        } else {
            if (Flag_Open_Passcode == null) {
                Intent intent = new Intent();
                intent.putExtra("passcode", passcode);
                setResult(RESULT_OK, intent);
                finish();
            } else if ("open".equals(Flag_Open_Passcode)) {
                // 交给 DoublePasscodeActivity 再次确认密码
                Intent intent = new Intent(PasscodeActivity.this,
                        DoublePasscodeActivity.class);

                intent.putExtra("passcode", passcode);

                // Request code 41 is the value onActivityResult matches to handle the confirmation
                // result.
                startActivityForResult(intent, 41);
            }

        }

    }

    /**
     * Every digit key follows the same steps: stop when all boxes are full, advance clickcount,
     * write the pressed button's label into that box, and confirm automatically once index 5 is
     * filled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.num1:
                if (!isBeyondInputLimit()) {

                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_1.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        // Keeps clickcount no higher than 5, the last valid index into input.
                        clickcount = 5;
                    }
                }

                break;
            case R.id.num2:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_2.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }

                break;
            case R.id.num3:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_3.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }

                }

                break;
            case R.id.num4:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_4.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }

                break;
            case R.id.num5:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_5.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }
                break;
            case R.id.num6:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_6.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }
                break;
            case R.id.num7:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_7.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }
                break;
            case R.id.num8:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_8.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }
                break;
            case R.id.num9:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_9.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }
                break;
            // Clears the last filled box and steps clickcount back; with nothing entered
            // (clickcount is -1) it does nothing.
            case R.id.backnum:
                if (clickcount >= 0) {
                    input[clickcount].setText("");
                    clickcount--;
                }
                break;
            case R.id.num0:
                if (!isBeyondInputLimit()) {
                    clickcount++;
                    if (clickcount <= 5) {
                        input[clickcount].setText(btnID_0.getText());
                        if (clickcount == 5) {
                            confirmPasscode();
                        }
                    } else {
                        clickcount = 5;
                    }
                }
                break;
            case R.id.confirm:

                // Confirm presses within two seconds of the last accepted one are ignored. Because
                // time starts at 0, the first press always passes.
                if (System.currentTimeMillis() - time > 2 * 1000) {
                    confirmPasscode();
                    time = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports RESULT_CANCELED with an empty intent and logs the cancellation, so the caller
        // receives no passcode.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        Log.i(TAG, "passcode input cancel");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Balances the increment in onCreate, including for a duplicate that finished at once, so
        // a later launch is not closed by a stale count.
        INSTANCE_NUMBER--;
        super.onDestroy();
    }

    /**
     * True once clickcount + 1 reaches input.length; with six boxes, no more characters are
     * accepted when clickcount is 5.
     */
    private boolean isBeyondInputLimit() {
        return !(input.length > (clickcount + 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, the passcode from DoublePasscodeActivity is forwarded to this activity's
        // caller. Result code 1 resets the screen for another try, and any other result, including
        // a cancel, closes this screen as well.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 41:
                    // A RESULT_OK that carries no passcode extra leaves this screen open.
                    String passStr2 = data.getStringExtra("passcode");
                    if (passStr2 != null) {
                        Intent intent = new Intent();
                        intent.putExtra("passcode", passStr2);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == 1) {
            switch (requestCode) {
                case 41:
                    // The reset shows the error text, empties all six boxes, sets clickcount back
                    // to -1 so entry restarts at the first box, and relabels the keys with a new
                    // order.
                    ErrorText.setText(getResources().getString(R.string.please_input_passcode_error));
                    ErrorText.setVisibility(View.VISIBLE);
                    for (int i = 0; i < 6; i++) {
                        input[i].setText("");
                    }
                    clickcount = -1;
                    numberList = StringUtil.randomArr();
                    setBtn();
                    break;
                default:
                    break;
            }
        } else {
            finish();
        }
    }

}
