/*
 * Checks DateUtil's format-and-parse round trips, its day comparison and its stored internet time.
 * All instants are built in the default time zone by at().
 */
package com.view.asim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The times that messages carry and the chat list shows. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    /**
     * clear() zeroes every field first, so the instant depends only on the arguments. mo is
     * 1-based and shifted to Calendar's 0-based month.
     */
    private static long at(int y, int mo, int d, int h, int mi, int s, int ms) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    @Test
    public void messageTimesParseBackAsTheServiceReadsThem() {
        long t = at(2016, 3, 9, 14, 5, 7, 250);
        // message.prop.time and the timestamp derived from it keep whole seconds
        assertEquals("2016-03-09 14:05:07", DateUtil.getDate(t));
        // getDate drops the 250 ms, so parsing its text gives back t - 250.
        assertEquals(t - 250, DateUtil.str2Long(DateUtil.getDate(t), "yyyy-MM-dd HH:mm:ss"));
        // dateToStr turns the date text into the same millisecond count, as a decimal string.
        assertEquals(String.valueOf(t - 250), DateUtil.dateToStr(DateUtil.getDate(t)));
        // the unstable chat's config times keep the milliseconds
        assertEquals(t, DateUtil.str2Long(DateUtil.getFullDate(t), "yyyy-MM-dd HH:mm:ss SSS ZZZ"));
        // Unparseable or null text yields 0 rather than an exception.
        assertEquals(0, DateUtil.str2Long("not a time", "yyyy-MM-dd HH:mm:ss"));
        assertEquals(0, DateUtil.str2Long(null, "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void chatRecordIsSplitByDayAndLabelledWithMonthDayTime() {
        assertTrue(DateUtil.isTheSameDay(at(2016, 12, 31, 0, 0, 0, 0), at(2016, 12, 31, 23, 59, 59, 999)));
        // The last millisecond of one year and the first of the next fall on different days.
        assertFalse(DateUtil.isTheSameDay(at(2016, 12, 31, 23, 59, 59, 999), at(2017, 1, 1, 0, 0, 0, 0)));
        // The same month, day and hour a year apart are not the same day, so the year is compared
        // too.
        assertFalse(DateUtil.isTheSameDay(at(2015, 6, 1, 9, 0, 0, 0), at(2016, 6, 1, 9, 0, 0, 0)));
        // Seconds are dropped, not rounded: 08:09:59 shows as 08:09.
        assertEquals("01-02 08:09", DateUtil.getMDHM(at(2017, 1, 2, 8, 9, 59, 0)));
    }

    @Test
    public void rightTimeFollowsTheInternetTimeOnceKnown() {
        try {
            DateUtil.setInternetTime(1000000L);
            assertTrue(DateUtil.isInternetTimeRight());
            long right = DateUtil.getRightTime();
            // The right time starts from the stored internet time and may have advanced a little,
            // so one minute of slack is allowed.
            assertTrue(right >= 1000000L && right < 1000000L + 60000L);
            // a failed fetch stores 0, and the local clock is used again
            DateUtil.setInternetTime(0);
            assertFalse(DateUtil.isInternetTimeRight());
            assertTrue(Math.abs(DateUtil.getRightTime() - System.currentTimeMillis()) < 60000L);
        } finally {
            // The stored time is static state that other tests see, so it is reset even when an
            // assertion fails.
            DateUtil.setInternetTime(0);
        }
    }
}
