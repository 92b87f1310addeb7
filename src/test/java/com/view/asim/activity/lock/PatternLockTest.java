/*
 * Drives SetPatternActivity and PatternLockActivity through their PatternView with synthetic touch
 * gestures. draw lays the view out if needed, finds each cell's centre on a 3 × 3 grid and sends
 * one gesture through those centres. The cases check the prompt text, the code and lock mode
 * stored in AppConfigManager, and whether the screen finishes. Each test starts from
 * loadSecurityConfig(true) and ends by waiting for AsyncTask's thread pool to empty.
 */
package com.view.asim.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.lock.utils.PatternLockUtils;
import com.view.asim.lock.view.PatternView;
import com.view.asim.lock.view.PatternView.Cell;
import com.view.asim.manager.AppConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

/** The pattern lock: set a pattern on SetPatternActivity, unlock with it on PatternLockActivity. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    // the top row, then down the right column: the skipped middle cells are taken in on the way
    private static final int[][] CORNERS = { { 0, 0 }, { 0, 2 }, { 2, 2 } };
    /**
     * The expected code lists five cells: the three drawn corners plus (0, 1) and (1, 2), which
     * the drawn lines cross.
     */
    private static final String CORNERS_CODE = PatternLockUtils.getCode(Arrays.asList(Cell.of(0, 0),
            Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2), Cell.of(2, 2)));
    /**
     * Three neighbouring cells, so no cell lies between two of them.
     */
    private static final int[][] OTHER = { { 1, 0 }, { 1, 1 }, { 2, 1 } };

    @Before
    public void freshSecurityConfig() {
        AppConfigManager.getInstance().loadSecurityConfig(true);
    }

    /** A pattern's upload ends within its test, so its answer does not reach the next test's main looper. */
    @After
    public void uploadsDone() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 250 × 20 ms = 5 s, until the pool has no running task and an empty queue.
        for (int i = 0; i < 250 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }
    }

    /** Draws the pattern through the given cells as a finger would: down, moves, up. */
    private static void draw(Activity activity, int[][] cells) {
        PatternView view = (PatternView) activity.findViewById(R.id.pl_pattern);
        // The view may not be laid out yet; a 300 × 300 layout gives cells of 100 pixels.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        // Centres the square grid in a view that is not square; at 300 × 300, left and top are 0.
        float left = (view.getWidth() - size * 3) / 2;
        float top = (view.getHeight() - size * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The column gives x and the row gives y: cell (0, 2) lands at x = 0 + 100 × 2 + 50 =
            // 250, y = 0 + 0 + 50 = 50.
            float x = left + size * cells[i][1] + size / 2;
            float y = top + size * cells[i][0] + size / 2;
            // The first cell gets DOWN and the rest get MOVE; the last is followed by UP at the
            // same point, which ends the gesture.
            touch(view, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length - 1) {
                touch(view, t, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // Every event shares the gesture's down time, so the view sees one continuous touch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pl_message_text)).getText().toString();
    }

    @Test
    public void settingStoresTheCodeOfThePatternDrawnTwice() {
        SetPatternActivity activity = Robolectric.buildActivity(SetPatternActivity.class).setup().get();

        draw(activity, CORNERS);
        // After the first draw, the screen asks for the pattern again.
        assertEquals(activity.getString(R.string.pl_confirm_pattern), message(activity));
        draw(activity, CORNERS);

        assertEquals(CORNERS_CODE, AppConfigManager.getInstance().getPatternUnlockCode());
        // A stored pattern sets lock mode 1.
        assertEquals(1, AppConfigManager.getInstance().getLockMode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDifferentConfirmationIsRefused() {
        SetPatternActivity activity = Robolectric.buildActivity(SetPatternActivity.class).setup().get();
        // Kept to show that a failed confirmation leaves the mode unchanged.
        int mode = AppConfigManager.getInstance().getLockMode();

        draw(activity, CORNERS);
        draw(activity, OTHER);

        assertEquals(activity.getString(R.string.pl_confirm_error), message(activity));
        assertEquals(mode, AppConfigManager.getInstance().getLockMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theLockOpensOnlyForTheStoredPattern() {
        AppConfigManager.getInstance().setLockMode(1);
        // The stored code is the five-cell one that the setting case expects to be saved.
        AppConfigManager.getInstance().setPatternUnlockCode(CORNERS_CODE);
        PatternLockActivity activity = Robolectric.buildActivity(PatternLockActivity.class).setup().get();

        draw(activity, OTHER);
        assertEquals(activity.getString(R.string.pl_unlock_error), message(activity));
        assertFalse(activity.isFinishing());

        draw(activity, CORNERS);
        // The lock screen finishes only after the stored pattern is drawn.
        assertTrue(activity.isFinishing());
    }
}
