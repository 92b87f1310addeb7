/*
 * Checks ValidateUtil's field checks on real EditTexts, including the error each failing check
 * sets on its field. It also checks the mapping between a phone number and the account name that
 * isMyPhoneNumber compares.
 */
package com.view.asim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.manager.AppConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checks of the phone number and code fields on the reset and binding screens. */
@RunWith(RobolectricTestRunner.class)
public class ValidateUtilTest {

    /**
     * A fresh EditText in the application context, so getError starts out null.
     */
    private static EditText field(String text) {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        e.setText(text);
        return e;
    }

    @Test
    public void emptyFieldShowsItsHint() {
        EditText blank = field("   ");
        // A field of only spaces counts as empty, and the hint becomes the field's error.
        assertTrue(ValidateUtil.isEmpty(blank, "请输入验证码"));
        assertEquals("请输入验证码", blank.getError().toString());
        EditText code = field("1234");
        assertFalse(ValidateUtil.isEmpty(code, "请输入验证码"));
        assertNull(code.getError());
    }

    @Test
    public void phoneNumbersOfChinaAndOtherCountries() {
        // Surrounding spaces are ignored. Eleven digits starting with 13 pass; a second digit of
        // 2, ten digits or twelve digits fail.
        assertTrue(ValidateUtil.isMobileNumber(field(" 13812345678 ")));
        assertFalse(ValidateUtil.isMobileNumber(field("12812345678")));
        assertFalse(ValidateUtil.isMobileNumber(field("1381234567")));
        EditText wrong = field("138123456789");
        assertFalse(ValidateUtil.isMobileNumber(wrong));
        // A rejected number also sets an error on its field.
        assertTrue(wrong.getError() != null);
        // Other countries' numbers: ten digits pass, while a letter or only three digits fail.
        assertTrue(ValidateUtil.isCountryMobileNumber(field("4155550123")));
        assertFalse(ValidateUtil.isCountryMobileNumber(field("41555a0123")));
        assertFalse(ValidateUtil.isCountryMobileNumber(field("123")));
    }

    @Test
    public void accountNameCarriesTheNumberTheScreensCompare() {
        // reset password: "86" numbers as typed, others with "00" and the country code
        assertEquals("u13812345678", StringUtil.getNameByCellphone("13812345678"));
        // An international number converts to an account name and back without loss.
        assertEquals("0014155550123", StringUtil.getCellphoneByName(StringUtil.getNameByCellphone("0014155550123")));
        // The application context is initialised before AppConfigManager stores the user name.
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        AppConfigManager.getInstance().setUsername("u0014155550123");
        EditText number = field("4155550123");
        // The stored user "u0014155550123" matches field 4155550123 with full number
        // 0014155550123. A number one digit off is rejected.
        assertTrue(ValidateUtil.isMyPhoneNumber(number, "0014155550123"));
        assertFalse(ValidateUtil.isMyPhoneNumber(field("4155550124"), "0014155550124"));
    }
}
