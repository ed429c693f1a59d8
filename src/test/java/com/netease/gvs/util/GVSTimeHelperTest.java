/*
 * Checks the text GVSTimeHelper makes from times in seconds: clock-style durations, relative
 * intervals in the largest whole unit, and message times whose form depends on how old they are.
 * Most tests run against the real clock. The last one pins the helper's time with
 * setTimestamp4sync and the default time zone, then puts both back in finally so later tests never
 * see them.
 */
package com.netease.gvs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GVSTimeHelperTest {
    /**
     * One day in seconds (86400), since every helper call here takes seconds.
     */
    private static final long DAY = 24 * 3600;

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        // 119 s is 1 min 59 s, so no hour field.
        assertEquals("1:59", GVSTimeHelper.formatDurationTime(119));
        // 3725 s = 1 h 2 min 5 s; minutes and seconds are padded to two digits once hours appear.
        assertEquals("1:02:05", GVSTimeHelper.formatDurationTime(3725));
    }

    @Test
    public void intervalsUseTheLargestWholeUnit() {
        assertEquals("1分钟以内", GVSTimeHelper.formatTimeInterval(59));
        assertEquals("1分钟前", GVSTimeHelper.formatTimeInterval(60));
        assertEquals("59分钟前", GVSTimeHelper.formatTimeInterval(3599));
        assertEquals("1小时前", GVSTimeHelper.formatTimeInterval(3600));
        assertEquals("1天前", GVSTimeHelper.formatTimeInterval(DAY));
        assertEquals("1月前", GVSTimeHelper.formatTimeInterval(30 * DAY));
        assertEquals("1年前", GVSTimeHelper.formatTimeInterval(360 * DAY));
        // the interval is the same either way round
        assertEquals("2小时前", GVSTimeHelper.getFormattedTimeInterval(1000 + 7200, 1000));
    }

    @Test
    public void messageTimesGrowWithTheirAge() {
        long now = GVSTimeHelper.now();
        assertTrue(GVSTimeHelper.formatMessageTime(now).matches("\\d\\d:\\d\\d"));
        assertTrue(GVSTimeHelper.formatMessageTime(now - DAY).matches("昨天 \\d\\d:\\d\\d"));
        // Three days back gives a weekday name: "星期" plus one character.
        assertTrue(GVSTimeHelper.formatMessageTime(now - 3 * DAY).matches("星期. \\d\\d:\\d\\d"));
        assertTrue(GVSTimeHelper.formatMessageTime(now - 10 * DAY)
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    /** A chat message from 23:50 seen at 00:30 local time is yesterday's. */
    @Test
    public void yesterdayIsCountedInLocalDays() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // 40 minutes before this moment is 23:50 on the previous local day, though only 40
            // minutes have passed.
            long now = 1433176200L; // 2015-06-02 00:30 +08:00
            GVSTimeHelper.setTimestamp4sync(now);
            assertTrue(GVSTimeHelper.formatMessageTime(now - 40 * 60).startsWith("昨天"));
        } finally {
            // Reset inside finally, so a failed assertion still leaves no pinned time behind.
            GVSTimeHelper.setTimestamp4sync(0);
            TimeZone.setDefault(saved);
        }
    }
}
