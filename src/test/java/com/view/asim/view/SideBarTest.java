/*
 * Drives SideBar with synthetic MotionEvents under Robolectric and checks which index letter each
 * touch picks. setUp lays the bar out 270 px tall for 27 letters, so letter i covers y from 10i to
 * 10i+9. Down and move events show the letter in the hint TextView and call the listener only when
 * the letter changes; a touch below the bar is ignored, and up hides the hint again. The second
 * test wires the listener to ContactsAdapter.getPositionForSection to check the list position each
 * letter maps to.
 */
package com.view.asim.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.view.asim.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The letter index beside a contact list: a touch picks the letter under the finger. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    private Context ctx;
    private SideBar bar;
    private TextView hint;
    /**
     * Collects each letter the listener reports, in order.
     */
    private final List<String> letters = new ArrayList<String>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        bar = new SideBar(ctx);
        // 27 letters of 10 px each: "A" is 0..9, "C" 20..29, "#" 260..269
        bar.layout(0, 0, 24, 270);
        hint = new TextView(ctx);
        hint.setVisibility(View.INVISIBLE);
        // The hint starts invisible, so the first test can see the down event show it and the up
        // event hide it again.
        bar.setTextView(hint);
    }

    private void touch(int action, float y) {
        // x = 10 lies inside the 24 px width; downTime, eventTime and meta state are all 0.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
        bar.dispatchTouchEvent(e);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        e.recycle();
    }

    @Test
    public void touchReportsTheLetterUnderTheFingerOncePerLetter() {
        bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });

        touch(MotionEvent.ACTION_DOWN, 5);
        assertEquals("A", hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(bar.isShow());

        touch(MotionEvent.ACTION_MOVE, 8);     // same letter: no new report
        // y = 25 falls in 20..29, so the bar reports C and skips B.
        touch(MotionEvent.ACTION_MOVE, 25);
        // y = 265 falls in 260..269, the last slot, '#'.
        touch(MotionEvent.ACTION_MOVE, 265);
        touch(MotionEvent.ACTION_MOVE, 300);   // below the bar: ignored
        assertEquals(List.of("A", "C", "#"), letters);

        touch(MotionEvent.ACTION_UP, 265);
        assertFalse(bar.isShow());
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    private static User user(String name, String letter) {
        User u = new User();
        u.setName(name);
        u.setJID(name + "@im");
        u.setSortLetters(letter);
        return u;
    }

    @Test
    public void touchedLetterJumpsTheContactListToItsFirstEntry() {
        List<Object> contacts = new ArrayList<Object>();
        contacts.add(user("alice", "A"));
        contacts.add(user("bob", "B"));
        contacts.add(user("brian", "B"));
        contacts.add(user("zed", "Z"));
        // Sort letters run A, B, B, Z, so the first B is at position 1 and Z at position 3.
        final ContactsAdapter adapter = new ContactsAdapter(ctx, contacts, ContactsAdapter.MODE_SELECT, null, null);
        // as the contact pickers wire it: the list jumps to the position, -1 leaves it alone
        bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Records the letter with its position, e.g. "B1", or "C-1" when no contact has
                // that letter.
                letters.add(s + adapter.getPositionForSection(s.charAt(0)));
            }
        });

        // y 15 gives B (10..19), 25 gives C, and 255 gives Z (250..259, slot 25).
        touch(MotionEvent.ACTION_DOWN, 15);
        touch(MotionEvent.ACTION_MOVE, 25);
        touch(MotionEvent.ACTION_MOVE, 255);
        assertEquals(List.of("B1", "C-1", "Z3"), letters);
    }
}
