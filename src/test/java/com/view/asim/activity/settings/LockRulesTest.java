/*
 * Drives the passcode screens and the settings screen under Robolectric to check two rules: a
 * passcode comes back only after a second screen receives the same digits, and the pattern lock
 * starts when a screen opens after the app was in the background with lock mode 1. Every activity
 * opened through open is recorded so that closeAll can tear it down. closeAll also resets the
 * static login, lock and background flags, because the tests change them and they outlive a single
 * test.
 */
package com.view.asim.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.lock.PatternLockActivity;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that the locks rest on: a passcode is taken only when typed twice the same (a
 * different second one is refused and asked again), and when the lock screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    /**
     * Ids of the ten digit buttons; type scans all of them for each digit it has to tap.
     */
    private static final int[] KEYS = { R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5,
            R.id.num6, R.id.num7, R.id.num8, R.id.num9 };
    /**
     * Controllers in the order they were opened; the first test removes the last one to replace
     * its confirming screen.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * Runs after each test: destroys every opened activity, then restores the logged-out,
     * unlocked, foreground state that comeBack and the second test change on shared objects.
     */
    @After
    public void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        AsimApplication.setAppLogined(false);
        AsimApplication.setIsAppLocked(false);
        AKeyManager.getInstance().setRunBackground(false);
    }

    /**
     * setup() takes the activity through create, start and resume, so it is on screen when
     * returned; the controller is kept so closeAll can tear it down.
     */
    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Taps the keys of the shuffled pad whose labels are the digits. */
    private static void type(Activity pad, String digits) {
        // Each digit taps the first key whose label equals it and then stops scanning; a digit
        // with no matching label is skipped without error.
        for (char digit : digits.toCharArray()) {
            for (int key : KEYS) {
                TextView button = (TextView) pad.findViewById(key);
                if (button.getText().toString().equals(String.valueOf(digit))) {
                    button.performClick();
                    break;
                }
            }
        }
    }

    /**
     * The first entry goes through three rounds: too short, a mismatch, and a match.
     */
    @Test
    public void aPasscodeIsTakenOnlyWhenTypedTwiceTheSame() {
        PasscodeActivity first = open(PasscodeActivity.class, new Intent().putExtra(PasscodeActivity.OPENPASSCODE, "open"));
        type(first, "123");
        first.findViewById(R.id.confirm).performClick();
        assertEquals("密码太短", ShadowToast.getTextOfLatestToast());

        // The three digits from before stay in the field, so three more make six, and the test
        // then expects the confirming screen as the next started activity without a tap on
        // confirm.
        type(first, "456");
        Intent confirm = shadowOf(first).getNextStartedActivity();
        DoublePasscodeActivity second = open(DoublePasscodeActivity.class, confirm);
        type(second, "123457");
        // A mismatching second entry finishes the confirming screen with result code 1, which is
        // neither RESULT_OK (-1) nor RESULT_CANCELED (0).
        assertEquals(1, shadowOf(second).getResultCode());
        // Robolectric does not route results between separate controllers, so the confirming
        // screen's result is handed to the first screen by hand.
        shadowOf(first).receiveResult(confirm, 1, shadowOf(second).getResultIntent());
        TextView error = (TextView) first.findViewById(R.id.text_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("密码错误，请重新输入", error.getText().toString());
        // After a mismatch the field is emptied and the first screen stays open, so the user can
        // type again.
        assertEquals("", ((EditText) first.findViewById(R.id.edittext1)).getText().toString());
        assertFalse(first.isFinishing());

        type(first, "123456");
        confirm = shadowOf(first).getNextStartedActivity();
        // The confirming screen from the failed round is the last recorded controller; it is
        // destroyed and dropped before the new one is opened.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        second = open(DoublePasscodeActivity.class, confirm);
        type(second, "123456");
        // With RESULT_OK the first screen finishes and returns the six digits in the "passcode"
        // extra.
        shadowOf(first).receiveResult(confirm, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        assertTrue(first.isFinishing());
        assertEquals("123456", shadowOf(first).getResultIntent().getStringExtra("passcode"));
    }

    /** A screen of the app resumes after the app was (or was not) in the background. */
    private Intent comeBack(int lockMode, boolean fromBackground) {
        // Clearing the locked flag first keeps an earlier call's lock from carrying over into this
        // one.
        AsimApplication.setIsAppLocked(false);
        AppConfigManager.getInstance().setLockMode(lockMode);
        AKeyManager.getInstance().setRunBackground(fromBackground);
        // Returns the intent that the settings screen started while opening, or null if it started
        // nothing.
        return shadowOf(open(SettingsActivity.class, null)).getNextStartedActivity();
    }

    @Test
    public void theLockShowsWhenTheAppComesBackFromTheBackgroundWithALockOn() {
        // Logged in; lock mode 1 from the background starts the pattern lock, while the same mode
        // without the background, or mode 3 from the background, starts nothing.
        AsimApplication.setAppLogined(true);
        assertEquals(PatternLockActivity.class.getName(), comeBack(1, true).getComponent().getClassName());
        assertNull(comeBack(1, false));
        assertNull(comeBack(3, true));
    }
}
