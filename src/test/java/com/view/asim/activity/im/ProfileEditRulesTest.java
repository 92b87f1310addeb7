/*
 * Drives UserInfoModActivity and ModifyAsimIdActivity through the edit helper. The helper builds
 * the screen from an intent, types into one field and clicks a confirm button. The nickname and
 * remark cases then read the toast, isFinishing and the result intent. The AkeyID case also taps
 * the confirmation dialog's positive button and idles the main looper, then checks that the screen
 * refused the id and set no result.
 */
package com.view.asim.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.view.asim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The checks that the profile's edit screens make before anything goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditRulesTest {

    /**
     * Returns the screen after the click, so the caller can read its toast, finishing state and
     * result.
     */
    private static <T extends Activity> T edit(Class<T> screen, Intent intent, int field, String text, int confirm) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(confirm).performClick();
        return activity;
    }

    /** A nickname can't be empty; a remark can be cleared; an unpicked sex leaves the caller's. */
    @Test
    public void aNicknameIsNeededButARemarkMayBeCleared() {
        // mod_type 2 edits the nickname, with the current one passed as "nickname".
        Intent nickname = new Intent().putExtra("mod_type", 2).putExtra("nickname", "小明");
        // Spaces alone count as empty, so the screen stays open and shows its toast.
        UserInfoModActivity empty = edit(UserInfoModActivity.class, nickname, R.id.input_txt, "  ", R.id.input_cfm_btn);
        assertFalse(empty.isFinishing());
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        UserInfoModActivity named = edit(UserInfoModActivity.class, nickname, R.id.input_txt, " 明明 ", R.id.input_cfm_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(named).getResultCode());
        // The accepted nickname comes back trimmed: " 明明 " as "明明".
        assertEquals("明明", shadowOf(named).getResultIntent().getStringExtra("nickname"));
        // No sex was picked, so gender comes back as an empty string.
        assertEquals("", shadowOf(named).getResultIntent().getStringExtra("gender"));

        // mod_type 8 edits the remark; unlike the nickname, an empty one is accepted and returned
        // as "".
        Intent remark = new Intent().putExtra("mod_type", 8).putExtra("nicknameremark", "红红");
        UserInfoModActivity cleared = edit(UserInfoModActivity.class, remark, R.id.input_txt, "", R.id.input_cfm_btn);
        assertTrue(cleared.isFinishing());
        assertEquals("", shadowOf(cleared).getResultIntent().getStringExtra("nicknameremark"));
    }

    /** An AkeyID has 4 to 20 characters; a wrong length is refused after the confirmation. */
    @Test
    public void anAkeyIdOfAWrongLengthIsRefused() {
        // 3 and 21 characters, one below and one above the 4 to 20 range.
        for (String id : new String[] {"abc", "abcdefghijklmnopqrstu"}) {
            // Reset each round so the toast checked belongs to this id.
            ShadowToast.reset();
            ModifyAsimIdActivity screen = edit(ModifyAsimIdActivity.class, new Intent(), R.id.modify_asim_id_txt, id,
                    R.id.modify_asim_cfm_btn);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the dialog's click posted, so the refusal toast exists before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, "ASIM 号格式不正确", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            // A refused id sets no result.
            assertNull(shadowOf(screen).getResultIntent());
        }
    }
}
